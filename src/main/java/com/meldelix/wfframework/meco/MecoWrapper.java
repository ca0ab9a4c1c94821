/*
 * Wraps the shared economy manager in one process-wide instance that initializes it once, starts
 * it for a signed-in user with a bounded number of retries, runs its periodic sync timer, and
 * passes results to one optional EconomyStartupListener. Callers set the listener and then call
 * startup with a StartupConfig. On success the sync timer starts and onEconomyReady fires; a final
 * failure that still has cached data starts the timer without that callback. Of the SDK callbacks
 * here, only purchase completion and sync timeout act: the first refreshes coin displays and
 * reports the payment, the second stops the timer.
 */
package com.meldelix.wfframework.meco;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.List;

public class MecoWrapper implements EconomyListener {

    private static final String LOG_TAG = MecoWrapper.class.getSimpleName();
    /**
     * Every call below goes to this shared manager, so clearAllData acts on SDK state only and
     * leaves the initialized flag and stored config of this class unchanged.
     */
    private EconomyManager economyMgr = EconomyManager.getSharedManager();
    /**
     * Set only after initialize and enableLogging return without throwing, so a later startup call
     * that finds the manager not started skips straight to the startup attempt.
     */
    private volatile boolean initialized = false;
    private static MecoWrapper singleton = null;
    private EconomyStartupListener economyStartupListener = null;
    /**
     * Replaced on every startup call and read again each time the sync timer starts, so a later
     * startup with another config changes the timer settings used by callbacks from earlier
     * attempts.
     */
    private volatile StartupConfig startupConfig;
    /**
     * Kept so purchase callbacks can reach the install tracker; null until startup has run once.
     */
    private Context mContext;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot each construct
     * one.
     */
    public synchronized static MecoWrapper getSharedInstance() {
        if (singleton == null) {
            singleton = new MecoWrapper();
        }
        return singleton;
    }

    private MecoWrapper() {
    }

    /**
     * Sets the EconomyStartupListener, used to give Meco-related updates
     *
     * @param listener The listener to set
     */
    public void setEconomyStartupListener(EconomyStartupListener listener) {
        economyStartupListener = listener;
    }

    /**
     * Calls economy's clearAllData function
     */
    public void clearAllData(){
        economyMgr.clearAllData();
    }

    /**
     * Starts up Meco
     *
     * @param context The context to start Meco
     * @param session The user to start Meco for
     * @param config The configuration of Meco for the startup
     */
    public void startup(Context context, WFUser session, StartupConfig config) {
        // Stored as the application context so this long-lived instance does not keep an activity
        // alive.
        mContext = context.getApplicationContext();
        startupConfig = config;

        // Once the manager reports it has started, nothing more happens, although the context and
        // config above have already been replaced.
        if (!economyMgr.hasStarted()) {
            Log.d(LOG_TAG, "***************** STARTING ECONOMY MANAGER *******************");

            if (!initialized) {
                // Falls back to "Unknown" when the package lookup throws, so a missing version
                // name never stops initialization.
                String versionName = "Unknown";
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionName = pi.versionName;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "ECONOMY: Could not get version name from package info.", e);
                }

                // The test environment is selected before initialize is called.
                if (startupConfig.isSmoke) {
                    economyMgr.setUseTestEnvironment(EconomyManager.TestEnvironment.SMOKE);
                }

                economyMgr.initialize(context, this, EconomyManager.FeatureMode.FULL_ECONOMY,
                        versionName, startupConfig.gameId, startupConfig.gameSkuId, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE,
                        startupConfig.mecoHmacKey);

                economyMgr.enableLogging();

                initialized = true;
            }

            // Runs on every call while the manager has not started, even when an earlier call did
            // the initialization.
            startupWithRetry(startupConfig.numStartupRetries, session);
        }
    }

    private void startSyncTimer() {
        economyMgr.startSyncTimer(startupConfig.playerDataSyncInterval, startupConfig.fullSyncThreshold,
                startupConfig.timeoutInterval);
    }

    private void stopSyncTimer() {
        economyMgr.stopSyncTimer();
    }

    /**
     * The listener is read when the event fires, so one set after startup began still receives it.
     */
    private void economyStarted() {
        if (economyStartupListener != null) {
            economyStartupListener.onEconomyReady();
        }
    }

    /**
     * Makes one startup attempt and, on error, starts the next one from inside the error callback
     * with one fewer retry. With retries 2 the attempts run at 2, 1 and 0, three in all, and only
     * the attempt at 0 can fall back to cached data. A negative count gets one attempt and no
     * fallback, because neither error branch matches.
     */
    private void startupWithRetry(final int retries, final WFUser session) {
        // Both a session token and a nonzero server id are required; otherwise the attempt is
        // logged and dropped, and the listener hears nothing.
        if (session.getDapiSessionToken() != null && session.getServerId() != 0) {
            economyMgr.startupForGwfUsers(session.getServerId(), session.getDapiSessionToken(),
                    new StartupListener() {

                        @Override
                        public void onCacheAvailable() {
                            Log.d(LOG_TAG, "ECONOMY: onCacheAvailable");
                        }

                        @Override
                        public void onStartupSuccess(List<PlayerMessage> unackedGlobalGrants) {
                            Log.d(LOG_TAG, "ECONOMY: onStartupSuccess");

                            // The timer is started before onEconomyReady, so the listener is
                            // notified after syncing has been scheduled.
                            startSyncTimer();

                            economyStarted();
                        }

                        @Override
                        public void onStartupError(EconomyErrorCode code, String errorMsg, boolean cacheAvailable) {
                            Log.e(LOG_TAG, "ECONOMY: onStartupError(" + code.name() + ", " + errorMsg + ", " + cacheAvailable + ")");
                            if (retries == 0) {
                                // With cache only the sync timer starts; onEconomyReady is not
                                // called on this path.
                                if (cacheAvailable) {
                                    Log.w(LOG_TAG, "ECONOMY: Startup Failed - But cache is available");
                                    startSyncTimer();
                                } else {
                                    Log.e(LOG_TAG, "ECONOMY: No retries remaining");
                                }
                            } else if (retries > 0) {
                                Log.d(LOG_TAG, "ECONOMY: Retrying MECO startup");
                                // Retried at once with no delay, reusing the session captured by
                                // this call.
                                startupWithRetry(retries - 1, session);
                            }
                        }
                    });
        } else {
            Log.e(LOG_TAG, "ECONOMY: Startup Aborted:  No DAPI Session Token or User Id");
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onTransactionFinished(com.meldelix.sdk.economy.model.TransactionRecord)
     */
    @Override
    public void onTransactionFinished(TransactionRecord transactionRecord) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onTransactionFailed(com.meldelix.sdk.economy.model.TransactionRecord, com.meldelix.sdk.economy.EconomyErrorCode, java.lang.String)
     */
    @Override
    public void onTransactionFailed(TransactionRecord failedTransaction, EconomyErrorCode errorCode, String errorMessage) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onPurchaseFinished(com.meldelix.sdk.economy.model.Purchase)
     */
    @Override
    public void onPurchaseFinished(Purchase purchase) {
        // Tell listeners that a purchase finished (should update balance displays)
        if (economyStartupListener != null) {
            economyStartupListener.onRefreshCoinDisplay();
        }

        // track purchase for install tracker
        try {
            // The cast throws for any purchase that is not a real-money purchase, and the catch
            // below turns that into a debug log, so only real-money purchases reach the install
            // tracker.
            RealMoneyPurchase rmPurchase = (RealMoneyPurchase) purchase;
            InstallTracker installTracker = InstallTracker.getInstance(mContext);
            // The game id is made a string by concatenation with an empty string, and the price is
            // sent as a double.
            installTracker.paymentReceived("" + WFApplication.getApplication().getZTrackGameId(), rmPurchase.getItemPrice().getPriceAsDouble());
        } catch (Exception e) {
            Log.d(LOG_TAG, "ECONOMY: Failed tracking iap");
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onPurchaseError(java.lang.String, com.meldelix.sdk.economy.EconomyErrorCode, java.lang.String)
     */
    @Override
    public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onPurchaseWarning(java.lang.String)
     */
    @Override
    public void onPurchaseWarning(String perishableItem) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onPurchaseCancel(java.lang.String)
     */
    @Override
    public void onPurchaseCancel(String itemSku) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#handlePurchase(com.meldelix.sdk.economy.model.RealMoneyPurchase)
     */
    @Override
    public boolean handlePurchase(RealMoneyPurchase purchase) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onSync(boolean)
     */
    @Override
    public void onSync(boolean isPiggyBacked) {

    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onSyncTimeout()
     */
    @Override
    public void onSyncTimeout() {
        // Nothing in this class restarts the timer afterwards except another successful or
        // cache-backed startup attempt.
        stopSyncTimer();
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.economy.EconomyListener#onTransactionWarning(com.meldelix.sdk.economy.model.TransactionRecord)
     */
    @Override
    public void onTransactionWarning(TransactionRecord transactionRecord) {

    }

    @Override
    public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String message) {
    }

    @Override
    public void onRestoreNonConsumablePurchasesInitiated() {
    }

    /**
     * Used to configure a MecoWrapper to be started with the following data.
     */
    public static class StartupConfig {
        /**
         * The configuration's gameId
         */
        int gameId;
        /**
         * The configuration's gameSkuId
         */
        int gameSkuId;
        /**
         * The number of times to retry a given startup
         */
        int numStartupRetries;
        /**
         * The interval at which the Player's data will be synchronized
         */
        int playerDataSyncInterval;
        /**
         * The threshold passed to the sync timer for full syncs
         */
        int fullSyncThreshold;
        /**
         * The timeout interval passed to the sync timer
         */
        int timeoutInterval;

        /**
         * Whether this instance is a smoke build
         */
        boolean isSmoke;

        /**
         * The HMAC key used to communicate with Meco
         */
        String mecoHmacKey;

        /**
         * Constructs a StartupConfig, detailing the items to startup Meco
         *
         * @param gameId
         * @param gameSkuId
         * @param mecoHmacKey
         * @param numStartupRetries
         * @param playerDataSyncInterval
         * @param fullSyncThreshold
         * @param syncTimeout
         * @param isSmoke
         */
        public StartupConfig(int gameId, int gameSkuId, String mecoHmacKey, int numStartupRetries,
                             int playerDataSyncInterval, int fullSyncThreshold, int syncTimeout, boolean isSmoke) {
            super();
            // The constructor takes the key third, ahead of the retry count, so positional
            // arguments must follow that order.
            this.gameId = gameId;
            this.gameSkuId = gameSkuId;
            this.numStartupRetries = numStartupRetries;
            this.playerDataSyncInterval = playerDataSyncInterval;
            this.fullSyncThreshold = fullSyncThreshold;
            // Passed by startSyncTimer as the third timer argument, after the sync interval and
            // the full-sync threshold.
            this.timeoutInterval = syncTimeout;
            this.mecoHmacKey = mecoHmacKey;
            this.isSmoke = isSmoke;
        }
    }

}
