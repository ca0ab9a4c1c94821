/*
 * Tracks the life of one gift-sending request on screen: a progress dialog opens when sending
 * starts, and it is removed again when the request errors, is cancelled or completes. The user is
 * then told the outcome through a JNI confirmation. Each outcome handler removes the dialog opened
 * by onSendGiftingRequestStarted under the same dialog ID, so that method runs first. On a
 * successful completion the gift's cost is deducted, the coin display is refreshed, and a message
 * names the prize and the recipient looked up from mOppoID. Every handler fetches the game
 * fragment from the fragment manager singleton.
 */
package com.meldelix.gswf.appmodel;

import android.util.Log;

import com.meldelix.gswf.GameshowConstants;
import com.meldelix.gswf.GameshowFragmentManager;
import com.meldelix.gswf.R;
import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.gswf.ui.game.GameshowGameFragment;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

public class GameshowSendGiftingRequestCallback extends WFRemoteServiceCallback<Integer> {

    /**
     * User ID that onComplete looks up in the framework user center to name the recipient; it must
     * be set before a successful completion arrives.
     */
    public int mOppoID;

    /**
     * Shows a progress dialog keyed by the SendingGifts dialog ordinal, the same key the outcome
     * handlers remove. The cast assumes the fragment manager currently holds a
     * GameshowGameFragment.
     */
    public void onSendGiftingRequestStarted() {

        Log.d("X_TAG", "GameshowSendGiftingRequestCallback onCreateSendGiftingRequestCallback onSendGiftingRequestStarted");

        GameshowGameFragment gameFragment = (GameshowGameFragment)GameshowFragmentManager.getInstance().getGameFragment();

        gameFragment.showDialog(
                WFNewAlertDialogFragment.createGeneralProgressDialog(
                        gameFragment.getContext(),
                        GameshowConstants.GameshowDialogId.GameshowGameFragment_SendingGifts.dialogOrdinal(),
                        gameFragment.getString(R.string.txt_sending_gifts)));
    }

    /**
     * Closes the progress dialog and shows the failure text with an empty title; requestId, error
     * and message are not used.
     */
    @Override
    public void onError(int requestId, WFRemoteServiceErrorCode error, String message) {

        GameshowGameFragment gameFragment = (GameshowGameFragment)GameshowFragmentManager.getInstance().getGameFragment();

        gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_SendingGifts.dialogOrdinal());

        GameshowJNIBridge.showSimpleConfirmationWithTitleAndContent(String.valueOf(""), GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.GiftSentFail));

        Log.d("X_TAG", "optional: error log");
    }

    /**
     * Handled exactly like an error: the dialog closes and the same failure confirmation appears.
     */
    @Override
    public void onCancelled(int requestId) {

        GameshowGameFragment gameFragment = (GameshowGameFragment)GameshowFragmentManager.getInstance().getGameFragment();

        gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_SendingGifts.dialogOrdinal());

        GameshowJNIBridge.showSimpleConfirmationWithTitleAndContent(String.valueOf(""), GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.GiftSentFail));

        Log.d("X_TAG", "optional: error log");
    }

    /**
     * Empty; this class reacts to the result only in onComplete.
     */
    @Override
    public void onPostExecute(
            int requestId, int minimumClientVersion, int requiredDBVersion, boolean forcedDBReset, boolean forcedGameDBReset, Integer result
    ){

    }

    /**
     * A giftID of -1 is treated as failure and gets the same message as onError; any other value
     * counts as a sent gift.
     */
    @Override
    public void onComplete(int requestId, Integer giftID){

        GameshowGameFragment gameFragment = (GameshowGameFragment)GameshowFragmentManager.getInstance().getGameFragment();
        gameFragment.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_SendingGifts.dialogOrdinal());

        if (giftID == - 1) GameshowJNIBridge.showSimpleConfirmationWithTitleAndContent(String.valueOf(""), GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.GiftSentFail));
        else {
            //deduct the gift cost
            int cost = GameshowJNIBridge.getGiftCostByPrizeID(giftID);
            // The cost comes from the native side by prize ID and is deducted before
            // resetCoinsDisplay, so the refreshed display already shows the lower balance.
            GameshowBindings.deductGiftSendingSpend(cost, "");

            //refresh coins display
            GameshowJNIBridge.resetCoinsDisplay();

            // The recipient's name falls back step by step: getFacebookName, then getName, then
            // the localized PlayerB string.
            WFUser oppo = WFFramework.getUserCenter().getUser(mOppoID);
            String nickname = oppo.getFacebookName();
            if (nickname == null)
                nickname = oppo.getName();
            if (nickname == null)
                nickname = GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.PlayerB);

            // If the native side has no name for this prize ID, the literal "gift" is used in the
            // message.
            String prizeName = GameshowJNIBridge.getPrizeNameByPrizeID(giftID);
            if (prizeName == null)
                prizeName = "gift";

            // The GiftSentSuccess format string receives prizeName first and nickname second, so
            // its placeholders must follow that order.
            GameshowJNIBridge.showSimpleConfirmationWithTitleAndContent(GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.GiftSent), String.format(GameshowFragmentManager.getInstance().getGameFragment().getSafeString(R.string.GiftSentSuccess), prizeName, nickname));

        }
    }
}
