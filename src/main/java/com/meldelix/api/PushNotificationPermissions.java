/*
 * Wraps the "permission" object of a push permission-list response. The constructor splits it into
 * its "game" and "promo" sections, and the inner class parses each one into its master flag and
 * its "channel" and "game" objects. Both public getters read only the games section: one lists the
 * game ids, and the other maps one game's message types to their android setting.
 */
package com.meldelix.api;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationPermissions {

	private static final String TAG = PushNotificationPermissions.class.getSimpleName();
	private PushChannelPermissions mGames;
	private PushChannelPermissions mPromos;
	
	public PushNotificationPermissions(JSONObject json) throws Exception {
		try {
			mGames = new PushChannelPermissions(json.getJSONObject("game"));
			mPromos = new PushChannelPermissions(json.getJSONObject("promo"));
		} catch (JSONException e) {
			Log.e(TAG, "Cannot initialize push permissions", e);
			// Rethrowing lets the parse step in PushNotification fail, so its handler reports the
			// problem through onError instead of onSuccess.
			throw new Exception(e);
		}
	}
	
	public List<String> getGameIds() {
		ArrayList<String> gameIds = new ArrayList<String>();
		Iterator<String> iter = mGames.getGame().keys();
		while (iter.hasNext()) {
			gameIds.add(iter.next());
		}
		return gameIds;
	}
	
	public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String gameId) {
		Map<Integer, Boolean> subscriptions = new HashMap<Integer, Boolean>();
		try {
			JSONObject event = mGames.getGame().getJSONObject(gameId).getJSONObject("event");
			Iterator<String> messageTypes = event.keys();
			while (messageTypes.hasNext()) {
				String messageType = messageTypes.next();
				// optString gives an empty string when "android" is absent, so those message types
				// are skipped; any value other than "off", such as "on", maps to true.
				String enabled = event.getJSONObject(messageType).getJSONObject("channel").optString("android");
				if (enabled != null && !enabled.isEmpty()) {
					subscriptions.put(Integer.valueOf(messageType), !(enabled.equals("off")));	
				}				
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not get permissions for game " + gameId, e);
			// Clearing prevents returning a partial map, so an unknown gameId yields an empty map.
			subscriptions.clear();
		}
		return subscriptions;
	}
	
	/*
	 * Permissions of one channel: the "master" on/off flag and the
	 * "channel" and "game" permission objects.
	 */
	private class PushChannelPermissions {
		boolean mMaster;
		JSONObject mGame;
		JSONObject mChannel;
		
		public PushChannelPermissions(JSONObject json) throws JSONException {
			// Only the exact string "on" counts as enabled.
			mMaster = (json.getString("master").equals("on")) ? true : false;
			mChannel = json.getJSONObject("channel");
			mGame = json.getJSONObject("game");
		}
				
		public JSONObject getGame() {
			return mGame;
		}
		
		public JSONObject getChannel() {
			return mChannel;
		}
		
		public boolean isMaster() {
			return mMaster;
		}		
	}
}
