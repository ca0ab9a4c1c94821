/*
 * Drives the gift-acceptance flow around a remote request. onAcceptGiftsRequestStarted shows a
 * progress dialog on the game fragment and starts an "accepting_gifts" profile, and the error,
 * cancel and complete callbacks each remove that dialog by the same dialog id. On completion,
 * every prize in the result map is granted through an economy transaction and collected into a
 * JSON object. That object goes to native code to show a confirmation, and then the user data is
 * fetched again.
 */
package com.meldelix.gswf.appmodel;

import android.util.Log;

import com.meldelix.gswf.GameshowConstants;
import com.meldelix.gswf.GameshowFragmentManager;
import com.meldelix.gswf.R;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.gswf.ui.game.GameshowGameFragment;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowAcceptGiftsRequestCallback extends WFRemoteServiceCallback<Map<Integer, Integer>> {

	private static final String LOG_TAG = GameshowAcceptGiftsRequestCallback.class.getSimpleName();

    /**
     * Called before the request runs; the dialog id used here is the one the three callbacks below
     * remove.
     */
    public void onAcceptGiftsRequestStarted() {
        GameshowGameFragment gameFragment = (GameshowGameFragment) GameshowFragmentManager.getInstance().getGameFragment();
        gameFragment.showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(gameFragment.getContext(),
                GameshowConstants.GameshowDialogId.GameshowGameFragment_AcceptingGifts.dialogOrdinal(),
                gameFragment.getString(R.string.txt_accepting_gifts)));
        // This profile is stopped and printed only in onComplete.
        Toybox.getProfiler().startProfile("accepting_gifts");
    }

	@Override
	public void onError(int aConnectionType, WFRemoteServiceErrorCode errorCode, String errorMessage) {
		GameshowGameFragment gameFragment = (GameshowGameFragment) GameshowFragmentManager.getInstance().getGameFragment();
		gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_AcceptingGifts.dialogOrdinal());
		Log.d("X_TAG", "optional: error log");
	}

	@Override
	public void onCancelled(int i_iConnectionType) {
		GameshowGameFragment gameFragment = (GameshowGameFragment) GameshowFragmentManager.getInstance().getGameFragment();
		gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_AcceptingGifts.dialogOrdinal());
		Log.d("X_TAG", "optional: error log");
	}

	/**
	 * Does no work here; the result is handled in onComplete.
	 */
	@Override
	public void onPostExecute(int aConnectionType, int aMinClientVersion, int aMinDBVersion, boolean aResetDB,
			boolean aResetGameCache, Map<Integer, Integer> priceResult) {
	}

	@Override
	public void onComplete(int aConnectionType, Map<Integer, Integer> priceResult) {
		GameshowGameFragment gameFragment = (GameshowGameFragment) GameshowFragmentManager.getInstance().getGameFragment();
		gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_AcceptingGifts.dialogOrdinal());
		// Stays empty when the map is null, so the native confirmation still runs, with "{}".
		JSONObject jsonObject = new JSONObject();
		if(priceResult != null) {
			Set<Map.Entry<Integer, Integer>> entrys = priceResult.entrySet();
			Iterator<Map.Entry<Integer, Integer>> iter = entrys.iterator();
			Map.Entry<Integer, Integer> nextEnt = null;
			while(iter.hasNext()) {
				nextEnt = iter.next();
				int prizeId = nextEnt.getKey();
				int finalPrice = nextEnt.getValue();
				try {
					// Keys become strings; for example, an entry 7→3 is stored as "7":3.
					jsonObject.put(String.valueOf(prizeId), finalPrice);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The JSON entry is written before the grant, so a prize whose grant fails still
				// appears in the confirmation.
				String strCode = GameshowJNIBridge.getPrizeCodeByPrizeID(prizeId);
				// Each prize gets its own transaction; an exception is logged and the loop moves
				// on to the next prize.
				try {
					final EconomyTransaction txn = EconomyManager.getSharedManager().beginTransaction(
							"gift/Prize", null);
					txn.grantGood(strCode, finalPrice);
					txn.commitTransaction();
					Log.d(LOG_TAG, String.format("Granted %d %s", finalPrice, strCode));
				} catch (Exception exception) {
					Log.e(LOG_TAG, "ECONOMY: Could not grant accepted gift", exception);
				}

			}
		}
		String jsonString = jsonObject.toString();
		GameshowJNIBridge.showAcceptedGiftsConfirmation(jsonString);
		Toybox.getProfiler().stopProfileAndPrint("accepting_gifts");

		GameshowUserCenter gameshowUserCenter = ((GameshowUserCenter) WFFramework.getUserCenter());
		// Reloads the current user's data on the calling thread once all grants have been
		// attempted.
		gameshowUserCenter.getCurrentUserData(ThreadMode.CurrentThread);
	}
}
