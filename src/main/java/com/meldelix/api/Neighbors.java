/*
 * Sends neighbor requests to a remote DAPI service for the user session picked by an snid, and
 * turns the replies into Friend lists or a boolean for a caller's listener. These requests get,
 * add, confirm, deny and remove neighbors, check whether two users are neighbors, and list mutual
 * neighbors. Each public method checks its input, builds a JSON argument object and passes it with
 * a method path to executeDapiCall. That call looks up the session, builds a DAPIRequest and hands
 * it to ConnectionManager. One of three inner handlers decodes the reply and reports failures with
 * the error code it was built with. A nested listener forwards results to native code as a JSON
 * string.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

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

/**
 * Used as a process-wide singleton from getSharedInstance, so every caller shares the one stored
 * context.
 */
public class Neighbors {
    /**
     * Set once by the constructor, which getSharedInstance gives the application context rather
     * than the caller's context, so the long-lived singleton holds only that.
     */
    private final Context mContext;
    private final static String TAG = Neighbors.class.getSimpleName();
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_FIELD_NAME = "name";
    private static final String RESPONSE_FIELD_SNUID = "snUid";
    private static final String RESPONSE_FIELD_ZID = "zid";
    private static final String RESPONSE_FIELD_EMAIL = "email";
    private static final String RESPONSE_FIELD_LAST_LOGIN = "lastLogin";
    private static final String RESPONSE_FIELD_LOCALE = "locale";
    private static final String RESPONSE_FIELD_APP_USER = "appUser";

    /**
     * Created lazily by the first getSharedInstance call and guarded by the class lock that the
     * synchronized method takes.
     */
    private static Neighbors mNeighbors = null;

    /*** DAPI REQUEST PATHS***/
    private static final String GET_NEIGHBORS = "neighbors.get";
    /**
     * Each path is the methodName given to executeDapiCall. GET_NEIGHBORS serves get,
     * getPendingInvites and getSentInvites, which differ only in their arguments.
     */
    private static final String CONFIRM_NEIGHBORS = "neighbors.confirm";
    private static final String DENY_NEIGHBORS = "neighbors.deny";
    private static final String ADD_NEIGHBORS = "neighbors.add";
    private static final String DELETE_NEIGHBORS = "neighbors.remove";
    private static final String ARE_NEIGHBORS = "neighbors.areNeighbors";
    private static final String GET_MUTUAL_NEIGHBORS = "neighbors.getMutualNeighbors";

    /*** DAPI Params */
    private static final String PARAM_NEIGHBOR_ZIDS  = "neighborZids";
    /**
     * The singular key is used by areNeighbors and getMutualNeighbors, while the plural
     * PARAM_NEIGHBOR_ZIDS carries the arrays for add, confirm, deny and remove.
     */
    private static final String PARAM_NEIGHBOR_ZID  = "neighborZid";
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    /**
     * These two are values for the PARAM_STATE key, not keys themselves, e.g.
     * {"state":"pendingInvite"}.
     */
    private static final String PENDING_INVITE = "pendingInvite";
    private static final String SENT_INVITE = "sentInvite";
    /**
     * get sends this flag to the server, and the same flag tells FriendListResponseHandler which
     * reply shape to parse.
     */
    private static final String PARAM_WITH_TIMESTAMP = "withTimestamp";
    private static final String PARAM_STATE = "state";

    /**
     * Private so that instances come only from getSharedInstance.
     */
    private Neighbors(Context context) {
        this.mContext = context;
    }

    /**
     * Get the singleton Neighbors instance
     * @param context Context used by Neighbors.
     * @return Neighbors instance
     */

    public static synchronized  Neighbors getSharedInstance(Context context) {
        // Only the first call reads context, and it must be non-null then because
        // getApplicationContext is called on it. Later calls return the existing instance and
        // ignore their argument.
        if (mNeighbors == null) {
            mNeighbors = new Neighbors(context.getApplicationContext());
        }
        return mNeighbors;
    }


    /**
     * Shared by every request method. It resolves the session for snid, builds the request from
     * the serialized arguments and that session's app id, token and user, and hands it off. The
     * outcome reaches responseListener rather than being returned.
     */
    private  void executeDapiCall(SocialUtil.SNID snid, final String methodName, JSONObject argList, ResponseListener<DAPIResponse> responseListener) throws InvalidParameterException, IllegalStateException {

        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);

        // This exception is not caught by the callers' JSONException blocks, so a bad snid escapes
        // the public method and the listener is never called.
        if(userSession == null){
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        Log.d(TAG, argList.toString());
        Log.d(TAG, methodName);

        DAPIRequest dAPIRequest = new DAPIRequest("https://api.socialgames.example/", methodName, argList.toString(), userSession.mAppId, snid, userSession.getDapiToken(), userSession.getDapiUser(), responseListener);
        // The shared ConnectionManager is initialised with this instance's context right before
        // each request is executed.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(dAPIRequest, null);

    }

    /**
     * Null or empty arrays and a null listener are rejected by throwing, before any request is
     * built. For example, ["z1","z2"] becomes {"neighborZids":["z1","z2"]}.
     */
    public void add(SocialUtil.SNID snid, final JSONArray neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(neighbors == null || neighbors.length() < 1){
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZIDS, neighbors);
            // Any failure of the reply, including a transport error, reaches the listener as
            // STATUS_ADD_NEIGHBORS_FAILED.
            executeDapiCall(snid, ADD_NEIGHBORS, argList, new NeighborListResponseHandler(listener, SocialUtil.STATUS_ADD_NEIGHBORS_FAILED));

        } catch (JSONException e) {
            // A JSONException is reported to the listener as STATUS_ERROR with the exception text
            // instead of being thrown.
            Log.e(TAG, "Unable to create addNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Arrays.asList wraps the array so JSONArray can take it as a collection. A null array fails
     * inside Arrays.asList before the public overload's null check can run.
     */
    private void add(SocialUtil.SNID snid, final String [] neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        add(snid, new JSONArray(Arrays.asList(neighbors)), listener);
    }

    /**
     * Same checks and argument shape as add, sent to the confirm path. Handler failures reuse
     * STATUS_ADD_NEIGHBORS_FAILED.
     */
    public void confirm(SocialUtil.SNID snid, final JSONArray neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(neighbors == null || neighbors.length() < 1){
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZIDS, neighbors);
            executeDapiCall(snid, CONFIRM_NEIGHBORS, argList, new NeighborListResponseHandler(listener, SocialUtil.STATUS_ADD_NEIGHBORS_FAILED));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirmNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Converts the array with Arrays.asList and delegates to the JSONArray overload.
     */
    private void confirm(SocialUtil.SNID snid, final String [] neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        confirm(snid, new JSONArray(Arrays.asList(neighbors)), listener);
    }

    /**
     * Same checks and argument shape as add, sent to the deny path. Handler failures carry the
     * literal code 415 given here rather than a SocialUtil constant.
     */
    public void deny(SocialUtil.SNID snid, final JSONArray neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(neighbors == null || neighbors.length() < 1){
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZIDS, neighbors);
            executeDapiCall(snid, DENY_NEIGHBORS, argList, new NeighborListResponseHandler(listener, 415));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create denyNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Converts the array with Arrays.asList and delegates to the JSONArray overload.
     */
    private void deny(SocialUtil.SNID snid, final String [] neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        deny(snid, new JSONArray(Arrays.asList(neighbors)), listener);
    }

    /**
     * Same checks and argument shape as add, sent to the remove path. Handler failures carry the
     * literal code 418.
     */
    public void remove(SocialUtil.SNID snid, final JSONArray neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(neighbors == null || neighbors.length() < 1){
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZIDS, neighbors);
            executeDapiCall(snid, DELETE_NEIGHBORS, argList, new NeighborListResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create deleteNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Converts the array with Arrays.asList and delegates to the JSONArray overload.
     */
    private void remove(SocialUtil.SNID snid, final String [] neighbors, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        remove(snid, new JSONArray(Arrays.asList(neighbors)), listener);
    }

    /**
     * Only the listener is checked here; snid is checked in executeDapiCall. With withTimestamp
     * true the reply is parsed as an object keyed by zid, and with false as an array of zids.
     */
    public void get(SocialUtil.SNID snid, boolean withTimestamp, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_WITH_TIMESTAMP, withTimestamp);
            executeDapiCall(snid, GET_NEIGHBORS, argList, new FriendListResponseHandler(listener, withTimestamp, SocialUtil.STATUS_GET_NEIGHBORS_FAILED));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Uses the same get path with {"state":"pendingInvite"}. The handler is told false, so it
     * expects an array of zids.
     */
    public void getPendingInvites(SocialUtil.SNID snid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_STATE, PENDING_INVITE);
            executeDapiCall(snid, GET_NEIGHBORS, argList, new FriendListResponseHandler(listener, false, SocialUtil.STATUS_GET_NEIGHBORS_FAILED));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighbors request", e);
            // Unlike most methods, this sends a fixed message rather than the exception text.
            listener.onError(SocialUtil.STATUS_ERROR, "Unable to create getPendingNeighborInvites request");
        }
    }

    /**
     * Uses the same get path with {"state":"sentInvite"} and the same array parsing as
     * getPendingInvites.
     */
    public void getSentInvites(SocialUtil.SNID snid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_STATE, SENT_INVITE);
            executeDapiCall(snid, GET_NEIGHBORS, argList, new FriendListResponseHandler(listener, false, SocialUtil.STATUS_GET_NEIGHBORS_FAILED));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNeighbors request", e);
            listener.onError(SocialUtil.STATUS_ERROR, "Unable to create getSentNeighborInvites request");
        }
    }

    /**
     * A null or empty friendZid is rejected by TextUtils.isEmpty. includePending is forwarded as
     * is, and the boolean reply is decoded by BooleanResponseHandler.
     */
    public void areNeighbors(SocialUtil.SNID snid, String friendZid, boolean includePending, final SocialUtil.SocialResponseListener<Boolean> listener) throws InvalidParameterException {
        if(TextUtils.isEmpty(friendZid)){
            throw new InvalidParameterException("Must supply a non-empty zid to areNeighbors zid2 was " + friendZid);
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZID, friendZid);
            argList.put(PARAM_INCLUDE_PENDING, includePending);
            executeDapiCall(snid, ARE_NEIGHBORS, argList, new BooleanResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * A null or empty zid is rejected by TextUtils.isEmpty. The reply is parsed as a plain array
     * of zids because the handler is given false.
     */
    public void getMutualNeighbors(SocialUtil.SNID snid, String neighborZid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        if(TextUtils.isEmpty(neighborZid)){
            throw new InvalidParameterException("Must supply a non-empty zid to getMutualNeighbors zid2 was " + neighborZid);
        }

        if(listener == null){
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_NEIGHBOR_ZID, neighborZid);

            executeDapiCall(snid, GET_MUTUAL_NEIGHBORS, argList, new FriendListResponseHandler(listener, false, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getMutualNeighborsRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }

    }

    /**
     * Decodes replies whose data is an object mapping each zid to a boolean, and keeps only the
     * zids mapped to true. For example, {"z1":true,"z2":false} yields a list holding Friend("z1").
     */
    private class NeighborListResponseHandler implements ResponseListener<DAPIResponse>{

        private final SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;
        private final int mErrorCode;

        public  NeighborListResponseHandler(SocialUtil.SocialResponseListener<ArrayList<Friend>> listener, int errorCode){
            this.mErrorCode = errorCode;
            this.mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            // A null content or a failure result is reported with the stored code before any
            // parsing is tried.
            if(content == null || !content.isSuccess()){
                Log.e(TAG, "DAPI Neighbors  call request failed: " + (content != null ? content.getMsg() : null));
                this.mListener.onError(mErrorCode, "Neighbors request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " +responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONObject responseData;
            try {
                // Malformed data is reported as a failure, so the listener never sees a partial
                // list from this step.
                responseData = content.getDataJSONObject();
            } catch (JSONException e){
                Log.e(TAG, "Invalid data element from DAPI response");
                this.mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            Iterator<String> keysInResponse = responseData.keys();
            ArrayList<Friend> neighbors = new ArrayList<Friend>();

            while(keysInResponse.hasNext()){
                String zid = keysInResponse.next();
                // A value that getBoolean cannot read is logged and skipped while the other keys
                // are still processed, unlike FriendListResponseHandler, which aborts on the first
                // bad entry.
                try {
                    if(responseData.getBoolean(zid)){
                        neighbors.add(new Friend(zid));
                    }
                } catch(Exception e){
                    // If we couldn't get the object skip over it
                    Log.e(TAG, "Error getting friend object from dapi response", e);
                }
            }
            // An exception thrown by the listener is caught and logged so it does not reach the
            // connection code. The listener is not sent onError in that case.
            try {
                this.mListener.onRequestComplete(neighbors);
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * The statusCode and content passed in are dropped. Only errorString is forwarded, under
         * the stored code.
         */
        @Override
        public void onError(int statusCode, String errorString, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                this.mListener.onError(mErrorCode, errorString);
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of Neighbor response", e);
            }
        }
    }

    /**
     * Decodes list replies in one of two shapes chosen by mWithTimestamp: an object of zid to
     * timestamp, or an array of zids.
     */
    private class FriendListResponseHandler implements ResponseListener<DAPIResponse>{

        private final SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;
        private final boolean mWithTimestamp;
        private final int mErrorCode;

        public  FriendListResponseHandler(SocialUtil.SocialResponseListener<ArrayList<Friend>> listener, boolean withTimestamp, int errorCode){
            this.mErrorCode = errorCode;
            this.mListener = listener;
            this.mWithTimestamp = withTimestamp;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
            ArrayList<Friend> friends = null;
            String response = null;

            if(content == null || !content.isSuccess()){
                Log.e(TAG, "DAPI Neighbors  call request failed: " + (content != null ? content.getMsg() : null));
                this.mListener.onError(mErrorCode, "Neighbors request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " +responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            // getData returns the raw data text, which is parsed below by hand according to the
            // expected shape.
            response = content.getData();

            Log.d(TAG, response + ": " + !TextUtils.isEmpty(response));

            // If the data is empty, null or the literal text "null", friends stays null and the
            // listener receives null, not an empty list. A zero-length object or array gives the
            // same null.
            if(!TextUtils.isEmpty(response) && !"null".equals(response)) {
                if(mWithTimestamp){
                    JSONObject responseData;
                    try {
                        responseData = new JSONObject(response);
                    } catch (JSONException e){
                        Log.e(TAG, "Failed to parse JSON data", e);
                        this.mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    // For example, {"z1":"100","z2":"200"} yields Friend("z1","100") and
                    // Friend("z2","200"), with each value read through getString.
                    int numNeighbors = responseData.length();

                    if(numNeighbors > 0) {
                        friends = new ArrayList<Friend>(numNeighbors);

                        // names() and length() come from the same object, so index i stays within
                        // the keys array.
                        JSONArray keys = responseData.names();

                        for (int i = 0; i < numNeighbors; ++i) {
                            String zid;
                            try {
                                zid = keys.getString(i);

                                Friend friend = new Friend(zid, responseData.getString(zid));

                                friends.add(friend);
                            } catch (Exception e) {
                                Log.e(TAG, "Error building getFriends response", e);
                                this.mListener.onError(mErrorCode, "Neighbors request failed");
                                return;
                            }
                        }
                    }
                } else {
                    // For example, ["z1","z2"] yields Friend("z1") and Friend("z2").
                    JSONArray responseData;
                    try {
                        responseData = new JSONArray(response);
                    } catch (JSONException e){
                        Log.e(TAG, "Missing data element from DAPI response");
                        this.mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    int numFriends = responseData.length();

                    if(numFriends > 0) {
                        friends = new ArrayList<Friend>(numFriends);

                        for (int i = 0; i < numFriends; ++i) {
                            try {
                                Friend friend = new Friend(responseData.getString(i));
                                friends.add(friend);
                            } catch (Exception e) {
                                Log.e(TAG, "Error building dapi response", e);
                                this.mListener.onError(mErrorCode, "Neighbors request failed");
                                return;
                            }
                        }
                    }
                }
            }

            // The listener's own exceptions are logged here rather than passed back to the
            // connection code.
            try {
                this.mListener.onRequestComplete(friends);
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * As in NeighborListResponseHandler, only errorString is forwarded, under the stored code.
         */
        @Override
        public void onError(int statusCode, String errorString, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                this.mListener.onError(mErrorCode, errorString);
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of getFriend response", e);
            }
        }
    }

    /**
     * Decodes a boolean reply for areNeighbors. Unlike the list handlers, it also calls onError
     * when the listener's success callback throws.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse>{

        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public  BooleanResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener, int errorCode){
            this.mListener = listener;
            this.mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            // A null content or a failure result is reported with the stored code before the data
            // is read.
            if(content == null || !content.isSuccess()){
                Log.e(TAG, "DAPI Neighbors  call request failed: " + (content != null ? content.getMsg() : null));
                this.mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " +responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            // If getDataBoolean throws, the exception is only logged and the listener receives
            // false, the same as a genuine "not neighbors" reply.
            boolean isNeighbors = false;

            try {
                isNeighbors = content.getDataBoolean();
            } catch (Exception e){
                Log.e(TAG, "Failed to retrieve result");
            }

            // If onRequestComplete throws, the listener is then sent onError as well, so it may
            // see both callbacks for one reply.
            try {
                this.mListener.onRequestComplete(isNeighbors);
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of getFriend response", e);
                this.mListener.onError(mErrorCode, "Neighbors request failed");
            }
        }

        @Override
        public void onError(int statusCode, String errorString, DAPIResponse content) {
            // content may be null when the request failed at the network level. Unlike the other
            // handlers, the server message, when present, is appended to errorString.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph" + statusCode + errorString + (content != null ? content.getMsg() : ""));
            // If the listener's onError throws, it is called once more with a fixed message. A
            // throw from that second call is not caught.
            try {
                this.mListener.onError(mErrorCode, errorString + (content != null ? content.getMsg() : ""));
            }catch(Exception e){
                Log.e(TAG, "Error notifying listener of the response", e);
                this.mListener.onError(mErrorCode, "Neighbors request failed");
            }
        }
    }

    /**
     * Adapts a SocialResponseListener to a native callback. Being a static nested class, it holds
     * no reference to a Neighbors instance.
     */
    private static class NeighborsJNIListener<T> implements SocialUtil.SocialResponseListener<T>{

        /**
         * These two values are handed back unchanged to notifyOnComplete on every callback, so the
         * native side can tell which callback and context the result belongs to.
         */
        private long mCallbackFunctionPointer = 0;
        private long mCallbackContextPointer = 0;

        @Override
        public void onRequestComplete(T result) {
            String response = null;

            // Only an ArrayList result becomes a JSON array string. Any other non-null result,
            // such as the Boolean from areNeighbors, is sent with a null response string, the same
            // as a null result.
            if (result != null) {

                if (result instanceof ArrayList) {
                    ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) result;

                    // Each Friend in the list is placed into the JSONArray, which is then
                    // serialized with toString.
                    JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);

                    response = jsonResponseArray.toString();
                }
                // An error code of 0 with a null message marks success on the native side.
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, response, 0, null);
            } else {
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
            }
        }

        /**
         * For errors the response string is null, and the code and message come straight from
         * whichever handler failed.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMessage);
        }

        /**
         * Implemented in native code. Every outcome of this listener, success or error, goes
         * through this single call.
         */
        public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String response, int errorCode, String errorMessage);
    }

}
