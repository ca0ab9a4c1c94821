/*
 * Keeps a local store of games, moves and chat messages in step with a remote game service, and
 * turns the changes into observer callbacks and device notifications. Moves are built locally
 * first: buildLocalMove passes them through handleIncomingMoves, which stores them. submitMove
 * then sends the next stored local move to the server, with retries, or handles it on the device
 * for offline pass-and-play games. refreshState pulls games, moves and chats newer than the
 * current user's sync cursors and applies them in one storage transaction, batching the moves per
 * game through the same handleIncomingMoves path. The instance shares a few pieces of state across
 * these flows: the current game manager, per-game in-flight submits, a refresh-in-progress flag
 * and an observer set. init(context) must run before the game watcher exists, and a move must be
 * built before submitMove can find it.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.appmodel.sync.WFSyncService.SyncServicePollType;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFGame.WFGameCreationType;
import com.meldelix.wfframework.datamodel.WFGame.WFGameDisplayState;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.datamodel.WFLocalNotification;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFRemoteServicePollType;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.meco.MecoWrapper;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;
import com.meldelix.wfframework.ui.gamelist.GameListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several protected methods here do nothing or return fixed defaults: handleCustomGameState,
 * updateGameStateAfterMoveSubmit, both executeExtraDataAcquisition overloads, buildNewGameData,
 * isNudgeSupported and sendGameOverNotifications. A subclass overrides them to add game-specific
 * state, game data, nudging or game-over notifications without changing the sync and submit flows.
 */
public class WFDefaultGameCenter extends WFBaseAppModelCenter implements WFGameCenter {
    private static final String LOG_TAG = WFDefaultGameCenter.class.getSimpleName();
    /**
     * Manager of the game the player has open. setCurrentGame assigns it on a worker thread, and
     * exitCurrentGame clears it. While it is null, getCurrentGameId reports -1.
     * handleIncomingMoves reuses it for remote moves of the same game, so the open game's
     * in-memory state advances together with storage.
     */
    protected WFGameManager mGameManager;
    /**
     * The add and remove methods lock on this set, as do the submit and refresh notification
     * loops. Every observer receives every event; there is no per-game filtering.
     */
    private Set<WFGameCenterObserver> mObservers = new HashSet<WFGameCenterObserver>();
    /**
     * Maps a game id to the local move currently being sent for it. While an entry exists,
     * isSendingMove is true and submitMove refuses a second submit for that game. The entry is
     * removed after a server reply, when the retries give up, or right after an offline
     * pass-and-play move is stored.
     */
    private Map<Long, WFMove> mMovesInProgress = new HashMap<Long, WFMove>();
    /**
     * Guards against overlapping syncs. A new refreshState call, with retry count 0, returns while
     * this is true. Internal retries pass through because they call with a retry count above 0.
     * The finally blocks of the sync callback clear it, and so does the no-user early exit.
     */
    private boolean mRefreshStateInProgress;
    private WFGameWatcher mGameWatcher;
    /**
     * Start time in milliseconds of the last game-creation request. -1 means no timing is pending.
     * zTrackStartCreateGameTime sets it, and zTrackLogCreateGameTime reads it and resets it to -1.
     */
    private long mZTrackStartGameTime = -1;
    /**
     * When true, each sync fetches inventory for every changed game, and setCurrentGame fetches it
     * for the game being opened, both on the calling thread.
     */
    private boolean mGameInventoryEnabled = false;
    
    /**
     * By default the game inventory is not fetched.
     */
    public WFDefaultGameCenter() {
        this(false);
    }
    
    public WFDefaultGameCenter(boolean gameInventoryEnabled) {
        mGameInventoryEnabled = gameInventoryEnabled;
    }

    public boolean isGameInventoryEnabled() {
        return mGameInventoryEnabled;
    }
    
    /**
     * Creates the watcher at most once. With a null context no watcher is made, and then the
     * interest, polling and isOpponentWatching methods become no-ops that return false.
     */
    private void initGameWatcher(Context context) {
        if (mGameWatcher == null) {
            if (context != null) { // also check context just in case
                mGameWatcher = new WFGameWatcher(context, new WFGameWatcher.WFGameWatcherListener() {
                    @Override
                    public void onGameWatchersReceived(Map<Long,Long> watchers) {
                        for (WFGameCenterObserver observer : mObservers) {
                            observer.onGameWatcherUpdate(watchers);
                        }
                    }
                });
            }
        }
    }

    
    /**
     * Convenience method
     */
    protected WFUser getCurrentUser() {
        return WFFramework.getUserCenter().getCurrentUser();
    }
    
    /**
     * Rebuilds a game manager purely from storage. It returns null when the game row is missing,
     * which callers treat as "cannot load". Moves are sorted by game id and then move index.
     * Filtering keeps that order, so both lists handed to WFDefaultGameManager stay in ascending
     * index order. The constructor receives the moves not flagged local as its third argument and
     * the moves flagged local as its fourth.
     */
    protected WFGameManager constructGameManager(long pGameId) {
        WFDefaultGameManager manager = null;
        WFGame game = WFFramework.getLocalStorage().getGame(pGameId);
        if (game != null) {
            List<WFMove> moves = WFFramework.getLocalStorage().findMovesByGameId(pGameId);
            Collections.sort(moves, WFMove.GAME_ID_THEN_MOVE_INDEX_ASCENDING_COMPARATOR);
            List<WFMove> confirmedMoves = getLocalMoves(moves);
            List<WFMove> unsubmittedMoves = getNonLocalMoves(moves);
            manager = new WFDefaultGameManager(getContext(), game, unsubmittedMoves, confirmedMoves);
        }
        return manager;
    }

    
    /** 
     * Constructs a WFMove object from the provided data and handles it as a local move,
     * which stores it in the localStorage database.
     * 
     * @param pGameId Id of the game to which the move should be added 
     * @param pUserId User id of the player that made the move
     * @param pMoveIndex Index of the move in the gameplay sequence (0-indexed)
     * @param pX1 Move details.
     * @param pX2 Move details.
     * @param pY1 Move details.
     * @param pY2 Move details.
     * @param pPromoted Move details.
     * @param pText Move text. 
     * @param pBoardChecksum Checksum representing the board state as a result of the move.
     * @param pCustomProperties Custom properties of the move.
     * @return WFGameOverReason if this move ends the game, null otherwise.
     */
    private WFGameOverReason buildLocalMove(long pGameId, long pUserId, int pMoveIndex, int pX1, int pX2, int pY1, int pY2, int pPromoted, String pText, int pBoardChecksum, Map<String, String> pCustomProperties) {
        // The single new move goes through handleIncomingMoves with isLocal true. That always
        // builds a fresh manager from storage, so the open game's manager is not touched. The move
        // is stored only if that manager accepts it as a new move.
        WFMove localMove = new WFMove(pGameId, pUserId, pMoveIndex, pX1, pX2, pY1, pY2, pPromoted, pText, pBoardChecksum, pCustomProperties);
        
        List<WFMove> moves = new ArrayList<WFMove>(1);
        moves.add(localMove);
        return handleIncomingMoves(moves, true);
    }
    
    protected void createOpponentUserIfNecessary(WFGame pGame) {
        // Runs for opponent id 4, the id that createPassAndPlayGame assigns, and for
        // non-matchmaking games with a known opponent (not -1). For example, a matchmaking game
        // with opponent -1 is skipped, while a regular game against user 123 creates or renames
        // user 123.
        if (pGame.getOpponentId() == 4 || (!pGame.isMatchMaking() && pGame.getOpponentId() != -1)) {
            WFUser currentUser = WFFramework.getLocalStorage().getUser(pGame.getOpponentId());
            // The opponent is stored for the first time under the name the game carries.
            if (currentUser == null) {
                currentUser = new WFUser(pGame.getOpponentId(), pGame.getOpponentName());
                WFFramework.getLocalStorage().createUser(currentUser, false);
            } else if (!currentUser.getName().equals(pGame.getOpponentName())) {
                WFFramework.getLocalStorage().updateUserName(currentUser.getUserId(), pGame.getOpponentName());
                if (mGameManager != null) {
                    mGameManager.invalidateOpponent();
                }
            }
        }
    }
    
    /**
     * Called after each batch of remote moves has been stored and the game's display state
     * written.
     */
    protected void handleCustomGameState(WFGameManager pManager) {
        // Note: by default we do nothing. Subclasses can implement this as necessary.
    }
    
    /**
     * Applies the given moves, all of the same game, to a game manager and stores them.
     * 
     * @return the game over reason if these moves end the game, null otherwise
     */
    protected WFGameOverReason handleIncomingMoves(List<WFMove> moves, boolean isLocal) {
        // Returns a reason only when this batch moves the game from not over to over. A batch
        // arriving for a game already over returns null.
        WFGameOverReason turnOverReason = null;
        // An empty list, or one starting with null, stores nothing and returns null. The game id
        // is taken from the first move only, so callers must pass moves of a single game.
        if (moves.size() != 0 && moves.get(0) != null) {
            WFGameManager currentGame = null;
            long gameId = moves.get(0).getGameId();
            currentGame = getCurrentGameManager();
            boolean constructedCurrentGameManager = false;
            // Local moves always get a manager built from storage. Remote moves reuse the open
            // manager when it belongs to the same game, and otherwise load one from storage.
            if (isLocal || currentGame == null || currentGame.getGameId() != gameId) {
                // Construct the game manager from the DB
                currentGame = constructGameManager(gameId);
                constructedCurrentGameManager = true;
            }
            // When the game is not in storage, the moves are dropped and null is returned.
            if (currentGame == null) {
                return null;
            }
            
            // Snapshot taken before any move is applied, so the transition to game over can be
            // detected after the batch.
            boolean orignallyGameOver = currentGame.isGameOver();
            if (isLocal) {
                Iterator<WFMove> iter = moves.iterator();
                while (iter.hasNext()) {
                    WFMove localMove = iter.next();
                    // For local moves only a NewMove result is stored. Any other result leaves
                    // storage unchanged.
                    WFAddIncomingMoveResult result = currentGame.addIncomingMove(localMove, isLocal);
                    if (result == WFAddIncomingMoveResult.NewMove) {
                        WFFramework.getLocalStorage().createMove(localMove);
                    } 
                }
            } else {
                // handle incomingMoves
                WFAddIncomingMoveResult result = null;
                Iterator<WFMove> iter = moves.iterator();
                while (iter.hasNext()) {
                    WFMove incomingMove = iter.next();
                    result = currentGame.addIncomingMove(incomingMove, isLocal);

                    // A server move that replaces existing moves first deletes the stored moves
                    // from its index onward. For example, incoming index 5 with stored indexes 5
                    // to 7 removes all three, and the lookup below then finds no row at 5 and
                    // inserts the new one.
                    if (result == WFAddIncomingMoveResult.ReplacesExistingMoves) {
                        // need to clear out moves from this index and out
                        WFFramework.getLocalStorage().deleteMovesFromIndex(gameId, incomingMove.getMoveIndex());
                    }
                    
                    if (result == WFAddIncomingMoveResult.NewMove 
                            || result == WFAddIncomingMoveResult.ReplacesExistingMoves) {
                        
                        // If a row already exists at this game and index, for example the move
                        // this device built and submitted, only its server move id and created
                        // date are updated instead of inserting a second row.
                        if (WFFramework.getLocalStorage().getMove(incomingMove.getGameId(), incomingMove.getMoveIndex()) != null) {
                            // we need to update the move
                            WFFramework.getLocalStorage().updateMove(gameId, incomingMove.getMoveIndex(), incomingMove.getMoveId(), incomingMove.getCreatedAt());
                        } else {
                            // otherwise, insert the move
                            WFFramework.getLocalStorage().createMove(incomingMove);
                        }
                    }
                }
                
                // Written once after the whole batch, carrying the manager's resulting display
                // state and last move date.
                WFFramework.getLocalStorage().updateGameDisplayState(gameId, -1, currentGame.getGameDisplayState(), currentGame.getLastMoveDate(), -1, null, null);
                
                // The hook runs only for remote batches, never for locally built moves.
                this.handleCustomGameState(currentGame);
            }
            
            if (!orignallyGameOver && currentGame.isGameOver()) {
                turnOverReason = currentGame.getGameOverReason();
            }
        }
        return turnOverReason;
    }

    /**
     * Whether notifications are also sent for games that are over.
     * 
     * @return
     */
    protected boolean sendGameOverNotifications() {
        // With the default false, sendNotifications notifies only games where it is the player's
        // turn.
        return false;
    }
    
    /**
     * Perform zTrack counts and local notifications for the given games.
     */
    protected void sendNotifications(Set<Long> gameIds) {
        
        // Nothing is posted when the user has turned notifications off.
        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        boolean showNotifications = preferences.areNotificationsEnabled();
        if (!showNotifications) {
            return;
        }
        Iterator<Long> iter = gameIds.iterator();
        while (iter.hasNext()) {
            Long gameId = iter.next();
            WFGame game = WFFramework.getLocalStorage().getGame(gameId);
            // Pass-and-play games are skipped because both players share the device.
            if (game.isPassAndPlay()) {
                // no notifications for pass and play games
                continue;
            }

            // Qualifies when it is the player's turn, or when the game is over and a subclass
            // enables game-over notifications.
            if ((sendGameOverNotifications() && game.isGameOver()) || game.isYourTurn()) {
                Intent intent = null;
                // The tap opens the game list activity with the game id and origin flags as
                // extras. CLEAR_TOP brings an existing instance of that activity forward instead
                // of stacking another.
                intent = new Intent(getContext(), WFFrameworkActivityManager.getInstance().getGameListActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(GameListActivity.IntentKey.GameId.name(), game.getGameId());
                intent.putExtra(GameListActivity.IntentKey.FromMoveNotif.name(), true);
                intent.putExtra(GameListActivity.IntentKey.FromNotif.name(), true);
                
                String message = null;
                // Finished games get a fixed "see who won" text. Otherwise the opponent-specific
                // status is used, falling back to a generic your-turn text when
                // buildGameStatusMessage returns null.
                if (game.isGameOver()) {
                    message = getContext().getString(R.string.txt_game_over_see_who_won);
                } else {
                    // it is getting to be your turn
                    message = buildGameStatusMessage(game);
                    if (message == null) {
                        message = getContext().getString(R.string.txt_your_turn_to_play);
                    }
                }
                Toybox.getAnalyticsManager().ztCount("notification_android", "game", "sent", ApplicationUtils.getConnectionType(getContext()), ApplicationUtils.getVersionName(getContext()), null, null);
                // The notification is keyed by the game id cast to int. setCurrentGame clears the
                // same key when that game is opened.
                Toybox.getNotificationManager().postLocalNotification(getContext(), (int)game.getGameId(), 
                        R.drawable.ic_stat_notify_icon, WFApplication.getApplicationFullName(getContext()), message, intent, preferences.isNotificationVibrationEnabled(), Uri.parse(preferences.getNotificationRingetoneUri()), true);
                // Unless the "unique_notifications" feature is active, the method stops after the
                // first posted notification. With the feature, each qualifying game gets its own.
                if(!Toybox.getFeatureManager().isActive("unique_notifications")) {
                    return;
                }
            }
        }
    }
    
    protected void sendChatNotification(Set<Long> gamesWithNewChats) {
        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        boolean showNotifications = preferences.areNotificationsEnabled();
        if (!showNotifications) {
            return;
        }
        Iterator<Long> iter = gamesWithNewChats.iterator();
        while (iter.hasNext()) {
            Long gameId = iter.next();
            WFGame game = WFFramework.getLocalStorage().getGame(gameId);
            // Only the newest stored message decides the notification. A game with no messages, or
            // whose last message is not from the opponent (for example the player's own reply), is
            // skipped.
            List<WFChatMessage> chatMessages = WFFramework.getChatMessageDataHome().findByGameId(game.getGameId());
            if (chatMessages.size() == 0) {
                continue;
            }
            
            WFChatMessage chatMessage = chatMessages.get(chatMessages.size() - 1);
            if (chatMessage.getUserId() != game.getOpponentId()) {
                continue;
            }
            
            String userName = WFFramework.getUserCenter().getUser(chatMessage.getUserId()).getDisplayName();
            if (userName != null) {
                userName = userName.trim();
                // Shortens a multi-word name to the first name and the initial of the second word,
                // for example "Ann Lee Smith" becomes "Ann L.". With a double space, as in "Ann
                // Lee", the second element is empty, so the name stays unchanged.
                String[] names = userName.split(" ");
                if (names.length > 1 && names[0].length() > 0 && names[1].length() > 0) {
                    userName = names[0] + " " + names[1].substring(0, 1) + ".";
                }
            }
           
            // The formatted message puts the shortened name before the chat text.
            String message = buildChatNotificationMessage(userName, chatMessage.getMessage());
            Intent intent = null;
            intent = new Intent(getContext(), WFFrameworkActivityManager.getInstance().getGameListActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(GameListActivity.IntentKey.GameId.name(), game.getGameId());
            intent.putExtra(GameListActivity.IntentKey.FromChatNotif.name(), true);
            intent.putExtra(GameListActivity.IntentKey.FromNotif.name(), true);
            Toybox.getAnalyticsManager().ztCount("notification_android", "chat", "sent", null, null, null, null);
            // Shares the game-id key with move notifications, so a chat and a move for the same
            // game use the same id.
            Toybox.getNotificationManager().postLocalNotification(getContext(), (int)game.getGameId(), 
                    R.drawable.ic_stat_notify_icon, WFApplication.getApplicationFullName(getContext()), message, intent, preferences.isNotificationVibrationEnabled(), Uri.parse(preferences.getNotificationRingetoneUri()), true);
            // The same rule applies as for move notifications: without "unique_notifications" only
            // the first chat notification is posted.
            if(!Toybox.getFeatureManager().isActive("unique_notifications")) {
                return;
            }
        }
        
    }
    
    protected String buildChatNotificationMessage(String userName, String chatText) {
        // The user name and the chat text are the first and second format arguments of the
        // resource string.
        return String.format(getContext().getString(R.string.txt_they_just_said), userName, chatText);
    }
    
    /**
     * Returns true only when a notification was posted. The refresh loop uses that to stop after
     * the first nudge shown.
     */
    protected boolean sendNudgeNotification(long pGameId) {
        boolean showNotifications = WFFramework.getUserCenter().getUserPreferences().areNotificationsEnabled();
        if (!showNotifications) {
            return false;
        }
        
        WFGame game = getGame(pGameId);
        // A nudge is shown only for a game still in progress where it is the player's move and the
        // opponent is not id 4.
        if (game == null || game.getDisplayState() != WFGame.WFGameDisplayState.YourMove || game.getOpponentId() == 4 || game.isGameOver()) {
            return false;
        }
        WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());
        // Without a stored opponent there is no name for the text, so nothing is posted.
        if (opponent == null) {
            return false;
        }

        Toybox.getAnalyticsManager().ztCount("notification_android", "nudge", "sent", ApplicationUtils.getConnectionType(getContext()), ApplicationUtils.getVersionName(getContext()), null, null);

        String notificationTitle = getContext().getString(R.string.txt_nudge_notification_title);
        String notificationText = getContext().getString(R.string.txt_nudge_notification_message, opponent.getDisplayName()); 
        Intent intent = new Intent(getContext(), WFFrameworkActivityManager.getInstance().getGameListActivity());

        intent.putExtra(GameListActivity.IntentKey.FromNotif.name(), true);
        intent.putExtra(GameListActivity.IntentKey.FromNudge.name(), true);
        intent.putExtra(GameListActivity.IntentKey.GameId.name(), pGameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Uses the shorter overload, so the user's vibration and ringtone preferences are not
        // passed for nudges.
        Toybox.getNotificationManager().postLocalNotification(getContext(), (int)game.getGameId(), 
                R.drawable.ic_stat_notify_icon, notificationTitle, notificationText, intent);

        return true;
    }
    
    /**
     * Posts server-provided notifications. Entries missing a launch URI or text are skipped one by
     * one; the remaining entries are still processed.
     */
    protected void sendLocalNotifications(List<WFLocalNotification> localNotifications) {
        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        boolean showNotifications = preferences.areNotificationsEnabled();
        if (!showNotifications) {
            return;
        }
        
        for (WFLocalNotification notification : localNotifications) {
            if (notification == null || notification.getLaunchUri() == null || notification.getNotificationText() == null) {
                continue;
            }
            
            // The launch URI is extended with query parameters marking it as from a local
            // notification and carrying its tracking category. The same three markers are also
            // added as intent extras below, so either form is available on arrival.
            Uri uri = Uri.parse(notification.getLaunchUri());
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter(GameListActivity.IntentKey.FromNotif.name(), "true");
            builder.appendQueryParameter(GameListActivity.IntentKey.FromLocalNotif.name(), "true");
            builder.appendQueryParameter(GameListActivity.IntentKey.FromLocalNotifCategory.name(), notification.getZTrackNotificationCategory());
            uri = builder.build();

            // Analytics are counted only when the notification has a category.
            if (notification.getZTrackNotificationCategory() != null) {
                Toybox.getAnalyticsManager().ztCount("notification_android", notification.getZTrackNotificationCategory(), "sent", null, null, null, null);
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(GameListActivity.IntentKey.FromNotif.name(), true);
            intent.putExtra(GameListActivity.IntentKey.FromLocalNotif.name(), true);
            intent.putExtra(GameListActivity.IntentKey.FromLocalNotifCategory.name(), notification.getZTrackNotificationCategory());

            // Keyed by the launch URI's hash code, so two notifications with the same URI share
            // one key. No ringtone URI is passed here, unlike game and chat notifications.
            Toybox.getNotificationManager().postLocalNotification(getContext(), notification.getLaunchUri().hashCode(), R.drawable.ic_stat_notify_icon, WFApplication.getApplicationFullName(getContext()), notification.getNotificationText(), intent, preferences.isNotificationVibrationEnabled(), null, true);
            
            // Without "unique_notifications", only the first valid local notification is posted.
            if(!Toybox.getFeatureManager().isActive("unique_notifications")) {
                return;
            }
        }
    }
    
    /**
     * Returns null for out-of-sync games, for finished games whose state is not a win, loss,
     * resignation or draw, and when the manager cannot be built. sendNotifications falls back to
     * generic text in those cases.
     */
    protected String buildGameStatusMessage(WFGame game) {
        String displayName = null;
        if (game.getDisplayState() != WFGame.WFGameDisplayState.OutOfSync) {
            // Starts from the name stored on the game. For opponents other than id 4 it prefers
            // the stored user's short display name when that user exists.
            String opponentName = game.getOpponentName();
            if (game.getOpponentId() != 4) {
                WFUser opponent = WFFramework.getLocalStorage().getUser(game.getOpponentId());
                if (opponent != null) {
                    opponentName = opponent.getShortDisplayName();
                }
            }
            StringBuilder gameStatusMessage = new StringBuilder();
            if (game.isGameOver() == true) {
                if (game.isDeclinedByOpponent()) {
                    gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_declined_you_1), opponentName));
                } else if (game.isDeclinedByOpponent()) {
                    gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_you_declined_1), opponentName));
                } else {
                    if (game.getDisplayState() == WFGame.WFGameDisplayState.YouWon || game.getDisplayState() == WFGame.WFGameDisplayState.TheyResigned) {
                        // You beat <name>
                        gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_you_beat_1), opponentName));
                    } else if (game.getDisplayState() == WFGame.WFGameDisplayState.TheyWon || game.getDisplayState() == WFGame.WFGameDisplayState.YouResigned) {
                        // <name> beat you
                        gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_beat_you_1), opponentName));
                    } else if (game.getDisplayState() == WFGame.WFGameDisplayState.Draw) {
                        // you tied with <name>
                        gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_you_tied_1), opponentName));
                    } else {
                        return null;
                    }
                }
            } else {
                // An unfinished game builds a full manager from storage just to ask whose turn it
                // is. This is a storage read per notified game.
                WFGameManager gameManager = constructGameManager(game.getGameId());
                if (gameManager == null) {
                    return null;
                }
                if (gameManager.isYourTurn()) {
                    gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_your_move_1), opponentName));
                } else {
                    gameStatusMessage.append(String.format(this.getContext().getString(R.string.txt_their_move_1), opponentName));
                }
            }
            displayName = gameStatusMessage.toString();
        }
        return displayName;
    }
    
    /**
     * Used to pull out any servers properties sent from the server on the user object.
     */
    protected void storeServerProperties(WFUser currentUser) {
        // Each value must already have the cast type (Long, Date or String), or the cast throws
        // ClassCastException. Missing keys leave the matching config entry unchanged.
        if (currentUser.getServerProperties() != null) {
            Map<String, Object> serverProperties = currentUser.getServerProperties();
            Long backgroundPollTimer = (Long)serverProperties.get("BackgroundPollTimer");
            Long shortPollTimer = (Long)serverProperties.get("ShortPollTimer");
            Long longPollTimer = (Long)serverProperties.get("LongPollTimer");
            Date currentEulaDate = (Date) serverProperties.get("CurrentEulaDate");
            String featuresString = (String)serverProperties.get("features");
            Long mergeNotifTimer = (Long)serverProperties.get("MergeLockedNotificationTimer");
            if (shortPollTimer != null) {
                Toybox.getConfigManager().setLong("ShortPollTimer", shortPollTimer);
            }
    
            if (longPollTimer != null) {
                Toybox.getConfigManager().setLong("LongPollTimer", longPollTimer);
            }
            if (backgroundPollTimer != null) {
                Toybox.getConfigManager().setLong("BackgroundPollTimer", backgroundPollTimer);
            }
            // The EULA date is stored as epoch milliseconds.
            if (currentEulaDate != null) {
                Toybox.getConfigManager().setLong("CurrentEulaDate", currentEulaDate.getTime());
            }
            if (mergeNotifTimer != null) {
                Toybox.getConfigManager().setLong("MergeLockedNotificationTimer", mergeNotifTimer);
            }
            // Features arrive as one comma-separated string. "" commits an empty list, and "a,b"
            // commits ["a","b"]. Entries are not trimmed, so "a, b" yields " b".
            if (featuresString != null) {
                List<String> features = null;
                if (featuresString.length() == 0) {
                    features = new ArrayList<String>(); // commit an empty feature list
                    Toybox.getFeatureManager().commitFeatures(features);
                } else {
                    String[] array = featuresString.split(",");
                    features = Arrays.asList(array);
                    Toybox.getFeatureManager().commitFeatures(features);    
                }
            }
        }
    }
    
    /**
     * Keeps only moves flagged local, in their input order. getNonLocalMoves below is its exact
     * complement.
     */
    protected List<WFMove> getLocalMoves(List<WFMove> pMoves) {
        List<WFMove> localMoves = new ArrayList<WFMove>();
        Iterator<WFMove> iter = pMoves.iterator();
        while (iter.hasNext()) {
            WFMove move = iter.next();
            if (move.isLocal()) {
                localMoves.add(move);
            }
        }
        return localMoves;
    }
    
    protected List<WFMove> getNonLocalMoves(List<WFMove> pMoves) {
        List<WFMove> nonLocalMoves = new ArrayList<WFMove>();
        Iterator<WFMove> iter = pMoves.iterator();
        while (iter.hasNext()) {
            WFMove move = iter.next();
            if (!move.isLocal()) {
                nonLocalMoves.add(move);
            }
        }
        return nonLocalMoves;
    }

    /**
     * The opponent user is created before the game row, so the game never refers to a missing
     * user. Then the creation time started by zTrackStartCreateGameTime is reported.
     */
    protected void finishGameInitializationAndCreateGame(WFGame game) {
        createOpponentUserIfNecessary(game);
        WFFramework.getLocalStorage().createGame(game);

        zTrackLogCreateGameTime();
    }


    @Override
    public void submitMove(long pGameId) {
        // With no callback, only registered observers learn of progress.
        submitMove(pGameId, null);
    }

    @Override
    public void submitMove(long pGameId, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        // Public submits send on a background thread. Retries later switch to the current thread.
        submitMove(pGameId, ThreadMode.BackgroundThread, pWFGameCenterSubmitMoveCallback);
    }
    
    protected void submitMove(long pGameId, ThreadMode threadMode, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        // The profile started here is stopped only when the server replies. The early returns
        // below and the offline path leave it open.
        Toybox.getProfiler().startProfile("sending_move");
        
        // The move to send comes from storage, so buildMove or one of the build*Move methods must
        // have stored a local move first. Otherwise this logs a warning and returns.
        final WFMove localMove = getNextLocalMove(pGameId);
        if (localMove == null) {
            Log.w(LOG_TAG, "Cannot submit move.  No local move exists.");
            return;
        }
        
        if (isSendingMove(pGameId)) {
            Log.w(LOG_TAG, "Cannot submit move.  Submit is already in progress");
            return;
        }
        
        // The game is marked as sending before any observer runs, so a re-entrant submit from an
        // observer is refused.
        mMovesInProgress.put(pGameId, localMove);
        synchronized(mObservers) {
            for (WFGameCenterObserver observer : mObservers) {
                observer.onSubmitMoveStarted(localMove);
            }
            
            if (pWFGameCenterSubmitMoveCallback != null) {
                pWFGameCenterSubmitMoveCallback.onSubmitMoveStarted(localMove);
            }
        }

       // If offline pass and play game, insert this move into local database and finish here
       WFGame game = WFFramework.getLocalStorage().getGame(pGameId);
       // All three must hold: pass-and-play, the "offline-pnp" feature active, and a game flagged
       // offline. Otherwise the move goes to the server.
       if (game.isPassAndPlay() && Toybox.getFeatureManager().isActive("offline-pnp") && game.isOfflineGame()) {
            // Builds the move as the server would return it. The id is the negated game id plus
            // the move index, for example game -500 and index 3 give id 503, since offline games
            // have negative ids. The created date is now.
            final WFMove submittedMove = new WFMove(-1*pGameId+localMove.getMoveIndex(), pGameId, new Date(), localMove.getUserId(), localMove.getMoveIndex(), 
                    localMove.getX1(), localMove.getX2(), localMove.getY1(), localMove.getY2(), localMove.getPromoted(), localMove.getText(), localMove.getBoardChecksum());
            // Applying it as a remote move reuses handleIncomingMoves, which finds the stored
            // local row at that index and updates its id and date.
            WFFramework.getLocalStorage().performTransaction(new Runnable() {
                @Override
                public void run() {
                    List<WFMove> moves = new ArrayList<WFMove>(1);
                    moves.add(submittedMove);
                    handleIncomingMoves(moves, false);
                }
            });            
            // The mark is removed before observers run, so isSendingMove is already false inside
            // their callbacks.
            mMovesInProgress.remove(submittedMove.getGameId());
            synchronized(mObservers) {
                for (WFGameCenterObserver observer : mObservers) {
                    observer.onSubmittedMove(submittedMove);
                }
                
                if (pWFGameCenterSubmitMoveCallback != null) {
                    // On this path the callback receives the generated move. On the server path it
                    // receives the original local move.
                    pWFGameCenterSubmitMoveCallback.onSubmitMoveFinished(submittedMove);
                }

                updateGameStateAfterMoveSubmit(submittedMove);
            }
       } else {
           // Server-based game, so submit move to server
           submitMoveToServer(pGameId, threadMode, pWFGameCenterSubmitMoveCallback, localMove, 0);
       }
    }
    
    /**
     * Runs after the observers and the callback, while the observer lock is held, on both the
     * offline and the server success paths.
     */
    protected void updateGameStateAfterMoveSubmit(WFMove pMove) {
        
    }
    
    /**
     * Allows up to three retries, so at most four attempts in total. The delays below grow with
     * the retry count: 5 s before the first retry, 10 s before the second, 15 s before the third.
     */
    private static final int MAX_SUBMIT_MOVE_RETRIES = 3;
    private static final long SUBMIT_RETRY_DELAY_1 = 5000L;
    private static final long SUBMIT_RETRY_DELAY_2 = 10000L;
    private static final long SUBMIT_RETRY_DELAY_3 = 15000L;
    
    /**
     * helper method for sending the move to the server, possible retrying is needed
     */
    private void submitMoveToServer(long pGameId, ThreadMode threadMode, final WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback, final WFMove localMove, int retryCount) {
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_START);

        WFFramework.getRemoteService().sendMove(getContext(), localMove.getX1(), localMove.getX2(), localMove.getY1(), localMove.getY2(), localMove.getPromoted(), 
                localMove.getText(), pGameId, localMove.getPrimaryKey(), localMove.getMoveIndex(), localMove.getBoardChecksum(), localMove.getCustomProperties(),
                new WFDefaultRemoteServiceCallback<WFMove, Void>(getContext(), null) {

            @Override
            public void onComplete(int requestId, final WFMove move) {
                // Stops the profile begun in submitMove. A resign move also bumps the session
                // "games_resigned" counter.
                Toybox.getProfiler().stopProfileAndPrint("sending_move");

                WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_STOP);
                if (localMove.isResignMove()) {
                    Toybox.getAnalyticsManager().ztSessionStatCounterIncrement("games_resigned");
                }
            } // onComplete
            
            @Override
            public void onPostExecute(int requestId, final WFMove move) {
                // A null server move stores nothing, but the game is still unmarked and observers
                // still notified.
                if (move != null) {
                    WFFramework.getLocalStorage().performTransaction(new Runnable() {
                        @Override
                        public void run() {
                            List<WFMove> moves = new ArrayList<WFMove>(1);
                            moves.add(move);
                            handleIncomingMoves(moves, false);
                        }
                    });
                }
                
                // Unmarking happens before the pending check below. Without it, the follow-up
                // submitMove would be refused as already sending.
                mMovesInProgress.remove(localMove.getGameId()); // remove the game that is in process
                synchronized(mObservers) {
                    for (WFGameCenterObserver observer : mObservers) {
                        observer.onSubmittedMove(move);
                    }
                    
                    if (pWFGameCenterSubmitMoveCallback != null) {
                        pWFGameCenterSubmitMoveCallback.onSubmitMoveFinished(localMove);
                    }

                    updateGameStateAfterMoveSubmit(localMove);
                }

                // If there are any pending moves for this game, submit them now
                if (hasLocalMovePending(localMove.getGameId())) {
                    submitMove(localMove.getGameId());
                }
            } // onPostExecute
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String em) {
                // The mark stays through the retries, which call submitMoveToServer directly, and is
                // removed only when the submit gives up.
                WFAppModelErrorCode appModelError = null;
                String localizedErrorMessage = null;
                boolean shouldRetry = true;
                // Maps remote error codes to app errors with localized text. Connection, server,
                // timeout and authorization errors keep shouldRetry true.
                if (errorCode == WFRemoteServiceErrorCode.NoConnection) {
                    appModelError = WFAppModelErrorCode.NoConnection;
                    localizedErrorMessage = String.format(mContext.getString(R.string.txt_network_required_message), WFApplication.getApplicationFullName(mContext));
                } else if (errorCode == WFRemoteServiceErrorCode.InternalServerError) {
                    appModelError = WFAppModelErrorCode.UnknownServerFailure;
                    localizedErrorMessage = mContext.getString(R.string.error_code_unknown_server_error);
                } else if (errorCode == WFRemoteServiceErrorCode.TimedOut) {
                    appModelError = WFAppModelErrorCode.TimedOut;
                    localizedErrorMessage = mContext.getString(R.string.error_code_timed_out);
                } else if (errorCode == WFRemoteServiceErrorCode.UnauthorizedAccess) {
                    appModelError = WFAppModelErrorCode.UnauthorizedAccess;
                    localizedErrorMessage = mContext.getString(R.string.error_code_unauthorized_access);
                } else if (errorCode == WFRemoteServiceErrorCode.InvalidMove) {
                    appModelError = WFAppModelErrorCode.InvalidMove;
                    localizedErrorMessage = mContext.getString(R.string.error_code_invalid_move);
                    // A rejected move deletes the stored moves from its index onward. For example,
                    // rejected index 4 removes stored indexes 4, 5 and so on. It is not retried.
                    WFFramework.getLocalStorage().deleteMovesFromIndex(localMove.getGameId(), localMove.getMoveIndex()); // delete moves from that index
                    shouldRetry = false;
                } else {
                    appModelError = WFAppModelErrorCode.UnexpectedFailure;
                    localizedErrorMessage = mContext.getString(R.string.error_code_unexpected_failure);
                    // Any unlisted error is treated like an invalid move: the moves from that
                    // index are deleted and there is no retry.
                    WFFramework.getLocalStorage().deleteMovesFromIndex(localMove.getGameId(), localMove.getMoveIndex()); // delete moves from that index
                    shouldRetry = false;
                }
                // Example: the first failure sleeps 5 s and resends with count 1, the second 10 s,
                // the third 15 s. A fourth failure, with count 3, gives up. The sleep blocks the
                // thread onError runs on.
                if (shouldRetry && retryCount < MAX_SUBMIT_MOVE_RETRIES) {
                    try {
                        if (retryCount == 0) {
                            Thread.sleep(SUBMIT_RETRY_DELAY_1);
                        } else if (retryCount == 1) {
                            Thread.sleep(SUBMIT_RETRY_DELAY_2);
                        } else if (retryCount == 2) {
                            Thread.sleep(SUBMIT_RETRY_DELAY_3);
                        }
                    } catch (InterruptedException ex) {
                        Log.w(LOG_TAG, "Exception while delaying for retry");
                    }
                    
                    // Retries run in CurrentThread mode, so they stay on the thread already
                    // running the callback.
                    submitMoveToServer(pGameId, ThreadMode.CurrentThread, pWFGameCenterSubmitMoveCallback, localMove, retryCount + 1);
                } else {                
                    // Only when giving up is the game unmarked and each observer and the callback
                    // told of the failure.
                    mMovesInProgress.remove(localMove.getGameId()); // remove the game that is in process
                    synchronized(mObservers) {
                        for (WFGameCenterObserver observer : mObservers) {
                            observer.onSubmitMoveError(localMove, appModelError, localizedErrorMessage);
                        }
                        
                        if (pWFGameCenterSubmitMoveCallback != null) {
                            pWFGameCenterSubmitMoveCallback.onSubmitMoveFailed(localMove, appModelError, localizedErrorMessage);
                        }
                    }
                }
            }// onError
        }, threadMode);
    }


    @Override
    public void init(Context context) {
        super.init(context);
        this.initGameWatcher(context);
    }

    @Override
    public void addObserver(WFGameCenterObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    @Override
    public void removeObserver(WFGameCenterObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }
    
    /**
     * Without a stored game the error is posted to the main looper, so the callback always arrives
     * on the UI thread. Otherwise the old game's opponent is reused with the Rematch creation
     * type.
     */
    @Override
    public void createRematchGame(long pGameId, final WFCallback<WFGame> callback) {
        if (!hasCurrentUser()) {
            // All game-creation entry points throw when no user is signed in, rather than
            // reporting through the callback.
            throw new IllegalStateException("A current user is required");
        }
        
        WFGame game = WFFramework.getLocalStorage().getGame(pGameId);
        if (game == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(WFAppModelErrorCode.InvalidOpponent, getContext().getString(R.string.error_code_invalid_opponent));
                }
            });
        } else {
            createGameAgainstUser(game.getOpponentId(), callback, WFGame.WFGameCreationType.Rematch);
        }
    }

    @Override
    public void createGameAgainstUser(long pUserId, final WFCallback<WFGame> callback, final WFGameCreationType createType) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }
        
        // Playing against oneself is rejected on the main thread before any request or timing
        // starts.
        if (getCurrentUser().getUserId() == pUserId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(WFAppModelErrorCode.InvalidOpponent, getContext().getString(R.string.error_code_invalid_opponent));
                }
            });
            return;
        }
        
        zTrackStartCreateGameTime();
        
        // onComplete hands the created game to the caller, and onPostExecute stores it through
        // finishGameInitializationAndCreateGame. When a notifyCallbackOnError check returns true,
        // handling ends; otherwise the default onError runs.
        WFRemoteServiceCallback<WFGame> serviceCallback = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, WFGame game) {
                mCallback.onComplete(game);
            }

            public void onPostExecute(int requestId, WFGame game) {
                finishGameInitializationAndCreateGame(game);
            }
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyGames, WFAppModelErrorCode.TooManyGames, R.string.error_code_too_many_games)) {
                    return;
                }
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ServiceTooManyGames, WFAppModelErrorCode.TooManyGamesInvite, R.string.error_code_too_many_games_invite)) {
                    return;
                }
                
                super.onError(requestId, errorCode, errorMessage);
            }
        };
        // LapsedUser creations are reported under the fixed label "react_modal_2". Every other
        // type is reported by its enum name.
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, createType == WFGameCreationType.LapsedUser ? "react_modal_2" : createType.toString());
        WFFramework.getRemoteService().createGameAgainstUser(getContext(), pUserId, buildNewGameData(pUserId), createType, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void createGameAgainstContact(List<String> emailAddresses, List<String> phoneNumbers, final WFCallback<WFGame> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }
        
       
        zTrackStartCreateGameTime();
        
        // Second stage: creates the game against the user found by the contact lookup, with the
        // same error mapping as createGameAgainstUser.
        final WFRemoteServiceCallback<WFGame> serviceCallback2 = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) {
            
            @Override
            public void onComplete(int requestId, WFGame game) {
                mCallback.onComplete(game);
            }

            public void onPostExecute(int requestId, WFGame game) {
                finishGameInitializationAndCreateGame(game);
            } 
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyGames, WFAppModelErrorCode.TooManyGames, R.string.error_code_too_many_games)) {
                    return;
                }
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ServiceTooManyGames, WFAppModelErrorCode.TooManyGamesInvite, R.string.error_code_too_many_games_invite)) {
                    return;
                }
                
                super.onError(requestId, errorCode, errorMessage);
            }
        };
        
        // First stage: resolves emails and phone numbers to users. The first user returned becomes
        // the opponent. The creation metric is logged only once that user is known.
        WFRemoteServiceCallback<List<WFUser>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser>, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, List<WFUser> users) {
                WFUser user = users.get(0);
                WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, WFGameCreationType.ContactList.toString());
                WFFramework.getRemoteService().createGameAgainstUser(getContext(), user.getUserId(), buildNewGameData(user.getUserId()), WFGameCreationType.ContactList, serviceCallback2, ThreadMode.BackgroundThreadCallbackToUI);
            }

            @Override
            public void onPostExecute(int requestId, List<WFUser> result) {
                
            }

            // A UserNotFound from the lookup is reported as such. Other errors take the default
            // handling.
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UserNotFound, WFAppModelErrorCode.UserNotFound, R.string.error_code_user_not_found)) {
                    return;
                }
                super.onError(requestId, errorCode, errorMessage);
            }
        };
        WFFramework.getRemoteService().findUsers(getContext(), emailAddresses, phoneNumbers, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void createGameAgainstRandomOpponent(final WFCallback<WFGame> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }
        
        // Only one matchmaking game may be pending. A second request gets its error on the main
        // thread without contacting the server.
        if (this.hasMatchMakingGamePending()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(WFAppModelErrorCode.RandomGameAlreadyPending, getContext().getString(R.string.txt_already_matchmaking));
                }
            });
            return;
        }

        
   
        zTrackStartCreateGameTime();
        
        WFRemoteServiceCallback<WFGame> serviceCallback = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) { 

            @Override
            public void onComplete(int requestId, WFGame game) {
                mCallback.onComplete(game);
            }

            public void onPostExecute(int requestId, WFGame game) {
                finishGameInitializationAndCreateGame(game);
            }
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyGames, WFAppModelErrorCode.TooManyGames, R.string.error_code_too_many_games)) {
                    return;
                }
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ServiceTooManyGames, WFAppModelErrorCode.TooManyGamesInvite, R.string.error_code_too_many_games_invite)) {
                    return;
                }
                
                super.onError(requestId, errorCode, errorMessage);

            }
        };
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, WFGameCreationType.Random.toString());
        // -1 stands for the not-yet-known opponent when building the new game's data.
        WFFramework.getRemoteService().createGameAgainstRandomOpponent(getContext(), buildNewGameData(-1), serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }
    
    @Override
    public void createPassAndPlayGame(final WFCallback<WFGame> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }
        
        zTrackStartCreateGameTime();

        // With "offline-pnp" the game is created entirely on the device, and the callback runs
        // synchronously on the caller's thread. Without it the server creates the game against
        // opponent id 4.
        if (Toybox.getFeatureManager().isActive("offline-pnp")) {
            // Offline pass and play is available, so create game in local DB and return the object here
            Random rand = new Random(System.currentTimeMillis());
            // Generate negative id for offline pass and play game
            Long randLong = rand.nextLong();
            // A positive random value is negated, for example 42 becomes -42. Offline game ids are
            // then negative, and the offline submit path relies on that sign to derive move ids.
            if (randLong > 0) {
                randLong *= -1;
            }
            WFGame game = new WFGame(randLong, new Date(), getCurrentUser().getUserId(), 4, "Player 2", false, false, randLong, 0, null, null, 0);
            finishGameInitializationAndCreateGame(game);
            callback.onComplete(game);
        } else {
            WFRemoteServiceCallback<WFGame> serviceCallback = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) {

               @Override
               public void onComplete(int requestId, WFGame game) {
                   mCallback.onComplete(game);
               }

               public void onPostExecute(int requestId, WFGame game) {
                   finishGameInitializationAndCreateGame(game);
               }
               
               @Override
               public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                   if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyGames, WFAppModelErrorCode.TooManyGames, R.string.error_code_too_many_games)) {
                       return;
                   }
                   if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ServiceTooManyGames, WFAppModelErrorCode.TooManyGamesInvite, R.string.error_code_too_many_games_invite)) {
                       return;
                   }
                   
                   super.onError(requestId, errorCode, errorMessage);
               }
            };
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, WFGameCreationType.PassAndPlay.toString());
            WFFramework.getRemoteService().createGameAgainstUser(getContext(), 4L, buildNewGameData(4L), WFGame.WFGameCreationType.PassAndPlay, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
        }
    }

    @Override
    public void createGameAgainstFacebookFriend(long fbId, final WFCallback<WFGame> callback, final boolean isSuggestedFriend) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        zTrackStartCreateGameTime();

        // Second stage: creates the game against the resolved Facebook user, with the same error
        // mapping as the other creation paths.
        WFRemoteServiceCallback<WFGame> serviceCallback2 = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, WFGame game) {
                mCallback.onComplete(game);
            }

            public void onPostExecute(int requestId, WFGame game) {
                finishGameInitializationAndCreateGame(game);
            }
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyGames, WFAppModelErrorCode.TooManyGames, R.string.error_code_too_many_games)) {
                    return;
                }
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ServiceTooManyGames, WFAppModelErrorCode.TooManyGamesInvite, R.string.error_code_too_many_games_invite)) {
                    return;
                }
                
                super.onError(requestId, errorCode, errorMessage);

            }
        };

        // First stage: looks up the user for the Facebook id. An empty result is reported as
        // UserNotFound through the caller's callback. Otherwise the first user is used, and the
        // creation type is SuggestedFriend or Facebook according to the flag.
        WFRemoteServiceCallback<List<WFUser>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser>, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, List<WFUser> users) {
                if (users.size() == 0) {
                    if (mCallback != null) {
                        mCallback.onError(WFAppModelErrorCode.UserNotFound, getContext().getString(R.string.error_code_user_not_found));
                    }
                } else {
                    WFUser user = users.get(0);

                    WFGameCreationType type = null;

                    if (isSuggestedFriend) {
                        type = WFGameCreationType.SuggestedFriend;
                    } else {
                        type = WFGameCreationType.Facebook;
                    }

                    WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, type.toString());
                    WFFramework.getRemoteService().createGameAgainstUser(getContext(), user.getUserId(), buildNewGameData(user.getUserId()), type, serviceCallback2, ThreadMode.BackgroundThreadCallbackToUI);
                }
            }

            @Override
            public void onPostExecute(int requestId, List<WFUser> result) {
                
            }
        };

        List<Long> fbIds = new ArrayList<Long>(1);
        fbIds.add(fbId);
        WFFramework.getRemoteService().getFacebookUsers(getContext(), fbIds, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }
    
    @Override
    public void createGameAgainstUserName(String name, final WFCallback<WFGame> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }
        
       
        zTrackStartCreateGameTime();
        
        // This second-stage callback overrides no onError, so failures of the create request take
        // the default handling.
        WFRemoteServiceCallback<WFGame> serviceCallback2 = new WFDefaultRemoteServiceCallback<WFGame, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, WFGame game) {
                mCallback.onComplete(game);
            }

            public void onPostExecute(int requestId, WFGame game) {
                finishGameInitializationAndCreateGame(game);
            }
        };
        
        // Resolves the user name first. The create request is issued from onPostExecute in
        // CurrentThread mode, so it runs on the thread delivering this result.
        WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFGame>(getContext(), callback) {

            @Override
            public void onComplete(int requestId, WFUser user) {
            }

            @Override
            public void onPostExecute(int requestId, WFUser user) {
                WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START, WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE, WFGameCreationType.UserName.toString());
                WFFramework.getRemoteService().createGameAgainstUser(getContext(), user.getUserId(), buildNewGameData(user.getUserId()), WFGameCreationType.UserName, serviceCallback2, ThreadMode.CurrentThread);
            }

            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UserNotFound, WFAppModelErrorCode.UserNotFound, R.string.error_code_user_not_found)) {
                    return;
                }
                super.onError(requestId, errorCode, errorMessage);
            }
        };
        WFFramework.getRemoteService().getUser(getContext(), name, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public WFGame getGame(long pGameId) {
        return WFFramework.getLocalStorage().getGame(pGameId);
    }
    
    @Override
    public int getYourTurnGameCount(long pExcludeGameId) {
        int count = 0;
        List<WFGame> games = WFFramework.getLocalStorage().findNonHiddenGames();

        Iterator<WFGame> iter = games.iterator();
        while (iter.hasNext()) {
            WFGame game = iter.next();
            if (game.getDisplayState() == WFGame.WFGameDisplayState.YourMove && game.getServerId() != pExcludeGameId) {
                count++;
            }
        }
        return count;
    }
    
    @Override
    public WFGame getNextYourTurnGame(long pExcludeGameId) {
        WFGame nextYTGame = null;
        List<WFGame> games = WFFramework.getLocalStorage().findNonHiddenGames();

        Iterator<WFGame> iter = games.iterator();
        while (iter.hasNext()) {
            WFGame game = iter.next();
            if (game.getDisplayState() == WFGame.WFGameDisplayState.YourMove && game.getServerId() != pExcludeGameId) {
                nextYTGame = game;
                break;
            }
        }
        return nextYTGame;
    }

    @Override
    public List<WFGame> getGames(int numberGameOvers) {
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GETGAMES_START);
        List<WFGame> games = WFFramework.getLocalStorage().findNonHiddenGames();
        // For non-offline pnp game, strip out any offline games from the list of games
        if (!Toybox.getFeatureManager().isActive("offline-pnp")) {
            List<WFGame> res = new ArrayList<WFGame>();
            for (WFGame game : games) {
                if (!game.isOfflineGame()) {
                    res.add(game);
                }
            }
            games = res;
        }
        if (games == null || games.size() == 0 || numberGameOvers < 0) {
            return games;
        }
        
        // Add all active games
        List<WFGame> listOfGames = new ArrayList<WFGame>();
        for (int i = 0; i < games.size(); i++) {
            WFGame game = games.get(i);
            if (game == null) {
                continue;
            }
            
            if (game.getDisplayState() == WFGame.WFGameDisplayState.Matchmaking || game.getDisplayState() == WFGame.WFGameDisplayState.YourMove || game.getDisplayState() == WFGame.WFGameDisplayState.TheirMove) {
                listOfGames.add(game);
            }
        }
        
        // if finished games are to be returned at all
        if (numberGameOvers > 0) {
            int numberOfGameOvers = 0;
            for (int i = 0; i < games.size(); i++) {
                WFGame game = games.get(i);
                if (game == null) {
                    continue;
                }
                if (game.getDisplayState() == WFGame.WFGameDisplayState.Draw || game.getDisplayState() == WFGame.WFGameDisplayState.YouWon || game.getDisplayState() == WFGame.WFGameDisplayState.TheyWon
                        || game.getDisplayState() == WFGame.WFGameDisplayState.YouResigned || game.getDisplayState() == WFGame.WFGameDisplayState.TheyResigned || game.getDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite || game.getDisplayState() == WFGame.WFGameDisplayState.OutOfSync) {
                    listOfGames.add(game);
                    numberOfGameOvers++;
                    // Once N finished games are collected, later games in the listed finished
                    // states are hidden in storage. Example: N = 2 with finished F1 to F4 returns
                    // F1 and F2 and hides F3 and F4.
                    if (numberOfGameOvers >= numberGameOvers && numberGameOvers > 0) {
                        // hide the remaining finished games in the db
                        for (int j = i + 1; j < games.size(); j++) {
                            WFGame gg = games.get(j);
                            if (gg == null) {
                                continue;
                            }
                            
                            if (gg.getDisplayState() == WFGame.WFGameDisplayState.Draw || gg.getDisplayState() == WFGame.WFGameDisplayState.YouWon || 
                                gg.getDisplayState() == WFGame.WFGameDisplayState.TheyWon || gg.getDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite || 
                                gg.getDisplayState() == WFGame.WFGameDisplayState.OutOfSync) {
                                WFFramework.getLocalStorage().updateGameDisplayState(gg.getGameId(), -1, WFGameDisplayState.Hidden, null, -1, null, null);
                            }
                        }
                        return listOfGames;
                    }
                }
            }
        }
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GETGAMES_STOP);
        return listOfGames;
    }
    
    @Override
    public boolean isRefreshStateInProgress() {
        return mRefreshStateInProgress;
    }

    
    @Override
    public void refreshState(SyncServicePollType pollType) {
        // External callers always start at retry count 0, so the in-progress guard applies to
        // them.
        refreshState(pollType, 0);
    }

    /**
     * The delay grows as retry count times 5 s: 5 s before retry 1 and 10 s before retry 2. At
     * count 3 the sync stops, so there are at most three attempts.
     */
    private static final long REFRESH_RETRY_DELAY = 5000L;
    private static final int MAX_REFRESH_RETRIES = 3;
    
    private void refreshState(final SyncServicePollType pollType, int retryCount) {
        // Retries arrive with a count above 0 and pass through even though the flag is still set
        // from the first attempt.
        if (mRefreshStateInProgress && retryCount == 0) {
            return;
        }
        // Without a user the flag is cleared so later refreshes are not blocked, and observers are
        // not told.
        if (!hasCurrentUser()) {
            mRefreshStateInProgress = false;
            return;
        }
        mRefreshStateInProgress = true;

        synchronized(mObservers) {
            for (WFGameCenterObserver observer : mObservers) {
                observer.onRefreshStarted();
            }
        }
        WFUser currentUser = getCurrentUser();

        // Sync cursors: only games, chats and moves newer than these are requested. They advance
        // once the data is stored.
        final Date lastSyncGameDate = currentUser.getLastSyncGameDate();
        final long lastSyncChatMessageId = currentUser.getLastSyncChatMessageId();
        final long lastSyncMoveId = currentUser.getLastSyncMoveId();
        
        WFRemoteServicePollType remotePollType = null;
        // A user who has never synced gets an EmptyDB poll whatever the requested type. Otherwise
        // Force maps to Load, Background, C2dm and C2dmFail map to Timer, and everything else to
        // Game.
        if (lastSyncGameDate == null) {
            remotePollType = WFRemoteServicePollType.EmptyDB;
        } else {
            switch (pollType) {
                case Force:
                    remotePollType = WFRemoteServicePollType.Load;
                    break;
                case Background:
                case C2dm:
                case C2dmFail:
                    remotePollType = WFRemoteServicePollType.Timer;
                    break;
                default:
                    remotePollType = WFRemoteServicePollType.Game;
                    break;
            }
        }
        
        // onComplete does nothing. All work happens in onPostExecute.
        WFRemoteServiceCallback<WFRemoteServiceSyncResult> serviceCallback = new WFDefaultRemoteServiceCallback<WFRemoteServiceSyncResult, Void>(getContext(), null) {

            @Override
            public void onComplete(int requestId, WFRemoteServiceSyncResult result) {
            }

            @Override
            public void onPostExecute(int requestId, final WFRemoteServiceSyncResult syncResult) {
                try {
                    
                    // Ids collected while applying the sync and handed to observers at the end.
                    // gameIds gathers every game touched by a game, move, nudge or new chat.
                    final Set<Long> moveIds = new HashSet<Long>();
                    final Set<Long> gameIds = new HashSet<Long>();
                    final Set<Long> chatMessageIds = new HashSet<Long>();
                    final Set<Long> userIds = new HashSet<Long>();
                    final Map<Long, WFGameOverReason> gameOverIds = new HashMap<Long, WFGameOverReason>();
                    final Set<Long> matchMadeGameIds = new HashSet<Long>();
                    final Set<Long> gamesWithNewChatsOnly = new HashSet<Long>();
                    final Set<Long> gamesWithNudges = new HashSet<Long>();
                    
                    if (syncResult.getGames().size() > 0 || syncResult.getChatMessages().size() > 0 || syncResult.getMoves().size() > 0) {
                        // A push-failure poll that still finds data is counted and schedules a
                        // sync.
                        if (pollType == SyncServicePollType.C2dmFail) {
                            Toybox.getAnalyticsManager().ztCount("notification_android", "c2dm", "24h_no_delivery", null, null, null, null);
                            // schedule a sync
                            WFSyncServiceManager.getInstance().scheduleSync(mContext);
                        }
                        WFFramework.getLocalStorage().performTransaction(new Runnable() {
                            @Override
                            public void run() {
                                Date lastMoveDate = lastSyncGameDate;
                                long newLastChatMessageId = lastSyncChatMessageId;
                                long newLastMoveId = lastSyncMoveId;

                                Iterator<WFGame> iter = syncResult.getGames().iterator();
                                while (iter.hasNext()) {
                                    WFGame game = iter.next();
                                    // The opponent user is created or renamed once per opponent
                                    // per sync, even when several games share that opponent.
                                    if (!userIds.contains(game.getOpponentId())) {
                                        createOpponentUserIfNecessary(game);
                                    }
                                    userIds.add(game.getOpponentId());
                                    
                                    WFGame existingGame = WFFramework.getLocalStorage().getGame(game.getGameId());
                                    if (existingGame == null) {
                                        WFFramework.getLocalStorage().createGame(game);
                                        gameIds.add(game.getGameId());
                                    } else {
                                        // A stored matchmaking game that the server reports as
                                        // matched gets its creator, opponent and data. It becomes
                                        // TheirMove when the opponent created it, and YourMove
                                        // otherwise. It is recorded as match-made.
                                        if (existingGame.getDisplayState() == WFGame.WFGameDisplayState.Matchmaking && !game.isMatchMaking()) {
                                            WFFramework.getLocalStorage().updateGameDisplayState(game.getGameId(), game.getCreatedByUserId(), 
                                                    (game.getCreatedByUserId() == game.getOpponentId() ? WFGameDisplayState.TheirMove : WFGameDisplayState.YourMove), 
                                                    null, game.getOpponentId(), game.getOpponentName(), game.getGameData());
                                            gameIds.add(game.getGameId());
                                            matchMadeGameIds.add(game.getGameId());
                                        }
                                        // Game data on existing games is overwritten by the
                                        // server's copy on every sync.
                                        WFFramework.getLocalStorage().updateGameData(game.getGameId(), game.getGameData());
                                    }
                                    // The turn is checked on the stored game when one exists, and
                                    // on the incoming game otherwise.
                                    WFGame turnCheckGame = (existingGame == null) ? game : existingGame;
                                    // A newly nudged game on the player's turn is recorded as
                                    // nudged and changed, and its unviewed nudge count is raised
                                    // by one, starting from 0 for a new game.
                                    if (isGameNudgeable(game, existingGame) && turnCheckGame.isYourTurn()) {
                                        gamesWithNudges.add(game.getGameId());
                                        gameIds.add(game.getGameId());
                                        int nudges = existingGame == null ? 0 : existingGame.getNumUnviewedNudges();
                                        WFFramework.getGameDataHome().updateNumUnviewedNudges(game.getGameId(), nudges + 1);
                                    }
                                    // The game-date cursor advances to the latest game creation
                                    // date seen.
                                    if (lastMoveDate == null || lastMoveDate.before(game.getCreatedAt())) {
                                        lastMoveDate = game.getCreatedAt();
                                    }
                                }

                                // Need to sort by game id, then move index
                                Collections.sort(syncResult.getMoves(), WFMove.GAME_ID_THEN_MOVE_INDEX_ASCENDING_COMPARATOR);

                                long lastGameId = -1;
                                List<WFMove> moveSequence = new ArrayList<WFMove>();
                                
                                Iterator<WFMove> moveIter = syncResult.getMoves().iterator();
                                while (moveIter.hasNext()) {
                                    WFMove move = moveIter.next();

                                    // Process the consecutive moves of each game as one batch with handleIncomingMoves()
                                    if (lastGameId == -1) {
                                        // Example: moves A1, A2, B5 form the batch [A1, A2]. It is
                                        // handled when B5 arrives, and [B5] is handled after the
                                        // chat loop.
                                        moveSequence.add(move);
                                        lastGameId = move.getGameId();
                                    } else if (lastGameId != move.getGameId()) {
                                        // Handle the move sequence
                                        WFGameOverReason turnOver = handleIncomingMoves(moveSequence, false);
                                        if (turnOver != null) {
                                            gameOverIds.put(moveSequence.get(0).getGameId(), turnOver);
                                        }
                                        // A batch of more than one move removes the game from the
                                        // match-made set, so only freshly matched games with at
                                        // most one move stay in it.
                                        if (moveSequence.size() > 1) {
                                            matchMadeGameIds.remove(moveSequence.get(0).getGameId());
                                        }
                                        moveSequence.clear();
                                        moveSequence.add(move);
                                        lastGameId = move.getGameId();
                                    } else {
                                        moveSequence.add(move);
                                    }

                                    moveIds.add(move.getMoveId());
                                    gameIds.add(move.getGameId());

                                    // The move cursor tracks the highest server move id seen.
                                    if (newLastMoveId < move.getMoveId()) {
                                        newLastMoveId = move.getMoveId();
                                    }
                                }
                                
                                Set<Long> gamesWithNewMessages = new HashSet<Long>();
                                Iterator<WFChatMessage> msgIter = syncResult.getChatMessages().iterator();
                                while (msgIter.hasNext()) {
                                    WFChatMessage chatMessage = msgIter.next();
                                    WFChatMessage existingMessage = WFFramework.getLocalStorage().getChatMessage(chatMessage.getChatMessageId());
                                    
                                    // Only unseen messages are stored and counted. A game first
                                    // touched by a chat, with no game row or move in this sync,
                                    // lands in gamesWithNewChatsOnly.
                                    if (existingMessage == null) {
                                        WFFramework.getLocalStorage().createChatMessage(chatMessage, false);
                                        chatMessageIds.add(chatMessage.getChatMessageId());
                                        if (gameIds.add(chatMessage.getGameId())) {
                                            gamesWithNewChatsOnly.add(chatMessage.getGameId());
                                        }
                                        gamesWithNewMessages.add(chatMessage.getGameId());
                                    }

                                    // The chat cursor advances even for messages already stored.
                                    if (newLastChatMessageId < chatMessage.getChatMessageId()) {
                                        newLastChatMessageId = chatMessage.getChatMessageId();
                                    }
                                }
                                
                                // Handle any final sequence of moves
                                if (moveSequence.size() > 0) {
                                    // Handles the last game's batch, which the loop never reaches
                                    // a boundary for.
                                    WFGameOverReason turnOver = handleIncomingMoves(moveSequence, false);
                                    if (turnOver != null) {
                                        gameOverIds.put(moveSequence.get(0).getGameId(), turnOver);
                                    }
                                    if (moveSequence.size() > 1) {
                                        matchMadeGameIds.remove(moveSequence.get(0).getGameId());
                                    }
                                }

                                // Messages the current user sent are marked read, and the unread
                                // counts are recomputed only for games that received new messages.
                                WFFramework.getLocalStorage().markMessagesSentByUserAsRead(syncResult.getCurrentUser().getUserId());
                                
                                WFFramework.getLocalStorage().updateUnreadMessageCount(gamesWithNewMessages);
                                
                                // The cursors are saved inside the same transaction as the data,
                                // so they advance only together with it.
                                WFFramework.getLocalStorage().updateCurrentUserRefreshState(lastMoveDate, newLastChatMessageId, newLastMoveId);
                            }
                        }); // end DB transaction
                    }
                    
                    // The synced user record refreshes the stored user, the server-provided config
                    // and feature list, and starts MecoWrapper with that user.
                    if (syncResult.getCurrentUser() != null) {
                        WFFramework.getLocalStorage().updateCurrentUserFromSync(syncResult.getCurrentUser());
                        storeServerProperties(syncResult.getCurrentUser());
                        MecoWrapper.getSharedInstance().startup(getContext().getApplicationContext(), syncResult.getCurrentUser(), WFApplication.getMecoStartupConfig(mContext));
                    }
                    
                    List<WFLocalNotification> localNotifications = null;
                    if (syncResult.getLocalNotifications() != null) {
                        localNotifications = syncResult.getLocalNotifications();
                    }

                    // For a backgrond poll or a c2dm, we show the notifications
                    if (pollType == SyncServicePollType.Background || pollType == SyncServicePollType.C2dm) {
                        if (gameIds.size() > 0) {
                            // instead of checking precise change code, just check if the only changes is that there is message
                            boolean onlyNewChats = gamesWithNewChatsOnly.size() > 0 && gamesWithNewChatsOnly.size() == gameIds.size() && gamesWithNewChatsOnly.containsAll(gameIds);
                            boolean onlyNudges = gamesWithNudges.size() > 0 && gamesWithNudges.size() == gameIds.size() && gamesWithNudges.containsAll(gameIds);
                            if (onlyNewChats) {
                                sendChatNotification(gamesWithNewChatsOnly);
                            } else if (onlyNudges) {
                                for (long gameId : gamesWithNudges) {
                                    if (sendNudgeNotification(gameId)) {
                                        // At most one nudge notification is posted per sync.
                                        break; // only show one
                                    }
                                }
                            } else {
                                sendNotifications(gameIds);
                            }
                        } else if (localNotifications != null && localNotifications.size() > 0) {
                            // Only send the local notifications if the user wasn't getting other push notifications
                            sendLocalNotifications(localNotifications);
                        }
                    }
                    
                    if (syncResult.getGameTypes() != null) {
                        WFFramework.getUtilityCenter().setXPromoGameTypes(syncResult.getGameTypes());
                    }
                    
                    // Set the experiment variants locally
                    WFAppConfig.saveExperimentVariants(syncResult.getExperimentVariants());
                    
                    // Inventory requests run on this callback's thread, one per changed game,
                    // before observers are told.
                    if (isGameInventoryEnabled()) {
                        for (Long gameId : gameIds) {
                            updateGameInventory(gameId, null, ThreadMode.CurrentThread);
                        }
                    }
                    
                    // Load the current user data
                    if (WFFramework.getUserCenter().isUserDataEnabled()) {
                        getCurrentUserData(ThreadMode.CurrentThread);
                    }

                    // Execute any extra data logic
                    if (WFFramework.getUserCenter().isExtraDataAcquisitionEnabled()) {
                        executeExtraDataAcquisition();
                    }

                    // Observers hear last, after all storage writes, inventory and user data. The
                    // final flag says whether game types arrived.
                    synchronized(mObservers) {
                        for (WFGameCenterObserver observer : mObservers) {
                            observer.onRefresh(gameIds, moveIds, chatMessageIds, userIds, gameOverIds, matchMadeGameIds, (syncResult.getGameTypes() != null));
                        }
                    }
                } finally {
                        // The finally block clears the flag even if applying the sync throws, so
                        // later refreshes are not blocked forever.
                        mRefreshStateInProgress = false;
                }
            }
            
            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String em) {
                // Only Background and Force polls retry. Example: the first failure sleeps 5 s and
                // retries with count 1, the second sleeps 10 s with count 2, the third gives up.
                // The sleep blocks the callback's thread.
                final int newRetryCount = retryCount + 1;
                if ((pollType == SyncServicePollType.Background || pollType == SyncServicePollType.Force) && (newRetryCount < MAX_REFRESH_RETRIES)) {
                    // retry
                    try {
                        Thread.sleep(newRetryCount * REFRESH_RETRY_DELAY);
                    } catch (InterruptedException ex) {
                        
                    }
                    refreshState(pollType, newRetryCount);
                } else {
                    try {
                        WFAppModelErrorCode appModelError = null;
                        String localizedErrorMessage = null;
                        // Same mapping as the submit path, minus InvalidMove. Observers each
                        // receive the mapped error once retries are exhausted.
                        if (errorCode == WFRemoteServiceErrorCode.NoConnection) {
                            appModelError = WFAppModelErrorCode.NoConnection;
                            localizedErrorMessage = String.format(mContext.getString(R.string.txt_network_required_message), WFApplication.getApplicationFullName(mContext));
                        } else if (errorCode == WFRemoteServiceErrorCode.InternalServerError) {
                            appModelError = WFAppModelErrorCode.UnknownServerFailure;
                            localizedErrorMessage = mContext.getString(R.string.error_code_unknown_server_error);
                        } else if (errorCode == WFRemoteServiceErrorCode.TimedOut) {
                            appModelError = WFAppModelErrorCode.TimedOut;
                            localizedErrorMessage = mContext.getString(R.string.error_code_timed_out);
                        } else if (errorCode == WFRemoteServiceErrorCode.UnauthorizedAccess) {
                            appModelError = WFAppModelErrorCode.UnauthorizedAccess;
                            localizedErrorMessage = mContext.getString(R.string.error_code_unauthorized_access);
                        } else {
                            appModelError = WFAppModelErrorCode.UnexpectedFailure;
                            localizedErrorMessage = mContext.getString(R.string.error_code_unexpected_failure);
                        }
                        synchronized(mObservers) {
                            for (WFGameCenterObserver observer : mObservers) {
                                observer.onRefreshError(appModelError, localizedErrorMessage);
                            }
                        }
                    } finally {
                        mRefreshStateInProgress = false;
                    }
                }
            } // onError
        };
        
        // The three cursors read above are sent as the starting point of this sync.
        WFFramework.getRemoteService().serviceSync(getContext(), lastSyncGameDate, lastSyncChatMessageId, lastSyncMoveId, remotePollType, serviceCallback);
    }

    @Override
    public void refreshGameState(final long pGameId, final WFCallback<WFGame> callback) {
        // onPostExecute replaces the game's stored moves with the server's list. onComplete then
        // reads the game back from storage, so the caller gets the game even when no moves came
        // back.
        WFRemoteServiceCallback<WFRemoteServiceSyncResult> wfCallback = new WFDefaultRemoteServiceCallback<WFRemoteServiceSyncResult, WFGame>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, final WFRemoteServiceSyncResult result) {
                // Once the fetch has succeeded, all stored moves of the game are deleted, so the
                // server's moves rebuild it from index 0; a failed fetch keeps them.
                WFFramework.getLocalStorage().deleteMovesFromIndex(pGameId, 0);
                if (result.getMoves().size() == 0) {
                    return;
                }
                WFFramework.getLocalStorage().performTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched moves go through the remote path, so the open manager is
                        // updated when it holds this game.
                        handleIncomingMoves(result.getMoves(), false);
                    }
                });
            }
            
            @Override
            public void onComplete(int requestId, WFRemoteServiceSyncResult result) {
                WFGame game = WFFramework.getLocalStorage().getGame(pGameId);                    
                mCallback.onComplete(game);
            }
        };
        // The game id is narrowed to int for the request.
        WFFramework.getRemoteService().getGameDetails(getContext(), (int)pGameId, wfCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }
    
    @Override
    public boolean hasCurrentGame() {
        return mGameManager != null;
    }

    @Override
    public void setCurrentGame(final long pGameId, final WFCallback<WFGameManager> callback) {
        Toybox.getProfiler().startProfile("setCurrentGame");
        // The current game is loaded and set on a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The previous game is exited first, so getCurrentGameManager returns null until
                // the new manager is assigned below.
                if (hasCurrentGame()) {
                    exitCurrentGame();
                }
                Toybox.getProfiler().checkpoint("setCurrentGame", "after hasCurrentGame");

                WFGameManager gameManager = null;
                WFGame game = getGame(pGameId);
                Toybox.getProfiler().checkpoint("setCurrentGame", "Loaded game");
                if (WFFramework.getGameCenter().isGameInventoryEnabled() && game != null) {
                    updateGameInventory(game.getServerId(), null, ThreadMode.CurrentThread);
                    Toybox.getProfiler().checkpoint("setCurrentGame", "Loaded game inventory");
                }
                try {
                    // Clears the notification keyed by this game id, the same key used by move and
                    // chat notifications.
                    Toybox.getNotificationManager().clearLocalNotification(getContext(), (int)pGameId);
                    Toybox.getProfiler().checkpoint("setCurrentGame", "Cleared local notifications");
                    gameManager = constructGameManager(pGameId);
                    Toybox.getProfiler().checkpoint("setCurrentGame", "Constructed game manager");
                    if (WFFramework.getUserCenter().isExtraDataAcquisitionEnabled()) {
                        executeExtraDataAcquisition(gameManager);
                        Toybox.getProfiler().checkpoint("setCurrentGame", "Executed extra data acquisition");
                    }
                } catch (Throwable e) {
                    // Any failure while building marks the game OutOfSync in storage and logs an
                    // analytics event. The manager then stays null and the callback gets an error.
                    Log.e(LOG_TAG, "Failed to construct game manager: " + e.getLocalizedMessage());
                    WFFramework.getLocalStorage().updateGameDisplayState(pGameId, -1, WFGame.WFGameDisplayState.OutOfSync, null, -1, null, null);
                    String reason = "Game " + pGameId + " went out of sync while making current. Reason " + e.getLocalizedMessage();
                    Toybox.getAnalyticsManager().logEvent("state_info: active_games: oos", "Description", "Game went out of sync:" + reason);
                }
                // Assigned even when null, so a failed load leaves no current game.
                mGameManager = gameManager;
                
                if (callback != null) {
                    if (gameManager != null) {
                        // The game is marked viewed only on success and only when a callback was
                        // supplied.
                        WFFramework.getLocalStorage().updateGameCurrentDisplayStateViewed(pGameId, true); // after making it the current game, the player can officially say it has been viewed
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(mGameManager);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(WFAppModelErrorCode.CouldntMakeGameCurrent, getContext().getString(R.string.txt_set_current_game_failed_1, pGameId));
                            }
                        });
                    }
                }                
                
                Toybox.getProfiler().stopProfileAndPrint("setCurrentGame");
            }
        }).start();
    }

    protected void executeExtraDataAcquisition(WFGameManager gameManager) {
        // Subclasses can override to perform any extra data acquisition
    }
    
    protected void executeExtraDataAcquisition() {
        // Subclasses can override to perform any extra data acquisition
    }
    
    @Override
    public void exitCurrentGame() {
        // Clearing only drops the reference. Stored moves and in-flight submits for that game are
        // unaffected.
        if (mGameManager != null) {
            mGameManager = null;
        }
    }

    @Override
    public long getCurrentGameId() {
        // -1 means no game is open.
        return mGameManager == null ? -1 : mGameManager.getGameId();
    }

    @Override
    public void deleteGame(long pGameId) {
        // we allow a player to delete a game
        WFFramework.getLocalStorage().updateGameDisplayState(pGameId, -1, WFGame.WFGameDisplayState.Hidden, null, -1, null, null);
    }

    @Override
    public WFGameManager getCurrentGameManager() {
        return mGameManager;
    }
    
    @Override
    public boolean hasLocalMovePending(long pGameId) {
        return WFFramework.getLocalStorage().hasLocalMovePending(pGameId);
    }
    
    @Override
    public WFMove getNextLocalMove(long pGameId) {
        return WFFramework.getLocalStorage().getNextLocalMove(pGameId);
    }
    
    @Override
    public boolean isSendingMove(long pGameId) {
        // True while a submit for this game is in flight, including across retries.
        return mMovesInProgress.containsKey(pGameId) ? true : false;
    }
    
    @Override
    public void acceptInvite(long pGameId) {
        // Storage is updated first. A live manager for the same game is then told, so the open
        // screen reflects the acceptance.
        WFFramework.getLocalStorage().acceptInvite(pGameId);
        if (this.getCurrentGameId() == pGameId) {
            this.getCurrentGameManager().inviteAccepted();
        }
    }
    
    
    @Override
    public WFGameOverReason buildMove(long pGameId, long pUserId, int pMoveIndex, int pX1, int pX2, int pY1, int pY2, int pPromoted, String pText, int pBoardChecksum, Map<String, String> pCustomProperties) {
        return buildLocalMove(pGameId, pUserId, pMoveIndex, pX1, pX2, pY1, pY2, pPromoted, pText, pBoardChecksum, pCustomProperties);
    }
    
    @Override
    public WFGameOverReason submitMove(long pGameId, long pUserId, int pMoveIndex, int pX1, int pX2, int pY1, int pY2, int pPromoted, String pText, int pBoardChecksum, Map<String, String> pCustomProperties) {
        return submitMove(pGameId, pUserId, pMoveIndex, pX1, pX2, pY1, pY2, pPromoted, pText, pBoardChecksum, pCustomProperties, null);
    }

    @Override
    public WFGameOverReason submitMove(long pGameId, long pUserId, int pMoveIndex, int pX1, int pX2, int pY1, int pY2, int pPromoted, String pText, int pBoardChecksum, Map<String, String> pCustomProperties, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        // The game-over reason comes from applying the move locally, before the server has
        // answered.
        WFGameOverReason reason = buildMove(pGameId, pUserId, pMoveIndex, pX1, pX2, pY1, pY2, pPromoted, pText, pBoardChecksum, pCustomProperties);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
        return reason;
    }
    
    @Override
    public void buildDeclineInviteMove(long pGameId) {
        buildDeclineInviteMove(pGameId, "");
    }
    
    @Override
    public void buildDeclineInviteMove(long pGameId, String pData) {
        // A decline always uses move index 1 and the current user.
        long userId = this.getCurrentUser().getUserId();
        // 97 marks a decline move
        this.buildLocalMove(pGameId, userId, 1, 97, 0, 0, 0, 0, pData, 0, null);
    }    

    @Override
    public void submitDeclineInviteMove(long pGameId) {
        this.submitDeclineInviteMove(pGameId, (WFGameCenterSubmitMoveCallback) null);
    }
    
    @Override
    public void submitDeclineInviteMove(long pGameId, String pData) {
        this.submitDeclineInviteMove(pGameId, pData, null);
    }
    
    @Override
    public void submitDeclineInviteMove(long pGameId, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildDeclineInviteMove(pGameId);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }


    @Override
    public void submitDeclineInviteMove(long pGameId, String pData, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildDeclineInviteMove(pGameId, pData);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public void buildResignMove(long pGameId) {
        buildResignMove(pGameId, "");
    }
    
    @Override
    public void buildResignMove(long pGameId, String pData) {
        
        WFGame game = WFFramework.getLocalStorage().getGame(pGameId);

        long currentUserId = this.getCurrentUser().getUserId();
        // In pass-and-play, when it is the other seat's turn, the resignation is recorded for the
        // opponent id instead of the device user.
        if (game.isPassAndPlay() && game.isTheirTurn()) {
            currentUserId = game.getOpponentId(); // resign of the opponent in this case
        }
        
        // The index follows the last stored move, for example last index 6 gives 7. It is 0 for a
        // game with no moves.
        int moveIndex = 0;
        WFMove lastMove = WFFramework.getLocalStorage().getLastMove(pGameId);
        if (lastMove != null) {
            moveIndex = lastMove.getMoveIndex() + 1;
        }
        // 99 marks a resign move
        this.buildLocalMove(pGameId, currentUserId, moveIndex, 99, 0, 0, 0, 0, pData, 0, null);
    }    

    @Override
    public void submitResignMove(long pGameId) {
        this.submitResignMove(pGameId, (WFGameCenterSubmitMoveCallback) null);
    }
    
    @Override
    public void submitResignMove(long pGameId, String pData) {
        this.submitResignMove(pGameId, pData, null);
    }
    
    @Override
    public void submitResignMove(long pGameId, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildResignMove(pGameId);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public void submitResignMove(long pGameId, String pData, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildResignMove(pGameId, pData);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public void buildDrawMove(long pGameId) {
        buildDrawMove(pGameId, "");
    }
    
    @Override
    public void buildDrawMove(long pGameId, String pData) {
        
        WFGame game = WFFramework.getLocalStorage().getGame(pGameId);

        long currentUserId = this.getCurrentUser().getUserId();
        // As with resigning, a pass-and-play draw on the other seat's turn is attributed to the
        // opponent.
        if (game.isPassAndPlay() && game.isTheirTurn()) {
            currentUserId = game.getOpponentId(); // draw of the opponent in this case
        }
        
        int moveIndex = 0;
        WFMove lastMove = WFFramework.getLocalStorage().getLastMove(pGameId);
        if (lastMove != null) {
            moveIndex = lastMove.getMoveIndex() + 1;
        }
        // 96 marks a draw move
        this.buildLocalMove(pGameId, currentUserId, moveIndex, 96, 0, 0, 0, 0, pData, 0, null);
    }    

    @Override
    public void submitDrawMove(long pGameId) {
        this.submitDrawMove(pGameId, (WFGameCenterSubmitMoveCallback) null);
    }
    
    @Override
    public void submitDrawMove(long pGameId, String pData) {
        this.submitDrawMove(pGameId, pData, null);
    }
    
    @Override
    public void submitDrawMove(long pGameId, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildDrawMove(pGameId);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public void submitDrawMove(long pGameId, String pData, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildDrawMove(pGameId, pData);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public void buildGameOverMove(long pGameId, long pUserId) {
        buildGameOverMove(pGameId, pUserId, "");        
    }
    
    @Override
    public void buildGameOverMove(long pGameId, long pUserId, String pText) {
        int moveIndex = 0;
        WFMove lastMove = WFFramework.getLocalStorage().getLastMove(pGameId);
        if (lastMove != null) {
            // +1 to get our next move index
            moveIndex = lastMove.getMoveIndex() + 1;
        }
        // 100 marks a game over move
        this.buildLocalMove(pGameId, pUserId, moveIndex, 100, (int)pUserId, 0, 0, 0, pText, 0, null);
    }
    
    @Override 
    public void submitGameOverMove(long pGameId, long pUserId) {
        submitGameOverMove(pGameId, pUserId, (WFGameCenterSubmitMoveCallback) null);
    }

    @Override 
    public void submitGameOverMove(long pGameId, long pUserId, String pText) {
        submitGameOverMove(pGameId, pUserId, pText, null);
    }
    
    @Override 
    public void submitGameOverMove(long pGameId, long pUserId, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildGameOverMove(pGameId, pUserId);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }
    
    @Override 
    public void submitGameOverMove(long pGameId, long pUserId, String pText, WFGameCenterSubmitMoveCallback pWFGameCenterSubmitMoveCallback) {
        this.buildGameOverMove(pGameId, pUserId, pText);
        this.submitMove(pGameId, pWFGameCenterSubmitMoveCallback);
    }

    @Override
    public boolean hasMatchMakingGamePending() {
        return WFFramework.getLocalStorage().hasPendingMatchMakingGame();
    }
    
    @Override
    public void startWatchingGame(long pGameId) {        
        // Watching requests are sent only while the "observer" feature is active. Results and
        // errors are not acted on.
        if (Toybox.getFeatureManager().isActive("observer")) {
            WFRemoteServiceCallback<Void> wfCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(), null) {
                @Override
                public void onPostExecute(int requestId, Void result) {
                }
                
                @Override
                public void onComplete(int requestId, Void result) {
                }
            };
            WFFramework.getRemoteService().startWatchingGame(getContext(), pGameId, wfCallback, ThreadMode.BackgroundThread);
        }
    }
    
    @Override
    public void stopWatchingGame() {        
        if (Toybox.getFeatureManager().isActive("observer")) {
            WFRemoteServiceCallback<Void> wfCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(), null) {
                @Override
                public void onPostExecute(int requestId, Void result) {
                }
                
                @Override
                public void onComplete(int requestId, Void result) {
                }
            };                    
            WFFramework.getRemoteService().stopWatchingGames(getContext(), wfCallback, ThreadMode.BackgroundThread);
        }
    }
    
    @Override
    public void interestedIn(long pUserId) {
        // All interest and polling calls are delegated to the watcher and do nothing when no
        // watcher exists.
        if (mGameWatcher != null) {
            mGameWatcher.interestedIn(pUserId);
        }
    }
    
    @Override
    public void noLongerInterestedIn(long pUserId) {
        if (mGameWatcher != null) {
            mGameWatcher.noLongerInterestedIn(pUserId);
        }
    }
    
    @Override
    public void resetInterestedIn() {
        if (mGameWatcher != null) {
            mGameWatcher.clearInterests();
        }
    }
    
    @Override
    public void startGameWatcherPolling() {
        if (mGameWatcher != null) {
            mGameWatcher.startPolling();
        }
    }
    
    @Override
    public void stopGameWatcherPolling() {
        if (mGameWatcher != null) {
            mGameWatcher.stopPolling();
        }
    }
    
    @Override
    public boolean isOpponentWatching(WFGame pGame) {
        // Reports false whenever no watcher was created.
        if (mGameWatcher != null) {
            return mGameWatcher.isOpponentWatching(pGame);
        } else {
            return false;
        }
    }
    
    @Override
    public boolean isOpponentWatching(long pOpponentId, long pGameId) {
        if (mGameWatcher != null) {
            return mGameWatcher.isOpponentWatching(pOpponentId, pGameId);
        } else {
            return false;
        }
    }
    
    @Override
    public boolean isOpponentWatching(long pGameId) {
        if (mGameWatcher != null) {
            return mGameWatcher.isOpponentWatching(pGameId);
        } else {
            return false;
        }
    }
    
    // Returns the current user's data
    @Override
    public void getCurrentUserData(WFCallback<WFUserData> callback) {
        // Uses the base implementation with background loading and a UI-thread callback.
        super.getCurrentUserData(callback, ThreadMode.BackgroundThreadCallbackToUI);
    }
    
    @Override
    public void updateGameInventory(long pGameId, WFCallback<List<WFGameInventoryItem>> callback) {
        // Public callers get a background request with a UI-thread callback. Sync and
        // setCurrentGame call the private overload in CurrentThread mode.
        updateGameInventory(pGameId, callback, ThreadMode.BackgroundThreadCallbackToUI);
    }
    
    @Override
    public List<WFGameInventoryItem> getGameInventory(long pGameId) {
        return WFFramework.getLocalStorage().getGameInventory(pGameId);
    }

    @Override
    public List<WFGameInventoryItem> getGameInventory(long pGameId, long pUserId) {
        return WFFramework.getLocalStorage().getGameInventory(pGameId, pUserId);
    }
    
    // Convenience methods
    
    private void zTrackStartCreateGameTime() {
        // Starts both the profiler entry and the wall-clock start used for the creation-time
        // analytics event.
        Toybox.getProfiler().startProfile("create_game");
        mZTrackStartGameTime = System.currentTimeMillis();
    }
    
    /**
     * Reports whole seconds, for example 2500 ms gives 1 s rounded down to 2 s if 2999? no: 2500
     * ms gives 2. The start is reset to -1, so a second completion without a new start logs no
     * duration.
     */
    private void zTrackLogCreateGameTime() {
        Toybox.getProfiler().stopProfileAndPrint("create_game");
        if (mZTrackStartGameTime != -1) {
            long duration = ((System.currentTimeMillis() - mZTrackStartGameTime) / 1000);
            Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "new_game_request", "time_to_respond", ApplicationUtils.getConnectionType(getContext()), ApplicationUtils.getVersionName(getContext()), String.valueOf(duration), null);
            mZTrackStartGameTime = -1;
        }
    }
    
    /**
     * onPostExecute replaces the stored inventory of the game with the server result. onComplete
     * then passes the same list to the caller, if any.
     */
    private void updateGameInventory(final long pGameId, final WFCallback<List<WFGameInventoryItem>> callback, ThreadMode threadMode) {
        WFRemoteServiceCallback<List<WFGameInventoryItem>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFGameInventoryItem>, List<WFGameInventoryItem>>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, List<WFGameInventoryItem> result) {
                WFFramework.getLocalStorage().replaceGameInventory(result, pGameId);
            }
            
            @Override
            public void onComplete(int requestId, List<WFGameInventoryItem> result) {
                if (mCallback != null) {
                    mCallback.onComplete(result);
                }
            }           
        };
        WFFramework.getRemoteService().getGameInventory(getContext(), pGameId, serviceCallback, threadMode);
    }

    /**
     * null means no extra data is sent with new-game requests unless a subclass supplies some.
     */
    @Override
    public String buildNewGameData(long opponentId) {
        // Default implementation performs no work
        return null;
    }

    @Override
    public boolean isNudgeSupported() {
        // Subclasses should override
        return false;
    }
    
    @Override
    public void nudgeGame(final long pGameId, final WFCallback<Void> callback) {
        // When nudging is unsupported the call returns without invoking the callback.
        if (isNudgeSupported() == false) {
            return;
        }

        WFRemoteServiceCallback<Void> serviceCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(), callback) {

            // After the request succeeds, the current time in milliseconds is stored as a string
            // under "nudged" in the game's JSON data. Null or empty data starts a new object, and
            // unparsable data is logged and left unchanged.
            @Override
            public void onPostExecute(int requestId, Void result) {

                // Update the local game details
                WFGame game = getGame(pGameId);

                try {
                    JSONObject gameData = null;
                    String gameDataString = game.getGameData();
                    if (gameDataString == null || gameDataString.length() <= 0) {
                        gameData = new JSONObject();
                    } else {
                        gameData = new JSONObject(gameDataString);
                    }

                    gameData.put("nudged", String.valueOf(System.currentTimeMillis()));
                    WFFramework.getLocalStorage().updateGameData(pGameId, gameData.toString());
                } catch (JSONException e) {
                    Log.w(LOG_TAG, String.format("Unable to update game data with nudge information: %s", e));
                }
            }

            @Override
            public void onComplete(int requestId, Void result) {
                if (mCallback != null) {
                    mCallback.onComplete(result);
                }
            }
        };

        WFFramework.getRemoteService().nudgeGame(getContext(), pGameId, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);

        // Record that a nudge was sent
        WFFramework.getGameDataHome().recordSentNudge(pGameId);
    }
    
    /**
     * A nudge is offered only when nudging is supported and enabled, for an unfinished game on the
     * opponent's move against an opponent other than id 4. The game must also never have been
     * nudged and must have an update time.
     */
    public boolean shouldOfferNudge(long pGameId) {
        boolean nudgePossible = false;

        if (isNudgeSupported() && WFAppConfig.getNudgeRemindersEnabled()) {
            WFGame game = getGame(pGameId);
            if (game != null && game.getDisplayState() == WFGameDisplayState.TheirMove && !game.isGameOver() && game.getOpponentId() != 4) {

                Date gameNudgedAt = game.getNudgeTimestamp();
                if (gameNudgedAt == null) {
                    Date gameLastMovedAt = game.getUpdatedAt();
                    if (gameLastMovedAt != null) {
                        // Check if it's been long enough to allow a nudge yet
                        float timeSinceLastPlay = (System.currentTimeMillis() - gameLastMovedAt.getTime()) / 3600000L; // whole hours since last play
                        float timeRequiredBeforeNudge = WFAppConfig.getNudgeMinimumTime();
                        
                        // Example: a 90-minute minimum becomes 1.5 hours. A last play 1 h 59 min
                        // ago counts as 1 whole hour, so no nudge. At 2 hours it counts as 2, so a
                        // nudge is offered.
                        timeRequiredBeforeNudge = timeRequiredBeforeNudge / (float)60; // convert minutes to hours
                        
                        if (timeSinceLastPlay >= timeRequiredBeforeNudge) {
                            nudgePossible = true;
                        }
                    }
                }
            }
        }
        
        return nudgePossible;
    }
    
    /**
     * True only when the incoming game carries a nudge timestamp that the stored copy lacks. A
     * game new to storage with a timestamp also qualifies.
     */
    protected boolean isGameNudgeable(WFGame game, WFGame existingGame) {
        Date existingNudgeTimestamp = null;
        if (existingGame != null) {
            existingNudgeTimestamp = existingGame.getNudgeTimestamp();
        }
        Date nudgeTimestamp = game.getNudgeTimestamp();
        boolean isNudgeable = false;
        
        if (nudgeTimestamp != null && existingNudgeTimestamp == null) {
            isNudgeable = true;
        }
        
        return isNudgeable;
    }
}
