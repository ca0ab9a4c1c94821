/*
 * Turns account operations such as creating, looking up, deleting, linking a username, managing
 * emails and passwords, and verifying emails into requests to one remote endpoint. Each request
 * names a method string and carries its arguments as a JSON object. Each account method builds its
 * argument object and picks one of two paths: an unauthenticated call, or a call that attaches the
 * stored user session's app id, token and user for the given social network id. Either path hands
 * a DAPIRequest to the shared ConnectionManager. Results come back through one of six inner
 * handler classes, which check the response, convert its data to a String, Boolean,
 * AuthAccountInfo, list of AuthAccountInfo or AuthTokenInfo, and pass it to the caller's
 * SocialResponseListener. The class is used through one lazily created shared instance holding the
 * application context.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixAccount {

    /**
     * Application context taken from the first caller of getSharedInstance; every request uses it
     * to reach the session manager and to initialise the connection manager.
     */
    private final Context mContext;

    /**
     * The single shared instance, created on the first getSharedInstance call and never replaced,
     * so contexts passed on later calls are ignored.
     */
    private static MeldelixAccount mAccount;

    private static final String TAG = MeldelixAccount.class.getSimpleName();

    /**
     * Endpoint every request in this class is sent to, whatever the method name or snid.
     */
    private static final String DAPI_URL = "https://api.dapi-host.example/";

    /**
     * Method names placed in each DAPIRequest; each account method below sends exactly one of
     * them, and ACCOUNT_GET serves both get overloads, which differ only in the arguments they
     * send.
     */
    private static final String ACCOUNT_CREATE = "account.create";
    private static final String ACCOUNT_GET = "account.get";
    private static final String ACCOUNT_DELETE = "account.delete";
    private static final String ACCOUNT_LINK_USERNAME = "account.linkUsername";
    private static final String ACCOUNT_IS_USERNAME_AVAILABLE = "account.isUsernameAvailable";
    private static final String ACCOUNT_IS_EMAIL_AVAILABLE = "account.isEmailAvailable";
    private static final String ACCOUNT_FORGOT_PASSWORD = "account.forgotPassword";
    private static final String ACCOUNT_CHANGE_PASSWORD = "account.changePassword";
    private static final String ACCOUNT_ADD_EMAIL = "account.addEmail";
    private static final String ACCOUNT_REMOVE_EMAIL = "account.removeEmail";
    private static final String ACCOUNT_CREATE_AND_LOGIN = "account.createAndLogin";
    private static final String ACCOUNT_GET_OR_MIGRATE = "account.getOrMigrateAndLogin";
    private static final String ACCOUNT_SEND_VERIFICATION_EMAIL = "account.sendVerificationEmail";
    private static final String ACCOUNT_VERIFY_EMAIL = "account.verifyEmail";

    private MeldelixAccount(Context context) {
        mContext = context;
    }

    /**
     * Returns an instance of the class MeldelixAccount If one does not exist it is
     * created.
     * 
     * @return MeldelixAccount instance
     */
    public synchronized static MeldelixAccount getSharedInstance(Context context) {
        // The method is synchronized so two threads cannot both see null and create two instances;
        // the application context is stored rather than the given one so the singleton does not
        // keep an activity or other shorter-lived context alive.
        if(null == mAccount) {
            mAccount = new MeldelixAccount(context.getApplicationContext());
        }
        return mAccount;
    }

    private void executePublicDapiCall(final SocialUtil.SNID snid, final String method, JSONObject argumentList,
            ResponseListener<DAPIResponse> callback) {

        // Uses the shorter DAPIRequest constructor with a null fourth argument and no app id,
        // token or user, so calls through this path work without any stored session.
        DAPIRequest request = new DAPIRequest(DAPI_URL, method, argumentList.toString(), null,
                callback);

        Log.d(TAG, method);

        // init runs before every request, so a request works even when nothing else has
        // initialised the connection manager; the callback, not this method, receives the outcome.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * @throws InvalidParameterException if no user session exists for the snid
     */
    private void executeDapiCall(final SocialUtil.SNID snid, final String method, JSONObject argumentList,
            ResponseListener<DAPIResponse> callback) throws InvalidParameterException, IllegalStateException {
        // Without a stored session for snid this throws InvalidParameterException before anything
        // is logged or sent. The account methods that use this path catch only JSONException, so
        // this exception reaches their callers rather than their listeners.
        UserSessionManager manager = UserSessionManager.getInstance(mContext);
        UserSession session = manager.getSession(snid);

        if(null == session) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        Log.d(TAG, method);

        // The session supplies the app id, token and user that travel with the request next to
        // snid and the serialised arguments.
        DAPIRequest request = new DAPIRequest(DAPI_URL, method, argumentList.toString(),
                session.mAppId, snid, session.getDapiToken(), session.getDapiUser(), callback);

        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * @param snid
     *            Social network id
     * @param email
     * @param password
     * @param username
     * @param listener
     */
    public void create(final SocialUtil.SNID snid, String email, String password, String username,
            final SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        // Sends email, password and username without needing a session;
        // AccountCreateResponseHandler turns the reply into an AuthTokenInfo. A JSONException
        // while building the arguments is logged and reported with SocialUtil.STATUS_ERROR rather
        // than the handler's code, and in that case no request is sent.
        JSONObject argList = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("password", password);
            argList.put("username", username);

            executePublicDapiCall(snid, ACCOUNT_CREATE, argList, new AccountCreateResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     *            Social network id
     * @param appId
     * @param email
     * @param password
     * @param username
     * @param listener
     */
    public void createAndLogin(final SocialUtil.SNID snid, String appId, String email, String password,
            String username, final SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        // Same arguments as create plus appId, sent under a different method name without a
        // session; the handler reads the same four token fields as the create handler.
        JSONObject argList = new JSONObject();
        try {
            argList.put("email", email);
            argList.put("password", password);
            argList.put("appId", appId);
            argList.put("username", username);

            executePublicDapiCall(snid, ACCOUNT_CREATE_AND_LOGIN, argList, new AccountCreateAndLoginResponseHandler(
                    listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     *            Social network id
     * @param arZids
     *            An array of meldelix accounts
     * @param listener
     */
    public void get(final SocialUtil.SNID snid, ArrayList<String> arZids,
            final SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> listener) {

        // The zid list is wrapped in a JSONArray under "zids"; a stored session for snid is
        // required. The listener receives a list that can be shorter than the request when some
        // returned entries cannot be parsed.
        JSONObject argList = new JSONObject();

        try {

            argList.put("zids", new JSONArray(arZids));

            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseListHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     *            Social network id
     * @param email
     * @param listener
     */
    public void get(final SocialUtil.SNID snid, String email,
            final SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {

        // Looks an account up by email under the same method name as the list lookup, but reads
        // the reply as a single object.
        JSONObject argList = new JSONObject();

        try {
            argList.put("email", email);

            executeDapiCall(snid, ACCOUNT_GET, argList, new AccountInfoResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     * @param password
     * @param listener
     */
    public void delete(final SocialUtil.SNID snid, String password,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        // Sends only the password; everything else that identifies the caller comes from the
        // session for snid, which must exist.
        JSONObject argList = new JSONObject();

        try {
            argList.put("password", password);

            executeDapiCall(snid, ACCOUNT_DELETE, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to delete account", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     * @param username
     * @param replace
     * @param listener
     */
    public void linkUsername(final SocialUtil.SNID snid, final String username, Boolean replace,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        // JSONObject.put removes the key when given null, so a null replace sends no "replace"
        // field at all rather than a false one.
        JSONObject argList = new JSONObject();

        try {
            argList.put("username", username);
            argList.put("replace", replace);

            executeDapiCall(snid, ACCOUNT_LINK_USERNAME, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to link username", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     * @param email
     * @param primary
     * @param listener
     */
    public void addEmail(final SocialUtil.SNID snid, final String email, Boolean primary,
            final SocialUtil.SocialResponseListener<String> listener) {
        // A null primary leaves out the "primary" key; the listener receives the response data
        // read as a string through StringResponseHandler.
        JSONObject argList = new JSONObject();

        try {
            argList.put("email", email);
            argList.put("primary", primary);

            executeDapiCall(snid, ACCOUNT_ADD_EMAIL, argList, new StringResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to set email", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     * @param email
     * @param maintainVerification
     * @param listener
     */
    public void removeEmail(final SocialUtil.SNID snid, final String email, 
            Boolean maintainVerification, final SocialUtil.SocialResponseListener<String> listener) {
        // As in addEmail, a null maintainVerification drops its key from the arguments; a session
        // for snid is required.
        JSONObject argList = new JSONObject();

        try {
            argList.put("email", email);
            argList.put("maintainVerification", maintainVerification);

            executeDapiCall(snid, ACCOUNT_REMOVE_EMAIL, argList, new StringResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to remove email", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     * @param email
     * @param listener
     */
    public void forgotPassword(final SocialUtil.SNID snid, String email,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();

        try {
            argList.put("email", email);

            // Chooses the path by whether a session exists: with none, the public call avoids the
            // InvalidParameterException that executeDapiCall would throw, and with one the request
            // carries the session's credentials. Both paths send the same method name and use the
            // same handler.
            if(null == UserSessionManager.getInstance(mContext).getSession(snid)) {
                executePublicDapiCall(snid, ACCOUNT_FORGOT_PASSWORD, argList, new BooleanResponseHandler(listener,
                        403));
            } else {
                executeDapiCall(snid, ACCOUNT_FORGOT_PASSWORD, argList, new BooleanResponseHandler(listener, 403));
            }

        } catch(JSONException e) {
            Log.e(TAG, "Unable retrieve password", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * @param snid
     * @param email
     * @param newPassword
     * @param token
     * @param listener
     */
    public void changePassword(final SocialUtil.SNID snid, String email, String newPassword, String token,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();

        try {
            // This overload needs no session: the token and email travel with the new password,
            // and its extra string parameter is what separates it from the session overload below.
            argList.put("token", token);
            argList.put("email", email);
            argList.put("newPassword", newPassword);

            executePublicDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable change password", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     * @param newPassword
     * @param currentPassword
     * @param listener
     */
    public void changePassword(final SocialUtil.SNID snid, String newPassword, String currentPassword,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();
        try {
            // Parameter order is new password first, then current password, while the JSON key for
            // the current one is "password"; a session for snid is required.
            argList.put("password", currentPassword);
            argList.put("newPassword", newPassword);

            executeDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to change password", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     * @param email
     * @param listener
     */
    public void isEmailAvailable(final SocialUtil.SNID snid, String email,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("email", email);
            // "throws" is always sent as false here and in isUsernameAvailable; the answer arrives
            // as a Boolean through BooleanResponseHandler without needing a session.
            argList.put("throws", false);

            executePublicDapiCall(snid, ACCOUNT_IS_EMAIL_AVAILABLE, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to check email", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     * @param username
     * @param listener
     */
    public void isUsernameAvailable(final SocialUtil.SNID snid, String username,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("username", username);
            argList.put("throws", false);

            executePublicDapiCall(snid, ACCOUNT_IS_USERNAME_AVAILABLE, argList, new BooleanResponseHandler(listener,
                    403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable to check username", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * @param snid
     * @param listener
     */
    public void sendVerificationEmail(final SocialUtil.SNID snid,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        // No try block is needed because no put is made on the empty argument object; a missing
        // session makes executeDapiCall throw straight to the caller.
        JSONObject argList = new JSONObject();

        executeDapiCall(snid, ACCOUNT_SEND_VERIFICATION_EMAIL, argList, new BooleanResponseHandler(listener, 403));
    }

    /**
     * @param snid
     * @param email
     * @param token
     * @param primary
     * @param listener
     */
    public void verifyEmail(final SocialUtil.SNID snid, String email, String token, Boolean primary,
            final SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();

        try {
            argList.put("email", email);
            argList.put("token", token);
            argList.put("primary", primary);
            // "external" is always true for this call, which goes out without a session; a null
            // primary removes its key as in the other methods.
            argList.put("external", true);

            executePublicDapiCall(snid, ACCOUNT_VERIFY_EMAIL, argList, new BooleanResponseHandler(listener, 403));

        } catch(JSONException e) {
            Log.e(TAG, "Unable verify email", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Handles response of type string
     */
    private class StringResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * mErrorCode is the fixed code given at construction (403 at every call site here) and is
         * what the listener receives on every failure, whatever code the transport reported.
         */
        private final SocialUtil.SocialResponseListener<String> mListener;
        private final int mErrorCode;

        public StringResponseHandler(SocialUtil.SocialResponseListener<String> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * A reply counts as successful only when content is non-null and reports isSuccess;
         * otherwise the listener gets mErrorCode with the content's error text, or null when
         * content itself is null. If the listener's onRequestComplete throws, the exception is
         * caught and turned into an onError call with a fixed message, so one request can reach
         * both callbacks.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String result = null;
                try {
                    result = content.getDataString();
                } catch(JSONException e) {
                    Log.e(TAG, "Cant get string value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(result);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "Dapi call request failed: " + error);
                mListener.onError(mErrorCode, error);
            }

        }

        /**
         * The transport's errorCode is logged but replaced by mErrorCode for the listener, while
         * errorMessage passes through unchanged. If the listener's onError throws, it is called
         * again with a fixed message; that second call sits outside any try.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + errorMessage + (content != null ? content.getDapiCallError() : null));
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    }

    /**
     * Handles response of type boolean
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Same layout as StringResponseHandler, but the listener receives a Boolean.
         */
        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }


        /**
         * Follows StringResponseHandler.onSuccess step for step, reading the data with
         * getDataBoolean. The initial false never reaches the listener, because a failed read
         * leaves the method before the listener is called.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);
                boolean result = false;
                try {
                    result = content.getDataBoolean();
                } catch(JSONException e) {
                    Log.e(TAG, "Cant get boolean value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(result);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "DAPI request failed: " + error);
                mListener.onError(mErrorCode, error);
            }

        }

        /**
         * Unlike the string handler, only the code and message are logged here; content is
         * ignored.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    }

    /**
     * Handles response with single account
     */
    private class AccountInfoResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Listener receives one AuthAccountInfo built from the response's data object.
         */
        private final SocialUtil.SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;

        public AccountInfoResponseHandler(SocialUtil.SocialResponseListener<AuthAccountInfo> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * Only getDataJSONObject can throw in the parsing step. The opt getters fill gaps with
         * defaults: "" for strings and false for booleans. For example, data {"zid":"7"} becomes
         * AuthAccountInfo("7", "", false). Listener exceptions are converted to onError as in the
         * string handler.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);
                AuthAccountInfo result = null;
                try {
                    JSONObject infoObject = content.getDataJSONObject();

                    String zid = infoObject.optString("zid");
                    String username = infoObject.optString("username");
                    boolean verified = infoObject.optBoolean("verified");

                    result = new AuthAccountInfo(zid, username, verified);
                } catch(JSONException e) {
                    Log.e(TAG, "Cant get data from response", e);
                    return;
                }

                try {
                    mListener.onRequestComplete(result);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "Dapi call request failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        /**
         * Unlike the other handlers, the listener receives the text from
         * content.getDapiCallError() rather than errorMessage, still paired with mErrorCode.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + errorMessage + (content != null ? content.getDapiCallError() : null));
            try {
                mListener.onError(mErrorCode, content.getDapiCallError());
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }
    }

    /***
     * Handles response with array of zids
     */
    private class AccountInfoResponseListHandler implements ResponseListener<DAPIResponse> {
        /**
         * Listener receives a list of AuthAccountInfo, one per data element that parses as a JSON
         * object.
         */
        private final int mErrorCode;
        private final SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> mListener;

        public AccountInfoResponseListHandler(SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * A data element that is not an array is reported to the listener with a fixed message
         * before returning. The list is presized to the array length, and each element is read
         * with opt getters.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONArray responseArray = null;

                try {
                    responseArray = content.getDataJSONArray();
                } catch(JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response", e);
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                ArrayList<AuthAccountInfo> results = new ArrayList<AuthAccountInfo>(responseArray.length());
                // An element that is not a JSON object makes getJSONObject throw; it is logged and
                // skipped, so the rest keep their order. For example, [{"zid":"1"}, 5,
                // {"zid":"2","verified":true}] yields two entries, ("1", "", false) and ("2", "",
                // true). An empty array yields an empty list.
                for(int i = 0; i < responseArray.length(); i++) {
                    try {
                        JSONObject infoObject = responseArray.getJSONObject(i);
                        String zid = infoObject.optString("zid");
                        String username = infoObject.optString("username");
                        boolean verified = infoObject.optBoolean("verified");
                        AuthAccountInfo accountInfo = new AuthAccountInfo(zid, username, verified);
                        results.add(accountInfo);
                    } catch(JSONException e) {
                        Log.e(TAG, "Missing fields in response from DAPI");
                    }
                }

                // Here a listener exception is only logged, not turned into an onError call as in
                // the string and boolean handlers.
                try {
                    mListener.onRequestComplete(results);

                } catch(Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "Call failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        /**
         * errorCode and content are dropped; only errorMessage is logged and forwarded with
         * mErrorCode, and a listener exception is only logged.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPI Error: " + errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }

        }
    }

    /**
     * Handles response with Ext account. Converts to AuthTokenInfo object
     */
    private class AccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Listener receives an AuthTokenInfo read from the reply to the create-and-login method.
         */
        private final int mErrorCode;
        private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;

        public AccountCreateAndLoginResponseHandler(SocialUtil.SocialResponseListener<AuthTokenInfo> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * A missing or non-object data element is reported to the listener with a fixed message.
         * Otherwise the four fields are read with opt getters, so a missing valid gives false, a
         * missing expires gives 0, and a missing zid or token gives "". Boxing those results means
         * none of the values is ever null.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);

                JSONObject responseObject = null;

                try {
                    responseObject = content.getDataJSONObject();
                } catch(JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                Boolean valid = responseObject.optBoolean("valid");
                Integer expires = responseObject.optInt("expires");
                String zid = responseObject.optString("zid");
                String token = responseObject.optString("token");

                // Example: data {"zid":"9","token":"t"} gives AuthTokenInfo("9", false, 0, "t"),
                // with the constructor taking zid first and token last.
                AuthTokenInfo result = new AuthTokenInfo(zid, valid, expires, token);

                try {
                    mListener.onRequestComplete(result);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "Call failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        /**
         * Forwards errorMessage with mErrorCode; a listener exception is only logged, never
         * re-reported.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPIError: " + errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    }

    /**
     * Handles response with new account. Converts to AuthTokenInfo object
     */
    private class AccountCreateResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Listener receives an AuthTokenInfo from the reply to the plain create method.
         */
        private final int mErrorCode;
        private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;

        public AccountCreateResponseHandler(SocialUtil.SocialResponseListener<AuthTokenInfo> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Reads the same four fields with the same defaults as
         * AccountCreateAndLoginResponseHandler and differs only in its log text. A missing data
         * object goes to onError, while a listener exception is only logged.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
            if(null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);

                JSONObject responseObject = null;

                try {
                    responseObject = content.getDataJSONObject();
                } catch(JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                Boolean valid = responseObject.optBoolean("valid");
                Integer expires = responseObject.optInt("expires");
                String zid = responseObject.optString("zid");
                String token = responseObject.optString("token");

                AuthTokenInfo result = new AuthTokenInfo(zid, valid, expires, token );
                try {
                    mListener.onRequestComplete(result);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }

            } else {
                String error = null != content ? content.getDapiCallError() : null;
                Log.e(TAG, "Call failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        /**
         * Logs no details of the failure; the listener still gets errorMessage with mErrorCode.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPIError ");
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }

        }
    }

}
