/*
 * Wraps the UserData family of DAPI remote calls behind one shared object obtained from
 * getSharedInstance. Each public method checks its required arguments and throws
 * InvalidParameterException at once if one is missing. It then copies the arguments into a
 * JSONObject under fixed key names, adding optional ones only when they are set, and passes that
 * object with an action name to executeDapiCall. executeDapiCall looks up the user session for the
 * given SNID, builds a DAPIRequest that carries the session's app id and DAPI credentials, and
 * submits it through ConnectionManager. The reply reaches one of the inner handler classes, picked
 * by the result type the caller wants, which unwraps the data and reports to the caller's
 * SocialResponseListener through onRequestComplete or onError.
 */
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
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers obtain the one instance through getSharedInstance. Every request method returns void and
 * reports its result only through the listener it is given. Argument problems found before sending
 * are thrown instead.
 */
public class UserData {
    /**
     * Used as the log tag by the outer class and by every inner handler, so all their log lines
     * share one label.
     */
    private static final String TAG = Friends.class.getSimpleName();
    /**
     * Holds the application context stored by getSharedInstance. It is used for each session
     * lookup and for initialising ConnectionManager before each request.
     */
    private final Context mContext;
    /**
     * The single shared instance. It is created lazily and only written inside the synchronized
     * getSharedInstance, so two threads calling it together still get the same object.
     */
    private static UserData mUserData;

    // API Calls
    private static final String GET_ACHIEVEMENT = "UserData.getAchievement";
    /**
     * Each action string in this list is sent as DAPIRequest's action argument by exactly one
     * public method below. The text after the "UserData." prefix matches that method's name, which
     * makes it easy to trace a server action back to its caller.
     */
    private static final String GET_APPOBJECT = "UserData.getAppObject";
    private static final String GET_ASN = "UserData.getASN";
    private static final String GET_ASNINFO = "UserData.getASNInfo";
    private static final String GET_ASNOFFRIENDS = "UserData.getASNOfFriends";
    private static final String GET_FRIENDSBYAPP = "UserData.getFriendsByApp";
    private static final String GET_GAMEPLAYHISTORY = "UserData.getGamePlayHistory";
    private static final String GET_HASHFORZID = "UserData.getHashForZid";
    private static final String GET_INSTALL = "UserData.getInstall";
    private static final String GET_LEVEL = "UserData.getLevel";
    private static final String GET_LIKELYTOSHAREFRIENDS = "UserData.getLikelyToShareFriends";
    private static final String GET_NONASN = "UserData.getNonASN";
    private static final String GET_OPTIMALGIFTRECIPIENTS = "UserData.getOptimalGiftRecipients";
    private static final String GET_OPTIMALINVITERECIPIENTS =
            "UserData.getOptimalInviteRecipients";
    private static final String GET_PLAYCOUNT = "UserData.getPlayCount";
    /**
     * The constant's spelling differs from its value; what the server receives is the string
     * value, which matches the getPredictedPayerProperties method that uses it.
     */
    private static final String GET_PREDICTEDPRAYERPROPERTIES =
            "UserData.getPredictedPayerProperties";
    private static final String GET_PREDICTEDPAYERPERCENTILE =
            "UserData.getPredictedPayerPercentile";
    private static final String GET_USERATTRIBUTES = "UserData.getUserAttributes";
    private static final String GET_VISIT = "UserData.getVisit";
    private static final String GET_ZIDFORHASH = "UserData.getZidForHash";
    private static final String SET_ACHIEVEMENT = "UserData.setAchievement";
    private static final String SET_APPOBJECT = "UserData.setAppObject";
    private static final String SET_INSTALL = "UserData.setInstall";
    private static final String SET_LEVEL = "UserData.setLevel";
    private static final String SET_VISIT = "UserData.setVisit";
    private static final String UPDATE_ACHIEVEMENT = "UserData.updateAchievement";

    // Param args list
    private static final String PARAM_ZIDS = "zids";
    /**
     * Keys of the argument object built by each public method. They are case-sensitive JSON keys
     * sent exactly as written, so changing one changes what the server sees for every method that
     * uses it.
     */
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_ACHIEVEMENT = "achievement";
    private static final String PARAM_ADD = "add";
    private static final String PARAM_ALLFRIENDS = "allFriends";
    private static final String PARAM_ALLOWNONFRIEND = "allowNonFriend";
    private static final String PARAM_APPID = "appId";
    private static final String PARAM_APPIDS = "appIds";
    private static final String PARAM_SNID = "snid";
    private static final String PARAM_APPOBJDATA = "appObjectData";
    private static final String PARAM_BUCKETSIZE = "bucketSize";
    private static final String PARAM_CLIENTID = "clientid";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_DELTA = "delta";
    private static final String PARAM_EXCLUDEDAPPS = "excludedApps";
    private static final String PARAM_EXCLUDETYPES = "excludeTypes";
    private static final String PARAM_EXPERIMENTNAME = "experimentName";
    private static final String PARAM_FRIENDIDS = "friendIds";
    private static final String PARAM_FRIENDS = "friends";
    private static final String PARAM_INCLUDEDAPPS = "includedApps";
    private static final String PARAM_INCLUDETYPES = "includeTypes";
    private static final String PARAM_LEVEL = "level";
    private static final String PARAM_VENDOR = "vendor";
    private static final String PARAM_HASH = "hash";
    private static final String PARAM_MINLOOPSIZE = "minLoopSize";
    private static final String PARAM_NEIGHBORS = "neighbors";
    private static final String PARAM_NUMDAYS = "numDays";
    private static final String PARAM_NUMPLAYS = "numPlays";
    private static final String PARAM_OPPONENTZIDS = "opponentZids";
    private static final String PARAM_OTHERAPPS = "otherApps";
    private static final String PARAM_USERATTRS = "userAttrs";
    private static final String PARAM_RANKBYENGAGEMENTTYPES = "rankByEngagementTypes";
    private static final String PARAM_PREDICTEDPAYERSCORE = "predictedPayerScore";
    private static final String PARAM_TYPE = "type";
    /**
     * Sent with a capital V as the request key for version numbers. UserDataResponseHandler also
     * reads this same key when it pulls a version out of each user record in a reply.
     */
    private static final String PARAM_VERSION = "Version";
    private static final String PARAM_WDDAYS = "wdDays";

    // User Info Parameter Values
    private static final String PARAM_FIRSTNAME = "first_name";
    /**
     * These names are keys read from each user record in a reply by UserDataResponseHandler
     * through optString, not request arguments. A record that lacks one of them yields an empty
     * string for that field rather than an error.
     */
    private static final String PARAM_LASTNAME = "last_name";
    private static final String PARAM_USERTYPE = "user_type";
    private static final String PARAM_GENDER = "gender";
    private static final String PARAM_FIRSTDATE = "first_date";
    private static final String PARAM_LASTDATE = "last_date";
    private static final String PARAM_PICTURE_URL = "picture_url";
    private static final String PARAM_CITY = "city";
    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_USER_UID = "user_uid";
    private static final String PARAM_EMAIL = "email";

    /**
     * Private, so getSharedInstance is the only way to obtain an instance. The context stored here
     * is whatever getSharedInstance passes, which is always an application context.
     */
    private UserData(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the class, so the null check and the assignment cannot interleave between
     * threads. Only the context given on the first call is used; contexts passed on later calls
     * are ignored because the instance already exists.
     */
    public static synchronized UserData getSharedInstance(final Context context) {
        if (mUserData == null) {
            // Storing the application context rather than the caller's context keeps the
            // long-lived singleton from holding on to an Activity or other short-lived context.
            mUserData = new UserData(context.getApplicationContext());
        }

        return mUserData;
    }

    /**
     * Executes a DAPI call with the given argument list and callback handler
     * 
     * @param action
     * @param argList
     * @param handler
     */
    private void executeDapiCall(SNID snid, final String action, final JSONObject argList,
            final ResponseListener<DAPIResponse> handler) throws InvalidParameterException,
            IllegalStateException {
        // Set up the DAPI Request object and execute
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        // A missing session for this snid stops the call before anything is sent. The
        // InvalidParameterException thrown here passes through the public methods, which catch
        // only JSONException, so it reaches their caller directly and the listener is never
        // called.
        if (userSession == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + snid);
        }

        // Logs the full serialized argument object and then the action name at debug level, before
        // the request is built.
        Log.d(TAG, argList.toString());
        Log.d(TAG, action);
        // The app id, DAPI token and DAPI user come from the session, not from argList. A caller's
        // appId argument therefore travels only inside the serialized argument string. The handler
        // passed in is carried by the request and receives the outcome.
        DAPIRequest request =
                new DAPIRequest("https://api.dapi.example/", action, argList.toString(),
                        userSession.mAppId, snid, userSession.getDapiToken(),
                        userSession.getDapiUser(), handler);

        // init is called before every request, so callers need no separate setup step before their
        // first UserData call.
        ConnectionManager.INSTANCE.init(mContext);
        // The second argument is null; results come back only through the handler carried by the
        // request.
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Retrieves the specified user attributes of the input zids
     * 
     * @param zids
     * @param appId
     * 
     * @param listener
     * @throws InvalidParameterException
     */
    public void getUserAttributes(final JSONArray zids, final SNID snid, final String appId,
            final JSONArray userAttrs, final SocialResponseListener<JSONObject> listener)
            throws InvalidParameterException {

        // Checks run in a fixed order and stop at the first failure: a missing listener first,
        // then missing or empty zids, then a null appId. A null snid is not checked here; it goes
        // straight to the session lookup in executeDapiCall.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        } else if (zids == null || zids.length() == 0) {
            // An empty JSONArray is rejected just like null, so zids must hold at least one entry.
            throw new InvalidParameterException("Need valid zids to get users' info.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for which neighbors are required");
        }

        // A fresh argument object is built for each call, so concurrent calls on the shared
        // instance share no request state.
        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZIDS, zids);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // userAttrs is optional. A null or empty array leaves the key out entirely instead of
            // sending an empty list.
            if (userAttrs != null && userAttrs.length() > 0) {
                argList.put(PARAM_USERATTRS, userAttrs);
            }

            // The listener receives the error code 411 for every failure reported through this
            // handler, whereas most other methods here pass named SocialUtil status codes.
            executeDapiCall(snid, GET_USERATTRIBUTES, argList,
                    new UserDataJSONResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            // JSONObject.put throws JSONException only for a null key or a non-finite number. This
            // catch turns such a failure into a listener error with SocialUtil.STATUS_ERROR
            // instead of a thrown exception.
            Log.e(TAG, "Unable to create getUserAttributes request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the zids that are friends with the user zid via the input snid
     * that play the includedApps and not the excludedApps
     * 
     * @param zids
     * @param includedApps
     * @param excludedApps
     * @param listener
     * @throws InvalidParameterException
     */
    public void getFriendsByApp(final JSONArray zids, final SNID snid,
            final String includedApps, final String excludedApps,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, at least one zid and includedApps; excludedApps may be null. No
        // appId is sent by this method.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getFriendsByApp - Need a listener to callback with the response");
        } else if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException("getFriendsByApp - Need valid zids to get users' info.");
        } else if (includedApps == null) {
            throw new InvalidParameterException("getFriendsByApp - Must specify includedApps parameter");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZIDS, zids);
            argList.put(PARAM_SNID, snid);
            // includedApps is already a String, so toString returns it unchanged. It is sent as
            // one string value, not as a JSON array.
            argList.put(PARAM_INCLUDEDAPPS, includedApps.toString());

            // When excludedApps is null the key is left out, rather than being sent with a null
            // value.
            if (excludedApps != null) {
                argList.put(PARAM_EXCLUDEDAPPS, excludedApps.toString());
            }

            // Failures reach the listener as SocialUtil.STATUS_GET_FRIENDS_FAILED, unlike most
            // methods here, which use STATUS_DAPI_CALL_FAILED.
            executeDapiCall(snid, GET_FRIENDSBYAPP, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsByApp request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the PredictedPayerProperties of a user
     * 
     * @param zid
     * @param snid
     * @param listener
     * @throws InvalidParameterException
     */
    public void getPredictedPayerProperties(final String zid, final SNID snid,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Only the listener and zid are required. No appId is sent, so the request carries just
        // zid and snid besides the session credentials that executeDapiCall adds.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getFriendsByApp - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException(
                    "getPredictedPayerProperties - Need valid zids to get users' info.");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);

            // Uses the array handler, so the listener receives a JSONArray, or null when the reply
            // carries no data.
            executeDapiCall(snid, GET_PREDICTEDPRAYERPROPERTIES, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getPredictedPayerProperties request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the appropriate set of ASN friends for the input zid.
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getASN(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId, checked in that order. The request is zid, snid
        // and appId and nothing else.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to get ASN info.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for which neighbors are required");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // The object handler passes the reply's data to the listener as a JSONObject. When the
            // data is absent, or is the text null, the listener receives null.
            executeDapiCall(snid, GET_ASN, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getASN request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the complete ASN friend list for a specified app
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getASNInfo(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Takes the same arguments and builds the same argument object as getASN. Only the action
        // name sent differs, so the two calls differ only in what the server does with them.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to get ASN info.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for which neighbors are required");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // Replies go through the object handler, just as they do for getASN.
            executeDapiCall(snid, GET_ASNINFO, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getASNInfo request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Determine the optimal ASN friend to share the app object with.
     * 
     * @param zid
     * @param appId
     * @param friendIds
     * @param allFriends
     * @param allowNonFriend
     * @param wdDays
     * @param rankByEngagementTypes
     * @param includeTypes
     * @param excludeTypes
     * @param bucketSize
     * @param listener
     * @throws InvalidParameterException
     */
    public void getASNOfFriends(final String zid, final SNID snid, final String appId,
            final JSONArray friendIds, final JSONArray allFriends, boolean allowNonFriend,
            String wdDays, String rankByEngagementTypes, final JSONArray includeTypes,
            final JSONArray excludeTypes, int bucketSize,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Requires a listener, zid, appId and a non-empty friendIds array. Every other argument is
        // optional and is sent only when it carries a value, as the checks below show.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getASNOfFriends - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException(
                    "Need valid zid to getASNOfFriends call");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId required for getASNOfFriends call");
        } else if (friendIds == null || friendIds.length() == 0) {
            throw new InvalidParameterException(
                    "getASNOfFriends - Need valid friendIds parameter.");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // friendIds is always sent once validation has passed. allFriends, sent below, is a
            // separate optional array that is left out when null or empty.
            argList.put(PARAM_FRIENDIDS, friendIds);

            // Add optional params
            if (allFriends != null && allFriends.length() > 0) {
                argList.put(PARAM_ALLFRIENDS, allFriends);
            }
            // Both string options, rankByEngagementTypes and wdDays, are sent as given whenever
            // they are non-null, including an empty string.
            if (rankByEngagementTypes != null) {
                argList.put(PARAM_RANKBYENGAGEMENTTYPES, rankByEngagementTypes);
            }
            // allowNonFriend is sent only when true; false is expressed by leaving the key out.
            // For example, allowNonFriend false with bucketSize 0 produces a request with neither
            // key.
            if (allowNonFriend) {
                argList.put(PARAM_ALLOWNONFRIEND, allowNonFriend);
            }
            if (wdDays != null) {
                argList.put(PARAM_WDDAYS, wdDays);
            }
            // includeTypes and excludeTypes follow the same rule as allFriends: a null or empty
            // array leaves its key out.
            if (includeTypes != null && includeTypes.length() > 0) {
                argList.put(PARAM_INCLUDETYPES, includeTypes);
            }
            if (excludeTypes != null && excludeTypes.length() > 0) {
                argList.put(PARAM_EXCLUDETYPES, excludeTypes);
            }
            // Only positive sizes are sent. A bucketSize of 0 or -1 leaves the key out, while 20
            // is sent as the number 20.
            if (bucketSize > 0) {
                argList.put(PARAM_BUCKETSIZE, bucketSize);
            }

            // The array handler delivers a JSONArray, or null when the reply has no data.
            executeDapiCall(snid, GET_ASNOFFRIENDS, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getASNOfFriends request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the appropriate likely to share friends for the input zid
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getLikelyToShareFriends(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId, in that order. The request holds only zid, snid
        // and appId.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getLikelyToShareFriends - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to get ASN info.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getLikelyToShareFriends UserData call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // The object handler reports failures with STATUS_DAPI_CALL_FAILED and passes data as
            // a JSONObject.
            executeDapiCall(snid, GET_LIKELYTOSHAREFRIENDS, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getLikelyToShareFriends request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the set of non-ASN users given an zid -- all users that are not
     * app's friends.
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getNonASN(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. The argument object has the same shape as
        // getASN's; only the action name differs.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getNonASN - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("getNonASN - Need valid zid to get NonASN info.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getNonASN UserData call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // Replies are unwrapped as a JSONObject, with null when no data comes back.
            executeDapiCall(snid, GET_NONASN, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNonASN request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Ranks the specified zids by the likelihood a user will play the given app
     * and returns the best gift target
     * 
     * @param zid
     * @param zids
     * @param appId
     * @param experimentName
     * @param bucketSize
     * @param version
     * @param listener
     */
    public void getOptimalGiftRecipients(final String zid, final JSONArray zids,
            final SNID snid, final String appId, String experimentName, int bucketSize,
            int version, SocialResponseListener<JSONArray> listener)
            throws InvalidParameterException {

        // Requires a listener, a zid, a non-empty zids array and an appId. experimentName,
        // bucketSize and version are optional.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getOptimalGiftRecipients - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException(
                    "Need valid zid for getOptimalGiftRecipients call.");
        } else if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException(
                    "Need valid zids for getOptimalGiftRecipients call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getOptimalGiftRecipients UserData call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            // zid and zids go under separate keys: the single user under zid and the candidate
            // list under zids.
            argList.put(PARAM_ZIDS, zids);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // experimentName is sent whenever it is non-null, including an empty string.
            if (experimentName != null) {
                argList.put(PARAM_EXPERIMENTNAME, experimentName);
            }
            if (bucketSize > 0) {
                argList.put(PARAM_BUCKETSIZE, bucketSize);
            }
            // version goes out under the key "Version" and only when positive. A version of 0
            // means the server gets no version key at all.
            if (version > 0) {
                argList.put(PARAM_VERSION, version);
            }

            // The array handler delivers the ranked result as a JSONArray, or null on empty data.
            executeDapiCall(snid, GET_OPTIMALGIFTRECIPIENTS, argList,
                    new UserDataJSONArrayResponseHandler(listener,
                            SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getOptimalGiftRecipients request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the optimal set of invite target friends
     * 
     * @param zid
     * @param friends
     * @param neighbors
     * @param appId
     * @param experimentName
     * @param type
     * @param otherApps
     * @param bucketSize
     * @param version
     * @param listener
     * @throws InvalidParameterException
     */
    public void getOptimalInviteRecipients(final String zid, final JSONArray friends,
            final JSONArray neighbors, final SNID snid, final String appId,
            String experimentName, String type, final JSONArray otherApps, int bucketSize,
            int version, SocialResponseListener<JSONArray> listener)
            throws InvalidParameterException {

        // Requires a listener, a zid, non-empty friends and neighbors arrays, and an appId. The
        // friends and neighbors checks share one message, so the text alone does not say which
        // array was empty.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getOptimalInviteRecipients - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException(
                    "Need valid zid for getOptimalInviteRecipients call.");
        } else if (friends == null || friends.length() == 0) {
            throw new InvalidParameterException(
                    "Need valid zids for getOptimalInviteRecipients call.");
        } else if (neighbors == null || neighbors.length() == 0) {
            throw new InvalidParameterException(
                    "Need valid zids for getOptimalInviteRecipients call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getOptimalInviteRecipients UserData call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            // friends and neighbors are sent as two separate arrays under their own keys.
            argList.put(PARAM_FRIENDS, friends);
            argList.put(PARAM_NEIGHBORS, neighbors);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            if (experimentName != null) {
                argList.put(PARAM_EXPERIMENTNAME, experimentName);
            }
            // type is sent whenever it is non-null. otherApps, below, is left out when null or
            // empty.
            if (type != null) {
                argList.put(PARAM_TYPE, type);
            }
            if (otherApps != null && otherApps.length() > 0) {
                argList.put(PARAM_OTHERAPPS, otherApps);
            }
            // bucketSize and version follow the same positive-only rule as in
            // getOptimalGiftRecipients.
            if (bucketSize > 0) {
                argList.put(PARAM_BUCKETSIZE, bucketSize);
            }
            if (version > 0) {
                argList.put(PARAM_VERSION, version);
            }

            // The array handler delivers a JSONArray, or null when no data is returned.
            executeDapiCall(snid, GET_OPTIMALINVITERECIPIENTS, argList,
                    new UserDataJSONArrayResponseHandler(listener,
                            SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getOptimalInviteRecipients request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the visit data for a specified app
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getVisit(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. The request is zid, snid and appId only.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response for getVisit call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getVisit call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getVisit call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // The object handler turns the reply into a JSONObject for the listener.
            executeDapiCall(snid, GET_VISIT, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getASN request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Sets the visit for a specified app
     * 
     * @param zid
     * @param appId
     * @param version
     * @param clientid
     * @param listener
     * @throws InvalidParameterException
     */
    public void setVisit(final String zid, SNID snid, final String appId, final int version,
            final int clientid, final SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Takes the same required arguments as getVisit plus two optional integers. Validation
        // messages are checked in the order listener, zid, appId.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response for getVisit call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getVisit call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getVisit call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // version and clientid are each sent only when positive. For example, version 3 and
            // clientid 0 produce a request with Version set to 3 and no clientid key.
            if (version > 0) {
                argList.put(PARAM_VERSION, version);
            }

            if (clientid > 0) {
                argList.put(PARAM_CLIENTID, clientid);
            }

            // The Boolean handler reports true or false from the reply. When the reply has no
            // data, the listener receives false, so that case cannot be told apart from an
            // explicit false.
            executeDapiCall(snid, SET_VISIT, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getASN request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves whether install or not for specified app
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getInstall(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. The request holds only zid, snid and appId.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response for getInstall call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getInstall call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for getInstall call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // The object handler gives the listener the reply data as a JSONObject, or null.
            executeDapiCall(snid, GET_INSTALL, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getInstall request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Sets the install flag for the AppId
     * 
     * @param zid
     * @param appId
     * @param version
     * @param clientid
     * @param listener
     * @throws InvalidParameterException
     */
    public void setInstall(final String zid, SNID snid, final String appId, final int version,
            final int clientid, final SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Requires a listener, a zid and an appId. version and clientid are optional and are sent
        // only when positive.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response for setInstall call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to setInstall call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                    "Need the appId for setInstall call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // A version of 0 or less is treated as not given and leaves the key out; the same
            // applies to clientid below.
            if (version > 0) {
                argList.put(PARAM_VERSION, version);
            }

            if (clientid > 0) {
                argList.put(PARAM_CLIENTID, clientid);
            }

            // The Boolean handler's result is false when the reply carries no data.
            executeDapiCall(snid, SET_INSTALL, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create setInstall request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves an achievement for a specific zid that is tallied under the
     * given appId
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getAchievement(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. The request holds only zid, snid and appId.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getAchievement call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getAchievement call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for getAchievement call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // Replies are handed to the listener as a JSONObject, or null when empty.
            executeDapiCall(snid, GET_ACHIEVEMENT, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getAchievement request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Does a set operation on the achievement for the specified zid
     * 
     * @param zid
     * @param appId
     * @param achievement
     * @param count
     * @param listener
     * @throws InvalidParameterException
     */
    public void setAchievement(final String zid, final SNID snid, final String appId,
            final String achievement, final int count,
            final SocialResponseListener<Boolean> listener) throws InvalidParameterException {

        // Requires a listener, a zid, an appId and an achievement name. Unlike many optional
        // integers elsewhere in this class, count has no check.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for setAchievement call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to setAchievement call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for setAchievement call");
        } else if (achievement == null) {
            throw new InvalidParameterException(
                            "Need the appId for setAchievement call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            argList.put(PARAM_ACHIEVEMENT, achievement);
            // count is always sent, including 0 or a negative value. This differs from the
            // positive-only rule used for bucketSize, version and clientid.
            argList.put(PARAM_COUNT, count);

            // Boolean handler: the listener receives the server's boolean, or false when the reply
            // has no data.
            executeDapiCall(snid, SET_ACHIEVEMENT, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create setAchievement request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Does an add/increment/update operation on the achievement for the
     * specified zid
     * 
     * @param zid
     * @param appId
     * @param achievement
     * @param delta
     * @param add
     * @param listener
     * @throws InvalidParameterException
     */
    public void updateAchievement(final String zid, final SNID snid, final String appId,
            final String achievement, final int delta, final boolean add,
            final SocialResponseListener<Boolean> listener) throws InvalidParameterException {

        // Requires a listener, a zid, an appId and an achievement name. delta and add are always
        // taken as given.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for updateAchievement call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to updateAchievement call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for updateAchievement call");
        } else if (achievement == null) {
            throw new InvalidParameterException(
                            "Need the appId for updateAchievement call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            argList.put(PARAM_ACHIEVEMENT, achievement);
            // delta is always sent, even when it is 0. For example, delta 5 with add true sends
            // zid, snid, appId, achievement and delta 5. The same call with add false also sends
            // add set to false.
            argList.put(PARAM_DELTA, delta);
            if (!add) { // Default is to add.
                argList.put(PARAM_ADD, add);
            }

            // The Boolean handler reports success as true or false, and reports false when no data
            // is returned.
            executeDapiCall(snid, UPDATE_ACHIEVEMENT, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create updateAchievement request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the level for a specific zid that is tallied under the given
     * appId
     * 
     * @param zid
     * @param appId
     * @param listener
     * @throws InvalidParameterException
     */
    public void getLevel(final String zid, final SNID snid, final String appId,
            final SocialResponseListener<Integer> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. The request holds only zid, snid and appId.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getLevel call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getLevel call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for getLevel call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);

            // The Integer handler gives the listener the level as an Integer, or -1 when the reply
            // carries no data.
            executeDapiCall(snid, GET_LEVEL, argList,
                    new UserDataIntegerResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getLevel request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Does a set operation on the level for the specified zid
     * 
     * @param zid
     * @param appId
     * @param level
     * @param listener
     * @throws InvalidParameterException
     */
    public void setLevel(final String zid, final SNID snid, final String appId,
            final String level, final SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Requires a listener, a zid, an appId and a non-null level.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for setLevel call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to setLevel call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for setLevel call");
        } else if (level == null) {
            throw new InvalidParameterException(
                            "Need the level for setLevel call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // level is a String here, so it is sent as a JSON string even though getLevel reads
            // the result back as an integer.
            argList.put(PARAM_LEVEL, level);

            // The Boolean handler reports false when no data comes back.
            executeDapiCall(snid, SET_LEVEL, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create setLevel request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves the number of games played between the user and specified
     * opponents
     * 
     * @param zid
     * @param opponentZids
     * @param appIds
     * @param minLoopSize
     * @param numDays
     * @param listener
     * @throws InvalidParameterException
     */
    public void getPlayCount(final String zid, final SNID snid, final JSONArray opponentZids,
            final JSONArray appIds, int minLoopSize, int numDays,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Only the listener and zid are required. opponentZids, appIds, minLoopSize and numDays
        // are all optional, so a call with just zid and snid is valid.
        if (listener == null) {
            throw new InvalidParameterException(
                    "getPlayCount - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid for getPlayCount call.");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);

            // A null or empty array leaves its key out, and so does a non-positive integer.
            if (opponentZids != null && opponentZids.length() > 0) {
                argList.put(PARAM_OPPONENTZIDS, opponentZids);
            }
            if (appIds != null && appIds.length() > 0) {
                argList.put(PARAM_APPIDS, appIds);
            }
            // minLoopSize goes out under the minLoopSize key, and numDays only when positive.
            if (minLoopSize > 0) {
                argList.put(PARAM_MINLOOPSIZE, minLoopSize);
            }
            if (numDays > 0) {
                argList.put(PARAM_NUMDAYS, numDays);
            }

            // The object handler delivers the reply as a JSONObject, or null.
            executeDapiCall(snid, GET_PLAYCOUNT, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getPlayCount request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Retrieves basic game information for historical games played by zid with
     * their snid friends.
     * 
     * @param zid
     * @param opponentZids
     * @param appIds
     * @param minLoopSize
     * @param numDays
     * @param listener
     * @throws InvalidParameterException
     */
    public void getGamePlayHistory(final String zid, final SNID snid,
            final JSONArray opponentZids, final JSONArray appIds, int minLoopSize, int numDays,
            final SocialResponseListener<JSONObject> listener) throws InvalidParameterException {

        // Same arguments and required checks as getPlayCount: only the listener and zid must be
        // present.
        if (listener == null) {
            throw new InvalidParameterException(
                            "getGamePlayHistory - Need a listener to callback with the response");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid for getGamePlayHistory call.");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);

            if (opponentZids != null && opponentZids.length() > 0) {
                argList.put(PARAM_OPPONENTZIDS, opponentZids);
            }
            if (appIds != null && appIds.length() > 0) {
                argList.put(PARAM_APPIDS, appIds);
            }
            // Here minLoopSize is written under the numPlays key, whereas getPlayCount sends it
            // under minLoopSize. The two request shapes differ only in that key and in the action
            // name.
            if (minLoopSize > 0) {
                argList.put(PARAM_NUMPLAYS, minLoopSize);
            }
            if (numDays > 0) {
                argList.put(PARAM_NUMDAYS, numDays);
            }

            // Replies are unwrapped as a JSONObject, with null when no data comes back.
            executeDapiCall(snid, GET_GAMEPLAYHISTORY, argList,
                    new UserDataJSONResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getGamePlayHistory request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Gets the PredictedPayerPercentile for a user.
     * 
     * @param zid
     * @param appId
     * @param predictedPayerScore
     * @param listener
     * @throws InvalidParameterException
     */
    public void getPredictedPayerPercentile(final String zid, final SNID snid,
            final String appId, float predictedPayerScore,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Requires a listener, a zid and an appId. predictedPayerScore is always sent.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getPredictedPayerPercentile call");
        } else if (zid == null) {
            throw new InvalidParameterException(
                            "Need valid zid to getPredictedPayerPercentile call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for getPredictedPayerPercentile call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // The float widens to double for put. A NaN or infinite score makes put throw
            // JSONException, which the catch below turns into a listener error with STATUS_ERROR,
            // so no request is sent.
            argList.put(PARAM_PREDICTEDPAYERSCORE, predictedPayerScore);

            // The array handler delivers a JSONArray, or null when empty.
            executeDapiCall(snid, GET_PREDICTEDPAYERPERCENTILE, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getPredictedPayerPercentile request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Gets the AppObject for a user.
     * 
     * @param zid
     * @param appId
     * @param clientid
     * @param listener
     * @throws InvalidParameterException
     */
    public void getAppObject(final String zid, final SNID snid, final String appId,
            int clientid, final SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Requires a listener, a zid and an appId. clientid is optional and is sent only when
        // positive.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getAppObject call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getAppObject call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for getAppObject call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            if (clientid > 0) {
                argList.put(PARAM_CLIENTID, clientid);
            }

            // Uses the Boolean handler, so the listener receives a Boolean, and false when the
            // reply has no data.
            executeDapiCall(snid, GET_APPOBJECT, argList,
                    new UserDataBooleanResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getAppObject request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Sets the AppObject for a user.
     * 
     * @param zid
     * @param appId
     * @param clientid
     * @param appObjectData
     * @param listener
     * @throws InvalidParameterException
     */
    public void setAppObject(final String zid, final SNID snid, final String appId,
            final JSONArray appObjectData, int clientid,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Requires a listener, a zid, an appId and a non-empty appObjectData array. clientid is
        // optional.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for setAppObject call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to setAppObject call.");
        } else if (appId == null) {
            throw new InvalidParameterException(
                            "Need the appId for setAppObject call");
        } else if (appObjectData == null || appObjectData.length() == 0) {
            throw new InvalidParameterException(
                            "Need the appObjectData for setAppObject call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_APPID, appId);
            // The whole appObjectData array is nested in the argument object under one key.
            argList.put(PARAM_APPOBJDATA, appObjectData);
            if (clientid > 0) {
                argList.put(PARAM_CLIENTID, clientid);
            }

            // The array handler delivers the reply as a JSONArray, or null when no data comes
            // back.
            executeDapiCall(snid, SET_APPOBJECT, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create setAppObject request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Gets the hash of the zid for the specified vendor.
     * 
     * @param zid
     * @param vendor
     * @param listener
     * @throws InvalidParameterException
     */
    public void getHashForZid(final String zid, final SNID snid, final String vendor,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Requires a listener, a zid and a vendor, checked in that order.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getHashForZid call");
        } else if (zid == null) {
            throw new InvalidParameterException("Need valid zid to getHashForZid call.");
        } else if (vendor == null) {
            throw new InvalidParameterException(
                            "Need the vendor for getHashForZid call");
        }

        final JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_VENDOR, vendor);

            // The array handler returns the reply as a JSONArray, or null.
            executeDapiCall(snid, GET_HASHFORZID, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getHashForZid request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Gets zids and snid for the input hash
     * 
     * @param snid
     * @param hash
     * @param listener
     * @throws InvalidParameterException
     */
    public void getZidForHash(final SNID snid, final String hash,
            final SocialResponseListener<JSONArray> listener) throws InvalidParameterException {

        // Requires a listener and a hash. snid is not validated here; it is used only for the
        // session lookup in executeDapiCall.
        if (listener == null) {
            throw new InvalidParameterException(
                            "Need a listener to callback with the response for getZidForHash call");
        } else if (hash == null) {
            throw new InvalidParameterException(
                            "Need the hash for getZidForHash call");
        }

        final JSONObject argList = new JSONObject();
        try {
            // hash is the only argument sent. Unlike every other method, snid is not put into the
            // argument object.
            argList.put(PARAM_HASH, hash);

            // The array handler delivers a JSONArray, or null when the reply has no data.
            executeDapiCall(snid, GET_ZIDFORHASH, argList,
                    new UserDataJSONArrayResponseHandler(listener, SocialUtil.STATUS_DAPI_CALL_FAILED) {
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getZidForHash request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * An inner, non-static class, so creating one needs an enclosing UserData instance. It holds a
     * single UserData reference that starts as null.
     */
    public class UserDataResponse {
        public UserData mUserData = null;

        public void setUserEmail(UserData userData) {
            // Stores the given UserData, replacing any earlier one.
            this.mUserData = userData;
        }

        public UserData getUserData() {
            return mUserData;
        }

        /**
         * Requires mUserData to be set first. Called while it is still null, this throws
         * NullPointerException.
         */
        public String toString() {
            return mUserData.toString();
        }
    }

    /**
     * Immutable record of one user's fields as strings, built by UserDataResponseHandler from a
     * reply. Like UserDataResponse, it is an inner class and needs an enclosing UserData instance.
     */
    public class UserDataInfo {
        private final String mZid;
        private final String mFirstName;
        private final String mLastName;
        private final String mLevel;
        private final String mUserType;
        private final String mGender;
        private final String mFirstDate;
        private final String mLastDate;
        private final String mPictureUrl;
        private final String mCity;
        private final String mCountry;
        private final String mUserUid;
        private final String mVersion;
        private final String mEmail;

        /**
         * All fourteen parameters are Strings, so the compiler cannot catch two swapped arguments.
         * UserDataResponseHandler passes them in exactly this order, so both places must change
         * together.
         */
        public UserDataInfo(String zid, String firstName, String lastName, String level,
                String userType,
                String gender, String firstDate, String lastDate, String pictureURL, String city,
                String country, String userUid, String version, String email) {
            mZid = zid;
            mFirstName = firstName;
            mLastName = lastName;
            mLevel = level;
            mUserType = userType;
            mGender = gender;
            mFirstDate = firstDate;
            mLastDate = lastDate;
            mPictureUrl = pictureURL;
            mCity = city;
            mCountry = country;
            mUserUid = userUid;
            mVersion = version;
            mEmail = email;
        }

        /**
         * Writes every field as name=value followed by a comma, including after the last one. A
         * null field appears as the text null. For example, zid 7 with every other field empty
         * gives zid=7,firstName=,lastName=, and so on, ending with email=, and a trailing comma.
         */
        public String toString() {
            StringBuffer out = new StringBuffer();

            out.append("zid=").append(mZid).append(',');
            out.append("firstName=").append(mFirstName).append(',');
            out.append("lastName=").append(mLastName).append(',');
            out.append("level=").append(mLevel).append(',');
            out.append("userType=").append(mUserType).append(',');
            out.append("gender=").append(mGender).append(',');
            out.append("firstDate=").append(mFirstDate).append(',');
            out.append("lastDate=").append(mLastDate).append(',');
            out.append("pictureURL=").append(mPictureUrl).append(',');
            out.append("city=").append(mCity).append(',');
            out.append("country=").append(mCountry).append(',');
            out.append("userUid=").append(mUserUid).append(',');
            out.append("version=").append(mVersion).append(',');
            out.append("email=").append(mEmail).append(',');

            return out.toString();
        }
    }

    /**************************************************************************
     * Response Handlers
     * 
     **************************************************************************/
    private class UserDataJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * The status code passed to the listener for any failure this handler sees, fixed when the
         * handler is created.
         */
        private final int mErrorCode;
        private final SocialResponseListener<JSONArray> mListener;

        public UserDataJSONArrayResponseHandler(
                final SocialResponseListener<JSONArray> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * Called with the transport's response code, headers and parsed DAPIResponse. Each path
         * ends in exactly one listener call: onError for a failed or unreadable reply,
         * onRequestComplete otherwise.
         */
        public void onSuccess(final int responseCode, final Header[] headers,
                final DAPIResponse content) {

            // A null response or one whose result is not a success counts as failure. getMsg is
            // read only for logging; the listener gets this handler's error code and a fixed
            // message.
            if (content == null || !content.isSuccess()) {
                Log.e(TAG, "DAPI UserData  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "DAPI UserData request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONArray response = null;
            try {
                String dataStrVal = content.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataStrVal);
                // The comparison ignores case, so data reading null, NULL or Null all count as
                // absent and give the listener null instead of a parse attempt.
                if (dataStrVal == null || dataStrVal.equalsIgnoreCase("null")) {
                    // No data: return null
                    response = null;
                } else {
                    // getDataJSONArray throws JSONException when the data is not an array. The
                    // catch below then reports failure with this handler's code.
                    response = content.getDataJSONArray();
                }
            } catch (JSONException jse) {
                Log.e(TAG, "Missing data response Array from DAPI response");
                mListener.onError(mErrorCode, "UserData request failed");
                return;
            }

            Log.d(TAG, "onsuccess, array data: " + response);

            // Exceptions thrown by the listener's completion callback are logged here rather than
            // passed back to the code that delivered the response.
            try {
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * The transport's reason code is not passed on. The listener always gets this handler's
         * own error code, with the content text as its message.
         */
        public void onError(final int reason, final String content, final DAPIResponse dapiResponse) {
            Log.e(TAG, "Error Connecting to DAPI in UserData");

            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of UserData response", e);
            }
        }
    }

    /**
     * Unwraps an integer result for getLevel, with the same failure rules as the array handler.
     */
    private class UserDataIntegerResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<Integer> mListener;

        public UserDataIntegerResponseHandler(
                final SocialResponseListener<Integer> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                final DAPIResponse content) {

            if (content == null || !content.isSuccess()) {
                Log.e(TAG, "DAPI UserData  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "DAPI UserData request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            // -1 is the value the listener receives when the data is null or the text null in any
            // case. Listeners must treat -1 as "no value" rather than as a real level.
            Integer response = -1;
            try {
                String dataStrVal = content.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataStrVal);
                if (dataStrVal == null || dataStrVal.equalsIgnoreCase("null")) {
                    // No data: return -1
                    response = -1;
                } else {
                    // getDataInt throws JSONException when the data cannot be read as an integer.
                    // The catch then reports failure with this handler's code.
                    response = content.getDataInt();
                }
            } catch (JSONException jse) {
                Log.e(TAG, "Could not add data to JSONArray");
                mListener.onError(mErrorCode, "UserData request failed");
                return;
            }

            Log.d(TAG, "onsuccess, response data: " + response);

            try {
                // Listener exceptions from onRequestComplete are caught and logged here, not
                // rethrown.
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * The listener gets this handler's error code rather than the transport's reason, with the
         * content text as its message.
         */
        public void onError(final int reason, final String content, final DAPIResponse dapiResponse) {
            Log.e(TAG, "Error Connecting to DAPI in UserData");

            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of UserData response", e);
            }
        }
    }

    /**
     * Unwraps a boolean result for the set and update calls and for getAppObject. Its failure
     * rules match the other handlers.
     */
    private class UserDataBooleanResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<Boolean> mListener;

        public UserDataBooleanResponseHandler(
                final SocialResponseListener<Boolean> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                final DAPIResponse content) {

            if (content == null || !content.isSuccess()) {
                Log.e(TAG, "DAPI UserData  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "DAPI UserData request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            // false is the result both when the data is absent and when the server returns false,
            // so listeners cannot tell those two cases apart.
            Boolean response = false;
            try {
                String dataStrVal = content.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataStrVal);
                if (dataStrVal == null || dataStrVal.equalsIgnoreCase("null")) {
                    // No data: return false
                    response = false;
                } else {
                    // getDataBoolean throws JSONException when the data cannot be read as a
                    // boolean, which leads to an error callback with this handler's code.
                    response = content.getDataBoolean();
                }
            } catch (JSONException jse) {
                Log.e(TAG, "Could not add data to JSONArray");
                mListener.onError(mErrorCode, "UserData request failed");
                return;
            }

            Log.d(TAG, "onsuccess, response data: " + response);

            try {
                // A listener that throws during onRequestComplete only produces a log entry here.
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * The listener receives this handler's fixed error code, not the transport's reason.
         */
        public void onError(final int reason, final String content, final DAPIResponse dapiResponse) {
            Log.e(TAG, "Error Connecting to DAPI in UserData");

            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of UserData response", e);
            }
        }
    }

    /**
     * Response handler to process the JSON response from DAPI
     * 
     */
    private class UserDataJSONResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Used by every method that expects a JSONObject result. getUserAttributes is the one
         * caller that supplies the code 411 instead of a SocialUtil status.
         */
        private final int mErrorCode;
        private final SocialResponseListener<JSONObject> mListener;

        public UserDataJSONResponseHandler(
                final SocialResponseListener<JSONObject> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                final DAPIResponse content) {

            // A null or unsuccessful response is reported with this handler's error code and a
            // fixed message, and no data is read.
            if (content == null || !content.isSuccess()) {
                Log.e(TAG, "DAPI UserData  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "DAPI UserData request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONObject response = null;
            try {
                String dataStrVal = content.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataStrVal);

                // Null data, or the text null in any case, gives the listener null rather than an
                // empty object.
                if (dataStrVal == null || dataStrVal.equalsIgnoreCase("null")) {

                    // No data: return null
                    response = null;
                } else {
                    // getDataJSONObject throws JSONException when the data is not an object, which
                    // the catch turns into an error callback.
                    response = content.getDataJSONObject();
                }
            } catch (JSONException jse) {
                Log.e(TAG, "Missing data response JSON from DAPI response");
                mListener.onError(mErrorCode, "UserData request failed");
                return;
            }

            Log.d(TAG, "onsuccess, array data: " + response);

            try {
                // Exceptions from the listener are logged and not passed back to the caller of
                // onSuccess.
                mListener.onRequestComplete(response);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * The transport's reason is dropped; the listener gets mErrorCode and the content text.
         */
        public void onError(final int reason, final String content, final DAPIResponse dapiResponse) {
            Log.e(TAG, "Error Connecting to DAPI in UserData");

            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of UserData response", e);
            }
        }
    }

    /**
     * Response handler to process the JSON response from DAPI
     * 
     */
    private class UserDataResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Turns a reply keyed by zid into a single UserDataInfo. It reports with the same error
         * code rules as the other handlers.
         */
        private final int mErrorCode;
        private final SocialResponseListener<UserDataInfo> mListener;

        public UserDataResponseHandler(
                final SocialResponseListener<UserDataInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        public void onSuccess(final int responseCode, final Header[] headers,
                final DAPIResponse content) {
            // Stays null unless at least one user record is parsed, so every "no user" path ends
            // up completing with null.
            UserDataInfo info = null;

            if (content == null || !content.isSuccess()) {
                Log.e(TAG, "DAPI UserData  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "DAPI UserData request failed - content null or result is failure");
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            JSONObject response = null;
            try {
                String dataStrVal = content.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataStrVal);
                // Besides null data, the texts [null] and [false] in any case also mean no user.
                // In those cases the listener completes with null instead of getting an error.
                if (dataStrVal == null || dataStrVal.equalsIgnoreCase("null")
                        || dataStrVal.equalsIgnoreCase("[null]")
                        || dataStrVal.equalsIgnoreCase("[false]")) {

                    // Any of the above cases should return null since no user
                    // found
                    info = null;
                } else {
                    // The data is expected to be an object whose names are zids and whose values
                    // are user records. Any other shape throws JSONException, which leads to an
                    // error callback.
                    response = content.getDataJSONObject();

                    // First we need to get the key name for the value object
                    int len = response.names().length();

                    // info is overwritten on each pass, so when the reply holds several records
                    // the listener receives only the one for the last name, in the order names()
                    // returns them.
                    for (int i = 0; i < len; ++i) {
                        String zid = (String) response.names().get(i);

                        // getJSONObject throws JSONException when the value under a name is not an
                        // object, which aborts the whole reply with an error callback.
                        JSONObject userDataObject = response.getJSONObject(zid);
                        // Each field comes from optString, so a key missing from the record
                        // becomes an empty string rather than an error. The zid stored is the one
                        // inside the record, not the name it was filed under.
                        info =
                                new UserDataInfo(
                                        userDataObject.optString(PARAM_ZID),
                                        userDataObject.optString(PARAM_FIRSTNAME),
                                        userDataObject.optString(PARAM_LASTNAME),
                                        userDataObject.optString(PARAM_LEVEL),
                                        userDataObject.optString(PARAM_USERTYPE),
                                        userDataObject.optString(PARAM_GENDER),
                                        userDataObject.optString(PARAM_FIRSTDATE),
                                        userDataObject.optString(PARAM_LASTDATE),
                                        userDataObject.optString(PARAM_PICTURE_URL),
                                        userDataObject.optString(PARAM_CITY),
                                        userDataObject.optString(PARAM_COUNTRY),
                                        userDataObject.optString(PARAM_USER_UID),
                                        userDataObject.optString(PARAM_VERSION),
                                        userDataObject.optString(PARAM_EMAIL));
                        info.toString();
                    }
                }
            } catch (JSONException jse) {
                Log.e(TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "UserData request failed");
                return;
            }

            // Logs the raw object, which is still null when one of the no-user texts matched.
            Log.d(TAG, "onsuccess, data: " + response);

            try {
                // A listener that throws here only causes a log entry; the exception does not
                // reach the code that delivered the reply.
                mListener.onRequestComplete(info);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        /**
         * Forwards mErrorCode and the content text to the listener; the transport's reason code is
         * not passed on.
         */
        public void onError(final int reason, final String content, final DAPIResponse dapiResponse) {
            Log.e(TAG, "Error Connecting to DAPI in UserData");

            try {
                mListener.onError(mErrorCode, content);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of UserData response", e);
            }
        }
    }
}
