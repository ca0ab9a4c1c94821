package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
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
 * This class allows developers to make Zid API calls in their game
 */
public class Zids extends DAPIClient {

	/**
	 * Meldelix Ids Constants for DAPI calls and responses
	 */
	public static final String GET_USER_MAPPINGS = "zids.map";

	//Constants for call parameters
	public static final String KEY_FROM_NETWORK = "fromNetwork";
	public static final String KEY_UIDS = "uids";

	//Constants for response parsing
	public static final String RESPONSE_DATA = "data";
	public static final String RESPONSE_MSG = "msg";
	public static final String RESPONSE_RESULT = "result";

	/**
	 * Log tag; with the class name it is "Zids".
	 */
	private static final String TAG = Zids.class.getSimpleName();
	/**
	 * Shared instance. It is set once and never replaced, so a later getSharedInstance call with a
	 * different appId or url gets the first instance unchanged.
	 */
	private static Zids mZids = null;

	/**
	 * Constructor for initializing Zids
	 * @param ctx
	 * @param appId
	 */
	private Zids(Context ctx, String appId) {
		super(ctx);
		setAppId(appId);
	}

	/**
	 * Constructor for initializing Zids
	 * @param ctx
	 * @param url
	 * @param appId
	 */
	private Zids(Context ctx, String url, String appId){
		super(ctx);
		setUrl(url);
		setAppId(appId);
	}

	/**
	 * Zids is a singleton class, use this method to get an instance of it
	 * @param appId
	 * @return Zids
	 */
	public synchronized static Zids getSharedInstance(Context context, String appId) {
		if ( mZids == null ) {
			// The application context is kept instead of the caller's, so the shared instance does
			// not hold on to an Activity.
			mZids = new Zids(context.getApplicationContext(), appId);
		}
		return mZids;
	}

	/**
	 * Zids is a singleton class, use this method to get an instance of it
	 * @param appId
	 * @return Zids
	 */
	public synchronized static Zids getSharedInstance(Context context, String url, String appId) {
		if ( mZids == null ) {
			// When the instance already exists, url and appId are ignored, whichever overload
			// created it.
			mZids = new Zids(context.getApplicationContext(), url, appId);
		}
		return mZids;
	}

	/**
	 * Invoke private mapping for DAPI "Get UserMappings" call
	 * @param fromSnid - which snid you want to map to zid
	 * @param snUids - the social network uIds in array of strings format
	 * @param listener - callback for responses "onRequestComplete", "onError"
	 */
	private void map(final SocialUtil.SNID fromSnid, final String [] snUids, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener ) {
		// Wraps the strings in a JSONArray so both overloads go through the same checks and
		// request path.
		final JSONArray uids = new JSONArray(Arrays.asList(snUids));
		map(fromSnid, uids, listener);
	}

	/**
	 * Invoke private mapping for DAPI "Get UserMappings" call
	 * @param fromSnid - which snid you want to map to zid
	 * @param snUids - the social network uIds in jsonArray format
	 * @param listener - callback for responses "onRequestComplete", "onError"
	 * @throws InvalidParameterException
	 */
	public void map(final SocialUtil.SNID fromSnid, final JSONArray snUids, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

		// An empty array is rejected, not sent, so the listener never gets an empty result for an
		// empty request.
		if ( snUids == null || snUids.length() == 0 ) {
			throw new InvalidParameterException("Need valid snUids to get zids");
		}
		if( listener == null ){
			throw new InvalidParameterException("Need a listener for callback with the mapped zids");
		}

		JSONObject params = new JSONObject();
		try {
			// fromSnid is not checked for null; a null value fails here with a
			// NullPointerException, not the InvalidParameterException thrown above.
			params.put(KEY_FROM_NETWORK, fromSnid.toString());
			params.put(KEY_UIDS, snUids);
			Log.e(TAG, " params: " + params.toString(2));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// After this error report, execution still goes on to getMappings with the partly
			// built params.
			listener.onError(418, "Error creating getUserMappings calls " + e.getMessage());
		}
		getMappings(fromSnid, params, listener);
	}

	private void getMappings(final SocialUtil.SNID fromSnid, final JSONObject params, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {

		try{
			// The true argument and the GET_USER_MAPPINGS name are passed unchanged to
			// DAPIClient.call.
			this.call(GET_USER_MAPPINGS, params.toString(), true, new ResponseListener<DAPIResponse>(){
				@Override
				public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
					if (content != null && content.isSuccess()) {
						Log.d(TAG, "onsuccessgetmapping, responseCode: " + responseCode);
						Log.d(TAG, "onsuccessgetmapping, content: " + content);

						JSONObject responseData;
						try{
							// parse response json
							responseData = new JSONObject(content.getData());
						} catch (JSONException e) {
							Log.e(TAG, "Failed to parse JSON data", e);
							listener.onError(418, "Failed to parse JSON data" + e.getMessage());
							return;
						}

						//iterate over the returned friends, pairing each zid with the social network uid
						final ArrayList<Friend> result = new ArrayList<Friend>();
						// The response data is an object whose keys are per user; each value maps
						// network names to that user's ids on those networks.
						Iterator<String> zidsIterator = responseData.keys();
						while (zidsIterator.hasNext()) {
							try{
								String zid = zidsIterator.next();
								JSONObject friendProfile = responseData.getJSONObject(zid);
								Iterator<String> it = friendProfile.keys();
								String zidFromServer =  null;
								String snUid = null;
								while(it.hasNext()) {
									String snId = it.next();
									// The Meldelix entry fills the zid; any other network entry fills
									// snUid. If more than one non-Meldelix entry is present, the last
									// one read wins.
									if (snId.equals(SocialUtil.SNID.Meldelix.toString())) {
										zidFromServer = friendProfile.getString(snId);
									} else {
										snUid = friendProfile.getString(snId);
									}
								}
								// If either id is missing, that field of the Friend is null; the
								// entry is still added.
								result.add(new Friend(zidFromServer, snUid));

							} catch (JSONException e) {
								Log.e(TAG, "Error building getUserMapping response", e);
								listener.onError(418, "Error building getUserMapping response" + e.getMessage());
								// One bad entry stops the whole mapping: the listener gets onError
								// and no partial result.
								return;
							}
						}
						//declare completed
						try{
							listener.onRequestComplete(result);
						}catch (Exception e) {
							Log.e(TAG, "Error processing getUserMapping request", e);
						}
					} else {
						String msg = content != null ? content.getMsg() : null;
						Log.e(TAG, "DAPI usermappings call request failed: " + msg);
						listener.onError(418, "DAPI usermappings call request failed: " + msg);
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage, final DAPIResponse content) {
					Log.d(TAG, "onErrorgetmapping, errorCode: " + errorCode + ", errorMessage: " + errorMessage + ", content: " + content);
					try{
						// Transport errors are reported with code 1, not errorCode; the original
						// code only appears in the log line above.
						listener.onError(1, errorMessage);
					}catch (Exception e) {
						Log.e(TAG, "Error notifying listener of getFriend response", e);
					}
				}

			});
		} catch( Exception e) {
			Log.e(TAG, e.getMessage());
			// Exceptions thrown while setting up the call are reported to the listener with code
			// 420.
			listener.onError(SocialUtil.STATUS_USER_MAPPING_FAILED, e.getMessage());
		}
	}

	/**
	 * Passes results to native code through notifyOnComplete, together with the two stored pointer
	 * values.
	 */
	private static class ZidsJNIListener<T> implements SocialUtil.SocialResponseListener<T>{

		private long mCallbackFunctionPointer = 0;
        private long mCallbackContextPointer = 0;

        @Override
        public void onRequestComplete(T response) {
            if (response != null) {
               String responseStr = null;
               // Only an ArrayList response is turned into JSON; any other non-null type is sent
               // as a null response string with error code 0.
               if(response instanceof ArrayList<?>){
            	   ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) response;
            	   JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);
            	   responseStr = jsonResponseArray.toString();
               }
               notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, responseStr, 0, null);
            } else {
                notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
            }
        }

        @Override
        public void onError(int errorCodes, String errorMessage) {
            // Error codes pass through as given; on success the code sent is always 0.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCodes, errorMessage);
        }

        public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String response, int errorCode, String errorMessage);

    };

}
