/*
 * Holds the SQL table and column names for the local store: users, games, chat messages, moves,
 * transient key/value data, inventory, per-game inventory and a leaderboard. Each table also gets
 * an array listing its column names, in the order the single constants are declared. Fields of an
 * interface are implicitly public static final, so any class can read them by qualified name, or
 * implement the interface to use them unqualified.
 */
package com.meldelix.wfframework.localstorage;

public interface WFLocalStorageConstants {
	
	public String TABLE_USER = "users";
	/**
	 * The primary key column is named pk in every table here, and created_at, custom_data, game_id
	 * and user_id also repeat across tables, so a query joining two of these tables must qualify
	 * such names with the table name or SQLite rejects them as ambiguous.
	 */
	public String COLUMN_USER_PRIMARY_KEY = "pk";
	public String COLUMN_USER_USER_ID = "user_id";
	public String COLUMN_USER_NAME = "name";
	public String COLUMN_USER_EMAIL_ADDRESS = "email_address";
	public String COLUMN_USER_PHONE_NUMBER = "phone_number";
	public String COLUMN_USER_CREATED_AT = "created_at";
	public String COLUMN_USER_LAST_SIGNED_EULA_DATE = "last_signed_eula_date";
	public String COLUMN_USER_ENCODED_AUTHENTICATION = "encoded_authentication";
	public String COLUMN_USER_CUSTOM_DATA = "custom_data";
	public String COLUMN_USER_XP = "user_xp";
	public String COLUMN_USER_LEVEL = "user_level";
	public String COLUMN_USER_COIN = "user_coin";
	public String COLUMN_USER_EXTENDED_USER_DATA = "extended_user_data";
	public String COLUMN_USER_RECENT_OPPONENTS = "recent_opponents";
	public String COLUMN_USER_LAST_SYNC_GAME_DATE = "last_sync_game_date";
	public String COLUMN_USER_LAST_SYNC_CHAT_MESSAGE_ID = "last_sync_chat_message_id";
	public String COLUMN_USER_LAST_SYNC_MOVE_ID = "last_sync_move_id";
	public String COLUMN_USER_LAST_GAME_ACTIVE_DATE = "last_game_active_date";
	public String COLUMN_USER_FACEBOOK_ID = "facebook_id";
	public String COLUMN_USER_FACEBOOK_NAME = "facebook_name";
	public String COLUMN_USER_FACEBOOK_SHARE_FEED = "facebook_feed";
	public String COLUMN_USER_FACEBOOK_INVITE_FEED = "facebook_invite_feed";
	public String COLUMN_USER_FACEBOOK_IS_NEW = "facebook_is_new";
	public String COLUMN_USER_TWITTER_INVITE_TEXT = "twitter_invite_text";
	public String COLUMN_USER_TWITTER_INVITE_LINK = "twitter_invite_brag";
	public String COLUMN_USER_TWITTER_BRAG_TEXT = "twitter_brag_text";
	public String COLUMN_USER_TWITTER_BRAG_LINK = "twitter_brag_link";
	public String COLUMN_USER_CUSTOM_SERVER_DIALOG = "custom_server_dialog";
	public String COLUMN_USER_ACTIVE_GAME_COUNT = "word_game_active_game_count";
	public String COLUMN_USER_DAPI_SESSION_TOKEN = "dapui_session_token";
	
	public String TABLE_GAME = "games";
	public String COLUMN_GAME_PRIMARY_KEY = "pk";
	public String COLUMN_GAME_GAME_ID = "game_id";
	public String COLUMN_GAME_OPPONENT_ID = "opponent_id";
	public String COLUMN_GAME_CREATED_BY_USER_ID = "created_by_user_id";
	public String COLUMN_GAME_CREATED_AT = "created_at";
	public String COLUMN_GAME_UPDATED_AT = "updated_at";
	public String COLUMN_GAME_DISPLAY_STATE = "display_state";
	public String COLUMN_GAME_NUM_NUDGES_SENT_SINCE_LAST_DISPLAY_STATE_CHANGE = "num_nudges_sent_since_last_display_state_change";
	public String COLUMN_GAME_CURRENT_DISPLAY_STATE_VIEWED = "current_display_state_viewed";
	public String COLUMN_GAME_OPPONENT_NAME = "opponent_name";
	public String COLUMN_GAME_WAS_MATCH_MAKING = "was_match_making";
	public String COLUMN_GAME_RANDOM_SEED = "random_seed";
	public String COLUMN_GAME_UNREAD_MESSAGES = "unread_message_count";
	public String COLUMN_GAME_DISPLAY_STRING = "display_string";
	public String COLUMN_GAME_ACCEPTED_INVITE = "accepted_invite";
	public String COLUMN_GAME_GAME_DATA = "game_data";
	public String COLUMN_GAME_CUSTOM_DATA = "custom_data";
	public String COLUMN_GAME_UNVIEWED_NUDGE = "unviewed_nudge";
	
	public String TABLE_CHAT_MESSAGE = "chat_messages";
	public String COLUMN_CHAT_MESSAGE_PRIMARY_KEY = "pk";
	public String COLUMN_CHAT_MESSAGE_CHAT_MESSAGE_ID = "chat_message_id";
	public String COLUMN_CHAT_MESSAGE_MESSAGE = "message";
	public String COLUMN_CHAT_MESSAGE_CODE = "code";
	public String COLUMN_CHAT_MESSAGE_CREATED_AT = "created_at";
	public String COLUMN_CHAT_MESSAGE_USER_ID = "user_id";
	public String COLUMN_CHAT_MESSAGE_GAME_ID = "game_id";
	
	public String TABLE_MOVE = "moves";
	public String COLUMN_MOVE_PRIMARY_KEY = "pk";
	public String COLUMN_MOVE_MOVE_ID = "move_id";
	public String COLUMN_MOVE_X1 = "x1";
	public String COLUMN_MOVE_X2 = "x2";
	public String COLUMN_MOVE_Y1 = "y1";
	public String COLUMN_MOVE_Y2 = "y2";
	public String COLUMN_MOVE_PROMOTED = "promoted";
	public String COLUMN_MOVE_GAME_ID = "game_id";
	public String COLUMN_MOVE_CREATED_AT = "createdAt";
	public String COLUMN_MOVE_USER_ID = "user_id";
	public String COLUMN_MOVE_MOVE_INDEX = "move_index";
	public String COLUMN_MOVE_TEXT = "move_text";
	public String COLUMN_MOVE_BOARD_CHECKSUM = "board_checksum";
	public String COLUMN_MOVE_CUSTOM_PROPERTIES = "custom_properties";
	
	public String TABLE_TRANSIENTDATA = "transientdata";
	public String COLUMN_TRANSIENTDATA_PRIMARY_KEY = "pk";
	public String COLUMN_TRANSIENTDATA_KEY = "key";
	public String COLUMN_TRANSIENTDATA_VALUE = "value";

	public String TABLE_INVENTORY = "inventory";
	public String COLUMN_INVENTORY_PRIMARY_KEY = "pk";
	public String COLUMN_INVENTORY_INVENTORY_KEY = "inventory_key";
	public String COLUMN_INVENTORY_COUNT = "count";
	
	/**
	 * Only three columns are declared for inventory; the game_inventory table reuses
	 * COLUMN_INVENTORY_PRIMARY_KEY and COLUMN_INVENTORY_INVENTORY_KEY and adds the four names
	 * below.
	 */
	public String TABLE_GAME_INVENTORY = "game_inventory";
	/**
	 * These four carry the INVENTORY prefix but appear only in COLUMNS_GAME_INVENTORY_ALL, not in
	 * COLUMNS_INVENTORY_ALL.
	 */
	public String COLUMN_INVENTORY_GAME_ID = "game_id";
	public String COLUMN_INVENTORY_USER_ID = "user_id";
	public String COLUMN_INVENTORY_TYPE = "type";
	public String COLUMN_INVENTORY_PLATFORM = "platform";
	
	public String TABLE_LEADERBOARD = "leaderboard";
	public String COLUMN_LEADERBOARD_PRIMARY_KEY = "pk";
	public String COLUMN_LEADERBOARD_SERVER_KEY = "server_key";
	public String COLUMN_LEADERBOARD_LEADER_GWF_ID = "leader_gwf_id";
	public String COLUMN_LEADERBOARD_LEADER_FB_ID = "leader_fb_id";
	public String COLUMN_LEADERBOARD_OPPONENT_GWF_ID = "opponent_gwf_id";
	public String COLUMN_LEADERBOARD_OPPONENT_DISPLAY_NAME = "opponent_display_name";
	public String COLUMN_LEADERBOARD_CUSTOM_DATA = "custom_data";
	
	/**
	 * Lists all 30 user column constants in declaration order. final fixes only the array
	 * reference, so an element written through this field changes the list for every reader. If
	 * used as a query projection, cursor indexes follow this order: index 0 is pk, index 1
	 * user_id, index 29 dapui_session_token; inserting a name mid-array shifts every later index.
	 */
	public String[] COLUMNS_USER_ALL = new String[] {
		COLUMN_USER_PRIMARY_KEY,
		COLUMN_USER_USER_ID,
		COLUMN_USER_NAME,
		COLUMN_USER_EMAIL_ADDRESS,
		COLUMN_USER_PHONE_NUMBER,
		COLUMN_USER_CREATED_AT,
		COLUMN_USER_LAST_SIGNED_EULA_DATE,
		COLUMN_USER_ENCODED_AUTHENTICATION,
		COLUMN_USER_CUSTOM_DATA,
		COLUMN_USER_XP,
		COLUMN_USER_LEVEL,
		COLUMN_USER_COIN,
		COLUMN_USER_EXTENDED_USER_DATA,
		COLUMN_USER_RECENT_OPPONENTS,
		COLUMN_USER_LAST_SYNC_GAME_DATE,
		COLUMN_USER_LAST_SYNC_CHAT_MESSAGE_ID,
		COLUMN_USER_LAST_SYNC_MOVE_ID,
		COLUMN_USER_LAST_GAME_ACTIVE_DATE,
		COLUMN_USER_FACEBOOK_ID,
		COLUMN_USER_FACEBOOK_NAME,
		COLUMN_USER_FACEBOOK_SHARE_FEED,
		COLUMN_USER_FACEBOOK_INVITE_FEED,
		COLUMN_USER_FACEBOOK_IS_NEW,
		COLUMN_USER_TWITTER_INVITE_TEXT,
		COLUMN_USER_TWITTER_INVITE_LINK,
		COLUMN_USER_TWITTER_BRAG_TEXT,
		COLUMN_USER_TWITTER_BRAG_LINK,
		COLUMN_USER_CUSTOM_SERVER_DIALOG,
		COLUMN_USER_ACTIVE_GAME_COUNT,
		COLUMN_USER_DAPI_SESSION_TOKEN
	};

	/**
	 * Seven names, one per chat message constant; as a projection, created_at would sit at index
	 * 4.
	 */
	public String[] COLUMNS_CHAT_MESSAGE_ALL = new String[] {
		COLUMN_CHAT_MESSAGE_PRIMARY_KEY,
		COLUMN_CHAT_MESSAGE_CHAT_MESSAGE_ID,
		COLUMN_CHAT_MESSAGE_MESSAGE,
		COLUMN_CHAT_MESSAGE_CODE,
		COLUMN_CHAT_MESSAGE_CREATED_AT,
		COLUMN_CHAT_MESSAGE_USER_ID,
		COLUMN_CHAT_MESSAGE_GAME_ID
	};

	/**
	 * Fourteen move columns; the coordinates are listed as x1, x2, y1, y2, so x2 sits at index 3
	 * and y1 at index 4, not in declared x/y pairs.
	 */
	public String[] COLUMNS_MOVE_ALL = new String[] {
		COLUMN_MOVE_PRIMARY_KEY,
		COLUMN_MOVE_MOVE_ID,
		COLUMN_MOVE_X1,
		COLUMN_MOVE_X2,
		COLUMN_MOVE_Y1,
		COLUMN_MOVE_Y2,
		COLUMN_MOVE_PROMOTED,
		COLUMN_MOVE_GAME_ID,
		COLUMN_MOVE_CREATED_AT,
		COLUMN_MOVE_USER_ID,
		COLUMN_MOVE_MOVE_INDEX,
		COLUMN_MOVE_TEXT,
		COLUMN_MOVE_BOARD_CHECKSUM,
		COLUMN_MOVE_CUSTOM_PROPERTIES
	};
	
	/**
	 * Eighteen game columns, one per COLUMN_GAME_ constant; custom_data at index 16 has the same
	 * text as the user and leaderboard custom_data columns.
	 */
	public String[] COLUMNS_GAME_ALL = new String[] {
		COLUMN_GAME_PRIMARY_KEY,
		COLUMN_GAME_GAME_ID,
		COLUMN_GAME_OPPONENT_ID,
		COLUMN_GAME_CREATED_BY_USER_ID,
		COLUMN_GAME_CREATED_AT,
		COLUMN_GAME_UPDATED_AT,
		COLUMN_GAME_DISPLAY_STATE,
		COLUMN_GAME_NUM_NUDGES_SENT_SINCE_LAST_DISPLAY_STATE_CHANGE,
		COLUMN_GAME_CURRENT_DISPLAY_STATE_VIEWED,
		COLUMN_GAME_OPPONENT_NAME,
		COLUMN_GAME_WAS_MATCH_MAKING,
		COLUMN_GAME_RANDOM_SEED,
		COLUMN_GAME_UNREAD_MESSAGES,
		COLUMN_GAME_DISPLAY_STRING,
		COLUMN_GAME_ACCEPTED_INVITE,
		COLUMN_GAME_GAME_DATA,
		COLUMN_GAME_CUSTOM_DATA,
		COLUMN_GAME_UNVIEWED_NUDGE
	};
	
	public String[] COLUMNS_TRANSIENTDATA_ALL = new String[] {
		COLUMN_TRANSIENTDATA_PRIMARY_KEY,
		COLUMN_TRANSIENTDATA_KEY,
		COLUMN_TRANSIENTDATA_VALUE
	};
	
	/**
	 * Holds count but none of the game_id, user_id, type or platform names.
	 */
	public String[] COLUMNS_INVENTORY_ALL = new String[] {
		COLUMN_INVENTORY_PRIMARY_KEY,
		COLUMN_INVENTORY_INVENTORY_KEY,
		COLUMN_INVENTORY_COUNT
	};
	
	/**
	 * Shares its first two entries with COLUMNS_INVENTORY_ALL but replaces count with game_id,
	 * user_id, type and platform, so cursors built from the two arrays agree on inventory_key at
	 * index 1 and differ after it.
	 */
	public String[] COLUMNS_GAME_INVENTORY_ALL = new String[] {
		COLUMN_INVENTORY_PRIMARY_KEY,
		COLUMN_INVENTORY_INVENTORY_KEY,
		COLUMN_INVENTORY_GAME_ID,
		COLUMN_INVENTORY_USER_ID,
		COLUMN_INVENTORY_TYPE,
		COLUMN_INVENTORY_PLATFORM
	};
	
	/**
	 * Seven leaderboard names; custom_data at index 6 is the same text as the user and game
	 * custom_data columns, so joins must qualify it.
	 */
	public String[] COLUMNS_LEADERBOARD_ALL = new String[] {
		COLUMN_LEADERBOARD_PRIMARY_KEY,
		COLUMN_LEADERBOARD_SERVER_KEY,
		COLUMN_LEADERBOARD_LEADER_GWF_ID,
		COLUMN_LEADERBOARD_LEADER_FB_ID,
		COLUMN_LEADERBOARD_OPPONENT_GWF_ID,
		COLUMN_LEADERBOARD_OPPONENT_DISPLAY_NAME,
		COLUMN_LEADERBOARD_CUSTOM_DATA
	};
	
}
