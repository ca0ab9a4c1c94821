package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows you to make calls to the dAPI service. This class allows an
 * application to fetch an auth token from dAPI to be used in later calls. This
 * token is typically passed through to the server and used to make
 * authenticated dAPI server calls when neccessary.
 */
public class Auth {
    private static final String TAG = Auth.class.getSimpleName();

    private final static String AUTH_ISSUE_TOKEN = "auth.issueToken";

    private final static String AUTH_VERIFY_USER_SESSION = "auth.verifyUserSession";

    private final static String AUTH_EXCHANGE_TOKEN = "auth.exchangeToken";

    private final static String AUTH_ISSUE_IMPERSONATION_TOKEN = "auth.issueImpersonationToken";
    
    private final static String AUTH_GET_TOKEN_INFO = "auth.getTokenInfo";

    private final static String AUTH_REGISTER_DEVICE = "auth.registerDevice";

    private final Context mContext;

    private static Auth mAuth;

    /**
     * Private so that instances come only from getSharedInstance.
     */
    private Auth(Context context) {
        mContext = context;
    }

    /**
     * Gets a singleton instance of the auth request manager.
     * 
     * @param context
     *            for this request.
     * @return the single instance of {@link Auth}
     */
    public synchronized static Auth getSharedInstance(Context context) {
        // Synchronized with the null check, so concurrent first calls still create only one
        // instance.
        if (mAuth == null) {
            // Holds the application context, not the caller's, so a static reference cannot keep
            // an Activity alive. Later calls ignore their context argument.
            mAuth = new Auth(context.getApplicationContext());
        }

        return mAuth;
    }

    /**
     * This is a helper method to handle calling out to dapi.
     * 
     * @param snid
     *            - {@link SNID} of the user
     * @param method
     *            - dapi method to call
     * @param argumentList
     *            - dapi json arguments
     * @param listener
     *            - listener to send the response to
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    private void executeDapiCall(SNID snid, String method,
            JSONObject argumentList, ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        // The session is looked up by snid on every call, so a session created or replaced after
        // this singleton was built is still picked up.
        final UserSession userSession = UserSessionManager.getInstance(
                mContext).getSession(snid);

        // A missing session throws synchronously to the caller instead of reaching the listener.
        // Public methods that use this helper let it escape, because they catch only
        // JSONException.
        if (userSession == null) {
            // Developer errors. Crash hard and fast so they know about it.
            final String warning = "User session is null. No valid session found for snid: "
                    + snid;
            
            throw new InvalidParameterException(warning);
        }

        Log.d(TAG, argumentList.toString());
        Log.d(TAG, method);

        // Authenticated calls carry the session's app id, dapi token and dapi user.
        // executePublicDapiCall sends none of these.
        final DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                method, argumentList.toString(), userSession.mAppId, snid,
                userSession.getDapiToken(), userSession.getDapiUser(),
                listener);

        // init runs before every request, so requests work even if nothing else has initialized
        // the ConnectionManager yet.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * This is a helper method to handle calling out to unauthenticated dapi.
     * 
     * @param snid
     *            - {@link SNID} of the user
     * @param method
     *            - dapi method to call
     * @param argumentList
     *            - dapi json arguments
     * @param listener
     *            - listener to send the response to
     */
    private void executePublicDapiCall(SNID snid, String method,
            JSONObject argumentList, ResponseListener<DAPIResponse> listener) {
        // Needs no user session, so it never throws for a missing snid. snid is accepted here but
        // is not put into the request.
        final DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                method, argumentList.toString(), null, listener);
        Log.d(TAG, String.valueOf(argumentList.names()));
        Log.d(TAG, method);

        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Register the device with dapi.
     * 
     * @param snid
     *            - {@link SNID} of the user
     * @param password
     *            - password to register the device with
     * @param requestCallback
     *            - Response handler
     */
    public void registerDevice(final SNID snid, String password,
            final SocialResponseListener<AuthTokenInfo> requestCallback) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("password", password);
            // Goes through the public call because a device registers before it has a session.
            // Failures reach the listener as 403 (SC_FORBIDDEN).
            executePublicDapiCall(snid, AUTH_REGISTER_DEVICE, argList, new TokenInfoResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to register device", e);
            // A JSONException while building arguments is reported as 429, which is distinct from
            // the 403 used for failed server responses.
            requestCallback.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Verify the user's session with dapi.
     * 
     * @param snid
     *            - {@link SNID} of the user
     * @param requestCallback
     *            - Response handler
     */
    public void verifyUserSession(final SNID snid,
            final SocialResponseListener<Boolean> requestCallback) {
        // This method takes no arguments; the session token sent by executeDapiCall is what the
        // server verifies.
        JSONObject argList = new JSONObject();

        // No JSONException can occur here, so there is no try block. A missing session still
        // throws InvalidParameterException to the caller.
        executeDapiCall(snid, AUTH_VERIFY_USER_SESSION, argList,
                new BooleanResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));
    }

    /**
     * Request a dapi auth token from the dapi server.
     * 
     * @param snId
     *            The social network of the current session.
     * @param appId
     *            The app ID.
     * @param authId
     *            The email of the user.
     * @param authKey
     *            The password of the user.
     * @param requestCallback
     *            A callback for communicating the results of the token request.
     */
    public void issueToken(final SNID snId, String appId, final String authId,
            String authKey, final SocialResponseListener<AuthTokenInfo> requestCallback) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("email", authId);
            argList.put("password", authKey);
            argList.put("appId", appId);
            // Unauthenticated, because this call is what obtains a token from email and password
            // in the first place.
            executePublicDapiCall(snId, AUTH_ISSUE_TOKEN, argList, new TokenInfoResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to issue token", e);
            requestCallback.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Request a dapi auth token for the current user session. The session
     * parameters used for this request are derived from the current user
     * session.
     * 
     * @param snId
     *            The social network of the current session.
     * @param appId
     *            The app ID.
     * @param requestCallback
     *            A callback for communicating the results of the token request.
     */
    public void exchangeToken(SNID snId, final String appId,
            final SocialResponseListener<AuthTokenInfo> requestCallback) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("appId", appId);

            // Needs an existing session, whose token is exchanged for one scoped to appId.
            executeDapiCall(snId, AUTH_EXCHANGE_TOKEN, argList, new TokenInfoResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to exchange token", e);
            requestCallback.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Request an impersonation token for the given user of the indicated
     * network.
     * 
     * @param snId
     *            The social network of the current session.
     * @param zid
     *            The zid for the player to impersonate.
     * @param requestCallback
     *            A callback with the resultant token or a failure notification.
     */
    public void issueImpersonationToken(final SNID snId, String zid,
            final SocialResponseListener<AuthTokenInfo> requestCallback) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("zid", zid);
            // The network name is sent as snId.toString(), and the same snId selects the session
            // that authorizes the call.
            argList.put("network", snId.toString());

            executeDapiCall(snId, AUTH_ISSUE_IMPERSONATION_TOKEN, argList, new TokenInfoResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get impersonation token", e);
            requestCallback.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }
    
    /**
     * Fetches token info.
     * 
     * @param snId
     *            The social network of the current session.
     * @param token
     *            Token to fetch info for.
     * @param requestCallback
     *            A callback with the resultant token info or a failure notification.
     */
    public void getTokenInfo(SNID snId, String token,
            final SocialResponseListener<AuthTokenInfo> requestCallback) {

        JSONObject argList = new JSONObject();
        try {
            argList.put("token", token);
            
            executeDapiCall(snId, AUTH_GET_TOKEN_INFO, argList, new TokenInfoResponseHandler(requestCallback, HttpStatus.SC_FORBIDDEN));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get token info", e);
            requestCallback.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * This class handles turning the result from the dapi call into the
     * correlating return type.
     */
    private class BooleanResponseHandler implements
            ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Boolean> mListener;

        private final int mErrorCode;

        public BooleanResponseHandler(SocialResponseListener<Boolean> listener,
                int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        /**
         * When content is absent or reports failure, the listener gets the fixed error code
         * together with the server's error text, which is null if content is null.
         */
        @Override
        public void onSuccess(int statusCode,
                Header[] response, DAPIResponse content) {
        	if (content == null || !content.isSuccess()) {
                final String error = content != null ? content.getDapiCallError() : null;
                Log.e(TAG,
                        "DAPI request failed: " + error);
                mListener.onError(mErrorCode, error);

                return;
            }
            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + content);
            boolean result;
            try {
                // If the data is not a boolean, the method logs and returns without calling the
                // listener, so the caller gets no callback at all.
                result = content.getDataBoolean();
            } catch (final JSONException e1) {
                Log.e(TAG, "Cant get boolean value from response");

                return;
            }

            try {
                mListener.onRequestComplete(result);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);

                // If onRequestComplete throws, the same listener is then sent onError, so it can
                // receive both callbacks.
                mListener.onError(mErrorCode, "Dapi request failed");
            }

        }

        @Override
        public void onError(int statusCode,
                String errorMessage, DAPIResponse errorResponse) {
            // errorResponse may be null, as content may be in onSuccess.
            Log.e(TAG, "DAPI request request failed" + statusCode + errorMessage
                    + (errorResponse != null ? errorResponse.getDapiCallError() : null));

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);

                // This retries the call that just threw, so a second exception propagates to the
                // caller.
                mListener.onError(mErrorCode, errorMessage);
            }
        }
    }


    /**
     * This class handles turning the result from a 
     * {@link #issueToken} or {@link #exchangeToken} dapi call
     * into the correlating return type.
     */
    private class TokenInfoResponseHandler implements
            ResponseListener<DAPIResponse> {

        private final SocialResponseListener<AuthTokenInfo> mListener;

        private final int mErrorCode;

        /**
         * errorCode replaces the HTTP status in every onError sent to the listener; the callers in
         * this class pass 403.
         */
        public TokenInfoResponseHandler(
                SocialResponseListener<AuthTokenInfo> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                DAPIResponse content) {
        	if (content == null || !content.isSuccess()) {
                final String error = content != null ? content.getDapiCallError() : null;
                Log.e(TAG, "Account call request failed: "
                        + error);
                mListener.onError(mErrorCode, error);

                return;
            }
        	
            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONObject responseObject;
            try {
                // A response without a data object becomes an onError, so the listener always gets
                // exactly one callback from this path.
                responseObject = content.getDataJSONObject();
            } catch (final JSONException e) {
                Log.e(TAG, "Missing data element from DAPI response");

                mListener.onError(mErrorCode,
                        "Missing data element from DAPI response");
                
                return;
            }
        	

            // decode json
            final Boolean tokenValid = responseObject.optBoolean("valid");
            // The opt getters fill missing fields with defaults: false, 0 and "". For example, a
            // response without "expires" produces expiresIn = 0, not null.
            final Integer expiresIn = responseObject.optInt("expires");
            final String appId = responseObject.optString("appId");
            final String userId = responseObject.optString("userId");
            final String zid = responseObject.optString("zid");
            final String network = responseObject.optString("network");
            final String token = responseObject.optString("token");

            final AuthTokenInfo authTokenInfo = new AuthTokenInfo(zid, userId,
                    appId, network, tokenValid, expiresIn, token);


            // Return the result.
            try {
                // A listener exception is only logged, and is not turned into onError as in
                // BooleanResponseHandler.
                mListener.onRequestComplete(authTokenInfo);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying onRequestComplete listener", e);
            }
        }
        

        @Override
        public void onError(int statusCode, String errorMessage,
                DAPIResponse content) {
            // statusCode and content are ignored; the listener gets only mErrorCode and the
            // message.
            Log.e(TAG, "DAPIError: " + errorMessage);

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    }
}
