/*
 * Stores users, games, moves, chat messages, inventory and leaderboard data by handing each call
 * to a per-entity data home obtained from WFFramework. init must run first: it registers a
 * DatabaseManager for the handle with a WFDatabaseInitializer, binds every data home to that
 * handle, and then opens the database. The initializer routes schema creation, drops and upgrades
 * back into createDatabase, dropDatabase and upgradeDatabase through
 * WFFramework.getLocalStorage(). The current user is the "CurrentUserId" long kept in the Toybox
 * config manager, where -1 means none. Methods acting on the current user look that id up on every
 * call and do nothing when no user is found. Create methods catch any exception, log a warning and
 * return false instead of throwing.
 */
package com.meldelix.wfframework.localstorage;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.DatabaseManager;
import com.meldelix.toybox.utils.DatabaseManagerTransaction;
import com.meldelix.toybox.utils.EqualsUtils;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WFDefaultLocalStorage implements WFLocalStorage {
    private static final String LOG_TAG = WFDefaultLocalStorage.class.getSimpleName();

    /**
     * Key that DatabaseManager uses to register this store's database; it is set by init.
     * getDbManager looks the manager up by this key on every call instead of keeping a reference.
     */
    private String mDatabaseHandle;

    /**
     * Application context captured in init; logoutCurrentUser and getUserPreferences build
     * WFUserPreferences from it, so both depend on init having run.
     */
    protected Context mContext;

    protected DatabaseManager getDbManager() {
        return DatabaseManager.getInstance(mDatabaseHandle);
    }

    /**
     * Subclasses can override this to return an initializer with its own table handling; init
     * calls it once, passing the same handle it registers.
     */
    protected WFDatabaseInitializer createDatabaseInitializer(String databaseHandle) {
        return new WFDatabaseInitializer(databaseHandle);
    }

    public void init(Context context, String databaseHandle, String databaseName, int version) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held past its own lifetime.
        mContext = context.getApplicationContext();
        mDatabaseHandle = databaseHandle;

        // The manager and its initializer are registered under the handle before any data home is
        // bound to that handle.
        DatabaseManager dbManager = DatabaseManager.initializeDatabaseManager(databaseHandle, context.getApplicationContext(), databaseName, version, createDatabaseInitializer(databaseHandle));
        initializeDataHomes(context.getApplicationContext(), databaseHandle);
        // Opening comes last, after all eight data homes have been initialized on the handle.
        dbManager.openDatabase();
    }

    /**
     * Binds eight data homes to the handle. createDatabase, dropDatabase and upgradeDatabase cover
     * the same eight, so a data home added here also needs adding to those three methods.
     */
    protected void initializeDataHomes(Context context, String databaseHandle) {
        WFFramework.getUserDataHome().init(context, databaseHandle);
        WFFramework.getChatMessageDataHome().init(context, databaseHandle);
        WFFramework.getGameDataHome().init(context, databaseHandle);
        WFFramework.getTransientDataHome().init(context, databaseHandle);
        WFFramework.getMoveDataHome().init(context, databaseHandle);
        WFFramework.getInventoryDataHome().init(context, databaseHandle);
        WFFramework.getGameInventoryDataHome().init(context, databaseHandle);
        WFFramework.getLeaderboardDataHome().init(context, databaseHandle);
    }

    /**
     * The current-user id is written only after create returns without throwing. A failed insert
     * therefore returns false and leaves the previous current user in place.
     */
    public boolean createUser(WFUser user, boolean makeUserCurrent) {
        boolean userCreated = true;
        try {
            WFFramework.getUserDataHome().create(user);
            if (makeUserCurrent) {
                Toybox.getConfigManager().setLong("CurrentUserId", user.getUserId());
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create user", e);
            userCreated = false;
        }
        return userCreated;
    }

    /**
     * Like the other current-user updates below, this is a no-op when getCurrentUser finds no
     * user; in that case the values are dropped, not queued.
     */
    public void updateCurrentUserData(long xp, long level, long coin,
            Map<String, String> extendedData, Map<String, String> recentOpponents) {
        WFUser user = getCurrentUser();
        if (user != null) {
            WFFramework.getUserDataHome().updateUserData(user.getUserId(), xp, level, coin, extendedData, recentOpponents);
        }
    }

    public void replaceCurrentUserInventory(List<WFInventoryItem> inventory) {
        WFUser user = getCurrentUser();
        // A null list is ignored, so it never clears the stored inventory. replaceInventory
        // receives only the list, and the current-user lookup just decides whether the call runs.
        if (user != null && inventory != null) {
            WFFramework.getInventoryDataHome().replaceInventory(inventory);
        }
    }

    public void updateCurrentUserRefreshState(Date lastGameDate, long lastChatMessageId,
            long lastMoveId) {
        WFUser user = getCurrentUser();
        if (user != null) {
            WFFramework.getUserDataHome().updateRefreshState(user.getUserId(), lastGameDate, lastChatMessageId, lastMoveId);
        }
    }

    public void resetCurrentUserRefreshState() {
        WFUser user = getCurrentUser();
        if (user != null) {
            WFFramework.getUserDataHome().resetRefreshState(user.getUserId());
        }
    }

    public void updateCurrentUserLastSignedEulaDate(Date lastSignedDate) {
        WFUser user = getCurrentUser();
        if (user != null) {
            WFFramework.getUserDataHome().updateLastSignedEulaDate(user.getUserId(), lastSignedDate);
        }
    }

    public void updateUserCustomData(long userId, Map<String, String> customData) {
        WFFramework.getUserDataHome().updateCustomData(userId, customData);
    }

    public void updateCurrentUserNameAndEmailAndPhone(String userName, String emailAddress, String phoneNumber) {
        WFUser user = getCurrentUser();
        if (user != null) {
            WFFramework.getUserDataHome().updateUserNameAndEmailAndPhoneNumber(user.getUserId(), userName, emailAddress, phoneNumber);
        }
    }

    public void updateUserName(long userId, String userName) {
        // Unlike updateCurrentUserNameAndEmailAndPhone, this targets any user id and does not
        // check that the user exists; email and phone are passed as null.
        WFFramework.getUserDataHome().updateUserNameAndEmailAndPhoneNumber(userId, userName, null, null);
    }

    public void updateUserFacebookInfo(long userId, long facebookId, String facebookFeedText,
            String facebookPostText) {
        WFFramework.getUserDataHome().updateUserFacebookInfo(userId, facebookId, facebookFeedText, facebookPostText);
    }

    public void updateLeaderboardEntry(int leaderboardEntryId, Map<String, String> leaderboardEntry) {
        WFFramework.getLeaderboardDataHome().updateLeaderboardEntry(leaderboardEntryId, leaderboardEntry);
    }

    public void markMessagesSentByUserAsRead(long userId) {
        WFFramework.getChatMessageDataHome().markChatMessagesFromUserAsRead(userId);
    }

    public WFUser getUser(int userId) {
        return WFFramework.getUserDataHome().get(userId);
    }

    public WFUser getFacebookUser(long facebookId) {
        return WFFramework.getUserDataHome().getByFacebookId(facebookId);
    }

    public int getFacebookUserCount() {
        return WFFramework.getUserDataHome().getFacebookUserCount();
    }

    public int getFacebookNewUserCount() {
        return WFFramework.getUserDataHome().getFacebookNewUserCount();
    }

    public WFUser getUser(long userId) {
        return WFFramework.getUserDataHome().get(userId);
    }

    /**
     * Reads only the data home's cache; updateUserFacebookName uses it to skip redundant writes
     * without querying the table.
     */
    public WFUser getCachedUser(long userId) {
        return WFFramework.getUserDataHome().getFromCache(userId);
    }

    public List<WFUser> findUsers() {
        return WFFramework.getUserDataHome().find();
    }

    public List<WFUser> findUsers(Set<Long> userIds) {
        return WFFramework.getUserDataHome().find(userIds);
    }

    public void updateGameCustomData(long gameId, Map<String, String> customData) {
        WFFramework.getGameDataHome().updateGameCustomData(gameId, customData);
    }

    public void updateGameData(long gameId, String gameData) {
        WFFramework.getGameDataHome().updateGameData(gameId, gameData);
    }

    public void updateGameDisplayState(long gameId, long gameCreatedByUserId, WFGame.WFGameDisplayState displayState, Date lastMoveCreatedAt,
            long currentTurnUserId, String currentTurnUserName, String currentTurnUserFacebookId) {
        WFFramework.getGameDataHome().updateGameDisplayState(gameId, gameCreatedByUserId, displayState, lastMoveCreatedAt, currentTurnUserId, currentTurnUserName, currentTurnUserFacebookId);
    }

    public void updateGameCurrentDisplayStateViewed(long gameId, boolean currentDisplayStateViewed) {
        WFFramework.getGameDataHome().updateGameCurrentDisplayStateViewed(gameId, currentDisplayStateViewed);
    }

    public void updateGameDisplayString(long gameId, String gameDisplayString) {
        WFFramework.getGameDataHome().updateGameDisplayString(gameId, gameDisplayString);
    }

    public boolean hasPendingMatchMakingGame() {
        return WFFramework.getGameDataHome().hasPendingMatchMakingGame();
    }

    public void updateCurrentUserFromSync(WFUser user) {
        WFUser curUser = getCurrentUser();
        if (curUser != null) {
            WFFramework.getUserDataHome().updateUserFromSync(curUser.getUserId(), user);
        }
    }

    public void updateCurrentUserEncodedAuthentication(String encodedAuthentication) {
        WFUser curUser = getCurrentUser();
        if (curUser != null) {
            WFFramework.getUserDataHome().updateUserEncodedAuthentication(curUser.getUserId(), encodedAuthentication);
        }
    }

    /**
     * With no current user the id is -1, and the data home is still queried with -1, so the result
     * for that case is whatever get(-1) returns. hasCurrentUser avoids relying on this by checking
     * -1 first.
     */
    public WFUser getCurrentUser() {
        long userId = Toybox.getConfigManager().getLong("CurrentUserId", -1);
        return WFFramework.getUserDataHome().get(userId);
    }

    /**
     * Returns true only when an id is stored and that user's row exists. An id left behind after
     * wipe, which deletes the user table, therefore returns false.
     */
    public boolean hasCurrentUser() {
        long userId = Toybox.getConfigManager().getLong("CurrentUserId", -1);
        return userId != -1 && getUser(userId) != null;
    }

    /**
     * Clears the id first, then the preferences, then wipes users, games, moves, chat messages and
     * transient data. The inventory, game-inventory and leaderboard tables are not touched.
     */
    public void logoutCurrentUser() {
        Toybox.getConfigManager().setLong("CurrentUserId", -1);
        WFUserPreferences prefs = new WFUserPreferences(mContext);
        prefs.clear();
        wipe();
    }

    /**
     * Any exception from the data home becomes false plus a warning, so the caller cannot tell a
     * duplicate from any other failure.
     */
    public boolean createGame(WFGame game) {
        boolean gameCreated = true;
        try {
            WFFramework.getGameDataHome().create(game);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create game", e);
            gameCreated = false;
        }
        return gameCreated;
    }

    public WFGame getGame(int gameId) {
        return WFFramework.getGameDataHome().get(gameId);
    }

    public WFGame getGame(long gameId) {
        return WFFramework.getGameDataHome().get(gameId);
    }

    public List<WFGame> findGames() {
        return WFFramework.getGameDataHome().find();
    }

    public List<WFGame> findGames(Set<Long> gameIds) {
        return WFFramework.getGameDataHome().find(gameIds);
    }

    public List<WFGame> findNonHiddenGames() {
        return WFFramework.getGameDataHome().findNonHiddenGames();
    }

    public boolean createMove(WFMove move) {
        boolean moveCreated = true;
        try {
            WFFramework.getMoveDataHome().create(move);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create move", e);
            moveCreated = false;
        }
        return moveCreated;
    }

    public WFMove getMove(int moveId) {
        return WFFramework.getMoveDataHome().get(moveId);
    }

    public WFMove getMove(long moveId) {
        return WFFramework.getMoveDataHome().get(moveId);
    }

    public List<WFMove> findMoves() {
        return WFFramework.getMoveDataHome().find();
    }

    public List<WFMove> findMoves(Set<Long> moveIds) {
        return WFFramework.getMoveDataHome().find(moveIds);
    }

    public List<WFMove> findMovesByGameId(long gameId) {
        return WFFramework.getMoveDataHome().findByGameId(gameId);
    }

    /**
     * incrementUnreadCount is passed through unchanged; the data home decides what counter it
     * affects.
     */
    public boolean createChatMessage(WFChatMessage chatMessage, boolean incrementUnreadCount) {
        boolean chatMessageCreated = true;
        try {
            WFFramework.getChatMessageDataHome().create(chatMessage, incrementUnreadCount);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create chat message", e);
            chatMessageCreated = false;
        }
        return chatMessageCreated;
    }

    public WFChatMessage getChatMessage(int chatMessageId) {
        return WFFramework.getChatMessageDataHome().get(chatMessageId);
    }

    public WFChatMessage getChatMessage(long chatMessageId) {
        return WFFramework.getChatMessageDataHome().get(chatMessageId);
    }

    public List<WFChatMessage> findChatMessages() {
        return WFFramework.getChatMessageDataHome().find();
    }

    public List<WFChatMessage> findChatMessages(Set<Long> chatMessageIds) {
        return WFFramework.getChatMessageDataHome().find(chatMessageIds);
    }

    public List<WFChatMessage> findChatMessagesByGameId(long gameId) {
        return WFFramework.getChatMessageDataHome().findByGameId(gameId);
    }

    public void deleteChatMessage(int chatMessageId) {
        WFFramework.getChatMessageDataHome().delete(chatMessageId);
    }

    public void markChatMessagesRead(List<Integer> chatMessageIds) {
        WFFramework.getChatMessageDataHome().markChatMessagesRead(chatMessageIds);
    }

    public WFMove getLastMove(long gameId) {
        return WFFramework.getMoveDataHome().getLastMove(gameId);
    }

    /**
     * This overload finds a move by its game and position, while getMove(int) and getMove(long)
     * find it by move id. Calling with (long, int) arguments picks this one.
     */
    public WFMove getMove(long gameId, int moveIndex) {
        return WFFramework.getMoveDataHome().get(gameId, moveIndex);
    }

    /**
     * Answers the same question as getNextLocalMove returning a move, without loading it.
     */
    public boolean hasLocalMovePending(long gameId) {
        return WFFramework.getMoveDataHome().hasNextLocalMove(gameId);
    }

    public WFMove getNextLocalMove(long gameId) {
        return WFFramework.getMoveDataHome().getNextLocalMove(gameId);
    }

    public void deleteMovesFromIndex(long gameId, int moveIndex) {
        WFFramework.getMoveDataHome().deleteMovesFromIndex(gameId, moveIndex);
    }

    public List<WFInventoryItem> getInventoryItems() {
        return WFFramework.getInventoryDataHome().find();
    }

    public WFInventoryItem getInventoryItemByItemKey(String itemKey) {
        return WFFramework.getInventoryDataHome().getInventoryItemByItemKey(itemKey);
    }

    public void replaceGameInventory(List<WFGameInventoryItem> inventoryItems, long gameId) {
        WFFramework.getGameInventoryDataHome().replaceInventoryForGame(inventoryItems, gameId);
    }

    public List<WFGameInventoryItem> getGameInventory(long gameId) {
        return WFFramework.getGameInventoryDataHome().getGameInventory(gameId);
    }

    public List<WFGameInventoryItem> getGameInventory(long gameId, long userId) {
        return WFFramework.getGameInventoryDataHome().getGameInventory(gameId, userId);
    }

    /**
     * Wraps the runnable in a DatabaseManagerTransaction on this store's manager, so any data-home
     * calls inside it run under start. This needs init to have set the handle first.
     */
    public void performTransaction(final Runnable runnable) {
        DatabaseManagerTransaction transaction = new DatabaseManagerTransaction() {

            @Override
            public void run() {
                runnable.run();
            }

        };
        transaction.start(getDbManager());
    }

    /**
     * Deletes moves first and users last. Inventory, game inventory and leaderboard rows survive,
     * and the stored current-user id is left as it was.
     */
    public void wipe() {
        WFFramework.getMoveDataHome().deleteAll();
        WFFramework.getTransientDataHome().deleteAll();
        WFFramework.getGameDataHome().deleteAll();
        WFFramework.getChatMessageDataHome().deleteAll();
        WFFramework.getUserDataHome().deleteAll();
    }

    /**
     * Clears the same tables as wipe except users, so the current user and its row stay valid for
     * hasCurrentUser.
     */
    public void wipeGameRelated() {
        WFFramework.getMoveDataHome().deleteAll();
        WFFramework.getGameDataHome().deleteAll();
        WFFramework.getTransientDataHome().deleteAll();
        WFFramework.getChatMessageDataHome().deleteAll();
    }

    /**
     * Builds a new WFUserPreferences on each call over the application context from init.
     */
    public WFUserPreferences getUserPreferences() {
        WFUserPreferences prefs = new WFUserPreferences(mContext);
        return prefs;
    }

    public void setUsersFacebookNew(List<Long> facebookIds, boolean facebookNew) {
        WFFramework.getUserDataHome().setUsersFacebookNew(facebookIds, facebookNew);
    }

    public void updateUnreadMessageCount(Set<Long> gameIds) {
        WFFramework.getGameDataHome().updateUnreadMessageCount(gameIds);
    }

    public void deleteMove(int id) {
        WFFramework.getMoveDataHome().delete(id);
    }

    public void updateMove(long gameId, int userIndex, long moveId, Date createdAt) {
        WFFramework.getMoveDataHome().updateMove(gameId, userIndex, moveId, createdAt);
    }

    public void updateUserFacebookName(long userId, String facebookName) {
        // Skip the write when the cached user already has this name
        WFUser user = WFFramework.getLocalStorage().getCachedUser(userId);
        if (user != null) {
            if (EqualsUtils.areEqual(facebookName, user.getFacebookName())) {
                return;
            } else {
                WFFramework.getUserDataHome().updateUserFacebookName(userId, facebookName);
            }
        } else {
            WFFramework.getUserDataHome().updateUserFacebookName(userId, facebookName);
        }
    }

    /**
     * Debug dump that loads the whole user table into memory and logs each row after a separator
     * line. The other print methods follow the same pattern.
     */
    public void printUserTable() {
        List<WFUser> all = this.findUsers();
        for (WFUser user : all) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, user.toString());
        }
    }

    public void printMoveTable() {
        List<WFMove> all = this.findMoves();
        for (WFMove move : all) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, move.toString());
        }
    }

    public void printGamesTable() {
        List<WFGame> all = this.findGames();
        for (WFGame game : all) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, game.toString());
        }

    }

    public void printChatMessagesTable() {
        List<WFChatMessage> all = this.findChatMessages();
        for (WFChatMessage chatMessage : all) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, chatMessage.toString());
        }
    }

    public void printInventoryTable() {
        List<WFInventoryItem> inventory = this.getInventoryItems();
        for (WFInventoryItem item : inventory) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, item.toString());
        }
    }

    /**
     * Calls the game-inventory data home directly because this class has no finder for the whole
     * game-inventory table.
     */
    public void printGameInventoryTable() {
        List<WFGameInventoryItem> all = WFFramework.getGameInventoryDataHome().find();
        for (WFGameInventoryItem item : all) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, item.toString());
        }

    }

    /**
     * Creates the eight tables in a fixed order, users first and leaderboard last;
     * WFDatabaseInitializer calls it from onCreate and after a rebuild.
     */
    public void createDatabase() {
        WFFramework.getUserDataHome().createTable();
        WFFramework.getGameDataHome().createTable();
        WFFramework.getTransientDataHome().createTable();
        WFFramework.getChatMessageDataHome().createTable();
        WFFramework.getMoveDataHome().createTable();
        WFFramework.getInventoryDataHome().createTable();
        WFFramework.getGameInventoryDataHome().createTable();
        WFFramework.getLeaderboardDataHome().createTable();
    }

    /**
     * Drops the same eight tables in the same order as createDatabase; the version-100 rebuild
     * calls this before createDatabase.
     */
    public void dropDatabase() {
        WFFramework.getUserDataHome().dropTable();
        WFFramework.getGameDataHome().dropTable();
        WFFramework.getTransientDataHome().dropTable();
        WFFramework.getChatMessageDataHome().dropTable();
        WFFramework.getMoveDataHome().dropTable();
        WFFramework.getInventoryDataHome().dropTable();
        WFFramework.getGameInventoryDataHome().dropTable();
        WFFramework.getLeaderboardDataHome().dropTable();
    }

    /**
     * Each data home receives the same old and new version pair and decides for itself what, if
     * anything, to change.
     */
    public void upgradeDatabase(int oldVersion, int newVersion) {
        WFFramework.getUserDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getGameDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getTransientDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getChatMessageDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getMoveDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getInventoryDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getGameInventoryDataHome().upgradeTable(oldVersion, newVersion);
        WFFramework.getLeaderboardDataHome().upgradeTable(oldVersion, newVersion);
    }

    /**
     * Always sets the accept flag to true; nothing in this class clears it again.
     */
    public void acceptInvite(long gameId) {
        WFFramework.getGameDataHome().updateAcceptInvite(gameId, true);
    }

}
