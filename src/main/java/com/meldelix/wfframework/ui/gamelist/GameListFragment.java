/*
 * Drives the game list screen. It fills GameListView's data source from games sorted on a
 * background thread, reacts to game-center refresh events, and routes taps and dialog buttons
 * either to the host listener or to remote calls. onCreate reads the launch arguments and the
 * launch URI. onResume registers as a game-center observer and checks connectivity, which leads to
 * doResume; that method chooses between a reset or upgrade dialog, a terms prompt, opening a
 * specific game, or a normal reload plus sync. Refresh results arrive through onRefresh or
 * onRefreshError, which re-sort games into your-move, their-move and game-over lists via
 * reloadData and then decide which prompts to show. Dialog buttons are dispatched by dialog id and
 * drive account merging, creating games from notifications or suggested friends, and a queued
 * chain of games against users picked in the lapsed-user experience.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.AnalyticsZTrackBuilder;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.StringUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFDefaultRemoteServiceCallback;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.appmodel.WFRemoteContentResult;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.c2dm.C2dmAvailability;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.datamodel.WFXPromoGameType;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFCustomServerDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.general.UIUtils;
import com.meldelix.wfframework.ui.general.WFGameOverDialogHelper;
import com.meldelix.wfframework.ui.launch.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Acts as data source and delegate for GameListView, observer of the game center, listener for the
 * game-over helper and the custom server dialog, and receiver of every dialog button this fragment
 * shows, matched by dialog id.
 */
public class GameListFragment extends WFBaseFragment implements GameListView.GameListViewDelegate, GameListView.GameListViewDataSource,
                                                                WFGameCenterObserver, WFGameOverDialogHelper.WFGameOverDialogHelperListener,
                                                                WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener {

    /**
     * Log tag for the refresh-end message and for failures when opening an xpromo install URL.
     */
    private static final String LOG_TAG = GameListFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView, so the posted runnables and refresh callbacks that use it need the
     * view to have been created first.
     */
    public GameListView mGameListView;
    /**
     * These three partitions are written by the background thread in reloadData and stay null
     * until the first reload finishes, which is why the list getters below treat null as empty.
     */
    private List<WFGame> mTheirMoves;
    private List<WFGame> mYourMoves;
    private List<WFGame> mGameOver;
    /**
     * Refreshed both in onRefresh and in reloadData, whenever the application says suggested
     * friends should be displayed.
     */
    private List<WFSuggestedFriend> mSuggestedFriends;
    /**
     * Set by reloadData from whether getGames returned anything, before partitioning, so a game
     * left out of all three lists still counts.
     */
    private boolean mHasGames = false;

    /**
     * Friend chosen in onSuggestedFriendClick; the SuggestedFriend dialog's positive button later
     * creates a game against this friend's Facebook id.
     */
    private WFSuggestedFriend mSuggestedFriend;

    // Timer used for refresh when C2DM isn't supported
    private Timer mRefreshTimer;

    /**
     * Shared by getDateMessage: abbreviated month, two-digit day, four-digit year and 12-hour time
     * with an AM/PM marker, always in US English whatever the device locale.
     */
    private static final SimpleDateFormat DATE_AND_TIME_AS_STRING_FORMATTER = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.US);

    /**
     * Game to open once connectivity is confirmed; -1 means none. onCreate keeps a value only for
     * widget launches, and mSetCurrentGameCallback resets it to -1 after one attempt, whether it
     * succeeded or failed.
     */
    protected long mLaunchGameId = -1L;
    /**
     * Chat, move and nudge flags choose the analytics kingdom logged in onCreate when a game id
     * came with the launch.
     */
    private boolean mFromChat = false;
    private boolean mFromMove = false;
    /**
     * handleLaunchUri can also set this from the URI; if it is still false at the end of onCreate,
     * mLaunchGameId is discarded.
     */
    private boolean mFromWidget = false;
    private boolean mFromNotif = false;
    private boolean mFromNudge = false;
    /**
     * Together with mFromLocalNotifCategory, this logs a followed-through local notification, but
     * only when no game id was passed.
     */
    private boolean mFromLocalNotif = false;
    private String mFromLocalNotifCategory = null;

    // Used to tell the GameListFragment to ignore logic that shows the GameOver dialog and matchmaking game popup
    // This is set while the lapsed user experience is being shown, so that nothing else
    // interrupts the lapsed user creation
    private boolean mShouldNotShowGameOverAndMatchMakeGame = false;

    // A flag used to tell the GameListFragment to not check for the triggering of the lapsed user experience.
    // This will be false only once, returned to true immediately after displaying the lapsed experience, and
    // required for future launches of this to be displayed.
    protected boolean mHasCheckedLapsedUser = false;

    // A flag used to tell the GameListFragment if the game we're launching is a game that was just created via a local notification
    private boolean mIsCreatingGameFromLocalNotification = false;

    /**
     * Start of the current refresh, stamped in onRefreshStarted; onRefresh reports the whole
     * seconds elapsed since then.
     */
    private long mZTrackGameRefreshTime;
    /**
     * True from onCreate until the first refresh succeeds or fails. It picks the cold_start or
     * background label and also decides which GameModeManager mode reloadData finishes.
     */
    private boolean mZTrackIsColdStart;
    /**
     * Stamped on each resume so that onPause can add the time spent on the list to the session
     * timing.
     */
    private long mZTrackTimeInGameListStart;

    /**
     * Sender and tracking values for the create-game prompt, taken from the launch URI. A non-null
     * opponent id makes doResume show the prompt.
     */
    private String mCreateGameOpponentName;
    private String mCreateGameOpponentId;
    private String mCreateGameType;
    private String mCreateGamezTrackKey;

    /**
     * Time of the last successful refresh. doRefresh skips a sync within REFRESH_THRESHOLD of it
     * unless forced; failed refreshes leave it unchanged.
     */
    private Date mLastRefreshed = null;

    /**
     * Guards reloadData so that at most one background partition runs at a time; a call made while
     * one runs returns without being queued.
     */
    private boolean mReloadDataInProgress = false;

    /**
     * Built through createGameOverDialogHelper so subclasses can supply their own. It receives
     * game-over ids from onRefresh and the CreateGamePrompt button clicks.
     */
    private WFGameOverDialogHelper mGameOverDialogHelper;

    // Page URL to view in the news ticker
    private String mNewsTickerUrl;

    /**
     * Last news page URL handed to startNews, kept even when there is no network.
     */
    private String mNewsUrl;

    /**
     * Sixty seconds, in milliseconds; doRefresh compares the age of the last refresh against it.
     */
    private static final long REFRESH_THRESHOLD = 60000L;

    /**
     * Milliseconds that onResume waits before starting and showing the ad view.
     */
    private static final long AD_DELAY = 250L;

    /**
     * Error to display after the merge-related Facebook logout completes. finishLogout shows it
     * only when both title and message are non-null, then clears both.
     */
    private String mFacebookLogoutDialogErrorMessage = null;
    private String mFacebookLogoutDialogErrorTitle = null;

    /**
     * Set when the tapped xpromo game has moves; doResume consumes it on return to force both a
     * reload and a forced sync.
     */
    private boolean mXpromoRefresh = false;

    private static final boolean FORCE_TOS_DISPLAY_FOR_NEW_USERS = false;

    /**
     * False while the splash is up. Prompts raised before then set one of the two after-splash
     * flags, and notifySplashComplete shows them.
     */
    protected boolean mIsSplashComplete = false;
    private boolean mShouldDisplayLapsedUserAfterSplash = false;
    private boolean mShouldDisplayCreateGameNotificationAfterSplash = false;

    /**
     * Value passed to getGames in reloadData.
     */
    private static final int MAX_GAME_OVER_GAMES = 10;

    /**
     * Text built from the two previewed accounts and shown by showMergeConfirmDialog.
     */
    private String mMergeConfirmMessage;

    /**
     * Result of creating a game against a suggested friend. Both outcomes close the creating
     * dialog opened by the SuggestedFriend positive button. Success opens the new game through
     * mSetCurrentGameCallback; failure logs the two too-many-games cases and shows the server's
     * message.
     */
    private final WFCallback<WFGame> mCreateGameSuggestedFriendCallback = new WFCallback<WFGame>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());

            if (errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            } else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_server_deny");
            }

            showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
        }

        @Override
        public void onComplete(WFGame result) {
            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());

            WFFramework.getGameCenter().setCurrentGame(result.getGameId(), mSetCurrentGameCallback);
        }
    };

    /**
     * Completion of a Facebook logout started by the merge flow. Error and success end the same
     * way, because the list must be redrawn either way.
     */
    private final WFCallback<Void> mMergeFacebookLogoutCallback = new WFCallback<Void>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            finishLogout();
        }

        @Override
        public void onComplete(Void result) {
            finishLogout();
        }

        // Closes the progress dialog and shows the stored merge error if
        // logoutOfFacebookOnMergeError left both title and message, then clears them so a later
        // logout shows nothing.
        private void finishLogout() {
            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal());

            if ((mFacebookLogoutDialogErrorMessage != null) && (mFacebookLogoutDialogErrorTitle != null)) {
                showErrorMessage(mFacebookLogoutDialogErrorTitle, mFacebookLogoutDialogErrorMessage);

                mFacebookLogoutDialogErrorMessage = null;
                mFacebookLogoutDialogErrorTitle = null;
            }

            mGameListView.refreshUI(false);
        }
    };

    /**
     * Result of every setCurrentGame call made in this fragment: game taps, widget launches,
     * lapsed-user games, notification games and suggested-friend games. It closes whichever
     * progress dialog the caller opened and then either shows the game or falls back to reloading
     * the list.
     */
    protected final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

            // Once a lapsed-user game has been opened, the creating dialog left up by that chain
            // is closed here rather than in the chain.
            if (mLapsedUserCreateGameHasStartedGame) {
                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
            }

            if (mIsCreatingGameFromLocalNotification) {
                mIsCreatingGameFromLocalNotification = false;

                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
            }

            // A failed widget launch clears the launch id so the next resume does not retry it. No
            // list has been loaded on that path, so it loads from disk and starts a non-forced
            // sync.
            if (mLaunchGameId != -1L) {
                mLaunchGameId = -1L;
                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_LaunchingGame.ordinal());

                // force load the list when launching a game
                reloadData(true);
                doRefresh(false);
            } else {
                // A tapped row stops its loading animation, and the list is reloaded from disk.
                mGameListView.clearLoadingGameAnimation();

                reloadData(true);
            }
        }

        @Override
        public void onComplete(WFGameManager result) {
            // Profiler checkpoints share the onSelectGameClick profile started when a game is
            // tapped.
            Toybox.getProfiler().checkpoint("onSelectGameClick", "onComplete");

            if (mLapsedUserCreateGameHasStartedGame) {
                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
            }

            if (mIsCreatingGameFromLocalNotification) {
                mIsCreatingGameFromLocalNotification = false;

                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
            }

            if (mLaunchGameId != -1L) {
                mLaunchGameId = -1L;
                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_LaunchingGame.ordinal());
            }


            // Observer analytics: when the feature is active and the opponent is not watching,
            // count one view. The label depends on the display-state group and on whether unread
            // chat exists. States not listed, such as Draw, log nothing.
            if (Toybox.getFeatureManager().isActive("observer")) {
                if (!isGameBeingWatched(result.getGameId())) {
                    WFGame game = WFFramework.getGameCenter().getGame(result.getGameId());

                    if (game != null) {
                        int chatNum = game.getNumberOfUnreadChatMessages();

                        switch (game.getDisplayState()) {
                            case TheyWon:
                            case YouWon:
                            case TheyResigned:
                            case YouResigned:
                            case Unknown:
                            case DeclinedInvite:
                            case OutOfSync:
                            case Hidden:
                                if (chatNum > 0) {
                                    Toybox.getAnalyticsManager().ztCount("flows", "completed_games",
                                            "view","no_eyeballs_chat_sample100", null, "1", null);
                                } else {
                                    Toybox.getAnalyticsManager().ztCount("flows", "completed_games",
                                            "view","no_eyeballs_no_chat_sample100", null, "1", null);
                                }
                                break;
                            case Matchmaking:
                            case YourMove:
                                if (chatNum > 0) {
                                    Toybox.getAnalyticsManager().ztCount("flows", "game_list",
                                            "your_move", "view", "no_eyeballs_chat_sample100", "1", null);
                                } else {
                                    Toybox.getAnalyticsManager().ztCount("flows", "game_list",
                                            "your_move", "view", "no_eyeballs_no_chat_sample100", "1", null);
                                }
                                break;
                            case TheirMove:
                                if (chatNum > 0) {
                                    Toybox.getAnalyticsManager().ztCount("flows", "game_list",
                                            "their_move", "view", "no_eyeballs_chat_sample100", "1", null);
                                } else {
                                    Toybox.getAnalyticsManager().ztCount("flows", "game_list",
                                            "their_move", "view", "no_eyeballs_no_chat_sample100", "1", null);
                                }
                                break;
                        }
                    }
                }
            }

            Toybox.getProfiler().checkpoint("onSelectGameClick", "BF showGame");
            // showGame asks the host to display the game that setCurrentGame has just made
            // current.
            showGame();
            Toybox.getProfiler().checkpoint("onSelectGameClick", "AFT showGame");

            // On tablets the game opens beside the list, so the list stays visible and needs its
            // loading animation cleared and a redraw.
            if (WFFramework.isTablet()) {
                // loaded the game in the right pane, so mark the game as loaded
                mGameListView.clearLoadingGameAnimation();
                mGameListView.refreshUI(false);
            }
        }
    };

    /**
     * Closes the fragment after the forced database reset, whatever the outcome.
     */
    private final WFCallback<Void> mDBResetCallback = new WFCallback<Void>() {
        @Override
        public void onComplete(Void result) {
            finishFragment();
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            finishFragment();
        }
    };

    // Used when a lapsed user experience is created, a list of users is queued up to be created - this
    // holds the user ids.
    private long[] mLapsedUserCreateGameUserIds;

    // The index within mLapsedUserCreateGameUserIds that we are currently creating.
    private int mLapsedUserCreateGameIndex;

    // Flag related to mLapsedUserCreateGameUserIds. At least one game was created successfully.
    private boolean mLapsedUserCreateGameHasStartedGame;

    // Called after each game against a user in mLapsedUserCreateGameUserIds is created; createNextGame
    // then moves on to the next user.
    private final WFCallback<WFGame> mCreateGameLapsedUserCallback = new WFCallback<WFGame>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            // Any failure is counted by its cause and skipped; the chain goes on to the next user.
            if (errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().ztCount("game_creation", "react_modal_2", "failed", "too_many_games_current_user", null, null, null);
            } else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite) {
                Toybox.getAnalyticsManager().ztCount("game_creation", "react_modal_2", "failed", "too_many_games_current_user", null, null, null);
            } else {
                Toybox.getAnalyticsManager().ztCount("game_creation", "react_modal_2", "failed", "rejected", null, null, null);
            }
                       
            createNextGame();
        }

        @Override
        public void onComplete(WFGame game) {
            // Only the first successful game is opened; later games are created but stay in the
            // list. The flag also tells mSetCurrentGameCallback to close the creating dialog.
            if (!mLapsedUserCreateGameHasStartedGame && game != null) {
                mLapsedUserCreateGameHasStartedGame = true;
                WFFramework.getGameCenter().setCurrentGame(game.getGameId(), mSetCurrentGameCallback);
            }

            createNextGame();
        }

        // Moves past the user just handled, and createAndStartGameAgainstLapsedUsers ends the
        // chain once the index passes the array. Example: with ids {7, 9}, the game against 7
        // fails (index 0), the game against 9 is opened (index 1), and index 2 ends the chain.
        private void createNextGame() {
            mLapsedUserCreateGameIndex++;

            createAndStartGameAgainstLapsedUsers();
        }
    };

    // Flag to represent whether there is a pending facebook result that needs to be handled
    // in onResume. This is needed because usually, onActivityResult comes in before onResume
    // and we need a way to store this until onResume
    private boolean mFacebookResult = false;
    /**
     * Request code, result code and intent are stored by onFacebookResult and passed to
     * authorizeCallback by handleFacebookResult.
     */
    private int mFacebookResultCode = -1;
    private int mFacebookRequestCode = -1;
    private Intent mFacebookData = null;

    /**
     * Result of creating a game from the notification prompt. On success the game opens, and
     * mSetCurrentGameCallback closes the creating dialog because
     * mIsCreatingGameFromLocalNotification is set. On failure this callback closes the dialog
     * itself, clears the sender, logs known causes and shows the message.
     */
    private final WFCallback<WFGame> mCreateGameNotifCallback = new WFCallback<WFGame>() {
        @Override
        public void onComplete(WFGame result) {
            if(result != null) {
                WFFramework.getGameCenter().setCurrentGame(result.getGameId(), mSetCurrentGameCallback);
            }
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            clearCreateGameValues();

            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());

            mIsCreatingGameFromLocalNotification = false;

            if (errorCode == WFAppModelErrorCode.UserNotFound) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: cant_find_user");
            } else if (errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            } else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_server_deny");
            }

            showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
        }
    };

    /**
     * Section labels for GameListView, resolved through getSafeString; subclasses may override
     * them.
     */
    public String getYourMoveLabel() {
        return getSafeString(R.string.txt_your_move);
    }

    public String getTheirMoveLabel() {
        return getSafeString(R.string.txt_their_move);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Begins the Lobby mode that reloadData finishes after its first partition.
        GameModeManager.getInstance().startMode("Lobby");

        mGameOverDialogHelper = createGameOverDialogHelper();

        // Arguments come from the launching intent; missing keys read as -1, false or null.
        if (getArguments() != null) {
            mLaunchGameId = getArguments().getLong(GameListActivity.IntentKey.GameId.name(), -1L);
            mFromNotif = getArguments().getBoolean(GameListActivity.IntentKey.FromNotif.name(), false);
            mFromChat = getArguments().getBoolean(GameListActivity.IntentKey.FromChatNotif.name(), false);
            mFromMove = getArguments().getBoolean(GameListActivity.IntentKey.FromMoveNotif.name(), false);
            mFromWidget = getArguments().getBoolean(GameListActivity.IntentKey.FromWidget.name(), false);
            mFromNudge = getArguments().getBoolean(GameListActivity.IntentKey.FromNudge.name(), false);
            mFromLocalNotif = getArguments().getBoolean(GameListActivity.IntentKey.FromLocalNotif.name(), false);
            mFromLocalNotifCategory = getArguments().getString(GameListActivity.IntentKey.FromLocalNotifCategory.name());
        }

        // A launch for a specific game clears that game's local notification, using the game id
        // narrowed to int as the notification id, and records which notification type was
        // followed.
        if (mLaunchGameId != -1L) {
            Toybox.getNotificationManager().clearLocalNotification(getContext(), (int) mLaunchGameId);
            String kingdom = null;

            if (mFromChat) {
                kingdom = "chat";
            } else if (mFromMove) {
                kingdom = "game";
            } else if (mFromNudge) {
                kingdom = "nudge";
            }

            if (kingdom != null) {
                Toybox.getAnalyticsManager().ztCount("notification_android", kingdom, "followed_through", null, null, null, null);
            }
        } else if (mFromLocalNotif) {
            Toybox.getAnalyticsManager().ztCount("notification_android", mFromLocalNotifCategory, "followed_through", null, null, null, null);
        }

        // The launch URI can override the widget flag and the game id, start another activity, or
        // store a sender for the create-game prompt.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            handleLaunchUri(intent.getData());
        }

        // Only widget launches keep a game to open. A notification's game id serves the clearing
        // and analytics above and is then dropped.
        if (!mFromWidget) {
            mLaunchGameId = -1L;
        }

        mZTrackIsColdStart = true;

        // Cleared under the same lock that reloadData uses, so a newly created fragment can
        // reload.
        synchronized (this) {
            mReloadDataInProgress = false;
        }
    }

    /**
     * Subclasses override this to supply a different game-over helper.
     */
    protected WFGameOverDialogHelper createGameOverDialogHelper() {
        return new WFGameOverDialogHelper(this, true);
    }

    public int getLayout() {
        return R.layout.game_list_fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), container, false);

        mGameListView = (GameListView) v.findViewById(R.id.game_list_view);
        // The view pulls its rows through this fragment's data-source methods and reports taps to
        // its delegate methods.
        mGameListView.setDataSource(this);
        mGameListView.setDelegate(this);

        // Without a splash, prompts that would wait for it can show straight away.
        if (shouldShowSplashScreen()) {
            performSplashScreen();
        } else {
            mIsSplashComplete = true;
        }

        // Tells the application the splash decision has been made, whether or not a splash was
        // shown.
        Activity activity = getActivity();
        if(activity != null) {
            ((WFApplication)activity.getApplication()).setShownSplash(true);
        }

        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAMELIST_CREATE_VIEW);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the first refresh, a resume counts as a warm start; reloadData finishes this mode.
        if (!mZTrackIsColdStart) {
            GameModeManager.getInstance().startMode("WarmStart");
        }

        // Starting the ad is deferred by AD_DELAY so it runs after the resume finishes.
        mGameListView.postDelayed(new Runnable() {
            @Override
            public void run() {

                mGameListView.startAdView();
                mGameListView.showAdView();

            }
        }, AD_DELAY);

        mZTrackTimeInGameListStart = System.currentTimeMillis();

        // Paired with removeObserver in onPause, so refresh callbacks arrive only while the list
        // is in the foreground.
        WFFramework.getGameCenter().addObserver(this);

        // Coming back to the list leaves any open game and stops watching it.
        WFFramework.getGameCenter().exitCurrentGame();
        WFFramework.getGameCenter().stopWatchingGame();

        // Clears the notification for a pending launch game; with none pending, the id passed is
        // -1.
        Toybox.getNotificationManager().clearLocalNotification(getContext(), (int) mLaunchGameId);

        String serverConfigUrl = WFApplication.getServerConfigUrl(getContext());

        // Config is fetched again only when a server config URL exists and WFAppConfig reports
        // that a fetch is due.
        if (serverConfigUrl != null) {
            // Fetch the config again when it is due.
            if (WFAppConfig.shouldFetchConfig()) {
                WFFramework.getUtilityCenter().fetchConfig();
            }
        }

        // If there is a pending Facebook Action, let's take care of that first
        if (WFFramework.getIncentivizedFacebookManager().hasPendingFacebookLoginAction()) {
            startFacebookContactsActivity();
        } else {
            // A result stored by onFacebookResult is processed here. While a pending login action
            // exists, it waits for a later resume.
            if (mFacebookResult) {
                handleFacebookResult();
            }

            // Connectivity checks and the rest of the resume work run 100 ms later on the view's
            // queue.
            mGameListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            }, 100L);
        }
    }

    /**
     * Never shows the splash on tablets or when there is no activity. It is also skipped when this
     * same package started the activity for a result, or when the launch URI sends the user to
     * another screen.
     */
    private boolean shouldShowSplashScreen() {
        if (WFFramework.isTablet()) {
            return false;
        }

        boolean shouldShowSplash = false;

        Activity activity = getActivity();
        if (activity != null) {
            shouldShowSplash = true;

            ComponentName componentName = activity.getCallingActivity();

            if (componentName != null && componentName.getPackageName() != null
                    && componentName.getPackageName().equals(activity.getPackageName())) {
                shouldShowSplash = false;
            } else if (isIntentRedirecting(activity.getIntent())) {
                shouldShowSplash = false;
            }
        }

        return shouldShowSplash;
    }

    private void performSplashScreen() {
        mGameListView.showSplash();
    }

    /**
     * Called when the splash finishes. A queued create-game prompt takes priority over a queued
     * lapsed-user experience, and both flags are cleared so neither shows twice.
     */
    public void notifySplashComplete() {

        mIsSplashComplete = true;

        if (mShouldDisplayCreateGameNotificationAfterSplash) {
            showCreateGameNotifPromptDialog();
        } else if (mShouldDisplayLapsedUserAfterSplash) {
            Activity activity = getActivity();
            if (activity != null) {
                // Runs on the UI thread through the activity, and only if a listener is attached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getFragmentListener() != null) {
                            getFragmentListener().showLapsedUserExperience(GameListFragment.this);
                        }
                    }
                });
            }
        }

        mShouldDisplayCreateGameNotificationAfterSplash = false;
        mShouldDisplayLapsedUserAfterSplash = false;
    }

    /**
     * Asks whether to start a game with the notification's sender, naming them when the URI gave a
     * name. Answers arrive in the button handlers under CreateGameNotifPrompt.
     */
    private void showCreateGameNotifPromptDialog(){
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_CreateGameNotifPrompt.ordinal());
        builder.setTitle(getSafeString(R.string.txt_start_game));

        if (mCreateGameOpponentName != null) {
            builder.setMessage(getSafeString(R.string.txt_would_you_like_to_start_a_game_with_1,
                    mCreateGameOpponentName));
        } else {
            builder.setMessage(getSafeString(R.string.txt_start_new_game));
        }

        builder.setPositiveButton(getSafeString(R.string.btn_start));
        builder.setNegativeButton(getSafeString(R.string.btn_no_thanks));
        showDialog(builder.create());
    }

    public void onPause() {
        super.onPause();

        mGameListView.hideAdView();
        WFFramework.getGameCenter().removeObserver(this);

        // Cancels the fallback polling timer; doDelayedRefresh creates a new one on the next
        // refresh.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }

        Toybox.getFacebookManager().resetImageHandler(getContext(), false);
        // Adds the milliseconds since onResume to the session statistic time_in_game_list.
        Toybox.getAnalyticsManager().ztSessionStatTimingAdd("time_in_game_list", System.currentTimeMillis() - mZTrackTimeInGameListStart);
    }

    public void onStop() {
        super.onStop();

        // Leaving the screen lifts the suppression set by the lapsed-user check.
        mShouldNotShowGameOverAndMatchMakeGame = false;

        // When mActivityStackCounter is 0 and config asks for it, the lapsed-user check runs again
        // on the next refresh.
        if (mActivityStackCounter == 0) {
            if (WFAppConfig.getLapsedUserAfterHomeKey()) {
                mHasCheckedLapsedUser = false;
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();

        mGameListView.destroyAdView();
    }

    /**
     * Builds a dialog from its id. Only the custom server dialog is built here, from the current
     * user's panel data; other ids fall through to the base class.
     */
    public DialogFragment createDialog(int id) {
        final DialogFragment dialog;

        if (id == WFFrameworkConstants.DialogId.GameListFragment_CustomServerDialog.ordinal()) {
            dialog = UIUtils.buildCustomServerDialog(id, getCustomServerDialog());
        } else {
            dialog = super.createDialog(id);
        }

        return dialog;
    }

    /**
     * Shown when the merge preview finds fewer than two accounts or when waiting for the merge
     * times out; its OK button logs out of Facebook.
     */
    private void showMergeFailureDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_MergeFailure.ordinal());
        builder.setTitle(getSafeString(R.string.txt_merge_timed_out));
        builder.setMessage(getSafeString(R.string.txt_merge_error_contact_cs));
        builder.setPositiveButton(getSafeString(R.string.btn_ok));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * Asks the user to confirm the merge described in mMergeConfirmMessage: yes merges, no logs
     * out of Facebook without an error.
     */
    private void showMergeConfirmDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_MergeConfirm.ordinal());
        builder.setTitle(getSafeString(R.string.txt_confirm_merge));
        builder.setMessage(mMergeConfirmMessage);
        builder.setNegativeButton(getSafeString(R.string.txt_no));
        builder.setPositiveButton(getSafeString(R.string.txt_yes));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * Offered when attaching Facebook fails because the account is already attached and the
     * account-merge feature is active: yes previews the merge, no logs out of Facebook.
     */
    private void showMergeRequestDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_MergeRequest.ordinal());
        builder.setTitle(getSafeString(R.string.txt_multiple_accounts_detected));
        builder.setMessage(getSafeString(R.string.txt_would_you_like_to_merge_your_accounts));
        builder.setNegativeButton(getSafeString(R.string.txt_no));
        builder.setPositiveButton(getSafeString(R.string.txt_yes));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * The negative button is Retry and the positive button is Close, so the handlers below retry
     * on negative and close the fragment on positive.
     */
    private void showNoNetworkPromptDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_NoNetworkPrompt.ordinal());
        builder.setTitle(getSafeString(R.string.txt_network_required_title));
        builder.setMessage(getSafeString(R.string.txt_network_required_message,
                WFApplication.getApplicationFullName(getContext())));
        builder.setNegativeButton(getSafeString(R.string.btn_retry));
        builder.setPositiveButton(getSafeString(R.string.btn_close));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * OK starts the forced database reset, and the fragment closes once it finishes.
     */
    private void showDbResetDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_DbReset.ordinal());
        builder.setTitle(getSafeString(R.string.txt_db_reset_title));
        builder.setMessage(getSafeString(R.string.txt_db_reset_message));
        builder.setPositiveButton(getSafeString(R.string.btn_ok));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * OK hands over to the host's forced-upgrade screen.
     */
    private void showClientUpgradeDialog() {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_ClientUpgrade.ordinal());
        builder.setTitle(getSafeString(R.string.txt_app_upgrade_title));
        builder.setMessage(getSafeString(R.string.txt_app_upgrade_message));
        builder.setPositiveButton(getSafeString(R.string.btn_ok));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    /**
     * Routes positive buttons by dialog id; ids not matched here go to the base class.
     */
    @Override
    public void onPositiveButtonClicked(int dialogId, String input) {
        if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_CreateGameNotifPrompt.ordinal()) {
            if (mCreateGamezTrackKey != null) {
                Toybox.getAnalyticsManager().ztCount("flows", "game_creation", mCreateGamezTrackKey, "yes", null, "1", null);
            }
            // The game is created first and the sender is cleared afterwards; the create call has
            // already read the id, and the type and tracking key keep their values.
            createGameNotif(mCreateGameOpponentId);
            clearCreateGameValues();
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_MergeFailure.ordinal()) {
            // OK on the merge failure logs out of Facebook with no error to show afterwards.
            logoutOfFacebookOnMergeError(null, null);

        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_MergeConfirm.ordinal()) {
            // Merging takes two calls: mergeAccount starts it, and blockForMerge waits until it is
            // done, reporting a timeout as MergingAccountsTimedOut. A failure at either step logs
            // out of Facebook and shows the error after the logout.
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal(),
                    getSafeString(R.string.txt_loading)));
            WFFramework.getUserCenter().mergeAccount(null, null, Toybox.getFacebookManager().getAccessToken(), new WFCallback<Boolean>() {

                public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                    logoutOfFacebookOnMergeError(getSafeString(R.string.error_code_unexpected_server_failure),errorMessage);
                }

                public void onComplete(Boolean userAttached) {
                    removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal());
                    showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                            WFFrameworkConstants.DialogId.GameListFragment_Merging.ordinal(), getSafeString(R.string.txt_merging_accounts)));

                    WFFramework.getUserCenter().blockForMerge(new WFCallback<WFUser>() {

                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Merging.ordinal());

                            if (errorCode == WFAppModelErrorCode.MergingAccountsTimedOut) {
                                showMergeFailureDialog();
                            } else {
                                logoutOfFacebookOnMergeError(getSafeString(R.string.error_code_unexpected_server_failure),errorMessage);
                            }
                        }

                        @Override
                        public void onComplete(WFUser res) {
                            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Merging.ordinal());
                            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                                    WFFrameworkConstants.DialogId.GameListFragment_MergeSuccess.ordinal(),
                                    getSafeString(R.string.txt_merge_success_title), getSafeString(R.string.txt_merge_success_msg)));
                        }
                    });
                }
            });
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_MergeRequest.ordinal()) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal(),
                    getSafeString(R.string.txt_loading)));
            WFFramework.getUserCenter().previewAccountMerge(null, null, Toybox.getFacebookManager().getAccessToken(), new WFCallback<List<WFUser>>() {

                public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                    removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal());
                    logoutOfFacebookOnMergeError(getSafeString(R.string.txt_oops), errorMessage);
                }

                public void onComplete(List<WFUser> users) {
                    removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal());
                    // A merge needs at least two accounts. The message formats the first two
                    // users' email and name, in that order, into the four arguments.
                    if (users.size() < 2) {
                        showMergeFailureDialog();
                    } else {
                        mMergeConfirmMessage = String.format(getSafeString(R.string.txt_merge_confirmation_text),
                                users.get(0).getEmailAddress(), users.get(0).getName(),
                                users.get(1).getEmailAddress(), users.get(1).getName());
                        showMergeConfirmDialog();
                    }
                }
            });
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_NoNetworkPrompt.ordinal()) {
            // Close on the no-network prompt leaves the list.
            finishFragment();
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_DbReset.ordinal()) {
            Toybox.getAnalyticsManager().logEvent("forced_db_reset");
            WFFramework.getUtilityCenter().doDBReset(mDBResetCallback);
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_ClientUpgrade.ordinal()) {
            Toybox.getAnalyticsManager().logEvent("forced_upgrade: click");

            if (getFragmentListener() != null) {
                getFragmentListener().showForcedUpgrade(this);
            }
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_TosPrompt.ordinal()) {
            // Accepting the terms records the current EULA date as signed.
            WFFramework.getUserCenter().setCurrentUserSignedEulaDate(WFFramework.getUtilityCenter().getCurrentEulaDate());

            // reload here to get lapsed user experience if necessary
            reloadData(true);

            doRefresh(false);

        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_SuggestedFriend.ordinal()) {
            // Records the creation source and opens a creating dialog, which
            // mCreateGameSuggestedFriendCallback closes.
            WFFramework.getSuggestedFriendsManager().gameCreatedThroughSuggestedFriends();
            Toybox.getAnalyticsManager().ztCount("flows", "game_creation", "suggested", "yes", null, "1", null);
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal(),
                    getSafeString(R.string.txt_creating_game)));

            WFFramework.getGameCenter().createGameAgainstFacebookFriend(mSuggestedFriend.getUser().getFacebookId(),
                    mCreateGameSuggestedFriendCallback, true);
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_CreateGamePrompt.ordinal()) {
            mGameOverDialogHelper.onOkDialog();
        } else {
            super.onPositiveButtonClicked(dialogId, input);
        }
    }

    @Override
    public void onNegativeButtonClicked(int dialogId, String input) {
        // Declining the prompt only logs the choice and clears the stored sender.
        if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_CreateGameNotifPrompt.ordinal()) {
            if (mCreateGamezTrackKey != null) {
                Toybox.getAnalyticsManager().ztCount("flows", "game_creation", mCreateGamezTrackKey, "no_thanks", null, "1", null);
            }
            clearCreateGameValues();
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_MergeConfirm.ordinal()) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal(),
                    getSafeString(R.string.txt_loading)));
            // Declining the merge logs out of Facebook directly, without storing an error to show.
            WFFramework.getUserCenter().logoutFacebookUser(mMergeFacebookLogoutCallback);

        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_MergeRequest.ordinal()) {
            logoutOfFacebookOnMergeError(null,null);
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_NoNetworkPrompt.ordinal()) {
            // Retry checks connectivity again shortly after the dialog closes.
            mGameListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            }, 100L);
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_TosPrompt.ordinal()) {
            // The negative button here is View: it opens the terms screen, and
            // onTermsOfServiceResult records the signature when that screen returns RESULT_OK.
            if (getFragmentListener() != null) {
                getFragmentListener().showTermsOfService(this);
            }
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_SuggestedFriend.ordinal()) {
            Toybox.getAnalyticsManager().ztCount("flows", "game_creation", "suggested", "no_thanks", null, "1", null);
        } else if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_CreateGamePrompt.ordinal()) {
            mGameOverDialogHelper.onCancelDialog();
        } else {
            super.onNegativeButtonClicked(dialogId, input);
        }
    }

    @Override
    public void onDialogCancelled(int dialogId) {
        // Dismissing the no-network prompt behaves like Retry.
        if (dialogId == WFFrameworkConstants.DialogId.GameListFragment_NoNetworkPrompt.ordinal()) {
            mGameListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            }, 100L);
        } else {
            super.onDialogCancelled(dialogId);
        }
    }

    /**
     * Handles a button on the custom server dialog. It can remove the panel from the bar, counts
     * the click by dialog type and button text, then acts on the button type. Without a current
     * user, or without a dialog type, it does nothing past removal.
     */
    @Override
    public void onButtonClicked(WFCustomServerDialogFragment customServerDialogFragment,
            WFCustomServerDialog.WFCustomServerDialogButton buttonInfo) {

        if(customServerDialogFragment != null && buttonInfo != null) {
            WFUser user = WFFramework.getUserCenter().getCurrentUser();

            if(user != null) {
                if(buttonInfo.shouldRemoveFromBar()) {
                    user.stopShowingCurrentCustomServerDialogPanel();
                    mGameListView.refreshUI(true);
                }

                WFCustomServerDialog serverDialog = customServerDialogFragment.getServerDialog();

                if(serverDialog != null && serverDialog.getType() != null) {
                    AnalyticsZTrackBuilder ztrackBuilder = new AnalyticsZTrackBuilder(AnalyticsZTrackBuilder.ZTrackEvent.Count);

                    ztrackBuilder.setCounter("flows")
                                    .setKingdom("gamelist_custom_dialog");

                    ztrackBuilder.setPhylum(serverDialog.getType().getIdentifier())
                            .setClass(buttonInfo.getText());

                    ztrackBuilder.setFamily("button_clicked")
                            .setValue("1")
                            .submit();

                    WFCustomServerDialog.WFCustomServerDialogButton.ButtonType buttonType = buttonInfo.getType();

                    // Button types not listed here only get the click count.
                    switch(buttonType) {
                        case BROWSER_VIEW:
                        case OPEN_URL: {
                            getFragmentListener().showWebsite(this, buttonInfo.getURL());
                            break;
                        }
                        case OPEN_FB_FRIENDS: {
                            startFacebookContactsActivity();
                            break;
                        }
                        case SILENT_URL: {
                            silentURLRequest(buttonInfo.getURL(), null);
                            break;
                        }
                        case PLAY_OR_INSTALL_URL: {
                            WFCustomServerDialog customDialog = customServerDialogFragment.getServerDialog();

                            // Play-or-install applies only to xpromo offers. It launches the
                            // installed app by package or else opens the install URL, and reports
                            // which happened by appending ?result=play or ?result=install to the
                            // button URL, so u becomes u?result=play.
                            if(customDialog.getType() == WFCustomServerDialog.MessageType.XPROMO_OFFER) {
                                try {
                                    // getLaunchIntentForPackage returns null when nothing
                                    // launchable is installed, so addFlags throws and control
                                    // moves to the install branch.
                                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(customDialog.getMetaData().getAppURL());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    startActivity(intent);
                                    silentURLRequest(String.format("%s?result=play", buttonInfo.getURL()), null);
                                } catch (Exception e) {
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.setData(Uri.parse(customDialog.getMetaData().getInstallURL()));

                                        startActivity(i);
                                        silentURLRequest(String.format("%s?result=install", buttonInfo.getURL()), null);
                                    } catch (Exception exception) {
                                        Log.e(LOG_TAG, "XPromo handle play or install -- Error trying to open URL: "
                                                + customDialog.getMetaData().getInstallURL(), exception);
                                    }
                                }
                            }

                            break;
                        }
                        case COLLECT_REWARD: {
                            final WFCustomServerDialog customDialog = customServerDialogFragment.getServerDialog();

                            // Reward collection applies only to xpromo rewards: the URL request
                            // runs first, and the store opens only after it completes.
                            if(customDialog.getType() == WFCustomServerDialog.MessageType.XPROMO_REWARD) {
                                WFCallback<Void> callback = new WFCallback<Void>() {
                                    @Override
                                    public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                                        // Nothing to do here
                                    }

                                    @Override
                                    public void onComplete(Void result) {
                                        getFragmentListener().showStore(GameListFragment.this);
                                    }
                                };

                                silentURLRequest(buttonInfo.getURL(), callback);
                            }

                            break;
                        }
                    }

                }
            }
        }

    }

    /**
     * Narrows the base listener to GameListFragmentListener; the cast fails if the host's listener
     * does not implement it.
     */
    protected GameListFragmentListener getFragmentListener() {
        return (GameListFragmentListener)super.getFragmentListener();
    }

    /**
     * Stores the error for mMergeFacebookLogoutCallback, shows a progress dialog and logs out of
     * Facebook. Passing nulls ends the logout without an error dialog.
     */
    private void logoutOfFacebookOnMergeError(String errorTitle, String errorMessage) {
        mFacebookLogoutDialogErrorTitle = errorTitle;
        mFacebookLogoutDialogErrorMessage = errorMessage;
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal(),
                getSafeString(R.string.txt_loading)));
        WFFramework.getUserCenter().logoutFacebookUser(mMergeFacebookLogoutCallback);
    }

    /**
     * Logs the settings press, then asks the host to show settings when a listener is attached.
     */
    private void showSettingsScreen() {
        Toybox.getAnalyticsManager().logEvent("game_action: account_Settings: button_pressed");
        Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "open", null, null, "1", null);

        if (getFragmentListener() != null) {
            getFragmentListener().showSettings(this);
        }
    }

    /**
     * Opens the store only with an active network; otherwise it shows the shared no-network
     * dialog.
     */
    private void showStoreScreen() {
        if (CurrentDevice.hasActiveNetwork(getContext())) {
            if (getFragmentListener() != null) {
                getFragmentListener().showStore(this);
            }
        } else {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    String.format(getSafeString(R.string.txt_network_required_message),
                            WFApplication.getApplicationFullName(getContext()))));
        }
    }

    /**
     * Passes 2 and true to getSuggestedFriends; subclasses override this to change the selection.
     */
    protected List<WFSuggestedFriend> getCurrentSuggestedFriendsList() {
        return WFFramework.getSuggestedFriendsManager().getSuggestedFriends(2, true);
    }

    // ***************************************************************
    // WFGameCenterObserver Methods
    // ***************************************************************

    public void onRefresh(final Set<Long> gameIdsChanged, final Set<Long> moveIdsUpdated, final Set<Long> messageIds,
                            final Set<Long> userIds, final Map<Long, WFGameOverReason> gameOverIds, final Set<Long> matchmadeGameIds,
                            final boolean xPromoGamesOverThreshold) {
        boolean changed;

        // Any changed game, move, message or user id, or an xpromo threshold crossing, reloads the
        // partitions without a redraw; the delayed block below redraws when something changed.
        if (gameIdsChanged.size() > 0 || moveIdsUpdated.size() > 0 || messageIds.size() > 0 || userIds.size() > 0 || xPromoGamesOverThreshold) {
            reloadData(false);
            changed = true;
        } else {
            changed = false;
        }

        // Fetch the icon for each of the xPromo game types
        if (xPromoGamesOverThreshold) {
            // For each xpromo game type with a name, both paths are base + name + extension, so
            // name x with extension .png gives base + "x.png". A completed fetch redraws the list
            // so fetched icons replace the defaults.
            List<WFXPromoGameType> gameTypes = WFFramework.getUtilityCenter().getXPromoGameTypes();
            for (WFXPromoGameType gameType : gameTypes) {
                String gameName = gameType.getName();
                if (gameName != null) {
                    String remoteIconUrl = WFApplication.getApplication().getXPromoIconRemotePathBase() + gameName +
                            WFApplication.getApplication().getXPromoIconExtension();
                    String localFilePath = WFApplication.getApplication().getXPromoIconLocalPath() + gameName +
                            WFApplication.getApplication().getXPromoIconExtension();

                    WFCallback<WFRemoteContentResult> callback = new WFCallback<WFRemoteContentResult>() {
                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                            // Nothing to do here
                        }

                        @Override
                        public void onComplete(WFRemoteContentResult result) {
                            // Refresh the game list UI to replace any default icons
                            mGameListView.refreshUI(true);
                        }
                    };

                    WFFramework.getUtilityCenter().fetchRemotePublicContent(gameName, remoteIconUrl, localFilePath, callback);
                }
            }
        }

        // When enabled, suggested friends are re-read on every refresh, which also forces a
        // redraw.
        if (WFApplication.getApplication().shouldDisplaySuggestedFriends()) {
            mSuggestedFriends = getCurrentSuggestedFriendsList();
            changed = true;
        }

        final boolean hasChanged = changed;

        // The rest runs 500 ms later on the view's queue.
        mGameListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hideRefreshing runs before setFirstTimeSyncComplete, so on the first sync the
                // progress dialog is what gets removed, not the animation.
                hideRefreshing();

                // A requested database reset or a required upgrade takes priority over everything
                // else. The first sync is still marked complete, so later refreshes use the
                // animation.
                if (WFFramework.getUtilityCenter().isDBResetRequested()) {
                    showDbResetDialog();

                    if (isFirstTimeSync()) {
                        setFirstTimeSyncComplete(gameIdsChanged.size() > 0);
                    }
                } else if (WFFramework.getUtilityCenter().isClientUpgradeRequired()) {
                    showClientUpgradeDialog();

                    if (isFirstTimeSync()) {
                        setFirstTimeSyncComplete(gameIdsChanged.size() > 0);
                    }
                } else {
                    // Check for the lapsed user experience once
                    if (!mHasCheckedLapsedUser) {
                        // The lapsed-user check runs only when the application allows that
                        // experience.
                        if (WFApplication.getApplication().shouldDisplayLapsedUser()) {
                            checkAndLaunchLapsedUserExperience();
                        }
                    }

                    // Set even when lapsed display is off, so later refreshes skip the check until
                    // onStop resets it.
                    mHasCheckedLapsedUser = true;

                    // Redraw only when onRefresh found changes or reloaded suggested friends.
                    if (hasChanged) {
                        mGameListView.refreshUI(true);
                    }

                    WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAMELIST_REFRESHED);

                    // Whole seconds since onRefreshStarted: 3450 ms gives 3. The first result
                    // after onCreate is labelled cold_start and turns the flag off.
                    final String refreshTime = String.valueOf((System.currentTimeMillis() - mZTrackGameRefreshTime) / 1000L);
                    if (mZTrackIsColdStart) {
                        mZTrackIsColdStart = false;
                        Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "game_load",
                                "cold_start", ApplicationUtils.getConnectionType(getContext()),
                                ApplicationUtils.getVersionName(getContext()), refreshTime, null);
                    } else {
                        Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "game_load",
                                "background", ApplicationUtils.getConnectionType(getContext()),
                                ApplicationUtils.getVersionName(getContext()), refreshTime, null);
                    }

                    // Game-over dialogs are skipped on the first sync, while the lapsed-user
                    // experience is suppressing them, and when unviewed game-overs are moved into
                    // your-move instead. This test runs before the first sync is marked complete
                    // below, so the initial sync never shows them.
                    if (!isFirstTimeSync() && shouldDisplayGameOversAndMatchMakeGame()) {
                        if (!shouldElevateUnviewedGameOver()) {
                            mGameOverDialogHelper.handleGameOvers(gameOverIds);
                        }
                    }

                    // First sync: record completion (and the first-time experience when games
                    // arrived), mark existing games as viewed, and reload so the list redraws in
                    // that state.
                    if (isFirstTimeSync()) {
                        setFirstTimeSyncComplete(gameIdsChanged.size() > 0);
                        WFFramework.getGameDataHome().markGamesAsViewed();
                        reloadData(true);
                    }

                    onRefreshEnd(false);
                }
            }
        }, 500L);

        // wait until everything has been drawn
        mGameListView.post(new Runnable() {
            public void run() {
                // Stops whichever load profile is running, checking the application profile first.
                if (Toybox.getProfiler().isProfileRunning("application_loaded")) {
                    Toybox.getProfiler().stopProfileAndPrint("application_loaded");
                } else if (Toybox.getProfiler().isProfileRunning("game_list_loaded")) {
                    Toybox.getProfiler().stopProfileAndPrint("game_list_loaded");
                }
            }
        });        

        // Set right away rather than in the delayed block, so a doRefresh within the next 500 ms
        // already sees this refresh.
        mLastRefreshed = new Date();
    }


    public void onRefreshError(WFAppModelErrorCode errorCode, String error) {

        // Go offline and load list from disk
        reloadData(true);

        mGameListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideRefreshing();

                // The no-network prompt appears only when the failure comes with no active
                // network; other failures report only to analytics.
                if (!CurrentDevice.hasActiveNetwork(getContext())) {
                    showNoNetworkPromptDialog();
                }

               WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAMELIST_REFRESHED);

               // A failed refresh also ends the cold-start period.
               if (mZTrackIsColdStart) {
                   mZTrackIsColdStart = false;
                   Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "game_load", "cold_start", "failed", null, "1", null);
               } else {
                   Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "game_load", "background", "failed", null, "1", null);
               }

                onRefreshEnd(true);
            }
        }, 500L);
    }

    /**
     * Stamps the start time for the duration logged in onRefresh. On the UI thread, it resets the
     * news view and shows either the first-sync dialog or the refresh animation.
     */
    public void onRefreshStarted() {

        mZTrackGameRefreshTime = System.currentTimeMillis();

        mGameListView.post(new Runnable() {
            public void run() {
                mGameListView.refreshNewsView(false);
                showRefreshing();
            }
        });
    }

    public void onSubmittedMove(WFMove move) {

        // Refresh here, but can load from disk for quick turnarounds
        reloadData(true);
    }

    /**
     * This fragment does not react to a move submission starting or failing.
     */
    public void onSubmitMoveError(WFMove move, WFAppModelErrorCode errorCode, String errorMessage) {
    }

    public void onSubmitMoveStarted(WFMove move) {
    }

    /**
     * Redraws on the UI thread; the map itself is not read here.
     */
    public void onGameWatcherUpdate(final Map<Long, Long> usersInterestedIn) {
        mGameListView.post(new Runnable() {
            public void run() {
                mGameListView.refreshUI(false);
            }
        });
    }


    // ***************************************************************
    // Utility Methods
    // ***************************************************************

    protected void reloadData(final boolean refreshUI) {
        // A call made while a reload runs is dropped, including its refreshUI argument.
        synchronized (this) {
            if (mReloadDataInProgress) {
                return;
            } else {
                mReloadDataInProgress = true;
            }
        }

        // Sort the games into lists on a separate thread.
        new Thread(new Runnable() {
            public void run() {
                // get all the games in the DB
                final List<WFGame> games = WFFramework.getGameCenter().getGames(MAX_GAME_OVER_GAMES);

                // Set from the unfiltered result, before sorting or partitioning.
                mHasGames = games.size() != 0;

                // Sorting before partitioning keeps each list in LIST_DISPLAY_ORDER_COMPARATOR
                // order.
                Collections.sort(games, WFGame.LIST_DISPLAY_ORDER_COMPARATOR);

                final List<WFGame> yourMoves = new ArrayList<WFGame>();
                final List<WFGame> theirMoves = new ArrayList<WFGame>();
                final List<WFGame> gameOver = new ArrayList<WFGame>();

                // put the games in the right lists
                for (WFGame game : games) {
                    boolean hasPendingResign = false;

                    // does this game have a pending resign move?
                    // if so, it belongs in the game over category
                    WFMove pendingMove = WFFramework.getGameCenter().getNextLocalMove(game.getGameId());
                    if (pendingMove != null && pendingMove.isResignMove()) {
                        hasPendingResign = true;
                        gameOver.add(game);
                    }

                    // A game already placed in game over because of a pending resign skips the
                    // display-state checks.
                    if (hasPendingResign) {
                        //intentionally left empty
                    }
                    else if (game.getDisplayState() == WFGame.WFGameDisplayState.YourMove || game.getDisplayState() == WFGame.WFGameDisplayState.Matchmaking) {
                        yourMoves.add(game);
                    } else if (game.getDisplayState() == WFGame.WFGameDisplayState.TheirMove) {
                        theirMoves.add(game);
                    } else if (game.getDisplayState() == WFGame.WFGameDisplayState.OutOfSync || game.getDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite ||
                                game.getDisplayState() == WFGame.WFGameDisplayState.Unknown || game.getDisplayState() == WFGame.WFGameDisplayState.Hidden) {
                        gameOver.add(game);

                        // Unviewed finished games created by the current user may be elevated to your move
                    } else if (((game.getDisplayState() == WFGame.WFGameDisplayState.TheyWon) ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.YouWon) ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.Draw)) &&
                                (shouldElevateUnviewedGameOver()) &&
                                (!game.hasViewedCurrentDisplayState()) &&
                                (game.getCreatedByUserId() == WFFramework.getUserCenter().getCurrentUser().getUserId())) {
                        // Moving a game into your-move needs shouldElevateUnviewedGameOver to
                        // return true, the current state not yet viewed, and the current user as
                        // creator. Won, lost or drawn games that fail any of these fall through to
                        // game over.
                        yourMoves.add(game);
                    } else if ((game.getDisplayState() == WFGame.WFGameDisplayState.TheyWon)   ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.YouWon)    ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.Draw)      ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.TheyResigned)  ||
                                (game.getDisplayState() == WFGame.WFGameDisplayState.YouResigned))  {
                        // A state that matches none of these branches leaves the game out of all
                        // three lists.
                        gameOver.add(game);
                    }
                }

                // The three fields are replaced with new lists rather than changed in place.
                mYourMoves = yourMoves;
                mTheirMoves = theirMoves;
                mGameOver = gameOver;

                // Suggested friends are re-read here too, so a redraw from this reload shows
                // current ones.
                if (WFApplication.getApplication().shouldDisplaySuggestedFriends()) {
                    mSuggestedFriends = getCurrentSuggestedFriendsList();
                }

                // Interest is rebuilt from scratch: opponents of your-move and their-move games
                // are registered, and opponents in finished games are not.
                WFFramework.getGameCenter().resetInterestedIn();

                // add interested in flag to opponent ids of all games for which we should receive
                // move updates
                for (WFGame game : yourMoves) {
                    WFFramework.getGameCenter().interestedIn(game.getOpponentId());
                }

                for (WFGame game : theirMoves) {
                    WFFramework.getGameCenter().interestedIn(game.getOpponentId());
                }

                // The redraw is posted to the view's thread because this code runs on the
                // background thread.
                if (refreshUI) {
                    mGameListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mGameListView.refreshUI(true);
                        }
                    });
                }

                // Active games are your-move plus their-move as just assigned; 3 and 4 log 7.
                int activeGames = getNumberOfYourMoveGames() + getNumberOfTheirMoveGames();

                Toybox.getAnalyticsManager().ztCount("game_stats", "active_games", null, null, null, Integer.toString(activeGames), null);
                Toybox.getAnalyticsManager().ztCount("game_stats", "completed_games", null, null, null, Integer.toString(getNumberOfGameOverGames()), null);

                // Ends ColdStart or WarmStart according to mZTrackIsColdStart, then the Lobby mode
                // begun in onCreate.
                if (mZTrackIsColdStart) {
                    GameModeManager.getInstance().finishMode("ColdStart");
                } else {
                    GameModeManager.getInstance().finishMode("WarmStart");
                }

                GameModeManager.getInstance().finishMode("Lobby");

                // Cleared at the end of the thread so the next call can run.
                mReloadDataInProgress = false;
            }
        }).start();
    }

    /**
     * Syncs unless a refresh finished within REFRESH_THRESHOLD and force is false. A refresh 45 s
     * ago gives 45000 <= 60000 and skips; one 61 s ago syncs. Skipping still records loading time,
     * and the fallback timer is set up in both cases.
     */
    protected void doRefresh(boolean force) {

        if (mLastRefreshed != null && System.currentTimeMillis() - mLastRefreshed.getTime() <= REFRESH_THRESHOLD && !force) {
            WFApplication.getApplication().profileLoadingTime(true);
        } else {
            // The forced sync is posted to run 100 ms later on the view's queue.
            mGameListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WFSyncServiceManager.getInstance().doSync(getContext(), WFSyncService.SyncServicePollType.Force);
                }
            }, 100L);
        }

        doDelayedRefresh();
    }

    /**
     * When C2dmAvailability reports no support, refreshes are polled through a timer: a short
     * delay while a matchmaking game is pending, otherwise a long one. An existing timer is left
     * alone.
     */
    private void doDelayedRefresh() {
        if (!C2dmAvailability.isC2dmSupported(getContext())) {
            if (mRefreshTimer == null) {

                boolean matchmakingPending = WFFramework.getGameCenter().hasMatchMakingGamePending();

                if (matchmakingPending) {
                    mRefreshTimer = WFSyncServiceManager.getInstance().doSyncAfterShortDelay(getContext());
                } else {
                    mRefreshTimer = WFSyncServiceManager.getInstance().doSyncAfterLongDelay(getContext());
                }
            }
        }
    }

    /**
     * The first sync blocks the screen with a progress dialog; later refreshes only animate.
     */
    private void showRefreshing() {
        if (isFirstTimeSync()) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_Refreshing.ordinal(),
                    getSafeString(R.string.txt_refreshing_games)));
        } else {
            mGameListView.showRefreshAnimation();
        }
    }

    /**
     * Makes the same choice as showRefreshing, so callers must hide before they change the
     * first-sync state.
     */
    public void hideRefreshing() {

        if (isFirstTimeSync()) {
            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Refreshing.ordinal());
        } else {
            mGameListView.hideRefreshAnimation();
        }

        // Profile the launch time of the app.
        WFApplication.getApplication().profileLoadingTime(true);
    }

    /**
     * Hook that runs after the delayed refresh handling, with error true when called from
     * onRefreshError; by default it only logs.
     */
    public void onRefreshEnd(boolean error) {
        Log.d(LOG_TAG, "refresh ended!");
    }

    protected void checkAndLaunchLapsedUserExperience() {
        // A user is considered lapsed when they have at most the configured number of games where it is
        // their turn, and their last move is older than the configured threshold.

        int numActiveGames = WFFramework.getGameDataHome().findYourTurnGames().size();
        int numActiveGamesThreshold = WFAppConfig.getLapsedUserMaxMyTurnGamesTrigger();

        // make sure they have no more your-turn games than the threshold
        if (numActiveGames <= numActiveGamesThreshold) {
            WFUser user = WFFramework.getUserCenter().getCurrentUser();

            if (user != null) {
                WFMove lastMove = WFFramework.getMoveDataHome().getLastMoveByUser(user.getUserId());

                // A user with no recorded move is never treated as lapsed.
                if (lastMove != null) {
                    Date myLastMoveDate = lastMove.getCreatedAt();
                    // Seconds since the user's last move. A move 3 days ago gives 259200, which
                    // triggers whenever the configured threshold is 259200 or less.
                    long timeSinceLastMove = (System.currentTimeMillis() - myLastMoveDate.getTime()) / 1000;
                    long timeSinceLastMoveThreshold = WFAppConfig.getLapsedUserThresholdSeconds();

                    if (timeSinceLastMove >= timeSinceLastMoveThreshold) {
                        mShouldNotShowGameOverAndMatchMakeGame = true;

                        // Shown now if the splash is finished; otherwise queued for
                        // notifySplashComplete.
                        if (mIsSplashComplete) {
                            getFragmentListener().showLapsedUserExperience(this);
                        } else {
                            mShouldDisplayLapsedUserAfterSplash = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the user signed an older EULA than the current one. A user who never
     * signed has the current date recorded silently and gets no prompt. With no current user, or
     * no current EULA date, there is no prompt either.
     */
    private static boolean requiresTosDisplay() {
        if (WFFramework.getUserCenter().getCurrentUser() != null) {
            Date latestTOSDate = WFFramework.getUtilityCenter().getCurrentEulaDate();
            Date lastSignedDate = WFFramework.getUserCenter().getCurrentUser().getLastSignedEulaDate();

            if (lastSignedDate == null) {
                WFFramework.getUserCenter().setCurrentUserSignedEulaDate(WFFramework.getUtilityCenter().getCurrentEulaDate());
            } else if (latestTOSDate != null) {
                if (lastSignedDate.before(latestTOSDate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends a request to a URL through the remote service with no result body. When a callback is
     * given, completion is forwarded to it with null; errors are left to
     * WFDefaultRemoteServiceCallback.
     */
    private void silentURLRequest(String url, final WFCallback<Void> callback) {
        WFRemoteServiceCallback<Void> serviceCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(), callback) {
            @Override
            public void onComplete(int id, Void output) {
                if(mCallback != null) {
                    mCallback.onComplete(null);
                }
            }

            @Override
            public void onPostExecute(int id, Void output) {
                //Nothing to do here
            }
        };

        WFFramework.getRemoteService().genericGameServiceURL(getContext(), url, serviceCallback, ThreadMode.CurrentThread);
    }

    // ***************************************************************
    // Game List View Data Source
    // ***************************************************************

    public int getNumberOfYourMoveGames() {

        // Returns zero until the first reloadData has assigned the list.
        return (mYourMoves == null) ? 0 : mYourMoves.size();
    }

    public int getNumberOfTheirMoveGames() {

        return (mTheirMoves == null) ? 0 : mTheirMoves.size();
    }

    public int getNumberOfGameOverGames() {

        return (mGameOver == null) ? 0 : mGameOver.size();
    }

    public WFGame getYourMoveGame(int index) {

        // An index past the end returns null instead of throwing.
        return (mYourMoves != null && index < mYourMoves.size()) ? mYourMoves.get(index) : null;
    }

    public WFGame getTheirMoveGame(int index) {

        return (mTheirMoves != null && index < mTheirMoves.size()) ? mTheirMoves.get(index) : null;
    }

    public WFGame getGameOverGame(int index) {

        return (mGameOver != null && index < mGameOver.size()) ? mGameOver.get(index) : null;
    }

    public List<WFGame> getGameOverGames() {

        // The empty fallback is a new list on each call, so changes made to it are not kept.
        return (mGameOver == null) ? (new ArrayList<WFGame>()) : mGameOver;
    }

    public List<WFGame> getTheirMoveGames() {

        return (mTheirMoves == null) ? (new ArrayList<WFGame>()) : mTheirMoves;
    }

    public List<WFGame> getYourMoveGames() {

        return (mYourMoves == null) ? (new ArrayList<WFGame>()) : mYourMoves;
    }

    /**
     * Asks the game center with the game object; the private static overload further down takes an
     * id.
     */
    public boolean isGameBeingWatched(WFGame game) {

        return WFFramework.getGameCenter().isOpponentWatching(game);
    }

    public String getApplicationName() {
        return WFApplication.getApplicationName(getContext());
    }

    /**
     * Uses the relative last-move text when the game has an update time, and a no-moves message
     * otherwise.
     */
    public String getGameMessage(WFGame game) {

        String message;

        if (game.getUpdatedAt() != null) {
            message = String.format(getSafeString(R.string.txt_game_status_move_ago), game.lastMoveToString(getContext()));
        } else {
            message = getSafeString(R.string.txt_game_status_no_moves_yet);
        }

        return message;
    }

    /**
     * Returns null when the creation date is missing or not after the epoch, so the view must cope
     * with null.
     */
    public String getDateMessage(WFGame game) {

        String dateString = null;

        if (game.getCreatedAt() != null && game.getCreatedAt().getTime() > 0L) {
            dateString = DATE_AND_TIME_AS_STRING_FORMATTER.format(game.getCreatedAt());
        }

        return dateString;
    }



    // ***************************************************************
    // Game List View Delegate
    // ***************************************************************

    public void onCreateGameClick(GameListView gameListView) {

        if (getFragmentListener() != null) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_CREATE_GAME_CLICK);

            // Creating a game marks the lapsed check as done, so the lapsed-user experience does
            // not interrupt afterwards.
            mHasCheckedLapsedUser = true;

            getFragmentListener().showCreateGames(this);
        }
    }

    /**
     * Deletes the game, then reloads from disk so its row disappears.
     */
    public void onDeleteGameClick(GameListView gameListView, long gameId) {

        WFFramework.getGameCenter().deleteGame(gameId);

        // Refresh here, but can load from disk for quick turnarounds
        reloadData(true);
    }

    /**
     * Opens the tapped game; the result goes to mSetCurrentGameCallback, which adds checkpoints to
     * the profile started here.
     */
    public void onSelectGameClick(GameListView gameListView, long gameId) {

        Toybox.getProfiler().startProfile("onSelectGameClick", "Selected Game");

        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_SELECT_GAME);
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAMELIST_SELECT_GAME);

        WFFramework.getGameCenter().setCurrentGame(gameId, mSetCurrentGameCallback);

    }


    public void onCopyrightClick(GameListView gameListView) {

        if (getFragmentListener() != null) {
            getFragmentListener().showWebsite(this);
        }
    }

    /**
     * Shows the version code, version name, build date and the host taken from the server URL.
     */
    public void onBuildDetailsClick(GameListView gameListView) {

        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_BuildDetails.ordinal(),
                getSafeString(R.string.txt_build_details_title),
                String.format(getSafeString(R.string.txt_build_details_message),
                        Integer.toString(ApplicationUtils.getVersionCode(getContext())),
                        ApplicationUtils.getVersionName(getContext()),
                        ApplicationUtils.getBuildDate(getContext()),
                        StringUtils.getHostnameFromUrl(WFApplication.getApplication().getServerUrl()))));
    }

    public void onSettingsClick(GameListView gameListView) {

        showSettingsScreen();

        // Opening settings also marks the lapsed check as done.
        mHasCheckedLapsedUser = true;

        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_SETTINGS_CLICK);
    }

    public void onLogoutClick(GameListView gameListView) {
        doLogout(false);
    }

    public void onStoreClick(GameListView gameListView) {

        // Opening the store also marks the lapsed check as done.
        mHasCheckedLapsedUser = true;
        showStoreScreen();
    }

    public void onLeaderboardClick(GameListView gameListView) {

        if (getFragmentListener() != null) {
            getFragmentListener().showLeaderboard(this);
        }
    }

    public void onNewsTickerClick(GameListView gameListView, String pageUrl) {

        startNewsTicker(pageUrl);
    }

    public void onNewsClick(GameListView gameListView, String pageUrl) {

        startNews(pageUrl);
    }

    /**
     * The tracking kingdom set here lets performIncentivizedFacebookZTracking log the login result
     * under fb_incent_gamelist.
     */
    public void onFacebookClick(GameListView gameListView) {
        startFacebookContactsActivity();
        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.SOCIAL_MEDIA_PANEL_FACEBOOK_CLICK);

        // setup ZTrack context
        WFFramework.getIncentivizedFacebookManager().setPendingFacebookLoginZTrackingKingdom("fb_incent_gamelist");
    }

    /**
     * Shows the no-network dialog only when the failed news load comes with no active network.
     */
    public void onNewsTabLoadFailed() {
        if (!CurrentDevice.hasActiveNetwork(getContext())) {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    String.format(getSafeString(R.string.txt_network_required_message),
                            WFApplication.getApplicationFullName(getContext()))));
        }
    }

    public void onHelpClick(GameListView gameListView) {

        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_HELP_CLICK);

        // Help needs the network; without it the shared no-network dialog appears instead.
        if (!CurrentDevice.hasActiveNetwork(getContext())) {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    String.format(getSafeString(R.string.txt_network_required_message),
                            WFApplication.getApplicationFullName(getContext()))));
        } else {
            startActivity(new Intent(getContext(), WFFrameworkActivityManager.getInstance().getHelpActivity()));
        }
    }

    public void onXPromoDashboardButtonClick(GameListView gameListView, WFXPromoGameType gameType) {

        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_XPROMO_GAME_CLICK);

        // Games with moves cause a forced refresh on return, through doResume.
        if (gameType.getNumMoves() > 0) {
            mXpromoRefresh = true;
        } else {
            mXpromoRefresh = false;
        }

        String appId = gameType.getAppId();

        String[] urlSchemes = gameType.getUrlSchemes();
        // Each URL scheme is tried in order as scheme + appId + "?" + the GameList launch
        // parameter. The first one that resolves starts the app and returns;
        // ActivityNotFoundException moves on to the next scheme.
        if (urlSchemes != null && urlSchemes.length > 0) {

            for (String scheme : urlSchemes) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Uri appUri = Uri.parse(scheme + appId +
                        "?" + MainActivity.LaunchAction.GameList.toParamString());

                appIntent.setData(appUri);
                try {
                    startActivity(appIntent);

                    Toybox.getAnalyticsManager().ztCount("xpromo", "gamelist", gameType.getName(), "native_app_click", "succeed", null, null);

                    return;
                } catch (ActivityNotFoundException e) {
                    //entry in the array was not the correct URL scheme
                }
            }
        }

        // With no matching scheme, the app is launched by package name. A missing launch intent
        // throws on addFlags and ends up in the catch, which opens a store listing chosen by the
        // installation source.
        try {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(appId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            Toybox.getAnalyticsManager().ztCount("xpromo", "gamelist", gameType.getName(), "native_app_click", "succeed", null, null);
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            WFApplication.AppSku appSku = WFApplication.getAppSku(getContext());

            if (appSku.getInstallationSource() == WFApplication.InstallationSource.AmazonAppstore) {
                i.setData(Uri.parse(String.format("http://www.amazon.com/gp/mas/dl/android?p=%s",
                        appId)));
            } else {
                i.setData(Uri.parse(String.format("http://market.android.com/details?id=%s",
                        appId)));
            }

            Toybox.getAnalyticsManager().ztCount("xpromo", "gamelist", gameType.getName(), "app_store_click", "yes", null, null);

            startActivity(i);
        }
    }

    /**
     * Does nothing by default; subclasses pair it with the custom button resource and title
     * methods.
     */
    public void onCustomDashboardButtonClick(GameListView gameListView, int buttonId) {
    }

    /**
     * Opens the custom server dialog when the current user has one.
     */
    public void onCustomDialogClick() {
        WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();

        if(currentUser != null && currentUser.getCustomServerDialog() != null) {

            WFCustomServerDialogFragment d = UIUtils.buildCustomServerDialog(WFFrameworkConstants.DialogId.GameListFragment_CustomServerDialog.ordinal(), getCustomServerDialog());

            showDialog(d);
        }
    }

    /**
     * Returns the user's custom dialog only while its panel should show, and null otherwise.
     */
    public WFCustomServerDialog getCustomServerDialog() {
        WFCustomServerDialog serverDialog = null;
        WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();

        if(currentUser != null && currentUser.shouldShowCurrentCustomServerDialogPanel()) {
            serverDialog = currentUser.getCustomServerDialog();
        }

        return serverDialog;
    }

    public boolean shouldOfferNudge(WFGame game) {
        // A null game is never offered a nudge.
        return (game == null) ? false : WFFramework.getGameCenter().shouldOfferNudge(game.getGameId());
    }

    // Users should override this to support calls to onCustomDashboardButtonClick
    public int getResourceForCustomDashboardButton(int buttonId) {
        return 0;
    }

    public String getTitleForCustomDashboardButton(int buttonId) {

        return "";
    }

    // ***************************************************************
    // Implemented Methods
    // ***************************************************************

    private void startNewsTicker(String pageUrl) {

        // Null URLs are ignored, and the URL is stored even when there is no network.
        if (pageUrl != null) {
            mNewsTickerUrl = pageUrl;

            if (CurrentDevice.hasActiveNetwork(getContext())) {
                if (getFragmentListener() != null) {
                    getFragmentListener().showNewsTicker(this, mNewsTickerUrl);

                }
            } else {
                showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                        WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                        getSafeString(R.string.txt_network_required_title),
                        String.format(getSafeString(R.string.txt_network_required_message),
                                WFApplication.getApplicationFullName(getContext()))));
            }
        }
    }

    private void startNews(String pageUrl) {

        // Same rules as startNewsTicker, for the news page.
        if (pageUrl != null) {
            mNewsUrl = pageUrl;

            if (CurrentDevice.hasActiveNetwork(getContext())) {
                if (getFragmentListener() != null) {
                    getFragmentListener().showNews(this, mNewsUrl);

                }
            } else {
                showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                        WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                        getSafeString(R.string.txt_network_required_title),
                        String.format(getSafeString(R.string.txt_network_required_message),
                                WFApplication.getApplicationFullName(getContext()))));
            }
        }
    }

    private void startFacebookContactsActivity() {
        // Clear any pending Facebook Action first
        WFFramework.getIncentivizedFacebookManager().setPendingFacebookLoginAction(false);

        // Because the pending action is cleared first, onResume's pending-action branch does not
        // fire again for it. With a valid session the host shows contacts; otherwise a
        // user-initiated login starts, whose listener shows progress and attaches the account.
        if (CurrentDevice.hasActiveNetwork(getContext())) {
            if (Toybox.getFacebookManager().isSessionValid()) {
                if (getFragmentListener() != null) {
                    getFragmentListener().showFacebookContacts(this);
                }
            } else {
                // Counted as a login start only for users not eligible for the connect reward.
                if (!WFFramework.getIncentivizedFacebookManager().isUserEligibleForIncentivizedFacebookConnectReward()) {
                    Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "fb_cell", "login_started", null, "2", null, true);
                }

                if (getFragmentListener() != null) {
                    getFragmentListener().showFacebook(this, new FacebookGameListLoginListener(false));
                }
            }
        } else {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    String.format(getSafeString(R.string.txt_network_required_message),
                            WFApplication.getApplicationFullName(getContext()))));
        }
    }

    /**
     * Starts the lapsed-user chain when the experience returns OK with at least one user. It
     * resets the index and the started flag, opens the creating dialog and creates the first game;
     * any other result does nothing.
     */
    public void onLapsedUserExperienceResult(int resultCode, long[] userIds) {
        if(resultCode == Activity.RESULT_OK && userIds != null && userIds.length > 0) {
            mLapsedUserCreateGameIndex = 0;
            mLapsedUserCreateGameUserIds = userIds;
            mLapsedUserCreateGameHasStartedGame = false;

            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal(),
                    getSafeString(R.string.txt_creating_game)));

            createAndStartGameAgainstLapsedUsers();
        }
    }

    private boolean shouldDisplayGameOversAndMatchMakeGame() {
        // The inverse of the suppression flag set by the lapsed-user check and cleared in onStop.
        return !mShouldNotShowGameOverAndMatchMakeGame;
    }

    /**
     * Creates a game against the user at the current index; the callbacks advance the index and
     * call back here. Past the end, the dialog is closed here only if no game was opened, because
     * otherwise mSetCurrentGameCallback closes it, and then the queue is reset.
     */
    private void createAndStartGameAgainstLapsedUsers() {

        if (mLapsedUserCreateGameUserIds != null && mLapsedUserCreateGameIndex >= 0 && mLapsedUserCreateGameIndex < mLapsedUserCreateGameUserIds.length) {
            long createGameUserId =  mLapsedUserCreateGameUserIds[mLapsedUserCreateGameIndex];

            WFFramework.getGameCenter().createGameAgainstUser(createGameUserId, mCreateGameLapsedUserCallback,
                    WFGame.WFGameCreationType.LapsedUser);
        } else {
            if (!mLapsedUserCreateGameHasStartedGame) {
                removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
            }

            mLapsedUserCreateGameIndex = 0;
            mLapsedUserCreateGameUserIds = null;
        }
    }

    /**
     * An out-of-sync game is refreshed from the server first. It opens only if it is no longer
     * Hidden, OutOfSync or Matchmaking; otherwise the row stops loading and a toast says it is
     * still out of sync. Both success paths reload the list.
     */
    public void onSelectOOSGameClick(GameListView gameListView, long gameId) {
        WFFramework.getGameCenter().refreshGameState(gameId, new WFCallback<WFGame>() {
            @Override
            public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                mGameListView.clearLoadingGameAnimation();
                if(getActivity() != null) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete(WFGame game) {
                if (game.getDisplayState() != WFGame.WFGameDisplayState.Hidden &&
                        game.getDisplayState() != WFGame.WFGameDisplayState.OutOfSync &&
                        game.getDisplayState() != WFGame.WFGameDisplayState.Matchmaking) {
                    WFFramework.getGameCenter().setCurrentGame(game.getGameId(), mSetCurrentGameCallback);
                } else {
                    mGameListView.clearLoadingGameAnimation();
                    if(getActivity() != null) {
                        Toast.makeText(getContext(), getSafeString(R.string.txt_game_is_still_oos), Toast.LENGTH_SHORT).show();
                    }
                }
                reloadData(true);
            }
        });
    }

    /**
     * Read from user preferences on each call, so it reflects setFirstTimeSyncComplete at once.
     */
    private static boolean isFirstTimeSync() {
        WFUserPreferences prefs = WFFramework.getUserCenter().getUserPreferences();

        return !prefs.isFirstTimeSyncCompleted();
    }

    /**
     * The first-time experience is marked complete only when the first sync brought games.
     */
    private static void setFirstTimeSyncComplete(boolean gameRetrieved) {
        WFUserPreferences prefs = WFFramework.getUserCenter().getUserPreferences();

        prefs.setFirstTimeSyncCompleted(true);

        if (gameRetrieved) {
            prefs.setFirstTimeUserExperienceCompleted(true);
        }
    }

    // checks to see if the user has still has network onResume. if they have
    // network, does additional checks and refreshes state
    protected void checkConnectivity() {
        if (!CurrentDevice.hasActiveNetwork(getContext())) {
            // Logged under the cold_start label whatever kind of start this is.
            Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "game_load", "cold_start", "failed", ApplicationUtils.getVersionName(getContext()), null, null);

            showNoNetworkPromptDialog();
        } else {
            doResume();
        }
    }

    /**
     * Runs after connectivity is confirmed. A reset or upgrade requirement blocks list loading.
     * Otherwise a terms prompt may show, then one of three things happens: the pending launch game
     * opens, a forced reload follows an xpromo return, or the list reloads normally and a pending
     * create-game prompt is offered.
     */
    private void doResume() {
        mGameListView.clearLoadingGameAnimation();

        if (WFFramework.getUtilityCenter().isDBResetRequested()) {
            showDbResetDialog();
        } else if (WFFramework.getUtilityCenter().isClientUpgradeRequired()) {
            showClientUpgradeDialog();
        } else {
            // Signs the current EULA date for users who haven't signed one yet; users who signed
            // an older one are asked to accept the new terms
            if (requiresTosDisplay()) {
                WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
                        WFFrameworkConstants.DialogId.GameListFragment_TosPrompt.ordinal());
                builder.setTitle(getSafeString(R.string.txt_eula_is_new_title));
                builder.setMessage(getSafeString(R.string.txt_eula_is_new_description));
                builder.setPositiveButton(getSafeString(R.string.btn_accept_eula));
                builder.setNegativeButton(getSafeString(R.string.btn_view_eula));
                showDialog(builder.create());
            }

            // A launch game gets its own progress dialog; the list loads from
            // mSetCurrentGameCallback only if opening fails.
            if (mLaunchGameId != -1L) {
                showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                        WFFrameworkConstants.DialogId.GameListFragment_LaunchingGame.ordinal(),
                        getSafeString(R.string.txt_launching_game)));

                WFFramework.getGameCenter().setCurrentGame(mLaunchGameId, mSetCurrentGameCallback);
            } else if (mXpromoRefresh) {
                // The flag is consumed so only one return from the xpromo app forces a sync.
                mXpromoRefresh = false;

                // force a reload since we probably updated games
                reloadData(true);

                // do a forced refresh to pick up the latest games
                doRefresh(true);
            } else {
                reloadData(true);
                doRefresh(false);

                if(mCreateGameOpponentId != null) {
                    //Prevent showing lapsed user experience after we present the createGameNotif confirmation dialog
                    mHasCheckedLapsedUser = true;

                    // Waits for the splash, as the lapsed-user experience does.
                    if (mIsSplashComplete) {
                        showCreateGameNotifPromptDialog();
                    } else {
                        mShouldDisplayCreateGameNotificationAfterSplash = true;
                    }
                }
            }
        }

        // Facebook upkeep runs only after the first sync, for users with a cached token and a
        // network: extend the token if needed, then one second later refresh the Facebook user.
        if (!isFirstTimeSync() && Toybox.getFacebookManager().hasCachedAccessToken()) {
            if (CurrentDevice.hasActiveNetwork(getContext())) {
                // check to see if we need to extend access token
                Toybox.getFacebookManager().extendAccessTokenIfNecessary(getActivity(), new Facebook.ServiceListener() {
                    @Override
                    public void onFacebookError(FacebookError e) {
                    }

                    @Override
                    public void onError(Error error) {
                    }

                    @Override
                    public void onComplete(Bundle values) {
                    }
                }, false);

                // perform a silent refresh of the facebook user and app friends
                mGameListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is forced when no Facebook user is loaded or its app friends
                        // are not loaded yet.
                        boolean needToRefresh = ((Toybox.getFacebookManager().getCurrentFacebookUser() == null) ||
                                (!Toybox.getFacebookManager().getCurrentFacebookUser().areAppFriendsLoaded()));

                        // The refresh listener shows no progress dialog and calls
                        // refreshFacebookUser instead of attaching the account.
                        Toybox.getFacebookManager().refreshCurrentUserInfo(getContext(),
                                new FacebookGameListLoginListener(true), needToRefresh);
                    }
                }, 1000);
            }
        }
    }

    public void onTermsOfServiceResult(int resultCode) {
        // The signature is recorded only when the terms screen returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            WFFramework.getUserCenter().setCurrentUserSignedEulaDate(WFFramework.getUtilityCenter().getCurrentEulaDate());
        }
    }

    private void completeLogout(boolean forced) {
        // A forced logout never showed the progress dialog, so there is none to remove.
        if(!forced) {
            removeDialog(WFFrameworkConstants.DialogId.GameListFragment_LoggingOut.ordinal());
        }

        if(getFragmentListener() != null) {
            getFragmentListener().showLogin(this, forced);
        }
    }

    /**
     * Logs out and then shows login on success or failure. forced skips the progress dialog and is
     * passed on to showLogin.
     */
    public void doLogout(final boolean forced) {
        if(!forced) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_LoggingOut.ordinal(),
                    getSafeString(R.string.txt_logging_out)));
        }

        WFFramework.getUserCenter().logout(new WFCallback<Void>() {
            @Override
            public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                completeLogout(forced);
            }

            @Override
            public void onComplete(Void result) {
                completeLogout(forced);
            }
        });
    }

    // ***************************************************************
    // Methods to Override
    // ***************************************************************

    public void showGame() {
        // Overridable; by default it asks the host to show the current game.
        if (getFragmentListener() != null) {
            getFragmentListener().showGame(this);
        }
    }

    /**
     * Posted to the view's queue. The CreateGamePrompt id routes its buttons to the helper's
     * onOkDialog and onCancelDialog.
     */
    public void showGameOverPrompt() {

        mGameListView.post(new Runnable() {
            public void run() {
                showDialog(mGameOverDialogHelper.buildGameOverDialog(getActivity(), WFFrameworkConstants.DialogId.GameListFragment_CreateGamePrompt.ordinal()));
            }
        });
    }

    /**
     * Opens the creating dialog that onCreatingGameCompleted or onCreatingGameFailed closes.
     */
    public void onCreatingGame() {
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal(),
                getSafeString(R.string.txt_creating_game)));
    }

    public void onCreatingGameCompleted() {
        removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());
    }

    public GameListView.CreateGameButtonPositions showCreateGameHeader() {

        return GameListView.CreateGameButtonPositions.None;
    }

    /**
     * Closes the creating dialog and posts the error toast to the view's queue.
     */
    public void onCreatingGameFailed(final String errorMessage) {
        removeDialog(WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal());

        mGameListView.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closing is left to the host listener, if one is attached.
     */
    protected void finishFragment() {
        if  (getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }
    }

    /**
     * All error messages share one dialog id.
     */
    protected void showErrorMessage(String title, String errorMessage) {

        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                WFFrameworkConstants.DialogId.GameListFragment_Error.ordinal(), title, errorMessage));
    }


    // ***************************************************************
    // Facebook
    // ***************************************************************

    public void onFacebookResult(int requestCode, int resultCode, Intent data) {
        // Only stores the result; handleFacebookResult passes it on from onResume.
        mFacebookResult = true;
        mFacebookResultCode = resultCode;
        mFacebookRequestCode = requestCode;
        mFacebookData = data;
    }

    public void handleFacebookResult() {
        // The flag is cleared before the stored result goes to authorizeCallback, so it is handled
        // once.
        mFacebookResult = false;
        Toybox.getFacebookManager().authorizeCallback(mFacebookRequestCode, mFacebookResultCode, mFacebookData);
    }

    /**
     * Overridable toggles: the store button is off, the settings panel is on, and the leaderboard
     * button follows the leaderboard center.
     */
    public boolean shouldDisplayStoreButton() {

        return false;
    }

    public boolean shouldDisplayLeaderboardButton() {

        return WFFramework.getLeaderboardCenter().isEnabled();
    }

    public boolean shouldDisplaySettingsPanel() {

        return true;
    }

    /**
     * Listener shared by user-initiated login (isRefresh false) and the silent refresh from
     * doResume (true). Only user-initiated logins show or clear the progress dialog and report
     * attach errors; refreshes call refreshFacebookUser rather than attachFacebookUser.
     */
    private class FacebookGameListLoginListener implements FacebookLoginListener {

        private boolean mIsRefresh = false;

        public FacebookGameListLoginListener(boolean isRefresh) {
            mIsRefresh = isRefresh;
        }

        private void finishLogin() {
            // refresh the leaderboard for the user and app friends at most every four hours
            FacebookUser user = Toybox.getFacebookManager().getCurrentFacebookUser();
            if ((user != null) && user.areAppFriendsLoaded()) {
                long now = System.currentTimeMillis();
                // Throttled by the LastLeaderboardLoadTime config value, compared against
                // DEFAULT_LEADERBOARD_REFRESH_DELAY; it reads 0 when never set, so the first
                // eligible login fetches.
                if ((now - Toybox.getConfigManager().getLong("LastLeaderboardLoadTime", 0L)) > WFFrameworkConstants.DEFAULT_LEADERBOARD_REFRESH_DELAY) {
                    // get app friends from self and app friends together
                    List<Long> friendIds = user.getAppFriendIds();

                    if (friendIds == null) {
                        friendIds = new ArrayList<Long>();
                    }

                    // The user's own id comes first, then the app friend ids; with 3 friends the
                    // list holds 4 ids.
                    List<Long> appFriendMeAndIds = new ArrayList<Long>(friendIds.size() + 1);

                    appFriendMeAndIds.add(Long.valueOf(user.getId()));

                    for (int i = 0; i < friendIds.size(); ++i) {
                        appFriendMeAndIds.add(friendIds.get(i));
                    }

                    WFFramework.getLeaderboardCenter().getLeaderboardEntriesForFacebookUsers(getContext(), appFriendMeAndIds, new WFCallback<List<WFLeaderboardEntry>>() {
                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                            // do nothing on error
                        }

                        @Override
                        public void onComplete(List<WFLeaderboardEntry> result) {
                            // The time is saved only on success, so a failed fetch is tried again
                            // at the next login.
                            Toybox.getConfigManager().setLong("LastLeaderboardLoadTime", System.currentTimeMillis());
                        }
                    });
                }
            }

            // The reload and dialog removal follow every outcome, since onError, onCancel and both
            // results of the attach or refresh call end here.
            reloadData(true);
            mGameListView.post(new Runnable() {
               public void run() {
                   if (!mIsRefresh) {
                       removeDialog(WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal());
                   }
               }
            });

            mGameListView.updateAdapter();
        }

        @Override
        public void onInitialConnect() {
            // The first connect of a user-initiated login shows the progress dialog that
            // finishLogin removes.
            if (!mIsRefresh) {
                mGameListView.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                WFFrameworkConstants.DialogId.GameListFragment_Progress.ordinal(),
                                getSafeString(R.string.txt_loading)));
                    }
                });
            }
        }

        @Override
        public void onSuccess() {
            // The server call is made from the view's queue, and the callback is a field of the
            // posted runnable.
            mGameListView.post(new Runnable() {
                public WFCallback<WFUser> mFbCallback = new WFCallback<WFUser>() {
                    @Override
                    public void onError(final WFAppModelErrorCode errorCode, final String errorMessage) {
                        if (!mIsRefresh) {
                            mGameListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An already-attached Facebook account becomes a merge offer
                                    // when account-merge is active; any other error is shown as a
                                    // message.
                                    if ((errorCode == WFAppModelErrorCode.FacebookAlreadyAttached) &&
                                            Toybox.getFeatureManager().isActive("account-merge")) {

                                        showMergeRequestDialog();
                                    } else {
                                        showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
                                    }
                                }
                            });
                        }

                        // Even after an error, finishLogin reloads and closes the progress dialog.
                        finishLogin();
                        performIncentivizedFacebookZTracking(false);
                    }

                    @Override
                    public void onComplete(WFUser result) {
                        finishLogin();
                        performIncentivizedFacebookZTracking(true);
                    }
                };

                @Override
                public void run() {
                    Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "fb_cell", "login_finished", null, "1", null, true);
                    Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "fb_cell", "login_finished", "existing_account", "1", null, true);
                    // A refresh updates the known Facebook user; a login attaches the access token
                    // to the current account.
                    if (mIsRefresh) {
                        WFFramework.getUserCenter().refreshFacebookUser(Toybox.getFacebookManager().getAccessToken(), mFbCallback);
                    } else {
                        WFFramework.getUserCenter().attachFacebookUser(Toybox.getFacebookManager().getAccessToken(), mFbCallback);
                    }
                }
            });
        }

        @Override
        public void onError() {
            finishLogin();
            performIncentivizedFacebookZTracking(false);
        }

        @Override
        public void onCancel() {
            finishLogin();
            performIncentivizedFacebookZTracking(false);
        }

        /**
         * Logs the login outcome under the kingdom stored before login and then clears it, so each
         * outcome is counted once; nothing is logged when no kingdom was stored.
         */
        private void performIncentivizedFacebookZTracking(boolean success) {
            String incentivizedFacebookZTrackKingdom = WFFramework.getIncentivizedFacebookManager().getPendingFacebookLoginZTrackingKingdom();
            if (!TextUtils.isEmpty(incentivizedFacebookZTrackKingdom)) {
                Toybox.getAnalyticsManager().ztCount("flows", incentivizedFacebookZTrackKingdom, "fb_login", success ? "success" : "failure", null, null, null);

                // clear out ZTrack context info
                WFFramework.getIncentivizedFacebookManager().setPendingFacebookLoginZTrackingKingdom(null);
            }
        }
    }

    /**
     * Id-based check used by the observer analytics in mSetCurrentGameCallback.
     */
    private static boolean isGameBeingWatched(long gameId) {

        return WFFramework.getGameCenter().isOpponentWatching(gameId);
    }

    // Handles the launch action passed in the intent's data URI
    private boolean handleLaunchUri(Uri uri) {
        // Returns true when another activity was started; onCreate ignores the return value.
        boolean launchedActivity = false;
        if (uri != null) {
            String launchActionParam = MainActivity.LaunchAction.getKey();
            String launchAction = uri.getQueryParameter(launchActionParam);

            Class<?> launchActivity = null;
            // Parameters are read only when a launch action is present. The widget flag counts as
            // true only for the text true, in any letter case.
            if (launchAction != null) {
                String fromWidgetParam = GameListActivity.IntentKey.FromWidget.name();
                String fromWidget = uri.getQueryParameter(fromWidgetParam);

                if (fromWidget != null) {
                    mFromWidget = Boolean.valueOf(fromWidget);
                }

                String gameIdParam = GameListActivity.IntentKey.GameId.name();
                String gameId = uri.getQueryParameter(gameIdParam);

                if (gameId != null) {
                    mLaunchGameId = Long.valueOf(gameId);
                }

                if (MainActivity.LaunchAction.Store.matchesAction(launchAction)) {
                    launchActivity = WFFrameworkActivityManager.getInstance().getStoreActivity();
                } else if (MainActivity.LaunchAction.Settings.matchesAction(launchAction)) {
                    launchActivity = WFFrameworkActivityManager.getInstance().getSettingsActivity();
                } else if (MainActivity.LaunchAction.UserAccountSettings.matchesAction(launchAction)) {
                    launchActivity = WFFrameworkActivityManager.getInstance().getUserAccountSettingsActivity();
                } else if (MainActivity.LaunchAction.FacebookContacts.matchesAction(launchAction)) {
                    if (Toybox.getFacebookManager().getCurrentFacebookUser() != null) {
                        launchActivity = WFFrameworkActivityManager.getInstance().getFacebookContactsActivity();
                    }
                } else if (MainActivity.LaunchAction.ShowCreateGame.matchesAction(launchAction)) {
                    // ShowCreateGame opens the create-games screen and also stores the sender for
                    // the prompt; CreateGame only stores the sender, leaving the prompt to
                    // doResume.
                    launchActivity = WFFrameworkActivityManager.getInstance().getCreateGamesActivity();
                    mCreateGameOpponentId = uri.getQueryParameter("sender_id");
                    mCreateGameOpponentName = uri.getQueryParameter("sender_name");

                    mCreateGameType = uri.getQueryParameter("create_game_type");
                    mCreateGamezTrackKey = uri.getQueryParameter("create_game_ztrack_key");
                } else if (MainActivity.LaunchAction.CreateGame.matchesAction(launchAction)) {
                    mCreateGameOpponentId = uri.getQueryParameter("sender_id");
                    mCreateGameOpponentName = uri.getQueryParameter("sender_name");
                    mCreateGameType = uri.getQueryParameter("create_game_type");
                    mCreateGamezTrackKey = uri.getQueryParameter("create_game_ztrack_key");
                }
            }

            if (launchActivity != null) {
                Intent intent = new Intent(getActivity(), launchActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Everything after the first & in the query is passed on as LAUNCH_PARAMS: a=b&c=d
                // gives c=d. Without an &, indexOf gives -1, the index becomes 0, and no extra is
                // added.
                int subStringIndex = uri.getQuery().indexOf("&") + 1;
                if (subStringIndex > 0) {
                    intent.putExtra("LAUNCH_PARAMS", uri.getQuery().substring(subStringIndex));
                }

                startActivity(intent);
                launchedActivity = true;
            }
        }

        return launchedActivity;
    }

    /**
     * Parses the sender id; a null or non-numeric id creates nothing and returns false.
     */
    private boolean createGameNotif(String userId) {
        if (userId != null) {
            try {
                long opponentId = Long.parseLong(userId);
                return createGameNotif(opponentId);
            } catch (NumberFormatException e) {
                //userId not actually a number
            }
        }
        return false;
    }

    /**
     * Negative ids are rejected.
     */
    private boolean createGameNotif(long opponentId) {
        if (opponentId >= 0) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                    WFFrameworkConstants.DialogId.GameListFragment_CreatingGame.ordinal(),
                    getSafeString(R.string.txt_creating_game)));

            // Tells mSetCurrentGameCallback to close the creating dialog once the game opens.
            mIsCreatingGameFromLocalNotification = true;

            // The ZTrack string is set on the shared ServerType constant from the URI's
            // create_game_type, with Server as the default, before the game is created.
            if(mCreateGameType != null) {
                WFGame.WFGameCreationType.ServerType.setZTrackString(mCreateGameType);
            } else {
                WFGame.WFGameCreationType.ServerType.setZTrackString("Server");
            }

            WFFramework.getGameCenter().createGameAgainstUser(opponentId, mCreateGameNotifCallback,
                    WFGame.WFGameCreationType.ServerType);
            return true;
        } else {
            return false;
        }
    }

    // Facebook suggested friend methods
    public boolean shouldDisplaySuggestedFriendsPanel() {
        return true;
    }

    public List<WFSuggestedFriend> getSuggestedFriends() {

        // Returns a new empty list while none are loaded.
        return (mSuggestedFriends == null) ? (new ArrayList<WFSuggestedFriend>()) : mSuggestedFriends;
    }

    public int getNumberOfSuggestedFriends() {

        return (mSuggestedFriends == null) ? 0 : mSuggestedFriends.size();
    }

    public WFSuggestedFriend getSuggestedFriend(int index) {

        return (mSuggestedFriends != null && index < mSuggestedFriends.size()) ? mSuggestedFriends.get(index) : null;
    }

    public void onSuggestedFriendClick(GameListView gameListView, WFSuggestedFriend suggestedFriend) {
        // Remembered for the SuggestedFriend dialog, whose positive button creates the game.
        mSuggestedFriend = suggestedFriend;

        // Ask if the user would like to create a game with the suggested friend
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.GameListFragment_SuggestedFriend.ordinal());
        builder.setTitle(getSafeString(R.string.txt_suggested_friend_title));
        builder.setMessage(GameListUtils.getSuggestedFriendDialogMessage(getContext(), mSuggestedFriend));
        builder.setPositiveButton(getSafeString(R.string.txt_suggested_friend_yes));
        builder.setNegativeButton(getSafeString(R.string.txt_suggested_friend_no));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }

    public boolean hasGames() {
        // Reflects the last completed reloadData, and is false before the first one.
        return mHasGames;
    }

    //Method intended for override, default implementation is to return false
    public boolean shouldElevateUnviewedGameOver() {
        // When true, reloadData moves qualifying finished games into your-move, and onRefresh
        // skips game-over dialogs.
        return false;
    }

    public void onNudgeClick(GameListView gameListView, long gameId, WFCallback<Void> callback) {
        // Override this method as needed
    }

    /**
     * Clears only the sender; the creation type and tracking key keep their last values.
     */
    private void clearCreateGameValues() {
        mCreateGameOpponentId = null;
        mCreateGameOpponentName = null;
    }

    // Launch actions that redirect to another activity; the splash screen is skipped for these
    private static boolean isIntentRedirecting(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();

            if (uri != null) {
                String launchActionParam = MainActivity.LaunchAction.getKey();
                String launchAction = uri.getQueryParameter(launchActionParam);

                // These are the four actions for which handleLaunchUri starts another activity
                // without storing a sender. ShowCreateGame also starts one but is not listed, so
                // launches with it still show the splash.
                if(
                        MainActivity.LaunchAction.Store.matchesAction(launchAction) ||
                                MainActivity.LaunchAction.Settings.matchesAction(launchAction) ||
                                MainActivity.LaunchAction.UserAccountSettings.matchesAction(launchAction) ||
                                MainActivity.LaunchAction.FacebookContacts.matchesAction(launchAction)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Callbacks the fragment uses to hand navigation to its host and to close itself.
     */
    public interface GameListFragmentListener extends WFBaseFragment.WFBaseFragmentListener {

        public void onClose(GameListFragment fragment);
        public void showCreateGames(GameListFragment fragment);
        public void showGame(GameListFragment fragment);
        public void showFacebook(GameListFragment fragment, FacebookLoginListener listener);
        public void showFacebookContacts(GameListFragment fragment);
        public void showLapsedUserExperience(GameListFragment fragment);
        public void showLeaderboard(GameListFragment fragment);
        public void showLogin(GameListFragment fragment, boolean forced);
        public void showTermsOfService(GameListFragment fragment);
        public void showNews(GameListFragment fragment, String pageUrl);
        public void showNewsTicker(GameListFragment fragment, String pageUrl);
        public void showSettings(GameListFragment fragment);
        public void showStore(GameListFragment fragment);
        public void showWebView(GameListFragment fragment, String url);
        public void showWebsite(GameListFragment fragment);
        public void showWebsite(GameListFragment fragment, String url);
        public void showForcedUpgrade(GameListFragment fragment);
    }
}
