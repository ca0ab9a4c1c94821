package com.meldelix.wfframework.ui.general;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.dialog.WFAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for building the "Game Over" dialog box which is shown at the end
 * of games.  It also queues game overs so they are shown one after another.
 *
 */
public class WFGameOverDialogHelper {

    /**
     * Listener used to respond to events needed to progress the game to the next state.
     */
    public interface WFGameOverDialogHelperListener {
        /**
         * Called when the game over prompt dialog is should be shown.
         */
        void showGameOverPrompt();

        /**
         * Called when the game is open and should switch to it.
         */
        void showGame();

        /**
         * Called when the game is creating a rematch.
         */
        void onCreatingGame();

        /**
         * Called when the game is done creating a rematch.
         */
        void onCreatingGameCompleted();
        /**
         * Receives the error text from a failed rematch or a failed switch to the new game.
         */
        void onCreatingGameFailed(String message);
    }

    /**
     * Map of game ids and the resolution reason for games where a user needs to
     * be notified.  Generally these are games that are in the "game over" state that we haven't yet notified the user about.
     */
    private Map<Long, WFGameOverReason> mGameOverIds = new HashMap<Long, WFGameOverReason>();

    /**
     * Helper listener
     */
    protected WFGameOverDialogHelperListener mListener;

    /**
     * Current game id the user is being notified about.  Set to -1 when no user needs to be notified.
     */
    protected long mCurrentGameId = -1;

    /**
     * The current game over reason.  Set to null when no user needs to be notified.
     */
    protected WFGameOverReason mCurrentGameOverReason = null;

    /**
     * If true, launch when rematch button is hit even if current game id is not the rematch game id
     */
    protected boolean mLaunch;

    /**
     * Callback that handles whether or not switching to the rematch game succeeds or fails
     */
    private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>(){
        // Switching to the rematch failed, so the current prompt is cleared and the next queued
        // game over can be shown.
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorString) {
            mListener.onCreatingGameFailed(errorString);
            mCurrentGameId = -1;
            mCurrentGameOverReason = null;
        }

        // The rematch is open, so the current prompt is cleared and the queue can move on.
        @Override
        public void onComplete(WFGameManager manager) {
            mListener.onCreatingGameCompleted();
            mListener.showGame();
            mCurrentGameId = -1;
            mCurrentGameOverReason = null;
        }
    };

    /**
     * Callback that handles whether or not rematch succeeds or fails
     */
    private final WFCallback<WFGame> mRematchCallback = new WFCallback<WFGame>(){
        // Used when the rematch is created without opening it. The current prompt is cleared so
        // the queue can move on.
        @Override
        public void onComplete(WFGame game) {
            mListener.onCreatingGameCompleted();
            mCurrentGameId = -1;
            mCurrentGameOverReason = null;
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorString) {
            mListener.onCreatingGameFailed(errorString);
            mCurrentGameId = -1;
            mCurrentGameOverReason = null;
        }
    };

    /**
     * Callback that handles whether or not rematch succeeds or fails
     */
    private final WFCallback<WFGame> mRematchLaunchCallback = new WFCallback<WFGame>(){
        @Override
        public void onComplete(WFGame game) {
            // The rematch exists, so it is made the current game. Success or failure is then
            // reported through mSetCurrentGameCallback.
            WFFramework.getGameCenter().setCurrentGame(game.getGameId(), mSetCurrentGameCallback);
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorString) {
            if(errorCode == WFAppModelErrorCode.TooManyGames){
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            }
            mListener.onCreatingGameFailed(errorString);
            mCurrentGameId = -1;
            mCurrentGameOverReason = null;
        }
    };

    /**
     * Constructor for the game over helper used to handle notifying the user that games are over
     * and allow the user to rematch or continue on to another game.  The listener is used to
     * perform the actual prompt and switching to the next game.
     * @param listener
     */
    public WFGameOverDialogHelper(WFGameOverDialogHelperListener listener, boolean launchRematches) {
        // A current id of -1 marks that no prompt is active, and the queue only advances while
        // that holds.
        mListener = listener;
        mLaunch = launchRematches;
        mCurrentGameId = -1;
        mCurrentGameOverReason = null;
    }

    /**
     * "Stacks" game over prompts to be shown after the
     * current one with the given game ids and reasons.
     * @param gameOvers Map containing game ids and the reasons they ended.
     */
    public void handleGameOvers(Map<Long, WFGameOverReason> gameOvers) {
         // Game overs that arrive in bulk skip the game on screen, because that game shows its own
         // end state.
         handleGameOvers(gameOvers, false);
    }

    /**
     * "Stacks" a game over prompt to be shown after the
     * current one with the given game id and reason.
     * @param gameId Id of the game ended
     * @param gameOverReason The reason the game ended
     */
    public void handleGameOver(long gameId, WFGameOverReason gameOverReason) {
        Map<Long, WFGameOverReason> gameOverMap = new HashMap<Long, WFGameOverReason>();
        gameOverMap.put(gameId, gameOverReason);
        // A single game over is queued even when it belongs to the current game.
        handleGameOvers(gameOverMap, true);
    }

    /**
     *
     * Stacks set of game over prompts to be shown after the
     * current one with the given game ids and reasons.  This method also accepts a flag
     * for whether or not to allow the current game to be included in stacking for the list of completed games.
     * @param gameOvers Map containing game ids and the reasons they ended.
     * @param allowCurrentGame Whether to allow the current game to be added to stacking list.
     */
    public void handleGameOvers(Map<Long, WFGameOverReason> gameOvers, boolean allowCurrentGame) {
        // OutOfSync results are never queued, because they carry nothing to tell the user. A
        // repeated game id overwrites the reason queued earlier.
        if (gameOvers.size() > 0) {
            // Find out if any of these need a prompt
            for (Map.Entry<Long, WFGameOverReason> gameOver : gameOvers.entrySet()) {
                // Never queue the game that is currently shown, or the watched out of sync event, we don't really have any information to show in this case
                if ((WFFramework.getGameCenter().hasCurrentGame()
                        && gameOver.getKey()==WFFramework.getGameCenter().getCurrentGameId()
                        && !allowCurrentGame)
                        || gameOver.getValue() == WFGameOverReason.OutOfSync) {
                    continue;
                }
                // The queue is guarded by this object because presentNextGameOverDialog reads and
                // removes entries under the same lock.
                synchronized (this) {
                    mGameOverIds.put(gameOver.getKey(), gameOver.getValue());
                }
            }
        }
        presentNextGameOverDialog();
    }

    /**
     * Creates a rematch with the player of the last ended game.
     */
    private void rematch() {
        mListener.onCreatingGame();
        boolean launchRematches = mLaunch;
        // If the user is looking at the ended game, the rematch is always opened, whatever mLaunch
        // says.
        if (WFFramework.getGameCenter().hasCurrentGame() && WFFramework.getGameCenter().getCurrentGameId() == mCurrentGameId) {
            launchRematches = true;
        }
        WFFramework.getGameCenter().createRematchGame(mCurrentGameId, launchRematches ? mRematchLaunchCallback : mRematchCallback);
    }

    /**
     * Handles when the user presses okay in the game over dialog.
     */
    public void onOkDialog() {
        // Here "ok" means the positive Rematch button, not the button labelled OK.
        rematch();
        Toybox.getAnalyticsManager().logEvent("game_action: create_game: rematch_yes");
    }

    /**
     * Handles when the user presses cancel or back in the game over dialog.
     */
    public void onCancelDialog() {
        // If the user hits the cancel button, reset the game, saying they don't want to be reminded.
        mCurrentGameId = -1;
        mCurrentGameOverReason = null;
        Toybox.getAnalyticsManager().logEvent("game_action: create_game: rematch_no");
    }

    /**
     * Presents the next game over dialog if needed.
     */
    protected void presentNextGameOverDialog() {
        // Pops one queued game, in HashMap iteration order rather than arrival order, only when no
        // prompt is already active. It then asks the listener to show it and vibrates.
        synchronized (this) {
            if (mGameOverIds.size() > 0 && mCurrentGameId == -1) {
                mCurrentGameId = mGameOverIds.keySet().iterator().next();
                mCurrentGameOverReason = mGameOverIds.get(mCurrentGameId);
                mGameOverIds.remove(mCurrentGameId);
                mListener.showGameOverPrompt();
                Toybox.getVibrationManager().vibrate();
            }
        }
    }

    /**
     * Returns null when no prompt is active. The game must still be known to the game center, or
     * getGame's result is dereferenced as it stands.
     */
    public WFNewAlertDialogFragment buildGameOverDialog(Context context, int requestCode){
        if (mCurrentGameId == -1) {
            return null;
        }
        WFGame game = WFFramework.getGameCenter().getGame(mCurrentGameId);
        WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(context, requestCode);
        // The name comes from the user record when one exists, and otherwise from the name stored
        // on the game.
        builder.setMessage(getGameOverReasonString(context, mCurrentGameOverReason, opponent != null ? opponent.getDisplayName(): game.getOpponentName()));
        // The negative button is OK, which closes the prompt, and the positive button is Rematch,
        // which leads to onOkDialog.
        builder.setNegativeButton(R.string.btn_ok);
        builder.setPositiveButton(R.string.btn_rematch);
        return builder.create();
    }

    /**
     * Build game over notification dialog based on the message passed in
     * @param context Context to use for string resources
     * @param message Message to display.
     * @return Returns a new WFAlertDialogFragment configured to display the given gameover message.
     */
    @Deprecated
    protected WFAlertDialogFragment buildGameOverDialog(Context context, int requestCode, String message) {
        // All the dialogs have Ok and Rematch buttons
        return UIUtils.buildAlertDialog(requestCode, null, message, true, true, context.getString(R.string.btn_ok), context.getString(R.string.btn_rematch));
    }


    /**
     * Utility method to build an AlertDialog based on the GameOverReason given
     */
    @Deprecated
    protected WFAlertDialogFragment buildGameOverDialog(Context context, int requestCode, long gameId, WFGameOverReason reason) {
        WFGame game = WFFramework.getGameCenter().getGame(gameId);
        WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());

        return buildGameOverDialog(context, requestCode, reason, opponent != null ? opponent.getDisplayName() : game.getOpponentName());
    }

    /**
     * Build game over notification dialog based on the reason and opponent name passed in
     */
    @Deprecated
    protected WFAlertDialogFragment buildGameOverDialog(Context context, int requestCode, WFGameOverReason gameOverReason, String opponentName) {
        WFAlertDialogFragment dialog = null;
        // Reasons not listed here, OutOfSync among them, produce a null dialog.
        switch (gameOverReason) {
            case Draw: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_draw), opponentName));
                break;
            }
            case YouWon: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_you_won), opponentName));
                break;
            }
            case TheyWon: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_they_won), opponentName));
                break;
            }
            case YouResigned:
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_you_resigned), opponentName));
                break;
            case TheyResigned: {
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_they_resigned), opponentName));
                break;
            }
            case YouDeclined:
                // For a declined invite the current user's own name fills the format, not the
                // opponent's.
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_declined_invite), WFFramework.getUserCenter().getCurrentUser().getName()));
                break;
            case TheyDeclined: {
                dialog = buildGameOverDialog(context, requestCode, String.format(context.getString(R.string.txt_gameover_declined_invite), opponentName));
                break;
            }
            default:
                // nothing to show
        }

        return dialog;
    }

    /**
     * Returns the string for the reason a game ended.
     *
     * @param context Context to get the string resources from
     * @param gameOverReason The gameover reason
     * @param opponentName The name of the opponent
     * @return Returns the string for the reason a game ended.
     */
    protected String getGameOverReasonString(Context context, WFGameOverReason gameOverReason, String opponentName) {
        // Draw and win outcomes log a success event each time this is called. Reasons not listed
        // return null.
        String reason = null;
        switch (gameOverReason) {
            case Draw: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                reason = String.format(context.getString(R.string.txt_gameover_draw), opponentName);
                break;
            }
            case YouWon: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                reason = String.format(context.getString(R.string.txt_gameover_you_won), opponentName);
                break;
            }
            case TheyWon: {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
                reason = String.format(context.getString(R.string.txt_gameover_they_won), opponentName);
                break;
            }
            case YouResigned:
                reason = String.format(context.getString(R.string.txt_gameover_you_resigned), opponentName);
                break;
            case TheyResigned: {
                reason = String.format(context.getString(R.string.txt_gameover_they_resigned), opponentName);
                break;
            }
            case YouDeclined:
                // For the current user's own decline, the string is filled with the current user's
                // name.
                reason = String.format(context.getString(R.string.txt_gameover_declined_invite), WFFramework.getUserCenter().getCurrentUser().getName());
                break;
            case TheyDeclined: {
                reason = String.format(context.getString(R.string.txt_gameover_declined_invite), opponentName);
                break;
            }
            default:
                // nothing to show
        }

        return reason;
    }
}
