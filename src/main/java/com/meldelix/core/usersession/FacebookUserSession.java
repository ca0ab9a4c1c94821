/*
 * Keeps a Facebook login's ids, access token and numeric expiry, saves them as JSON and restores
 * them from it. getDapiToken prefers a translated token stored on the session and otherwise builds
 * one by encoding the app id, network id, zid, user id and token through DAPIEncoder. update
 * clears the translated token, so the next getDapiToken call re-encodes with the new token.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserSession extends UserSession {
    protected static final String OAUTH = "oauth";

    private static final String TAG = FacebookUserSession.class.getSimpleName();

    long            mAccessTokenExpires;

    public FacebookUserSession(String zid, String appId, String userId, String token, long expires) {
        super(zid, appId, userId);
        init(token, expires);
    }

    FacebookUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject restored = new JSONObject(serializedObject);
            mZid          = restored.getString(ZID_KEY);
            mAppId        = restored.getString(APP_ID_KEY);
            mUserId       = restored.getString(USER_ID_KEY);
            // optString yields an empty string when the key is absent, which getDapiToken treats
            // the same as having no translated token; a record missing any other key skips init.
            mTranslatedToken = restored.optString(TRANSLATED_TOKEN_KEY);
            String token  = restored.getString(TOKEN_KEY);
            long expires = restored.getLong(EXPIRES_KEY);
            init(token, expires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String token, long expires) {
        mToken = token;
        mAccessTokenExpires = expires;
        mSnId = SocialUtil.SNID.Facebook;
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
            // When mTranslatedToken is null, the key is left out of the JSON, and a later restore
            // reads it back as an empty string.
            prefs.put(TRANSLATED_TOKEN_KEY, mTranslatedToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return prefs.toString();
    }

    public void update(String token, long expiry) {
        mToken = token;
        mAccessTokenExpires = expiry;
        mTranslatedToken = null;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        String session;
        // isEmpty covers both null and the empty string left by a restore, so either case falls
        // through to encoding.
        if (!TextUtils.isEmpty(mTranslatedToken)) {
            session = mTranslatedToken;
        } else {
            try {
                session = DAPIEncoder.encodeSession(
                        mAppId,
                        mSnId.toString(),
                        mZid,
                        mUserId,
                        mToken);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to encode facebook session");
                // An encoding failure returns null to the caller instead of throwing.
                session = null;
            }
        }
        return session;
    }
}
