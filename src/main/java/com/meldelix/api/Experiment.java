/*
 * An enum singleton sends experiment lookups and goal logs to a remote DAPI service through one
 * shared client, and passes each parsed result to a caller's handler. One of the init overloads
 * must run with a non-null context first; until then every public call answers its handler at once
 * with a default (0, null or false) and sends nothing. Each call builds an ExperimentModel,
 * serializes it with Gson as the params string and sends it through ExperimentDapiClient.call. The
 * response listener then strips bracket characters from the data and converts what is left.
 * Integer lookups share the private get, and string lookups share getString.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.apache.http.Header;
import org.json.JSONException;

public enum Experiment {
	/**
	 * The single instance holds the client and the init flag, so every caller shares one
	 * configuration.
	 */
	INSTANCE;
	
	private static final String LOG_TAG = "Experiment";
	
	/**
	 * Sent as the clientId field in every request payload built here.
	 */
	private static final String CLIENT_ID = "3";
		
	/**
	 * DAPI method names, passed as the method argument of the client's call.
	 */
	private static final String EXPERIMENT_GET = "Experiment.get";
	private static final String EXPERIMENT_EXISTS = "Experiment.exists";
	private static final String EXPERIMENT_GETMETA = "Experiment.getMetadata";
	private static final String EXPERIMENT_GETDATE = "Experiment.getDate";
	private static final String EXPERIMENT_LOGGOAL = "Experiment.logGoal";
	private static final String EXPERIMENT_LOGANDGET = "Experiment.logAndGet";
		
	/**
	 * getDate sends the constant's name as the "type" field, for example "LAST_CHANGE".
	 */
	public enum DateType {
		TARGET,
		START,
		LAST_CHANGE
	}
	
	/**
	 * Each request answers its handler at most once, either with the parsed result or with the
	 * method's default.
	 */
	public interface ExperimentHandler<Response> {
		public void onResponse(Response response);
	}
		
	/**
	 * Created by the first successful init; later init calls reconfigure this same client instead
	 * of replacing it.
	 */
	private ExperimentDapiClient mClient;
	
	/**
	 * Set by either init when the context is non-null and never cleared, so a later failed init
	 * leaves an earlier setup in use.
	 */
	private boolean mIsInitialized = false;
	
	/**
	 * Adds a legacy mode to the base client, where requests are built from stored app credentials
	 * instead of going through super.call.
	 */
	private class ExperimentDapiClient extends DAPIClient {
		
		private String mLegacyAppId = null;
		private SNID mLegacySnId = null;
		private String mLegacyZid = null;
		private String mLegacyAppSecret = null;
		private String mLegacyUserId = null;
		private String mLegacySessionToken = null;		
		/**
		 * mIsLegacy picks the request path; mIsLegacyAppAuth picks app-secret auth over user
		 * session-token auth within legacy mode.
		 */
		private boolean mIsLegacy;
		private boolean mIsLegacyAppAuth;
		
		public ExperimentDapiClient(Context context, SNID snId) {
			super(context, snId);
			mIsLegacy = false;
		}
		
		public ExperimentDapiClient(Context context, String appId, SNID snId, String zid, String appSecret) {
			super(context, snId);
			mIsLegacy = true;
			mIsLegacyAppAuth = true;
			mLegacyAppId = appId;
			mLegacySnId = snId;
			mLegacyZid = zid;
			mLegacyAppSecret = appSecret;
		}
		
		public ExperimentDapiClient(Context context, String appId, SNID snId, String zid, String userId, String sessionToken) {
			super(context, snId);
			mIsLegacy = true;
			mIsLegacyAppAuth = false;
			mLegacyAppId = appId;
			mLegacySnId = snId;
			mLegacyZid = zid;
			mLegacyUserId = userId;
			mLegacySessionToken = sessionToken;
		}
		
		/**
		 * Overwrites all six legacy fields together; the deprecated init passes null for the user
		 * id and session token.
		 */
		public void setLegacyElements(String appId, SNID snId, String zid, String appSecret, String userId, String sessionToken) {
			mLegacyAppId = appId;
			mLegacySnId = snId;
			mLegacyZid = zid;
			mLegacyAppSecret = appSecret;
			mLegacyUserId = userId;
			mLegacySessionToken = sessionToken;
		}
		
		public void setIsLegacy(boolean isLegacy) {
			mIsLegacy = isLegacy;
		}
		
		public void setIsLegacyAppAuth(boolean isLegacyAppAuth) {
			mIsLegacyAppAuth = isLegacyAppAuth;
		}
		
		@Override
		public void call(String method, String params, ResponseListener<DAPIResponse> listener) {
			// In legacy mode the request is built here with the base client's URL and queued
			// directly.
			if (mIsLegacy) {
				DAPIRequest request;
				if (mIsLegacyAppAuth) {
					// App-level auth: the app id, network id and app secret sign the request.
					request = new DAPIRequest(getUrl(), method, params, mLegacyAppId, mLegacySnId, mLegacyAppSecret, listener);
				} else {
					// User-level auth: the session token and user id take the place of the app
					// secret.
					request = new DAPIRequest(getUrl(), method, params, mLegacyAppId, mLegacySnId, mLegacySessionToken, mLegacyUserId, listener);
				}
				addRequestToQueue(request);
			} else {
				super.call(method, params, listener);
			}	
		}

		public String getZid() {
			// A stored legacy zid takes precedence. Otherwise the zid comes from the current user
			// session, and the result is null when neither exists. The non-legacy init does not
			// clear mLegacyZid, so a zid from an earlier legacy init is still returned after it.
			if (mLegacyZid == null) {
				UserSession session = getUserSession();
				if (session != null) {
					return session.mZid;
				}
			}

			return mLegacyZid;
		}
	}
	
	/**
	 * Gson payload for every request; the SerializedName values are the JSON keys. Fields a
	 * constructor leaves null are omitted by Gson's default settings, so each constructor defines
	 * a payload shape.
	 */
	public class ExperimentModel {

		@SerializedName("clientId")
		private final String mClientId;

		@SerializedName("zid")
		private String mZid;

		@SerializedName("experimentName")
		private final String mName;

		@SerializedName("experimentVer")
		private String mVersion;

		@SerializedName("goal")
		private String mGoal;

		@SerializedName("value")
		private String mValue;

		@SerializedName("type")
		private String mType;

		/**
		 * Shape for per-user lookups (get, logAndGet, exists): client id, zid and experiment name.
		 */
		public ExperimentModel(String clientId, String zid, String name) {
			mClientId = clientId;
			mZid = zid;
			mName = name;
		}
		
		/**
		 * Shape for logGoal, which adds the goal name and value to the per-user fields.
		 */
		public ExperimentModel(String clientId, String zid, String name, String goal, String value) {
			mClientId = clientId;
			mZid = zid;
			mName = name;
			mGoal = goal;
			mValue = value;
		}

		/**
		 * Shape without a zid, used by getString when no date type is given.
		 */
		public ExperimentModel(String clientId, String name) {
			mClientId = clientId;
			mName = name;
		}
		
		public ExperimentModel(String clientId, String name, DateType type) {
			mClientId = clientId;
			mName = name;
			// type must be non-null here; getString picks the other constructor when it is null.
			mType = type.toString();
		}

		// optional
		public void setExperimentVersion(String version) {
			mVersion = version;
		}

		public String getClientId() {
			return mClientId;
		}

		public String getZid() {
			return mZid;
		}

		public String getName() {
			return mName;
		}

		public String getVersion() {
			return mVersion;
		}

		public String getGoal() {
			return mGoal;
		}

		public String getValue() {
			return mValue;
		}
				
		public String getType() {
			return mType;
		}
	}
	
	
	/**
	 * The application context is stored so the long-lived singleton does not hold on to an
	 * Activity.
	 */
	public void init(Context context, SNID snidSetting) { 
		if (context != null) {
			if (mClient == null) {
				mClient = new ExperimentDapiClient(context.getApplicationContext(), snidSetting);
			} else {
				// Switches an existing client back to the non-legacy path; the legacy fields stay
				// set but go unused by call.
				mClient.setSocialNetworkId(snidSetting);
				mClient.setIsLegacy(false);
			}
			mIsInitialized = true;
		} else {
			Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
		}
	}
	
	/**
	 * Legacy setup using app-secret authentication and a fixed zid.
	 */
	@Deprecated
	public void init(Context context, String applicationId, SNID snidSetting, String zid, String appSecret) {
		if (context != null) {
			if (mClient == null) {
				mClient = new ExperimentDapiClient(context.getApplicationContext(), applicationId, snidSetting, zid, appSecret);
			} else {
				// Clears any user id and session token left from earlier legacy setup.
				mClient.setLegacyElements(applicationId, snidSetting, zid, appSecret, null, null);
				mClient.setIsLegacy(true);
				mClient.setIsLegacyAppAuth(true);
			}
			mIsInitialized = true;
		} else {
			Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
		}
	}

	/**
	 * Shared by the public get and logAndGet, which differ only in the DAPI method name.
	 */
	private void get(String experimentMethod, String experiment, int version,
			final ExperimentHandler<Integer> expListener) {
		
		if (mIsInitialized) {
			ExperimentModel exp = new ExperimentModel(CLIENT_ID, mClient.getZid(),
					experiment);

			// Zero or a negative version leaves experimentVer null, so the field is omitted and no
			// version is sent.
			if (version > 0) {
				exp.setExperimentVersion(String.valueOf(version));
			}

			String params = new Gson().toJson(exp);
			try {
				mClient.call(experimentMethod, params,
						new ResponseListener<DAPIResponse>() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									DAPIResponse resp) {

								if (resp.isSuccess() && resp.getData() != null) {
									// The character class removes every '[', ']', '"' and ',' in
									// the data, so data ["2"] becomes 2 and the handler receives
									// 2.
									String pattern = "[\\[\",\"\\]]";
									String response = resp.getData().replaceAll(pattern, "");

									try {
										expListener.onResponse(Integer.parseInt(response));
									} catch (NumberFormatException e) {
										Log.w(LOG_TAG, "Variant returned, not a number: ", e);
										expListener.onResponse(0);
									}

									Log.i(LOG_TAG, "Variant operation success: " + statusCode
											+ ", " + resp.getData());
								} else {
									expListener.onResponse(0);
									Log.w(LOG_TAG,
											"DAPI failure or content empty - msg: " + resp.getMsg()
													+ ", data: " + resp.getData());
								}
							}

							@Override
							public void onError(int statusCode, String errString,
									DAPIResponse resp) {
								Log.w(LOG_TAG, "Variant operation error: " + statusCode + ", "
										+ errString);

								expListener.onResponse(0);
							}

						});
			} catch (Exception e) {
				// An exception thrown while sending is only logged; the handler gets no answer on
				// this path.
				Log.e(LOG_TAG, "Exception on variant operation: ", e);
			}
		} else {
			// Not initialized, so 0 is returned without a request.
			expListener.onResponse(0);
		}
	}
	
	/**
	 * Returns the raw string result for metadata and date queries, with null as the default for
	 * failure or no init.
	 */
	private void getString(final String experimentMethod, String experiment, DateType type, final ExperimentHandler<String> expListener) {
		if (mIsInitialized) {
			ExperimentModel exp;
			
			// A null type selects the constructor without a type field, so the payload has no
			// "type" key.
			if (type != null) {
				exp = new ExperimentModel(CLIENT_ID, experiment, type);
			} else {
				exp = new ExperimentModel(CLIENT_ID, experiment);
			}
			
			String params = new Gson().toJson(exp);		
			try {
				mClient.call(experimentMethod, params, new ResponseListener<DAPIResponse>() {
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, DAPIResponse resp) {
	                	
	                	if ((resp.isSuccess()) && (resp.getData() != null)) { 
	                		String response = resp.getData();
	                		try {
	                			// A JSON array such as ["v"] carries the value as its first element.
	                			if (resp.getDataJSONArray() != null) {
	                				// optString gives an empty string when the array has no first
	                				// element.
	                				response = resp.getDataJSONArray().optString(0);
	                			}
	                		} catch (JSONException e) {
	                			Log.w(LOG_TAG, "String request operation (" + experimentMethod + ") data not read: ", e);
	                		}
	                		
	                		expListener.onResponse(response);
	                		  	                		
	                		Log.i(LOG_TAG, "String request operation (" + experimentMethod + ") success: " + statusCode + ", " + resp.getData());
	                	} else {
	                		// An unsuccessful response or missing data gives null.
	                		expListener.onResponse(null);
	                    	Log.w(LOG_TAG, "DAPI failure (" + experimentMethod + ") or content empty - msg: " + resp.getMsg() + ", data: " + resp.getData());
	                	}
	                }
	                
	                @Override
	                public void onError(int statusCode, String errString, DAPIResponse resp) {	
	                	Log.w(LOG_TAG, "String request operation (" + experimentMethod + ") error: " + statusCode + ", " + errString);
	                	
	                	expListener.onResponse(null);
	                }	              
	            });
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception on String request operation (" + experimentMethod + "): ", e);
			}
		} else {
			// Not initialized, so null is returned without a request.
			expListener.onResponse(null);
		}
	}
	
	public void exists(String experiment, final ExperimentHandler<Boolean> expListener) {
		if (mIsInitialized) {
			ExperimentModel exp = new ExperimentModel(CLIENT_ID, mClient.getZid(), experiment);
			String params = new Gson().toJson(exp);		
			try {
				mClient.call(EXPERIMENT_EXISTS, params, new ResponseListener<DAPIResponse>() {
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, DAPIResponse resp) {
	                	if ((resp.isSuccess()) && (resp.getData() != null)) {                		
	                		// Only brackets are removed here, so data [true] becomes true;
	                		// Boolean.valueOf yields true only for "true" ignoring case, and any
	                		// other text yields false.
	                		String response = resp.getData().replace("[", "").replace("]", "");
	                		
	                		expListener.onResponse(Boolean.valueOf(response));
	                		
	                		Log.i(LOG_TAG, "Exists operation success: " + statusCode + ", " + resp.getData());
	                	} else {
	                		Log.w(LOG_TAG, "Exists operation DAPI failure or content empty - msg: " + resp.getMsg() + ", data: " + resp.getData());
	                		
	                		// An unsuccessful response or missing data counts as false.
	                		expListener.onResponse(false);
	                	}
	                }
	                
	                @Override
	                public void onError(int statusCode, String errString, DAPIResponse resp) {                
	                	Log.w(LOG_TAG, "Exists operation error: " + statusCode + ", " + errString);
	                	
	                	expListener.onResponse(false);
	                }	                
	            });
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception on exists operation: ", e);
			}
		} else {
			// Not initialized, so false is returned without a request.
			expListener.onResponse(false);
		}
	}
	
	/**
	 * Passes a null type, so the payload carries only the client id and experiment name.
	 */
	public void getMetaData(String experiment, ExperimentHandler<String> expListener) {
		getString(EXPERIMENT_GETMETA, experiment, null, expListener);
	}
	
	/**
	 * A null type behaves like getMetaData's payload, with no "type" field.
	 */
	public void getDate(String experiment, DateType type, ExperimentHandler<String> expListener) {
		getString(EXPERIMENT_GETDATE, experiment, type, expListener);
	}
	
	public void logGoal(String experiment, String goalName, String goalValue, final ExperimentHandler<Boolean> expListener) {
		if (mIsInitialized) {
			// The zid is read at call time, so it reflects the legacy zid or the current session
			// at that moment.
			ExperimentModel exp = new ExperimentModel(CLIENT_ID, mClient.getZid(), experiment, goalName, goalValue);
			String params = new Gson().toJson(exp);
			try {
				mClient.call(EXPERIMENT_LOGGOAL, params, new ResponseListener<DAPIResponse>() {
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, DAPIResponse resp) {
	                	if ((resp.isSuccess()) && (resp.getData() != null)) { 
	                		// Parsed like exists: data [true] reports the goal as logged, and
	                		// anything else reports false.
	                		String response = resp.getData().replace("[", "").replace("]", "");
	                		
	                		expListener.onResponse(Boolean.valueOf(response));
	                		
	                		Log.i(LOG_TAG, "Log goal operation success: " + statusCode + ", " + resp.getData());
	                	} else {
	                		Log.w(LOG_TAG, "DAPI failure or content empty - msg: " + resp.getMsg() + ", data: " + resp.getData());
	                		
	                		expListener.onResponse(false);
	                	}
	                }
	                
	                @Override
	                public void onError(int statusCode, String errString, DAPIResponse resp) {               
	                	Log.w(LOG_TAG, "Log goal operation error: " + statusCode + ", " + errString);
	                	
	                	expListener.onResponse(false);
	                }	                
	            });
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception on logGoal operation: ", e);
			}
		} else {
			// Not initialized, so false is returned without a request.
			expListener.onResponse(false);
		}
		
	}
	
	/**
	 * Same payload and parsing as get; only the DAPI method name differs.
	 */
	public void logAndGet(String experiment, int version, final ExperimentHandler<Integer> expListener) {
		get(EXPERIMENT_LOGANDGET, experiment, version, expListener);
	}
	
	/**
	 * Returns the variant number, or 0 on failure; a version of 0 or below sends no version.
	 */
	public void get(String experiment, int version, final ExperimentHandler<Integer> expListener) {
		get(EXPERIMENT_GET, experiment, version, expListener);
	}
}
