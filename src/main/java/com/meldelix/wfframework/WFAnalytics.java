/*
 * Holds a flat set of fixed string labels with no methods. Interface fields are implicitly public,
 * static and final, so entries written with and without those modifiers behave the same. Their
 * literals are inlined into each class that uses them, and those classes must be recompiled after
 * a value changes. Plain entries are single lowercase tokens, while grouped ones such as
 * game_action or first_open join their levels with a colon and a space. Several constants share
 * one value, so a receiver sees only the string and never which constant produced it.
 */
package com.meldelix.wfframework;

public interface WFAnalytics {
    /**
     * The part of a name after ZT_ is only a guide to its value: ZT_TIME_LOAD below holds
     * "time_to_load", so code that compares strings must use the value and not the name.
     */
    String ZT_APP_STORE_CLICK = "app_store_click";
    String ZT_AUTO = "auto";
    String ZT_BACKGROUND = "background";
    String ZT_C2DM = "c2dm";
    String ZT_CANCEL = "cancel";
    String ZT_CHAT = "chat";
    String ZT_CLICK = "click";
    String ZT_CLICKED = "clicked";
    String ZT_CLIENT_PERFORMANCE_TRACKING = "client_performance_tracking";
    String ZT_CLOSE = "close";
    String ZT_CLOSED = "closed";
    String ZT_CREATE_GAME = "create_game";
    String ZT_DEVICE_LAUNCH = "device_launch";
    String ZT_DEVICE_SESSION = "device_session";
    String ZT_DIALOG = "dialog";
    /**
     * Holds the same "displayed" string as ZT_CLASS_DISPLAYED, so the two cannot be told apart
     * once sent.
     */
    String ZT_DISPLAYED = "displayed";
    String ZT_FAILED = "failed";
    String ZT_FEED = "feed";
    String ZT_FRIEND = "friend";
    String ZT_GAME = "game";
    String ZT_GAMES_OPENED = "games_opened";
    String ZT_GAME_ACTIONS = "game_actions";
    String ZT_GAME_CREATION = "game_creation";
    String ZT_GAME_LIST = "game_list";
    String ZT_GAME_LOAD = "game_load";
    String ZT_HELP = "help";
    String ZT_INVITE_USER = "invite_user";
    String ZT_MOVES_SENT = "moves_sent";
    String ZT_NATIVE_APP_CLICK = "native_app_click";
    String ZT_NOTIF = "notif";
    String ZT_NOT_FOUND = "not_found";
    String ZT_NUDGE = "nudge";
    /**
     * The value spells out "pass_and_play" instead of repeating the name.
     */
    String ZT_PASSNPLAY = "pass_and_play";
    String ZT_PLUS_BUTTON = "plus_button";
    String ZT_POLLING = "polling";
    String ZT_RANDOM = "random";
    String ZT_REQUEST = "request";
    String ZT_SEND_NUDGE = "send_nudge";
    String ZT_SERVER_PERFORMANCE_TRACKING = "server_performance_tracking";
    String ZT_SOUNDS = "sounds";
    String ZT_STORE = "store";
    String ZT_STORE_FTUE = "store_ftue";
    String ZT_SUCCEEDED = "succeeded";
    String ZT_TIME_LOAD = "time_to_load";
    String ZT_TIME_TO_RESPOND = "time_to_respond";
    String ZT_TWITTER = "twitter";
    String ZT_UNKNOWN = "unknown";
    String ZT_USER_NAME = "user_name";
    String ZT_VIBRATION = "vibration";
    String ZT_VIEW = "view";
    String ZT_VIEWED = "viewed";
    String ZT_XPROMO = "xpromo";
    String ZT_YES = "yes";

    String ZT_ACCOUNT_SETTINGS = "account_settings";
    String ZT_ACTIVE_GAMES = "active_games";

    String INSTALL_REFERRAL = "install_referral";

    String ZT_CHAT_SENT = "chat_sent";
    String ZT_OPEN_CHAT_SCREEN = "open_chat_screen";

    String ZT_SAVE = "save";
    String ZT_CHANGE = "change";
    String ZT_USER_LOGIN = "user_login";
    String ZT_COLD_START = "cold_start";
    String ZT_NON_APP_USER = "non_app_user";
    String ZT_OPEN = "open";

    // Turn game flow analytics
    String ZT_CHATTED = "chatted";

    /**
     * The value is just "suggested", which differs from ZT_SUGGESTED_FRIENDS's "suggested_friends"
     * by more than the final letter.
     */
    String ZT_SUGGESTED_FRIEND= "suggested";
    String ZT_GAMES_RESIGNED = "games_resigned";
    // end Turn flow analytics

    String KEY_DESCRIPTION = "Description";
    /**
     * KEY_ entries differ in value from ZT_ entries with similar names: KEY_NOTIF is
     * "notification" while ZT_NOTIF is "notif", and KEY_SOUNDS is the singular "sound" against
     * ZT_SOUNDS's "sounds".
     */
    String KEY_NOTIF = "notification";
    String KEY_VIBRATE = "vibrate";
    String KEY_SOUNDS = "sound";

    /**
     * The value is "create_a_game", a different string from ZT_CREATE_GAME's "create_game", so a
     * comparison between them never matches.
     */
    String ZT_CREATE_GAMES = "create_a_game";
    String ZT_INVITE_FRIENDS = "invite_friends";

    // Connection
    String CONNECTION_VIA_WIFI_PHONE_RES = "connection: via_wifi: phone_res";
    /**
     * The connection labels cover each pairing of wifi or data with phone or tablet, four in all,
     * in the form connection: network: size_res.
     */
    String CONNECTION_VIA_DATA_PHONE_RES = "connection: via_data: phone_res";

    String CONNECTION_VIA_WIFI_TABLET_RES = "connection: via_wifi: tablet_res";
    String CONNECTION_VIA_DATA_TABLET_RES = "connection: via_data: tablet_res";

    // First Open
    String FIRST_OPEN_APP_OPEN = "first_open: app_open";
    /**
     * First-open labels put the step after "first_open: ". The login outcomes add one more level
     * with no space after the colon, as in "first_open: login:success", so splitting on ": "
     * leaves "login:success" in one piece.
     */
    String FIRST_OPEN_USERNAME_IN_USE = "first_open: username_in_use";
    String FIRST_OPEN_USERNAME_IS_TOO_LONG = "first_open: username_is_too_long";
    String FIRST_OPEN_LOGO = "first_open: logo";
    String FIRST_OPEN_HELP = "first_open: help";
    String FIRST_OPEN_LOGIN = "first_open: login";
    String FIRST_OPEN_TROUBLE_LOGGING_IN = "first_open: trouble_loggin_in";
    String FIRST_OPEN_CREATE_ACCOUNT = "first_open: create_account";
    String FIRST_OPEN_LOGIN_SUCCESS = "first_open: login:success";
    String FIRST_OPEN_LOGIN_FAILURE = "first_open: login:failure";
    String FIRST_OPEN_TROUBLE_LOGGING_IN_THEN_SUCCESS = "first_open: trouble_loggin_in_then_success";
    String FIRST_OPEN_UNACTIVATED_ACCOUNT = "first_open: unactivated_account";

    // Game Action
    String GAME_ACTION_CREATE_GAME_REMATCH_NO = "game_action: create_game: rematch_no";
    /**
     * Game-action labels run from broad to narrow, one level after each ": ". For example,
     * "game_action: create_game: rematch_yes" splits into game_action, then create_game, then
     * rematch_yes.
     */
    String GAME_ACTION_CREATE_GAME_REMATCH_YES = "game_action: create_game: rematch_yes";
    String GAME_ACTION_CREATE_GAME_MANUAL_REMATCH_YES = "game_action: create_game: manual_rematch_yes";
    String GAME_ACTION_CREATE_GAME_MANUAL_REMATCH_NO = "game_action: create_game: manual_rematch_no";
    /**
     * The last level here holds a space, "contact list", so splitting on spaces alone would break
     * it apart; split on ": " to recover the levels.
     */
    String GAME_ACTION_CREATE_GAME_CONTACT_LIST = "game_action: create_game: contact list";
    String GAME_ACTION_SUBMIT_MOVE_SUCCESS  ="game_action: submit_move: success";
    String GAME_ACTION_SUBMIT_MOVE_PASS  ="game_action: submit_move: pass";
    String GAME_ACTION_SUBMIT_MOVE_INVALID_PLACEMENT  ="game_action: submit_move: invalid_placement";
    String GAME_ACTION_SUBMIT_MOVE_INVALID_WORD  ="game_action: submit_move: invalid_word";
    String GAME_ACTION_SUBMIT_MOVE_SWAP  ="game_action: submit_move: swap";
    String GAME_ACTION_SUBMIT_MOVE_USER_EXIT  ="game_action: submit_move: user_exit";

    String GAME_ACTION_GAME_LIST_HELP  ="game_action: game_list: help";
    String GAME_ACTION_GAME_LIST_PLUS_ICON  ="game_action: game_list: plus_icon";
    String GAME_ACTION_GAME_LIST_CREATE_GAME_BUTTON  ="game_action: game_list: create_game_button";
    /**
     * These labels run four levels deep, with open_game between game_list and the detail.
     */
    String GAME_ACTION_GAME_LIST_OPEN_GAME_NO_MOVE_MADE  ="game_action: game_list: open_game: no_move_made";
    String GAME_ACTION_GAME_LIST_OPEN_GAME_GAME_PLANNING  ="game_action: game_list: open_game: game_planning";

    String GAME_ACTION_OLD_GAMES_VIEWED  ="game_action: old_games: viewed";
    String GAME_ACTION_OLD_GAMES_DELETED  ="game_action: old_games: deleted";

    String GAME_ACTION_TAPPED_TICKER  ="game_action: tapped_ticker";
    String GAME_ACTION_TAPPED_NEWS  ="game_action: tapped_news";
    String GAME_ACTION_TAPPED_LOGO  ="game_action: tapped_logo";

    /**
     * The value keeps a capital S in "account_Settings", and string matching is case-sensitive.
     */
    String GAME_ACTION_ACCOUNT_SETTINGS_BUTTON_PRESSED  ="game_action: account_Settings: button_pressed";

    String GAME_ACTION_GAME_ENDED_RESIGN_BUTTON_NO  ="game_action: game_ended: resign_button: no";
    String GAME_ACTION_GAME_ENDED_RESIGN_BUTTON_YES  ="game_action: game_ended: resign_button: yes";

    String GAME_ACTION_SEND_CHAT="game_action: send_chat";

    String GAME_ACTION_CREATE_GAME_PNP  ="game_action: create_game: pnp";
    String GAME_ACTION_CREATE_GAME_RANDOM  ="game_action: create_game: random";
    /**
     * Like the contact list entry, these end in words joined by a space ("suggested friend", "user
     * name"), not an underscore.
     */
    String GAME_ACTION_CREATE_GAME_SUGGESTED_FRIEND  ="game_action: create_game: suggested friend";
    String GAME_ACTION_CREATE_GAME_USER_NAME  ="game_action: create_game: user name";

    String GAME_ACTION_NEW_GAME_REQUEST_RESPONSE_ACCEPT = "game_action: new_game_request: response: accept";
    String GAME_ACTION_NEW_GAME_REQUEST_RESPONSE_DENY = "game_action: new_game_request: response: deny";


    /**
     * These new-user entries carry a level that itself has spaces, "new user first game action",
     * before the final choice.
     */
    String GAME_ACTION_CREATE_GAME_NEW_USER_FIRST_GAME_ACTION_CONTACT_LIST  ="game_action: create_game: new user first game action: contact list";
    String GAME_ACTION_CREATE_GAME_NEW_USER_FIRST_GAME_ACTION_PNP  ="game_action: create_game: new user first game action: pnp";
    String GAME_ACTION_CREATE_GAME_NEW_USER_FIRST_GAME_ACTION_RANDOM  ="game_action: create_game: new user first game action: random";
    String GAME_ACTION_CREATE_GAME_NEW_USER_FIRST_GAME_ACTION_USER_NAME  ="game_action: create_game: new user first game action: user name";


    /**
     * The failure labels add a "failure" level under create_game before the specific reason.
     */
    String GAME_ACTION_CREATE_GAME_FAILURE_CANT_FIND_USER  ="game_action: create_game: failure: cant_find_user";
    String GAME_ACTION_CREATE_GAME_FAILURE_CANT_FIND_CONTACT  ="game_action: create_game: failure: cant_find_contact";
    String GAME_ACTION_CREATE_GAME_FAILURE_FULL_SERVER_DENY  ="game_action: create_game: failure: full_server_deny";
    String GAME_ACTION_CREATE_GAME_FAILURE_FULL_CLIENT_ERROR   ="game_action: create_game: failure: full_client_error";


    String ZT_DEVICE_LOGIN = "device_login";

    String ZT_LOAD_HELP_PAGE = "load_help_page";

    String ZT_REMATCH = "rematch";
    String ZT_NEW_GAME_REQUEST = "new_game_request";

    String ZT_INVITE = "invite";
    String ZT_CREATE_GAME_SCREEN = "create_game_screen";
    String ZT_GAME_LIST_CUSTOM_CELL = "gamelist_custom_cell";
    String ZT_GAME_LIST_CUSTOM_DIALOG = "gamelist_custom_dialog";
    String ZT_DEVICE_LOGIN_CLICK = "device_login_click";

    /**
     * The explicit public static final here changes nothing, since interface fields already have
     * those modifiers.
     */
    public static final String ACCOUNT_SETTINGS_TOGGLE_NOTIFS =
        "account_settings: toggle_notifs";
    public static final String ACCOUNT_SETTINGS_TOGGLE_SOUND =
        "account_settings: toggle_sound";
    public static final String ACCOUNT_SETTINGS_TOGGLE_VIBRATE =
        "account_settings: toggle_vibrate";

    /**
     * Capitalised "On" and "Off" differ from the lowercase tokens elsewhere, so a case-sensitive
     * check must match them exactly.
     */
    public static final String VALUE_ON = "On";
    public static final String VALUE_OFF = "Off";

    /**
     * The value ends in a colon and a space so that something can be appended to it; for example,
     * VALUE_VALUE + VALUE_ON gives "value: On".
     */
    public static final String VALUE_VALUE = "value: ";

    public static final String FORCED_DB_RESET = "forced_db_reset";
    public static final String FORCED_UPGRADE_CLICK = "forced_upgrade: click";

    /**
     * The trailing underscore lets a number be appended, e.g. + 7 gives "state_info:
     * total_active_games_7", while the 20_plus entry below is already complete.
     */
    public static final String STATE_INFO_TOTAL_ACTIVE_GAMES = "state_info: total_active_games_";
    public static final String STATE_INFO_TOTAL_ACTIVE_GAMES_20_PLUS = "state_info: total_active_games_20_plus";
    public static final String STATE_INFO_ACTIVE_GAMES_OOS = "state_info: active_games: oos";
    public static final String STATE_INFO_GAME_ENDED_SUCCESS = "state_info: game_ended: success";
    public static final String STATE_INFO_REDOWNLOAD_OOS_GAME = "state_info: redownload: oos_game";

    String ZT_BONUS_BAR_ROLLOVER = "bonus_bar_rollover";
    String ZT_BAD_TILE_PLACEMENT = "bad_tile_placement";
    String ZT_TOP_WORD = "top_word";
    String ZT_TOP_SPOT = "top_spot";
    String ZT_WORD_SCORE = "word_score";
    String ZT_WORD_LENGTH = "word_length";

    String ZT_EXISTING_ACCOUNT ="existing_account";
    String ZT_NEW_ACCOUNT ="new_account";
    String ZT_GWF_LOGIN = "gwf_login";
    String ZT_MERGED_ACCOUNT ="merged_account";
    String ZT_FB_CONNECT ="fb_connect";
    String ZT_NO_FRIENDS = "no_friends";
    String ZT_FB_CONNECT_INVALID = "fb_connect_invalid";
    String ZT_GAMELIST = "gamelist";
    String ZT_FB_CELL = "fb_cell";
    String ZT_FB_INCENT_LOGIN = "fb_incent_login";
    String ZT_FB_INCENT_GAMELIST = "fb_incent_gamelist";
    String ZT_FB_INCENT_GAMESCREATE = "fb_incent_gamecreate";
    String ZT_GAME_STATS = "game_stats";
    String ZT_COIN_STORE_VIEWS = "coin_store_views";
    /**
     * These two hold bare words, "received" and "24h_no_delivery", with no c2dm prefix in the
     * value.
     */
    String ZT_C2DM_RECEIVED_PHYLUM = "received";
    String ZT_C2DM_24H_NODELIVERY_PHYLUM = "24h_no_delivery";

    String ZT_DEVICE_START = "device_start";
    String ZT_LOGIN_STARTED = "login_started";
    String ZT_LOGIN_FINISHED = "login_finished";
    String ZT_HELP_CLICKED = "help_clicked";
    String ZT_LOAD_ACCOUNT_SETTINGS_PAGE = "load_account_settings_page";
    String ZT_HELP_AND_SUPPORT_MENU = "help_and_support_menu";
    String ZT_GAME_COMPLETION = "game_completion";

    String ZT_GOOGLY_EYES = "googly_eyes";
    /**
     * Holds the same "flows" string as ZT_FLOWS further down.
     */
    String ZT_COUNTER_FLOWS = "flows";

    String ZT_BANK_VALUE = "bank_value";
    String ZT_WON = "won";
    String ZT_LOST = "lost";
    String ZT_RESIGNED = "resigned";

    String ZT_ITEM = "item";
    String ZT_SENT = "sent";
    String ZT_COMPLETE = "complete";
    String ZT_ABOVE_HIGHLY = "above_highly";
    String ZT_AUTOMATIC = "automatic";
    
    String ZT_USER_NOT_CATEGORIZED = "user_not_categorized";
    String ZT_PASSED_FRIEND = "passed_friend";
    String ZT_FIRST_MOVE = "first_move";
    /**
     * Go by value here: ZT_FAMILY_NEW_USER is "new" while ZT_FAMILY_NEW_FRIEND is "new_user", and
     * the high and low entries are just "high" and "low".
     */
    String ZT_FAMILY_NEW_USER = "new";
    String ZT_FAMILY_NEW_FRIEND = "new_user";
    String ZT_FAMILY_RECENT_OPPONENT = "recent_opponent";
    String ZT_FAMILY_RECENT_PLAYER = "recent_player";
    String ZT_FAMILY_HIGH_USER = "high";
    String ZT_FAMILY_LOW_USER = "low";

    String ZT_LETS_PLAY = "lets_play";
    String ZT_KINGDOM_TUTORIAL = "tutorial";
    
    String ZT_MINUTES_SINCE_LAST_MOVE = "minutes_since_last_move";
    String ZT_FAMILY_INACTIVE_USER = "inactive_user";
    /**
     * The value reads "react_modal_2", which does not match the name's wording.
     */
    String ZT_LAPSED_USER_REACT_MODEL_2 = "react_modal_2";
    String ZT_NO_MATCHES = "no_matches";
    
    /**
     * Three of these repeat earlier values: "display" matches ZT_DISPLAY, "displayed" matches
     * ZT_DISPLAYED, and "yes" matches ZT_YES.
     */
    String ZT_CLASS_DISPLAY = "display";
    String ZT_CLASS_DISPLAYED = "displayed";
    String ZT_CLASS_CONTINUE = "continue";
    String ZT_CLASS_YES = "yes";
    String ZT_CLASS_NO_THANKS = "no_thanks";
    String ZT_CLASS_EXIT = "exit";

    String ZT_NO_EYEBALLS_NO_CHAT_SAMPLE100 = "no_eyeballs_no_chat_sample100";
    String ZT_NO_EYEBALLS_CHAT_SAMPLE100 = "no_eyeballs_chat_sample100";

    String ZT_AVATARS = "avatars";
    String ZT_BUTTON_CLICKED = "button_clicked";
    String ZT_CHATS_OPENED = "chats_opened";
    String ZT_CHATS_SENT = "chats_sent";
    /**
     * The value is "daily_max_exceeded", worded differently from the name.
     */
    String ZT_CHAT_NOTIF_MAX_REACHED = "daily_max_exceeded";
    String ZT_CLICK_CHECK = "click_check";
    String ZT_CLICK_CLOSE = "click_close";
    String ZT_CLICK_START_GAME = "click_start_game";
    String ZT_CLICK_UNCHECK = "click_uncheck";
    String ZT_COINS = "coins";
    String ZT_COMMENTS = "comments";
    String ZT_COMPLETED = "completed";
    String ZT_COMPLETED_GAMES = "completed_games";
    String ZT_CONTACT_LIST = "contact_list";
    String ZT_CREATE_GAME_BUTTON = "create_game_button";
    String ZT_DISPLAY = "display";
    String ZT_DROPDOWN = "dropdown";
    String ZT_FACEBOOK = "facebook";
    String ZT_FLOWS = "flows";
    /**
     * The value is the past tense "followed_through".
     */
    String ZT_FOLLOW_THROUGH = "followed_through";
    String ZT_HIDE = "hide";
    String ZT_IN_GAME_COMM_CHANNELS = "in_game_comm_channels";
    String ZT_LEADERBOARD = "leaderboard";
    String ZT_LIKE = "like";
    String ZT_LOAD_GAMEBOARD = "load_gameboard";
    String ZT_LOBBY_LOAD = "lobby_load";
    String ZT_LOGIN_SCREEN = "login_screen";
    String ZT_LOGOUT = "logout";
    String ZT_MANUAL = "manual";
    /**
     * "moveslist" and "moves_list" differ only by the underscore, and the two are separate
     * strings, as are "moves_made" and "move_made".
     */
    String ZT_MOVESLIST = "moveslist";
    String ZT_MOVES_LIST = "moves_list";
    String ZT_MOVES_MADE = "moves_made";
    String ZT_MOVE_MADE = "move_made";
    String ZT_MY_TURN = "my_turn";
    String ZT_NEWS = "news";
    String ZT_NEWS_DROPDOWN = "news_dropdown";
    String ZT_NOTIFICATION = "notification";
    String ZT_NOTIFICATION_ANDROID = "notification_android";
    String ZT_NOT_FB_CONNECTED = "not_fb_connected";
    String ZT_NPS_SURVEY = "nps_survey";
    /**
     * The average, best and worst entries are bare words; the name prefix does not appear in the
     * value.
     */
    String ZT_PERFORMANCE_AVERAGE = "average";
    String ZT_PERFORMANCE_BEST = "best";
    String ZT_PERFORMANCE_SCROLL_LOBBY = "scroll_lobby";
    String ZT_PERFORMANCE_WORST = "worst";
    String ZT_REJECTED = "rejected";
    String ZT_SEND = "send";
    String ZT_SETTINGS = "settings";
    /**
     * "SKU" is the only value written wholly in capitals.
     */
    String ZT_SKU = "SKU";
    /**
     * "succeed" and "succeeded" are distinct values, so each must be compared against separately.
     */
    String ZT_SUCCEED = "succeed";
    String ZT_SUGGESTED_FRIENDS = "suggested_friends";
    String ZT_THEIR_MOVE = "their_move";
    String ZT_TICKER = "ticker";
    String ZT_TIME_IN_CHAT_SCREEN = "time_in_chat_screen";
    /**
     * The value uses the singular "game_list" although the name says GAMES_LIST.
     */
    String ZT_TIME_IN_GAMES_LIST = "time_in_game_list";
    String ZT_TIME_IN_GAME_BOARDS = "time_in_game_boards";
    String ZT_TIME_IN_HELP_SCREEN = "time_in_help_screen";
    String ZT_TOO_MANY_GAMES_CURRENT_USER = "too_many_games_current_user";
    String ZT_TOO_MANY_GAMES_OPPONENT = "too_many_games_opponent";
    String ZT_TROUBLE_BUTTON = "trouble_button";
    String ZT_UNLIKE = "unlike";
    String ZT_W2W = "w2w";
    String ZT_WORDS_SUBMITTED = "words_submitted";
    String ZT_YOUR_MOVE = "your_move";
    String ZT_YOUR_TURN = "your_turn";
}
