/*
 * Builds JSON argument objects for social-graph DAPI methods, sends them through
 * ConnectionManager, and turns each response into model objects for a
 * SocialUtil.SocialResponseListener. Every public request method rejects a null listener, fills
 * argList, then passes it either to executeDapiCall, which needs a UserSession for the given SNID,
 * or to executePublicDapiCall, which takes the caller's app id instead. Each result type has its
 * own private handler. The handler checks the DAPIResponse, parses its data payload and calls
 * onRequestComplete or onError on the caller's listener. The nested Msc* classes hold the parsed
 * friends, games, suggestions and stats, and the shared singleton keeps the application Context
 * used for sessions, connections and Profiles lookups.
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
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are asynchronous: the public methods return once the request is handed to
 * ConnectionManager, and results arrive later through the listener passed in.
 */
public class Msc {
	private static final String TAG = Msc.class.getSimpleName();

	/**
	 * DAPI method names, passed as dapiMethod so the server knows which call the argList belongs
	 * to.
	 */
	private static final String GET_FRIENDS = "msc.getFriends";
	private static final String GET_SUGGESTEDFRIENDS = "msc.getSuggestedFriends";
	private static final String GET_FACEBOOKFRIENDS = "msc.getFacebookFriends";
	private static final String GET_ZYNGAFRIENDS = "msc.getMeldelixFriends";
	private static final String GET_USERGAMES_WITHSTATS = "msc.getUserGamesWithStats";
	private static final String FIRSTTIME_FACEBOOKCONNECT = "msc.firstTimeFacebookConnect";
	private static final String GET_GAMES = "sgs.getGameDefs";
	 

	/**
	 * Sent as the clientId argument by getFriends and getGames.
	 */
	private static final int ANDROID_CLIENTID = 3;
	private static final String PARAM_SNID = "snId";
	private static final String PARAM_SNUID = "snuId";
	private static final String PARAM_ZID = "zid";
	private static final String PARAM_FBID = "fbid";
	private static final String PARAM_CALLER_GAMEID = "callerGameId";
	private static final String PARAM_GAMEID = "gameId";
	private static final String PARAM_NUMRECS = "numRecs";
	private static final String PARAM_RETGAMEDEFS = "retGameDefs";
	private static final String PARAM_RETPLAYERPROFILE = "retPlayerProfile";
	private static final String PARAM_USENUMRECS = "useNumRecs";
	private static final String PARAM_ACTIVEGAMEFRIENDS = "activeGameFriends";
	private static final String PARAM_NEWGAMEFRIENDS = "newGameFriends";
	private static final String PARAM_CLIENTID = "clientId";
	private static final String PARAM_MYZID = "myZid";
	private static final String PARAM_OPPONENTZID = "opponentZid";

	/**
	 * Created lazily by getSharedInstance and kept for the life of the process.
	 */
	private static Msc mMSC;
	/**
	 * Holds the application context, not the caller's, so the long-lived singleton does not keep
	 * an Activity or other short-lived context alive.
	 */
	private final Context mContext;

	private Msc(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so two threads making the first call still create one instance; once it exists,
	 * the context argument of later calls is ignored.
	 */
	public static synchronized Msc getSharedInstance(Context context) {
		if (null == mMSC) {
			mMSC = new Msc(context.getApplicationContext());
		}
		return mMSC;
	}
	
	// ============================================================== Public
	public void getFriends(SocialUtil.SNID snid, String snuid, int callerGameID, int numRecords, boolean retGameDefs, boolean retPlayerProfile, boolean useNumRecs, final SocialUtil.SocialResponseListener<ArrayList<MscFriend>> listener) throws InvalidParameterException {
		// The listener is checked before any JSON is built, so a missing listener fails
		// synchronously in the caller's thread instead of inside a response handler later.
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			argList.put(PARAM_SNID, snid);
			argList.put(PARAM_SNUID, snuid);
			argList.put(PARAM_CALLER_GAMEID, callerGameID);
			argList.put(PARAM_CLIENTID, ANDROID_CLIENTID);
			argList.put(PARAM_NUMRECS, numRecords);
			argList.put(PARAM_RETGAMEDEFS, retGameDefs);
			argList.put(PARAM_RETPLAYERPROFILE, retPlayerProfile);
			argList.put(PARAM_USENUMRECS, useNumRecs);
			argList.put(PARAM_ACTIVEGAMEFRIENDS, useNumRecs);
			argList.put(PARAM_NEWGAMEFRIENDS, useNumRecs);
			// An InvalidParameterException from executeDapiCall, thrown when no session exists for
			// snid, is not caught by the JSONException block below and reaches the caller
			// directly.
			this.executeDapiCall(snid,
					GET_FRIENDS,
					argList,
					new FriendListResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED));
		} catch (JSONException e) {
			// Only a failure while filling argList lands here; the listener then gets
			// SocialUtil.STATUS_ERROR, not the handler's STATUS_GET_FRIENDS_FAILED.
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Always uses the MeldelixWFN session, whatever network userId belongs to.
	 */
	public void getSuggestedFriends(String userId, String gameId,  final SocialUtil.SocialResponseListener<MscSuggestedFriends> listener) throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			// The caller's userId is sent under the zid key.
			argList.put(PARAM_ZID, userId);
			argList.put(PARAM_GAMEID, gameId);
			this.executeDapiCall(SocialUtil.SNID.MeldelixWFN,
					GET_SUGGESTEDFRIENDS,
					argList,
					new SuggestedListResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Sends fbuid as fbid under the SNID.Facebook session and parses the reply with
	 * FriendListResponseHandler, so the data must be an object keyed by friend id, just as for
	 * getFriends.
	 */
	public void getFacebookFriends(String fbuid, String gid, final SocialUtil.SocialResponseListener<ArrayList<MscFriend>> listener)
			throws InvalidParameterException
			{
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			argList.put(PARAM_FBID, fbuid);
			argList.put(PARAM_GAMEID, gid);
			this.executeDapiCall(SocialUtil.SNID.Facebook,
					GET_FACEBOOKFRIENDS,
					argList,
					new FriendListResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
			}

	/**
	 * The server replies with an array of ids. MeldelixFriendsResponseHandler then fetches their
	 * profiles through Profiles, so a successful call makes two network round trips before the
	 * listener hears back.
	 */
	public void getMeldelixFriends(String zid, final SocialUtil.SocialResponseListener<ArrayList<MscFriend>> listener)
			throws InvalidParameterException 
			{
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			argList.put(PARAM_ZID, zid);
			argList.put(PARAM_SNID, SocialUtil.SNID.MeldelixWFN);
			this.executeDapiCall(SocialUtil.SNID.MeldelixWFN,
					GET_ZYNGAFRIENDS,
					argList,
					new MeldelixFriendsResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
			}

	/**
	 * Runs under the SNID.Facebook session. Handler failures are reported with the fixed code
	 * given below, not a SocialUtil constant.
	 */
	public void getUserGamesWithStats(String myzid, String opponentzid, final SocialUtil.SocialResponseListener<ArrayList<MscGamesStats>> listener)
			throws InvalidParameterException 
			{
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			argList.put(PARAM_MYZID, myzid);
			argList.put(PARAM_OPPONENTZID, opponentzid);
			this.executeDapiCall(SocialUtil.SNID.Facebook,
					GET_USERGAMES_WITHSTATS,
					argList,
					new GameStatsResponseHandler(listener, 411));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
			}

	/**
	 * Needs no logged-in session: the appId given here goes straight into the request, so this
	 * call can run before any UserSession exists.
	 */
	public void getGames(String appId, final SocialUtil.SocialResponseListener<ArrayList<MscGame>> listener) throws InvalidParameterException
	{
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the response");
		}
		JSONObject argList = new JSONObject();
		try {
			argList.put(PARAM_CLIENTID, ANDROID_CLIENTID);
			this.executePublicDapiCall(GET_GAMES,
					argList,
					appId,
					new GamesListResponseHandler(listener, SocialUtil.STATUS_ERROR));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getFriendsRequest", e);
			listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
		}
	}

	// ============================================================== Helpers

	private void executeDapiCall(SocialUtil.SNID snid,
			String dapiMethod,
			JSONObject argList,
			ResponseListener<DAPIResponse> responseHandler) throws InvalidParameterException,
			IllegalStateException 
			{
		// A session must already exist for snid; without one the method throws before any network
		// work starts.
		UserSession session = UserSessionManager.getInstance(mContext)
				.getSession(snid);
		if (session == null) {
			// No Valid Session Found
			throw new InvalidParameterException(
					"User session is null. No valid session found for snid: "
							+ snid);
		}

		// The request carries the session's app id, DAPI token and DAPI user, and responseHandler
		// receives onSuccess or onError for it.
		DAPIRequest request = new DAPIRequest("https://api.social-games.example/",
				dapiMethod,
				argList.toString(),
				session.mAppId,
				snid,
				session.getDapiToken(),
				session.getDapiUser(),
				responseHandler);
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
			}

	/**
	 * Unlike executeDapiCall, this builds a request with no session token or user, identified only
	 * by the caller's appId.
	 */
	private void executePublicDapiCall(String dapiMethod,
			JSONObject argList,
			String appId,
			ResponseListener<DAPIResponse> responseHandler) throws InvalidParameterException,
			IllegalStateException 
			{
		DAPIRequest request = new DAPIRequest("https://api.social-games.example/",
				dapiMethod,
				argList.toString(),
				appId,
				responseHandler);
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
			}

	/**
	 * Turns a data object of the form { <id> : <friend json>, ... } into a list of MscFriend. Any
	 * failure is reported with mErrorCode, whatever code the transport gave.
	 */
	private class FriendListResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialUtil.SocialResponseListener<ArrayList<MscFriend>> mListener;
		private final int mErrorCode;

		public FriendListResponseHandler(SocialUtil.SocialResponseListener<ArrayList<MscFriend>> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;

		}
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			// Stays null when the data object has no keys, so an empty result reaches the listener
			// as null rather than as an empty list.
			ArrayList<MscFriend> response = null;
			// A reply whose success flag is false counts as a failure even though the transport
			// called onSuccess.
			if (content == null || !content.isSuccess())
			{
				Log.e(TAG, "DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Friends request failed - content null or result is failure");
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + content);

			JSONObject responseObject = null;
			try {
				// A JSONException while reading the data object ends the call with mErrorCode
				// before any friend is built.
				responseObject = content.getDataJSONObject();
			} catch (JSONException e) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Friends request failed");
				return;
			}
			
			// The list follows the order in which keys() yields the ids; the capacity is presized
			// to the key count.
			Iterator<String> keys = responseObject.keys();	
			int length = responseObject.length();
			if ( length > 0 ) {
			    response = new ArrayList<MscFriend>(length);
			    while( keys.hasNext() ) {
			        String id = keys.next();
			        try {
			        	// One bad entry fails the whole call. For example, with { "a": {...}, "b":
			        	// 5 } the value 5 is not an object, so the listener gets onError and no
			        	// partial list.
			        	JSONObject friend = responseObject.getJSONObject(id);
			        	response.add(new MscFriend( friend ));
			        } catch ( Exception ex ) { 
			        	Log.e(TAG, "Error building dapi response", ex);
			        	mListener.onError(mErrorCode,  "Friends request failed");
			        	return;
			        }
			    }
			}		
			// Exceptions thrown by the listener's own onRequestComplete are logged and swallowed,
			// so they do not reach the network layer that called this handler.
			try
			{
				mListener.onRequestComplete(response);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of the response", e);
			}
			return;
		}

		/**
		 * The transport's errorCode is dropped; the listener receives mErrorCode together with the
		 * transport's message.
		 */
		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			try
			{
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getFriend response", e);
			}
		}
	}
	
	private class SuggestedListResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialUtil.SocialResponseListener<MscSuggestedFriends> mListener;
		private final int mErrorCode;

		public SuggestedListResponseHandler(SocialUtil.SocialResponseListener<MscSuggestedFriends> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;

		}
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {			
			if (content == null || !content.isSuccess())
			{
				Log.e(TAG, "DAPI Suggested Friends call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Suggested friends request failed - content null or result is failure");
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + content);

			JSONObject responseObject = null;
			try {
				// The data string is parsed directly as a JSON object holding "order" and
				// "friends", as read by MscSuggestedFriends.fromJSON.
				responseObject = new JSONObject(content.getData());
			} catch (JSONException e) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Suggested friends request failed");
				return;
			}
			
			// fromJSON treats a missing "friends" object as no suggestions. A friend entry lacking
			// mapping or playHistory still throws out of this handler rather than reaching onError.
			MscSuggestedFriends suggestedFriends = MscSuggestedFriends.fromJSON(responseObject);
			if (mListener != null)
			{
				mListener.onRequestComplete(suggestedFriends);
			} else {
				mListener.onError(mErrorCode, "Failed to parse suggested friends.");
			}
			return;
		}

		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			try
			{
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getSuggestedFriend response", e);
			}
		}
	}
	
	/**
	 * The reply data is a JSON array of ids. Their names, genders and pictures are resolved
	 * through Profiles before the listener is called.
	 */
	private class MeldelixFriendsResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialUtil.SocialResponseListener<ArrayList<MscFriend>> mListener;
		private final int mErrorCode;

		public MeldelixFriendsResponseHandler(SocialUtil.SocialResponseListener<ArrayList<MscFriend>> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;

		}
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {			
			if (content == null || !content.isSuccess())
			{
				Log.e(TAG, "DAPI Meldelix Friends call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Meldelix friends request failed - content null or result is failure");
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + content);

			JSONArray responseArray = null;
			try {
				// The data must parse as a JSON array; an object or missing data ends the call
				// with mErrorCode.
				responseArray = new JSONArray(content.getData());
			} catch (JSONException e) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Meldelix friends request failed");
				return;
			}
			
			if (responseArray.length() > 0) {
				// The listener is called from the Profiles callback, not from this onSuccess.
				// Profiles errors pass their own statusCode through instead of mErrorCode.
				Profiles.getSharedInstance(mContext).get(SocialUtil.SNID.MeldelixWFN, responseArray, null, new SocialUtil.SocialResponseListener<Profiles.GetProfileResponse>(){
					@Override
					public void onRequestComplete(Profiles.GetProfileResponse response) {
						// Ids with no profile in the response are skipped, so the result can be
						// shorter than the id array: three ids with two profiles give two friends.
						ArrayList<MscFriend> result = new ArrayList<MscFriend>();
						Set<String> zids = response.getKeys();
						for(String zid : zids) {
							Profiles.Profile profile = response.get(zid);
							if (null != profile) {
								// Each friend is built from the profile with SNID.MeldelixWFN as
								// its network; the profile is already known to be non-null here.
								MscFriend friend = convertProfileToMscFriend(SocialUtil.SNID.MeldelixWFN, zid, profile);
								result.add(friend);
							}
							
						}
						mListener.onRequestComplete(result);
					}

					@Override
					public void onError(int statusCode, String errorMessage) {
						mListener.onError(statusCode, errorMessage);
					}});
			} else {
				// Have the zero results case handled as onRequestComplete 
				// and not using onError case with a code and message
				mListener.onRequestComplete(new ArrayList<MscFriend>());
			}
			
			return;
		}

		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			try
			{
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getMeldelixFriend response", e);
			}
		}
	}
	
	/**
	 * Reads a data object keyed by id, where each value maps game ids to stats; each key becomes
	 * the mZid of one MscGamesStats.
	 */
	private class GameStatsResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialUtil.SocialResponseListener<ArrayList<MscGamesStats>> mListener;
		private final int mErrorCode;

		public GameStatsResponseHandler(SocialUtil.SocialResponseListener<ArrayList<MscGamesStats>> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;

		}
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			ArrayList<MscGamesStats> response = null;
			if (content == null || !content.isSuccess())
			{
				Log.e(TAG, "DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Friends request failed - content null or result is failure");
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + content);

			JSONObject responseObject = null;
			try {
				responseObject = content.getDataJSONObject();
			} catch (JSONException e) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Friends request failed");
				return;
			}
			
			Iterator<String> keys = responseObject.keys();	
			int length = responseObject.length();
			if ( length > 0 ) {
			    response = new ArrayList<MscGamesStats>(length);
			    while( keys.hasNext() ) {
			        String id = keys.next();
			        try {
			        	JSONObject gameStat = responseObject.getJSONObject(id);
			        	// The MscGamesStats constructor logs and stops on a bad game entry instead
			        	// of throwing, so the catch below only sees a value that is not an object.
			        	response.add(new MscGamesStats( id, gameStat ));
			        } catch ( Exception ex ) { 
			        	Log.e(TAG, "Error building dapi response", ex);
			        	mListener.onError(mErrorCode,  "Friends request failed");
			        	return;
			        }
			    }
			}		
			try
			{
				mListener.onRequestComplete(response);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of the response", e);
			}
			return;
		}

		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			try
			{
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getFriend response", e);
			}
		}
	}

	/**
	 * Reads the game definitions under the "gdefs" member of the data object and turns each one
	 * into an MscGame keyed by its numeric id.
	 */
	private class GamesListResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialUtil.SocialResponseListener<ArrayList<MscGame>> mListener;
		private final int mErrorCode;

		public GamesListResponseHandler(SocialUtil.SocialResponseListener<ArrayList<MscGame>> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;

		}
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			ArrayList<MscGame> response = null;
			if (content == null || !content.isSuccess())
			{
				Log.e(TAG, "DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Friends request failed - content null or result is failure");
				return;
			}
			Log.d(TAG, "onsuccess, responseCode: " + responseCode);
			Log.d(TAG, "onsuccess, content: " + content);

			JSONObject responseObject = null;
			JSONObject gdefs = null;
			try {
				responseObject = content.getDataJSONObject();
				if (responseObject != null){
					// A data object without a "gdefs" object makes getJSONObject throw, which ends
					// the call with mErrorCode.
					gdefs = responseObject.getJSONObject("gdefs");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Friends request failed");
				return;
			}
			Iterator<String> keys = gdefs.keys();	
			int length = gdefs.length();
			if ( length > 0 ) {
			    response = new ArrayList<MscGame>(length);
			    while( keys.hasNext() ) {
			        String game_id = keys.next();
			        try {
			        	// MscGame parses the key with Integer.valueOf, so a non-numeric key such
			        	// as "abc" throws NumberFormatException here and fails the whole list.
			        	JSONObject game = gdefs.getJSONObject(game_id);
			        	response.add(new MscGame( game_id, game ));
			        } catch ( Exception ex ) { 
			        	Log.e(TAG, "Error building dapi response", ex);
			        	mListener.onError(mErrorCode,  "Friends request failed");
			        	return;
			        }
			    }
			}		
			try
			{
				mListener.onRequestComplete(response);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of the response", e);
			}
			return;
		}

		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			try
			{
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of getFriend response", e);
			}
		}
	}

	/**
	 * A null array gives null, not an empty list. Each entry is turned into a string, so [12,
	 * "ab"] becomes ["12", "ab"].
	 */
	public static List<String> toList(JSONArray getFriendObjects) {
		List <String> appFriendIds = null;
		if (getFriendObjects == null) {
			appFriendIds = null;
		} else {
			appFriendIds = new ArrayList<String>(getFriendObjects.length());
			for (int i = 0; i < getFriendObjects.length(); i++) {
				appFriendIds.add(getFriendObjects.optString(i, null));
			}
		}
		return appFriendIds;
	}
	
	/**
	 * Copies name, picture and gender from a profile into a new MscFriend.
	 */
	public MscFriend convertProfileToMscFriend(SocialUtil.SNID snid, String zid, Profiles.Profile profile) {
		MscFriend result = null;
		// A null zid yields null rather than a friend with no id.
		if (zid == null) {
			return null;
		} else {
			result = new MscFriend(zid);
			// With a null profile the friend carries only its zid, and mSNID stays null.
			if (profile != null) {
				result.mSNID = snid;
				result.mFirstName = profile.getFirstName();
				result.mLastName = profile.getLastName();
				result.mPicUrl = profile.getImage();
				result.mGender = profile.getGender();
			}
		}
		return result;
	}
	
	
	/**
	 * A friend entry of a friends response, which has the form
	 *	{ <zid> : <User json>, ... }
	 *
	 * Where <User json> contains:
	 *	zid
	 *	firstName
	 *	lastName
	 *	gender
	 *	snId
	 */	 
	
	public class MscFriend {

		/**
		 * The two picture keys are public, while the other keys are used only inside this class.
		 */
		public static final String KEY_PICSQUARE_URL = "picSquare";
		public static final String KEY_PIC_URL = "pic";
		private static final String KEY_ZID = "zid";
		private static final String KEY_SNUID = "snUid";
		private static final String KEY_USERNAME = "userName";
		private static final String KEY_SNID = "snId";
		private static final String KEY_FIRSTNAME = "firstName";
		private static final String KEY_LASTNAME = "lastName";
		private static final String KEY_GENDER = "gender";
		private static final String KEY_GAMES = "games";
		private static final String KEY_USERID = "userId";
		private static final String KEY_MAPPING = "mapping";

		/**
		 * Filled as-is by the zid-only constructor; the JSON constructor sets every String field
		 * to "" when its key is missing, never to null.
		 */
		public String mZid = null;
		public String mSNUID;
		public SocialUtil.SNID mSNID;
		public String mFirstName;
		public String mLastName;
		public String mGender;
		public String mPicUrl;
		public String mPicSquareUrl;
		public String mUserName;
		/**
		 * Stays null for friends built from a zid alone; the JSON constructor sets it to a list,
		 * which is empty when no "games" array is present.
		 */
		ArrayList<String> mGames = null;
		/**
		 * Null unless the friend's "mapping" object has at least one entry; keyed by network id.
		 */
		public HashMap<String, MscSNMapping> mMappings;

		private static final String TAG = "MscFriend";

		/**
		 * Leaves every field except mZid unset; convertProfileToMscFriend fills in the rest.
		 */
		public MscFriend( String zid ) {
			mZid = zid;
		}
		
		/**
		 * Missing plain fields become "" through optString. The games and mapping blocks are read
		 * inside the try below, so a malformed mapping leaves the already-read fields in place.
		 */
		public MscFriend(JSONObject serializedFriend) 
		{
			mZid = serializedFriend.optString(KEY_ZID);
			mSNUID = serializedFriend.optString(KEY_SNUID);
			mSNID = SocialUtil.SNID.getSNID(serializedFriend.optString(KEY_SNID));
			mFirstName = serializedFriend.optString(KEY_FIRSTNAME);
			mLastName = serializedFriend.optString(KEY_LASTNAME);
			mGender = serializedFriend.optString(KEY_GENDER);
			mPicUrl = serializedFriend.optString(KEY_PIC_URL);
			mPicSquareUrl = serializedFriend.optString(KEY_PICSQUARE_URL);
			mUserName = serializedFriend.optString(KEY_USERNAME);
			try {
				// optJSONArray returns null for a missing or non-array "games" value, which leaves
				// mGames empty.
				JSONArray gameData = serializedFriend.optJSONArray(KEY_GAMES);
				mGames = new ArrayList<String>();
				if (gameData != null) {
					int len = gameData.length();
				    for (int i=0; i<len; i++) {
				        // Each game id is stored as its string form, so numeric ids match doesPlay
				        // on text: games [101] makes doesPlay("101") true.
				        mGames.add(gameData.get(i).toString());
				    }
				}
				JSONObject mscSNMapJSON = serializedFriend.optJSONObject(KEY_MAPPING);
				if (mscSNMapJSON != null) {
					Iterator<String> snKeys = mscSNMapJSON.keys();	
					int length = mscSNMapJSON.length();
					if ( length > 0 ) {
						mMappings = new HashMap<String, MscSNMapping>();
						while( snKeys.hasNext()) {
							String snid = snKeys.next();
							// getJSONObject throws when a mapping value is not an object. The
							// catch below then leaves mMappings holding only the entries read
							// before it.
							JSONObject snMap = mscSNMapJSON.getJSONObject(snid);
							if ( snMap != null ) {
								mMappings.put(snid, new MscSNMapping( snMap.optString(KEY_ZID), snMap.optString("snid")));
							}
						};
					}
				}
			} catch (JSONException e) {
				// Only the mapping loop can throw here; the catch logs and keeps the object built
				// so far.
				Log.e(TAG, "Missing Game element from DAPI JSON response");
			}
		}
		
		public boolean hasPicture() {
			return true;
		}
		
		/**
		 * Matches gameID exactly as a string against the stored ids; a friend with no games never
		 * plays.
		 */
		public boolean doesPlay( String gameID ) {
			if ( mGames!=null && !mGames.isEmpty()) {
				return mGames.contains( gameID );
			} else {
				return false;
			}
		}

		/**
		 * Only zid, snUid, names, gender, snId and games are written. Picture URLs, userName and
		 * mappings are left out, and empty strings are skipped.
		 */
		public JSONObject toJSON() {
			JSONObject object = null;
			try {
				object = new JSONObject();
			    if (!TextUtils.isEmpty(mZid))
			    	object.put(KEY_ZID, mZid);
			    if (!TextUtils.isEmpty(mSNUID))
			    	object.put(KEY_SNUID, mSNUID);
			    if(!TextUtils.isEmpty(mFirstName))
			    	object.put(KEY_FIRSTNAME, mFirstName);
			    if(!TextUtils.isEmpty(mLastName))
			    	object.put(KEY_LASTNAME, mLastName);
			    if(!TextUtils.isEmpty(mGender))
			    	object.put(KEY_GENDER, mGender);
			    if (mSNID !=null)
			    	object.put(KEY_SNID, mSNID);
			    // The games are written as one string made by List.toString, for example "[101,
			    // 202]", not as a JSON array.
			    if (mGames !=null && !mGames.isEmpty())
			    	object.put(KEY_GAMES, mGames.toString());
			} catch (JSONException e) {
				Log.e( TAG, e.getMessage(), e);
				object = null;
			}
	
			return object;
	    }
		
		/**
		 * @return Returns JSON representation of this object or null if there 
		 * was a problem.
		 */
		@Override
		public String toString() {
			String result = null;
			JSONObject friend = toJSON();
			if (friend != null) {
				result = friend.toString();
			}
			return result;
		}
	}

	/**
	 * Plain holder pairing a zid with a network user id; static, so it can be built without an Msc
	 * instance.
	 */
	public static class MscSNMapping {
		public String mZid = null;
		public String mSnuid;
		public MscSNMapping(String zid, String snuid) {
			mZid = zid;
			mSnuid = snuid;
		}
		
		@Override
		public String toString() {
			// Produces text such as {mZid=12,mSnuid=34} for logging; null fields print as "null".
			StringBuilder out = new StringBuilder();
			out.append('{');
			out.append("mZid=").append(mZid).append(',');
			out.append("mSnuid=").append(mSnuid);
			out.append('}');
			return out.toString();
		}
	}

	/**
	 * One game definition from the "gdefs" object; fields missing from the JSON become "" through
	 * optString, except rating.
	 */
	public class MscGame {
		private static final String KEY_MDT = "mdt";
		private static final String KEY_STOREURL = "isurl";
		private static final String KEY_PLAYURL = "purl";
		private static final String KEY_STATUS = "sts";
		private static final String KEY_LOCALE = "lo";
		private static final String KEY_ICONURL = "iconurl";
		private static final String KEY_SHORTNAME = "sname";
		private static final String KEY_LONGDESC = "longdesc";
		private static final String KEY_RATING = "rat";
		private static final String KEY_DESC = "desc";
		private static final String KEY_SHORTDESC = "sdesc";
		private static final String KEY_NAME = "name";
		private static final String KEY_CLIENTID = "ci";
		private static final String KEY_ANDROIDVERSION = "iosv";
		public String clientID;
		public String android_version;
		public String store_url;
		public String play_url;
		public String status;
		public String mdt;
		public String locale;
		public String icon_url;
		public String short_name;
		public String long_desc;
		public Float rating;
		public String name;
		public String desc;
		public String short_desc;
		public Integer gameID;
		
		public MscGame(String gid, JSONObject details) {
			// The id key must be decimal digits; anything else throws NumberFormatException, which
			// GamesListResponseHandler catches to fail the whole list.
			gameID = Integer.valueOf(gid);
			clientID = details.optString(KEY_CLIENTID);
			name = details.optString(KEY_NAME);
			desc = details.optString(KEY_DESC );
			short_desc = details.optString(KEY_SHORTDESC);
			android_version = details.optString(KEY_ANDROIDVERSION);
			store_url = details.optString(KEY_STOREURL);
			play_url = details.optString(KEY_PLAYURL);
			status = details.optString(KEY_STATUS);
			mdt = details.optString(KEY_MDT);
			locale = details.optString(KEY_LOCALE);
			icon_url = details.optString(KEY_ICONURL);
			short_name = details.optString(KEY_SHORTNAME);
			long_desc = details.optString(KEY_LONGDESC);
			// A missing or empty rating leaves rating null instead of failing the whole game list.
			String ratingValue = details.optString(KEY_RATING);
			// A rating that is not a number, such as "n/a", still throws NumberFormatException
			// from Float.valueOf.
			rating = TextUtils.isEmpty(ratingValue) ? null : Float.valueOf(ratingValue);
		}

	}
	
    /**
     * One suggested friend: its ids, games, per-network mappings, total play count and per-game
     * play history.
     */
    public static class MscSuggestedFriend {
        public String mSnid;
        public String mZid;
        public List<String> mGames;
        public Map<String, MscSNMapping> mMapping;
        public int mPlayCount;
        public String mUserId;
        public String mUserName;
        public Map<String, MscGamePlayHistory> mGamePlayHistory;
        
        public MscSuggestedFriend(String userId, String snid, String zid, String userName, List<String> games, 
                            Map<String, MscSNMapping> mapping, int playCount, Map<String, MscGamePlayHistory> gamePlayHistory) {
        	mUserId = userId;
        	mSnid = snid;
        	mZid = zid;
            mUserName = userName;
            mGames = games;
            mMapping = mapping;
            mPlayCount = playCount;
            mGamePlayHistory = gamePlayHistory;
        }
        
        /**
         * Inside each mapping entry a missing zid or snuid gives null, unlike MscFriend, which
         * stores "". Missing top-level strings also fall back to null.
         */
        public static MscSuggestedFriend fromJSON(String userId, JSONObject data) {
        	Map<String, MscSNMapping> outMappingSN = new HashMap<String, MscSNMapping>();
        	JSONObject mapping = data.optJSONObject("mapping");
    		Iterator<?> snids = mapping.keys();	
    		while( snids.hasNext()) {
    			String snid = (String) snids.next();
    			JSONObject snMap = mapping.optJSONObject(snid);
    			// Every network key in "mapping" becomes one MscSNMapping built from that entry's
    			// "zid" and "snuid".
    			outMappingSN.put(snid, new MscSNMapping( snMap.optString("zid", null), snMap.optString("snuid", null)));
    		}
        	
    		Map<String, MscGamePlayHistory> outGamePlayHistory = new HashMap<String, MscGamePlayHistory>();
        	JSONObject playHistory = data.optJSONObject("playHistory");
            JSONObject gamePlayHistory = playHistory.optJSONObject("gamePlayHistory");
    		Iterator<?> gamePlayHistories = gamePlayHistory.keys();	
    		while (gamePlayHistories.hasNext()) {
    			String gameId = (String) gamePlayHistories.next();
    			outGamePlayHistory.put(gameId, MscGamePlayHistory.fromJSON(gameId, gamePlayHistory.optJSONObject(gameId)));
    		}
            // playCount comes from the "playHistory" object, not from the top level, and defaults
            // to 0.
            int outPlayCount = playHistory.optInt("playCount", 0);
            String outUserName = data.optString("username", null);
            String outSnid = data.optString("snId", null);
            String outZid = data.optString("zid", null);
            // games stays null when the "games" array is absent, since toList returns null for
            // null.
            List<String> outGames = Msc.toList(data.optJSONArray("games"));
        	return new MscSuggestedFriend(userId, outSnid, outZid, outUserName, outGames, outMappingSN, outPlayCount, outGamePlayHistory);
        }
        
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mUserId=").append(mUserId).append(',');
            out.append("mZid=").append(mZid).append(',');   
            out.append("mSnid=").append(mSnid).append(',');
            out.append("mUserName=").append(mUserName).append(',');
            out.append("mGames=").append(mGames).append(',');
            out.append("mMapping=").append(mMapping).append(',');
            out.append("mPlayCount=").append(mPlayCount).append(',');
            out.append("mGamePlayHistory=").append(mGamePlayHistory);
            out.append('}');
            return out.toString();
        }
    }

    /**
     * mUserIdOrdering keeps the server's "order" list, and mFriendsMap holds the details keyed by
     * user id. The two are read separately, so an id in one need not appear in the other.
     */
    public static class MscSuggestedFriends {
    	public List<String> mUserIdOrdering = null;
    	public Map<String, MscSuggestedFriend> mFriendsMap = null;
        
        public MscSuggestedFriends(List<String> userIdOrdering, Map<String, MscSuggestedFriend> friendsMap) {
        	mUserIdOrdering = userIdOrdering;
        	mFriendsMap = friendsMap;
        }
        
        public static MscSuggestedFriends fromJSON(JSONObject data) {
        	// A missing "order" array leaves the ordering null.
        	JSONArray orderJSONArray = data.optJSONArray("order");
        	List<String> orderingList = Msc.toList(orderJSONArray);
        	JSONObject friendsJSONObject = data.optJSONObject("friends");
        	HashMap<String, MscSuggestedFriend> friendsMap = new HashMap<String, MscSuggestedFriend>();
        	// Without a "friends" object the map stays empty, so callers get a non-null map with
        	// no suggestions.
        	if (friendsJSONObject != null) {
    		Iterator<?> userIds = friendsJSONObject.keys();	
    		while (userIds.hasNext()) {
    			String userId = (String) userIds.next();
    			friendsMap.put(userId, MscSuggestedFriend.fromJSON(userId, friendsJSONObject.optJSONObject(userId)));
    		}
        	}
    		MscSuggestedFriends suggestedFriends = new MscSuggestedFriends(orderingList, friendsMap);
    		return suggestedFriends;
        }
        
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mUserIdOrdering=").append(mUserIdOrdering).append(',');
            out.append("mFriendsMap=").append(mFriendsMap).append(',');
            out.append('}');
            return out.toString();
        }
    }

	/**
	 * Win, loss and draw counts plus day and total counts for one game in a suggested friend's
	 * history.
	 */
	public static class MscGamePlayHistory {
        public String mGameId;
        public int mTotal;
        public int mLosses;
        public int mDraws;
        public int mDays;
        public int mWins;
        
        public MscGamePlayHistory(String gameId, int total, int losses, int draws, int days, int wins) {
            mGameId = gameId;
            mTotal = total;
            mLosses = losses;
            mDraws = draws;
            mDays = days;
            mWins = wins;
        }
        
        /**
         * Each counter defaults to 0 when its key is missing or not numeric.
         */
        public static MscGamePlayHistory fromJSON(String gameId, JSONObject data) {
            int total = data.optInt("total", 0);
            int losses = data.optInt("losses", 0);
            int draws = data.optInt("draws", 0);
            int days = data.optInt("days", 0);
            int wins = data.optInt("wins", 0);
            return new MscGamePlayHistory(gameId, total, losses, draws, days, wins);
        }
        
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append('{');
            out.append("mGameId=").append(mGameId).append(',');   
            out.append("mTotal=").append(mTotal).append(',');
            out.append("mLosses=").append(mLosses).append(',');
            out.append("mDraws=").append(mDraws).append(',');
            out.append("mDays=").append(mDays).append(',');
            out.append("mWins=").append(mWins);
            out.append('}');
            return out.toString();
        }
    }
	
	/**
	 * Per-game stats for one zid. Being an inner class, it can only be created through an Msc
	 * instance, as GameStatsResponseHandler does.
	 */
	public class MscGamesStats {
		public String mZid;
		/**
		 * Null when the stats object has no keys; otherwise keyed by game id.
		 */
		public HashMap<String, GameStat> mGameStats;
		
		public class GameStat {
			private static final String KEY_NUMGAMES = "numGames";
			private static final String KEY_STATS = "stats";
			private static final String KEY_LAST_TS = "last_ts";
			private static final String KEY_NUMDAYS = "numDays";
			private static final String KEY_WINS = "wins";
			private static final String KEY_DRAWS = "draws";
			private static final String KEY_LOSSES = "losses";
			public String mLastTS;
			public String mGameID;
			public int mNumGames;
			public int mLosses;
			public int mWins;
			public int mDraws;
			public int mNumDays;
			
			/**
			 * Reads last_ts, then losses, numGames, draws, numDays and wins from the "stats"
			 * object, in that order. A missing key stops reading at that point, so if "draws" is
			 * absent then mDraws, mNumDays and mWins all stay 0 even when present.
			 */
			public GameStat(String gameID, JSONObject stat) {
				mGameID = gameID;
				try {
					mLastTS = stat.getString(KEY_LAST_TS);
					JSONObject scoreStats = stat.getJSONObject(KEY_STATS);
					mLosses = scoreStats.getInt(KEY_LOSSES);
					mNumGames = scoreStats.getInt(KEY_NUMGAMES);
					mDraws = scoreStats.getInt(KEY_DRAWS);
					mNumDays = scoreStats.getInt(KEY_NUMDAYS);
					mWins = scoreStats.getInt(KEY_WINS);
				} catch (JSONException e) {
					Log.e(TAG, "Missing Game element from DAPI JSON response");
				}
			}

			/**
			 * Writes the same nested layout the constructor reads, so a GameStat built from
			 * complete JSON maps back to equivalent keys and values.
			 */
			public JSONObject toJSON() {
				JSONObject gameStatJSON = new JSONObject();
				try {
					gameStatJSON.put(KEY_LAST_TS, mLastTS);
					JSONObject scoreStats = new JSONObject();
					scoreStats.put(KEY_NUMGAMES, mNumGames);
					scoreStats.put(KEY_LOSSES, mLosses);
					scoreStats.put(KEY_DRAWS, mDraws);
					scoreStats.put(KEY_NUMDAYS, mNumDays);
					scoreStats.put(KEY_WINS, mWins);
					gameStatJSON.put(KEY_STATS, scoreStats);
				} catch (JSONException e) {
					Log.e(TAG, "Error constructing JSON");
					gameStatJSON = null;
				}
				return gameStatJSON;
			}
			
			public String toString() {
				JSONObject gameStat = toJSON();
				return gameStat.toString();
			}
		}
		
		/**
		 * Each key of stats is a game id whose value must be an object. The first non-object value
		 * stops the loop, leaving mGameStats holding only the games read before it.
		 */
		public MscGamesStats(String zid, JSONObject stats) {
			mZid = zid;
			Iterator<String> keys = stats.keys();	
			int length = stats.length();
			if ( length > 0 ) {
				mGameStats = new HashMap<String, GameStat>();
				while( keys.hasNext() ) {
					String id = keys.next();
					try {
						// getJSONObject throws for a non-object value, for example a number, and
						// the catch below returns without adding that game.
						JSONObject singleGameStat = stats.getJSONObject(id);
						mGameStats.put( id, new GameStat(id, singleGameStat) );
					} catch ( Exception ex ) { 
						Log.e(TAG, "Error building dapi response", ex);
						return;
					}
				}
			}		
		}
		
		/**
		 * Produces { <gameId> : <GameStat json>, ... } from mGameStats.
		 */
		public JSONObject toJSON() {
			JSONObject gamesStatsJSON = new JSONObject();
			try {
				Set<String> keys = mGameStats.keySet();

				for ( String id : keys) {
					GameStat gss = mGameStats.get(id);
					gamesStatsJSON.put(id, gss.toJSON());
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error constructing JSON");
				gamesStatsJSON = null;
			}
			return gamesStatsJSON;
		}
		
		public String toString() {
			JSONObject gamesStats = toJSON();
			return gamesStats.toString();
		}
	}
	
}
