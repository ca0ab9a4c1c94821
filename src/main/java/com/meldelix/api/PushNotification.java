package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class PushNotification extends DAPIClient {
	public static final String TAG = PushNotification.class.getSimpleName();
	private static PushNotification mPushNotification = null;
	private final UserSession mUserSession;
	private String mMobileMasterGameId;
	private String mPackageName;
	private String mClientId;
	
	/**
	 * Custom listener that may be used by any of these facade methods
	 * @param <T>
	 */
	public interface PushNotificationResponseListener<T> {
		public void onSuccess(T result);
		public void onError(String message);		
	}
		
	/**
	 * Values are sent to the server as the "group" string.
	 */
	public enum GroupType {
		MARKETING("marketing"),
		TRANSACTIONAL("transactional");
		
		private String mName;
		GroupType(String name) { mName = name; }
		
		public String toString() { return mName; }
	}
	
	/**
	 * Values are sent to the server as the "filter" string.
	 */
	public enum FilterType {
		PRIMARY("primary"),
		GAME("game"),
		ALL("all");
		
		private String mName;
		FilterType(String name) { mName = name; }
		
		public String toString() { return mName; }
	}
	
	/**
	 * Only the application context is handed to the superclass, so the Activity or Service passed
	 * in is not retained for the life of this singleton.
	 */
	private PushNotification(Context context, SocialUtil.SNID snid) {
		super(context.getApplicationContext(), snid);
		mPackageName = context.getPackageName();
		mUserSession = getUserSession();
		// A session is required because every request sends its zid; failing here avoids a null
		// session on each later call.
		if (mUserSession == null) {
			throw new IllegalArgumentException("Could not acquire user session based on SNID: " + snid);
		}
	}
	
	/**
	 * Returns a singleton instance of the PushNotification.  The first call creates it;
	 * later calls return the same instance regardless of the context passed in.
	 * 
	 * @param context
	 * @param snId
	 * @return the shared instance
	 */
	public static synchronized PushNotification getSharedInstance(Context context, SocialUtil.SNID snId) {
		// The instance is created once, with the SNID of the first caller; a different snId passed
		// later is ignored.
		if (mPushNotification == null) {
			mPushNotification = new PushNotification(context.getApplicationContext(), snId);
		}
		return mPushNotification;
	}
	
	/**
	 * Set the master game id for this application.  When set, it is sent as the "skuId"
	 * of the contact in calls to addToContactList().
	 *  
	 * @param masterGameId
	 */
	public void setMobileMasterGameId(String masterGameId) {
		mMobileMasterGameId = masterGameId;
	}
	
	/*
	 * Enables the developer to set the app client ID in the event that the package
	 * name is not the appropriate identifier.  This ID will only be used in calls to addToContactList().
	 */
	public void setClientId(String clientId) {
		mClientId = clientId;
	}
	
	/*
	 * Convenience method for converting a Java boolean to the "on"/"off" permission
	 * string the server expects.
	 */
	public static String getPermissionString(boolean b) {
		return b ? "on" : "off";
	}
	
	/*
	 * Converts a permission string received from the server into a Boolean
	 * ("on" is true, anything else is false).
	 */
	public static Boolean getPermissionAsBoolean(String s) {
		// Throws NullPointerException on a null string; a missing or differently cased value reads
		// as false.
		return s.equals("on") ? true : false;
	}
	
	/*
	 * Sets the package name for the application in all future calls to addToContactList and
	 * removeFromContactList.  By default it is the package name of the context passed in when
	 * the instance was created.  A null value is ignored.
	 * 
	 * @param packageName
	 */
	public void setPackageName(String packageName) {
		// Keeps the context's package name as a fallback, so a later null cannot clear the appId
		// sent to the server.
		if (packageName != null) { 
			mPackageName = packageName;
		}
	}
	
	/**
	 * Registers this device's token in the user's contact list.
	 * @param regId : Registration ID (token) of the device
	 * @param udid : Unique device identifier
	 * @param listener 
	 */	
	public void addToContactList(String regId, String udid,
			final PushNotificationResponseListener<Boolean> listener) {
		JSONObject args = new JSONObject();
		JSONObject contact = new JSONObject();
		try {
			contact.put("appId", mPackageName);
			contact.put("udId", udid);
			contact.put("token", regId);
			// skuId and clientId are omitted rather than sent as JSON null when they have not been
			// set.
			if (mMobileMasterGameId != null) {
				contact.put("skuId", mMobileMasterGameId);
			}
			if (mClientId != null) {
				contact.put("clientId", mClientId);
			}
			args.put("platform", "android");
			args.put("contact", contact);
			args.put("zid", mUserSession.mZid);
			// Exceptions from building the arguments or starting the call are only logged, so the
			// listener is never told of them.
			call("pushNotification.addToContactList", args.toString(),
				new DAPIResponseHandler<Boolean>("registerToken", listener) {
					@Override
					public Boolean parse(String result) throws Exception {
						// A response without "status" gives the listener a null Boolean, not
						// false, so callers must handle null.
						Boolean response = null;
						JSONObject permJson = new JSONObject(result);
						if (permJson.has("status")) {
							response = permJson.getBoolean("status");
						}
						return response;
					}
				}
			);
		} catch (Exception e) {
			Log.e(TAG, "Unable to call addToContactList", e);
		} 		
	}
	
	/**
	 * This service is used to get the list of devices details associated with a user.
	 * @param type : optional filter, may be null
	 * @param listener
	 */
	public void getContactList(final FilterType type, final PushNotificationResponseListener<JSONObject> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("zid", mUserSession.mZid);
			if (type != null) {
				args.put("filter", type.toString());
			}
			call("pushNotification.getContactList", args.toString(), 
				new DAPIResponseHandler<JSONObject>("getDeviceList", listener) {
					@Override
					public JSONObject parse(String result) throws Exception {
						// The server may return the literal text "null"; it yields a null result
						// instead of a JSONException from the parser.
						return (!("null".equals(result)) && result != null) ? new JSONObject(result) : null;
					}
				}
			);
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getDeviceList", e);
		}
	}
	
	/**
	 * This service is used to delete device details from the list.
	 * @param regId : Token of the device to be removed from the list.
	 * @param type : optional filter, may be null
	 * @param listener 
	 */	
	public void removeFromContactList(String regId, final FilterType type, final PushNotificationResponseListener<Boolean> listener) {
		JSONObject args = new JSONObject();
		JSONObject contact = new JSONObject();
		try {
			contact.put("appId", mPackageName);
			contact.put("token", regId);
			args.put("platform", "android");
			args.put("contact", contact);
			args.put("zid", mUserSession.mZid);
			if (type != null) {
				args.put("filter", type.toString());
			}
			call("pushNotification.removeFromContactList", args.toString(),
				new DAPIResponseHandler<Boolean>("removeDeviceFromList", listener) {
					@Override
					public Boolean parse(String result) throws Exception {
						Boolean response = null;
						JSONObject permJson = new JSONObject(result);
						if (permJson.has("status")) {
							response = permJson.getBoolean("status");
						}
						return response;
					}
				}
			); 
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeFromContactList", e);
		} 
	}
	
	/**
	 * Sets the user level permission for a group (transactional or marketing).
	 * 
	 * @param group
	 * @param value
	 * @param listener
	 */
	public void setUserLevelPermission(GroupType group, boolean value, 
			final PushNotificationResponseListener<Boolean> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("zid", mUserSession.mZid);
			// A null group throws NullPointerException here, which is caught and logged, and no
			// request is made.
			args.put("group", group.toString());
			args.put("permission", PushNotification.getPermissionString(value));
			call("pushNotification.setUserLevelPermission", args.toString(),
				new DAPIResponseHandler<Boolean>("setUserLevelPermission", listener) {
					@Override
					public Boolean parse(String result) throws Exception {
						Boolean response = null;
						JSONObject permJson = new JSONObject(result);
						// The returned value is the permission the server now holds, read back as
						// "on" or not, not whether the call succeeded.
						if (permJson.has("permission")) {
							response = PushNotification.getPermissionAsBoolean(permJson.getString("permission"));
						}
						return response;
					}
				}
			);
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setUserLevelPermission", e);
		}
	}
	
	/**
	 * Sets the app level permission for a group (transactional or marketing).
	 * 
	 * @param group
	 * @param value
	 * @param listener
	 */
	public void setAppLevelPermission(GroupType group, boolean value, 
			final PushNotificationResponseListener<Boolean> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("zid", mUserSession.mZid);
			args.put("group", group.toString());
			args.put("permission", PushNotification.getPermissionString(value));
			call("pushNotification.setAppLevelPermission", args.toString(),
				new DAPIResponseHandler<Boolean>("setAppLevelPermission", listener) {
					@Override
					public Boolean parse(String result) throws Exception {
						Boolean response = null;
						JSONObject permJson = new JSONObject(result);
						if (permJson.has("permission")) {
							response = PushNotification.getPermissionAsBoolean(permJson.getString("permission"));
						}
						return response;
					}
				}
			); 
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setAppLevelPermission", e);
		}
	}
	
	/**
	 * Sets the permission for a single message type.
	 *  
	 * @param messageType
	 * @param value
	 * @param listener
	 */
	public void setMessageLevelPermission(int messageType, boolean value,
			final PushNotificationResponseListener<JSONObject> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("zid", mUserSession.mZid);
			args.put("messageType", String.valueOf(messageType));
			args.put("permission", PushNotification.getPermissionString(value));
			call("pushNotification.setMessageLevelPermission", args.toString(),
				new DAPIResponseHandler<JSONObject>("setMessageLevelPermission", listener) {
					@Override
					public JSONObject parse(String result) throws Exception {
						// Unlike the other handlers, a "null" or empty result makes the parser
						// throw, and the listener then gets onError.
						return new JSONObject(result);
					}
				}
			); 
		} catch (Exception e) {
			Log.e(TAG, "Unable to call setMessageLevelPermission", e);
		}
	}
	
	/**
	 * This service will be used to get the current state of the permissions.  The "permission"
	 * object of the response is wrapped in a PushNotificationPermissions.
	 * @param listener
	 */
	public void getPermissionList(final PushNotificationResponseListener<PushNotificationPermissions> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("zid", mUserSession.mZid);
			call("pushNotification.getPermissionList", args.toString(), 
				new DAPIResponseHandler<PushNotificationPermissions>("getPermissionList", listener) {
					@Override
					public PushNotificationPermissions parse(String result) throws Exception {
						// Only the "permission" object is wrapped; if it is missing, getJSONObject
						// throws and the listener gets onError.
						return (!("null".equals(result)) && result != null) ? 
									 new PushNotificationPermissions(new JSONObject(result).getJSONObject("permission")) : null;
					}
				}
			);
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getPermissionList", e);
		}
	}
	
	/**
	 * This service will be used to get the message based on messageId.
	 * @param messageId
	 * @param listener
	 */
	public void get(String messageId, final PushNotificationResponseListener<JSONObject> listener) {
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("messageId", messageId);
			args.put("zid", mUserSession.mZid);
			call("pushNotification.get", args.toString(),
				new DAPIResponseHandler<JSONObject>("getMessage", listener) {
					// Lacks @Override but still overrides parse, since the signature matches the
					// abstract method.
					public JSONObject parse(String result) throws Exception {
						return (!("null".equals(result)) && result != null) ? new JSONObject(result) : null;
					}
				}
			);
		} catch (Exception e) {
			Log.e(TAG, "Unable to call getMessage", e);
		}
	}
	
	/**
	 * This service will be used to remove message based on messageId
	 * @param messageId
	 * @param listener
	 */
	public void remove(String messageId, final PushNotificationResponseListener<Void> listener) { 
		JSONObject args = new JSONObject();
		try {
			args.put("platform", "android");
			args.put("messageId", messageId);
			args.put("zid", mUserSession.mZid);
			call("pushNotification.remove", args.toString(),
				new DAPIResponseHandler<Void>("removeMessage", listener) {
					@Override
					public Void parse(String result) throws Exception {
						// The body of the response is ignored; onSuccess always gets null when the
						// server reports success.
						return null;
					}
				}
			); 
		} catch (Exception e) {
			Log.e(TAG, "Unable to call removeMessage", e);
		}
	}
	
	/**
	 * Sends a push notification from the current user to another user.
	 * @param messageType
	 * @param receiverZid
	 * @param receiverSnid
	 * @param messageBody
	 * @param listener
	 */
	public void send(int messageType, String receiverZid, SocialUtil.SNID receiverSnid, JSONObject messageBody,
			final PushNotificationResponseListener<String> listener) {
		JSONObject args = new JSONObject();
		JSONObject sender = new JSONObject();
		JSONObject receiver = new JSONObject();
		try {
			sender.put("zid", mUserSession.mZid);
			// The sender's snId is a fixed string chosen by session type, not the SNID the
			// instance was created with.
			if (mUserSession instanceof AnonUserSession) {
				sender.put("snId", "24");
			} else {
				sender.put("snId", "18");
			}
			receiver.put("zid", receiverZid);
			// The receiver's snId is the SNID enum object itself, not a fixed string like the
			// sender's.
			receiver.put("snId", receiverSnid);
			args.put("messageType", String.valueOf(messageType));
			args.put("sender", sender);
			args.put("receiver", receiver);
			args.put("messageBody", messageBody);
			// Logs the whole message body at info level on every send.
			Log.i(TAG, "smac args: " + args.toString());
			call("pushNotification.send", args.toString(), 
				new DAPIResponseHandler<String>("sendNotification", listener) {
					@Override
					public String parse(String result) throws Exception {				
						return result;
					}
				}
			); 
		} catch (Exception e) {
			Log.e(TAG, "Unable to call sendNotification", e);
		}
	}
	
	/**
	 * Forwards a DAPI response to a PushNotificationResponseListener, parsing the "data"
	 * section of a successful response with parse().
	 * 
	 * @param <T>
	 */
	private abstract class DAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {
	
		private final String HANDLER_TAG;
		private final String mMethodName;
		private final PushNotificationResponseListener<T> mListener;
		
		public DAPIResponseHandler(String methodName, PushNotificationResponseListener<T> listener) {
			mMethodName = methodName;
			mListener = listener;
			HANDLER_TAG = mMethodName + "DAPIResponseHandler";
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
			// content may be null here, as in onError.
			Log.v(HANDLER_TAG, String.valueOf(content));
			if (content != null && content.isSuccess()) {
				try {
					T data = parse(content.getData());
					mListener.onSuccess(data);
				} catch (Throwable t) {
					Log.e(HANDLER_TAG, "Failed to parse result", t);
					// The message may be null for exceptions built without one.
					mListener.onError(t.getMessage());
				}
			} else {
				mListener.onError(content != null ? content.getMsg() : null);
			}
		}

		@Override
		public void onError(int statusCode, String message, DAPIResponse content) {
			if (content != null) {
				Log.v(HANDLER_TAG, content.toString());
			}
			mListener.onError(message);
		}
		
		public abstract T parse(String result) throws Exception;
	}
}
