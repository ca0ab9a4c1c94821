/*
 * Keeps one in-memory map of sessions keyed by network id string and mirrors it in a private
 * SharedPreferences file, which holds one serialized JSON string per network. The single instance
 * is built on the first getInstance call, and that call reloads every saved session. addSession
 * and deleteSession change the file first and then the map, while lookups read only the map.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Map;
import java.util.TreeMap;

public class UserSessionManager {
    private final static String   TAG = UserSessionManager.class.getSimpleName();

    private static final String   PERFERENCES_FILE_NAME = "sessions_pref";

    private static UserSessionManager mUserSessionManager;

    private final Context                   mContext;
    private final Map<String, UserSession>  mSessions;

    private UserSessionManager(final Context context) {
        mContext = context;
        mSessions = new TreeMap<String, UserSession>();
        restore();
    }

    /**
     * The context from the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public synchronized static UserSessionManager getInstance(Context context) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(context);
        }
        return mUserSessionManager;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public synchronized static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }

    public boolean addSession(SocialUtil.SNID snid, UserSession session) {
        // The map is updated even if the commit fails; the returned flag is the only sign of that.
        boolean result = save(snid, session);
        mSessions.put(snid.toString(), session);
        return result;
    }

    public boolean deleteSession(SocialUtil.SNID snid) {
        boolean result = delete(snid);
        mSessions.remove(snid.toString());
        return result;
    }

    public UserSession getSession(SocialUtil.SNID snid) {
        return mSessions.get(snid.toString());
    }

    public boolean hasSession(SocialUtil.SNID snid) {
        return mSessions.get(snid.toString()) != null;
    }

    private boolean save(SocialUtil.SNID snid, UserSession session) {
        SharedPreferences preferences = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(snid.toString(), session.serialize());
        return editor.commit();
    }

    private boolean delete(SocialUtil.SNID snid) {
        SharedPreferences preferences = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(snid.toString());
        return editor.commit();
    }

    private void restore() {
        SharedPreferences pref = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> prefMap = pref.getAll();
        // Each stored key is a network id string written by save, and its value is that session's
        // JSON, hence the cast to String.
        for (String key : prefMap.keySet()) {
            UserSession session = null;
            switch (SocialUtil.SNID.getSNID(key)) {
                case Facebook:
                    session = new FacebookUserSession((String)prefMap.get(key));
                    break;
                case Anonymous:
                    session = new AnonUserSession((String)prefMap.get(key));
                    break;
                case MeldelixWFN:
                    session = new MeldelixWFNSession((String)prefMap.get(key));
                    break;
                // Keys that match none of the three known networks are logged and left out of the
                // map.
                default:
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + key);
                    break;
            }

            if (session != null) {
                mSessions.put(key, session);
            }
        }
    }

    /* Native */

    private static String getSessionNative(Context context, SocialUtil.SNID snid) {
        // Creates the manager if needed and returns the stored JSON of that network's session.
        return getInstance(context).getSession(snid).serialize();
    }
}
