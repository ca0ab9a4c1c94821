/*
 * Declares the contract for a local store of the current user, other users, games, moves, chat
 * messages, inventories and leaderboard entries, along with calls that set up, create, upgrade,
 * drop and wipe it. init is the only method that takes the Android Context, the database name and
 * version, and a string passed as dbCurrentUser. Most record types can be looked up either by a
 * long ID or by an int local key, through overloads that share one method name. Many updates take
 * a game or user ID plus the new field values instead of a whole record.
 */
package com.meldelix.wfframework.localstorage;

import android.content.Context;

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

public interface WFLocalStorage {

	public void init(Context ctx, String dbName, String dbCurrentUser, int dbVersion);

	public boolean hasCurrentUser();

	public WFUser getCurrentUser();

	public void	updateCurrentUserEncodedAuthentication(String encodedAuthentication);

	public void wipe();

	public void wipeGameRelated();

	public void logoutCurrentUser();
	
	public void dropDatabase();

	public void createDatabase();

	public void upgradeDatabase(int oldVersion, int newVersion);

	public boolean hasLocalMovePending(long gameID);

	public boolean hasPendingMatchMakingGame();

	public void acceptInvite(long gameID);

	public void resetCurrentUserRefreshState();

	// User
	public WFUser getUser (long userID);

	/**
	 * This overload differs from getUser(long) only by parameter type, so Java resolves an int
	 * argument here and a long argument to the other overload; an int variable holding a server
	 * user ID would silently reach this one.
	 */
	public WFUser getUser (int localUserID);

	public WFUser getCachedUser(long userID);

	public WFUser getFacebookUser (long facebookID);
	
	public int getFacebookUserCount();

	public int getFacebookNewUserCount();

	public List<WFUser> findUsers();

	public List<WFUser> findUsers(Set<Long> userIDs);

	public boolean createUser (WFUser user, boolean isCurrentUser);
	
	/**
	 * Takes a List rather than a Set, so unlike findUsers(Set) the argument may hold the same ID
	 * more than once.
	 */
	public void setUsersFacebookNew (List<Long> userIDs, boolean isNew);

	// CHAT MESSAGE
	public List<WFChatMessage> findChatMessages();
	
	/**
	 * Int local-key overload; a long argument resolves to the next declaration instead, so the
	 * argument's static type picks which key is used.
	 */
	public WFChatMessage getChatMessage (int id);

	public WFChatMessage getChatMessage (long chatMessageID);
	
	public void deleteChatMessage (int id);

	public List<WFChatMessage> findChatMessages (Set<Long> chatMessageIDs);

	public boolean createChatMessage (WFChatMessage chatMessage, boolean shouldMarkGameDirty);

	/**
	 * Takes Integer keys, the same type as getChatMessage(int) and deleteChatMessage, not the long
	 * chat message IDs.
	 */
	public void markChatMessagesRead(List<Integer> ids);

	public List<WFChatMessage> findChatMessagesByGameId(long gameID);

	// GAME
	public List<WFGame> findGames();

	public List<WFGame> findNonHiddenGames();

	public List<WFGame> findGames (Set<Long> gameIDs);

	public WFGame getGame (long gameID);

	/**
	 * Int overload of getGame; as with users and chat messages, passing an int resolves here
	 * rather than to getGame(long).
	 */
	public WFGame getGame (int localGameID);
	
	public void updateUserName(long userID, String name);

	public void updateUserFacebookName(long userID, String facebookName);

	/**
	 * Takes the game's long ID plus six display values as separate arguments rather than a WFGame,
	 * so callers must supply each one.
	 */
	public void updateGameDisplayState (long gameID, long gameDisplayStateMask, WFGame.WFGameDisplayState gameDisplayState, Date updatedAt, long opponentID, String opponentName, String displayString);

	public void updateUnreadMessageCount (Set<Long> gameIDs);

	public boolean createGame (WFGame game);

	public void markMessagesSentByUserAsRead(long gameID);

	public void updateGameCustomData (long gameID, Map<String, String> customData);

	public void updateGameCurrentDisplayStateViewed(long gameID, boolean flag);

	public void updateGameData(long gameID, String gameData);
	
	public void updateGameDisplayString(long gameID, String displayString);
	
	// MOVE
	public List<WFMove> findMoves();

	public List<WFMove> findMoves (Set<Long> moveIDs);

	public WFMove getMove (long moveID);
	
	/**
	 * Int overload; getMove(long) above is chosen only when the argument's type is long.
	 */
	public WFMove getMove (int localMoveID);

	/**
	 * Looks a move up by its position within a game instead of by a key: gameID is a long and
	 * moveIndex an int.
	 */
	public WFMove getMove (long gameID, int moveIndex);

	public WFMove getLastMove (long gameID);

	public boolean createMove (WFMove move);
	
	public void updateMove(long gameID, int moveIndex, long moveID, Date createdAt);

	public WFMove getNextLocalMove(long gameID);

	/**
	 * Takes an int, the type of the local-key getMove overload; a long move ID will not compile
	 * here without an explicit cast.
	 */
	public void deleteMove(int moveID);
	
	public void deleteMovesFromIndex(long gameID, int moveIndex);

	public void printUserTable();
	
	public void printChatMessagesTable();
	
	public void printGamesTable();
	
	public void printMoveTable();

	public void printInventoryTable();
	
	public void printGameInventoryTable();
	
	public List<WFMove> findMovesByGameId(long gameID);

	public void updateUserCustomData(long userID, Map<String, String> customData);

	public void updateCurrentUserData(long playerXP, long playerLevel, long playerCoins, Map<String, String> customData, Map<String, String> extendedUserData);

	public void updateCurrentUserRefreshState(Date now, long userServerRefreshCounter, long chatMessageServerRefreshCounter);

	public void updateUserFacebookInfo(long userId, long facebookID, String facebookName, String facebookFeed);
	
	/**
	 * Work arrives as a Runnable, so it returns no value and cannot throw checked exceptions;
	 * results must leave through state the Runnable captures.
	 */
	public void performTransaction (Runnable runnable);

	public void updateCurrentUserNameAndEmailAndPhone(String name, String emailAddress, String phoneNumber);

	public void updateCurrentUserFromSync(WFUser wfUser);

	public void updateCurrentUserLastSignedEulaDate(Date lastSignedEulaDate);

	public List<WFInventoryItem> getInventoryItems();

	public WFInventoryItem getInventoryItemByItemKey(String itemKey);

	public void replaceCurrentUserInventory(List<WFInventoryItem> inventories);

	/**
	 * The game ID is passed alongside the list, and the getGameInventory overloads read the rows
	 * back by game ID, with or without a user ID.
	 */
	public void replaceGameInventory(List<WFGameInventoryItem> gameInventories, long gameId);
	
	public List<WFGameInventoryItem> getGameInventory(long gameId, long userId);

	public List<WFGameInventoryItem> getGameInventory(long gameId);

	public WFUserPreferences getUserPreferences();

	/**
	 * The entry's fields arrive as string key/value pairs, like the custom-data maps taken by the
	 * update methods.
	 */
	public void updateLeaderboardEntry(int type, Map<String, String> myEntry);
	
}
