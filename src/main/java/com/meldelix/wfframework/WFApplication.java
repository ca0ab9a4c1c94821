package com.meldelix.wfframework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobilereporter.MobileReporter;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.analytics.AnalyticsConfig;
import com.meldelix.toybox.analytics.AnalyticsManager;
import com.meldelix.toybox.analytics.AnalyticsReporter;
import com.meldelix.toybox.analytics.CIPROManager;
import com.meldelix.toybox.analytics.DefaultAnalyticsManager;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.toybox.base.BaseApplication;
import com.meldelix.toybox.payments.GooglePlayStorePurchaseSecurity;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.meco.MecoWrapper;
import com.meldelix.wfframework.payments.WFGooglePlayStorePurchaseVerifier;
import com.meldelix.wfframework.payments.WFLicenseCheckHandler;
import com.meldelix.wfframework.ui.base.WFBaseAssetObserver;
import com.meldelix.wfframework.ui.chat.ChatActivity;
import com.meldelix.wfframework.ui.common.GenericWebViewActivity;
import com.meldelix.wfframework.ui.common.HelpActivity;
import com.meldelix.wfframework.ui.common.NPSWebViewActivity;
import com.meldelix.wfframework.ui.common.TermsOfServiceActivity;
import com.meldelix.wfframework.ui.common.TwitterActivity;
import com.meldelix.wfframework.ui.common.UserAccountSupportActivity;
import com.meldelix.wfframework.ui.common.WebsiteActivity;
import com.meldelix.wfframework.ui.facebook.FacebookContactsActivity;
import com.meldelix.wfframework.ui.game.WFGameActivity;
import com.meldelix.wfframework.ui.gamelist.ContactListActivity;
import com.meldelix.wfframework.ui.gamelist.CreateGameActivity;
import com.meldelix.wfframework.ui.gamelist.GameListActivity;
import com.meldelix.wfframework.ui.gamelist.LapsedUserActivity;
import com.meldelix.wfframework.ui.gamelist.SearchUserActivity;
import com.meldelix.wfframework.ui.launch.MainActivity;
import com.meldelix.wfframework.ui.login.GWFSyncActivity;
import com.meldelix.wfframework.ui.login.UserLoginActivity;
import com.meldelix.wfframework.ui.settings.OptionsMenuActivity;
import com.meldelix.wfframework.ui.settings.OptionsMenuActivityCompat;
import com.meldelix.wfframework.ui.settings.SettingsActivity;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsActivity;
import com.meldelix.wfframework.ui.store.StoreActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Application object for the app.
 */
public abstract class WFApplication extends BaseApplication implements AnalyticsReporter {
    private static final String LOG_TAG = WFApplication.class.getSimpleName();

    /**
     * Defines the installation source of an application. Used to gather other qualifiers used when specifying an AppSku.
     */
    public enum InstallationSource {
        GooglePlayStore,
        AmazonAppstore,
        VCASTApps,
        TMobilePreload,
        TMobileStore,
        ATTPreload,
    };

    /**
     * Defines various SKU values determined by where the app was downloaded from and what platform it runs on. Used for
     * world builder and as qualifiers for the forced upgrade URL.
     */
    public enum AppSku {

        GooglePlayStoreFree("Android", InstallationSource.GooglePlayStore),
        GooglePlayStorePaid("AndroidPaid", InstallationSource.GooglePlayStore),
        AmazonAppstoreFree("AndroidAmazon", InstallationSource.AmazonAppstore),
        ATTPreloadFree("AndroidATT", InstallationSource.ATTPreload),
        VCASTApps("Android", InstallationSource.VCASTApps),
        TMobilePreload("Android", InstallationSource.TMobilePreload),
        TMobileStore("Android", InstallationSource.TMobileStore),
        ;
        private final String mAppSkuQualifierString;
        private final InstallationSource mInstallationSource;

        private AppSku(String appSkuQualifierString, InstallationSource installationSource) {
            mAppSkuQualifierString = appSkuQualifierString;
            mInstallationSource = installationSource;
        }

        /**
         * @return A SKU qualifier string. Used for determining world content and for the forced upgrade URL.
         */
        public String getAppSkuQualifierString() {
            return mAppSkuQualifierString;
        }

        public InstallationSource getInstallationSource() {
            return mInstallationSource;
        }
    };

    // Game name is the display name and friendly name of the app
    private String mGameName;

    // Game type is the short name and it is used to identify directory for ccbi, images and sprites
    private String mGameType;

    //Acronym used for ZTrack wf game activity
    private String mGameAcronym;

    // URL protocol for server - http or https
    private String mServerProtocol;

    private String mServerAddress;

    private String mFacebookAppId;

    // If app has displayed splash or not.  Used to determine where to send you after login scenarios
    private boolean mHasShownSplash;

    /**
     * This is set in onCreate and stays null until the application has been created.
     */
    private static WFApplication sApplication;

    // NPS Survey ID of the particular game
    private int mNPSSurveyId;

    private int mZTrackGameId;

    public int getZTrackGameId() {
        return mZTrackGameId;
    }

    /**
     * @return The name of this application
     */
    protected abstract String getApplicationName();

    /**
     * @return The full name of this application
     */
    protected abstract String getApplicationFullName();

    /**
     *
     * @return The game name which is the internal name of the game
     */
    protected String getGameName() {
        return mGameName;
    }

    /**
     *
     * @return The game type which is the short name of the game. It is also used for directory names like "ccbi", "images", etc
     */
    protected String getGameType() {
        return mGameType;
    }

    /**
     * @return The game acronym to be used for Ztrack stats
     */
    protected String getGameAcronym() {
        return mGameAcronym;
    }

    protected abstract String getDatabaseName();
    protected abstract String getPreferencesFilename();

    protected abstract String getFlurryId();
    protected abstract int getZTrackClientId();

    public String getServerUrl() {
        return mServerProtocol + "://" + mServerAddress;
    }

    protected String getFacebookUrl() {
        return null;
    }

    public String getFacebookAppId() {
        return mFacebookAppId;
    }

    protected abstract String getHelpUrl();

    protected abstract String getTosUrl();

    protected abstract String getUserAccountSupportUrl();

    protected abstract String getSupportUrl();

    protected abstract String getWebsiteUrl();

    public abstract MecoWrapper.StartupConfig getMecoStartupConfig();

    protected abstract String getFriendlyAppUrl();
    protected abstract String getGooglePlayUrl();
    protected abstract String getiTunesUrl();
    protected abstract String getNewsFeedUrl();
    protected abstract String getNewsTickerUrl();

    protected abstract int getSoftwareBuildVersion();
    protected abstract int getGamePropertiesResourceId();

    //Returns NPS Survey Id for particular game
    public int getNPSSurveyId(){
        return mNPSSurveyId;
    }

    protected String getServerConfigUrl() {
        return null;
    }

    /**
     * Applications wanting to take advantage of in-app purchases should override this method to provide the product id
     * for the app's ad removal item.
     *
     * @return The app's product id that removes ads or null if it doesn't have one.
     */
    protected String getAdRemovalProductId() {
        return null;
    }

    /**
     * Defines app specific ad configuration used for the game list and game screens.
     * @return The configuration by which to display ads for the game list
     */
    protected abstract AdConfig getGameListAdConfig();

    /**
     * @return The configuration by which to display ads for the game screen
     */
    protected abstract AdConfig getGameActivityAdConfig();

    protected abstract String getSparqVisitLink();

    protected abstract String getForcedUpgradeUrl(boolean market);

    /**
     * Return empty list by default. If an app overrides the method, it should still include all elements in the list defined by WFFramework.
     */
    protected List<String> getExplicitlyEnabledFeatures() {
        List<String> features = new ArrayList<String>();

        return features;
    }

    /**
     * Returns null by default. Applications should return a list of features to explicitly disable.
     */
    protected List<String> getExplicitlyDisabledFeatures() {
        // Null here means nothing is explicitly disabled.
        return null;
    }

    /**
     * Applications wanting to play sounds should override this method and register each sound resource using
     * Toybox.getSoundManager().registerSoundResource(). Each sound should be uniquely identified using a String key.
     *
     *  Toybox.getSoundManager().registerSoundResource("coins_sound_id", R.raw.coins_sound);
     */
    protected void registerSounds() {
    }

    /**
     * Gives applications an opportunity to load localized resources. Applications should override this method to
     * provide their own implementation.
     *
     * @param context Context that can be used to acquire resources.
     */
    protected void loadLocalization(Context context) {
    }

    protected abstract String getActiveGameCountElement();

    protected abstract String getLastActiveElement();

    /**
     * Registers the app's custom dataHomes, dataObjects, state classes etc. with the framework.
     */
    protected abstract void registerCustomFrameworkImplementations();

    /**
     * Registers the app's custom activity classes with the activity manager.
     */
    protected abstract void registerCustomActivities();

    /**
     * Apps must provide an xPromoIconRemotePath. This must be the root path of where the apps icons will be hosted
     */
    public abstract String getXPromoIconRemotePathBase();

    /**
     * Child classes override to report whether an upgrade is required. False by default.
     */
    protected boolean isUpgradeRequired() {
        return false;
    }

    @Override
    protected boolean getDebugLoggingEnabled() {
        return false;
    }

    /**
     * Loads properties for the current environment.
     */
    private void extractEnvironmentProperties() {
        // The game properties file is required; a read failure throws IllegalStateException from
        // loadProperty.
        extractProperties(loadProperty(getGamePropertiesResourceId()));

        //The SKU property is optional so ensure it has been set.
        if (getSkuPropertiesResourceId() != -1) {
            extractProperties(loadProperty(getSkuPropertiesResourceId()));
        }
    }

    /**
     * Each key keeps the current value when it is missing, which makes a second file a partial
     * overlay. For example, a SKU file with only GAME_NAME changes nothing else.
     */
    private void extractProperties(Properties p) {
        mServerProtocol = p.getProperty("GWF_SERVER_PROTOCOL", mServerProtocol);
        mServerAddress = p.getProperty("GWF_SERVER_ADDRESS", mServerAddress);
        mFacebookAppId = p.getProperty("FACEBOOK_APP_ID", mFacebookAppId);
        mGameName = p.getProperty("GAME_NAME", mGameName);
        mGameType = p.getProperty("GAME_TYPE", mGameType);
        mGameAcronym = p.getProperty("GAME_ACRONYM", mGameAcronym);
        // A present but non-numeric NPS_SURVEY_ID or ZTRACK_GAME_ID throws NumberFormatException,
        // which aborts onCreate. A missing key leaves the field at 0.
        if (p.containsKey("NPS_SURVEY_ID")) {
            mNPSSurveyId = Integer.valueOf(p.getProperty("NPS_SURVEY_ID"));
        }
        if (p.containsKey("ZTRACK_GAME_ID")) {
            mZTrackGameId = Integer.parseInt(p.getProperty("ZTRACK_GAME_ID"));
        }
    }

    /**
     * An IOException is rethrown as IllegalStateException, so callers never get a null result. An
     * exception from close is swallowed, so a stream that was read still counts.
     */
    private Properties loadProperty(int resourceId) {
        Properties p = null;

        InputStream stream = null;
        try {
            stream = getResources().openRawResource(resourceId);
            p = new Properties();
            p.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }

        return p;
    }

    protected abstract WFFrameworkFragmentManager getFragmentManager();

    /**
     * Retrieves the overriding sku-specific property resource identifier. Defaults to -1 which indicates there is no sku
     * specific property.
     */
    protected int getSkuPropertiesResourceId() {
        return -1;
    }

    /**
     * This method should return the current app's installation source and sku.
     */
    public abstract AppSku getAppSku();

    /**
     * Gets the URL that will rejump in to the app/game. The format is [user facing URL]?bundle=[game name][sku]&version=[version]
     *
     * @param baseUrl
     *            - the initial URL for the page.
     */
    public String getJumpUrl(String baseUrl) {
        // The game name and SKU qualifier are joined with no separator. For example, "Foo" with
        // GooglePlayStorePaid gives "?bundle=FooAndroidPaid&version=...".
        return baseUrl + "?bundle=" + getGameName() + getAppSku().getAppSkuQualifierString() + "&version="
                + ApplicationUtils.getVersionName(this);
    }

    /**
     * This throws rather than returning null, so every static accessor below fails fast when the
     * manifest names some other Application class.
     */
    private static WFApplication validateIsWFApplication(Context ctx) {
        // Verify that this application is a WFApplication. This validation provides some level of certainty that if an
        // application
        // attempts to create a WFApplication derivative object, it will through it's related Application class before it
        // directly
        // or indirectly requests a static utility function from WFApplication.
        if ((ctx.getApplicationContext()) instanceof WFApplication == false) {
            throw new IllegalStateException(
                    String.format(
                            "The Application '%s' isn't a WFApplication; verify that the manifest is correct",
                            ctx.getApplicationContext()));
        }

        return (WFApplication) ctx.getApplicationContext();
    }

    public static boolean isUpgradeRequired(Context ctx) {
        return validateIsWFApplication(ctx).isUpgradeRequired();
    }

    public static String getApplicationName(Context ctx) {
        return validateIsWFApplication(ctx).getApplicationName();
    }

    public static String getApplicationFullName(Context ctx) {
        return validateIsWFApplication(ctx).getApplicationFullName();
    }

    public static int getSoftwareBuildVersion(Context ctx) {
        return validateIsWFApplication(ctx).getSoftwareBuildVersion();
    }

    public static String getGameName(Context ctx) {
        return validateIsWFApplication(ctx).getGameName();
    }

    public static String getHelpUrl(Context ctx) {
        return validateIsWFApplication(ctx).getHelpUrl();
    }


    public static String getTosUrl(Context ctx) {
        return validateIsWFApplication(ctx).getTosUrl();
    }

    public static String getUserAccountSupportUrl(Context ctx) {
        return validateIsWFApplication(ctx).getUserAccountSupportUrl();
    }


    public static String getSupportUrl(Context ctx) {
        return validateIsWFApplication(ctx).getSupportUrl();
    }

    public static String getWebsiteUrl(Context ctx) {
        return validateIsWFApplication(ctx).getWebsiteUrl();
    }

    public static MecoWrapper.StartupConfig getMecoStartupConfig(Context ctx) {
        return validateIsWFApplication(ctx).getMecoStartupConfig();
    }

    public static String getFriendlyAppUrl(Context ctx) {
        return validateIsWFApplication(ctx).getFriendlyAppUrl();
    }

    public static String getGooglePlayUrl(Context ctx) {
        return validateIsWFApplication(ctx).getGooglePlayUrl();
    }

    public static String getiTunesUrl(Context ctx) {
        return validateIsWFApplication(ctx).getiTunesUrl();
    }

    public static String getNewsFeedUrl(Context ctx) {
        return validateIsWFApplication(ctx).getNewsFeedUrl();
    }

    public static String getNewsTickerUrl(Context ctx) {
        return validateIsWFApplication(ctx).getNewsTickerUrl();
    }

    public static String getForcedUpgradeUrl(Context ctx, boolean market) {
        return validateIsWFApplication(ctx).getForcedUpgradeUrl(market);
    }

    public static String getServerConfigUrl(Context ctx) {
        return validateIsWFApplication(ctx).getServerConfigUrl();
    }

    public static AdConfig getGameListAdConfig(Context ctx) {
        return validateIsWFApplication(ctx).getGameListAdConfig();
    }

    public static AdConfig getGameActivityAdConfig(Context ctx) {
        return validateIsWFApplication(ctx).getGameActivityAdConfig();
    }

    public static String getSparqVisitLink(Context ctx) {
        return validateIsWFApplication(ctx).getSparqVisitLink();
    }

    public static AppSku getAppSku(Context ctx) {
        return validateIsWFApplication(ctx).getAppSku();
    }

    public static String getJumpUrl(Context ctx, String baseUrl) {
        return validateIsWFApplication(ctx).getJumpUrl(baseUrl);
    }

    public static String getFacebookUrl(Context ctx) {
        return validateIsWFApplication(ctx).getFacebookUrl();
    }

    /**
     *
     * @return Whether the patcher should be turned on.  On by default.
     */
    public boolean isPatcherSupported() {
        return true;
    }

    public static String getAdRemovalProductId(Context ctx) {
        return validateIsWFApplication(ctx).getAdRemovalProductId();
    }

    /**
     *
     * @return Whether to show ads.  Based on license and payment center
     */
    public static boolean shouldShowAds() {
        // Ads show only when no ad-removal item is owned and the license check threshold has been
        // passed.
        return !WFFramework.getInventoryCenter().hasNoAds() && WFLicenseCheckHandler.hasPassedPiratedThreshold();
    }

    public static boolean isPatcherSupported(Context ctx) {
        return validateIsWFApplication(ctx).isPatcherSupported();
    }

    // Returns the NPS Survey URL; null by default
    public String getNPSSurveyURL(){
        //Not needed for WF
        return null;
    }

    public static String getNPSSurveyURL(Context ctx){
        return validateIsWFApplication(ctx).getNPSSurveyURL();
    }

    /**
     * This returns null before onCreate has run.
     */
    public static WFApplication getApplication() {
        return sApplication;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        Log.init(getApplicationContext(), true);
        // The reporter is handed the log file path, so it is set up right after the log and before
        // anything else in startup that might log or fail.
        MobileReporter.INSTANCE.init(getApplicationContext(), Log.pathToFile());

        // Initialize profiler
        Toybox.getProfiler().startProfile("application_loaded");

        // The base class is set up before sApplication is published, so anything that reaches the
        // instance through getApplication() sees a created application.
        super.onCreate();

        // Set app application instance
        sApplication = this;

        // Load properties for each environment
        extractEnvironmentProperties();

        // Run preInitialize method for child class
        preInitialize();

        // Initialization of ConfigManager
        Toybox.getConfigManager().init(this, getPreferencesFilename(), getGameName());

        // Initialize feature manager before the sound manager
        Toybox.getFeatureManager().initialize(this, getExplicitlyEnabledFeatures(), getExplicitlyDisabledFeatures());

        // Set up the analytics.
        initAnalytics();

        // Initialize SoundManager
        Toybox.getSoundManager().init(this);
        Toybox.getVibrationManager().init(this);

        // Init the tracker, but do not turn it on yet.
        Toybox.getInstallTracker().init(this, getZTrackGameId());

        Toybox.getFacebookManager().init(this, getFacebookAppId());

        // Register custom framework implementations
        registerCustomFrameworkImplementations();

        // Initialize DB for UtilityCenter
        WFFramework.getUtilityCenter().init(this, getDatabaseName(), getGameType(), getServerUrl());

        // Check if this is a cold start or first time
        boolean isFreshInstall = WFFramework.getLocalStorage().getUserPreferences().isFreshInstallCompleted();
        // The "FirstTime" mode starts while the fresh-install flag is still false; this method
        // never sets the flag.
        if (isFreshInstall == false) {

            // Broadcast FirstTime
            GameModeManager.getInstance().startMode("FirstTime");

        } else {

            // Broadcast ColdStart
            GameModeManager.getInstance().startMode("ColdStart");

        }

        Toybox.getAssetManager().init(this);
        Toybox.getAssetManager().addAssetObserver(new WFBaseAssetObserver());

        // Set WF activity classes with activity utility
        registerDefaultActivities();

        // Set fragment manager
        WFFrameworkFragmentManager.setInstance(getFragmentManager());

        // Set custom activity classes if overriden.
        registerCustomActivities();

        // Register Sounds
        registerSounds();

        // Initialize Localization
        loadLocalization(WFApplication.getApplication());

        // Register a Google Play Store purchase verifier when appropriate.
        if (getAppSku().getInstallationSource() == InstallationSource.GooglePlayStore) {
            GooglePlayStorePurchaseSecurity.setVerifier(new WFGooglePlayStorePurchaseVerifier());
        }

        // Initialize sound volumes and the sounds and vibration choices
        Toybox.getSoundManager().setSoundVolume(
                WFFramework.getUserCenter().getUserPreferences().getSoundEffectsVolume());
        Toybox.getSoundManager().setMusicVolume(WFFramework.getUserCenter().getUserPreferences().getMusicVolume());
        Toybox.getConfigManager().setBoolean(ToyboxConstants.CONFIG_KEY_ENABLE_SOUNDS,
                WFFramework.getUserCenter().getUserPreferences().isSoundsEnabled());
        Toybox.getConfigManager().setBoolean(ToyboxConstants.CONFIG_KEY_ENABLE_VIBRATION,
                WFFramework.getUserCenter().getUserPreferences().isVibrationEnabled());

        // Run post initialize for child classes
        postInitialize();
    }

    /**
     * Initializes the analytics: configures Flurry and ZTrack, initializes the CIPRO manager and registers this
     * application as the analytics reporter.
     */
    public void initAnalytics() {
        // Initialize the config objects for Flurry and ZTrack.
        AnalyticsConfig.FlurryAnalyticsConfig flurryConfig = new AnalyticsConfig.FlurryAnalyticsConfig();
        flurryConfig.flurryId = getFlurryId();
        AnalyticsConfig.ZTrackAnalyticsConfig ztrackConfig = new AnalyticsConfig.ZTrackAnalyticsConfig();
        ztrackConfig.zTrackClientId = getZTrackClientId();
        ztrackConfig.zTrackGameId = getZTrackGameId();
        ztrackConfig.zTrackServerUrl = getServerUrl();

        // Initialize the AnalyticsManager, which controls reporting to Flurry and ZTrack.
        AnalyticsManager analyticsManager = Toybox.getAnalyticsManager();
        analyticsManager.init(this, WFFramework.getAnalyticsDetailer(), flurryConfig, ztrackConfig);

        // Initialize CIPRO
        Toybox.getCIPROManager().init(this);

        // Registration comes last, after CIPRO is set up; onTerminate undoes it.
        analyticsManager.registerAnalyticsReporter(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Toybox.getAnalyticsManager().deregisterAnalyticsReporter(this);
    }

    /**
     * For child classes to override
     */
    protected void postInitialize() {

    }

    /**
     * For child classes to override
     */
    protected void preInitialize() {

    }

    /**
     * Method to add WF activities to Activity Utility when app is launched
     */
    private static void registerDefaultActivities() {

        WFFrameworkActivityManager.getInstance().setMainActivity(MainActivity.class);
        WFFrameworkActivityManager.getInstance().setGameEntryActivity(WFGameActivity.class);

        // Below HONEYCOMB the options menu uses the compat activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            WFFrameworkActivityManager.getInstance().setOptionsActivity(OptionsMenuActivity.class);
        } else {
            WFFrameworkActivityManager.getInstance().setOptionsActivity(OptionsMenuActivityCompat.class);
        }

        WFFrameworkActivityManager.getInstance().setSettingsActivity(SettingsActivity.class);
        WFFrameworkActivityManager.getInstance().setUserAccountSettingsActivity(UserAccountSettingsActivity.class);
        WFFrameworkActivityManager.getInstance().setTwitterActivity(TwitterActivity.class);
        WFFrameworkActivityManager.getInstance().setGameActivity(WFGameActivity.class);
        WFFrameworkActivityManager.getInstance().setChatActivity(ChatActivity.class);
        WFFrameworkActivityManager.getInstance().setGameListActivity(GameListActivity.class);
        WFFrameworkActivityManager.getInstance().setCreateGamesActivity(CreateGameActivity.class);
        WFFrameworkActivityManager.getInstance().setHelpActivity(HelpActivity.class);
        WFFrameworkActivityManager.getInstance().setTermsOfServiceActivity(TermsOfServiceActivity.class);
        WFFrameworkActivityManager.getInstance().setUserAccountSupportActivity(UserAccountSupportActivity.class);
        WFFrameworkActivityManager.getInstance().setWebsiteActivity(WebsiteActivity.class);
        WFFrameworkActivityManager.getInstance().setLoginActivity(UserLoginActivity.class);
        WFFrameworkActivityManager.getInstance().setSearchUserActivity(SearchUserActivity.class);
        WFFrameworkActivityManager.getInstance().setContactListActivity(ContactListActivity.class);
        WFFrameworkActivityManager.getInstance().setFacebookContactsActivity(FacebookContactsActivity.class);
        WFFrameworkActivityManager.getInstance().setGwfSyncActivity(GWFSyncActivity.class);
        WFFrameworkActivityManager.getInstance().setGenericWebViewActivity(GenericWebViewActivity.class);
        WFFrameworkActivityManager.getInstance().setLapsedUserActivity(LapsedUserActivity.class);
        //Added NPSWebViewActivity to Activity Manager
        WFFrameworkActivityManager.getInstance().setNPSSurveyActivity(NPSWebViewActivity.class);
        WFFrameworkActivityManager.getInstance().setStoreActivity(StoreActivity.class);

    }

    public String getXPromoIconExtension() {
        return ".png";
    }

    public String getXPromoIconLocalPath() {
        return "XpromoIcons";
    }

    /**
     * Once-at-startup items to report to ZTrack
     */
    @Override
    public void reportOnceAStartupData(Context context) {

    }

    /**
     * Once-a-session items to report to ZTrack
     */
    @Override
    public void reportOnceASessionData(Context context) {

        // This runs off the calling thread at minimum priority because it reads the games and
        // moves from storage.
        Thread zTrackOnceASessionThread = new Thread()
        {
            @Override
            public void run() {
                setName("zTrackOnceASessionThread");
                setPriority(Thread.MIN_PRIORITY);
                reportOnceASessionData();
            }
        };
        zTrackOnceASessionThread.start();
    }

    protected void reportOnceASessionData() {
        ztLogGameStats();
        ztLogSku();
        logCountDetailStats();
    }

    @Override
    public void reportOnceASessionEndData(Context context) {

    }

    /**
     * Logs game stats for how long you have been waiting on a move.
     */
    public void ztLogGameStats() {
        long numMin;
        List<WFMove> moves;
        WFMove move;

        List<WFGame> games = WFFramework.getGameCenter().getGames(0);
        // Only games in YourMove or TheirMove are reported, and each uses its most recent stored
        // move.
        for (WFGame game : games) {
            if (game == null || (game.getDisplayState() != WFGame.WFGameDisplayState.YourMove && game.getDisplayState() != WFGame.WFGameDisplayState.TheirMove)) {
                continue;
            }
            moves = WFFramework.getMoveDataHome().findByGameId(game.getGameId());
            if (moves == null || moves.size() <= 0) {
                continue;
            }
            move = moves.get(moves.size() - 1);
            if (move == null) {
                continue;
            }
            // This converts milliseconds to whole minutes, truncated. For example, 150000 ms gives
            // 2. A negative value means the move time is in the future, and that game is skipped.
            numMin = ((System.currentTimeMillis() - (move.getCreatedAt()).getTime()) / 1000) / 60;
            if (numMin < 0) {
                continue;
            }
            switch (game.getDisplayState()) {
                case YourMove:
                    Toybox.getAnalyticsManager().ztCount("game_stats", "my_turn", "minutes_since_last_move", null, null, String.valueOf(numMin), null);
                    break;
                case TheirMove:
                    Toybox.getAnalyticsManager().ztCount("game_stats", "your_turn", "minutes_since_last_move", null, null, String.valueOf(numMin), null);
                    break;
            }
        }
    }

    /**
     * Logs SKU and platform version.
     */
    private void ztLogSku() {
        try {
            Log.i(LOG_TAG, "Reporting once a session data");
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String gameBuildVersion = pInfo.versionName;
            String phoneDetail = Build.BRAND;
            phoneDetail += " " + Build.MODEL;
            String osDetail = Build.VERSION.RELEASE;
            Toybox.getAnalyticsManager().ztCount("SKU", "1", gameBuildVersion, phoneDetail, osDetail, null, null);
        } catch (Exception e) {
            // Any failure here is only logged, so session reporting goes on with the detail stats.
            Log.w(LOG_TAG, "Error loading once at startup data" + e, e);
        }
    }

    /**
     * Logs ZTrack count details if the experiment is enabled.
     */
    private void logCountDetailStats() {
        String expName = getGameAcronym() + "_report_cipro";
        // Variant 0 turns detail reporting on.
        if (WFAppConfig.getVariantForExperiment(expName) == 0) {
            long userId;

            // This cast assumes the analytics manager is a DefaultAnalyticsManager; any other
            // implementation throws ClassCastException on this thread.
            DefaultAnalyticsManager man = (DefaultAnalyticsManager)Toybox.getAnalyticsManager();

            if (WFFramework.getUserCenter().getCurrentUser() != null) {
                userId = WFFramework.getUserCenter().getCurrentUser().getUserId();
            } else {
                // With no logged-in user, a negative session id is used in place of the user id.
                userId = Toybox.getAnalyticsManager().sessionRandomNegative();
            }

            man.ztCountDetail(String.valueOf(userId),
                    CIPROManager.getInstance().getStatsFromLastSession());
        }
    }

    public abstract void profileLoadingTime(boolean loading);

    public boolean shouldDisplaySuggestedFriends() {
        return WFAppConfig.isSuggestedFriendsEnabled();

    }

    public boolean shouldDisplayLapsedUser() {
        return WFAppConfig.isLapsedUserEnabled();

    }

    public static String getActiveGameCountElement(Context ctx) {
        return WFApplication.validateIsWFApplication(ctx).getActiveGameCountElement();
    }

    public static String getLastActiveElement(Context ctx) {
        return WFApplication.validateIsWFApplication(ctx).getLastActiveElement();
    }

    /**
     * @deprecated Tablet support is no longer decided here.
     */
    @Deprecated
    protected boolean hasTabletSupport() {
        return false;
    }

    /**
     * @deprecated Tablet support is no longer decided here.
     */
    @Deprecated
    public static boolean hasTabletSupport(Context ctx) {
        return WFApplication.validateIsWFApplication(ctx).hasTabletSupport();
    }

    /**
     * @return Whether this application/platform is a registered trademark or not.
     */
    public boolean isRegisteredTrademark() {
        return true;
    }

    public static String getHelpUrlParams(Context ctx) {
        return validateIsWFApplication(ctx).getHelpUrlParams();
    }

    public String getHelpUrlParams() {
        // Every parameter begins with '&', so the caller appends the result to a URL that already
        // has a query.
        StringBuilder queryParamBuilder = new StringBuilder();

        WFUser user = WFFramework.getUserCenter().getCurrentUser();
        boolean fbAttached = WFFramework.getRemoteService().getFacebookAttached();
        Context appContext = WFApplication.getApplication();

        // When Facebook is attached, the Facebook id is sent as uid; otherwise the game user id is
        // sent. isFB tells the two apart.
        if (user != null) {
            queryParamBuilder.append("&uid=");
            queryParamBuilder.append(fbAttached ?
                    Long.toString(WFFramework.getUserCenter().getCurrentUser().getFacebookId()) :
                    Long.toString(WFFramework.getUserCenter().getCurrentUser().getUserId()));
        }

        queryParamBuilder.append("&isFB=");
        queryParamBuilder.append(Boolean.toString(fbAttached));
        queryParamBuilder.append("&CsLayoutId=WEB_MOBILE");
        queryParamBuilder.append("&CsAppTypeId=ANDROID_APP");
        queryParamBuilder.append("&CsTargetId=CONTACT_US");

        if (user != null) {
            String displayName = user.getDisplayName();
            // The split is on the last space. For example, "Ann Marie Lee" gives FirstName "Ann
            // Marie" and LastName "Lee". A name with no space is sent only as FirstName. A null
            // display name throws here.
            int lastIndex = displayName.lastIndexOf(" ");
            queryParamBuilder.append("&FirstName=");

            if (lastIndex == -1) { // No space so no last name.
                queryParamBuilder.append(displayName);
            } else {
                queryParamBuilder.append(displayName.substring(0, lastIndex));
                queryParamBuilder.append("&LastName=");
                queryParamBuilder.append(displayName.substring(lastIndex + 1));
            }
        }

        queryParamBuilder.append("&CsDeviceModel=");
        queryParamBuilder.append(CurrentDevice.getModel());
        queryParamBuilder.append("&ClientOS=");
        queryParamBuilder.append(CurrentDevice.getOperatingSystem());
        queryParamBuilder.append("&ClientOSVersion=");
        queryParamBuilder.append(CurrentDevice.getOSVersion());

        // If the package cannot be found, GameBuildVersion is left out, and the other parameters
        // are still returned.
        try {
            queryParamBuilder.append("&GameBuildVersion="
                    + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }

        return queryParamBuilder.toString();
    }

    public static String getFacebookPermissions(){
        return WFAppConfig.getFacebookPermissions();
    }

    /**
     * @return Returns whether the application has shown a splash once already since being opened or not. 
     *     True if so, false if not.
     */
    public boolean hasShownSplash() {
        return mHasShownSplash;
    }
    
    /**
     * Sets if the application has shown the splash already
     * @param hasShown True if you're saying it has, false if you're saying it hasn't.
     */
    public void setShownSplash(boolean hasShown) {
        this.mHasShownSplash = hasShown;
    }
}
