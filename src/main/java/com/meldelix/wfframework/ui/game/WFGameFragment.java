/*
 * Runs the screen for whichever game the game center currently marks as current, and every game id
 * here is read from the game center on each use. While resumed, the fragment observes the game
 * center and keeps a polling timer armed. Refresh and move-submission events are handed to the
 * game view's queue, where they update the inventory and redraw the UI. Dialogs for sending a
 * move, rematch, resign, invite, brag and game over are matched to button clicks by DialogId
 * ordinals. Navigation such as close, show game, chat, store and survey goes to the attached
 * listener.
 */
package com.meldelix.wfframework.ui.game;

import android.os.Bundle;
import android.widget.Toast;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.general.WFGameOverDialogHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the concrete game view and the exit step. The view reads state and asks for
 * actions through the data source and delegate methods, and the game-over helper calls back into
 * the dialog methods near the end.
 */
public abstract class WFGameFragment extends WFBaseFragment implements
    WFGameCenterObserver,
    WFGameView.WFGameViewDataSource,
    WFGameView.WFGameViewDelegate,
    WFGameOverDialogHelper.WFGameOverDialogHelperListener {

    /**
     * Implemented by the host. Each call site here fetches it through getFragmentListener() and
     * checks it for null first, so a detached fragment silently skips navigation.
     */
    public interface WFGameFragmentListener extends WFBaseFragment.WFBaseFragmentListener {
        void onClose(WFGameFragment gameFragment);
        void showGame(WFGameFragment gameFragment);
        /**
         * The boolean result matters only in showChat, where true also zeroes the unread count.
         * The hide results are ignored, because hideChat and hideStore report true whenever a
         * listener exists.
         */
        boolean showChat(WFGameFragment gameFragment);
        boolean hideChat(WFGameFragment gameFragment);
        boolean showStore(WFGameFragment gameFragment);
        boolean hideStore(WFGameFragment gameFragment);
        void showNPSSurvey(WFGameFragment gameFragment, String url);
    }

    /**
     * True until the first onResume loads the initial state and refreshes the view, so later
     * resumes skip that one-time setup.
     */
    protected boolean mInitialDisplay = true;
    /**
     * Set from the game manager in loadInitialState, and latched to true in refreshGameUIAfterMove
     * once the game manager reports the game over.
     */
    protected boolean mGameOver = false;
    /**
     * Set when a resign or a stored local move is submitted; while it is true, resign and
     * declineInvite do nothing. It is cleared when onSubmittedMove finishes, or when onResume
     * finds nothing left to send.
     */
    protected boolean mMoveInProgress = false;
    /**
     * True only when the rematch prompt came from the view's rematch action. It picks which
     * analytics event the yes or no answer logs, and either answer resets it.
     */
    protected boolean mManualRematch = false;
    /**
     * Raised when the resign confirmation is shown and lowered by either button on that dialog.
     */
    protected boolean mResignPending = false;
    /**
     * Created in onCreate. It builds the create-game prompt and handles the game-over reasons
     * delivered by syncs.
     */
    protected WFGameOverDialogHelper mGameOverDialogHelper;

    /**
     * When non-null, onBackPressed asks the listener to show a survey at this URL after exiting
     * the game.
     */
    private String mSurveyURL;

    /**
     * Besides drawing, the view's post() moves observer and callback work onto its queue. Several
     * observer methods return early when this is null.
     */
    protected abstract WFGameView getGameView();
    /**
     * Called before the fragment closes itself, both on back press and after successfully
     * switching the current game.
     */
    protected abstract void exitGame();

    /**
     * At most one live timer at a time. doDelayedRefresh cancels the old one before arming
     * another, and onPause cancels and clears it so no polling runs while paused.
     */
    private Timer mRefreshTimer;

    /**
     * Seeded in onCreate from the current game, recounted on any refresh carrying chat ids, and
     * zeroed when the listener shows chat.
     */
    private int mNumberOfUnreadChats = 0;

    /******************************/
    /* BEGIN CALLBACK DEFINITIONS */
    /******************************/
    private final WFCallback<WFGame> mRematchCallback = new WFCallback<WFGame>() {

        // Used by rematch(false): the new game is created but not opened, so success only removes
        // the progress dialog.
        @Override
        public void onComplete(WFGame result) {
            removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
            // TooManyGames adds an extra analytics event; every error code then clears the
            // progress dialog and shows the message under the oops title.
            if (errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            }

            removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
            showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
        }
    };

    /**
     * Used by rematch(true). On success the new game is made current, and the creating-game dialog
     * stays up until mSetCurrentGameCallback removes it.
     */
    private final WFCallback<WFGame> mRematchLaunchCallback = new WFCallback<WFGame>() {

        @Override
        public void onComplete(WFGame result) {
            // Chains into the shared set-current-game callback, so a launched rematch goes through
            // the same exit-show-close path as a game swap.
            WFFramework.getGameCenter().setCurrentGame(result.getGameId(), getSetCurrentGameCallback());
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
            if (errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            }

            removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
            showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
        }
    };

    /**
     * Shared by the rematch launch path and swapToNextActiveGame. It reports the result of making
     * another game current.
     */
    private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>() {

        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
            // Posting through the view puts the toast on the UI thread, whatever thread delivers
            // this callback.
            getGameView().post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }

            });

            removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
        }

        @Override
        public void onComplete(WFGameManager result) {
            // The order matters: this game is exited, the listener is asked to show the
            // now-current game, and only then is the progress dialog dropped and this fragment
            // closed.
            exitGame();

            if (getFragmentListener() != null) {
                getFragmentListener().showGame(WFGameFragment.this);
            }

            removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
            finishFragment();
        }

    };

    /**
     * Exposes the same callback so other code switching games gets the identical exit-and-show
     * behavior.
     */
    public WFCallback<WFGameManager> getSetCurrentGameCallback() {
        return mSetCurrentGameCallback;
    }
    /*****************************/
    /* END CALLBACK DEFINITIONS  */
    /*****************************/

    private static final long ONE_SECOND = 1000;

    private static final String LOG_TAG = WFGameFragment.class
            .getSimpleName();

    /**
     * Value in seconds, with 60 passed to the config manager as the fallback. doDelayedRefresh
     * doubles it and converts to milliseconds, so 60 becomes 60 × 1000 × 2 = 120000 ms.
     */
    private static long getShortPollTime() {
        return Toybox.getConfigManager().getLong("ShortPollTimer", 60);
    }

    /**
     * Recorded when the first-time dialog is confirmed. After that,
     * shouldDisplayFirstMoveExplanation returns false.
     */
    private static void dismissFirstTimeUserExperience() {
        WFFramework.getUserCenter().getUserPreferences().setFirstTimeUserExperienceCompleted(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The unread count is seeded only when a current game exists and the game center can
        // return it; otherwise it stays 0.
        if (WFFramework.getGameCenter().hasCurrentGame() != false) {
            WFGame game = WFFramework.getGameCenter().getGame(getCurrentGameId());
            if (game != null)
                mNumberOfUnreadChats = game.getNumberOfUnreadChatMessages();
        }
        mGameOverDialogHelper = new WFGameOverDialogHelper(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so game center events reach this fragment only
        // while it is resumed.
        WFFramework.getGameCenter().addObserver(this);
        // Arms polling for the current game right away on every resume.
        doDelayedRefresh();

        Toybox.getAnalyticsManager().ztSessionStatCounterIncrement("games_opened");

        // Initial state must load before the first refresh, because loadInitialState sets
        // mGameOver and starts or stops watching the game.
        if (mInitialDisplay != false) {
            loadInitialState();
            getGameView().refreshUI();
            getGameView().refreshGameWatcher();
            mInitialDisplay = false;
        }

        // Deferred to the view's queue. The checks run in order: a send already in flight shows
        // the blocking sending dialog. Otherwise a stored local move is submitted now and marked
        // in progress. Otherwise any leftover sending dialog is removed, and if a move had been in
        // progress the UI is refreshed to show its result.
        getGameView().post(new Runnable() {

            @Override
            public void run() {
                if (WFFramework.getGameCenter().isSendingMove(getCurrentGameId()) != false) {
                    showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.WFGameFragment_SendingMove.ordinal(), getSafeString(R.string.txt_sending_move)), true);
                } else if (WFFramework.getGameCenter().hasLocalMovePending(getCurrentGameId()) != false) {
                    mMoveInProgress = true;
                    WFFramework.getGameCenter().submitMove(getCurrentGameId());
                } else {
                    removeDialog(DialogId.WFGameFragment_SendingMove.ordinal());
                    if (mMoveInProgress != false) {
                        mMoveInProgress = false;
                        refreshGameUIAfterMove(true);
                    }
                }
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        WFFramework.getGameCenter().removeObserver(this);

        // Stops polling while paused; onResume arms a fresh timer through doDelayedRefresh.
        if(mRefreshTimer != null){
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Always consumes the back press by returning true. It exits the game, optionally asks for the
     * survey, then closes.
     */
    @Override
    public boolean onBackPressed() {
        exitGame();

        if (mSurveyURL != null && getFragmentListener() != null) {
            getFragmentListener().showNPSSurvey(this, mSurveyURL);
        }

        finishFragment();
        return true;
    }

    /**
     * Null by default; subclasses override this and getFtueMessage to give the first-time dialog
     * its text.
     */
    protected String getFtueTitle() {
        return null;
    }

    protected String getFtueMessage() {
        return null;
    }

    /**
     * Default rule used by promptForResign; subclasses may return false to allow resigning at any
     * time.
     */
    protected boolean onlyAllowResignOnCurrentTurn() {
        return true;
    }

    /**
     * True only when a user is signed in and has not yet completed the first-time experience.
     */
    protected boolean shouldDisplayFirstMoveExplanation() {
        return WFFramework.getUserCenter().hasCurrentUser() && !WFFramework.getUserCenter().getUserPreferences().isFirstTimeUserExperienceCompleted();
    }

    protected void showFirstTimeUserExperienceDialog() {
        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_FirstTimeUserExperience.ordinal(), getFtueTitle(), getFtueMessage()));
    }

    /**
     * Builds an editable text dialog whose title is formatted with the opponent's name and whose
     * text box is prefilled from getBragTweet(false). OK posts the edited text; Cancel falls back
     * to the game-over prompt.
     */
    private void showTwitterBragDialog(WFGameManager gameManager) {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), DialogId.WFGameFragment_TwitterBrag.ordinal());
        builder.setTextInputEnabled(true);

        String dialogTitle = String.format(getSafeString(R.string.txt_twitter_brag_title), gameManager.getOpponent().getName());
        builder.setTitle(dialogTitle);

        builder.setMessage(getSafeString(R.string.txt_twitter_brag_message));
        builder.setTextInputEnabled(true);

        String bragTweet = gameManager.getBragTweet(false);
        builder.setEditTextDefaultText(bragTweet);

        builder.setNegativeButton(getSafeString(R.string.btn_cancel));
        builder.setPositiveButton(getSafeString(R.string.btn_ok));

        WFNewAlertDialogFragment dialogFragment = builder.create();

        showDialog(dialogFragment);
    }

    /**
     * Dispatches on the dialog id ordinal. Ids not handled here go to the base class.
     */
    @Override
    public void onPositiveButtonClicked(int dialogId, String inputString) {
        if (dialogId == DialogId.WFGameFragment_FirstTimeUserExperience.ordinal()) {
            dismissFirstTimeUserExperience();
        } else if (dialogId == DialogId.WFGameFragment_TwitterBrag.ordinal()) {
            WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
            // Without a current user, nothing is posted and no progress dialog appears.
            if (currentUser == null) {
                return;
            }
            String bragStringToTweet = inputString;
            // String.replace swaps every occurrence of the placeholder string for the user's brag
            // link; text without the placeholder is posted unchanged.
            if (inputString.contains(getSafeString(R.string.txt_twitter_link_placeholder))) {
                bragStringToTweet = inputString.replace(getSafeString(R.string.txt_twitter_link_placeholder), currentUser.getTwitterBragLink());
            }

            // The progress dialog is removed in both the error and the success branch of the post
            // callback.
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(this.getContext(), DialogId.WFGameFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));

            WFFramework.getUserCenter().postTweet(bragStringToTweet, new WFCallback<Void>(){

                @Override
                public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
                    removeDialog(DialogId.WFGameFragment_Progress.ordinal());

                    if (errorCode == WFAppModelErrorCode.UnauthorizedTwitterAccess) {
                        // since we are not authorized, logout of twitter to clear our credentials
                        WFFramework.getUserCenter().getCurrentUser().logoutOfTwitter();
                    }

                    // The error is shown for every error code, after the optional logout.
                    showErrorMessage(getSafeString(R.string.error_code_unexpected_failure), errorMessage);
                }

                @Override
                public void onComplete(Void result) {
                    removeDialog(DialogId.WFGameFragment_Progress.ordinal());

                    // A separate okay dialog confirms the post; its id is not handled in the click
                    // methods here.
                    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_TwitterSuccess.ordinal(), getSafeString(R.string.txt_twitter_post_success_title), getSafeString(R.string.txt_twitter_post_success_message)));
                }

            });
        } else if (dialogId == DialogId.WFGameFragment_Invite.ordinal()) {
            acceptInvite();
        } else if (dialogId == DialogId.WFGameFragment_Rematch.ordinal()) {
            // A yes to rematch creates the new game and launches it, through
            // mRematchLaunchCallback.
            rematch(true);

            if (mManualRematch) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: manual_rematch_yes");
            } else {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: rematch_yes");
            }

            mManualRematch = false;
        } else if (dialogId == DialogId.WFGameFragment_Resign.ordinal()) {
            Toybox.getAnalyticsManager().logEvent("game_action: game_ended: resign_button: yes");
            // resign() ignores the request while a move is in progress. The pending flag is
            // lowered either way.
            resign();
            mResignPending = false;
        } else if (dialogId == DialogId.WFGameFragment_CreateGamePrompt.ordinal()) {
            // The create-game prompt's answers are handled entirely by the helper.
            mGameOverDialogHelper.onOkDialog();
        } else {
            super.onPositiveButtonClicked(dialogId, inputString);
        }
    }

    @Override
    public void onNegativeButtonClicked(int dialogId, String inputString) {
        if (dialogId == DialogId.WFGameFragment_TwitterBrag.ordinal()) {
            // Declining the brag still leads to the normal create-game prompt, so the game-over
            // flow continues.
            showDialog(mGameOverDialogHelper.buildGameOverDialog(getActivity(), DialogId.WFGameFragment_CreateGamePrompt.ordinal()));
        } else if (dialogId == DialogId.WFGameFragment_Invite.ordinal()) {
            // A no to the invite submits a decline move for the current game.
            declineInvite();
        } else if (dialogId == DialogId.WFGameFragment_Rematch.ordinal()) {
            if (mManualRematch) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: manual_rematch_no");
            } else {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: rematch_no");
            }

            mManualRematch = false;
        } else if (dialogId == DialogId.WFGameFragment_Resign.ordinal()) {
            Toybox.getAnalyticsManager().logEvent("game_action: game_ended: resign_button: no");

            mResignPending = false;
        } else if (dialogId == DialogId.WFGameFragment_CreateGamePrompt.ordinal()) {
            mGameOverDialogHelper.onCancelDialog();
        } else {
            super.onNegativeButtonClicked(dialogId, inputString);
        }
    }

    /**
     * The cast requires the attached listener to implement WFGameFragmentListener; any other type
     * throws ClassCastException.
     */
    @Override
    protected WFGameFragmentListener getFragmentListener() {
        return (WFGameFragmentListener)super.getFragmentListener();
    }

    /******************************/
    /*  BEGIN GAME FRAGMENT APIs  */
    /******************************/
    public boolean swapToNextActiveGame() {
        // Picks the first your-turn game in the order getGames returns. It returns true as soon as
        // the switch is requested, before the callback reports success or failure.
        boolean didSwap = false;
        if (WFFramework.getGameCenter().hasCurrentGame()) {
            List<WFGame> games = WFFramework.getGameCenter().getGames(0);

            WFGame nextgame = null;

            for (WFGame g : games) {
                if (g.isYourTurn()) {
                    nextgame = g;
                    break;
                }
            }
            if (nextgame != null) {
                WFFramework.getGameCenter().setCurrentGame(nextgame.getGameId(), mSetCurrentGameCallback);
                didSwap = true;
            }
        }
        return didSwap;
    }

    /**
     * Counts your-turn games in the same list that swapToNextActiveGame scans; it returns 0 when
     * none are your turn.
     */
    public int getYourActiveGamesCount() {
        int result = 0;
        List<WFGame> games = WFFramework.getGameCenter().getGames(0);

        for (WFGame g : games) {
            if (g.isYourTurn()) {
                result++;
            }
        }
        return result;
    }
    /******************************/
    /*   END GAME FRAGMENT APIs   */
    /******************************/

    /****************************************/
    /*  BEGIN GAME VIEW DATA SOURCE HANDLER */
    /****************************************/
    @Override
    public boolean showChat(WFGameView gameView) {
        // The chat analytics event is logged only when the opponent is watching, with a
        // turn-dependent label.
        if (this.isGameBeingWatched(gameView)) {
            if (this.isYourTurn(gameView) != false) {
                Toybox.getAnalyticsManager().ztCount("flows", "chat", "your_move", "googly_eyes", null, "1", null);
            } else {
                Toybox.getAnalyticsManager().ztCount("flows", "chat", "their_move", "googly_eyes", null, "1", null);
            }
        }

        boolean didShowChat = false;
        // The unread count is reset only when the listener reports that chat was actually shown.
        if (getFragmentListener() != null && getFragmentListener().showChat(this)) {
            didShowChat = true;
            mNumberOfUnreadChats = 0;
        }

        return didShowChat;
    }

    @Override
    public boolean hideChat(WFGameView gameView) {
        boolean didHideChat = false;
        // Returns true whenever a listener exists, ignoring what hideChat itself returned.
        if (getFragmentListener() != null) {
            getFragmentListener().hideChat(this);
            didHideChat = true;
        }
        return didHideChat;
    }

    @Override
    public boolean showStore(WFGameView gameView) {
        // Returns false when no listener is attached; otherwise it returns the listener's answer.
        return getFragmentListener() != null ? getFragmentListener().showStore(this) : false;
    }

    @Override
    public boolean hideStore(WFGameView gameView) {
        boolean didHideStore = false;
        if (getFragmentListener() != null) {
            getFragmentListener().hideStore(this);
            didHideStore = true;
        }
        return didHideStore;
    }

    @Override
    public void rematch(WFGameView gameView) {
        // Marks the prompt as user-initiated so the answer logs the manual rematch events.
        mManualRematch = true;
        promptForRematch();
    }

    @Override
    public void resign(WFGameView gameView) {
        // Resigning always goes through the confirmation prompt first.
        promptForResign();
    }

    @Override
    public void checkForInvitation(WFGameView gameView) {
        // The invite dialog appears only when the game manager says it should. Yes leads to
        // acceptInvite; No leads to declineInvite.
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        if (gameManager != null && gameManager.shouldShowInvite()) {
            String opponentName = WFFramework.getGameCenter().getCurrentGameManager().getOpponent().getDisplayName();
            String question = String.format(getSafeString(R.string.txt_accept_invite_question), opponentName);

            WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), DialogId.WFGameFragment_Invite.ordinal());
            builder.setMessage(question);
            builder.setNegativeButton(getSafeString(R.string.txt_no));
            builder.setPositiveButton(getSafeString(R.string.txt_yes));

            WFNewAlertDialogFragment dialogFragment = builder.create();

            showDialog(dialogFragment);
        }
    }
    /****************************************/
    /*   END GAME VIEW DATA SOURCE HANDLER  */
    /****************************************/

    /********************************/
    /*  BEGIN GAME SPECIFIC LOGIC   */
    /********************************/

    protected void resign() {
        // The guard prevents a second resign or move while one is being sent. The flag stays set
        // until the move events clear it.
        if (!mMoveInProgress) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CLICK);
            mMoveInProgress = true;
            WFFramework.getGameCenter().submitResignMove(getCurrentGameId());
        }
    }

    protected void declineInvite() {
        // Unlike resign, declining does not set mMoveInProgress.
        if (!mMoveInProgress) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CLICK);
            WFFramework.getGameCenter().submitDeclineInviteMove(getCurrentGameId());
        }
    }

    private void acceptInvite() {
        WFFramework.getGameCenter().acceptInvite(getCurrentGameId());
    }

    /**
     * The progress dialog shown here is removed by whichever callback launchGame selects.
     */
    protected void rematch(boolean launchGame) {
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.WFGameFragment_CreatingGame.ordinal(), getSafeString(R.string.txt_creating_game)));

        WFFramework.getGameCenter().createRematchGame(getCurrentGameId(), launchGame ? mRematchLaunchCallback : mRematchCallback);
    }

    protected void promptForRematch() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), DialogId.WFGameFragment_Rematch.ordinal());
        builder.setMessage(getSafeString(R.string.txt_rematch));
        builder.setNegativeButton(getSafeString(R.string.txt_no));
        builder.setPositiveButton(getSafeString(R.string.txt_yes));

        WFNewAlertDialogFragment dialogFragment = builder.create();

        showDialog(dialogFragment);
    }

    /**
     * With no current game manager, nothing is shown. Example: with the default rule, a game that
     * is not pass-and-play where both isYourTurn and isTheirTurn are false gets only the no-resign
     * notice. Any other case gets the confirmation and sets mResignPending.
     */
    protected void promptForResign() {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        if (gameManager != null) {
            if(onlyAllowResignOnCurrentTurn() && !gameManager.isPassAndPlay() && !gameManager.isYourTurn() && !gameManager.isTheirTurn()){

                showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_NoResign.ordinal(),null, getSafeString(R.string.txt_no_resign_message)));

            }else {

                WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), DialogId.WFGameFragment_Resign.ordinal());
                builder.setMessage(getSafeString(R.string.txt_resign_message));
                builder.setNegativeButton(getSafeString(R.string.txt_no));
                builder.setPositiveButton(getSafeString(R.string.txt_yes));

                WFNewAlertDialogFragment dialogFragment = builder.create();

                showDialog(dialogFragment);

                mResignPending = true;
            }
        }
    }

    /**
     * Only unfinished games are watched; a finished game stops any watching. A null manager leaves
     * mGameOver unchanged.
     */
    protected void loadInitialState() {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        if (gameManager != null) {
            mGameOver = gameManager.isGameOver();
            if (mGameOver == false) {
                WFFramework.getGameCenter().startWatchingGame(gameManager.getGameId());
            } else {
                WFFramework.getGameCenter().stopWatchingGame();
            }
        }
    }
    /********************************/
    /*   END GAME SPECIFIC LOGIC    */
    /********************************/

    /**************************************/
    /* BEGIN WFGAMECENTER OBSERVER LOGIC  */
    /**************************************/
    @Override
    public void onRefreshStarted() {

    }

    /**
     * Ignored when there is no current game or view. An update counts only if the current game's
     * id is among the changed game ids. On an update, polling is re-armed and the UI refresh runs
     * on the view's queue, after an inventory update when inventory is enabled.
     */
    @Override
    public void onRefresh(Set<Long> gameIds, Set<Long> moveIds, Set<Long> chatMessageIds, Set<Long> userIds, final Map<Long, WFGameOverReason> gameOverIds, Set<Long> matchMadeGameIds, boolean xPromoUpdated) {
        if (WFFramework.getGameCenter().getCurrentGameManager() == null || getGameView() == null) {
            return;
        }

        boolean updates = false;

        for (Long gameId : gameIds) {
            // Each Long is unboxed for this comparison, so ids are compared by value.
            if (gameId == getCurrentGameId()) {
                updates = true;
                break;
            }
        }
        // Any new chat id, even one from another game, triggers a recount of the current game's
        // unread messages.
        if (chatMessageIds.size() > 0) {
            WFGame game = WFFramework.getGameCenter().getGame(getCurrentGameId());
            mNumberOfUnreadChats = game.getNumberOfUnreadChatMessages();
        }

        if (updates != false) {
            doDelayedRefresh();

            getGameView().post(new Runnable() {
                // The shared finish lets the enabled path (on success or error) and the disabled
                // path each end with one UI refresh and game-over handling.
                private void finish()
                {
                    refreshGameUIAfterSync(gameOverIds);
                }

                @Override
                public void run() {
                    if (WFFramework.getGameCenter().isGameInventoryEnabled()) {
                        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.WFGameFragment_UpdatingUserData.ordinal(), getSafeString(R.string.txt_updating)));
                        WFFramework.getGameCenter().updateGameInventory(getCurrentGameId(), new WFCallback<List<WFGameInventoryItem>>() {
                            @Override
                            public void onComplete(List<WFGameInventoryItem> resultbject) {
                                removeDialog(DialogId.WFGameFragment_UpdatingUserData.ordinal());
                                finish();
                            }

                            @Override
                            public void onError(WFAppModelErrorCode errorCode, String errorString) {
                                removeDialog(DialogId.WFGameFragment_UpdatingUserData.ordinal());
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }

            });
        }
    }

    @Override
    public void onRefreshError(WFAppModelErrorCode errorCode,
            String errorMessage) {

    }

    @Override
    public void onSubmittedMove(final WFMove move) {
        // Only moves for the current game are handled.
        if (move.getGameId() != getCurrentGameId() || getGameView() == null) {
            return;
        }

        // After the optional inventory update, the sending dialog is cleared. Then, if a current
        // game still exists, the in-progress flag is dropped and the UI refreshes with animation.
        getGameView().post(new Runnable() {
            private void finish()
            {
                removeDialog(DialogId.WFGameFragment_SendingMove.ordinal());
                // The current game may have been cleared while the inventory update ran.
                if (WFFramework.getGameCenter().getCurrentGameManager() == null) {
                    return;
                }
                mMoveInProgress = false;
                refreshGameUIAfterMove(true);
            }

            @Override
            public void run() {
                if (WFFramework.getGameCenter().isGameInventoryEnabled()) {
                    WFFramework.getGameCenter().updateGameInventory(getCurrentGameId(), new WFCallback<List<WFGameInventoryItem>>() {
                        @Override
                        public void onComplete(List<WFGameInventoryItem> resultObject) {
                            finish();
                        }

                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorString) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }

        });
    }

    @Override
    public void onSubmitMoveError(final WFMove   move,
                                  final WFAppModelErrorCode errorCode,
                                  final String   errorMessage){
        // Errors for other games, or arriving when there is no view, are ignored.
        if (move.getGameId() != getCurrentGameId() || getGameView() == null) {
            return;
        }

        getGameView().post(new Runnable() {
            private void finish()
            {
                removeDialog(DialogId.WFGameFragment_SendingMove.ordinal());
                if (WFFramework.getGameCenter().getCurrentGameManager() == null) {
                    return;
                }
                // InvalidMove shows the out-of-sync notice; every other error code shows the
                // network error dialog. The refresh that follows is not animated.
                if (errorCode == WFAppModelErrorCode.InvalidMove) {
                    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_OutOfSync.ordinal(), null, getSafeString(R.string.txt_gameover_oos)));
                } else {
                    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_NetworkMoveError.ordinal(), getSafeString(R.string.txt_network_move_error_title), getSafeString(R.string.txt_network_move_error_message)));
                }
                refreshGameUIAfterMove(false);
            }

            @Override
            public void run() {
                if (WFFramework.getGameCenter().isGameInventoryEnabled()) {
                    WFFramework.getGameCenter().updateGameInventory(getCurrentGameId(), new WFCallback<List<WFGameInventoryItem>>() {
                        @Override
                        public void onComplete(List<WFGameInventoryItem> resultObject) {
                            finish();
                        }

                        @Override
                        public void onError(WFAppModelErrorCode inventoryErrorCode, String errorString) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }

        });
    }


    @Override
    public void onSubmitMoveStarted(WFMove move) {
        // Skipped for other games or when no game is current.
        if (move.getGameId() != getCurrentGameId() || WFFramework.getGameCenter().getCurrentGameManager() == null) {
            return;
        }
        getGameView().post(new Runnable() {

            @Override
            public void run() {
                // This is the same blocking progress dialog that onResume shows for a send already
                // in flight.
                showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.WFGameFragment_SendingMove.ordinal(), getSafeString(R.string.txt_sending_move)), true);
            }

        });
    }

    /**
     * Only the watcher display is redrawn, on the view's queue.
     */
    @Override
    public void onGameWatcherUpdate(Map<Long, Long> usersInterestedIn) {
        getGameView().post(new Runnable() {

            @Override
            public void run() {
                getGameView().refreshGameWatcher();
            }

        });
    }

    /**************************************/
    /*  END WFGAMECENTER OBSERVER LOGIC   */
    /**************************************/

    public void doDelayedRefresh(){
        // With no current game, or in pass-and-play, no timer is armed and any existing one is
        // left untouched.
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        if(gameManager != null && !gameManager.isPassAndPlay()){

            // Cancelling first keeps at most one timer alive.
            if(mRefreshTimer != null){
                mRefreshTimer.cancel();
                mRefreshTimer = null;
            }

            if (!gameManager.isYourTurn()) {
                // only syncing this one game when it is not your turn
                mRefreshTimer = WFSyncServiceManager.getInstance().doSyncAfterDelay(getActivity(), getCurrentGameId());
            }else{
                // while it is your turn, check again after twice the short poll time
                mRefreshTimer = new Timer();
                // The task runs on the Timer's own background thread and calls this method again.
                // Each run re-checks the turn and replaces this timer. For example, with the
                // fallback 60 s the check repeats every 120000 ms while it stays your turn.
                mRefreshTimer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        doDelayedRefresh();
                    }
                }, getShortPollTime() * ONE_SECOND * 2);
            }
        }
    }

    /**************************************/
    /*     BEGIN GAME VIEW STATE APIS     */
    /**************************************/
    protected long getCurrentGameId() {
        // Read fresh each time, so after a game switch every method here acts on the new current
        // game.
        return WFFramework.getGameCenter().getCurrentGameId();
    }

    @Override
    public boolean isGameOver(WFGameView view) {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        // This and the other state queries below return false when no game is current.
        return gameManager != null ? gameManager.isGameOver() : false;
    }

    @Override
    public boolean isGameBeingWatched(WFGameView view) {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();

        // Asks whether the opponent's user id is watching this particular game.
        return gameManager != null ? WFFramework.getGameCenter().isOpponentWatching(gameManager.getOpponent().getUserId(), gameManager.getGameId()) : false;
    }

    @Override
    public boolean isYourTurn(WFGameView view) {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        return gameManager != null ? gameManager.isYourTurn() : false;
    }

    @Override
    public boolean isTheirTurn(WFGameView view) {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        return gameManager != null ? gameManager.isTheirTurn() : false;
    }

    @Override
    public boolean isPassAndPlay(WFGameView view) {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        return gameManager != null ? gameManager.isPassAndPlay() : false;
    }

    /**************************************/
    /*     END GAME VIEW STATE APIS       */
    /**************************************/

    /**************************************/
    /*      BEGIN GAME OVER LOGIC         */
    /**************************************/
    protected void refreshGameUIAfterMove(boolean animated) {
        // Latches mGameOver once the game manager reports the game over, and closes the fragment
        // when the game ended by a declined invite. The UI refresh is skipped only when the game
        // was not over and no game is current.
        if (mGameOver == false) {
            WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
            if (gameManager == null) {
                return;
            }

            if (gameManager.isGameOver()) {
                mGameOver = true;

                if (gameManager.getGameDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite) {
                    finishFragment();
                }
            }
        }
        getGameView().refreshUI();
    }

    /**
     * The UI is redrawn first, then the game-over ids from the sync go to the helper.
     */
    protected void refreshGameUIAfterSync(Map<Long, WFGameOverReason> gameOverIds) {
        getGameView().refreshUI();

        mGameOverDialogHelper.handleGameOvers(gameOverIds);
    }

    /**
     * An out-of-sync end shows only its notice. Otherwise YouWon, TheyWon and Draw log a success
     * event, and every non-out-of-sync reason is passed to the helper.
     */
    protected void presentGameOver() {
        WFGameManager gameManager = WFFramework.getGameCenter().getCurrentGameManager();
        if (gameManager.getGameOverReason() == WFGameOverReason.OutOfSync) {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_OutOfSync.ordinal(), null, getSafeString(R.string.txt_gameover_oos)));
        } else {
            if (gameManager.getGameOverReason() == WFGameOverReason.YouWon || gameManager.getGameOverReason() == WFGameOverReason.TheyWon || gameManager.getGameOverReason() == WFGameOverReason.Draw) {
                Toybox.getAnalyticsManager().logEvent("state_info: game_ended: success");
            }

            if (gameManager.getGameOverReason() == WFGameOverReason.YouWon ||
                gameManager.getGameOverReason() == WFGameOverReason.TheyDeclined ||
                gameManager.getGameOverReason() == WFGameOverReason.TheyResigned) {
                // win
            } else if (gameManager.getGameOverReason() == WFGameOverReason.TheyWon ||
                       gameManager.getGameOverReason() == WFGameOverReason.YouDeclined) {
                // loss
            } else if (gameManager.getGameOverReason() == WFGameOverReason.YouResigned) {
                // resigned
            }

            mGameOverDialogHelper.handleGameOver(gameManager.getGameId(), gameManager.getGameOverReason());
        }
    }
    /**************************************/
    /*      END GAME OVER LOGIC           */
    /**************************************/

    /**************************************/
    /*             Dialogs                */
    /**************************************/
    @Override
    public void onCreatingGame() {
        // Called by the game-over helper while it creates a game; it reuses the creating-game
        // dialog id.
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.WFGameFragment_CreatingGame.ordinal(), getSafeString(R.string.txt_creating_game)));
    }

    @Override
    public void onCreatingGameCompleted() {
        removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
    }

    /**
     * Failure removes the progress dialog and shows the message as a short toast.
     */
    @Override
    public void onCreatingGameFailed(String errorMessage) {
        removeDialog(DialogId.WFGameFragment_CreatingGame.ordinal());
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void showErrorMessage(String titleString, String errorString) {
        // All error messages share one dialog id, which the click methods here do not handle.
        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.WFGameFragment_Error.ordinal(), titleString, errorString));
    }
    /**************************************/
    /*           End Dialogs              */
    /**************************************/

    protected void finishFragment() {

        // Closing is delegated to the listener; with none attached, this does nothing.
        if(getFragmentListener() != null){
            getFragmentListener().onClose(this);
        }
    }

    @Override
    public void showGame() {
        // The stop events for each new-game performance metric are sent only when a listener
        // exists. The fragment is then closed in either case.
        if(getFragmentListener() != null){

            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_STOP);
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_STOP);
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_STOP);
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_STOP);
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_STOP);
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_STOP);

            getFragmentListener().showGame(this);
        }

        finishFragment();
    }

    @Override
    public void showGameOverPrompt() {
        // On a win, a logged-in user gets the brag dialog. Otherwise the create-game prompt is
        // queued on the view.
        final WFGameManager currentGameManager = WFFramework.getGameCenter().getCurrentGameManager();
        // no brag offer when the opponent has the reserved server id 4
        if (currentGameManager != null &&
            currentGameManager.getGameOverReason() == WFGameOverReason.YouWon &&
            WFFramework.getUserCenter().getCurrentUser().isLoggedIntoTwitter() != false &&
            currentGameManager.getOpponent().getServerId() != 4L) {
            showTwitterBragDialog(currentGameManager);
        } else {
            getGameView().post(new Runnable() {

                                   @Override
                                   public void run() {
                                       showDialog(mGameOverDialogHelper.buildGameOverDialog(getActivity(), DialogId.WFGameFragment_CreateGamePrompt.ordinal()));
                                   }

                               }

            );
        }
    }

    protected int getNumberOfUnreadChats() {

        // Exposes the count kept by onCreate, onRefresh and showChat to subclasses.
        return mNumberOfUnreadChats;
    }
}
