package com.meldelix.gswf;

import android.content.Context;

import com.meldelix.gswf.appmodel.GameshowAppConfig;
import com.meldelix.gswf.appmodel.GameshowGameCenter;
import com.meldelix.gswf.appmodel.GameshowUserCenter;
import com.meldelix.gswf.appmodel.GameshowUtilityCenter;
import com.meldelix.gswf.localstorage.GameshowLocalStorage;
import com.meldelix.gswf.meco.MecoConstants;
import com.meldelix.gswf.other.LocalizationOverride;
import com.meldelix.gswf.remoteservice.GameshowHttpRemoteService;
import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.burstly.BurstlyAdConfig;
import com.meldelix.toybox.facebook.FacebookConstants;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.meco.MecoWrapper;

/**
 * The game's application: hands the Gameshow classes and values to the framework.
 */
public class GameshowApplication extends WFApplication {

    @Override
    protected String getApplicationName() {
        return getString(R.string.app_name_paid);
    }

    @Override
    protected String getApplicationFullName() {
        return getString(R.string.app_full_name);
    }

    @Override
    protected String getDatabaseName() {
        return getGameType() + ".db";
    }

    @Override
    protected String getPreferencesFilename() {
        return getGameType() + "_preferences";
    }

    @Override
    protected String getFlurryId() {
        return BuildConstants.FLURRY_ID;
    }

    @Override
    protected int getZTrackClientId() {
        return BuildConstants.ZTRACK_CLIENT_ID;
    }

    // The web pages (/pages/<name>, /news/...) are served beside the game server the properties file names.
    @Override
    protected String getHelpUrl() {
        return getServerUrl() + "/pages/help";
    }

    @Override
    protected String getTosUrl() {
        return getServerUrl() + "/pages/tos";
    }

    @Override
    protected String getUserAccountSupportUrl() {
        return getServerUrl() + "/pages/account_support";
    }

    @Override
    protected String getSupportUrl() {
        return getServerUrl() + "/pages/support";
    }

    @Override
    protected String getWebsiteUrl() {
        return getServerUrl() + "/pages/website";
    }

    @Override
    public MecoWrapper.StartupConfig getMecoStartupConfig() {
        return new MecoWrapper.StartupConfig(MecoConstants.GAME_ID,
                BuildConstants.PAID_VERSION ? MecoConstants.GAME_SKU_ID_PAID : MecoConstants.GAME_SKU_ID_FREE,
                MecoConstants.HMAC_KEY, MecoConstants.NUM_STARTUP_RETRIES, MecoConstants.PLAYER_DATA_SYNC_INTERVAL,
                MecoConstants.FULL_SYNC_INTERVAL, MecoConstants.SYNC_TIMEOUT_INTERVAL, BuildConstants.MECO_SMOKE);
    }

    @Override
    protected String getFriendlyAppUrl() {
        return getServerUrl() + "/app";
    }

    @Override
    protected String getGooglePlayUrl() {
        return "market://details?id=" + getPackageName();
    }

    @Override
    protected String getiTunesUrl() {
        return getString(R.string.GamesWithFriendsFreeItunesURL);
    }

    @Override
    protected String getNewsFeedUrl() {
        return getServerUrl() + "/news/feed";
    }

    @Override
    protected String getNewsTickerUrl() {
        return getServerUrl() + "/news/ticker";
    }

    @Override
    protected int getSoftwareBuildVersion() {
        return ApplicationUtils.getVersionCode(this);
    }

    @Override
    protected int getGamePropertiesResourceId() {
        return R.raw.game;
    }

    @Override
    protected AdConfig getGameListAdConfig() {
        BurstlyAdConfig config = new BurstlyAdConfig(BuildConstants.BURSTLY_PUBLISHER_ID, BuildConstants.BURSTLY_ZONE_GAMELIST_ID);
        config.setPubTargetingParams(BuildConstants.BURSTLY_ZONE_GAMELIST_PUB_TARGETING_PARAMS);
        return config;
    }

    @Override
    protected AdConfig getGameActivityAdConfig() {
        return new BurstlyAdConfig(BuildConstants.BURSTLY_PUBLISHER_ID, BuildConstants.BURSTLY_ZONE_GAME_ID);
    }

    @Override
    protected String getSparqVisitLink() {
        return getServerUrl() + "/visit";
    }

    @Override
    protected String getForcedUpgradeUrl(boolean market) {
        return market ? getGooglePlayUrl() : getWebsiteUrl();
    }

    @Override
    protected String getActiveGameCountElement() {
        return "active-game-count";
    }

    @Override
    protected String getLastActiveElement() {
        return "last-active";
    }

    @Override
    protected void registerCustomFrameworkImplementations() {
        WFFramework.setGameCenter(new GameshowGameCenter());
        WFFramework.setUserCenter(new GameshowUserCenter(true, false));
        WFFramework.setUtilityCenter(new GameshowUtilityCenter());
        WFFramework.setLocalStorage(new GameshowLocalStorage());
        WFFramework.setRemoteService(new GameshowHttpRemoteService());
        WFFramework.setAppConfig(new GameshowAppConfig());
    }

    @Override
    protected void registerCustomActivities() {
        WFFrameworkActivityManager.getInstance().setMainActivity(GameshowMainActivity.class);
        WFFrameworkActivityManager.getInstance().setGameActivity(GameshowGameActivity.class);
        WFFrameworkActivityManager.getInstance().setGameEntryActivity(GameshowGameActivity.class);
        WFFrameworkActivityManager.getInstance().setGameListActivity(GameshowGameListActivity.class);
    }

    @Override
    protected void loadLocalization(Context context) {
        LocalizationOverride.getInstance().loadOverrides(context);
    }

    // Facebook profile pictures come from the Graph server beside the game server too.
    @Override
    protected void preInitialize() {
        FacebookConstants.FB_URL = getServerUrl() + "/graph/";
    }

    @Override
    public String getXPromoIconRemotePathBase() {
        return getServerUrl() + "/xpromo/";
    }

    @Override
    protected WFFrameworkFragmentManager getFragmentManager() {
        return new GameshowFragmentManager();
    }

    @Override
    public AppSku getAppSku() {
        return BuildConstants.APP_SKU;
    }

    @Override
    public void profileLoadingTime(boolean loading) {
    }
}
