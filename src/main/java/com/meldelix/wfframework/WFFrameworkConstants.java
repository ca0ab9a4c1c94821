/*
 * Gathers the framework's fixed values in one interface: build switches, stored-setting key names
 * with some default numbers, dialog identifiers, activity request codes, sound ids, feature-flag
 * key strings and version numbers. Fields declared in an interface are implicitly public, static
 * and final, so any class that implements or names this interface reads the same values. Because
 * each field is a compile-time constant, its value is copied into every class that uses it, so a
 * change only takes effect once those classes are recompiled. The only executable code is in
 * DialogId, whose two methods turn each dialog into its position in the enum and report how many
 * positions exist.
 */
package com.meldelix.wfframework;

/**
 * This class is used to contain the constants hardcoded in the application.
 * 
 */
public interface WFFrameworkConstants {
    static final String WF_DATABASE = "WFDatabase";
    
    // Debug build or release build?
    static final boolean DEBUG_MODE = false;

    // Wipe the database on every launch
    static final boolean RESET_DB_ON_LAUNCH = false;
    
    //Paid or Free?
    static final boolean PAID_VERSION = true;
    
    // Works only with paid versions
    static final boolean ADS_ENABLED = PAID_VERSION && false;

    // No network debug mode
    static final boolean OFFLINE_DEBUG_MODE = false;

    /**
     * Each CONFIG_KEY string names a stored setting, and where a DEFAULT constant of the same stem
     * follows, it is the number paired with that key; the long, short and game-watcher poll
     * defaults are 120, 60 and 10, so the long value is twice the short one.
     */
    static final String CONFIG_KEY_LONG_POLL_TIMER = "LongPollTimer";
    static final long DEFAULT_LONG_POLL_TIMER = 120L;
    static final String CONFIG_KEY_SHORT_POLL_TIMER = "ShortPollTimer";
    static final long DEFAULT_SHORT_POLL_TIMER = 60L;
    static final String CONFIG_KEY_GAMEWATCHER_POLL_TIMER = "GamewatcherPollTimer";
    static final long DEFAULT_GAMEWATCHER_POLL_TIMER = 10L;
    static final String CONFIG_KEY_MERGE_NOTIFICATION_TIMER = "MergeLockedNotificationTimer";
    static final long DEFAULT_MERGE_NOTIFICATION_TIMER = 60L;
    static final String CONFIG_KEY_BACKGROUND_POLL_TIMER = "BackgroundPollTimer";
    static final String CONFIG_KEY_MINIMUM_CLIENT_VERSION = "MinimumClientVersion";
    static final String CONFIG_KEY_SERVER_URL = "ServerUrl";
    static final String CONFIG_KEY_CURRENT_EULA_DATE = "CurrentEulaDate";
    static final String CONFIG_KEY_LAST_SYNC = "LastSync";
    static final String CONFIG_KEY_CURRENT_USER_ID = "CurrentUserId";
    static final String CONFIG_KEY_DB_RESET_REQUESTED = "DbReset";
    static final String CONFIG_KEY_GAME_DB_RESET_REQUESTED = "GameDbReset";
    static final String CONFIG_KEY_GAME_TYPE = "GameType";
    static final String CONFIG_KEY_TWITTER_AUTHENTICATION = "TwitterAuthentication";
    static final String CONFIG_KEY_LAST_NEWS_ID = "LastNewsID";
    static final String CONFIG_KEY_CUSTOM_DIALOG = "CustomDialog";
    static final String CONFIG_KEY_LAST_LEADERBOARD_LOAD = "LastLeaderboardLoadTime";
    /**
     * The product is evaluated in int arithmetic and then widened to long: 1000 * 60 * 60 * 4 is
     * 14,400,000, which is four hours when counted in milliseconds.
     */
    static final long DEFAULT_LEADERBOARD_REFRESH_DELAY = (1000 * 60 * 60 * 4);
    static final String CONFIG_KEY_LAST_NPS_CHECK = "LastNPSSurveyCheck";
    /**
     * 1000 * 60 * 60 * 24 is 86,400,000, one day in milliseconds; it stays below the int limit of
     * 2,147,483,647, but a factor of 25 days (2,160,000,000) would overflow before the widening to
     * long, so larger spans need a long literal such as 1000L.
     */
    static final long DEFAULT_NPS_REFRESH_DELAY = (1000 * 60 * 60 * 24);

    // Plays a Splash screen on warm start up.
    static final boolean SPLASH_SCREEN_DISPLAY_ON_WARM_START = true;
    /**
     * The login splash time and the game-list splash maximum are both 2000, so the two screens
     * share one upper bound unless one value is changed.
     */
    static final long SPLASH_SCREEN_TIME_LOGIN = 2000L;
    static final long SPLASH_SCREEN_TIME_GAME_LIST_MAX = 2000L;

    /**
     * Holds 100 constants grouped by the screen named in each prefix, giving ordinals 0 to 99 in
     * declaration order, so a dialog's number depends only on where it sits in this list.
     */
    static enum DialogId {
        //Payment related dialogs
        WFPaymentFragment_BillingCannotConnect,    // Billing service not connecting
        WFPaymentFragment_BillingNotSupported,    // Billing server not supported
        WFPaymentFragment_StoreLoadFailed,
        WFPaymentFragment_ATTPurchaseConfirmation,
        WFPaymentFragment_ATTPurchaseCompleted,
        
        // ChatFragment Dialogs
        ChatFragment_Sending,
        ChatFragment_CreatingGame,
        ChatFragment_CreateGamePrompt,
        ChatFragment_Error,

        // Terms of Service Dialogs
        TermsOfServiceFragment_Error,

        // User Contacts List dialogs
        FacebookContactsFragment_CreateGame,
        FacebookContactsFragment_RefreshFacebook,
        FacebookContactsFragment_NoNetwork,
        FacebookContactsFragment_Error,
        FacebookContactsFragment_StartGamePrompt,
        FacebookContactsFragment_Loading,

        // Link Facebook Dialogs
        GWFWRenameFragment_Updating,

        // Game Dialogs
        WFGameFragment_SendingMove,
        WFGameFragment_CreatingGame,
        WFGameFragment_CreateGamePrompt,
        WFGameFragment_Resign,
        WFGameFragment_NoResign,
        WFGameFragment_Invite,
        WFGameFragment_Rematch,
        WFGameFragment_Error,
        WFGameFragment_OutOfSync,
        WFGameFragment_FirstTimeUserExperience,
        WFGameFragment_NetworkMoveError,
        WFGameFragment_TwitterBrag,
        WFGameFragment_TwitterSuccess,
        WFGameFragment_Progress,
        WFGameFragment_UpdatingUserData,

        // Contact List dialogs
        ContactListFragment_CreateGame,
        ContactListFragment_Error,
        ContactListFragment_Invite,
        ContactListFragment_StartGamePrompt,
        ContactListFragment_NoDetails,

        // Create Games Dialogs
        CreateGamesFragment_CreateGame,
        CreateGamesFragment_Progress,
        CreateGamesFragment_NoNetwork,
        CreateGamesFragment_Error,
        CreateGamesFragment_Merging,
        CreateGamesFragment_MergeConfirm,
        CreateGamesFragment_MergeRequest,
        CreateGamesFragment_MergeFailure,
        CreateGamesFragment_MergeSuccess,
        CreateGamesFragment_SuggestedFriend,

        // Game List Dialogs
        GameListFragment_LoggingOut,
        GameListFragment_Refreshing,
        GameListFragment_DbReset,
        GameListFragment_Progress,
        GameListFragment_CreateGamePrompt,
        GameListFragment_CreatingGame,
        GameListFragment_LaunchingGame,
        GameListFragment_NoNetwork,
        GameListFragment_NoNetworkPrompt,
        GameListFragment_TosPrompt,
        GameListFragment_ClientUpgrade,
        GameListFragment_Merging,
        GameListFragment_MergeConfirm,
        GameListFragment_MergeRequest,
        GameListFragment_MergeFailure,
        GameListFragment_MergeSuccess,
        GameListFragment_Error,
        GameListFragment_TwitterInvite,
        GameListFragment_TwitterSuccess,
        GameListFragment_CustomServerDialog,
        GameListFragment_SuggestedFriend,
        GameListFragment_FacebookAuthMethod,
        GameListFragment_CreateGameNotifPrompt,
        GameListFragment_BuildDetails,

        // Search User Dialogs
        SearchUserFragment_SearchUser,
        SearchUserFragment_NoNetwork,
        SearchUserFragment_Error,

        // User Login Dialogs
        UserLoginFragment_Progress,
        UserLoginFragment_Upgrading,
        UserLoginFragment_NoNetwork,
        UserLoginFragment_PasswordNotSet,
        UserLoginFragment_Error,
        UserLoginFragment_Deauthorized,
        UserLoginFragment_UsernameTooLong,
        UserLoginFragment_UsernameTaken,
        UserLoginFragment_ChooseUsername,
        UserLoginFragment_Password,
        UserLoginFragment_FacebookAuthMethod,

        // Preferences Dialogs
        SettingsFragment_NoNetwork,

        // User Account Settings dialogs
        UserAccountSettingsFragment_Loading,
        UserAccountSettingsFragment_Progress,
        UserAccountSettingsFragment_Saving,
        UserAccountSettingsFragment_LoggingOut,
        UserAccountSettingsFragment_SaveOrClose,
        UserAccountSettingsFragment_Error,

        // Coin Store dialogs
        StoreFragment_Loading,
        StoreFragment_PurchasingCoins,
        StoreFragment_CoinPackPurchaseError,
        StoreFragment_NetworkError,
        StoreFragment_NotEnoughCoins,
        StoreFragment_PurchaseRequested,
        StoreFragment_UnlockInProgress,
        /**
         * The semicolon after this last constant ends the constant list and is required before the
         * methods below; this entry has ordinal 99.
         */
        StoreFragment_UnlockFailed;

        /**
         * Returns the ordinal (aka index in the enumeration) for this dialog.
         * 
         * @return The unique ordinal of the dialog, its position in this enumeration.
         */
        public int dialogOrdinal() {
            // Enum.ordinal() is final and equals the declaration position, so inserting a constant
            // shifts every later id: ChatFragment_Sending is 5 after the five payment dialogs, and
            // adding one entry above it would make it 6.
            return ordinal();
        }

        /**
         * Returns the number of elements in DialogId
         * 
         * @return The number of dialog ids.
         */
        public static int dialogCount() {
            // values() builds a new array on each call and its length is 100 here, so valid dialog
            // ordinals run from 0 to dialogCount() - 1.
            return DialogId.values().length;
        }
    }

    /**
     * The icon file extension and the folder name are kept as separate strings, so code that forms
     * an icon path has to join them with a file name itself.
     */
    static final String XPROMO_DEFAULT_ICON_EXTENSION = ".png";
    static final String XPROMO_DEFAULT_LOCAL_PATH = "XpromoIcons";
    
    /**
     * Request codes are distinct values from 1000 to 1009, and none falls in the 900 to 923 range
     * used by Sounds, so a code compared against these constants matches at most one of them.
     */
    static final int ACTIVITY_CODE_SEARCH_USER = 1000;
    static final int ACTIVITY_CODE_GWF_SYNC = 1001;
    static final int ACTIVITY_CODE_NEW_USERNAME = 1002;
    static final int ACTIVITY_CODE_PASSWORD = 1003;
    static final int ACTIVITY_CODE_GWF_RENAME = 1004;
    static final int ACTIVITY_CODE_TERMS_OF_SERVICE = 1005;
    static final int ACTIVITY_CODE_FACEBOOK_USER = 1007;
    static final int ACTIVITY_CODE_CONTACT_USER = 1008;
    static final int ACTIVITY_CODE_LAPSED_USER = 1009;

    /**
     * Sound ids run consecutively from 900 to 923, 24 values in all, with no gaps or repeats, so
     * each value names one sound.
     */
    static interface Sounds {
        static final int CLICK = 900;
        static final int GAME_WON = 901;
        static final int GAME_LOST = 902;
        static final int AVATAR_SELECTION = 903;
        static final int CREATE_GAME_RANDOM = 904;
        static final int CREATE_GAME_CONTACT = 905;
        static final int CREATE_GAME_FACEBOOK = 906;
        static final int CREATE_GAME_USERNAME = 907;
        static final int CREATE_GAME_PASSANDPLAY = 908;
        static final int CREATE_GAME_CONTACT_SELECTED = 909;
        static final int CREATE_GAME_SEARCH_USER = 910;
        static final int CREATE_GAME_FACEBOOK_FRIEND_SELECTED = 911;
        static final int CREATE_GAME_FACEBOOK_FRIEND_CONFIRMED = 912;
        static final int SOCIAL_MEDIA_PANEL_FACEBOOK_CLICK = 913;
        static final int SOCIAL_MEDIA_PANEL_TWITTER_CLICK = 914;
        static final int GAME_LIST_XPROMO_GAME_CLICK = 915;
        static final int GAME_LIST_MELDELIX_DOG_CLICK = 916;
        static final int GAME_LIST_SETTINGS_CLICK = 917;
        static final int GAME_LIST_HELP_CLICK = 918;
        static final int GAME_LIST_SELECT_GAME = 919;
        static final int GAME_LIST_CREATE_GAME_CLICK = 920;
        static final int MOVES_NOTIFICATION = 921;
        static final int CHAT_NOTIFICATION = 922;
        static final int NUDGE_NOTIFICATION = 923;
    }

    /**
     * Only the string value reaches a feature lookup, not the field name; FEATURE_KEY_EYEBALLS,
     * for example, holds "observer", so renaming a field is harmless but editing a string changes
     * the key being checked.
     */
    static interface Features {
        static final String FEATURE_KEY_YOUR_TURN_NEWEST_FIRST = "your-turn-newest-first";
        static final String FEATURE_KEY_YOUR_TURN_OLDEST_FIRST = "your-turn-oldest-first";
        static final String FEATURE_KEY_THEIR_TURN_OLDEST_FIRST = "their-turn-oldest-first";
        static final String FEATURE_KEY_GAME_OVER_OLDEST_FIRST = "game-over-oldest-first";
        static final String FEATURE_KEY_VERIFY_USER_CONNECTION_IN_BROWSER = "verify-user-connection-in-browser";
        static final String FEATURE_KEY_USE_CRASH_REPORTER = "mobile-crash-reporter";
        static final String FEATURE_KEY_RETRIEVE_OOS_GAME = "retrieve-oos-games";
        static final String FEATURE_KEY_STOP_RETRIEVE_TIMER = "stop-retrieve-timer";
        static final String FEATURE_KEY_CLEAR_ACTIVE_REQUESTS = "clear-active-requests";
        static final String FEATURE_KEY_EYEBALLS = "observer";
        static final String FEATURE_KEY_ACCOUNT_MERGE = "account-merge";
        static final String FEATURE_KEY_COIN_STORE_ENABLED_2_1 = "coin-store-2-1-enabled";
        static final String FEATURE_KEY_GREYSTRIPE_PRECACHING = "greystripe-precaching";
        static final String FEATURE_KEY_ENABLE_VIDEO_ADS = "enable-video-ads";
        static final String FEATURE_KEY_FB_REFRESH_FRIENDS_ON_LOAD = "fb-refresh-friends-on-load";
        static final String FEATURE_KEY_ENABLE_MULTI_SCREEN_ADS = "enable-multi-screen-ads";
        static final String FEATURE_KEY_OFFLINE_PASS_AND_PLAY = "offline-pnp";
        static final String USE_DEFAULT_XPROMO_GAME_TYPES = "use-default-xpromo-game-types";
    }

    /**
     * Each value is the digits of its name, so 1_41 becomes 141 and 1_90 becomes 190, which keeps
     * numeric comparison in release order.
     */
    static final int WFFRAMEWORK_VERSION_1_00 = 100;
    static final int WFFRAMEWORK_VERSION_1_10 = 110;
    static final int WFFRAMEWORK_VERSION_1_20 = 120;
    static final int WFFRAMEWORK_VERSION_1_30 = 130;
    static final int WFFRAMEWORK_VERSION_1_40 = 140;
    static final int WFFRAMEWORK_VERSION_1_41 = 141;
    static final int WFFRAMEWORK_VERSION_1_50 = 150;
    static final int WFFRAMEWORK_VERSION_1_51 = 151;
    static final int WFFRAMEWORK_VERSION_1_52 = 152;
    static final int WFFRAMEWORK_VERSION_1_53 = 153;
    static final int WFFRAMEWORK_VERSION_1_80 = 180;
    static final int WFFRAMEWORK_VERSION_1_90 = 190;

    /**
     * Points at the 1.80 constant, so the database version is 180 even though 190 is the highest
     * framework version listed above.
     */
    static final int WF_DATABASE_VERSION = WFFRAMEWORK_VERSION_1_80;

    static final String PNP_USER_NAME = "Player 2";
    static final long PNP_USER_SERVER_ID = 4L;

    /**
     * These deprecated fields hold the same numbers as Sounds.CLICK, GAME_WON, GAME_LOST and
     * AVATAR_SELECTION (900 to 903), so either name yields the same sound id.
     */
    @Deprecated
    static final int SOUND_CLICK = 900;
    @Deprecated
    static final int SOUND_GAME_WON = 901;
    @Deprecated
    static final int SOUND_GAME_LOST = 902;
    @Deprecated
    static final int SOUND_AVATAR_SELECTION = 903;
    
    
    /**
     * Parameter names read from a launch URL; the string values such as "sender_id", not the field
     * names, are what must appear in the URL.
     */
    static final String LAUNCH_URL_KEY_CREATE_GAME_OPPONENT_ID = "sender_id";
    static final String LAUNCH_URL_KEY_CREATE_GAME_OPPONENT_NAME = "sender_name";
    static final String LAUNCH_URL_KEY_CREATE_GAME_TYPE = "create_game_type";
    static final String LAUNCH_URL_KEY_CREATE_GAME_ZTRACK_KEY = "create_game_ztrack_key";
    

    /**
     * Like the other boolean switches here, this is a compile-time constant, so javac may drop
     * code guarded by an if on it when the value is false.
     */
    static final boolean ENABLE_DASHBOARD_PANEL = true;
}
