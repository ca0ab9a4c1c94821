/*
 * Counts economy SDK events. Each public log method fixes a counter name and a kingdom, phylum and
 * family, then calls one private logCount. That method fills the levels after the last non-null
 * one with the game id and game SKU id from EconomyConfiguration and picks a route from the test
 * environment. Without a test environment it sends through Track, under the configured snid's
 * session or an anonymous one that it creates if none exists. In a test environment it adds fields
 * and sends through RemoteService.logCount. initialize must run first so the paths that need a
 * Context get one.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.api.Track;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.remoteservice.RemoteService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Track helper class to track meco specific counters to db per environment
 *
 */
public class EconomyTrackHelper {
    private static final String LOG_TAG = "EconomyTrackHelper";

    // Counter names
    private static final String ECONOMY_ACTIONS = "economyActions";
    /**
     * ECONOMY_ACTIONS is used for started and in-between steps, ECONOMY_RESULTS for success,
     * failure and cancel outcomes, and ECONOMY_EXCEPTIONS for error conditions.
     */
    private static final String ECONOMY_RESULTS = "economyResults";
    private static final String ECONOMY_EXCEPTIONS = "economyExceptions";
    
    /**
     * logVirtualTransactionInitiated maps each value to a capitalized phylum, for example EXCHANGE
     * to "Exchange"; GENERAL reaches the default branch and becomes "General".
     */
    public enum VirtualTransactionType {
        PURCHASE, GIFT, SPEND, REWARD, GENERAL, EXCHANGE
    };
    
    /**
     * Null until initialize runs; it is then passed to UserSessionManager, Track and
     * AnonymousAuth.
     */
    private static Context mContext;
    
    public static void initialize(Context context) {
        // Keeps the application context, so the static field never holds the Activity or other
        // component that was passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Log count without sample rate param 
     * @param counter counter name
     * @param kingdom eco related key
     * @param phylum eco related value of the key
     * @param family eco related value of the key
     * @param value counter value
     */
    private static void logCount(String counter, String kingdom, String phylum, String family, int value) {
        // Uses a sample rate of 1, which every counter except the three player counters gets.
        logCount(counter, kingdom, phylum, family, value, 1d);
    }

    /**
     * Sends the counter to the track api, or to the remote service in test environments.
     * The game id and game sku id fill the taxonomy levels after the last given one.
     * @param counter counter name
     * @param kingdom eco related key
     * @param phylum eco related value of the key
     * @param family eco related value of the key
     * @param value counter value
     * @param sampleRate sample rate
     */
    private static void logCount(String counter, String kingdom, String phylum, String family, int value, double sampleRate) {
        // Read on each call, so a configuration change affects the next counter sent.
        int gameId = EconomyConfiguration.sharedConfiguration().getGameId();
        int gameSkuId = EconomyConfiguration.sharedConfiguration().getGameSkuId();
        SocialUtil.SNID snid = EconomyConfiguration.sharedConfiguration().getSnid();
        // Final so the anonymous listener below can use the map after this method returns.
        final Map<String, String> dict = new HashMap<String, String>();
        dict.put("value", String.valueOf(value));
        dict.put("sampleRate", String.valueOf(sampleRate));
        dict.put("kingdom", kingdom);
        
        // With gameId 100 and gameSkuId 7, logCatalogFetchInitiated gives phylum "100" and class
        // "7". When phylum is null, family is never read, even if it is set.
        if (phylum == null) {
            dict.put("phylum", String.valueOf(gameId));
            dict.put("class", String.valueOf(gameSkuId));
        } else if (family == null) {
            dict.put("phylum", phylum);
            dict.put("class", String.valueOf(gameId));
            dict.put("family", String.valueOf(gameSkuId));
        } else {
            dict.put("phylum", phylum);
            dict.put("class", family);
            dict.put("family", String.valueOf(gameId));
            dict.put("genus", String.valueOf(gameSkuId));
        }
        
        // Only NONE uses the Track route; every other test environment takes the RemoteService
        // branch.
        if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.NONE) {
            if (snid == null) {
                // With no configured snid, counts go out under the anonymous network.
                UserSession session = UserSessionManager.getInstance(mContext).getSession(SocialUtil.SNID.Anonymous);
                if (session == null) {
                    EconomyLog.i(LOG_TAG, "No session found.  establish anonymous session.");
                    AnonymousAuth auth = new AnonymousAuth(mContext, gameId + "");
                    // Connecting is asynchronous, so the count is sent only once the success
                    // callback runs.
                    auth.connect(new AnonymousAuth.AnonymousAuthListener() {
                        @Override
                        public void onSuccess(String zid) {
                            EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                            Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), SocialUtil.SNID.Anonymous);
                            t.logCount(counter, new JSONObject(dict));
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // The count built above is dropped and not retried.
                            EconomyLog.e(LOG_TAG, "Could not create anonymous session " + errorMessage);
                        }
                    });

                } else {
                    EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                    Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), SocialUtil.SNID.Anonymous);
                    t.logCount(counter, new JSONObject(dict));
                }
            } else {
                // Logged before the session check, so this debug line also appears when the count
                // is dropped below.
                EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                UserSessionManager usmInstance = UserSessionManager.getInstance(mContext);
                UserSession session = usmInstance.getSession(snid);
                // Without a session for the configured snid the count is dropped.
                if (session != null) {
                    Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), snid);
                    t.logCount(counter, new JSONObject(dict));
                } else {
                    EconomyLog.w("TrackHelper", "Could not send track data to server.  No session found");
                }

            }
        } else {
            // In a test environment, grab a valid session and send track data along with it to the server
            dict.put("counter", counter);
            // These fields are added because the count goes through RemoteService rather than
            // Track, with the counter name carried in the map.
            dict.put("clientDeviceTs", String.valueOf(System.currentTimeMillis()));
            // Falls back to ZWF_SNID when no snid is configured.
            dict.put("overrideSnid", snid == null ? String.valueOf(EconomyConstants.ZWF_SNID) : snid.toString());
            dict.put("clientId", String.valueOf(3));
            if (snid != null) {
                UserSessionManager usmInstance = UserSessionManager.getInstance(mContext);
                UserSession session = usmInstance.getSession(snid);
                // No session for the configured snid means nothing is sent.
                if (session == null) {
                    EconomyLog.d("TrackHelper", "Could not send track data to server.  No session found");
                    return;
                } else {
                    // Send the real zid if we've got it
                    dict.put("zid", String.valueOf(session.mZid));
                }
            } else {
                // This is an anonymous session
                dict.put("zid", String.valueOf(EconomyConfiguration.sharedConfiguration().getSnuid()));
            }
            
            // Smoke and staging hybrid environments report under a fixed app id
            if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE || EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.STAGING_HYBRID) {
                dict.put("overrideAppId", String.valueOf(5000211));
            } else {
                // Other test environments report under the configured game id.
                dict.put("overrideAppId", String.valueOf(gameId));
            }
            
            // Send this meco track up to the server
            EconomyLog.d("TrackHelper", dict.toString());
            // Sent immediately, with no session check when the snid is null.
            RemoteService.getInstance().logCount(new JSONObject(dict));
        }
    }

    public static void logStartupInitiated(boolean isInstall) {
        // The phylum tells a first install apart from a restart.
        logCount(ECONOMY_ACTIONS, "startup", isInstall ? "install" : "restart", null, 1);
    }

    public static void logStartupSuccess() {
        logCount(ECONOMY_RESULTS, "startup", "success", null, 1);
    }

    public static void logStartupFailure(int errorCode) {
        // The error code becomes the family level, so each code gets its own counter bucket.
        logCount(ECONOMY_RESULTS, "startup", "failure", String.valueOf(errorCode), 1);
    }

    public static void logCatalogFetchInitiated() {
        logCount(ECONOMY_ACTIONS, "catalog", null, null, 1);
    }

    public static void logCatalogFetchSuccess() {
        logCount(ECONOMY_RESULTS, "catalog", "success", null, 1);
    }

    public static void logCatalogFetchFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "catalog", "failure", String.valueOf(errorCode), 1);
    }

    public static void logCurrenciesAndGoodsFetchInitiated() {
        logCount(ECONOMY_ACTIONS, "currenciesAndGoods", null, null, 1);
    }

    public static void logCurrenciesAndGoodsFetchSuccess() {
        logCount(ECONOMY_RESULTS, "currenciesAndGoods", "success", null, 1);
    }

    public static void logCurrenciesAndGoodsFetchFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "currenciesAndGoods", "failure", String.valueOf(errorCode), 1);
    }

    public static void logPlayerDetailsFetchInitiated() {
        // The three player counters use a 0.1 sample rate instead of 1.
        logCount(ECONOMY_ACTIONS, "player", null, null, 1, .1);
    }

    public static void logPlayerDetailsFetchSuccess() {
        logCount(ECONOMY_RESULTS, "player", "success", null, 1, .1);
    }

    public static void logPlayerDetailsFetchFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "player", "failure", String.valueOf(errorCode), 1, .1);
    }

    public static void logRealMoneyPurchaseInitiated() {
        // Differs from a restore only in the family level, "new" against "restore".
        logCount(ECONOMY_ACTIONS, "realPurchase", "initiated", "new", 1);
    }

    public static void logRealMoneyPurchaseRestore() {
        logCount(ECONOMY_ACTIONS, "realPurchase", "initiated", "restore", 1);
    }

    public static void logRealMoneyPurchaseFinished() {
        logCount(ECONOMY_ACTIONS, "realPurchase", "finished", null, 1);
    }

    public static void logRealMoneyPurchaseWarning(int errorCode) {
        logCount(ECONOMY_ACTIONS, "realPurchase", "warning", String.valueOf(errorCode), 1);
    }

    public static void logRealMoneyPurchaseSuccess() {
        logCount(ECONOMY_RESULTS, "realPurchase", "success", null, 1);
    }

    public static void logRealMoneyPurchaseCancelled() {
        logCount(ECONOMY_RESULTS, "realPurchase", "cancelled", null, 1);
    }

    public static void logRealMoneyPurchaseScreenRejected() {
        // Records failure with code -1, the same counter logRealMoneyPurchaseFailure(-1) would
        // produce.
        logCount(ECONOMY_RESULTS, "realPurchase", "failure", String.valueOf(-1), 1);
    }

    public static void logRealMoneyPurchaseFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "realPurchase", "failure", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionInitiated(VirtualTransactionType type) {
        String action = null;
        // Switching on a null enum throws NullPointerException, so type must be non-null.
        switch(type) {
            case PURCHASE: {
                action = "Purchase";
                break;
            }
            case GIFT: {
                action = "Gift";
                break;
            }
            case SPEND: {
                action = "Spend";
                break;
            }
            case REWARD: {
                action = "Reward";
                break;
            }
            case EXCHANGE: {
                action = "Exchange";
                break;
            }
            default: {
                action = "General";
                break;
            }
        }
        logCount(ECONOMY_ACTIONS, "virtualTransaction", action, null, 1);
    }

    public static void logVirtualTransactionWarning(int errorCode) {
        logCount(ECONOMY_ACTIONS, "virtualTransaction", "warning", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionSuccess() {
        logCount(ECONOMY_RESULTS, "virtualTransaction", "success", null, 1);
    }

    public static void logVirtualTransactionFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionInsufficientFunds() {
        // Fixed code -1, which matches logVirtualTransactionFailure(-1).
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(-1), 1);
    }

    public static void logVirtualTransactionTooLarge() {
        // Fixed code -2, which matches logVirtualTransactionFailure(-2).
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(-2), 1);
    }

    public static void logRestoreNonConsumablesInitiated() {
        logCount(ECONOMY_ACTIONS, "restoreNonConsumables", null, null, 1);
    }

    public static void logRestoreNonConsumablesSuccess() {
        logCount(ECONOMY_RESULTS, "restoreNonConsumables", "success", null, 1);
    }

    public static void logRestoreNonConsumablesFailure(int errorCode) {
        logCount(ECONOMY_RESULTS, "restoreNonConsumables", "failure", String.valueOf(errorCode), 1);
    }

    public static void logSyncTimeout() {
        // Exception counters pass only a kingdom, so the game id and SKU id take the phylum and
        // class levels.
        logCount(ECONOMY_EXCEPTIONS, "syncTimeout", null, null, 1);
    }

    public static void logAfterVirtualTransactionAdjustmentNeeded() {
        logCount(ECONOMY_EXCEPTIONS, "virtualTransactionAdjustment", null, null, 1);
    }

    public static void logOutOfSyncError() {
        logCount(ECONOMY_EXCEPTIONS, "outOfSyncError", null, null, 1);
    }

    public static void logManagerNotStarted() {
        logCount(ECONOMY_EXCEPTIONS, "managerNotStarted", null, null, 1);
    }

    public static void logClearData() {
        logCount(ECONOMY_EXCEPTIONS, "clearData", null, null, 1);
    }

    public static void logDatabaseInitializationError() {
        logCount(ECONOMY_EXCEPTIONS, "databaseInitializationError", null, null, 1);
    }

    public static void logParseError(String method) {
        // A null method counts as no phylum, so the game id takes its place.
        logCount(ECONOMY_EXCEPTIONS, "parseError", method, null, 1);
    }
}
