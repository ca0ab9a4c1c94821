/*
 * Obtains an anonymous identity and access token for a device from a DAPI service and keeps the
 * credentials in a private SharedPreferences file. The constructor restores any saved userId,
 * password, zid, token and expiry, and creates a random password when none was saved. connect()
 * then either registers the device, which saves the returned zid and userId and continues into
 * issueToken, or goes straight to issueToken when a userId was restored. issueToken stores the
 * token and expiry, checks the returned zid against the saved one and records them in the
 * Anonymous session held by UserSessionManager. Results reach the caller through an
 * AnonymousAuthListener.
 */
package com.meldelix.core.anon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.Date;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousAuth {

    private static final String TAG = AnonymousAuth.class.getSimpleName();
    /**
     * Name of the private preferences file that restore() reads and save() writes; changing it
     * loses every stored credential, so the next connect registers a new device.
     */
    private static final String PERFERENCES_FILE_NAME = "anon_prefs";
    private static final String USERID_KEY = "userId";
    private static final String PASSWORD_KEY = "password";
    private static final String ZID_KEY = "zid";
    private static final String TOKEN_KEY = "token";
    private static final String EXPIRES_KEY = "expires";
    private static final String APP_ID_KEY = "appId";
    /**
     * DAPI method names sent with each request.
     */
    private static final String REGISTER_DEVICE = "auth.registerDevice";
    private static final String ISSUE_TOKEN = "auth.issueToken";
    private static final String GET_TOKEN_INFO = "auth.getTokenInfo";

    private final Context mContext;
    private final String mUrl;
    private final String mAppId;
    /**
     * Credential state shared by all requests; restore() fills it, registerDevice sets zid and
     * userId, issueToken sets token and expiry.
     */
    private String mUserId;
    private String mPassword;
    private String mZid;
    private String mToken;
    /**
     * Expiry is kept as the string the reply carries, not parsed into a number or date.
     */
    private String mExpires;

    public interface AnonymousAuthListener {
        void onSuccess(String zid);

        void onError(int code, String error);
    }

    /**
     * Forwards results to native code through notifyComplete, always with a response pointer of 0
     * as set in the constructor.
     */
    public static class AnonymousAuthJNIListener implements AnonymousAuth.AnonymousAuthListener {
        private final long mResponsePointer;

        public AnonymousAuthJNIListener() {
            mResponsePointer = 0;
        }

        public void onSuccess(String zid) {
            Log.d(TAG, " ok we are calling onSuccess 0");
            // Success is signalled by a null error and return code -1.
            notifyComplete(0, zid, null, -1);
        }

        public void onError(int returnCode, String error) {
            // Failure passes a null zid along with the error text and its code.
            notifyComplete(0, null, error, returnCode);
        }

        private native void notifyComplete(long responsePointer, String zid, String error, int returnCode);
    }

    public AnonymousAuth(Context context, String appId) {
        // Uses the fixed default service URL.
        this(context, "https://api.service.example/", appId);
    }

    public AnonymousAuth(Context context, String url, String appId) {
        if (context == null) {
            throw new IllegalArgumentException("Need a context to get anonymous zid");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url cannot be empty");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("The appId cannot be empty");
        }
        mContext = context;
        mUrl = url;
        mAppId = appId;

        // The connection manager gets its context before any request can be sent.
        ConnectionManager.INSTANCE.init(mContext);

        // restore to see if there is session info already
        restore();

        // Example: a 36-character UUID string with four dashes becomes 32 lowercase hex
        // characters. The new password is not saved here; it is written only when registerDevice
        // succeeds and calls save().
        if (TextUtils.isEmpty(mPassword)) {
            mPassword = UUID.randomUUID().toString();
            mPassword = mPassword.toLowerCase();
            mPassword = mPassword.replace("-", "");
        }
    }

    /**
     * An empty userId means no successful registration has been saved yet, so the device must
     * register first; registration then chains into issueToken itself.
     */
    public void connect(final AnonymousAuthListener l) {
        if (TextUtils.isEmpty(mUserId)) {
            registerDevice(l);
        } else {
            issueToken(l);
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getZid() {
        return mZid;
    }

    public String getToken() {
        return mToken;
    }

    public String getExpires() {
        return mExpires;
    }

    /**
     * Sends only the password; the reply supplies the zid and userId that identify this device
     * from then on.
     */
    void registerDevice(final AnonymousAuthListener l) {
        JSONObject data = new JSONObject();
        try {
            data.put(PASSWORD_KEY, mPassword);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }

        try {
            DAPIRequest request = new DAPIRequest(mUrl, REGISTER_DEVICE, data.toString(), mAppId, new ResponseListener<DAPIResponse>() {
                @Override
                public void onSuccess(int status, Header[] headers, DAPIResponse response) {
                    // A missing or unsuccessful response is reported with code 0, just like local
                    // exceptions.
                    if ((response == null) || !response.isSuccess()) {
                        Log.e(TAG, "dapi response was null or not successful");
                        l.onError(0, "dapi response was null or not successful");
                        return;
                    }

                    Log.v(TAG, "registerDevice success at " + new Date() + ": responseCode=" + status + "\", data=\""
                            + response.toString() + "\"");
                    try {
                        final JSONObject json = response.getDataJSONObject();
                        // Both keys must be present; a missing one raises JSONException and leaves
                        // the state unsaved.
                        mZid = json.getString(ZID_KEY);
                        mUserId = json.getString(USERID_KEY);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        l.onError(0, "Json exception occured while parsing the dapi response");
                        return;
                    }

                    // Saving before asking for a token keeps the userId and password, so a later
                    // instance restores them and connect skips registration even if the token
                    // request fails.
                    save();

                    issueToken(l);
                }

                @Override
                public void onError(int code, String errMsg, DAPIResponse response) {
                    Log.v(TAG, "registerDevice error at " + new Date() + ": errorCode=" + code + ", errorMessage: \""
                            + errMsg + "\", data=\"" + response + "\"");
                    // The response is appended to the message on a new line so the caller sees the
                    // server's data.
                    l.onError(code, errMsg + "\n" + response);
                }
            });

            // The result arrives only through the listener above.
            ConnectionManager.INSTANCE.executeRequest(request, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "Exception occured while making the dapi request");
        }

    }

    void issueToken(final AnonymousAuthListener l) {

        // Logs in with the stored userId and password for this app id.
        JSONObject data = new JSONObject();
        try {
            data.put(USERID_KEY, mUserId);
            data.put(PASSWORD_KEY, mPassword);
            data.put(APP_ID_KEY, mAppId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }

        try {
            // The request is tagged with the Anonymous network id and no session token, since none
            // is needed yet.
            DAPIRequest request = new DAPIRequest(mUrl, ISSUE_TOKEN, data.toString(), mAppId, SocialUtil.SNID.Anonymous, null,
                    new ResponseListener<DAPIResponse>() {
                        @Override
                        public void onSuccess(int status, Header[] headers, DAPIResponse response) {
                            if ((response == null) || !response.isSuccess()) {
                                Log.e(TAG, "dapi response was null or not successful");
                                l.onError(0, "dapi response was null or not successful");
                                return;
                            }

                            // the response data carries the issued token, so it is not logged
                            Log.v(TAG, "issueToken success at " + new Date() + ": responseCode=" + status);
                            try {

                                final JSONObject json = response.getDataJSONObject();
                                // Token and expiry are assigned before the zid check, so they hold
                                // the new values even when the check below fails.
                                mToken = json.getString(TOKEN_KEY);
                                mExpires = json.getString(EXPIRES_KEY);
                                String zid = json.getString(ZID_KEY);
                                // The returned zid must match the one saved at registration; a
                                // different value is treated as an error and no session is
                                // touched.
                                if (!mZid.equals(zid)) {
                                    Log.v(TAG, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                                    l.onError(0, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                                    return;
                                }
                                UserSessionManager usm = UserSessionManager.getInstance(mContext);
                                // An existing Anonymous session only gets the new token and
                                // expiry; otherwise a session is built from all stored
                                // credentials.
                                if (usm.hasSession(SocialUtil.SNID.Anonymous)) {
                                    ((AnonUserSession) usm.getSession(SocialUtil.SNID.Anonymous)).update(mToken, mExpires);
                                } else {
                                    AnonUserSession newAnonSession = new AnonUserSession(mZid, mAppId, mUserId,
                                            mPassword, mToken, mExpires);
                                    usm.addSession(SocialUtil.SNID.Anonymous, newAnonSession);
                                }
                                // At this point the reply zid equals mZid.
                                l.onSuccess(zid);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                l.onError(0, "Json exception occured while parsing the dapi response");
                            }
                        }

                        @Override
                        public void onError(int code, String errorMessage, DAPIResponse response) {
                            Log.v(TAG, "issueToken error at " + new Date() + ": errorCode=" + code + ", errorMessage: \""
                                    + errorMessage + "\", data=\"" + response + "\"");
                            // Unlike registerDevice, the response data is not appended to the
                            // message.
                            l.onError(code, errorMessage);
                        }
                    });

            ConnectionManager.INSTANCE.executeRequest(request, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "Exception occurred when creating the dapi request");
        }
    }

    /**
     * Needs a token from an earlier issueToken or restore; the token is passed as the session
     * together with the zid, and the listener gets the zid the reply names.
     */
    public void getTokenInfo(final AnonymousAuthListener l) {
        JSONObject data = new JSONObject();
        try {
            // The token is sent in the body as well as with the request.
            data.put(TOKEN_KEY, mToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "JSONException occurred when creating the dapi request");
        }

        try {
            // This variant carries the stored token and zid along with the Anonymous network id.
            DAPIRequest request = new DAPIRequest(mUrl, GET_TOKEN_INFO, data.toString(), mAppId,
                    SocialUtil.SNID.Anonymous, mToken, mZid, new ResponseListener<DAPIResponse>() {
                        @Override
                        public void onSuccess(int status, Header[] headers, DAPIResponse response) {

                            if ((response == null) || !response.isSuccess()) {
                                Log.e(TAG, "dapi response was null or not successful");
                                l.onError(0, "dapi response was null or not successful");
                                return;
                            }

                            Log.v(TAG, "getTokenInfo success at " + new Date() + ": responseCode=" + status + "\", data=\""
                                    + response.toString() + "\"");
                            try {
                                // Only the reply's zid is read; no stored state or session
                                // changes.
                                l.onSuccess(response.getDataJSONObject().getString(ZID_KEY));
                            } catch (JSONException e) {
                                l.onError(0, "Json exception occured while parsing the dapi response");
                            }

                        }

                        @Override
                        public void onError(int code, String errMsg, DAPIResponse response) {
                            Log.v(TAG, "getTokenInfo error at " + new Date() + ": errorCode=" + code + ", errorMessage: \""
                                    + errMsg + "\", data=\"" + response + "\"");
                            // The error message is passed on without the response data.
                            l.onError(code, errMsg);
                        }
                    });

            ConnectionManager.INSTANCE.executeRequest(request, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            l.onError(0, "Exception occurred when creating the dapi request");
        }
    }

    /**
     * Missing keys come back as null, so on first run every field is null and the constructor then
     * generates a password.
     */
    void restore() {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(PERFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        mUserId = sharedPreferences.getString(USERID_KEY, null);
        mPassword = sharedPreferences.getString(PASSWORD_KEY, null);
        mZid = sharedPreferences.getString(ZID_KEY, null);
        mToken = sharedPreferences.getString(TOKEN_KEY, null);
        mExpires = sharedPreferences.getString(EXPIRES_KEY, null);
    }

    /**
     * Writes all five credential values, including null ones, so the file always mirrors the
     * current fields.
     */
    void save() {
        final SharedPreferences.Editor editor = mContext
                .getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(USERID_KEY, mUserId);
        editor.putString(PASSWORD_KEY, mPassword);
        editor.putString(ZID_KEY, mZid);
        editor.putString(TOKEN_KEY, mToken);
        editor.putString(EXPIRES_KEY, mExpires);
        // Writing is finished by SharedPreferencesCompat.apply rather than by the editor directly.
        SharedPreferencesCompat.apply(editor);
    }
}
