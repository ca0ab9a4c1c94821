/*
 * Wraps the remote friends API for a signed-in social network. Request methods check their
 * arguments, build a JSON argument object and pass it with an action name to executeDapiCall. That
 * method finds the UserSession for the SNID, builds a DAPIRequest and submits it through
 * ConnectionManager. Replies reach one of two inner adapters: FriendListResponseHandler turns a
 * "list" array into Friend objects, and BooleanResponseHandler reads a boolean. Both forward to
 * the caller's SocialResponseListener, reporting failures with an error code fixed when the
 * adapter was built. FriendsJNIListener passes results to native code as a JSON string along with
 * two stored pointer values.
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
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors are reported in two ways. Bad arguments or a missing session throw
 * InvalidParameterException to the caller straight away. Failures while building the JSON, and
 * failures in the reply, reach the listener's onError instead.
 */
public class Friends {
	private static final String TAG = Friends.class.getSimpleName();
	/**
	 * Created lazily on the first getSharedInstance call and then kept for the life of the
	 * process.
	 */
	private static Friends mFriends = null;
	/**
	 * This context is set from getApplicationContext in getSharedInstance. It is used on every
	 * request to look up the session and to init ConnectionManager.
	 */
	private final Context mContext;

	/**
	 * Action names sent as the action argument of DAPIRequest, one per kind of request.
	 */
	private static final String GET_LIST = "friends.getList";
	private static final String ARE_FRIENDS = "friends.areFriends";
	private static final String GET_ACTIVE_FRIENDS = "friends.getActiveFriends";
	private static final String GET_MUTUAL_FRIENDS = "friends.getMutualFriends";
	private static final String GET_ACTIVE_FRIENDS_OF_FRIENDS = "friends.getActiveFriendsOfFriends";
	private static final String GET_NON_NEIGHBOR_FRIENDS = "friends.getNonNeighborFriends";

	/**
	 * Keys of the JSON argument object; each request method puts only the keys its action uses.
	 */
	private static final String PARAM_ALL_FRIENDS = "allFriends";
	private static final String PARAM_FILTER_FRIENDS = "filterFriends";
	private static final String PARAM_FILTER_NEIGHBORS = "filterNeighbors";
	private static final String PARAM_FORCE_REFRESH = "forceRefresh";
	private static final String PARAM_FRIEND_ZID = "friendZid";
	private static final String PARAM_FIRST_NAME = "firstName";
	private static final String PARAM_INCLUDE_PENDING = "includePending";
	private static final String PARAM_LAST_NAME = "lastName";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_MUTUAL_FRIENDS_THRESHOLD = "mutualFriendsThreshold";
	private static final String PARAM_OPT_IN_CHECK_ON = "optInCheckOn";
	private static final String PARAM_SNID = "snid";
	private static final String PARAM_WITH_INFO = "withInfo";

	/**
	 * Private, so instances come only from getSharedInstance.
	 */
	private Friends(Context context) {
		mContext = context;
	}

	/**
	 * Returns a singleton instance of the API object.
	 */
	public static synchronized Friends getSharedInstance(final Context context) {
		// The method is synchronized, so two threads cannot both see null and each create an
		// instance. Later callers get the first instance, and their own context argument is
		// ignored.
		if (mFriends == null) {
			// Hold the application context rather than the caller's context
			mFriends = new Friends(context.getApplicationContext());
		}

		return mFriends;
	}

	/**
	 * General method for executing all DAPI calls, requires that a UserSession is found for the specified SNID
	 *
	 */
	private void executeDapiCall(final SNID snid, final String action, final JSONObject argumentList,
		final ResponseListener<DAPIResponse> listener) throws InvalidParameterException, IllegalStateException {
		// First retrieve the UserSession for the current SNID
		final UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);

		// A missing session throws instead of calling the listener. Any request method can
		// therefore throw here even when its own argument checks passed, and no request is sent.
		if (userSession == null) {
			throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
		}

		Log.d(TAG, argumentList.toString());
		Log.d(TAG, action);

		// The argument object is serialized to a string here. The session supplies the app id,
		// token and user, and the listener given here receives the reply.
		final DAPIRequest request = new DAPIRequest("https://api.social-games.example/", action,
			argumentList.toString(), userSession.mAppId,
			snid, userSession.getDapiToken(), userSession.getDapiUser(),
			listener);

		// Make sure ConnectionManager is initialized before executing the request
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	/**
	 * Requests the full friend list with per-friend info. The reply goes through
	 * FriendListResponseHandler, which reports failures with STATUS_GET_FRIENDS_FAILED.
	 */
	public void getList(final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}

		JSONObject argList = new JSONObject();

		try {
			argList.put(PARAM_WITH_INFO, true);
			argList.put(PARAM_SNID, snid);
			argList.put(PARAM_WITH_INFO, true);

			executeDapiCall(snid, GET_LIST, argList, new FriendListResponseHandler(listener, SocialUtil.STATUS_GET_FRIENDS_FAILED) {});
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getFriendsRequest", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	/**
	 * Convenience method to only get actual friends and not pending friend requests
	 * @see #areFriends(SNID, String, boolean, SocialResponseListener)
	 * @throws InvalidParameterException
	 */
	public void areFriends(final SNID snid, final String friendZid, final SocialResponseListener<Boolean> listener) throws InvalidParameterException {
		// includePending is false, so a pending request does not count as a friendship.
		areFriends(snid, friendZid, false, listener);
	}

	public void areFriends(final SNID snid, final String friendZid,
	                       final boolean includePending,
	                       final SocialResponseListener<Boolean> listener) throws InvalidParameterException {
		// TextUtils.isEmpty is true for both null and "". Either one throws before any request is
		// built.
		if (TextUtils.isEmpty(friendZid)) {
			throw new InvalidParameterException("Must supply a non-empty zid to areFriends: friendZid was " + friendZid);
		}
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}

		JSONObject argList = new JSONObject();

		try {
			argList.put(PARAM_FRIEND_ZID, friendZid);
			argList.put(PARAM_INCLUDE_PENDING, includePending);
			argList.put(PARAM_SNID, snid.toString());

			// BooleanResponseHandler sends the reply's boolean to the listener and reports any
			// failure with code 418.
			executeDapiCall(snid, ARE_FRIENDS, argList, new BooleanResponseHandler(listener, 418));
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create areFriendsRequest", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	public void getMutualFriends(final SNID snid, final String friendZid, final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

		// Only friendZid is checked here; the reply goes through FriendListResponseHandler with
		// failure code 418.
		if (TextUtils.isEmpty(friendZid)) {
			throw new InvalidParameterException("Must supply two non-empty zids to areFriends zid2 was " + friendZid);
		}

		JSONObject argList = new JSONObject();

		try {
			argList.put(PARAM_FRIEND_ZID, friendZid);
			argList.put(PARAM_SNID, snid.toString());
			argList.put(PARAM_WITH_INFO, true);

			executeDapiCall(snid, GET_MUTUAL_FRIENDS, argList, new FriendListResponseHandler(listener, 418));
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getMutualFriendsRequest", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	/**
	 * Attempts to get a list of friends who play the same game as the user
	 * @param snid 	SNID
	 * @param listener Feedback response listener
	 * @throws InvalidParameterException if listener is null
	 * @see #getActiveFriends(SNID, boolean, boolean, SocialResponseListener)
	 */
	public void getActiveFriends(final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		// Default filterNeighbors and checkOptIn values to false.
		getActiveFriends(snid, false, false, listener);
	}

	/**
	 * Attempts to get a list of friends who play the same game
	 * @param snid      SNID
	 * @param filterNeighbors Filter from the result set all friends who are already neighbors in this session/app, default is false
	 * @param checkOptIn Friends must be opted in to be returned in the result set, default is false
	 * @param listener  Feedback response listener
	 * @throws InvalidParameterException if listener is null
	 */
	public void getActiveFriends(final SNID snid, final boolean filterNeighbors, final boolean checkOptIn,
		final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}

		JSONObject argList = new JSONObject();
		
		try {
			// Both flags are always sent, so a false value reaches the server explicitly rather
			// than being left out.
			argList.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
			argList.put(PARAM_OPT_IN_CHECK_ON, checkOptIn);
			argList.put(PARAM_SNID, snid.toString());
			argList.put(PARAM_WITH_INFO, true);

			executeDapiCall(snid, GET_ACTIVE_FRIENDS, argList, new FriendListResponseHandler(listener, 418));
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getActiveFriendsRequest", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	public void getActiveFriendsOfFriends(final SNID snid,
		final int limit,
	    final boolean filterNeighbors,
		final int mutualFriendsThreshold,
	    final boolean filterFriends,
		final boolean allFriends,
		final boolean forceRefresh,
	    final SocialResponseListener<ArrayList<Friend>> listener) {
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}

		// limit must be at least 1. For example, limit 0 or -5 throws, while limit 1 builds a
		// request.
		if (limit <= 0) {
			throw new InvalidParameterException("getActiveFriendsOfFriends - Must pass a non-zero limit");
		}

		try {
			JSONObject argList = new JSONObject();
			argList.put(PARAM_SNID, snid);
			argList.put(PARAM_LIMIT, limit);
			argList.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
			argList.put(PARAM_FILTER_FRIENDS, filterFriends);
			argList.put(PARAM_FORCE_REFRESH, forceRefresh);
			argList.put(PARAM_ALL_FRIENDS, allFriends);
			argList.put(PARAM_WITH_INFO, true);

			// The threshold key is sent only for values above zero. With 0 or a negative value the
			// key is left out of the request.
			if (mutualFriendsThreshold > 0) {
				argList.put(PARAM_MUTUAL_FRIENDS_THRESHOLD, mutualFriendsThreshold);
			}

			// Failures of this action reach the listener with code 415.
			executeDapiCall(snid, GET_ACTIVE_FRIENDS_OF_FRIENDS, argList, new FriendListResponseHandler(listener, 415));
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create addNeighborsRequest", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	public void getNonNeighborFriends(final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}

		JSONObject argList = new JSONObject();

		try {
			argList.put(PARAM_WITH_INFO, true);
			argList.put(PARAM_SNID, snid.toString());

			// Failures of this action reach the listener with code 416.
			executeDapiCall(snid, GET_NON_NEIGHBOR_FRIENDS, argList, new FriendListResponseHandler(listener, 416));
		} catch (JSONException ex) {
			Log.e(TAG, "Unable to create getNonNeighborFriends", ex);
			listener.onError(SocialUtil.STATUS_ERROR, ex.getMessage());
		}
	}

	/**
	 * Adapts a DAPIResponse carrying {"list":[...]} into an ArrayList of Friend for the caller's
	 * listener. Every failure path calls onError with mErrorCode.
	 */
	private class FriendListResponseHandler implements ResponseListener<DAPIResponse> {
		/**
		 * Replaces any transport error code, so callers always see the code chosen by the request
		 * method.
		 */
		private final int mErrorCode;
		private final SocialResponseListener<ArrayList<Friend>> mListener;

		public FriendListResponseHandler(final SocialResponseListener<ArrayList<Friend>> listener, final int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
			// A reply counts as a success only when content is non-null and isSuccess is true.
			// Anything else falls through to the final else branch.
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);

				final JSONObject responseObject;

				try {
					responseObject = content.getDataJSONObject();
				} catch (JSONException ex) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Friends request failed");
					return;
				}

				// A response without a "list" key is an error. A present but empty array is
				// handled below as a success.
				if (responseObject == null || responseObject.has("list") == false) {
					// No usable list in the response
					Log.w(TAG, "DAPI Friends  call request failed: ");
					mListener.onError(mErrorCode, "Friends request failed - object null or no list object");
				} else {
					// We succeeded in getting a proper response from DAPI
					final JSONArray responseData;
					try {
						responseData = responseObject.getJSONArray("list");
					} catch (JSONException ex) {
						Log.e(TAG, "Missing data element from DAPI response");
						mListener.onError(mErrorCode, "Friends request failed");
						return;
					}
					final int length = responseData.length();
					// result stays null when the array is empty. For example, a reply with
					// "list":[] calls onRequestComplete(null) rather than passing an empty list.
					ArrayList<Friend> result = null;
					if (length > 0) {
						// We know the size we'll need, so we can save on allocation here
						result = new ArrayList<Friend>(length);

						for (int i = 0; i < length ; i++) {
							try {
								// Each entry is read as a string and parsed again into a
								// JSONObject. "zid" is required because getString throws when it
								// is missing. The other fields use optString, which yields "" when
								// missing, so firstName "Ann" with no lastName gives the name "Ann
								// ".
								final JSONObject friend = new JSONObject(responseData.getString(i));
								result.add(new Friend(friend.getString("zid"), friend.optString("snUid"),
									friend.optString("firstName") + " " + friend.optString("lastName"), friend));
							} catch (Exception e) {
								Log.e(TAG, "Error building dapi response", e);
								mListener.onError(mErrorCode, "Friends request failed");
								return;
							}
						}
					}

					// Guard against exceptions thrown by the listener
					try {
						mListener.onRequestComplete(result);
					} catch (Exception ex) {
						Log.e(TAG, "Error notifying listener of the response", ex);
					}
				}
			} else {
				Log.e(TAG, "DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Friends request failed - content null or result is failure");
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			// The incoming errorCode is not used; only the message is passed on, paired with
			// mErrorCode.
			Log.e(TAG, "Error Connecting to DAPI in Social Graph");
			// Guard against exceptions thrown by the listener
			try {
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of getFriend response", ex);
			}
		}
	}

	/**
	 * Adapts a DAPIResponse whose data is a boolean for callers such as areFriends.
	 */
	private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialResponseListener<Boolean> mListener;
		private final int mErrorCode;

		public BooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
			mListener = listener;
			mErrorCode = errorCode;
		}

		@Override
		public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
				// Stays false if getDataBoolean throws. In that case the exception is only logged,
				// and the listener still gets onRequestComplete(false) as a success.
				boolean result = false;

				try {
					result = content.getDataBoolean();
				} catch (Exception ex) {
					Log.e(TAG, "Failed to retrieve result");
				}

				// Guard against exceptions thrown by the listener
				try {
					mListener.onRequestComplete(result);
				} catch (Exception ex) {
					// If onRequestComplete throws, the listener is also sent onError. One reply
					// can therefore reach both callbacks.
					Log.e(TAG, "Error notifying listener of getFriend response", ex);
					mListener.onError(mErrorCode, "Friends request failed");
				}
			} else {
				Log.e(TAG, "DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "Friends request failed");
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage, DAPIResponse content) {
			// A transport error may arrive with no parsed body, so the body message is optional.
			final String contentMsg = content != null ? content.getMsg() : "";
			// The code, the message and the body message are joined with no separator in this log
			// line.
			Log.e(TAG, "Error Connecting to DAPI in Social Graph" + errorCode + errorMessage + contentMsg);
			// Guard against exceptions thrown by the listener
			try {
				// With null content, contentMsg is "", so the listener receives only errorMessage.
				mListener.onError(mErrorCode, errorMessage + contentMsg);
			} catch (Exception ex) {
				Log.e(TAG, "Error notifying listener of the response", ex);
				// This second call is outside any try. If it throws too, the exception leaves this
				// callback.
				mListener.onError(mErrorCode, "Friends request failed");
			}
		}
	}

	/**
	 * Sends results to native code through notifyOnComplete. Both pointer fields start at 0 and
	 * are passed unchanged on every call.
	 */
	private static class FriendsJNIListener<T> implements SocialResponseListener<T> {
		private long mCallbackFunctionPointer = 0;
		private long mCallbackContextPointer = 0;

		/**
		 * Declared native, so its body lives outside Java. Success is signaled with errorCode 0
		 * and a null errorMsg.
		 */
		public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String result, int errorCode, String errorMsg);

		@Override
		public void onRequestComplete(T result) {
			if (result != null) {
				String responseStr = null;
				// Only ArrayList results are turned into a JSON array string. Any other non-null
				// result, such as a Boolean, is sent as a null string with code 0.
				if (result instanceof ArrayList) {
					ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) result;
					JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);
					responseStr = jsonResponseArray.toString();
				}
				notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, responseStr, 0, null);
			} else {
				// Null response: notify completion without a result
				notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			// For errors, no result string is sent; the listener's code and message are forwarded
			// as given.
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMessage);
		}
	}
}
