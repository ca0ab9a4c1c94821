/*
 * Holds the app's remotely configurable settings and experiment variants as static descriptors,
 * each pairing a key with a typed default. Values are read and written through the config manager
 * returned by Toybox.getConfigManager(), under the descriptor's key prefixed with "config". The
 * static block registers descriptors in lookup maps, so saveConfig can take a server map of key to
 * value, convert string values to each registered default's type, store them, and stamp the fetch
 * time and software code that shouldFetchConfig compares on the next launch. Typed getters return
 * the stored value, or the descriptor's default when nothing is stored. Experiments are integer
 * descriptors holding a variant index, and experiment properties use that index to pick from a
 * JSON array of candidate values.
 */
package com.meldelix.wfframework.datamodel;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Everything here is static except saveConfig, so every instance shares the same registries and
 * stored values.
 */
public class WFAppConfig {
    /**
     * A last-checked time of 0 means no fetch has been recorded yet, so any positive clock reading
     * is later than it.
     */
    public static final long LAST_CHECKED_TIME_DEFAULT = 0;
    /**
     * With a gap of 0, shouldFetchConfig only needs the current clock to be past the stored fetch
     * time.
     */
    public static final long MIN_TIME_BETWEEN_CHECKS = 0;

    /**
     * saveConfig writes this itself after each save, and it is not put into CONFIG_VALUES, so a
     * server map cannot set it by key.
     */
    private static final ConfigValue<Long> LAST_CHECKED_TIME = new ConfigValue<Long>("LastCheckedTime", LAST_CHECKED_TIME_DEFAULT);
    /**
     * Holds the software code from the last save, and starts at 0 until saveConfig first runs.
     */
    private static final ConfigValue<Integer> LAST_CHECKED_VERSION = new ConfigValue<Integer>("LastCheckedVersion", 0);

    private static final ConfigValue<String> SERVER_ADDRESS = new ConfigValue<String>("ServerAddress", "");
    private static final ConfigValue<String> FACEBOOK_PERMISSIONS = new ConfigValue<String>("FacebookPermissions", "email, publish_stream, publish_actions");
    private static final ConfigValue<String> WITH_FRIENDS_URLS = new ConfigValue<String>("WithFriendsUrls", "");
    private static final ConfigValue<Integer> ZTRACK_QUEUE_LENGTH = new ConfigValue<Integer>("ZtrackQueueLength", 15);
    private static final ConfigValue<Boolean> ZTRACK_LOG_EVENTS = new ConfigValue<Boolean>("ZtrackLogEvents", false);
    private static final ConfigValue<String> DEFAULT_FEATURES = new ConfigValue<String>("DefaultFeatures", "");
    private static final ConfigValue<String> ADD_FEATURES = new ConfigValue<String>("AddFeatures", "");
    private static final ConfigValue<String> REMOVE_FEATURES = new ConfigValue<String>("RemoveFeatures", "");
    private static final ConfigValue<String> STARTUP_PING_URLS = new ConfigValue<String>("StartupPingUrls", "");
    private static final ConfigValue<String> FACEBOOK_APP_ID = new ConfigValue<String>("FacebookAppId", "");
    private static final ConfigValue<Boolean> REQUIRE_INTERNET = new ConfigValue<Boolean>("RequireInternet", true);
    private static final ConfigValue<String> LOCALIZATION_OVERRIDES = new ConfigValue<String>("LocalizationOverrides", "");
    /**
     * The default works out to 60 * 60 * 6 = 21600.
     */
    private static final ConfigValue<Integer> FACEBOOK_FRIEND_REFRESH_TIME = new ConfigValue<Integer>("FacebookFriendRefreshTime", 60 * 60 * 6);
    /**
     * The default works out to 60 * 60 * 24 * 3 = 259200.
     */
    private static final ConfigValue<Integer> CHECK_FOR_FACEBOOK_RELOGIN_TIME = new ConfigValue<Integer>("CheckForFacebookReloginTime", 60 * 60 * 24 * 3);
    private static final ConfigValue<Integer> GAME_LIST_CELL_CACHE_SIZE = new ConfigValue<Integer>("GameListCellCacheSize", 7);
    private static final ConfigValue<Integer> IMAGE_LOAD_MAX_CONCURRENT_GAME_LIST = new ConfigValue<Integer>("ImageLoadMaxConcurrentGameList", 2);
    private static final ConfigValue<Integer> IMAGE_LOAD_MAX_CONCURRENT_FACEBOOK_FRIENDS = new ConfigValue<Integer>("ImageLoadMaxConcurrentFacebookFriends", 7);
    private static final ConfigValue<Boolean> ENABLE_PATCHER = new ConfigValue<Boolean>("EnablePatcher", true);
    private static final ConfigValue<String> PATCH_SERVER = new ConfigValue<String>("NewPatchServer", "http://patches.example/patcher/xwf/android/patchable_2012_11_16-14_17");
    private static final ConfigValue<Boolean> ENABLE_COIN_STORE = new ConfigValue<Boolean>("EnableCoinStore", true);
    /**
     * The product 60 * 60 * 24 * 7 * 1000 = 604800000 is computed in int arithmetic before the
     * cast, and it fits because it is below 2147483647.
     */
    private static final ConfigValue<Long> PIRATED_TIME_TO_LIVE = new ConfigValue<Long>("PTTL", (long) (60 * 60 * 24 * 7 * 1000));


    /* Nudge Config Values */
    private static final ConfigValue<Float> NUDGE_MINIMUM_TIME = new ConfigValue<Float>("NudgeMinimumTime", (float)60*8);
    private static final ConfigValue<Boolean> NUDGE_REMINDERS_ENABLED = new ConfigValue<Boolean>("NudgeEnableReminders", true);
    private static final ConfigValue<String> NUDGE_STRING = new ConfigValue<String>("NudgeString", "(Nudge!)");
    private static final ConfigValue<Integer> NUDGE_FIRST_TIME = new ConfigValue<Integer>("FirstNudgeTime", 24);
    private static final ConfigValue<Integer> NUDGE_SECOND_TIME = new ConfigValue<Integer>("SecondNudgeTime", 48);

    /* Game list Experiment Values */
    private static final ConfigValue<Boolean> ENABLE_SUGGESTED_FRIENDS = new ConfigValue<Boolean>("EnableSuggestedFriends", false);
    private static final ConfigValue<Boolean> ENABLE_SUGGESTED_FRIENDS_FOR_HIGH_USERS = new ConfigValue<Boolean>("EnableSuggestedFriendsForHighUsers", true);
    private static final ConfigValue<Integer> USER_LOW_ENGAGEMENT_MIN = new ConfigValue<Integer>("SuggestedFriendsActivityLowMin", 0);
    private static final ConfigValue<Integer> USER_LOW_ENGAGEMENT_MAX = new ConfigValue<Integer>("SuggestedFriendsActivityLowMax", 2);

    private static final ConfigValue<Integer> USER_HIGH_ENGAGEMENT_MIN = new ConfigValue<Integer>("SuggestedFriendsActivityHighMin", 3);
    private static final ConfigValue<Integer> USER_HIGH_ENGAGEMENT_MAX = new ConfigValue<Integer>("SuggestedFriendsActivityHighMax", 10);

    private static final ConfigValue<Integer> USER_HIGH_ENGAGEMENT_NO_GAMES = new ConfigValue<Integer>("SuggestedFriendsHighNoGames", 2);
    private static final ConfigValue<Integer> USER_HIGH_ENGAGEMENT_ONE_GAME = new ConfigValue<Integer>("SuggestedFriendsHighOneGame", 2);
    private static final ConfigValue<Integer> USER_HIGH_ENGAGEMENT_MANY_GAMES = new ConfigValue<Integer>("SuggestedFriendsHighManyGames", 1);

    private static final ConfigValue<Integer> USER_LOW_ENGAGEMENT_NO_GAMES = new ConfigValue<Integer>("SuggestedFriendsLowNoGames", 2);
    private static final ConfigValue<Integer> USER_LOW_ENGAGEMENT_ONE_GAMES = new ConfigValue<Integer>("SuggestedFriendsLowOneGame", 2);
    private static final ConfigValue<Integer> USER_LOW_ENGAGEMENT_MANY_GAMES = new ConfigValue<Integer>("SuggestedFriendsLowManyGames", 1);


    /* Lapsed user nudge */
    private static final Experiment LAPSED_USER_EXPERIMENT_ENABLE = new Experiment("wwf_react_modal_2_android", 0);

    /**
     * The default of 604800 seconds is seven days.
     */
    private static final ConfigValue<Long> LAPSED_USER_THRESHOLD_SECONDS = new ConfigValue<Long>("NumSecondsForLapsedUser", 604800L); // in second unit
    private static final ConfigValue<Integer> LAPSED_USER_MAX_MY_TURN_GAMES_TRIGGER = new ConfigValue<Integer>("MaxMyTurnGamesForLapsedUser", 1);
    private static final ConfigValue<Integer> LAPSED_USER_NUM_USERS_DISPLAY = new ConfigValue<Integer>("NumUsersDisplayForLapsedUser", 3);
    private static final ConfigValue<Boolean> LAPSED_USER_AFTER_HOME_KEY = new ConfigValue<Boolean>("LapsedUserAfterHomeKey", true);

    // Limits the number of active games that can be created.
    private static final ConfigValue<Integer> MAX_ACTIVE_GAMES_FOR_CREATE = new ConfigValue<Integer>("MaxActiveGamesForCreate", 20);

    /**
     * Defaults to variant 2, which equals C2DM_ENABLED_VARIANT, so isC2dmEnabled returns true
     * until a different variant is stored.
     */
    private static final Experiment C2DM_EXPERIMENT = new Experiment("enable_c2dm", 2);

    /**
     * isC2dmEnabled compares the stored variant against this value.
     */
    private static final int C2DM_ENABLED_VARIANT = 2;

    /**
     * Maps each registered key to its descriptor. It must be declared above the static block,
     * because static initialisers run in text order and the block writes into it.
     */
    private static final Map<String, ConfigValue<?>> CONFIG_VALUES = new HashMap<String, ConfigValue<?>>();
    /**
     * Known experiments by name. saveExperimentVariants adds new names to it at run time, so it
     * can grow after class loading.
     */
    private static final Map<String, Experiment> EXPERIMENTS = new HashMap<String, Experiment>();
    /**
     * Filled only through putExperimentProperty and keyed by property name.
     */
    private static final Map<String, ExperimentProperty<?>> EXPERIMENT_PROPERTIES = new HashMap<String, ExperimentProperty<?>>();

    private static final ConfigValue<String> SMS_SHORT_CODE = new ConfigValue<String>("SmsShortCode", "55555");

    private static final ConfigValue<Boolean> BURSTLY_PRECACHING = new ConfigValue<Boolean>("BurstlyPrecaching", true);

    static {

        // Only descriptors registered here can be updated through saveConfig; keys in a server map
        // that are not registered are skipped silently.
        putConfigValue(WFAppConfig.SERVER_ADDRESS);
        putConfigValue(WFAppConfig.FACEBOOK_PERMISSIONS);
        putConfigValue(WFAppConfig.WITH_FRIENDS_URLS);
        putConfigValue(WFAppConfig.ZTRACK_QUEUE_LENGTH);
        putConfigValue(WFAppConfig.ZTRACK_LOG_EVENTS);
        putConfigValue(WFAppConfig.DEFAULT_FEATURES);
        putConfigValue(WFAppConfig.ADD_FEATURES);
        putConfigValue(WFAppConfig.REMOVE_FEATURES);
        putConfigValue(WFAppConfig.STARTUP_PING_URLS);
        putConfigValue(WFAppConfig.FACEBOOK_APP_ID);
        putConfigValue(WFAppConfig.REQUIRE_INTERNET);
        putConfigValue(WFAppConfig.LOCALIZATION_OVERRIDES);
        putConfigValue(WFAppConfig.FACEBOOK_FRIEND_REFRESH_TIME);
        putConfigValue(WFAppConfig.CHECK_FOR_FACEBOOK_RELOGIN_TIME);
        putConfigValue(WFAppConfig.GAME_LIST_CELL_CACHE_SIZE);
        putConfigValue(WFAppConfig.IMAGE_LOAD_MAX_CONCURRENT_GAME_LIST);
        putConfigValue(WFAppConfig.IMAGE_LOAD_MAX_CONCURRENT_FACEBOOK_FRIENDS);
        putConfigValue(WFAppConfig.ENABLE_PATCHER);
        putConfigValue(WFAppConfig.PATCH_SERVER);
        putConfigValue(WFAppConfig.ENABLE_COIN_STORE);
        putConfigValue(WFAppConfig.PIRATED_TIME_TO_LIVE);
        putConfigValue(WFAppConfig.MAX_ACTIVE_GAMES_FOR_CREATE);

        putConfigValue(WFAppConfig.ENABLE_SUGGESTED_FRIENDS);
        putConfigValue(WFAppConfig.ENABLE_SUGGESTED_FRIENDS_FOR_HIGH_USERS);
        putConfigValue(WFAppConfig.USER_LOW_ENGAGEMENT_MIN);
        putConfigValue(WFAppConfig.USER_LOW_ENGAGEMENT_MAX);
        putConfigValue(WFAppConfig.USER_HIGH_ENGAGEMENT_MIN);
        putConfigValue(WFAppConfig.USER_HIGH_ENGAGEMENT_MAX);
        putConfigValue(WFAppConfig.USER_HIGH_ENGAGEMENT_NO_GAMES);
        putConfigValue(WFAppConfig.USER_HIGH_ENGAGEMENT_ONE_GAME);
        putConfigValue(WFAppConfig.USER_HIGH_ENGAGEMENT_MANY_GAMES);
        putConfigValue(WFAppConfig.USER_LOW_ENGAGEMENT_NO_GAMES);
        putConfigValue(WFAppConfig.USER_LOW_ENGAGEMENT_ONE_GAMES);
        putConfigValue(WFAppConfig.USER_LOW_ENGAGEMENT_MANY_GAMES);

        putConfigValue(WFAppConfig.NUDGE_MINIMUM_TIME);
        putConfigValue(WFAppConfig.NUDGE_REMINDERS_ENABLED);
        putConfigValue(WFAppConfig.NUDGE_STRING);
        putConfigValue(WFAppConfig.NUDGE_FIRST_TIME);
        putConfigValue(WFAppConfig.NUDGE_SECOND_TIME);

        // Experiments go into EXPERIMENTS rather than CONFIG_VALUES, so saveConfig never touches
        // them; their variants arrive through saveExperimentVariants.
        putExperiment(WFAppConfig.LAPSED_USER_EXPERIMENT_ENABLE);
        putConfigValue(WFAppConfig.LAPSED_USER_THRESHOLD_SECONDS);
        putConfigValue(WFAppConfig.LAPSED_USER_MAX_MY_TURN_GAMES_TRIGGER);
        putConfigValue(WFAppConfig.LAPSED_USER_NUM_USERS_DISPLAY);
        putConfigValue(WFAppConfig.LAPSED_USER_AFTER_HOME_KEY);
        putConfigValue(WFAppConfig.BURSTLY_PRECACHING);
        
        putExperiment(WFAppConfig.C2DM_EXPERIMENT);
        
    }

    /**
     * Keyed by field name, so registering a second descriptor with the same name replaces the
     * first.
     */
    protected static void putConfigValue(ConfigValue<?> pConfigValue) {
        CONFIG_VALUES.put(pConfigValue.getFieldName(), pConfigValue);
    }

    /**
     * Keyed by experiment name; a repeated name replaces the earlier descriptor, along with its
     * default variant.
     */
    protected static void putExperiment(Experiment pExperiment) {
        EXPERIMENTS.put(pExperiment.getFieldName(), pExperiment);
    }

    /**
     * Keyed by property name rather than by the name of the property's stored value list.
     */
    protected static void putExperimentProperty(ExperimentProperty<?> pExperimentProperty) {
        EXPERIMENT_PROPERTIES.put(pExperimentProperty.getPropertyName(), pExperimentProperty);
    }

    /**
     * Returns true when the app's software code differs from the one stored at the last save,
     * which includes a first run where the stored version is still 0 (unless the software code is
     * also 0). Otherwise it returns true when the current time minus MIN_TIME_BETWEEN_CHECKS is
     * after the stored fetch time.
     */
    public static boolean shouldFetchConfig() {
        boolean result = false;

        // A new software code forces a fetch whatever the time since the last save.
        if (getInt(LAST_CHECKED_VERSION) == Toybox.getConfigManager().getSoftwareCode()) {
            long timeDiff = Calendar.getInstance().getTimeInMillis() - MIN_TIME_BETWEEN_CHECKS;
            Log.d("DefaultConfigManager", "Time left: " + timeDiff);
            Log.d("DefaultConfigManager", "Last Check Time: " + new Date(getLong(LAST_CHECKED_TIME)));
            Log.d("DefaultConfigManager", "Next Check Time: " + new Date(Calendar.getInstance().getTimeInMillis() - MIN_TIME_BETWEEN_CHECKS));
            // For example, a last check at 1000 ms and a current time of 1500 ms give 1500 - 0 >
            // 1000, which is true; only a clock at or behind the stored stamp returns false.
            result = Calendar.getInstance().getTimeInMillis() - MIN_TIME_BETWEEN_CHECKS > getLong(LAST_CHECKED_TIME);
        } else {
            result = true;
        }

        return result;
    }

    public static String getServerAddress() {
        return getString(SERVER_ADDRESS);
    }

    public static String getFacebookPermissions() {
        return getString(FACEBOOK_PERMISSIONS);
    }

    public static String getWithFriendsUrls() {
        return getString(WITH_FRIENDS_URLS);
    }

    public static int getZTrackQueueLength() {
        return getInt(ZTRACK_QUEUE_LENGTH);
    }

    public static boolean getZTrackLogEvents() {
        return getBoolean(ZTRACK_LOG_EVENTS);
    }

    public static String getDefaultFeatures() {
        return getString(DEFAULT_FEATURES);
    }

    public static String getAddFeatures() {
        return getString(ADD_FEATURES);
    }

    public static String getRemoveFeatures() {
        return getString(REMOVE_FEATURES);
    }

    public static String getStartupPingUrls() {
        return getString(STARTUP_PING_URLS);
    }

    public static String getFacebookAppId() {
        return getString(FACEBOOK_APP_ID);
    }

    public static boolean getRequireInternet() {
        return getBoolean(REQUIRE_INTERNET);
    }

    public static String getLocalizationOverrides() {
        return getString(LOCALIZATION_OVERRIDES);
    }

    public static int getFacebookFriendRefreshTime() {
        return getInt(FACEBOOK_FRIEND_REFRESH_TIME);
    }

    public static int getCheckForFacebookReloginTime() {
        return getInt(CHECK_FOR_FACEBOOK_RELOGIN_TIME);
    }

    public static int getGameListCellCacheSize() {
        return getInt(GAME_LIST_CELL_CACHE_SIZE);
    }

    public static int getImageLoadMaxConcurrentGameList() {
        return getInt(IMAGE_LOAD_MAX_CONCURRENT_GAME_LIST);
    }

    public static int getImageLoadMaxConcurrentFacebookFriends() {
        return getInt(IMAGE_LOAD_MAX_CONCURRENT_FACEBOOK_FRIENDS);
    }

    public static boolean isPatcherEnabled() {
        return getBoolean(ENABLE_PATCHER);
    }

    public static String getPatchServer() {
        return getString(PATCH_SERVER);
    }

    public static boolean isCoinStoreEnabled() {
        return getBoolean(ENABLE_COIN_STORE);
    }

    public static long getPiratedTimeToLive() {
        return getLong(PIRATED_TIME_TO_LIVE);
    }

    public static boolean isSuggestedFriendsEnabled() {
        return getBoolean(ENABLE_SUGGESTED_FRIENDS);
    }

    public static boolean isSuggestedFriendsForHighUsersEnabled() {
        return getBoolean(ENABLE_SUGGESTED_FRIENDS_FOR_HIGH_USERS);
    }

    public static int getUserLowEngagementMin() {
        return getInt(USER_LOW_ENGAGEMENT_MIN);
    }

    public static int getUserLowEngagementMax() {
        return getInt(USER_LOW_ENGAGEMENT_MAX);
    }

    public static int getUserHighEngagementMin() {
        return getInt(USER_HIGH_ENGAGEMENT_MIN);
    }

    public static int getUserHighEngagementMax() {
        return getInt(USER_HIGH_ENGAGEMENT_MAX);
    }

    public static int getUserHighEngagementNoGames() {
        return getInt(USER_HIGH_ENGAGEMENT_NO_GAMES);
    }

    public static int getUserHighEngagementOneGame() {
        return getInt(USER_HIGH_ENGAGEMENT_ONE_GAME);
    }

    public static int getUserHighEngagementManyGames() {
        return getInt(USER_HIGH_ENGAGEMENT_MANY_GAMES);
    }

    public static int getUserLowEngagementNoGames() {
        return getInt(USER_LOW_ENGAGEMENT_NO_GAMES);
    }

    public static int getUserLowEngagementOneGame() {
        return getInt(USER_LOW_ENGAGEMENT_ONE_GAMES);
    }

    public static int getUserLowEngagementManyGames() {
        return getInt(USER_LOW_ENGAGEMENT_MANY_GAMES);
    }

    public static float getNudgeMinimumTime() {
        return getFloat(NUDGE_MINIMUM_TIME);
    }

    public static boolean getNudgeRemindersEnabled() {
        return getBoolean(NUDGE_REMINDERS_ENABLED);
    }

    /**
     * Returns the stored variant index for the lapsed-user experiment, or 0 when none is stored.
     */
    public static int getLapsedUserExperiment() {
        return getInt(LAPSED_USER_EXPERIMENT_ENABLE);
    }

    /**
     * Only variant 2 turns the feature on, so the default of 0 and every other variant leave it
     * off.
     */
    public static boolean isLapsedUserEnabled() {
        return getLapsedUserExperiment() == 2;
    }

    public static long getLapsedUserThresholdSeconds() {
        return getLong(LAPSED_USER_THRESHOLD_SECONDS);
    }

    public static int getLapsedUserMaxMyTurnGamesTrigger() {
        return getInt(LAPSED_USER_MAX_MY_TURN_GAMES_TRIGGER);
    }

    public static int getLapsedUserNumDisplay() {
        return getInt(LAPSED_USER_NUM_USERS_DISPLAY);
    }

    public static boolean getLapsedUserAfterHomeKey() {
        return getBoolean(LAPSED_USER_AFTER_HOME_KEY);
    }

    public static int getMaxActiveGamesToCreate() {
        return getInt(MAX_ACTIVE_GAMES_FOR_CREATE);
    }

    public static String getSmsShortCode() {
        return getString(SMS_SHORT_CODE);
    }
    
    public static boolean isBurstlyPrecachingEnabled() {
        return getBoolean(BURSTLY_PRECACHING);
    }
    

    /**
     * Compares the stored variant with the enabled constant instead of treating any non-zero
     * variant as enabled.
     */
    public static boolean isC2dmEnabled() {
        return getInt(C2DM_EXPERIMENT) == C2DM_ENABLED_VARIANT;
    }

    public static String getNudgeString() {
        return getString(NUDGE_STRING);
    }

    public static int getNudgeFirstTime() {
        return getInt(NUDGE_FIRST_TIME);
    }

    public static int getNudgeSecondTime() {
        return getInt(NUDGE_SECOND_TIME);
    }

    /**
     * Each typed getter reads under the prefixed key and passes the descriptor's default, so an
     * unstored key returns that default.
     */
    protected static int getInt(ConfigValue<Integer> pConfigValue) {
        return Toybox.getConfigManager().getEncryptedInt(WFAppConfig.getSavedConfigFieldName(pConfigValue), pConfigValue.getDefaultValue());
    }

    protected static float getFloat(ConfigValue<Float> pConfigValue) {
        return Toybox.getConfigManager().getEncryptedFloat(WFAppConfig.getSavedConfigFieldName(pConfigValue), pConfigValue.getDefaultValue());
    }

    protected static long getLong(ConfigValue<Long> pConfigValue) {
        return Toybox.getConfigManager().getEncryptedLong(WFAppConfig.getSavedConfigFieldName(pConfigValue), pConfigValue.getDefaultValue());
    }

    protected static String getString(ConfigValue<String> pConfigValue) {
        return Toybox.getConfigManager().getEncryptedString(WFAppConfig.getSavedConfigFieldName(pConfigValue), pConfigValue.getDefaultValue());
    }

    protected static boolean getBoolean(ConfigValue<Boolean> pConfigValue) {
        return Toybox.getConfigManager().getEncryptedBoolean(WFAppConfig.getSavedConfigFieldName(pConfigValue), pConfigValue.getDefaultValue());
    }

    /**
     * The setters accept a descriptor of any type, so the caller must match the setter to the
     * descriptor's type; the getters are typed and will read it back under the same prefixed key.
     */
    protected static void putInt(ConfigValue<?> pConfigValue, int pValue) {
        Toybox.getConfigManager().setEncryptedInt(WFAppConfig.getSavedConfigFieldName(pConfigValue), pValue);
    }

    protected static void putFloat(ConfigValue<?> pConfigValue, float pValue) {
        Toybox.getConfigManager().setEncryptedFloat(WFAppConfig.getSavedConfigFieldName(pConfigValue), pValue);
    }

    protected static void putLong(ConfigValue<?> pConfigValue, long pValue) {
        Toybox.getConfigManager().setEncryptedLong(WFAppConfig.getSavedConfigFieldName(pConfigValue), pValue);
    }

    protected static void putString(ConfigValue<?> pConfigValue, String pValue) {
        Toybox.getConfigManager().setEncryptedString(WFAppConfig.getSavedConfigFieldName(pConfigValue), pValue);
    }

    protected static void putBoolean(ConfigValue<?> pConfigValue, boolean pValue) {
        Toybox.getConfigManager().setEncryptedBoolean(WFAppConfig.getSavedConfigFieldName(pConfigValue), pValue);
    }

    /**
     * For example, "ServerAddress" is stored as "configServerAddress". Experiments share this
     * namespace, so "enable_c2dm" becomes "configenable_c2dm".
     */
    private static String getSavedConfigFieldName(ConfigValue<?> pConfigValue) {
        return "config" + pConfigValue.getFieldName();
    }

    /**
     * Walks a server map and stores each registered key whose value already has the default's
     * class, or is a string that can be parsed into it. Unregistered keys, null values and other
     * mismatched types are skipped. A null map throws when its entry set is requested.
     */
    public void saveConfig(Map<String, Object> pConfig) {

        Iterator<Entry<String, Object>> iterator = pConfig.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();

            String key = entry.getKey();
            Object value = entry.getValue();

            if (CONFIG_VALUES.containsKey(key)) {
                ConfigValue<?> configValue = CONFIG_VALUES.get(key);
                // The target type comes from the runtime class of the default, so each registered
                // default must be non-null.
                Class<?> valueClass = configValue.getDefaultValue().getClass();

                // A value that already has the right type is stored as is; this is also the only
                // path that stores String settings.
                if (valueClass.isInstance(value)) {
                    saveValue(key, value);
                } else if (value instanceof String) {
                    // String values are converted only for Boolean, Float, Integer and Long
                    // defaults; a string for any other type leaves configValue2 null, and nothing
                    // is stored.
                    String configValueStr = (String) value;
                    try {
                        Object configValue2 = null;

                        if (valueClass.equals(Boolean.class)) {
                            // "YES" in any letter case means true; anything else goes to
                            // parseBoolean, which returns true only for "true" in any case, so
                            // "no" or "1" store false.
                            if (configValueStr.equalsIgnoreCase("YES")) {
                                configValue2 = true;
                            } else {
                                configValue2 = Boolean.parseBoolean(configValueStr);
                            }
                        } else if (valueClass.equals(Float.class)) {
                            configValue2 = Float.parseFloat(configValueStr);
                        } else if (valueClass.equals(Integer.class)) {
                            configValue2 = Integer.parseInt(configValueStr);
                        } else if (valueClass.equals(Long.class)) {
                            configValue2 = Long.parseLong(configValueStr);
                        }

                        // A NumberFormatException from any parse skips just that entry and leaves
                        // its earlier stored value in place.
                        if (configValue2 != null) {
                            this.saveValue(key, configValue2);
                        }
                    } catch (NumberFormatException e) {
                    }
                } else {
                    // unsupported type
                }
            }
        }

        // The time and software code are stamped after the loop even when the map is empty or
        // every entry was skipped, which makes shouldFetchConfig return false until the code
        // changes or the clock moves past this stamp.
        putLong(LAST_CHECKED_TIME, Calendar.getInstance().getTimeInMillis());
        putInt(LAST_CHECKED_VERSION, Toybox.getConfigManager().getSoftwareCode());
    }

    /**
     * Returns the registry map itself, so changes made by the caller affect later lookups and
     * saves.
     */
    public static Map<String, ConfigValue<?>> getValues() {
        return WFAppConfig.CONFIG_VALUES;
    }

    /**
     * Dispatches on the registered default's class and casts the value to match; callers must pass
     * a value of that class, or the cast throws ClassCastException.
     */
    private static void saveValue(String pKey, Object pValue) {
        ConfigValue<?> configValue = CONFIG_VALUES.get(pKey);
        Class<?> valueClass = configValue.getDefaultValue().getClass();

        if (valueClass.equals(Boolean.class)) {
            putBoolean(configValue, (Boolean) pValue);
        } else if (valueClass.equals(Float.class)) {
            putFloat(configValue, (Float) pValue);
        } else if (valueClass.equals(Integer.class)) {
            putInt(configValue, (Integer) pValue);
        } else if (valueClass.equals(Long.class)) {
            putLong(configValue, (Long) pValue);
        } else if (valueClass.equals(String.class)) {
            putString(configValue, (String) pValue);
        } else {
            // Reached only for a default whose class is none of the five supported types.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads a registered setting as an Object using the getter for its default's class. A key that
     * is not registered has no descriptor, so the lookup of its default fails.
     */
    public static Object getValue(String pKey) {
        ConfigValue<?> configValue = CONFIG_VALUES.get(pKey);
        Class<?> valueClass = configValue.getDefaultValue().getClass();

        Object value = null;

        if (valueClass.equals(Boolean.class)) {
            value = getBoolean((ConfigValue<Boolean>) configValue);
        } else if (valueClass.equals(Float.class)) {
            value = getFloat((ConfigValue<Float>) configValue);
        } else if (valueClass.equals(Integer.class)) {
            value = getInt((ConfigValue<Integer>) configValue);
        } else if (valueClass.equals(Long.class)) {
            value = getLong((ConfigValue<Long>) configValue);
        } else if (valueClass.equals(String.class)) {
            value = getString((ConfigValue<String>) configValue);
        } else {
            throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Returns the stored variant for a known experiment, or that experiment's default variant when
     * nothing is stored. Unknown names return 0.
     */
    public static int getVariantForExperiment(String experimentName) {
        int result = 0;

        if (EXPERIMENTS.containsKey(experimentName)) {
            Experiment experiment = EXPERIMENTS.get(experimentName);
            result = WFAppConfig.getInt(experiment);
        }

        return result;
    }

    /*
     * Stores the variant of each given experiment; experiments not yet known
     * are registered with the given variant as their default.
     */
    public static void saveExperimentVariants(Map<String, Integer> pExperimentVariants) {
        // A null map is ignored; an empty map changes nothing.
        if (pExperimentVariants == null) {
            return;
        }

        Iterator<Entry<String, Integer>> iterator = pExperimentVariants.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, Integer> entry = iterator.next();
            String experimentName = entry.getKey();
            Integer variantIndex = entry.getValue();

            Experiment experiment;
            // A known experiment gets the variant written to storage. The variant must be non-null
            // here, because putInt unboxes it.
            if (EXPERIMENTS.containsKey(experimentName)) {
                experiment = EXPERIMENTS.get(experimentName);
                putInt(experiment, variantIndex);
            } else {
                // An unknown name is registered with the variant only as its default and nothing
                // is written; getVariantForExperiment still returns that variant while nothing is
                // stored under the key.
                experiment = new Experiment(experimentName, variantIndex);
                putExperiment(experiment);
            }
        }
    }

    /**
     * Picks one value per experiment variant: the stored variant index selects an element from a
     * JSON array kept in a separate string setting, falling back to a fixed default when the index
     * is out of range.
     */
    protected abstract static class ExperimentProperty <T> {
        private static final String CONFIG_VALUES_SUFFIX  = "Values";
        private final String mPropertyName; // name of property
        private final Experiment mExperiment; // experiment associated with property
        /**
         * Stored under "config" + property name + "Values". Its default is the array text passed
         * to the constructor, so the server can replace the candidate list without code changes.
         */
        private final ConfigValue<String> mPropertyValues; // values of property - ex: [0, 1]
        private final T mPropertyDefaultValue;

        /* class constructor */
        
        /*
         * name - name of experiment property
         * experiment - references related experiment in config manager
         * propertyValues - list of possible values of experiment
         * defaultValue - default value
         */
        public ExperimentProperty(String pPropertyName, Experiment pExperiment, String pPropertyValues, T pDefaultValue) {
            mPropertyName            = pPropertyName;
            mExperiment              = pExperiment;
            // For example, a property named "Bonus" keeps its candidate list under the field name
            // "BonusValues".
            mPropertyValues          = new ConfigValue<String>(pPropertyName + CONFIG_VALUES_SUFFIX, pPropertyValues);
            mPropertyDefaultValue    = pDefaultValue;
        }
        
        /*
         * Parses a single element of the property values; implemented by subclasses
         */
        protected abstract T parseValue(String pJSONString) throws NumberFormatException;

        /*
         * Returns list of property values associated with this experiment property,
         * parsed from a JSON array
         */
        private List<T> getPropertyValues(String pJSONString) {
            // Elements parsed before a failure are kept in this list, so a failure mid-way can
            // still leave earlier elements.
            List<T> singleValueList = new ArrayList<T>();
            
            try {
                // Text that is not a JSON array throws here, before anything is added, and yields
                // an empty list.
                JSONArray jsonArray = new JSONArray(pJSONString);

                for (int i = 0; i  < jsonArray.length(); i++) {
                    singleValueList.add(parseValue(jsonArray.getString(i)));
                }                    
                
            } catch (JSONException e) {
                // Value is not an array we'll return the a list with just one element
                while (singleValueList.size() > 1) {
                    // After a JSONException only the first parsed element, if any, is kept.
                    singleValueList.remove(1);
                }
            } catch (NumberFormatException  e) {
                // Value is not a number we'll return the a list with just one element
                while (singleValueList.size() > 1) {
                    // After an element fails to parse, only the first element is kept. For
                    // example, [5, x, 15] gives [5]; a failure on the first element gives an empty
                    // list.
                    singleValueList.remove(1);
                }
            }

            return singleValueList;
        }
        
        /*
         * Return property name
         */
        public String getPropertyName() {
            return mPropertyName;
        }
        
        /*
         * Return value of the variant picked for current experiment
         */
        public T getVariantValue() {
            // get variant
            int experimentVariant = WFAppConfig.getInt(mExperiment);
            
            // Get list of experiment property values
            List<T> experimentPropertyValuesList = this.getPropertyValues(WFAppConfig.getString(mPropertyValues));
            
            // For example, with the values [5, 10, 15], variant 1 gives 10 and variant 3 gives the
            // default. A negative variant is below the size, so it gets element 0 (5). An empty
            // list returns the default for every variant, negatives included.
            return (experimentVariant < experimentPropertyValuesList.size()) ?
                           (experimentVariant >= 0) ?
                               experimentPropertyValuesList.get(experimentVariant) : 
                               experimentPropertyValuesList.get(0) : mPropertyDefaultValue;
        }
    }
    
    /**
     * Parses each array element with Integer.valueOf; a non-integer element throws
     * NumberFormatException, which getPropertyValues handles by trimming the list.
     */
    protected static class ExperimentPropertyInteger extends ExperimentProperty<Integer> {

        public ExperimentPropertyInteger(String pPropertyName, Experiment pExperiment, String pPropertyValues, Integer pDefaultValue) {
            super(pPropertyName, pExperiment, pPropertyValues, pDefaultValue);
        }

        @Override
        protected Integer parseValue(String pJSONString) throws NumberFormatException {
            return Integer.valueOf(pJSONString);
        }
        
    }
    
    /**
     * Each candidate is itself a list, so the stored text is an array of arrays and one variant
     * selects a whole inner list.
     */
    protected static class ExperimentPropertyIntegerList extends ExperimentProperty<List<Integer>> {
        public ExperimentPropertyIntegerList(String pPropertyName, Experiment pExperiment, String pPropertyValues, List<Integer> pDefaultValue) {
            super(pPropertyName, pExperiment, pPropertyValues, pDefaultValue);
        }
        
        @Override
        protected List<Integer> parseValue(String pJSONString) throws NumberFormatException {
            // The element text, such as "[1,2]", is parsed as its own JSON array; text that is not
            // an array yields an empty list instead of an error.
            List<Integer> singleValueList = new ArrayList<Integer>();
            
            try {
                // A JSONException from an inner element is swallowed and returns what was parsed
                // so far, while a non-integer element throws NumberFormatException out to
                // getPropertyValues.
                JSONArray jsonArray = new JSONArray(pJSONString);
                
                for (int i = 0; i  < jsonArray.length(); i++) {
                    singleValueList.add(Integer.valueOf(jsonArray.getString(i)));
                }                    
            } catch (JSONException e) {
            }

            return singleValueList;
        }
    }
    
    /**
     * Pairs a field name with a default. The default's runtime class also sets the stored type
     * that saveConfig, saveValue and getValue dispatch on.
     */
    public static class ConfigValue<T> {
        private final String mFieldName;
        protected final T mDefaultValue;

        public ConfigValue(String pFieldName, T pDefaultValue) {
            this.mFieldName = pFieldName;
            this.mDefaultValue = pDefaultValue;
        }

        public String getFieldName() {
            return this.mFieldName;
        }

        public T getDefaultValue() {
            return this.mDefaultValue;
        }
    }

    /**
     * An experiment is an integer setting whose value is the variant index, so the integer getter
     * and setter read and write it under the same "config" prefix.
     */
    public static class Experiment extends ConfigValue<Integer> {

        public Experiment(String pExperimentName, Integer pDefaultVariant) {
            super(pExperimentName, pDefaultVariant);
        }
    }
}
