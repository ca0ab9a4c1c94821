/*
 * Game-specific user center that keeps one GameshowUserExtendedData and merges server updates into
 * it. It asks the JNI side to reload the matching data only when a field actually changed. Point
 * updates store the new balance and, when the server reports a conversion, grant the coin amount
 * from the points_rollover catalog item in an economy transaction. Pending gifts are read from a
 * JSON object keyed by sender ID as a decimal string, each value an object holding that sender's
 * gifts; three methods count, extract or summarize those entries.
 */
package com.meldelix.gswf.appmodel;

import android.util.Log;

import com.meldelix.gswf.datamodel.GameshowUserExtendedData;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFDefaultUserCenter;
import com.meldelix.wfframework.appmodel.WFUserCenter;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.ThreadMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowUserCenter extends WFDefaultUserCenter implements WFUserCenter {


	/**
	 * Created together with the center; every method here reads and changes it in place through
	 * getGameshowUserExtendedData.
	 */
	protected GameshowUserExtendedData _gsUserExtendedData = new GameshowUserExtendedData();

	public GameshowUserCenter(boolean isClearUserDataOnLogoutOrSessionExpriedEnabled,
                              boolean isExtraUserDataAcquisitionEnabled) {
        super(isClearUserDataOnLogoutOrSessionExpriedEnabled, isExtraUserDataAcquisitionEnabled);
	}

	/**
	 * Fetches the current user data with the Gameshow user data callback.
	 */
	@Override
	protected void getCurrentUserData(ThreadMode callbackThreadMode) {
		// Swaps in GameshowGetUserDataCallback, so fetched user data goes through the game's own
		// callback.
		WFCallback<WFUserData> callback = new GameshowGetUserDataCallback();
		getCurrentUserData(callback, callbackThreadMode);
	}

	public GameshowUserExtendedData getGameshowUserExtendedData() {
		return _gsUserExtendedData;
	}

	/**
	 * Merges updateObj's top-level keys into the stored mastery JSON in place.
	 */
	public void updateMasteryInfo(JSONObject updateObj) {
		JSONObject currData = getGameshowUserExtendedData().getMasteryData();
		boolean updated = updateInfoHelpingMethod(updateObj, currData);

		//only reset the JNI side data when a field was updated
		if (updated)
			GameshowJNIBridge.resetMasteryData();

	}

	/**
	 * The balance is stored first and resetPointsDisplay runs last, whether or not a conversion
	 * reward was granted.
	 */
	public void updateUserPointsBalance(final int serverPointBalance, final boolean serverPointConverted) {

		GameshowUserExtendedData userData = getGameshowUserExtendedData();

		userData.setPointBalance(serverPointBalance);

		if (serverPointConverted){
			//checking if we need grant new coins reward here:
			Item rewardItem = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.misc.points_rollover");
			// If several coin GRANT_CURRENCY adjustments exist, the last one wins. For example,
			// amounts 50 then 20 give a delta of 20. With none, delta stays 0 and nothing is
			// granted.
			long delta = 0;
			for(AccountAdjustmentRecord adjustment : rewardItem.getAllAdjustments()) {
				if (adjustment.getType() == AccountAdjustmentRecord.Type.GRANT_CURRENCY) {
					if (adjustment.getCode().equals("coin"))
					{
						delta = adjustment.getAmount();
					}
				}
			}

			if (delta > 0){
				// The transaction is committed before the animation plays, so the coins are
				// granted even though the effect is only visual.
				EconomyTransaction oTrans = EconomyManager.getSharedManager().beginTransaction("RewardPoints", null);
				oTrans.grantVirtualCurrency("coin", delta);
				oTrans.commitTransaction();

				//play the rewarding effect here
				GameshowJNIBridge.showCoinsConvertedAnimation();
			}
		}

		GameshowJNIBridge.resetPointsDisplay();

	}

	/**
	 * Runs the same merge helper on the object from getMasteryData, then asks the JNI side to
	 * reload user prizes only if a key was written.
	 */
	public void updateUserPrizeInfo(JSONObject updateObj) {

		JSONObject currData = getGameshowUserExtendedData().getMasteryData();

		boolean updated = updateInfoHelpingMethod(updateObj, currData);

		//only reset the JNI side data when a field was updated
		if (updated)
			GameshowJNIBridge.resetUserPrizes();

	}

	/**
	 * Does a shallow merge in which each top-level key overwrites the existing value. It returns
	 * false when either object is null or updateObj has no keys, and a key that throws is logged
	 * and skipped. For example, {"a":1,"b":2} merged into {"a":0} gives {"a":1,"b":2} and returns
	 * true.
	 */
	protected boolean updateInfoHelpingMethod(JSONObject updateObj, JSONObject currData) {

		boolean updated = false;

		if (updateObj != null && currData != null) {
			Iterator<?> iterator = updateObj.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				try {
					currData.put(key, updateObj.get(key));
					updated = true ;//once there is a field updated, it's true
				} catch (JSONException je) {
					Log.d("TEST", String.format("updateInfoHelpingMethod failed with updateObj %s, exception %s", updateObj.toString(), je.getMessage()));
				}
			}
		}

		return updated;
	}

	/**
	 * Counts keys whose integer value equals senderID and whose value object is non-empty. Keys
	 * "7" and "07" both parse to 7, so the count can exceed 1. A key that is not a decimal integer
	 * makes parseInt throw.
	 */
	public int getNumberOfPendingGiftsFromUser(final int senderID){

		GameshowUserExtendedData userData = getGameshowUserExtendedData();
		JSONObject pendingGiftsDict = userData.getPendingGiftsData();

		if (pendingGiftsDict == null)
			return 0;

		Iterator<?> keys = pendingGiftsDict.keys();
		int retval = 0;
		while( keys.hasNext() ) {
			String key = (String) keys.next();
			int key2 = Integer.parseInt(key);

			Log.d("X_TAG", String.format("comparing key: %d with senderID: %d", key2, senderID));

			if (key2 == senderID) {
				//only care about the records that has elements inside, otherwise treat as a 0 record entree
				JSONObject value = pendingGiftsDict.optJSONObject(key);
				if (value.length() > 0) {
					retval+=1;
				}
			}
		}
		return retval;
	}

	/**
	 * Returns the first matching sender wrapped as {"key": gifts} in string form, for example
	 * "{\"42\":{...}}" for senderID 42. It returns null when there is no match or the sender's
	 * object is empty.
	 */
	public String getPendingGiftsCacheStringFromSender(final int senderID){

		GameshowUserExtendedData userData = getGameshowUserExtendedData();
		JSONObject pendingGiftsDict = userData.getPendingGiftsData();

		if (pendingGiftsDict == null)
			return null;

		Iterator<?> keys = pendingGiftsDict.keys();
		while( keys.hasNext() ) {
			String key = (String) keys.next();

			int key2 = Integer.parseInt(key);

			Log.d("X_TAG", String.format("comparing key: %d with senderID: %d", key2, senderID));

			//only care about the records that has elements inside, otherwise treat as a 0 record entree
			if (key2 == senderID) {
				JSONObject value = pendingGiftsDict.optJSONObject(key);
				if (value.length() != 0) {
					JSONObject senderDict = new JSONObject();
					try {
						senderDict.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d("X_TAG", "Error: can't build server request cache for accepting gifts");
					}

					Log.d("X_TAG", String.format("I got the cache :%s", senderDict.toString()));

					return senderDict.toString();
				}
				else{
					Log.d("X_TAG", "I found an empty sender cache");
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Maps each sender key to its gift count as a string and leaves out empty senders. For
	 * example, {"5":{two gifts},"6":{}} gives {"5":"2"}. It returns null when the data is missing
	 * or empty, and an empty map if every sender is empty.
	 */
	public Map<String, String> getPendingGiftsNumMap(){

		GameshowUserExtendedData userData = getGameshowUserExtendedData();
		JSONObject pendingGiftsDict = userData.getPendingGiftsData();

		if (pendingGiftsDict == null || pendingGiftsDict.length() == 0)
			return null;

		Map<String, String> retMap = new HashMap<String,String>();

		Iterator<?> keys = pendingGiftsDict.keys();
		while( keys.hasNext() ) {
			String key = (String) keys.next();

			JSONObject senderDict = pendingGiftsDict.optJSONObject(key);
			if (senderDict.length()!=0){
				retMap.put(key, String.valueOf(senderDict.length()));
			}
		}
		return retMap;
	}
}
