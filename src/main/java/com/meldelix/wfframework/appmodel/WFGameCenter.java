/*
 * Declares the game-management API, which WFDefaultUtilityCenter.init starts by calling
 * init(context). Games are identified by long ids throughout. One game can be current, and its
 * state is read through the WFGameManager handed back by setCurrentGame or getCurrentGameManager.
 * Moves go through build methods, which create them locally, and submit methods, which send them
 * and can report progress through WFGameCenterSubmitMoveCallback. Registered WFGameCenterObserver
 * instances get refresh, watcher and submit events.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUserData;

import java.util.List;
import java.util.Map;

public interface WFGameCenter {
    /**
     * WFDefaultUtilityCenter.init calls this only after local storage and the remote service are
     * set up.
     */
    public void init(Context context);

    /**
     * Observers are given WFGameCenterObserver events, including refresh start, refresh error,
     * watcher updates and submit progress.
     */
    public void addObserver(WFGameCenterObserver observer);
    public void removeObserver(WFGameCenterObserver observer);

    public List<WFGame> getGames(int filterGameStatus);

    public boolean isGameInventoryEnabled();

    // Use this to see how many games are waiting on the current user to move
    public int getYourTurnGameCount(long userId);

    // Use this to check if there are any games that are ready to move
    public WFGame getNextYourTurnGame(long prevGameId);

    public boolean isNudgeSupported();
    public boolean shouldOfferNudge(long gameId);
    public void nudgeGame(long gameId, WFCallback<Void> callback);

    public WFGame getGame(long gameId);
    public void deleteGame(long gameId);

    // Use this to see if there is a WFGame that we are playing
    public boolean hasCurrentGame();

    /**
     * The chosen game's WFGameManager is delivered to the callback instead of being returned.
     */
    public void setCurrentGame(long gameId, WFCallback<WFGameManager> callback);
    public long getCurrentGameId();
    // Call this when leaving the current game
        public void exitCurrentGame();

    /**
     * Delivered asynchronously through the callback, unlike the plain getters around it.
     */
    public void getCurrentUserData(WFCallback<WFUserData> callback);

    // Use this to get the next pending move that needs to be submitted
    public WFMove getNextLocalMove(long gameId);

    // Use this to determine if a local move is in the process of being sent to the server
    public boolean isSendingMove(long gameId);

    // Access to state methods on WFGameManager
    public WFGameManager getCurrentGameManager();

    // Use this to check if there are any local moves available to be sent to the server
    public boolean hasLocalMovePending(long gameId);

    public void startGameWatcherPolling();
    public void stopGameWatcherPolling();
    public void startWatchingGame(long gameId);
    public void stopWatchingGame();

    public void interestedIn(long uid);
    public void noLongerInterestedIn(long uid);
    public void resetInterestedIn();
    /**
     * Three ways to name the game: a game object, a game id, or a game id together with a
     * facebookID.
     */
    public boolean isOpponentWatching(WFGame wfgame );
    public boolean isOpponentWatching(long gameId);
    public boolean isOpponentWatching(long gameId, long facebookID);

    /**
     * Each create method hands the new WFGame to its callback instead of returning it.
     */
    public void createGameAgainstUser(long facebookId, WFCallback<WFGame> callback, WFGame.WFGameCreationType creationType);
    public void createGameAgainstFacebookFriend(long facebookId, WFCallback<WFGame> callback, boolean makeMove);
    public void createGameAgainstContact(List<String> contactNames, List<String> recipientIds, WFCallback<WFGame> callback);
    public void createGameAgainstUserName(String userName, final WFCallback<WFGame> callback);
    public void createGameAgainstRandomOpponent(final WFCallback<WFGame> callback);
    public void createPassAndPlayGame(final WFCallback<WFGame> callback);
    public void createRematchGame(long gameId, WFCallback<WFGame> callback);
    /**
     * Refreshes a game's inventory asynchronously; the getGameInventory overloads return what is
     * already held, optionally for a single user.
     */
    public void updateGameInventory(long gameId,final WFCallback<List<WFGameInventoryItem>> callback);
    public List<WFGameInventoryItem> getGameInventory(long gameId);
    public List<WFGameInventoryItem> getGameInventory(long gameId,long userId);

    // Build moves locally
    public WFGameOverReason buildMove(long gameId, long prevMoveId, int moveId, int param1,
                                      int param2, int param3, int param4, int type, String extra, int animationId,
                                      Map<String, String> baseParams);
    /**
     * Each build form has an overload that also takes gameData and one that omits it; the submit
     * methods below follow the same pattern.
     */
    public void buildGameOverMove(long gameId, long winner);
    public void buildGameOverMove(long gameId, long winner, String gameData);
    public void buildDrawMove(long gameId, String gameData);
    public void buildDrawMove(long gameId);
    public void buildResignMove(long gameId, String gameData);
    public void buildResignMove(long gameId);
    public void buildDeclineInviteMove(long gameId, String gameData);
    public void buildDeclineInviteMove(long gameId);
    /**
     * Takes a random seed, the same kind of value that WFGameManager.getRandomSeed returns.
     */
    public String buildNewGameData(long randomSeed);

    /**
     * ____  _   _ ____  __  __ ___ _____
     * / ___|| | | | __ )|  \/  |_ _|_   _|
     * \___ \| | | |  _ \| |\/| || |  | |
     * ___) | |_| | |_) | |  | || |  | |
     * |____/ \___/|____/|_|  |_|___| |_|
     *
     */
    public WFGameOverReason submitMove(long gameId, long prevMoveId, int moveId, int param1,
                                       int param2, int param3, int param4, int type, String extra, int animationId,
                                       Map<String, String> baseParams);

    /**
     * Has the same move fields as buildMove plus a callback whose started, finished and failed
     * methods report this move's progress.
     */
    public WFGameOverReason submitMove(final long gameId, long prevMoveId, int moveId, int param1,
            int param2, int param3, int param4, int type, String extra, int animationId,
            Map<String, String> baseParams, final WFGameCenterSubmitMoveCallback submitMoveCallback);
    /**
     * Takes only the game id and no move fields, so it works from moves already built locally,
     * such as the one getNextLocalMove returns.
     */
    public void submitMove(long gameId);
    public void submitMove(final long gameId, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void acceptInvite(long gameId);

    public void submitDeclineInviteMove(long gameId);

    public void submitDeclineInviteMove(long gameId, String gameData);

    public void submitDeclineInviteMove(long gameId, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitDeclineInviteMove(long gameId, String gameData, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitDrawMove(long gameId);

    public void submitDrawMove(long gameId, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitDrawMove(long gameId, String gameData);

    public void submitDrawMove(long gameId, String gameData, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitGameOverMove(long gameId, long winner);

    public void submitGameOverMove(long gameId, long winner, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitGameOverMove(long gameId, long winner, String gameData);

    public void submitGameOverMove(long gameId, long winner, String gameData, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitResignMove(long gameId);

    public void submitResignMove(long gameId, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    public void submitResignMove(long gameId, String gameData);

    public void submitResignMove(long gameId, String gameData, final WFGameCenterSubmitMoveCallback submitMoveCallback);

    /**
     * ____  _____ _____ ____  _____ ____  _   _
     * |  _ \| ____|  ___|  _ \| ____/ ___|| | | |
     * | |_) |  _| | |_  | |_) |  _| \___ \| |_| |
     * |  _ <| |___|  _| |  _ <| |___ ___) |  _  |
     * |_| \_\_____|_|   |_| \_\_____|____/|_| |_|
     *
     */

    /**
     * Refreshes state from the server for the given poll type.
     */
    public void refreshState(final WFSyncService.SyncServicePollType pollType);


    /**
     * Refreshes a specific game from the server.
     */
    public void refreshGameState(long gameId, final WFCallback<WFGame> callback);

    /**
     * Lets callers check for a running refreshState before they start another.
     */
    public boolean isRefreshStateInProgress();

    public boolean hasMatchMakingGamePending();

}
