/*
 * Base for the per-network sessions: it holds the shared ids, token and network id, names the JSON
 * keys every subclass uses, and leaves token output and serialization to the subclasses.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

public abstract class UserSession {
    private static final String TAG = UserSession.class.getSimpleName();

    protected static final String APP_ID_KEY = "app_id";
    protected static final String EXPIRES_KEY = "expires";
    protected static final String TOKEN_KEY = "access_token";
    protected static final String TRANSLATED_TOKEN_KEY = "translated_token";
    protected static final String USER_ID_KEY = "user_id";
    protected static final String ZID_KEY = "zid";

    protected static String       sDapiUrl = "https://api.dapi-host.example/";

    public String mAppId;
    public String mUserId;
    public String mZid;
    public SocialUtil.SNID mSnId;
    public String mToken;

    /**
     * Of the sessions shown, only the Facebook one reads or saves this value.
     */
    protected String mTranslatedToken;

    UserSession(String zid, String appId, String userId) {
        // Empty ids are only logged; the values are still stored as given.
        if (TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }

        mZid    = zid;
        mAppId  = appId;
        mUserId = userId;
    }

    /**
     * Sets nothing; each subclass parses the string and fills in the fields itself.
     */
    UserSession(String serializedObject) {}

    public abstract String getDapiToken();

    public abstract String getDapiUser();

    public void setTranslatedToken(String translatedToken) {
        mTranslatedToken = translatedToken;
    }

    abstract String serialize();
}
