/*
 * Wraps a remote API that returns social-network user details and friend lists, and turns its JSON
 * replies into Friend objects handed to a SocialUtil.SocialResponseListener. One shared instance
 * is built on the first getSharedInstance call, and that call also initialises ConnectionManager
 * with its Context. Each request method checks its arguments and looks up the UserSession for the
 * given SNID. It then builds a JSON argument object, wraps it in a DAPIRequest signed with the
 * session's app id, token and user, and passes it to ConnectionManager. Replies come back through
 * a response listener that parses the data string, converts each entry with createFriendFromJSON,
 * and calls either onRequestComplete or onError. A nested static listener forwards results to
 * native code as a JSON string.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalSn {
    private static final String TAG = "ExternalSn";

    /**
     * Created lazily by getSharedInstance; the Context from that first call is kept for the life
     * of the instance.
     */
    private static ExternalSn mExternalSn = null;
    /**
     * Used on every request to look up the UserSession through UserSessionManager.
     */
    private final Context mContext;

    // Externalsn fields

    public static final String FIELD_APP_USER = "appUser";
    /**
     * The snUid, zid and name keys are also read back by createFriendFromJSON; there, an snUid
     * value loses everything up to and including its first colon.
     */
    public static final String FIELD_SNUID = "snUid";
    public static final String FIELD_ZID = "zid";
    public static final String FIELD_PIC = "pic";
    public static final String FIELD_PICSQUARE = "picSquare";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_DOB = "dob";
    public static final String FIELD_SEX = "sex";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_LAST_LOGIN = "lastLogin";
    public static final String FIELD_LOCALE = "locale";

    /**
     * Keys of the JSON argument object sent as the request body; limit and offset are added only
     * when a nonzero limit is given.
     */
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_SNID = "snId";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_ZIDS = "zids";

    /**
     * Base URL passed to every DAPIRequest; the method-name constants below choose the remote
     * operation.
     */
    public static final String API_URL = "https://api.meldelix.com/";
    public static final String GET_SN_USER_INFO = "externalSn.getUserInfoList";
    public static final String GET_SN_FRIENDS = "externalSn.getFriendList";
    public static final String GET_APP_USING_SN_FRIENDS = "externalSn.getAppUsingFriendList";
    public static final String GET_NON_APP_USING_SN_FRIENDS = "externalSn.getNonAppUsingFriendList";

    private ExternalSn(Context ctx) {
        mContext = ctx;
        // Runs only once, because the constructor is reached only from the first getSharedInstance
        // call.
        ConnectionManager.INSTANCE.init(mContext);
    }

    /**
     * Returns the singleton instance.
     * @param ctx Used for initializing the instance.
     * @return ExternalSn instance.
     */
    public static synchronized ExternalSn getSharedInstance(Context ctx) {
        // The method is synchronized, so concurrent first calls still create a single instance;
        // ctx is ignored once the instance exists.
        if (ExternalSn.mExternalSn == null) {
            ExternalSn.mExternalSn = new ExternalSn(ctx);
        }
        return mExternalSn;
    }

    /**
     * Fetches information about the given social network users.
     * @param snId The social network ID
     * @param snZids The social network specific user IDs
     * @param fields The information about the social network users that you would want
     *               included in the result (see the FIELD_* constants).
     * @param listener A response listener to receive the list of converted friends
     */
    public void getUserInfoList(SocialUtil.SNID snId, String[] snZids, String[] fields, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws IllegalArgumentException, InvalidParameterException {
        // Arrays.asList throws NullPointerException for a null array, so a null snZids or fields
        // fails here rather than with the InvalidParameterException of the overload below.
        this.getUserInfoList(snId, new JSONArray(Arrays.asList(snZids)), new JSONArray(Arrays.asList(fields)), listener);
    }

    /**
     * Version of getUserInfoList that takes JSONArray objects instead.
     *
     * @param listener A response listener to receive the list of converted friends
     */
    public void getUserInfoList(SocialUtil.SNID snId, JSONArray snZids, JSONArray fields, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws IllegalArgumentException, InvalidParameterException {
        // Check arguments
        if(listener == null) {
            // These checks throw to the caller synchronously, before any session lookup or network
            // call.
            throw new InvalidParameterException("Need a listener to callback with the users' info");
        }
        if(snZids == null || snZids.length() == 0) {
            throw new InvalidParameterException("Need valid zids to get users' info.");
        }
        if(fields == null || fields.length() == 0) {
            throw new InvalidParameterException("Need the fields that define the information needed about the users");
        }

        // Create DAPI request
        try {
            // Body shape: {"snId": snId.toString(), "zids": [...], "fields": [...]}; a put failure
            // is caught below and reported through the listener.
            JSONObject arg = new JSONObject();
            arg.put(PARAM_SNID, snId.toString());
            arg.put(PARAM_ZIDS, snZids);
            arg.put(PARAM_FIELDS, fields);

            // The session is keyed by SNID and supplies the credentials for the request; a missing
            // session throws inside the try, so the caller sees listener.onError with
            // STATUS_ERROR, not an exception.
            UserSession us = UserSessionManager.getInstance(mContext).getSession(snId);
            if(us == null) {
                throw new IllegalArgumentException("Invalid user session based on snid: " + snId);
            }

            DAPIRequest dapiRequest = new DAPIRequest(API_URL, GET_SN_USER_INFO, arg.toString(), us.mAppId, snId, us.getDapiToken(), us.getDapiUser(), new ResponseListener<DAPIResponse>() {
                public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                    // Success needs both a non-null response and its isSuccess flag; anything else
                    // goes to the else branch with the server message, if any.
                    if(content != null && content.isSuccess()) {
                        Log.d(TAG, "onsuccessgetuserInfo, responseCode: " + responseCode);
                        Log.d(TAG, "onsuccessgetuserInfo, content: " + content);
                        JSONObject friendBlob;
                        try {
                            // The data string must be a JSON object whose values are user objects;
                            // org.json does not fix key order, so the list order need not match
                            // snZids.
                            friendBlob = new JSONObject(content.getData());
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to parse JSON data", e);
                            // Every failure reported from this callback uses the fixed code 418,
                            // whatever caused it.
                            listener.onError(418, "Failed to parse JSON data" + e.getMessage());
                            return;
                        }

                        ArrayList<Friend> friendsList = new ArrayList<Friend>();
                        Iterator<String> iter = friendBlob.keys();

                        while(iter.hasNext()) {

                            try {
                                // A value that is not a JSON object aborts the whole reply and
                                // discards entries already built; a user without a zid makes
                                // createFriendFromJSON return null, and that null is added to the
                                // list as is.
                                friendsList.add(createFriendFromJSON(friendBlob.getJSONObject(iter.next())));
                            } catch (JSONException e) {
                                Log.e(TAG, "Error building getFriends response", e);
                                listener.onError(418, "Error building getUserInfo response" + e.getMessage());
                                return;
                            }
                        }

                        // Exceptions thrown by the caller's listener are only logged, so a failing
                        // onRequestComplete never also triggers onError.
                        try {
                            listener.onRequestComplete(friendsList);
                        } catch (Exception e) {
                            Log.e(TAG, "Error notifying listener of getUserInfo response", e);
                        }
                    } else {
                        // content may be null here, in which case the message logged and reported
                        // is "null".
                        String msg = content != null ? content.getMsg() : null;
                        Log.e(TAG, "DAPI getUserInfo request failed: " + msg);
                        listener.onError(418, "DAPI getUserInfo request failed: " + msg);
                    }
                }

                public void onError(int errorCode, String errorDesc, DAPIResponse content) {
                    Log.d(TAG, "onErrorgetmapping, errorCode: " + errorCode + ", errorMessage: " + errorDesc + ", content: " + content);
                    try {
                        // The transport errorCode is replaced by 418 and survives only in the
                        // debug log.
                        listener.onError(418, errorDesc);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of getUserInfo response", e);
                    }
                }
            });

            // Results reach the caller only through the listener above; this method itself returns
            // nothing.
            ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Catches anything thrown while building or sending, including the missing-session
            // case, and reports it with STATUS_ERROR.
            listener.onError(SocialUtil.STATUS_ERROR, "Error creating/making dapi request " + e.getMessage());
        }
    }

    /**
     * Array overloads convert fields with Arrays.asList, so a null array throws
     * NullPointerException before getFriends can report it.
     */
    private void getFriendList(SocialUtil.SNID snId, String[] fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_SN_FRIENDS, snId, new JSONArray(Arrays.asList(fields)), limit, offset, listener);
    }

    /**
     * Requests the full friend list of the session's user, not filtered by app use.
     */
    public void getFriendList(SocialUtil.SNID snId, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_SN_FRIENDS, snId, fields, limit, offset, listener);
    }

    /**
     * Limit and offset arrive as strings; null becomes 0, and a limit of 0 sends no paging keys.
     * For example, "20" and "40" become 20 and 40. Non-numeric text throws NumberFormatException
     * to the caller, because parsing happens outside any try.
     */
    public void getFriendList(SocialUtil.SNID snId, String snZid, JSONArray fields, String limit, String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        int i_limit = 0;
        int i_offset = 0;
        if(limit != null) {
            i_limit = Integer.parseInt(limit);
        }
        if(offset != null) {
            i_offset = Integer.parseInt(offset);
        }
        getFriends(GET_SN_FRIENDS, snId, fields, i_limit, i_offset, listener);
    }

    private void getAppUsingFriendList(SocialUtil.SNID snId, String[] fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_APP_USING_SN_FRIENDS, snId, new JSONArray(Arrays.asList(fields)), limit, offset, listener);
    }

    /**
     * Requests only the friends of the session's user who also use the app.
     */
    public void getAppUsingFriendList(SocialUtil.SNID snId, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_APP_USING_SN_FRIENDS, snId, fields, limit, offset, listener);
    }

    public void getAppUsingFriendList(SocialUtil.SNID snId, String snZid, JSONArray fields, String limit, String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        int i_limit = 0;
        int i_offset = 0;
        if(limit != null) {
            i_limit = Integer.parseInt(limit);
        }
        if(offset != null) {
            i_offset = Integer.parseInt(offset);
        }
        getFriends(GET_APP_USING_SN_FRIENDS, snId, fields, i_limit, i_offset, listener);
    }

    private void getNonAppUsingFriendList(SocialUtil.SNID snId, String[] fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, new JSONArray(Arrays.asList(fields)), limit, offset, listener);
    }

    /**
     * Always returns true; the outcome is reported only through the listener.
     */
    public boolean getNonAppUsingFriendList(SocialUtil.SNID snId, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, fields, limit, offset, listener);
        return true;
    }

    /**
     * Same string parsing as the other string overloads, and it also always returns true.
     */
    public boolean getNonAppUsingFriendList(SocialUtil.SNID snId, String snZid, JSONArray fields, String limit, String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        int i_limit = 0;
        int i_offset = 0;
        if(limit != null) {
            i_limit = Integer.parseInt(limit);
        }
        if(offset != null) {
            i_offset = Integer.parseInt(offset);
        }
        getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, fields, i_limit, i_offset, listener);
        return true;
    }

    /**
     * Inner response handler shared by all three friend-list operations; every failure it reports
     * uses STATUS_GET_FRIENDS_FAILED.
     */
    class FriendListResponseListener implements ResponseListener<DAPIResponse> {
        SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;

        FriendListResponseListener(SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
            mListener = listener;
        }

        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            JSONArray list;

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);
            // Stays null when the reply has no "list" array or an empty one, so the listener then
            // receives null rather than an empty list.
            ArrayList<Friend> friendsList = null;
            if(content != null && content.isSuccess()) {
                JSONObject data;
                try {
                    data = new JSONObject(content.getData());
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON data", e);
                    mListener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED, "Failed to parse JSON data" + e.getMessage());
                    return;
                }

                // Expects data shaped like {"list": [user, ...]}; optJSONArray yields null when
                // the key is missing or not an array.
                list = data.optJSONArray("list");
                int length = list != null ? list.length() : 0;
                if(length > 0) {
                    friendsList = new ArrayList<Friend>(length);
                    for(int i = 0; i < length; i++) {
                        try {
                            Friend friend = createFriendFromJSON(list.getJSONObject(i));
                            // Entries without a zid come back null from createFriendFromJSON and
                            // are skipped here, unlike in getUserInfoList.
                            if(friend != null) {
                                friendsList.add(friend);
                            }
                        } catch (JSONException e) {
                            // A single non-object entry aborts the whole reply and sends no
                            // partial list.
                            Log.e(TAG, "Error building getFriends response", e);
                            mListener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED, "Error building getFriends response" + e.getMessage());
                            return;
                        }
                    }
                }

                try {
                    mListener.onRequestComplete(friendsList);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of getFriend response", e);
                }
            } else {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI getFriends request failed: " + msg);
                mListener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED, "DAPI getFriends request failed: " + msg);
            }
        }

        public void onError(int errorCode, String errorDesc, DAPIResponse content) {
            Log.d(TAG, "onError, errorCode: " + errorCode + ", errorMessage: " + errorDesc + ", content: " + content);
            try {
                // The transport errorCode is dropped in favour of STATUS_GET_FRIENDS_FAILED.
                mListener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED, errorDesc);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getFriend response", e);
            }
        }
    }

    /**
     * dAPIRequest is one of the GET_* method names. A null listener throws, but empty fields are
     * reported through the listener instead of thrown, unlike getUserInfoList.
     */
    private void getFriends(String dAPIRequest, SocialUtil.SNID snId, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the appUsing friends' info");
        }

        if(fields == null || fields.length() == 0) {
            listener.onError(SocialUtil.STATUS_ERROR, "Need the fields that define the information needed about the appUsingFriends");
            return;
        }

        try {
            UserSession us = UserSessionManager.getInstance(mContext).getSession(snId);
            if(us == null) {
                throw new IllegalArgumentException("Invalid user session based on snid: " + snId);
            }

            JSONObject arg = new JSONObject();
            arg.put(PARAM_SNID, snId.toString());
            // The request always targets the session user's own zid, taken from the UserSession
            // rather than from the caller.
            arg.put(PARAM_ZID, us.mZid);
            arg.put(PARAM_FIELDS, fields);

            // Paging is sent only for a nonzero limit: limit 25 and offset 50 add both keys, while
            // limit 0 omits both and ignores offset.
            if(limit != 0) {
                arg.put(PARAM_LIMIT, limit);
                arg.put(PARAM_OFFSET, offset);
            }

            // Create the DAPI request to retrieve the friend list
            DAPIRequest dapiRequest = new DAPIRequest(API_URL, dAPIRequest, arg.toString(), us.mAppId, snId, us.getDapiToken(), us.getDapiUser(), new FriendListResponseListener(listener));

            ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not complete getFriends request: ", e);
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED, "Could not complete getFriends request: " + e.getMessage());
        }
    }

    private Friend createFriendFromJSON(JSONObject friendData) {
        Friend newFriend = null;

        try {
            // zid is required, and getString throws when it is missing, which leaves null. snUid
            // keeps the text after its first colon, so "1:12345" gives "12345". With no colon,
            // indexOf gives -1 and substring(0) keeps the whole string, and a missing snUid gives
            // "". The full JSON object is passed along too.
            newFriend = new Friend(friendData.getString(FIELD_ZID), friendData.optString(FIELD_SNUID).substring(friendData.optString(FIELD_SNUID).indexOf(":") + 1), friendData.optString(FIELD_NAME), friendData);
        } catch (JSONException e) {
            Log.e(TAG, "Friend format read failure", e);
        }

        return newFriend;
    }


    /**
     * Adapts listener callbacks to one native notifyOnComplete call. The two pointer fields start
     * at zero and are passed unchanged on every call.
     */
    private static class ExternalSnJNIListener<T> implements SocialUtil.SocialResponseListener<T> {
        private long mCallbackFunctionPointer = 0;
        private long mCallbackContextPointer = 0;

        public void onRequestComplete(T response) {
            if(response != null) {

                String responseStr = null;

                // Only ArrayList responses are serialised, through JSONArray's collection
                // constructor; any other non-null type sends a null string with error 0.
                if(response instanceof ArrayList) {
                    ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) response;
                    JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);
                    responseStr = jsonResponseArray.toString();
                }
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, responseStr, 0, null);
            } else {
                // A null response is still reported with error 0, so native code tells it from a
                // failure only by the error argument.
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
            }
        }

        public void onError(int errorCode, String errorDesc) {
            // Errors carry the code and description but no response string.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorDesc);
        }

        /**
         * Implemented in native code, which receives the callback pointers back on each
         * notification.
         */
        native public void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String responseValuesStr, int error, String errMsg);
    }

}
