/*
 * Builds JSON argument objects for tracking events tied to the current user and sends them through
 * a DAPIClient subclass, either queued with results going to the shared TrackListener or called
 * directly with a per-call listener. getSharedInstance creates the one instance. Its zid, social
 * network and client id come from init, which runs only when UserSessionManager has a session for
 * the network, either in the constructor or later in switchSession. Each public log method writes
 * its named arguments into the caller's optional JSONObject, most of them also add zid, and then
 * hands the object to queue or call, which add clientId before sending. logInstall also records a
 * success flag in SharedPreferences.
 */
package com.meldelix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.api.TrackConstants.FriendAction;
import com.meldelix.api.TrackConstants.FriendMetric;
import com.meldelix.api.TrackConstants.GoodsSubType;
import com.meldelix.api.TrackConstants.GoodsType;
import com.meldelix.api.TrackConstants.PaymentProvider;
import com.meldelix.api.TrackConstants.PerfMetric;
import com.meldelix.api.TrackConstants.PermissionAction;
import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so callers get the object only through getSharedInstance. Only
 * getSharedInstance and switchSession are synchronized; the log methods read mZid, mClientId and
 * mDapiClient as they are at the moment of the call.
 */
public class Track {

	private static final String TAG = "Track";
	
	/**
	 * Holds the single instance. switchSession writes through this field rather than through this,
	 * and both refer to the same object once getSharedInstance has run.
	 */
	private static Track mTrack = null;

	private static final String DAPI_URL = "https://api.meldelix.com/";
 
	/**
	 * Stays null until init runs. org.json's put with a null value removes the key, so while it is
	 * null no clientId entry is sent.
	 */
	private String mClientId;
	private String mZid;
	private SNID mSnid;

    /**
     * Created at most once per instance. Later session switches only retarget it with
     * setSocialNetworkId instead of building a new client.
     */
    private TrackDapiClient mDapiClient;
    /**
     * Receives the outcome of every queued event and of logInstall. buildSendKey and
     * rebuildSendKey report instead to the listener passed to them.
     */
    private TrackListener mListener;
    
	/**
	 * Adds no behaviour of its own and only passes its constructor arguments to DAPIClient.
	 */
	private class TrackDapiClient extends DAPIClient {

		public TrackDapiClient(Context context, String url, SNID snid) {
			super (context, url, snid);
		}

	}
	
    /**
     * Static, so it is shared by all instances and built from the first context that reaches
     * initSharedPreferences; later contexts are ignored.
     */
    private static SharedPreferences mPreferences;
    private static final String PREFERENCES_KEY = "com.meldelix.api.Track";
    /**
     * Set to true by the logInstall success callback and never cleared in this class.
     */
    private static final String LOGINSTALL_SUCCESS_KEY = "logInstall.success";
    private void initSharedPreferences(Context context) {
        // The null check makes repeated construction reuse the same preferences object.
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
    }
    
    /**
     * The DAPI client and zid are set only when the social network already has a session. Without
     * one, mDapiClient stays null until switchSession finds a session, and log calls before that
     * fail inside the catch blocks of call() or queue() without reaching the server.
     */
    private Track (Context context, String appId, SNID snid) {

		UserSessionManager usmInstance = UserSessionManager.getInstance(context);
		UserSession session = usmInstance.getSession(snid);

		if (session != null) {
			mDapiClient = new TrackDapiClient (context, DAPI_URL, snid);
			init(session.mZid, snid);
		}	
        
        // Runs whether or not a session exists, so mPreferences is non-null before the logInstall
        // callback can write to it.
        initSharedPreferences(context);
	}

	// Lazily creates the shared Track instance
	public synchronized static Track getSharedInstance(Context context, String appId, SNID snid){
		if (mTrack == null) {
			// Uses the application context so the instance does not hold on to an activity. Later
			// calls return the existing instance, and their context, appId and snid have no effect
			// on it.
			mTrack = new Track(context.getApplicationContext(), appId, snid);
		}
		return mTrack;
	}
	

	// Points the DAPI client at the given social network if it has a session
	public synchronized boolean switchSession (Context context, SNID snid) {

		// For example, calling this with a network that has no session returns false and leaves
		// the current client, zid and network unchanged.
		boolean isSocialNetworkLoggedIn = true;

		UserSessionManager usmInstance = UserSessionManager.getInstance(context.getApplicationContext());
		UserSession session = usmInstance.getSession(snid);

		if (session == null) {
			isSocialNetworkLoggedIn = false;
		} else {
			// Covers the case where the constructor found no session and left the client unset.
			if (mTrack.mDapiClient == null) {
				mTrack.mDapiClient = new TrackDapiClient (context.getApplicationContext(), DAPI_URL, snid);
			}
			mTrack.mDapiClient.setSocialNetworkId(snid);
			// Replaces zid and network with the new session's values, so later events are
			// attributed to that user.
			mTrack.init(session.mZid, snid);
		}
		return isSocialNetworkLoggedIn;
	}

	/**
	 * Overwrites all three identity fields on every session switch. The client id is the fixed
	 * literal shown and does not depend on the session.
	 */
	private void init(String userId, SNID snid) {
		mZid = userId;
		mSnid = snid;
		mClientId = "3";
	}

	/**
	 * Replaces any earlier listener; passing null stops result delivery for queued events and
	 * logInstall.
	 */
	public void setTrackListener(TrackListener listener){
		mListener = listener;
	}

	public SNID getSocialNetworkId() {
		return mSnid;
	}

	/**
	 * Each private String overload parses optionalArgs as a JSON object, and a null or empty
	 * string means no extras. Malformed JSON throws JSONException to the caller before anything is
	 * queued.
	 */
	private void logCount(String counter, String optionalArgs) throws JSONException {
		logCount(counter, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * For example, logCount("coins", null) queues {"zid":<current
	 * zid>,"counter":"coins","clientId":"3"} as track.logCount. A non-null optArgs is changed in
	 * place and keeps these keys after the call.
	 */
	public void logCount(String counter, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null){
			al = new JSONObject();
		}

		try {
			// These puts run after the caller's extras are in the object, so they overwrite any
			// zid or counter key the caller supplied.
			al.put("zid", mZid);
			al.put("counter", counter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"count() al = " + al.toString());
		queue("track.logCount", al);
	}

	private void logVisit(String optionalArgs) throws JSONException {
		logVisit(!TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends only zid plus whatever extras the caller supplied.
	 */
	public void logVisit(JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logVisit", al);
	}

	private void logVisitSendKey(String sendKey, String optionalArgs) throws JSONException {
		logVisitSendKey(sendKey, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * The sendKey given here overwrites any sendKey already present in optArgs.
	 */
	public void logVisitSendKey(String sendKey, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("sendKey", sendKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logVisitSendKey", al);
	}

	private void logInstall(String channel, String optionalArgs) throws JSONException {
		logInstall(channel, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Uses call instead of queue so this wrapper sees the result itself, stores the success flag,
	 * and then forwards the result to mListener.
	 */
	public void logInstall(String channel, JSONObject optArgs) {
        JSONObject al = optArgs;
        if (al == null) {
            al = new JSONObject();
        }

        try {
            al.put("zid", mZid);
            al.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        call("track.logInstall", al, new TrackListener() {

            @Override
            public void onSuccess(String trackAction, String json) {
                // commit writes synchronously before the shared listener is notified, so the flag
                // is already stored when mListener.onSuccess runs.
                mPreferences.edit().putBoolean(LOGINSTALL_SUCCESS_KEY, true).commit();
                Log.v(TAG, "for " + trackAction + ", success at " + new Date() + ", data=\"" + json + "\"");
                if( mListener!=null) {
                    mListener.onSuccess(trackAction, json);
                }
            }

            @Override
            public void onError(String trackAction, int errorCode, String errorMessage) {
                Log.v(TAG, "for " + trackAction + ", success at " + new Date() + ", error: " + errorCode
                        + ", errorMessage=\"" + errorMessage + "\"");
                if( mListener!=null) {
                    mListener.onError(trackAction, errorCode, errorMessage);
                }
            }
        });
    }

	private void logInstallSendKey(String sendKey, String optionalArgs) throws JSONException {
		logInstallSendKey(sendKey, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Builds the same zid and sendKey payload as logVisitSendKey but under the
	 * track.logInstallSendKey method name.
	 */
	public void logInstallSendKey(String sendKey, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("sendKey", sendKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logInstallSendKey", al);
	}

	private void logUninstall(String optionalArgs) throws JSONException {
		logUninstall(!TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends only zid plus the caller's extras.
	 */
	public void logUninstall(JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logUninstall", al);
	}

	private void logAssociate(String attribute, String value1, String optionalArgs) throws JSONException {
		logAssociate(attribute, value1, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Any of attribute or value1 that is null is left out, because put with a null value removes
	 * the key.
	 */
	public void logAssociate(String attribute, String value1, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("attribute", attribute);
			al.put("value1", value1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logAssociate", al);
	}

	private void logDemographic(int age, String firstName, String lastName, String userName, String gender, String email, String city, String state, String country, String zip, String locale, String tz, String optionalArgs) throws JSONException {
		logDemographic(age, firstName, lastName, userName, gender, email, city, state, country, zip, locale, tz, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * age is stored as a JSON number and the rest as strings. Any null string argument ends up
	 * absent from the payload instead of appearing as a JSON null.
	 */
	public void logDemographic(int age, String firstName, String lastName, String userName, String gender, String email, String city, String state, String country, String zip, String locale, String timezone, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("age", age);
			al.put("firstName", firstName);
			al.put("lastName", lastName);
			al.put("userName", userName);
			al.put("gender", gender);
			al.put("email", email);
			al.put("city", city);
			al.put("state", state);
			al.put("country", country);
			al.put("zip", zip);
			al.put("locale", locale);
			al.put("timezone", timezone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logDemographic", al);
	}

	private void logMilestone(String optionalArgs) throws JSONException {
		logMilestone(!TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	public void logMilestone(JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logMilestone", al);
	}

	private void logLevel(String level, String optionalArgs) throws JSONException {
		logLevel(level, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * level is sent as the given string, with no numeric conversion.
	 */
	public void logLevel(String level, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logLevel", al);
	}

	private void logDirectPermission(String key, PermissionAction action, String optionalArgs) throws JSONException {
		logDirectPermission(key, action, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * action.toString() throws NullPointerException on a null action. Only JSONException is
	 * caught, so that exception reaches the caller and nothing is queued.
	 */
	public void logDirectPermission(String key, PermissionAction action, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("key", key);
			al.put("action", action.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logDirectPermission", al);
	}

	private void buildSendKey(String channel, String optionalArgs, TrackListener listener) throws JSONException {
		buildSendKey(channel, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null, listener);
	}
	/**
	 * Goes through call, so the server's data string reaches the listener passed here and not
	 * mListener.
	 */
	public void buildSendKey(String channel, JSONObject optArgs, TrackListener listener) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		call("track.buildSendkey", al, listener);
	}

	private void logLanguage(String language, String optionalArgs) throws JSONException {
		logLanguage(language, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends zid and language plus the caller's extras.
	 */
	public void logLanguage(String language, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logLanguage", al);
	}

	private void logNumFriends(int numFriends, FriendMetric metric, String optionalArgs) throws JSONException {
		logNumFriends(numFriends, metric, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * numFriends is stored as a number. A null metric throws NullPointerException out of this
	 * method, as in logDirectPermission.
	 */
	public void logNumFriends(int numFriends, FriendMetric metric, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("metric", metric.toString());
			al.put("numFriends", numFriends);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logNumFriends", al);
	}

	/**
	 * Arrays.asList wraps the array without copying it, and a null array throws
	 * NullPointerException before any JSON is built.
	 */
	private void logAppFriend(FriendAction action, String[] friendZidList, String optionalArgs) throws JSONException {
		JSONObject optional = !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null;		
		logAppFriend(action, Arrays.asList(friendZidList), optional);
	}
	/**
	 * The list is converted to a JSON array of its elements in list order.
	 */
	public void logAppFriend(FriendAction action, List<String> friendZidList, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			JSONArray friendZidJson = new JSONArray(friendZidList);
			al.put("friendZidList", friendZidJson);
			al.put("action", action.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logAppFriend", al);
	}

	private void logMessageSendKey(String sendKey, String status, String optionalArgs) throws JSONException {
		logMessageSendKey(sendKey, status, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Unlike most log methods, this one adds no zid; only sendKey, status and the extras are sent,
	 * plus clientId.
	 */
	public void logMessageSendKey(String sendKey, String status, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("sendKey", sendKey);
			al.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logMessageSendKey", al);
	}

	private void rebuildSendKey(String sendKeyOld, String optionalArgs, TrackListener listener) throws JSONException {
		rebuildSendKey(sendKeyOld, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null, listener);
	}	
	/**
	 * Adds no zid. The result goes to the given listener through call, and the data string carries
	 * the server's reply.
	 */
	public void rebuildSendKey(String sendKeyOld, JSONObject optArgs, TrackListener listener) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("sendKeyOld", sendKeyOld);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		call("track.rebuildSendKey", al, listener);
	}

	private void logMessage(String[] toZidList, String channel, String optionalArgs) throws JSONException {
		JSONObject optional = !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null;
		logMessage(Arrays.asList(toZidList), channel, optional);
	}
	/**
	 * The recipient list is sent as the toZidList JSON array in list order, together with zid and
	 * channel.
	 */
	public void logMessage(List<String> toZidList, String channel, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("sendKey", "");
			JSONArray toZidListJson = new JSONArray(toZidList);
			al.put("toZidList", toZidListJson);
			al.put("channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logMessage", al);
	}

	private void logMessageClickSendKey(String sendKey, String optionalArgs) throws JSONException {
		logMessageClickSendKey(sendKey, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends the same zid and sendKey pair as the other send-key events under its own method name.
	 */
	public void logMessageClickSendKey(String sendKey, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("sendKey", sendKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logMessageClickSendKey", al);
	}

	private void logMessageClick(String optionalArgs) throws JSONException {
		logMessageClick(!TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends only zid plus the caller's extras.
	 */
	public void logMessageClick(JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logMessageClick", al);
	}

	private void logSocial(String action, String[] targetZidList, String optionalArgs) throws JSONException {
		JSONObject optional = !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null;		
		logSocial(action, Arrays.asList(targetZidList), optional); 
	}
	/**
	 * action is a free-form string here, unlike the enum-typed actions in logAppFriend and
	 * logDirectPermission.
	 */
	public void logSocial(String action, List<String> targetZidList, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("action", action);
			JSONArray targetZidArray = new JSONArray(targetZidList);
			al.put("targetZidList", targetZidArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logSocial", al);
	}

	private void logGoodsPurchase(String goodsName, String goodsType, String goodSubType, String optionalArgs) throws JSONException {
		logGoodsPurchase(goodsName, goodsType, goodSubType, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Enum overload; each enum's toString() becomes the value sent. A null type or subtype throws
	 * NullPointerException to the caller.
	 */
	@Deprecated
	public void logGoodsPurchase(String goodsName, GoodsType goodsType, GoodsSubType goodSubType, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("goodsName", goodsName);
			al.put("goodsType", goodsType.toString());
			al.put("goodsSubType", goodSubType.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logGoodsPurchase", al);
	}
    /**
     * String overload that sends the same keys. Calling toString() on a String returns the string
     * itself, so a null argument throws NullPointerException here as well.
     */
    public void logGoodsPurchase(String goodsName, String goodsType, String goodSubType, JSONObject optArgs) {
        JSONObject al = optArgs;
        if (al == null) {
            al = new JSONObject();
        }

        try {
            al.put("zid", mZid);
            al.put("goodsName", goodsName);
            al.put("goodsType", goodsType.toString());
            al.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsPurchase", al);
    }

	private void logGoodsUse(String goodsName, String goodsType, String goodSubType, String optionalArgs) throws JSONException {
		logGoodsUse(goodsName, goodsType, goodSubType, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	@Deprecated
	public void logGoodsUse(String goodsName, GoodsType goodsType, GoodsSubType goodSubType, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("goodsName", goodsName);
			al.put("goodsType", goodsType.toString());
			al.put("goodsSubType", goodSubType.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logGoodsUse", al);
	}
    /**
     * String form of logGoodsUse, built the same way as the string logGoodsPurchase.
     */
    public void logGoodsUse(String goodsName, String goodsType, String goodSubType, JSONObject optArgs) {
        JSONObject al = optArgs;
        if (al == null) {
            al = new JSONObject();
        }

        try {
            al.put("zid", mZid);
            al.put("goodsName", goodsName);
            al.put("goodsType", goodsType.toString());
            al.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsUse", al);
    }

	private void logEconomy(String amount1, String currency1, String optionalArgs) throws JSONException {
		logEconomy(amount1, currency1, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Amount and currency are passed through as strings with no parsing or validation.
	 */
	public void logEconomy(String amount1, String currency1, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("amount1", amount1);
			al.put("currency1", currency1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logEconomy", al);
	}

	private void logPayment(String amount1, String currency1, PaymentProvider provider, String optionalArgs) throws JSONException {
		logPayment(amount1, currency1, provider, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Same amount and currency fields as logEconomy, plus the provider enum's toString().
	 */
	public void logPayment(String amount1, String currency1, PaymentProvider provider, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("amount1", amount1);
			al.put("currency1", currency1);
			al.put("provider", provider.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logPayment", al);
	}

	private void logPerf(PerfMetric metric, String optionalArgs) throws JSONException {
		logPerf(metric, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Sends zid and the metric name plus the caller's extras.
	 */
	public void logPerf(PerfMetric metric, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("metric", metric.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logPerf", al);
	}

	private void logSession(String startTs, String endTs, String optionalArgs) throws JSONException {
		logSession(startTs, endTs, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Both timestamps are sent as the given strings with no format checks.
	 */
	public void logSession(String startTs, String endTs, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("startTs", startTs);
			al.put("endTs", endTs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logSession", al);
	}

	private void logUserAgent(String UserAgent, String optionalArgs) throws JSONException {
		logUserAgent(UserAgent, !TextUtils.isEmpty(optionalArgs) ? new JSONObject(optionalArgs) : null);
	}
	/**
	 * Stores the value under the lower-camel key userAgent, whatever the parameter name.
	 */
	public void logUserAgent(String UserAgent, JSONObject optArgs) {
		JSONObject al = optArgs;
		if (al == null) {
			al = new JSONObject();
		}

		try {
			al.put("zid", mZid);
			al.put("userAgent", UserAgent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.logUserAgent", al);
	}

	/**
	 * Starts from a fresh object, so it accepts no extras and sends no zid; only userIp and
	 * clientId are queued.
	 */
	public void setUserIp(String userIp) {
		JSONObject al = new JSONObject();

		try {
			al.put("userIp", userIp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queue("track.setUserIp", al);
	}

	/**
	 * Parses the whole argument list from a string, so malformed JSON throws JSONException to the
	 * caller before queueing.
	 */
	private void queue(String trackAction, String argList) throws JSONException {
		queue(trackAction, new JSONObject(argList));
	}
	/**
	 * Adds clientId, then sends immediately. Any exception thrown by the client call is printed
	 * and swallowed, so the caller and the listener get no signal when the request never starts.
	 */
	protected void call(final String trackAction, JSONObject argList, final TrackListener listener) {
		try {
			argList.put("clientId", mClientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			mDapiClient.call(trackAction, argList.toString(), new ResponseListener<DAPIResponse>() {
				public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
					Log.v(TAG, "for " + trackAction + ", success at " + new Date() + ": responseCode=" + statusCode + "\", data=\"" + response.toString() + "\"");
					if (listener != null) {
						try {
							// A transport-level success whose body is not a success is reported
							// through onError with code 0 and the response text.
							if(!response.isSuccess()) {
								listener.onError(trackAction, 0, response.toString());
							} else {
								listener.onSuccess(trackAction, response.getDataString());
							}
						} catch (JSONException e) {
							// A failure inside getDataString or inside the listener's callback is
							// only logged; the listener gets no further call for this request.
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}

				public void onError(int errorCode, String errorMessage, DAPIResponse response) {
					// response is concatenated directly into the log string, so a null response is
					// logged as null instead of failing.
					Log.v(TAG, "for " + trackAction + ", error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + response + "\"");
					if (listener != null) {
						try {
							listener.onError(trackAction, errorCode, errorMessage);
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds clientId, then installs a new non-immediate listener on the shared client before
	 * queueing the request. Each queue call replaces the listener set by the previous one, and
	 * that listener reports to mListener under the trackAction captured here.
	 */
	protected void queue(final String trackAction, JSONObject argList) {
		try {
			argList.put("clientId", mClientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"track call argList: " + argList);
		try {
			mDapiClient.setNonImmediateResponseListener(new ResponseListener<DAPIResponse>() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
					Log.v(TAG, "response for track call, success at " + new Date() + ": responseCode=" + statusCode + "\", data=\"" + response.toString() + "\"");
					if (mListener != null) {
						try {
							if(!response.isSuccess()) {
								Log.d(TAG,"content is not successfull");
								// Mirrors call: a body that is not a success becomes an onError
								// with code 0 and the response text.
								mListener.onError(trackAction, 0, response.toString());
							} else {
								mListener.onSuccess(trackAction, response.getDataString());
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(), e);
						}    
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage, DAPIResponse response) {
					Log.v(TAG, "response for track call, error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + response + "\"");
					if (mListener != null) {
						try {
							mListener.onError(trackAction, errorCode, errorMessage);
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}  
					}
				}
			});

			// Runs after the listener is set, so the listener for this action is already installed
			// when the request is handed to the client.
			mDapiClient.queue(trackAction, argList.toString());

		} catch (Exception e) {
			// A null mDapiClient, or any failure while setting the listener or queueing, ends here
			// and the event is dropped.
			e.printStackTrace();
		}
	}


	/**
	 * trackAction is the method string sent to the server. On success, json is the response's data
	 * string; on error, statusCode is the transport code, or 0 when the response body was not a
	 * success.
	 */
	public interface TrackListener
	{
		void onSuccess(final String trackAction, final String json);
		void onError(final String trackAction, final int statusCode, final String errorMessage);
	}

	// Forwards track callbacks to native code
	private static class TrackJNIListener implements TrackListener {
		/**
		 * Both values start at zero and are handed back unchanged to the native side on every
		 * callback.
		 */
		private long mCallbackFunctionPointer = 0;
		private long mCallbackContextPointer = 0;

		@Override
		public void onSuccess(String trackAction, String json) {
			// Success is reported with status 0 and a null error message.
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, trackAction, json, 0, null);
		}

		@Override
		public void onError(String trackAction, int statusCode, String errorMessage) {
			// Errors are reported with a null json and the status and message received.
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, trackAction, null, statusCode, errorMessage);
		}

		/**
		 * Its implementation is native and runs outside Java.
		 */
		public native void notifyOnComplete(long inFunctionPointer, long inContextPointer, final String trackAction, final String json, final int statusCode, final String errorMessage);
	}

}
