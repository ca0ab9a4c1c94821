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
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Match wrapper class for communicating with the DAPI with regards to local Match methods:
 *
 *
 * Match.recommendFriends              => recommendFriends
 * Match.isOptedIn                     => isOptedIn
 * Match.setOptedIn                    => setOptedIn
 *
 *
 */
public class Match {
    private static final String TAG = "Match";

    private static final String PARAM_SNID              = "snid";
    private static final String PARAM_ZID               = "zid";
    private static final String PARAM_APPID             = "appId";
    private static final String PARAM_USERATTR          = "userAttr";
    private static final String PARAM_ADDLFILTERS       = "addlFilters";


    private static final String PARAM_CUSTOMVALUES      = "customValues";
    private static final String PARAM_OPTEDIN           = "optedIn";
    private static final String PARAM_OPTINCHECKON      = "optInCheckOn";
    private static final String PARAM_NUMFRIENDS        = "numFriends";
    private static final String PARAM_LOWERLIMIT        = "lowerLimit";
    private static final String PARAM_UPPERLIMIT        = "upperLimit";


    private static final String PARAM_FORCEREFRESH      = "forceRefresh";
    private final static String PARAM_BUCKETOUTPUT      = "bucketOutput";


    private static final String PARAM_RELATIVE          = "Relative";
    private static final String PARAM_INCREMENTFACTOR   = "incrementFactor";
    private static final String PARAM_MAXVALUE          = "maxValue";
    private static final String PARAM_MINVALUE          = "minValue";

    /** supported match DAPI function names */
    public static final String MATCH_RECOMMEND_FRIENDS   = "Match.recommendFriends";

    public static final String MATCH_ISOPTEDIN = "Match.isOptedIn";
    public static final String MATCH_SETOPTEDIN = "Match.setOptedIn";



    /**
     * the fields that will be supplied to Match for each user in the friends list
     */
    public final static String FIELD_APP_USER 		    = "appUser";
    public final static String FIELD_SNUID 			    = "snUid";
    public final static String FIELD_LAST_LOGIN 		= "lastLogin";
    public final static String FIELD_NAME 			    = "name";
    public final static String FIELD_FIRST_NAME 		= "firstName";
    public final static String FIELD_LAST_NAME 		    = "lastName";
    public final static String FIELD_LOCALE 			= "locale";
    public final static String FIELD_EMAIL 			    = "email";
    public final static String FIELD_DOB 		    	= "dob";
    public final static String FIELD_ZID 			    = "zid";





    /** The base URL for Match requests */
    public static final String API_URL = "https://api.provider.example/";

    /** The Match singleton class */
    private static Match mMatch = null;

    /** Android context of the calling activity */
    private final Context mContext;

    /** SNID used for Match requests. */
    private static SocialUtil.SNID sSnid = SocialUtil.SNID.Anonymous;


    /**
     * Set the current SNID for the user experiencing his session. A null value is ignored.
     *
     * @param iSnid
     * 	the SNID desired to be inputted for creating the user's session
     */
    public static void setSnid(SocialUtil.SNID iSnid) {
        // A null argument leaves the previous SNID in place, so sSnid is never null after class
        // load unless assigned elsewhere in this class.
        if (null != iSnid) { sSnid = iSnid; }
    }

    /**
     * Get the current SNID for the user experiencing his session.
     *
     * @return current SNID for the user's session
     */
    public static SocialUtil.SNID getSnid() {
        return sSnid;
    }





    /**
     * Hidden default constructor. Use {@link #getSharedInstance(Context)} instead.
     *
     * @param context a valid {@link Context}.
     */
    private Match(Context context) {
        mContext = context;
        // The connection manager is initialised here and again before each request in
        // executeDapiCall.
        ConnectionManager.INSTANCE.init(mContext);
    }


    /**
     * Returns the shared instance of {@link Match}
     *
     * @param context a valid {@link Context} object.
     * @return Returns the {@link Match} shared instance
     */
    public static synchronized Match getSharedInstance(Context context) {
        // getSharedInstance is synchronized, so only one instance is created, and it keeps the
        // Context from the first call; later calls ignore their context argument.
        if(null == mMatch) {
            mMatch = new Match(context);
        }
        return mMatch;
    }

    /**
     * DAPI Call to get recommended friends, with the optional arguments given as a JSON string
     *
     * @param iZid                  Zid for the current user
     * @param aSnid                 SNID enum
     * @param iAppId                Game ID
     * @param iUserAttr             user attributes
     * @param iNumFriends           How many friends should be returned in this call?
     * @param iLowerLimit           Lower range of friends to return
     * @param iUpperLimit           Upper range of friends to return
     * @param iCustomValues         custom values
     * @param iAddlFiltersJSONObj   JSON string whose keys are added to the request arguments, or null
     * @param aListener             Completion/error callback
     */
    private void recommendFriends(String iZid, SocialUtil.SNID aSnid, String iAppId, String iUserAttr, int iNumFriends,
                                  int iLowerLimit, int iUpperLimit, String iCustomValues, String iAddlFiltersJSONObj,
                                  SocialUtil.SocialResponseListener<JSONArray> aListener)
            throws IllegalArgumentException, InvalidParameterException, JSONException
    {

        // A null string leaves argList null, which the public overload treats as no additional
        // filters. A malformed string throws JSONException from here before any validation or
        // request.
        JSONObject argList = null;
        if(null != iAddlFiltersJSONObj) {
            argList = new JSONObject(iAddlFiltersJSONObj);
        }

        // The argument checks happen in the public overload, so a null listener or zid still
        // throws InvalidParameterException here.
        recommendFriends(iZid, aSnid, iAppId, iUserAttr, iNumFriends, iLowerLimit, iUpperLimit, iCustomValues, argList, aListener);
    }


    /**
     * DAPI Call to get recommended friends
     *
     * @param zid                  Zid for the current user
     * @param snid                 SNID enum
     * @param appId                Game ID
     * @param userAttr             user attributes
     * @param numFriends           How many friends should be returned in this call?
     * @param lowerLimit           Lower range of friends to return
     * @param upperLimit           Upper range of friends to return
     * @param customValues         custom values
     * @param addlFiltersJSONObj   JSON object whose keys are added to the request arguments, or null
     * @param listener             Completion/error callback
     */

    public void recommendFriends(String zid, SocialUtil.SNID snid, String appId, String userAttr,
                                 int numFriends, int lowerLimit, int upperLimit, String customValues, JSONObject addlFiltersJSONObj,
                                 SocialUtil.SocialResponseListener<JSONArray> listener) throws IllegalArgumentException,
            InvalidParameterException {
        if( null == listener )
        {
            throw new InvalidParameterException("recommendFriends - Need a listener to callback");
        }
        if( null == zid )
        {
            throw new InvalidParameterException("recommendFriends - Need valid zid");
        }
        if( null == appId )
        {
            throw new InvalidParameterException("recommendFriends - Need the appId");
        }
        if( null == userAttr )
        {
            throw new InvalidParameterException("recommendFriends - Need the userAttr parameter");
        }
        if( null == customValues )
        {
            throw new InvalidParameterException("recommendFriends - Need the customValues parameter");
        }
        try
        {
            JSONObject argList = new JSONObject();
            // Unlike isOptedIn and setOptedIn, this puts the enum itself rather than its
            // toString(), and the session is looked up with the snid argument, not sSnid.
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_APPID, appId);
            argList.put(PARAM_USERATTR, userAttr);
            argList.put(PARAM_NUMFRIENDS, numFriends);
            argList.put(PARAM_LOWERLIMIT, lowerLimit);
            argList.put(PARAM_UPPERLIMIT, upperLimit);
            argList.put(PARAM_CUSTOMVALUES, customValues);
            // optional additional params
            if(addlFiltersJSONObj != null) {
                Iterator<String> addlFilterKeyIter =  addlFiltersJSONObj.keys();
                while (addlFilterKeyIter.hasNext()) {
                    String addlFilterKey = addlFilterKeyIter.next();
                    // Extra filter keys are copied after the fixed arguments, so a filter named
                    // "snid", "zid", "appId", "userAttr", "numFriends", "lowerLimit", "upperLimit"
                    // or "customValues" replaces the value set above.
                    argList.put(addlFilterKey, addlFiltersJSONObj.get(addlFilterKey)) ;
                }
            }
            // The handler reports failures with error code 421, while failures to build the
            // arguments are reported below with 429, so a caller can tell a request failure from a
            // request-building failure.
            executeDapiCall(snid, MATCH_RECOMMEND_FRIENDS, argList, new MatchJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED));

        } catch(JSONException ex) {
            Log.e(TAG, "Unable to create recommendFriends request", ex);
            // A JSONException while building the arguments is reported through the listener
            // instead of being thrown, so the caller gets the same callback path as for a failed
            // request.
            listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
        }
    }


    /**
     * Is this user opted in for Match
     * @param zid               The user zid
     * @param appId             The appId of the game
     * @param listener          Completion/error callback
     */
    public void isOptedIn(String zid, String appId, SocialUtil.SocialResponseListener<String> listener) throws IllegalArgumentException,
            InvalidParameterException {
        if( null == listener )
        {
            throw new InvalidParameterException("isOptedIn - Need a listener to callback");
        }
        // The listener is checked first, so later failures can always be reported through it.
        if( null == zid )
        {
            throw new InvalidParameterException("isOptedIn - Need valid zid");
        }
        if( null == appId )
        {
            throw new InvalidParameterException("isOptedIn - Need the appId");
        }

        try {
            JSONObject argList = new JSONObject();
            // This null check never skips the put in practice, because setSnid refuses null and
            // sSnid starts as Anonymous.
            if( null != sSnid) {argList.put(PARAM_SNID, sSnid.toString());}
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_APPID, appId);
            executeDapiCall(sSnid, MATCH_ISOPTEDIN, argList, new MatchStringResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED));
        }
        catch (JSONException ex) {
            Log.e(TAG, "Unable to create isOptedIn request", ex);
            listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
        }

    }



    /**
     * Set if a user is opted in:  true / and or false
     * @param optedIn           boolean value
     * @param listener          Completion/error callback
     */
    public void setOptedIn(boolean optedIn, SocialUtil.SocialResponseListener<JSONObject> listener) throws IllegalArgumentException,
            InvalidParameterException {
        // setOptedIn takes no zid or appId from the caller; executeDapiCall fills them in from the
        // session that matches sSnid.
        if( null == listener )
        {
            throw new InvalidParameterException("setOptedIn - Need a listener to callback");
        }


        try {
            JSONObject argList = new JSONObject();
            if( null != sSnid) {argList.put(PARAM_SNID, sSnid.toString());}
            argList.put(PARAM_OPTEDIN, optedIn);

            executeDapiCall(sSnid, MATCH_SETOPTEDIN, argList, new MatchResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED));
        }
        catch (JSONException ex) {
            Log.e(TAG, "Unable to create setOptedIn request", ex);
            listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
        }

    }

    /**
     * This is the only method that interacts with {@link ConnectionManager} in this class.
     *
     * @param snid snid for the user session.
     * @param action Match method to call.
     * @param argumentList parameters for request.
     * @param listener the listener to receive the response.
     * @throws InvalidParameterException if no user session exists for the snid.
     * @throws IllegalStateException failed to retrieve the parameters required for the {@link DAPIRequest} creation.
     * @throws JSONException
     */
    private void executeDapiCall(SocialUtil.SNID snid, String action, JSONObject argumentList, ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException, JSONException {
        // The session is looked up by the snid passed in, which for isOptedIn and setOptedIn is
        // the static sSnid, so those two calls use whichever SNID was last set through setSnid.
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            // This throws to the caller synchronously, before any request is made; the listener is
            // not called in this case.
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        // Only setOptedIn takes its zid and appId from the session rather than from the caller;
        // these puts overwrite any keys of the same name already in argumentList.
        if(action.equals(MATCH_SETOPTEDIN)) {
            argumentList.put(PARAM_ZID, userSession.mZid);
            argumentList.put(PARAM_APPID, userSession.mAppId);
        }

        // The full argument list, including zid and appId, is written to the debug log for every
        // call.
        Log.d(TAG, argumentList.toString());
        Log.d(TAG, action);
        DAPIRequest request = new DAPIRequest(
                API_URL,
                action,
                argumentList.toString(),
                userSession.mAppId,
                snid,
                userSession.getDapiToken(),
                userSession.getDapiUser(),
                listener);
        // init is called again on every request, so each request uses the singleton's mContext
        // even if another component reinitialised the manager.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }


    /**
     * Bridges a listener callback to native code. Both pointers start at 0 and are not set by any
     * code in this class, so they are passed to notifyOnComplete as they stand.
     */
    private static class MatchJNIListener<T> implements SocialUtil.SocialResponseListener<T> {
        private long mCallbackFunctionPointer = 0;
        private long mCallbackContextPointer = 0;

        @Override
        public void onRequestComplete(T response) {
            // A null response and a response of an unsupported type both reach native code as a
            // null string with error code 0; only onError passes a non-zero code.
            if (response != null) {

                String stringResponse = null;
                if (response instanceof JSONArray) {
                    stringResponse = response.toString();
                } else if (response instanceof JSONObject) {
                    stringResponse = response.toString();
                } else if (response instanceof String) {
                    stringResponse = (String)response;
                }

                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, stringResponse, 0, null);

            } else {
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMessage);
        }

        /** Passes the response string or error to the native callback */
        public native void notifyOnComplete(long aJNIListener, long aContextPointer, String aResponse, int aErrorCode, String aErrorString);
    }

    /**
     * Turns a DAPI response into a JSONArray for recommendFriends. Every failure is reported
     * through the listener with the error code given at construction.
     */
    private class MatchJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {

        private final int                                       mErrorCode;
        private final SocialUtil.SocialResponseListener<JSONArray>  mListener;

        public MatchJSONArrayResponseHandler(SocialUtil.SocialResponseListener<JSONArray> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                JSONArray responseArray = null;
                try {

                    String dataRaw = content.getDataString();
                    Log.d(TAG, "onsucess, getDataString: " + dataRaw);

                    // The literal text "null", in any letter case, is treated as empty data, and
                    // the listener then receives a null array instead of a parse error.
                    if( null != dataRaw && !dataRaw.equalsIgnoreCase("null")) {
                        responseArray = content.getDataJSONArray();
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "Missing data response Array from DAPI response");
                    mListener.onError( mErrorCode, "Match request failed");
                    return;
                }
                Log.d(TAG, "onsuccess, array data: " + responseArray);
                // An exception thrown by the listener is caught and logged so that it does not
                // propagate into the connection manager's callback.
                try {
                    mListener.onRequestComplete(responseArray);
                } catch (Exception ex) {
                    Log.e(TAG, "Error notifying listener of the response", ex);
                }
            }
            else {
                // A null content or an unsuccessful result is reported with the handler's error
                // code; the message from the response is logged but not passed to the listener.
                Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
                mListener.onError( mErrorCode, "DAPI Match request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int statusCode, String statusMessage, DAPIResponse errorResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Match");
            try {
                mListener.onError(mErrorCode, statusMessage);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of Match response", ex);
            }
        }
    }

    /**
     * Handles responses whose data is a plain string
     */
    private class MatchStringResponseHandler implements ResponseListener<DAPIResponse> {

        private final int                                   mErrorCode;
        private final SocialUtil.SocialResponseListener<String> mListener;

        public MatchStringResponseHandler(SocialUtil.SocialResponseListener<String> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String responseObject = null;
                try {

                    String dataRaw = content.getDataString();
                    Log.d(TAG, "onsucess, getDataString: " + dataRaw);

                    // The data string is passed through as it is, without JSON parsing; only null
                    // or the text "null" becomes a null result.
                    if( null != dataRaw && !dataRaw.equalsIgnoreCase("null")) {
                        responseObject = dataRaw;
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError( mErrorCode, "Match request failed");
                    return;
                }
                Log.d(TAG, "onsuccess, data: " + responseObject);
                try {
                    mListener.onRequestComplete(responseObject);
                } catch (Exception ex) {
                    Log.e(TAG, "Error notifying listener of the response", ex);
                }
            }
            else {
                Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
                mListener.onError( mErrorCode, "DAPI Match request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int statusCode, String statusMessage, DAPIResponse errorResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Match");
            try {
                mListener.onError(mErrorCode, statusMessage);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of Match response", ex);
            }
        }
    }







    /**
     * Handles responses whose data is a JSON object, passing null for empty results
     */
    private class MatchResponseHandler implements ResponseListener<DAPIResponse> {

        private final int                                           mErrorCode;
        private final SocialUtil.SocialResponseListener<JSONObject> mListener;

        public MatchResponseHandler(SocialUtil.SocialResponseListener<JSONObject> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                JSONObject responseObject = null;
                try {

                    String dataRaw = content.getDataString();
                    Log.d(TAG, "onsucess, getDataString: " + dataRaw);

                    // Besides "null", the literal texts "[null]" and "[false]" are also treated as
                    // empty results, so setOptedIn can complete with a null object instead of
                    // failing to parse an array as an object.
                    if( null != dataRaw && !dataRaw.equalsIgnoreCase("null") && !dataRaw.equalsIgnoreCase("[null]") && !dataRaw.equalsIgnoreCase("[false]") ) {
                        // Any other non-object data, such as a different array, makes
                        // getDataJSONObject throw, and that is reported through onError below.
                        responseObject = content.getDataJSONObject();
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError( mErrorCode, "Match request failed");
                    return;
                }
                Log.d(TAG, "onsuccess, data: " + responseObject);
                try {
                    mListener.onRequestComplete(responseObject);
                } catch (Exception ex) {
                    Log.e(TAG, "Error notifying listener of the response", ex);
                }
            }
            else {
                Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
                mListener.onError( mErrorCode, "DAPI Match request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int statusCode, String statusMessage, DAPIResponse errorResponse) {
            Log.e(TAG, "Error Connecting to DAPI in Match");
            try {
                mListener.onError(mErrorCode, statusMessage);
            } catch (Exception ex) {
                Log.e(TAG, "Error notifying listener of Match response", ex);
            }
        }
    }

}
