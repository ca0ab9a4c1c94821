/*
 * Holds the SDK's settings in one process-wide instance of plain, unsynchronized fields.
 * DapiRemoteService reads the snid and game id when it builds its client, and reads the test
 * environment, developer mode, client time, snid and snuid on each request, so these must be set
 * before the first request.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyManager;

/**
 * Settings of the economy SDK, filled by EconomyManager.initialize, setUseTestEnvironment and
 * startup. The server's base URL is a setting too (setOverrideApiUrl, or the manifest meta-data
 * read by EconomyManager.initialize).
 */
public class EconomyConfiguration {

    public enum NetworkMode {
        HTTP, DAPI
    }

    private static final EconomyConfiguration mInstance = new EconomyConfiguration();

    /**
     * Fixed to HTTP with no setter, so getNetworkMode always returns HTTP.
     */
    private final NetworkMode mNetworkMode = NetworkMode.HTTP;
    private EconomyManager.FeatureMode mFeatureMode = EconomyManager.FeatureMode.FULL_ECONOMY;
    /**
     * Stays NONE until setTestEnvironment is called, and DapiRemoteService sends the lower-cased
     * name with each wrapped request.
     */
    private EconomyManager.TestEnvironment mTestEnvironment = EconomyManager.TestEnvironment.NONE;
    /**
     * Stays 0 until set; DapiRemoteService passes it as a decimal string for the client's app id.
     */
    private int mGameId;
    private int mGameSkuId;
    private String mGameVersion;
    private String mHMACSecret;
    /**
     * Read when the DAPI client is built and again by mapPlayer, which sends it as old_snid.
     */
    private SocialUtil.SNID mSnid;
    /**
     * Sent by mapPlayer as old_zid.
     */
    private long mSnuid;
    private String mOverrideApiUrl;
    /**
     * These three are final and have no setters, so isDeveloperMode and shouldUseCurrentClientTime
     * return false and getClientTime returns null.
     */
    private final boolean mDeveloperMode = false;
    private final boolean mUseCurrentClientTime = false;
    private final String mClientTime = null;

    public static EconomyConfiguration sharedConfiguration() {
        return mInstance;
    }

    private EconomyConfiguration() {
    }

    public NetworkMode getNetworkMode() {
        return mNetworkMode;
    }

    public EconomyManager.FeatureMode getFeatureMode() {
        return mFeatureMode;
    }

    public void setFeatureMode(EconomyManager.FeatureMode featureMode) {
        mFeatureMode = featureMode;
    }

    public EconomyManager.TestEnvironment getTestEnvironment() {
        return mTestEnvironment;
    }

    public void setTestEnvironment(EconomyManager.TestEnvironment testEnvironment) {
        mTestEnvironment = testEnvironment;
    }

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int gameId) {
        mGameId = gameId;
    }

    public int getGameSkuId() {
        return mGameSkuId;
    }

    public void setGameSkuId(int gameSkuId) {
        mGameSkuId = gameSkuId;
    }

    public String getGameVersion() {
        return mGameVersion;
    }

    public void setGameVersion(String gameVersion) {
        mGameVersion = gameVersion;
    }

    public String getHMACSecret() {
        return mHMACSecret;
    }

    public void setHMACSecret(String hmacSecret) {
        mHMACSecret = hmacSecret;
    }

    public SocialUtil.SNID getSnid() {
        return mSnid;
    }

    public void setSnid(SocialUtil.SNID snid) {
        mSnid = snid;
    }

    public long getSnuid() {
        return mSnuid;
    }

    public void setSnuid(long snuid) {
        mSnuid = snuid;
    }

    /**
     * The base URL of the economy HTTP API, ending with '/', or null for the built-in one.
     */
    public String getOverrideApiUrl() {
        return mOverrideApiUrl;
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        mOverrideApiUrl = overrideApiUrl;
    }

    public boolean isDeveloperMode() {
        return mDeveloperMode;
    }

    public boolean shouldUseCurrentClientTime() {
        return mUseCurrentClientTime;
    }

    public String getClientTime() {
        return mClientTime;
    }

}
