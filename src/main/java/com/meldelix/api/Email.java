package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email
 * <p>
 * This class allows the saving of users email-ids and opting out of the game's
 * mailing list.
 * </p>
 */
public class Email {
    private static final String TAG = Email.class.getSimpleName();

    private final static String PARAM_EMAIL = "email";

    private final static String PARAM_USER_EMAIL = "userEmail";

    private final static String PARAM_STATUS = "status";

    private final static String PARAM_EMAIL_ADD = "email.addContact";

    private final static String PARAM_EMAIL_REMOVE = "email.removeContact";

    private final static String PARAM_EMAIL_SEND = "email.send";

    private final static String PARAM_EMAIL_GET = "email.getContact";

    private final static String PARAM_GAMEID = "game_id";

    private final static String PARAM_SENDER = "sender";

    private final static String PARAM_RECEIVER = "receiver";

    private final static String PARAM_ZID = "zid";

    private final static String PARAM_SNID = "snid";

    private final static String PARAM_MESSAGE_BODY = "messageBody";

    private final static String PARAM_MESSAGE_TYPE = "messageType";

    private final Context mContext;

    /**
     * Created lazily in getSharedInstance; it holds the application context.
     */
    private static Email sEmail;

    private Email(Context context) {
        mContext = context;
    }

    /**
     * Get the instance of the Email object.
     * 
     * @param context
     *            {@link Context} object
     * @return a {@link Email} object
     */
    public synchronized static Email getSharedInstance(Context context) {
        // Synchronized, so only one instance is ever created. Later context arguments are ignored.
        if (sEmail == null) {
            sEmail = new Email(context.getApplicationContext());
        }
        return sEmail;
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

        // The session is resolved per call from snid. A missing session throws to the caller, and
        // the public methods do not catch that exception.
        final UserSession userSession = UserSessionManager.getInstance(
                mContext).getSession(snid);
        if (userSession == null) {
            final String warning = "User session is null. No valid session found for snid: "
                    + snid;

            throw new InvalidParameterException(warning);
        }

        Log.d(TAG, argumentList.toString());
        Log.d(TAG, method);

        // Every email call is authenticated with the session's app id, dapi token and dapi user.
        final DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                method, argumentList.toString(), userSession.mAppId, snid,
                userSession.getDapiToken(), userSession.getDapiUser(),
                listener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * [DAPI Parameter Info]
     * <p>
     * method name - 'email.addContact' <br>
     * Required Params: <br>
     * i. Game Id <br>
     * ii. Email Id
     * </p>
     * 
     * @param snid
     *            {@link SNID} of the player
     * @param zid
     *            {@link String} zid of the player
     * @param gameId
     *            Game for which email has to be added
     * @param email
     *            email id to add for the player
     * @param listener
     *            {@link SocialResponseListener} object of type EmailResponse
     * @throws InvalidParameterException
     */
    public void addContact(final SNID snid, String zid, String gameId,
            String email, final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {
        // Only addContact validates zid, and zid is never added to the arguments sent. It acts as
        // a precondition only.
        if (zid == null || zid.length() < 1) {
            throw new InvalidParameterException("Invalid zid");
        }

        // The listener is checked before any work, because every later failure path calls it.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_EMAIL, email);
            argList.put(PARAM_GAMEID, gameId);
            // Passing -1 means every server-side failure reaches the listener as code -1. A
            // JSONException is reported as 429 instead.
            executeDapiCall(snid, PARAM_EMAIL_ADD, argList,
                    new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Fetch the email of the player
     * <p>
     * [DAPI Parameter Info] <br>
     * method name - 'email.getContact' <br>
     * Required Params: <br>
     * i. zid
     * </p>
     * 
     * @param snid
     *            {@link SNID} of the user
     * @param zid
     *            {@link String} zid of the player whose email-id to fetch
     * @param listener
     *            {@link SocialResponseListener} of type EmailResponse
     * @throws InvalidParameterException
     */
    public void getContact(final SNID snid, final String zid,
            final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            // A null zid is not rejected here. JSONObject.put with a null value removes the key,
            // so the request would carry no zid.
            argList.put(PARAM_ZID, zid);
            executeDapiCall(snid, PARAM_EMAIL_GET, argList,
                    new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getContactRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * [DAPI Parameter Info]
     * <p>
     * method name - 'email.removeContact' <br>
     * Required Params: <br>
     * i. Email Id
     * </p>
     * 
     * @param snid
     *            {@link SNID} of the player
     * @param email
     *            {@link String} email id to remove
     * @param listener
     *            {@link SocialResponseListener} of type EmailResponse
     * @throws InvalidParameterException
     */
    public void removeContact(final SNID snid, String email,
            final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_EMAIL, email);
            executeDapiCall(snid, PARAM_EMAIL_REMOVE, argList,
                    new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Send an email to a player.
     * 
     * @param senderSnid
     *            - Sender's SNID
     * @param senderZid
     *            - Sender's Zid
     * @param messageType
     *            - Message type
     * @param messageBody
     *            - Message body
     * @param receiverSnid
     *            - Receiver's SNID
     * @param receiverZid
     *            - Receiver's Zid
     * @param listener
     *            {@link SocialResponseListener} of type EmailResponse
     * @throws InvalidParameterException
     */
    public void sendEmail(final SNID senderSnid, String senderZid,
            int messageType, String messageBody, String receiverSnid,
            String receiverZid,
            final SocialResponseListener<EmailResponse> listener)
            throws InvalidParameterException {
        // isEmpty rejects both null and "". All the checks run before any argument is built, so an
        // invalid call sends nothing.
        if (TextUtils.isEmpty(senderZid)) {
            throw new InvalidParameterException("Invalid sender zid");
        }

        if (TextUtils.isEmpty(receiverZid)) {
            throw new InvalidParameterException("Invalid receiver zid");
        }

        if (TextUtils.isEmpty(messageBody)) {
            throw new InvalidParameterException("Message body is empty");
        }

        if (TextUtils.isEmpty(receiverSnid)) {
            throw new InvalidParameterException("Invalid receiver snid");
        }

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            JSONObject receiver = new JSONObject();
            // Each field is stored as a JSON key-value pair inside a JSONObject.
            receiver.put(PARAM_SNID, receiverSnid);
            receiver.put(PARAM_ZID, receiverZid);

            JSONObject sender = new JSONObject();
            sender.put(PARAM_SNID, senderSnid
                    .toString());
            sender.put(PARAM_ZID, senderZid);

            argList.put(PARAM_SENDER, sender);
            argList.put(PARAM_RECEIVER, receiver);
            JSONObject msgBody = new JSONObject();
            // The whole body goes under one "vars" key, in an object like sender and
            // receiver.
            msgBody.put("vars", messageBody);
            argList.put(PARAM_MESSAGE_BODY, msgBody);
            // messageType is sent as a string: for example, 3 becomes "3".
            argList.put(PARAM_MESSAGE_TYPE, Integer.toString(messageType));

            // The sender's snid selects the session that authorizes the send.
            executeDapiCall(senderSnid, PARAM_EMAIL_SEND, argList,
                    new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create send email request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * A wrapper that is filled in by EmailResponseHandler before it reaches the listener.
     */
    public class EmailResponse {
        public UserEmail mEmail = null;

        /**
         * Set the User's email
         * 
         * @param userEmail
         *            {@link UserEmail} object
         */
        public void setUserEmail(UserEmail userEmail) {
            mEmail = userEmail;
        }

        /**
         * @return the mEmail
         */
        public UserEmail getUserEmail() {
            return mEmail;
        }

        @Override
        public String toString() {
            // This throws NullPointerException if no UserEmail has been set.
            return mEmail.toString();
        }
    }

    /**
     * User's email-id as received in response after an email related DAPI call
     */
    public class UserEmail {
        /**
         * Holds whatever userEmail the server returned, which may be null.
         */
        private final String mUserEmail;

        /**
         * Status is kept as the string "true" or "false", produced from the parsed boolean.
         */
        private final String mStatus;

        /**
         * User's email
         * 
         * @param emailHash
         *            {@link String} the user's email
         * @param status
         *            "true" or "false" as returned in the response status
         */
        public UserEmail(String emailHash, String status) {
            this.mUserEmail = emailHash;
            this.mStatus = status;
        }

        /**
         * @return the mEmail
         */
        public String getUserEmail() {
            return mUserEmail;
        }

        /**
         * @return the status
         */
        public String getStatus() {
            return mStatus;
        }

        @Override
        public String toString() {
            StringBuffer out = new StringBuffer();
            out.append("userEmail").append('=').append(mUserEmail).append(
                    ',');
            // Each field ends with a trailing comma, giving for example
            // "userEmail=x,status=true,".
            out.append("status").append('=').append(mStatus).append(',');
            return out.toString();
        }
    }

    private class EmailResponseHandler implements
            ResponseListener<DAPIResponse> {
        private final SocialResponseListener<EmailResponse> mListener;

        private final int mErrorCode;

        public EmailResponseHandler(
                SocialResponseListener<EmailResponse> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode,
                Header[] response, DAPIResponse content) {
            // The listener gets a fixed message instead of the server's text; the server's
            // getMsg() is only logged.
            if (content == null || !content.isSuccess()) {
                Log.e(TAG,
                        "DAPI Email call request failed: "
                                + (content != null ? content.getMsg() : null));

                mListener.onError(mErrorCode, "Email request failed"
                        + " - content null or result is failure");

                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + statusCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONObject data;
            try {
                data = content.getDataJSONObject();
            } catch (final JSONException e1) {
                Log.e(TAG, "Invalid data element from DAPI response");

                mListener.onError(mErrorCode, "Email request failed");

                return;
            }

            final EmailResponse responseResult = new EmailResponse();

            // A null fallback keeps the difference between an absent email and an empty one. A
            // missing status defaults to false.
            String userEmail = data.optString(PARAM_USER_EMAIL, null);
            Boolean status = data.optBoolean(PARAM_STATUS, false);
            UserEmail email = new UserEmail(userEmail,
                    Boolean.toString(status));
            responseResult.setUserEmail(email);

            try {
                // A listener exception is only logged, so the listener never receives both success
                // and error for the same request.
                mListener.onRequestComplete(responseResult);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        @Override
        public void onError(int statusCode,
                String errorMessage, DAPIResponse errorResponse) {
            // Only mErrorCode and errorMessage reach the listener; the HTTP statusCode is dropped.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (final Exception e) {
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }
        }
    }
}
