/*
 * Stores a MeldelixWFN login's ids, access token and numeric expiry, and round-trips them through
 * JSON using the same keys in serialize and in the restoring constructor. Unlike the Facebook
 * session, getDapiToken hands out the stored token unchanged, and getDapiTokenExpiration exposes
 * the expiry. No translated token is written or read here.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixWFNSession extends UserSession {
    private static final String TAG = MeldelixWFNSession.class.getSimpleName();

    private long mAccessTokenExpires;

    public MeldelixWFNSession(String zid, String appId, String userId, String token, long expires) {
        super(zid, appId, userId);
        init(token, expires);
    }

    MeldelixWFNSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject restored = new JSONObject(serializedObject);
            mZid = restored.getString(ZID_KEY);
            mAppId = restored.getString(APP_ID_KEY);
            mUserId = restored.getString(USER_ID_KEY);
            String token = restored.getString(TOKEN_KEY);
            // getLong throws JSONException on a missing or non-numeric value, so init is then
            // skipped and token, expiry and mSnId keep their defaults of null, 0 and null.
            long expires = restored.getLong(EXPIRES_KEY);
            init(token, expires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String token, long expires) {
        mToken = token;
        mAccessTokenExpires = expires;
        mSnId = SocialUtil.SNID.MeldelixWFN;
    }

    @Override
    String serialize() {
        JSONObject prefs = new JSONObject();
        try {
            prefs.put(ZID_KEY, mZid);
            prefs.put(APP_ID_KEY, mAppId);
            prefs.put(USER_ID_KEY, mUserId);
            prefs.put(TOKEN_KEY, mToken);
            prefs.put(EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return prefs.toString();
    }

    public void update(String token, long expiry) {
        mToken = token;
        mAccessTokenExpires = expiry;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        return mToken;
    }

    public long getDapiTokenExpiration() {
        return mAccessTokenExpires;
    }
}
