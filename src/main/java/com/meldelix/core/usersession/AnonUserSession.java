/*
 * Holds an anonymous account's ids, password, token and expiry string, and converts them to and
 * from a JSON string for storage. The public constructor and the JSON-restoring constructor both
 * end in init, which also sets the network id to Anonymous. serialize writes the same six keys
 * that the restoring constructor reads, so the output of one feeds the other.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonUserSession extends UserSession {
    protected static final String PASSWORD_KEY = "password";

    private static final String TAG = AnonUserSession.class.getSimpleName();

    String mPassword;
    String mTokenExpires;

    public AnonUserSession(String zid, String appId, String userId, String password, String token, String expires) {
        super(zid, appId, userId);
        init(password, token, expires);
    }

    AnonUserSession(String serializedObject) {
        super(serializedObject);
        // getString throws on any missing key, so a partial record skips init; password, token,
        // expiry and mSnId stay null, while ids read before the failure keep their values.
        try {
            JSONObject restored = new JSONObject(serializedObject);
            mZid          = restored.getString(ZID_KEY);
            mAppId        = restored.getString(APP_ID_KEY);
            mUserId       = restored.getString(USER_ID_KEY);
            String password = restored.getString(PASSWORD_KEY);
            String token = restored.getString(TOKEN_KEY);
            String expires = restored.getString(EXPIRES_KEY);
            init(password, token, expires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String password, String token, String expires) {
        mPassword = password;
        mToken = token;
        mTokenExpires = expires;
        mSnId = SocialUtil.SNID.Anonymous;
    }

    @Override
    String serialize() {
        JSONObject prefs = new JSONObject();
        try {
            prefs.put(ZID_KEY, mZid);
            prefs.put(APP_ID_KEY, mAppId);
            prefs.put(USER_ID_KEY, mUserId);
            prefs.put(PASSWORD_KEY, mPassword);
            prefs.put(TOKEN_KEY, mToken);
            prefs.put(EXPIRES_KEY, mTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return prefs.toString();
    }

    /**
     * Replaces the token and its expiry together; the password and ids stay as they were.
     */
    public void update(String token, String expiry) {
        mToken = token;
        mTokenExpires = expiry;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        return mToken;
    }
}
