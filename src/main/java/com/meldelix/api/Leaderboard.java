package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Leaderboard exposes the Leaderboard DAPI service. It allows configuring leaderboards for a game
 * and managing the scores in them.
 * 
 * Scores in a leaderboard can be viewed through a set of filters:
 * 
    * - top
    * - friends
    * - surrounding
    * - samples
 * 
 * getList, setScore, delete, create, getConfig 5 APIs in Total
 */
public class Leaderboard {
    private static final String TAG = "Leaderboard";

    // Constants 
    public static final String API_URL = "https://api.gameservice.example/" ;

    // Constants for DAPI Methods
    public static final String     LEADERBOARD_GETLIST = "Leaderboard.getList";
    public static final String     LEADERBOARD_SETSCORE = "Leaderboard.setScore";
    public static final String     LEADERBOARD_CREATE = "Leaderboard.create";
    public static final String     LEADERBOARD_DELETE = "Leaderboard.delete";
    public static final String     LEADERBOARD_GETCONFIG = "Leaderboard.getConfig";

    private final Context          mContext;
    private static Leaderboard     mLeaderboard = null;
    private static SocialUtil.SNID mSnid = SocialUtil.SNID.Anonymous;

    // List of all the supported outgoing parameters
    // Common
    public static final String        PARAM_VALUE = "value";
    public static final String        PARAM_SNID = "snid";
    public static final String        PARAM_APPID = "appId";
    public static final String        PARAM_ZID = "zid";
    public static final String        PARAM_ZIDS = "zids";
    // Create specific
    public static final String        PARAM_NAME = "name";
    public static final String        PARAM_SORT = "sort";
    public static final String        PARAM_PERIOD = "period";
    public static final String        PARAM_PERIODSTART = "periodStart";
    public static final String        PARAM_PERIODUNITS = "periodUnits";
    public static final String        PARAM_PERIODCOUNT = "periodCount";
    public static final String        PARAM_MIN = "min";
    public static final String        PARAM_MAX = "max";
    public static final String        PARAM_SAMPLES = "samples";
    // Get List specific
    public static final String        PARAM_FILTER = "filter";
    public static final String        PARAM_COUNT = "count";
    public static final String        PARAM_EXTRA = "extra";
    // Leaderboard filters
    public static final String        PARAM_FILTER_VALUE_TOP = "top";
    public static final String        PARAM_FILTER_VALUE_FRIENDS = "friends";
    public static final String        PARAM_FILTER_VALUE_SAMPLES = "samples";
    public static final String        PARAM_FILTER_VALUE_SURROUNDING = "surrounding";

    /**
     * Private constructor to prevent public instantiation of this class.
     */
    private Leaderboard(Context ctx) {
        mContext = ctx;

        // Initialize the ConnectionManager
        ConnectionManager.INSTANCE.init(mContext);
    }

    /**
     * Retrieves a singleton instance of the Leaderboard class.
     * 
     * @param context Context needed to initialize the instance.
     * @return Reference to the singleton Leaderboard object.
     */
    public static synchronized Leaderboard getSharedInstance(Context context) {
        // The context is kept only from the first call. Later calls return the same instance and
        // ignore their context argument.
        if (mLeaderboard == null) {
            mLeaderboard = new Leaderboard(context);
        }
        return mLeaderboard;
    }

    /*
     * SNID - Default SNID value to be used in the absence of a session call. Null is ignored.
     */
    public static void setSnid(SocialUtil.SNID SNID) {
        // Null is ignored so the SNID always holds a value, starting from Anonymous.
        if (SNID != null) {
            mSnid = SNID;
        }
    }

    /*
     * Return the internal SNID value set
     */
    public static SocialUtil.SNID getSnid() {
        return mSnid;
    }

    /*
     * Leaderboard.getList
     * (String) name - Title of the Leaderboard being accessed
     * (String) filter - Option to filter the request. Must not be null
     * (String) argList - JSON text of the object that holds the arguments. Can be null
     * (SocialResponseListener) listener - JSON Object to be returned to the Caller
     * Returns the response from server in JSONArray
     *
     * Ex: argList would look like JSONObject<"count", 20> if you wanted to get 20 records from the entire list. 
     * You would call getList("title", "top", args) if you want to get the top 20 entries.
     */
    @SuppressWarnings("unused")
    private void getList(String name, String filter, String argList, final SocialUtil.SocialResponseListener<JSONArray> listener) 
            throws IllegalArgumentException,InvalidParameterException,JSONException {
        // A null text leaves the filters null; the public overload then sends only name and
        // filter.
        JSONObject jsonObjFilters = null;

        if (argList != null) {
            // Text that is not a JSON object throws JSONException to the caller, before any
            // listener is notified.
            jsonObjFilters = new JSONObject(argList);
        }

        getList(name, filter, jsonObjFilters, listener);
    }

    /*
     * Leaderboard.getList
     */
    public void getList(String name, String filter, JSONObject filters, final SocialUtil.SocialResponseListener<JSONArray> listener) 
            throws IllegalArgumentException,InvalidParameterException {
        // Checks run in this order, so a call missing both listener and name reports the listener
        // first. No other argument is checked; the filter string is sent as given.
        if (listener == null) {
            throw new InvalidParameterException("getList - Need a listener to callback");
        }
        if (name == null) {
            throw new InvalidParameterException("getList - Must specify the name of Leaderboard being accessed");
        }
        if (filter == null) {
            throw new InvalidParameterException("getList - Must specify the filter used to retrieve the list");
        }

        JSONObject argList = filters;
        try {
            if (argList == null) {
                argList = new JSONObject();
            }

            // The name and filter are written into the caller's own JSONObject when one is passed,
            // so that object is changed by this call and keeps these keys afterwards. Keys of the
            // same names already in it are overwritten.
            argList.put(PARAM_NAME, name);
            argList.put(PARAM_FILTER, filter);

            // Every method passes 421 as the handler's error code, so any failure the server or
            // transport reports reaches the listener as 421, whatever the real response code was.
            // Only local request-building failures use 429.
            executeDapiCall(mSnid, LEADERBOARD_GETLIST, argList, new LeaderboardJSONArrayResponseHandler(listener, 
                    SocialUtil.STATUS_DAPI_CALL_FAILED) {
            });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getList request", e);
            // A JSONException here comes from put or the request build and is reported through the
            // listener with code 429, not thrown. Validation failures above are thrown to the
            // caller instead.
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /*
     * Leaderboard.setScore
     * (String) name - Title of the Leaderboard being accessed
     * (int) value - Value to store in the Leaderboard
     * (String) argList - JSON text of additional info to be passed to the server
     * (SocialResponseListener) listener - JSON Object to be returned to the Caller
     * Returns the response from server in JSONArray
     */
    @SuppressWarnings("unused")
    private void setScore(String name, int value, String argList, final SocialUtil.SocialResponseListener<JSONArray> listener) 
            throws IllegalArgumentException,InvalidParameterException,JSONException {
        JSONObject jsonObjFilters = null;

        if (argList != null) {
            jsonObjFilters = new JSONObject(argList);
        }

        setScore(name, value, jsonObjFilters, listener);
    }

    /*
     * Leaderboard.setScore
     */
    public void setScore(String name, int value, JSONObject args, final SocialUtil.SocialResponseListener<JSONArray> listener) 
            throws IllegalArgumentException,InvalidParameterException {
        // The score is an int, so a value outside int range cannot be passed. Any int, including
        // zero or negative, is sent unchanged.
        if (listener == null) {
            throw new InvalidParameterException("setScore - Need a listener to callback");
        }
        if (name == null) {
            throw new InvalidParameterException("setScore - Must specify the name of Leaderboard being accessed");
        }

        JSONObject argList = args;
        try {
            if (argList == null) {
                argList = new JSONObject();
            }

            // As in getList, the caller's object is changed in place, and any "name" or "value"
            // keys it already held are replaced.
            argList.put(PARAM_NAME, name);
            argList.put(PARAM_VALUE, value);

            executeDapiCall(mSnid, LEADERBOARD_SETSCORE, argList, new LeaderboardJSONArrayResponseHandler(listener, 
                    SocialUtil.STATUS_DAPI_CALL_FAILED) {
            });
        } catch (JSONException e) {
            Log.e(TAG,"Unable to create setScore request",e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /*
     * Leaderboard.create
     * (String) name - Title of the Leaderboard being accessed
     * (String) argList - JSON text of additional info to be passed to the server
     * (SocialResponseListener) listener - JSON Object to be returned to the Caller
     * Returns the response from server in JSONObject
     */
    @SuppressWarnings("unused")
    private void create(String name, String argList, final SocialUtil.SocialResponseListener<JSONObject> listener) 
            throws IllegalArgumentException,InvalidParameterException,JSONException {
        JSONObject jsonObjFilters = null;

        if (argList != null) {
            jsonObjFilters = new JSONObject(argList);
        }

        create(name,jsonObjFilters, listener);
    }

    /*
     * Leaderboard.create
     */
    public void create(String name, JSONObject args, final SocialUtil.SocialResponseListener<JSONObject> listener) 
            throws IllegalArgumentException,InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("create - Need a listener to callback");
        }
        if (name == null) {
            throw new InvalidParameterException("create - Must specify the name of Leaderboard being accessed");
        }

        JSONObject argList = args;
        try {
            if (argList == null) {
                argList = new JSONObject();
            }

            // The caller's object gains or loses its "name" key to this value. Any other keys,
            // such as sort, period, min or max, pass through to the server unchecked.
            argList.put(PARAM_NAME, name);

            executeDapiCall(mSnid, LEADERBOARD_CREATE, argList, new LeaderboardResponseHandler(listener,
                    SocialUtil.STATUS_DAPI_CALL_FAILED) {
            });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create create request",e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /*
     * Leaderboard.delete
     * (String) name - Title of the Leaderboard being accessed
     * (SocialResponseListener) listener - JSON Object to be returned to the Caller
     * Returns the response from server in JSONArray
     */
    public void delete(String name, final SocialUtil.SocialResponseListener<JSONArray> listener) throws IllegalArgumentException,InvalidParameterException 
    {
        if (listener == null) {
            throw new InvalidParameterException("delete - Need a listener to callback");
        }
        if (name == null) {
            throw new InvalidParameterException("delete - Must specify the name of Leaderboard being accessed");
        }

        try {
            // Always a fresh object holding only the name; delete takes no extra arguments.
            JSONObject argList = new JSONObject();

            argList.put(PARAM_NAME, name);

            executeDapiCall(mSnid, LEADERBOARD_DELETE, argList, new LeaderboardJSONArrayResponseHandler(listener, 
                    SocialUtil.STATUS_DAPI_CALL_FAILED) {
            });
        } catch (JSONException e) {
            Log.e(TAG,"Unable to create delete request",e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /*
     * Leaderboard.getConfig
     * (String) name - Title of the Leaderboard being accessed
     * (SocialResponseListener) listener - JSON Object to be returned to the Caller
     * Returns the response from server in JSONObject
     */
    public void getConfig(String name, final SocialUtil.SocialResponseListener<JSONObject> listener) throws IllegalArgumentException,InvalidParameterException 
    {
        if (listener == null) {
            throw new InvalidParameterException("getConfig - Need a listener to callback");
        }
        if (name == null) {
            throw new InvalidParameterException("getConfig - Must specify the name of Leaderboard being accessed");
        }

        try {
            // Always a fresh object holding only the name; getConfig takes no extra arguments.
            JSONObject argList = new JSONObject();

            argList.put(PARAM_NAME, name);

            executeDapiCall(mSnid, LEADERBOARD_GETCONFIG, argList, new LeaderboardResponseHandler(listener, 
                    SocialUtil.STATUS_DAPI_CALL_FAILED) {
            });
        } catch (JSONException e) {
            Log.e(TAG,"Unable to create getConfig request",e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /*
     * Private method to execute the DAPI request
    */
    private void executeDapiCall(SocialUtil.SNID snid, String action, JSONObject argumentList, ResponseListener<DAPIResponse> response)
            throws InvalidParameterException,IllegalStateException {
        // The session is looked up with the class-wide SNID, not one per call, so a setSnid call
        // from elsewhere changes which session later requests use. With no session for it, the
        // method throws instead of calling back, and the public methods pass that exception
        // straight to their caller.
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession( snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        // The full argument object, including any caller extras, is written to the debug log
        // before the request is sent.
        Log.d(TAG,argumentList.toString());
        Log.d(TAG,action);
        DAPIRequest request = new DAPIRequest(API_URL, action, argumentList.toString(), userSession.mAppId, snid,
                userSession.getDapiToken() ,userSession.getDapiUser() , response);

        // Initialize the ConnectionManager
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);

    }

    /**
     * Parsing the JSONArray response
     */
    private class LeaderboardJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {
        private final int                          mErrorCode;

        private final SocialUtil.SocialResponseListener<JSONArray>    mListener;

        public LeaderboardJSONArrayResponseHandler(SocialUtil.SocialResponseListener<JSONArray> listener, int code) {
            mErrorCode = code;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] header, DAPIResponse content) {
            // A response that arrived but reports failure, or has no content, is turned into an
            // error with this handler's fixed code. The server's message goes only to the log.
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONArray data = null;
                try {
                    String strData = content.getDataString();
                    Log.d(TAG, "onsucess, getDataString: " + strData);
                    // An absent data string or the literal text "null" in any letter case yields a
                    // null array for the listener rather than an error. Unlike the object handler,
                    // "[null]" and "[false]" are still parsed here.
                    if (strData != null && !strData.equalsIgnoreCase("null")) {
                        data = content.getDataJSONArray();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data response Array from DAPI response");
                    mListener.onError(mErrorCode,"Match request failed");
                    return;
                }

                Log.d(TAG, "onsuccess, array data: " + data);
                // Exceptions thrown by the caller's listener are caught and logged so they do not
                // escape into the connection layer. The listener is not called a second time.
                try {
                    mListener.onRequestComplete(data);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,"DAPI Match request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int responseCode, String responseMsg, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Match");
            // The transport's own response code is dropped; the listener receives the fixed code
            // with the transport message.
            try {
                mListener.onError(mErrorCode,responseMsg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Match response", e);
            }
        }
    }

    /**
     * Parsing the JSONObject response
     */
    private class LeaderboardResponseHandler implements ResponseListener<DAPIResponse> {
        private final int                          mErrorCode;

        private final SocialUtil.SocialResponseListener<JSONObject>    mListener;

        public LeaderboardResponseHandler(SocialUtil.SocialResponseListener<JSONObject> listener, int code) {
            mErrorCode = code;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] header, DAPIResponse content) {
            // Same flow as the array handler, but it parses a JSON object and treats more
            // empty-looking texts as no data.
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONObject match = null;
                try {
                    String strData = content.getDataString();
                    Log.d(TAG, "onsucess, getDataString: " + strData);
                    // Only these exact texts, case-insensitive, mean no object; they reach the
                    // listener as a null result instead of a parse attempt. Any other text,
                    // including "[]" or "[true]", goes to getDataJSONObject and a parse failure
                    // becomes an onError call.
                    if (strData != null && !strData.equalsIgnoreCase("null") && !strData.equalsIgnoreCase("[null]") && !strData.equalsIgnoreCase("[false]")) {
                        match = content.getDataJSONObject();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode,"Match request failed");
                    return;
                }

                Log.d(TAG, "onsuccess, data: " + match);
                try {
                    mListener.onRequestComplete(match);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,"DAPI Match request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int responseCode, String responseMsg, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Match");
            try {
                mListener.onError(mErrorCode,responseMsg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Match response", e);
            }
        }
    }

    /**
     * Class used for default handling of callback on completion of leaderboard requests with the native layer.
     * It holds a callback function pointer and a context pointer. On completion of a request, the
     * #notifyOnComplete native method is called with them.
     */
    private static class LeaderboardJNIListener<T> implements SocialUtil.SocialResponseListener<T> {
        // Pointer to the function to be called on completion of the request.
        private long mCallbackFunctionPointer = 0;
        // Pointer to the context to be passed into the callback function upon completion.
        private long mCallbackContextPointer  = 0;

        /**
         * @see com.meldelix.api.Leaderboard#LEADERBOARD_GETLIST
         * @see com.meldelix.api.Leaderboard#LEADERBOARD_SETSCORE
         * @see com.meldelix.api.Leaderboard#LEADERBOARD_DELETE
         * @see com.meldelix.api.Leaderboard#LEADERBOARD_CREATE
         * @see com.meldelix.api.Leaderboard#LEADERBOARD_GETCONFIG
         */
        @Override
        public void onRequestComplete(T response) {
            // A null result from the handlers, meaning the server sent no data, is passed to
            // native code as a null string with code 0, so native code sees success with no
            // payload.
            if (response != null) {
                String data = null;

                // Only JSON arrays and objects are turned into text. Any other non-null type also
                // sends a null string with code 0.
                if (response instanceof JSONArray) {
                    data = response.toString();
                } else if (response instanceof JSONObject) {
                    data = response.toString();
                }

                // Notify the JNI with the success response.
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, data, 0, null);
            } else {
                // Notify the JNI that the request did not fail.
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Notify the JNI with the error.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMsg);
        }

        /**
         * Native layer function to provide callback notification on completion of a request.
         * 
         * @param callbackFunctionPointer Pointer to the function to call on completion of request.
         * @param callbackContextPointer Context pointer to pass to the callback on completion.
         * @param response JSON response from the service.
         * @param _responseCode Error code for the request. 0 = indicates no error.
         * @param responseMsg String representing the error. Null if responseCode = 0.
         */
        native public void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String response,
                int _responseCode, String responseMsg);
    }
}
