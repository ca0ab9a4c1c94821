/*
 * Holds the element and field names used when reading and writing server data: users, games,
 * moves, chat messages, leaderboards, user data, coin products and packages, purchase results and
 * server-driven dialogs. As interface fields, every constant is implicitly public, static and
 * final, so an implementing class can use them unqualified. Several values recur under different
 * constants, such as id, created-at, user-id, gwf_id, message and product_name, so a key
 * identifies a field only within its own enclosing object. Some keys use hyphens and others
 * underscores, and changing any value changes the key that is read or written.
 */
package com.meldelix.wfframework.serialization;

public interface WFDefaultSerializerConstants {

	static final String ELEMENT_LOGIN_REQUEST = "login_request";

	/**
	 * The user keys come in a singular and a plural form, followed by the fields of a user record.
	 */
	static final String ELEMENT_USER = "user";
	static final String ELEMENT_USERS = "users";
	/**
	 * The value id is shared with the game, move and chat message id keys.
	 */
	static final String ELEMENT_USER_ID = "id";
	static final String ELEMENT_USER_NAME = "name";
	static final String ELEMENT_USER_LOGIN = "login";
	static final String ELEMENT_USER_PASSWORD = "password";
	static final String ELEMENT_USER_EMAIL = "email";
	/**
	 * Facebook id and name each have an underscore spelling and a hyphen spelling under separate
	 * constants. Changing one leaves the other unchanged.
	 */
	static final String ELEMENT_USER_FACEBOOK_ID = "fb_uid";
	static final String ELEMENT_USER_FACEBOOK_ID2 = "fb-uid";
	static final String ELEMENT_USER_FACEBOOK_NAME = "facebook_name";
	static final String ELEMENT_USER_FACEBOOK_NAME2 = "facebook-name";
	static final String ELEMENT_USER_EULA_ID = "eula_id";
	/**
	 * Both phone-number and created-at are hyphenated, unlike most other user keys.
	 */
	static final String ELEMENT_USER_PHONE_NUMBER = "phone-number";
	static final String ELEMENT_USER_DAPI_SESSION_TOKEN = "dapi_session_token";
	static final String ELEMENT_USER_CREATED_AT = "created-at";
	/**
	 * The three poll timers use underscores, while the merge notification timer below uses
	 * hyphens.
	 */
	static final String ELEMENT_USER_LONG_POLL_TIMER = "long_poll_timer";
	static final String ELEMENT_USER_SHORT_POLL_TIMER = "short_poll_timer";
	static final String ELEMENT_USER_BACKGROUND_POLL_TIMER = "background_poll_timer";
	static final String ELEMENT_USER_MERGE_NOTIFICATION_TIMER = "merge-locked-notification-timer";

	/**
	 * These hold feed ids and the Twitter brag and invite post text and links that come with the
	 * user.
	 */
	static final String ELEMENT_USER_FACEBOOK_FEED_ID = "facebook_feed_id";
	static final String ELEMENT_USER_FACEBOOK_INVITE_FEED_ID = "facebook_invite_feed_id";
	static final String ELEMENT_USER_TWITTER_BRAG_TEXT = "twitter_brag_post_text";
	static final String ELEMENT_USER_TWITTER_BRAG_LINK = "twitter_brag_post_link";
	static final String ELEMENT_USER_TWITTER_INVITE_TEXT = "twitter_invite_post_text";
	static final String ELEMENT_USER_TWITTER_INVITE_LINK = "twitter_invite_post_link";
	/**
	 * The game types, variants and features keys are plain names; nothing in them marks their
	 * value as a list or an object.
	 */
	static final String ELEMENT_USER_GAME_TYPES = "game_types";
	static final String ELEMENT_USER_VARIANTS = "variants";
	static final String ELEMENT_USER_FEATURES = "features";

	/**
	 * custom_dialog_json is a separate key from custom_dialog in ELEMENT_CUSTOM_SERVER_DIALOG.
	 */
	static final String ELEMENT_USER_CUSTOM_DIALOG = "custom_dialog_json";

	/**
	 * This is hyphenated, unlike the custom_dialog_json key just above it.
	 */
	static final String ELEMENT_USER_LOCAL_NOTIFICATION_JSON = "local-notification-json";

	/**
	 * The errors and error keys are the plural and singular forms for error entries.
	 */
	static final String ELEMENT_ERRORS = "errors";
	static final String ELEMENT_ERROR = "error";

	static final String ELEMENT_LOG = "log";

	/**
	 * Game keys are mostly hyphenated, except game_data, which uses an underscore.
	 */
	static final String ELEMENT_GAMES = "games";
	static final String ELEMENT_GAME = "game";
	static final String ELEMENT_GAME_ID = "id";
	static final String ELEMENT_GAME_CURRENT_MOVE_USER_ID = "current-move-user-id";
	static final String ELEMENT_GAME_CREATED_BY_USER_ID = "created-by-user-id";
	static final String ELEMENT_GAME_RANDOM_SEED = "random-seed";
	/**
	 * created-at is also used by the user, move and chat message keys.
	 */
	static final String ELEMENT_GAME_CREATED_AT = "created-at";
	static final String ELEMENT_GAME_IS_MATCHMAKING = "is-matchmaking";
	static final String ELEMENT_GAME_WAS_MATCHMAKING = "was-matchmaking";
	static final String ELEMENT_GAME_CURRENT_USER = "current-user";
	static final String ELEMENT_GAME_GAME_DATA = "game_data";

	/**
	 * ELEMENT_LEADERBOARD_GWF_ID and ELEMENT_LEADERBOARD_OPPONENT_GWF_ID both hold gwf_id, so only
	 * the enclosing object, such as opponent, tells them apart.
	 */
	static final String ELEMENT_LEADERBOARD_SERVER_KEY = "key";
	static final String ELEMENT_LEADERBOARD_GWF_ID = "gwf_id";
	static final String ELEMENT_LEADERBOARD_FACEBOOK_ID = "fb_id";
	static final String ELEMENT_LEADERBOARD_OPPONENT_BLOB = "opponent";
	static final String ELEMENT_LEADERBOARD_OPPONENT_GWF_ID = "gwf_id";
	/**
	 * The value name is the same as ELEMENT_USER_NAME.
	 */
	static final String ELEMENT_LEADERBOARD_OPPONENT_DISPLAY_NAME = "name";

	/**
	 * These use a NAME_ prefix instead of ELEMENT_ and name the entries of user data.
	 */
	static final String NAME_USER_DATA_COIN = "coin";
	static final String NAME_USER_DATA_XP = "xp";
	static final String NAME_USER_DATA_LEVEL = "level";
	static final String NAME_USER_DATA_RECENT_OPPONENTS = "recent_opponents";
	static final String NAME_USER_DATA_INVENTORY_ITEMS = "inventory_items";
	static final String NAME_USER_DATA_PURCHASED_ITEMS = "purchased_items";

	/**
	 * The move keys come in plural and singular forms, followed by the fields of a move.
	 */
	static final String ELEMENT_MOVES = "moves";
	static final String ELEMENT_MOVE = "move";
	/**
	 * X1/Y1 map to from-x/from-y and X2/Y2 to to-x/to-y, in the same order as the x1, y1, x2, y2
	 * parameters of WFSerializer.serializeMoveFields.
	 */
	static final String ELEMENT_MOVE_X1 = "from-x";
	static final String ELEMENT_MOVE_Y1 = "from-y";
	static final String ELEMENT_MOVE_X2 = "to-x";
	static final String ELEMENT_MOVE_Y2 = "to-y";
	static final String ELEMENT_MOVE_ID = "id";
	static final String ELEMENT_MOVE_GAME_ID = "game-id";
	static final String ELEMENT_MOVE_USER_ID = "user-id";
	static final String ELEMENT_MOVE_PROMOTED = "promoted";
	static final String ELEMENT_MOVE_TEXT = "text";
	static final String ELEMENT_MOVE_CREATED_AT = "created-at";
	/**
	 * The board checksum and move index keys are hyphenated, like the other move keys.
	 */
	static final String ELEMENT_MOVE_BOARD_CHECKSUM = "board-checksum";
	static final String ELEMENT_MOVE_MOVE_INDEX = "move-index";
	/**
	 * primary_key uses an underscore, unlike the hyphenated move keys above it.
	 */
	static final String ELEMENT_MOVE_PRIMARY_KEY = "primary_key";

	/**
	 * These keys describe a coin product package: its identity, contents, store placement and
	 * flags.
	 */
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_ID = "package_identifier";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_NAME = "package_name";

	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_PRODUCTS = "package_products";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_STORE_TAB = "store_tab";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_STORE_SUBTAB = "store_subtab";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_IS_NEW = "is_new";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_PURCHASED = "purchased";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_ONE_BUY = "one_buy";
	/**
	 * mtx_identifier uses the same mtx prefix as the mtx_transactions endpoint and the
	 * mtx_transaction body key.
	 */
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_MTXIDENTIFIER = "mtx_identifier";

	/**
	 * The sale keys pair a flag with an end time and a sale cost.
	 */
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_ON_SALE = "on_sale";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_ON_SALE_UNTIL = "on_sale_until";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_ON_SALE_COST = "on_sale_cost";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_USDCOST = "usd_cost";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_THUMBNAIL_IMAGE = "thumbnail_image";
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_PACKAGE_DESCRIPTION_IMAGE = "description_image";
	/**
	 * quantity is the same string the purchase verification body writes under mtx_transaction.
	 */
	static final String ELEMENT_PAYMENT_COIN_PRODUCT_SUMMARY_QUANTITY = "quantity";

	/**
	 * product_identifier is also the product key that the purchase verification command writes.
	 */
	static final String ELEMENT_PAYMENT_PRODUCT_ID = "product_identifier";
	/**
	 * ELEMENT_PAYMENT_PRODUCT_NAME and ELEMENT_PAYMENT_PRODUCT_PRODUCT_NAME hold the same value,
	 * product_name, so either reads the same field.
	 */
	static final String ELEMENT_PAYMENT_PRODUCT_NAME = "product_name";
	static final String ELEMENT_PAYMENT_PRODUCT_PRODUCT_NAME = "product_name";
	static final String ELEMENT_PAYMENT_PRODUCT_PRODUCT_TYPE = "product_type";
	static final String ELEMENT_PAYMENT_PRODUCT_MULTI_PLATFORM = "multi_platform";
	static final String ELEMENT_PAYMENT_PRODUCT_HIDDEN = "hidden";
	static final String ELEMENT_PAYMENT_PRODUCT_HOT = "hot";
	static final String ELEMENT_PAYMENT_PRODUCT_ONE_USE = "one_use";
	static final String ELEMENT_PAYMENT_PRODUCT_DESCRIPTION = "description";
	static final String ELEMENT_PAYMENT_PRODUCT_STORE_PRIORITY = "store_priority";
	static final String ELEMENT_PAYMENT_PRODUCT_COIN_COST = "coin_cost";
	static final String ELEMENT_PAYMENT_PRODUCT_EXPIRES_IN = "expires_in";
	/**
	 * The USD store price and the coin cost and coin MSRP are separate keys.
	 */
	static final String ELEMENT_PAYMENT_PRODUCT_STORE_PRICE_USD = "store_price_usd";
	static final String ELEMENT_PAYMENT_PRODUCT_COIN_MSRP = "coin_msrp";
	static final String ELEMENT_PAYMENT_PRODUCT_STORE_IMAGE_URL = "store_image_url";
	static final String ELEMENT_PAYMENT_PRODUCT_COIN_QUANTITY = "coin_quantity";
	static final String ELEMENT_PAYMENT_PRODUCT_SALE = "sale";
	static final String ELEMENT_PAYMENT_PRODUCT_INVENTORY_QUANTITY = "inventory_quantity";
	/**
	 * The availability window is given by available_start and available_end, while expires_at and
	 * expires_in are separate keys.
	 */
	static final String ELEMENT_PAYMENT_PRODUCT_AVAILABLE_START = "available_start";
	static final String ELEMENT_PAYMENT_PRODUCT_EXPIRES_AT = "expires_at";
	static final String ELEMENT_PAYMENT_PRODUCT_AVAILABLE_END = "available_end";
	static final String ELEMENT_PAYMENT_PRODUCT_UPDATED_DATE = "updated_at";

	/**
	 * These keys read the result of buying a coin product: the user, the transactable, the coin
	 * change and the resulting balance.
	 */
	static final String ELEMENT_BUY_COIN_PRODUCT_RESPONSE_USER_ID = "user_id";
	static final String ELEMENT_BUY_COIN_PRODUCT_RESPONSE_TRANSACTABLE = "transactable";
	static final String ELEMENT_BUY_COIN_PRODUCT_RESPONSE_COIN_ADJUSTMENT = "coin_adjustment";
	static final String ELEMENT_BUY_COIN_PRODUCT_RESPONSE_COIN_BALANCE = "coin_balance";

	/**
	 * sendkey is the key read by WFSerializer.parseSendkey's JSON argument.
	 */
	static final String ELEMENT_ANALYTICS_SENDKEY = "sendkey";

	/**
	 * Chat keys are hyphenated, and id, user-id, game-id and created-at repeat values from the
	 * move keys.
	 */
	static final String ELEMENT_CHAT_MESSAGES = "chat-messages";
	static final String ELEMENT_CHAT_MESSAGE = "chat-message";
	static final String ELEMENT_CHAT_MESSAGE_ID = "id";
	static final String ELEMENT_CHAT_MESSAGE_USER_ID = "user-id";
	static final String ELEMENT_CHAT_MESSAGE_GAME_ID = "game-id";
	static final String ELEMENT_CHAT_MESSAGE_CREATED_AT = "created-at";
	static final String ELEMENT_CHAT_MESSAGE_MESSAGE = "message";
	/**
	 * code is a separate key from message; WFSerializer.serializeChatMessageFields takes it as an
	 * int.
	 */
	static final String ELEMENT_CHAT_MESSAGE_CODE = "code";

	// Custom Server Driven Dialog
	static final String ELEMENT_CUSTOM_SERVER_DIALOG = "custom_dialog";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_TITLE = "title";
	/**
	 * The value message is the same as ELEMENT_CHAT_MESSAGE_MESSAGE, so only the enclosing object
	 * separates the two.
	 */
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_MESSAGE = "message";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_MESSAGE_TYPE = "message_type";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_PRIORITY = "priority";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_IMAGE = "image";
	/**
	 * The cell header key uses the value cell_header_text even though the constant's name ends in
	 * TITLE_TEXT.
	 */
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_CELL_HEADER_TITLE_TEXT = "cell_header_text";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_CELL_HEADER_DETAIL_TEXT = "cell_detail_text";

	// Custom Server Driven Dialog xpromo spec
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_XPROMO_ID = "xpromo_id";
	/**
	 * meta_data and the two URL keys below it belong to the xpromo part of a dialog.
	 */
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_XPROMO_META_DATA = "meta_data";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_XPROMO_DIALOG_IMAGE = "dialog_image_url";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_XPROMO_APP_URL = "app_url";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_XPROMO_INSTALL_URL = "install_url";

	// Custom Server Driven Dialog Buttons
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTONS = "buttons";
	/**
	 * These are per-button keys inside the buttons array of a dialog.
	 */
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTON_TEXT = "button_text";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTON_TYPE = "button_type";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTON_URL = "button_url";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTON_REMOVE_FROM_BAR = "remove_from_bar";
	static final String ELEMENT_CUSTOM_SERVER_DIALOG_BUTTON_REQUIRES_REMOVAL = "requires_removal";

	/**
	 * access_token uses the same underscore style as most payment and dialog keys.
	 */
	static final String ELEMENT_ACCESS_TOKEN = "access_token";

}
