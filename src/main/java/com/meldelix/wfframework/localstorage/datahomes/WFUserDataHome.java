/*
 * Maps WFUser objects to rows of the "users" table and back, building on the WFDatabaseDataHome
 * base, which supplies the cursor readers, converters, doUpdate and the database manager. Reads by
 * user id go through an in-memory map keyed by user id. Each partial update method first drops
 * that user's cached entry, then builds a column-to-string map of only the fields it was given and
 * passes it to doUpdate, so the next get reloads the row. Facebook queries count or flag users by
 * facebook_id, and upgradeTable adds or drops columns depending on the stored schema version. Two
 * helpers turn a pending-gift count map into an "x"-separated string and back.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFUserDataHome extends WFDatabaseDataHome<WFUser> {

	public static final String COLUMN_GAME_CREATION_TYPE = "game_creation_type";
	public static final String COLUMN_USER_AVATAR_ID = "avatar_id";

	/**
	 * Cache of loaded users keyed by user id, locked by synchronizing on the map itself. The write
	 * paths in this class remove the affected entry or clear the whole map, so a later get reads
	 * the updated row from the table.
	 */
	private Map<Long, WFUser> mUserCache = new HashMap<Long, WFUser>();

	@Override
	public void createTable() {
		// Every column name created here must match the names read in loadFromCursor and written
		// in getContentValues. A column added here also needs an addColumn step in upgradeTable so
		// that existing databases gain it. Only user_id is created with the final flag set to
		// true.
		getDbManager().createTable("users");
		getDbManager().addColumn("user_id", "users", 7, true);
		getDbManager().addColumn("email_address", "users", 5, false);
		getDbManager().addColumn("name", "users", 5, false);
		getDbManager().addColumn("phone_number", "users", 5, false);
		getDbManager().addColumn("created_at", "users", 4, false);
		getDbManager().addColumn("last_signed_eula_date", "users", 4, false);
		getDbManager().addColumn("encoded_authentication", "users", 5, false);
		getDbManager().addColumn("custom_data", "users", 5, false);
		getDbManager().addColumn("user_xp", "users", 7, false);
		getDbManager().addColumn("user_level", "users", 7, false);
		getDbManager().addColumn("user_coin", "users", 7, false);
		getDbManager().addColumn("extended_user_data", "users", 5, false);
		getDbManager().addColumn("recent_opponents", "users", 5, false);
		getDbManager().addColumn("last_sync_game_date", "users", 4, false);
		getDbManager().addColumn("last_sync_chat_message_id", "users", 7, false);
		getDbManager().addColumn("last_sync_move_id", "users", 7, false);
		getDbManager().addColumn("last_game_active_date", "users", 4, false);
		getDbManager().addColumn("facebook_id", "users", 7, false);
		getDbManager().addColumn("facebook_feed", "users", 5, false);
		getDbManager().addColumn("facebook_invite_feed", "users", 5, false);
		getDbManager().addColumn("facebook_name", "users", 5, false);
		getDbManager().addColumn("facebook_is_new", "users", 2, false);
		getDbManager().addColumn("twitter_invite_text", "users", 5, false);
		getDbManager().addColumn("twitter_invite_brag", "users", 5, false);
		getDbManager().addColumn("twitter_brag_text", "users", 5, false);
		getDbManager().addColumn("twitter_brag_link", "users", 5, false);
		getDbManager().addColumn("custom_server_dialog", "users", 5, false);
		getDbManager().addColumn("word_game_active_game_count", "users", 1, false);
		getDbManager().addColumn("dapui_session_token", "users", 5, false);
	}

	@Override
	protected WFUser loadFromCursor(Cursor cursor) {
		// Reads each column by name instead of by position, so the order of the columns in
		// getColumns does not matter here. stringToMap reverses the mapToString encoding that
		// getContentValues uses for the three map columns.
		int pk = getInt(cursor, "pk");
		long userId = getLong(cursor, "user_id");
		String emailAddress = getString(cursor, "email_address");
		String name = getString(cursor, "name");
		String phoneNumber = getString(cursor, "phone_number");
		Date createdDate = getDate(cursor, "created_at");
		String encodedAuthentication = getString(cursor, "encoded_authentication");
		Date lastSignedEulaDate = getDate(cursor, "last_signed_eula_date");
		long userXp = getLong(cursor, "user_xp");
		long userLevel = getLong(cursor, "user_level");
		long userCoin = getLong(cursor, "user_coin");
		Map<String, String> extendedUserData = stringToMap(getString(cursor, "extended_user_data"));
		Map<String, String> recentOpponents = stringToMap(getString(cursor, "recent_opponents"));
		Date lastSyncGameDate = getDate(cursor, "last_sync_game_date");
		long lastSyncChatMessageId = getLong(cursor, "last_sync_chat_message_id");
		long lastSyncMoveId = getLong(cursor, "last_sync_move_id");
		Date lastGameActiveDate = getDate(cursor, "last_game_active_date");

		long facebookId = getLong(cursor, "facebook_id");
		String facebookName = getString(cursor, "facebook_name");
		String facebookFeed = getString(cursor, "facebook_feed");
		String facebookInviteFeed = getString(cursor, "facebook_invite_feed");
		boolean facebookIsNew = getBool(cursor, "facebook_is_new");

		String twitterInviteText = getString(cursor, "twitter_invite_text");
		// The twitter_invite_brag column holds the invite link; getContentValues writes
		// getTwitterInviteLink into the same column, so both sides must be changed together.
		String twitterInviteLink = getString(cursor, "twitter_invite_brag");
		String twitterBragText = getString(cursor, "twitter_brag_text");
		String twitterBragLink = getString(cursor, "twitter_brag_link");

		Map<String, String> customData = stringToMap(getString(cursor, "custom_data"));

		String serializedServerDialog = getString(cursor, "custom_server_dialog");
		int activeGameCount = getInt(cursor, "word_game_active_game_count");
		String dapiSessionToken = getString(cursor, "dapui_session_token");

		// The WFUser constructor takes its arguments by position, so this order must follow the
		// constructor's parameter list exactly; swapping two values of the same type would still
		// compile.
		return new WFUser(pk, userId, emailAddress, name, phoneNumber, encodedAuthentication, createdDate, lastSignedEulaDate, userXp, userLevel, userCoin, extendedUserData, recentOpponents, lastSyncGameDate, lastSyncChatMessageId, lastSyncMoveId, lastGameActiveDate, facebookId, facebookName, facebookFeed, facebookInviteFeed, facebookIsNew, twitterInviteText, twitterInviteLink, twitterBragText, twitterBragLink, customData, serializedServerDialog, activeGameCount, dapiSessionToken);
	}

	@Override
	protected ContentValues getContentValues(WFUser userData) {
		ContentValues cv = new ContentValues();

		cv.put("user_id", userData.getUserId());
		// safeString is applied only to email, name and phone; the other string fields are put
		// exactly as the model returns them.
		cv.put("email_address", safeString(userData.getEmailAddress()));
		cv.put("name", safeString(userData.getName()));
		cv.put("phone_number", safeString(userData.getPhoneNumber()));
		cv.put("created_at", dateToString(userData.getCreatedAt()));
		cv.put("encoded_authentication", userData.getEncodedAuthentication());
		cv.put("last_signed_eula_date", dateToString(userData.getLastSignedEulaDate()));
		cv.put("user_xp", userData.getXp());
		cv.put("user_level", userData.getLevel());
		cv.put("user_coin", userData.getCoin());
		cv.put("extended_user_data", mapToString(userData.getExtendedData()));
		cv.put("recent_opponents", mapToString(userData.getRecentOpponents()));
		cv.put("last_sync_game_date", dateToString(userData.getLastSyncGameDate()));
		cv.put("last_sync_chat_message_id", userData.getLastSyncChatMessageId());
		cv.put("last_sync_move_id", userData.getLastSyncMoveId());
		cv.put("last_game_active_date", dateToString(userData.getLastGameActiveDate()));

		cv.put("facebook_id", userData.getFacebookId());
		// When the Facebook name is null, the key is left out of the values entirely rather than
		// being written as null.
		if(userData.getFacebookName() != null)
			cv.put("facebook_name", userData.getFacebookName());
		cv.put("facebook_feed", userData.getFacebookShareFeed());
		cv.put("facebook_invite_feed", userData.getFacebookInviteFeed());
		cv.put("facebook_is_new", userData.getFacebookIsNew());

		cv.put("twitter_invite_text", userData.getTwitterInviteText());
		cv.put("twitter_invite_brag", userData.getTwitterInviteLink());
		cv.put("twitter_brag_text", userData.getTwitterBragText());
		cv.put("twitter_brag_link", userData.getTwitterBragLink());

		// Same as facebook_name: a null custom data map leaves the custom_data key out of the
		// values.
		if(userData.getCustomData() != null)
			cv.put("custom_data", mapToString(userData.getCustomData()));

		cv.put("custom_server_dialog", userData.getSerializedServerDialog());
		cv.put("word_game_active_game_count", userData.getNumActiveGames());
		cv.put("dapui_session_token", userData.getDapiSessionToken());

		return cv;
	}

	@Override
	protected String getTableName() {
		return "users";
	}

	@Override
	protected String[] getColumns() {
		return WFLocalStorageConstants.COLUMNS_USER_ALL;
	}

	@Override
	protected String getServerKeyColumnName() {
		return "user_id";
	}

	private void removeFromCache(long userId) {
		// containsKey autoboxes the primitive id to a Long, so the check matches the same key that
		// remove uses.
		synchronized(mUserCache) {
			if (mUserCache.containsKey(userId)) {
				mUserCache.remove(Long.valueOf(userId));
			}
		}
	}

	@Override
	public WFUser get(long userId) {
		WFUser user = null;
		synchronized(mUserCache) {
			if (mUserCache.containsKey(userId)) {
				user = mUserCache.get(userId);
				return user;
			}
		}
		user = super.get(userId);
		if (user != null) {
			synchronized(mUserCache) {
				mUserCache.put(userId, user);
			}
		}
		return user;
	}

	public WFUser getFromCache(long userId) {
		// Never reads the database; returns null for any user that get has not loaded since the
		// last invalidation.
		synchronized(mUserCache) {
			WFUser user = null;
			if (mUserCache.containsKey(userId)) {
				user = mUserCache.get(Long.valueOf(userId));
			}
			return user;
		}
	}

	public WFUser getByFacebookId(long facebookId) {
		// Bypasses the cache and does not fill it. When several rows share the id, only the first
		// row the cursor returns is loaded.
		Cursor cursor = getDbManager().getCursorWithWhereClause(getTableName(), getColumns(), "facebook_id = " + facebookId, null);
		WFUser user = null;
		if (cursor.moveToFirst()) {
			user = loadFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
		}
		return user;
	}

	public int getFacebookUserCount() {
		// Returns -1 when nobody is signed in, so callers can tell "no current user" apart from a
		// count of 0. Otherwise it counts rows that have a positive facebook_id, excluding the
		// current user's own row; a null cursor yields 0.
		int count = 0;

		// Get the current user.
		WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
		if (currentUser == null) {
			return -1;
		}

		Cursor cursor = getDbManager().getCursorWithWhereClause(getTableName(), new String[] {"user_id"}, "facebook_id > 0 AND user_id != ?", new String[] {String.valueOf(currentUser.getUserId())});
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	public int getFacebookNewUserCount() {
		// Like getFacebookUserCount, this returns -1 when there is no current user. It counts only
		// rows flagged as new whose facebook_id also appears in the current Facebook user's friend
		// list.
		int count = 0;

		// Get the current user.
		WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
		if (currentUser == null) {
			return -1;
		}

		// Count the new Facebook users who are friends of the current Facebook user.
		Cursor cursor = getDbManager().getCursorWithWhereClause(getTableName(), new String[] {"facebook_id"}, "facebook_id > 0 AND user_id != ? AND facebook_is_new = 1", new String[] {String.valueOf(currentUser.getUserId())});
		if (cursor == null) {
			return count;
		}
		
		FacebookUser currentFbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			// Column 0 is facebook_id, the only column selected. With no current Facebook user,
			// every lookup yields null, so the method returns 0 even when flagged rows exist.
			FacebookFriend friend = (currentFbUser != null) ? currentFbUser.getFacebookFriendById(cursor.getLong(0)) : null;

			if (friend != null) {
				count++;
			}
		}

		cursor.close();

		return count;
	}

	public void setUsersFacebookNew(List<Long> facebookIdsToMark, boolean isNew) {
		// An empty list returns before the cache is cleared or any SQL is run.
		if (facebookIdsToMark.size() == 0) {
			return;
		}

		// Clear the cache
		synchronized(mUserCache) {
			// Rows are matched by facebook_id, not by the user-id keys of the cache, so the whole
			// cache is dropped instead of single entries.
			mUserCache.clear();
		}

		// Builds the statement as text. For example, ids [11, 22] with isNew true give "UPDATE
		// users SET facebook_is_new = 1 WHERE facebook_id IN (11,22)".
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(getTableName()).append(" SET ");
		sql.append("facebook_is_new").append(" = ").append(isNew ? "1" : "0");
		sql.append(" WHERE ").append("facebook_id");
		sql.append(" IN (");
		boolean first = true;
		for (Long facebookIdToMark : facebookIdsToMark) {
			if (!first) {
				sql.append(",");
			}
			sql.append(facebookIdToMark);
			first = false;
		}
		sql.append(")");

		getDbManager().executeSqlStatement(sql.toString());
	}

	public void updateUserData(long userId, long xp, long level, long coin, Map<String, String> extendedUserData, Map<String, String> recentOpponents) {
		// A value of -1 for xp, level or coin, or a null map, leaves that column unchanged. For
		// example, xp 500 with level and coin -1 and both maps null updates only user_xp to "500".
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();

		if (xp != -1) {
			map.put("user_xp", String.valueOf(xp));
		}

		if (level != -1) {
			map.put("user_level", String.valueOf(level));
		}

		if (coin != -1) {
			map.put("user_coin", String.valueOf(coin));
		}

		if (extendedUserData != null) {
			map.put("extended_user_data", mapToString(extendedUserData));
		}

		if (recentOpponents != null) {
			map.put("recent_opponents", mapToString(recentOpponents));
		}

		doUpdate(map, userId);
	}

	public void updateRefreshState(long userId, Date lastSyncGameDate, long lastSyncChatMessageId, long lastSyncMoveId) {
		updateRefreshState(userId, lastSyncGameDate, lastSyncChatMessageId, lastSyncMoveId, false);
	}

	/**
	 * Passes forceUpdate, so all three columns are written even though the values are the null/-1
	 * sentinels that updateRefreshState would normally skip.
	 */
	public void resetRefreshState(long userId) {
		updateRefreshState(userId, null, -1, -1, true);
	}

	private void updateRefreshState(long userId, Date lastSyncGameDate, long lastSyncChatMessageId, long lastSyncMoveId, boolean forceUpdate) {
		// Without forceUpdate, a null date or a -1 id means "keep the stored value". With
		// forceUpdate, the null date is passed through dateToString and the -1 ids are stored as
		// "-1".
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();

		if (lastSyncGameDate != null || forceUpdate) {
			map.put("last_sync_game_date", dateToString(lastSyncGameDate));
		}

		if (lastSyncChatMessageId != -1 || forceUpdate) {
			map.put("last_sync_chat_message_id", String.valueOf(lastSyncChatMessageId));
		}

		if (lastSyncMoveId != -1 || forceUpdate) {
			map.put("last_sync_move_id", String.valueOf(lastSyncMoveId));
		}

		doUpdate(map, userId);
	}

	public void updateLastSignedEulaDate(long userId, Date date) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (date != null) {
			map.put("last_signed_eula_date", dateToString(date));
		}
		doUpdate(map, userId);
	}

	public void updateUserNameAndEmailAndPhoneNumber(long userId, String name, String email, String phoneNumber) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (name != null) {
			map.put("name", name);
		}
		if (email != null) {
			map.put("email_address", email);
		}
		if (phoneNumber != null) {
			map.put("phone_number", phoneNumber);
		}
		doUpdate(map, userId);
	}

	public void updateUserFacebookName(long userId, String fbName) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (fbName != null) {
			map.put("facebook_name", fbName);
		}
		doUpdate(map, userId);
	}


	public void updateUserFacebookInfo(long userId, long facebookId, String currentInviteFeed, String currentFeed) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		// A facebookId of 0 is treated as "not given" and leaves facebook_id unchanged.
		if (facebookId != 0) {
			map.put("facebook_id", Long.toString(facebookId));
		}
		if (currentInviteFeed != null) {
			map.put("facebook_invite_feed", currentInviteFeed);
		}
		if (currentFeed != null) {
			map.put("facebook_feed", currentFeed);
		}
		doUpdate(map, userId);
	}

	public void updateUserFromSync(long userId, WFUser user) {
		// Copies only the non-null server fields, so a sync that omits a field keeps the stored
		// value. facebook_is_new is the exception: it is written on every call.
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (user.getName() != null) {
			map.put("name", user.getName());
		}
		if (user.getEmailAddress() != null) {
			map.put("email_address", user.getEmailAddress());
		}
		if (user.getPhoneNumber() != null) {
			map.put("phone_number", user.getPhoneNumber());
		}
		if (user.getLastGameActiveDate() != null) {
			map.put("last_game_active_date", dateToString(user.getLastGameActiveDate()));
		}
		if (user.getFacebookId() != 0) {
			map.put("facebook_id", String.valueOf(user.getFacebookId()));
		}
		if (user.getFacebookShareFeed() != null) {
			map.put("facebook_feed", user.getFacebookShareFeed());
		}
		if (user.getFacebookInviteFeed() != null) {
			map.put("facebook_invite_feed", user.getFacebookInviteFeed());
		}
		if (user.getEncodedAuthentication() != null) {
			map.put("encoded_authentication", user.getEncodedAuthentication());
		}
		map.put("facebook_is_new", user.getFacebookIsNew() ? "1" : "0");

		if (user.getSerializedServerDialog() != null) {
			map.put("custom_server_dialog", user.getSerializedServerDialog());
			// Receiving a server dialog also sets the "CustomDialog" config flag to true; a null
			// dialog leaves the flag as it was.
			Toybox.getConfigManager().setBoolean("CustomDialog", true);
		}

		// -1 means the sync carried no active game count.
		if(user.getNumActiveGames() != -1) {
			map.put("word_game_active_game_count", Integer.toString(user.getNumActiveGames()));
		}

		doUpdate(map, userId);
	}

	public void updateCustomData(long userId, Map<String, String> customData) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (customData != null) {
			map.put("custom_data", mapToString(customData));
		}
		doUpdate(map, userId);
	}

	public void updateUserEncodedAuthentication(long userId, String encodedAuthentication) {
		removeFromCache(userId);
		Map<String, String> map = new HashMap<String, String>();
		if (encodedAuthentication != null) {
			map.put("encoded_authentication", encodedAuthentication);
		}
		doUpdate(map, userId);
	}

	@Override
	public void deleteAll() {
		// The table rows are removed first, then the cache is emptied, so no cached user outlives
		// its row.
		super.deleteAll();
		mUserCache.clear();
	}

	@Override
	public void delete(int pk) {
		super.delete(pk);
		// delete(pk) has only the row key, so the cache is scanned for the entry whose user has
		// that pk; at most one entry is removed. The loop is guarded by the cache lock used
		// elsewhere.
		synchronized(mUserCache) {
			for (Map.Entry<Long, WFUser> entry : mUserCache.entrySet()) {
				if (entry.getValue().getPrimaryKey() == pk) {
					mUserCache.remove(entry.getKey());
					break;
				}
			}
		}
	}

	@Override
	public void delete(long modelObjectId) {
		super.delete(modelObjectId);
		// The cache is keyed by the same long id, so a direct remove is enough here, unlike in
		// delete(int pk).
		mUserCache.remove(Long.valueOf(modelObjectId));
	}

	@Override
	public void dropTable() {
		super.dropTable();
		mUserCache.clear();
	}

	@Override
	public void upgradeTable(int oldVersion, int newVersion) {
		// Each block runs when the stored version is below its threshold, and the blocks build on
		// one another. For example, upgrading from version 110 runs all six blocks in order, while
		// upgrading from 150 runs only the last two.
		super.upgradeTable(oldVersion, newVersion);

		if (oldVersion < 120) {
			getDbManager().addColumn("custom_data", "users", 5, false);

			getDbManager().dropColumn(COLUMN_USER_AVATAR_ID, "users");
		}

		if (oldVersion < 130) {
			getDbManager().addColumn("twitter_invite_text", "users", 5, false);
			getDbManager().addColumn("twitter_invite_brag", "users", 5, false);
			getDbManager().addColumn("twitter_brag_text", "users", 5, false);
			getDbManager().addColumn("twitter_brag_link", "users", 5, false);
		}

		if (oldVersion < 140) {
			getDbManager().addColumn("custom_server_dialog", "users", 5, false);
			getDbManager().addColumn("word_game_active_game_count", "users", 1, false);

			// This drop targets the "games" table, not "users".
			getDbManager().dropColumn(COLUMN_GAME_CREATION_TYPE, "games");
		}

		if (oldVersion < 150) {
			getDbManager().addColumn("extended_user_data", getTableName(), 5, false);
		}

		if (oldVersion < 153) {
			getDbManager().addColumn("recent_opponents", getTableName(), 5, false);
		}

		if (oldVersion < 190) {
			getDbManager().addColumn("dapui_session_token", getTableName(), 5, false);
		}
	}

	public Map<String, String> parsePendingGiftsNumMapFromString(String pendingGiftsNumString) {
		// Returns null, not an empty map, for null or empty input.
		if (pendingGiftsNumString == null || pendingGiftsNumString.length() == 0) {
			return null;
		}

		// Format is key x value x key x value ...
		String pendingGiftsNumSplit[] = pendingGiftsNumString.split("x");
		Map<String, String> ret = new HashMap<String, String>();
		// Reads tokens in key/value pairs. For example, "3x1x9x4" gives {"3":"1", "9":"4"}, while
		// "3x1x9" drops the unpaired trailing "9". Keys and values must not contain "x", since
		// split would break them apart.
		for (int i = 0; i < pendingGiftsNumSplit.length; i+=2) {
			if (pendingGiftsNumSplit.length > i+1) {
				ret.put(new StringBuffer(pendingGiftsNumSplit[i]).toString(), new StringBuffer(pendingGiftsNumSplit[i+1]).toString());
			}
		}
		return ret;
	}

	public String serializePendingGiftsNumMapToString(Map<String, String> pendingGiftsMap) {
		// The inverse of parsePendingGiftsNumMapFromString: a null or empty map gives null, and
		// {"3":"1"} gives "3x1". Pair order follows the map's iteration order.
		if (pendingGiftsMap == null || pendingGiftsMap.size() == 0) {
			return null;
		}

		StringBuilder serializeBuf = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : pendingGiftsMap.entrySet()) {
			if (!first) {
				serializeBuf.append("x");
			}
			serializeBuf.append(entry.getKey()).append("x");
			serializeBuf.append(entry.getValue());

			first = false;
		}
		return serializeBuf.toString();
	}
}
