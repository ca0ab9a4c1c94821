package com.meldelix.sdk.economy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.core.usersession.MeldelixWFNSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The economy SDK's entry point: configuration, startup against the economy server, the player's
 * balances, goods and inventory, the catalog, transactions and purchases, and the sync timer.
 * Data lives in LocalStorage (and its InMemoryCache); transactions go through
 * EconomyTransactionManager.
 */
public class EconomyManager {
    private static final String LOG_TAG = EconomyManager.class.getSimpleName();

    /**
     * Manifest meta-data holding the economy server's base URL (ending with '/'); it overrides the
     * built-in one, so a run can point the economy at a server on this machine.
     */
    public static final String META_DATA_API_URL = "com.meldelix.sdk.economy.API_URL";

    public enum FeatureMode {
        FULL_ECONOMY
    }

    public enum TestEnvironment {
        NONE, SMOKE, STAGING_HYBRID
    }

    public enum InstallationSource {
        GOOGLE_PLAY_STORE, AMAZON_APPSTORE
    }

    /**
     * Created eagerly, but nothing works until initialize has set the context, storage and
     * listener.
     */
    private static final EconomyManager mInstance = new EconomyManager();

    private Context mContext;
    private EconomyListener mPrimaryListener;
    private BaseStoreFront mStoreFront;

    /**
     * These are read without the lock by hasStarted and retryStartup, so writes made inside
     * request callbacks must be visible to them.
     */
    private volatile boolean mStarted = false;
    private volatile boolean mStarting = false;

    /**
     * Sync ticks and timeouts run on the main thread, whichever thread starts the timer.
     */
    private final Handler mSyncHandler = new Handler(Looper.getMainLooper());
    private Runnable mSyncRunnable;
    private Runnable mSyncTimeoutRunnable;
    private int mSyncCount;

    public static EconomyManager getSharedManager() {
        return mInstance;
    }

    private EconomyManager() {
    }

    /**
     * Sets up configuration, local storage, the remote service and the store front. Must be called
     * before startup.
     */
    public void initialize(Context context, EconomyListener primaryListener, FeatureMode featureMode, String gameVersion,
                           int gameId, int gameSkuId, InstallationSource installationSource, String hmacSecret) {
        mContext = context.getApplicationContext();
        mPrimaryListener = primaryListener;

        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        configuration.setFeatureMode(featureMode);
        configuration.setGameVersion(gameVersion);
        configuration.setGameId(gameId);
        configuration.setGameSkuId(gameSkuId);
        configuration.setHMACSecret(hmacSecret);
        String apiUrl = readApiUrl(mContext);
        // Only a URL present in the manifest replaces the built-in one; otherwise the
        // configuration keeps its default.
        if (apiUrl != null) {
            configuration.setOverrideApiUrl(apiUrl);
        }

        EconomyTrackHelper.initialize(mContext);
        LocalStorage.getInstance().initialize(mContext);
        RemoteService.getInstance().initialize(mContext);

        // Only an Amazon installation gets a store front. Any other source leaves it null, so
        // purchase reports BillingNotSupported.
        if (installationSource == InstallationSource.AMAZON_APPSTORE) {
            mStoreFront = new AmazonStoreFront(mContext, primaryListener);
        }
    }

    private static String readApiUrl(Context context) {
        try {
            // Any failure here, such as an unknown package, is logged and treated as no override.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(META_DATA_API_URL);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not read the economy server URL from the manifest", e);
            return null;
        }
    }

    public void enableLogging() {
        EconomyLog.setEnabled(true);
    }

    public void setUseTestEnvironment(TestEnvironment testEnvironment) {
        EconomyConfiguration.sharedConfiguration().setTestEnvironment(testEnvironment);
    }

    public EconomyListener getPrimaryListener() {
        return mPrimaryListener;
    }

    public boolean hasStarted() {
        return mStarted;
    }

    //// startup

    /**
     * Starts up for a user of the game's own network: the user's server id is the player's id on
     * that network and the DAPI session token becomes that network's user session.
     */
    public void startupForGwfUsers(long serverId, String dapiSessionToken, StartupListener listener) {
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        configuration.setSnid(SocialUtil.SNID.MeldelixWFN);
        configuration.setSnuid(serverId);

        // A serverId of 12345 gives the zid "12345". The game id is passed as its decimal string
        // too.
        String zid = Long.toString(serverId);
        UserSessionManager.getInstance(mContext).addSession(SocialUtil.SNID.MeldelixWFN,
                new MeldelixWFNSession(zid, Integer.toString(configuration.getGameId()), zid, dapiSessionToken, 0));

        startup(listener);
    }

    /**
     * Starts up again unless started or starting; the listener may be null.
     */
    public void retryStartup(StartupListener listener) {
        // This checks only mStarted; a startup already in progress is filtered out by startup
        // itself.
        if (!mStarted) {
            startup(listener);
        }
    }

    /**
     * Loads local storage, then asks the server for the startup data and stores it. Transactions
     * left pending in local storage are queued again and sent once started.
     */
    private synchronized void startup(StartupListener listener) {
        // Checking and setting under the lock means concurrent callers start only once. A caller
        // arriving while startup is running gets no callback at all.
        if (mStarting) {
            return;
        }
        mStarting = true;
        // A null listener is replaced by a no-op one, so the callbacks below never need a null
        // check.
        final StartupListener startupListener = listener != null ? listener : new StartupListener() {
            @Override
            public void onCacheAvailable() {
            }

            @Override
            public void onStartupSuccess(List<PlayerMessage> messages) {
            }

            @Override
            public void onStartupError(EconomyErrorCode error, String errorMessage, boolean retryable) {
            }
        };

        // The flag is true when no zid is stored yet, which means nothing was cached before.
        EconomyTrackHelper.logStartupInitiated(LocalStorage.getInstance().getZid() == null);
        LocalStorage.getInstance().startup(new GenericRequestListener() {
            @Override
            public void onSuccess() {
                // Cached values are reported before the server is contacted, so the UI can show
                // them while the fetch runs.
                if (LocalStorage.getInstance().getInMemoryCache().hasData()) {
                    startupListener.onCacheAvailable();
                }
                // Pending transactions are queued before the fetch, so storeStartupData applies
                // them on top of the server reply.
                queuePendingTransactions();
                fetchStartupData(startupListener);
            }

            @Override
            public void onError(EconomyErrorCode error, String errorDescription) {
                EconomyTrackHelper.logDatabaseInitializationError();
                // mStarting is cleared before the listener is told, so a retryStartup made from
                // inside the callback is not ignored.
                mStarting = false;
                // A local storage failure is always reported as not retryable.
                startupListener.onStartupError(error, errorDescription, false);
            }
        });
    }

    private void fetchStartupData(final StartupListener startupListener) {
        RemoteService.getInstance().fetchStartupData(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                storeStartupData(data);
                EconomyTrackHelper.logStartupSuccess();
                // The flags are set before onStartupSuccess, so the listener already sees
                // hasStarted as true.
                mStarted = true;
                mStarting = false;

                startupListener.onStartupSuccess(LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(false));

                // Queued transactions are held until startup completes and are sent only after
                // success has been reported.
                EconomyTransaction.sendTransactionsToServer();
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject data) {
                EconomyTrackHelper.logStartupFailure(errorCode);
                // Cleared first for the same reason as the storage error path: the listener may
                // retry at once.
                mStarting = false;
                // Only the server's rejection code maps to ServerRejectedRequest; every other code
                // counts as a communication error.
                EconomyErrorCode error = errorCode == RemoteService.getServerRejectedRequestCode()
                        ? EconomyErrorCode.ServerRejectedRequest : EconomyErrorCode.ServerCommunicationError;
                // The retryable flag is simply whether cached data exists.
                startupListener.onStartupError(error, errorMessage, LocalStorage.getInstance().getInMemoryCache().hasData());
            }
        });
    }

    /**
     * Stores a startup (or full sync) reply: the currencies_and_goods fields at its top level
     * (codes, singular_names, plural_names, number_of_virtual_currencies, goods) plus catalog,
     * player_messages and player. The currency configuration goes first, since balances are read
     * by currency position. Queued transactions not yet known to the server are applied on top.
     */
    private void storeStartupData(JSONObject data) {
        LocalStorage storage = LocalStorage.getInstance();
        storage.setCurrencyConfig(data);
        storage.updateGoods(data);
        // A reply without a catalog leaves the stored catalog as it was.
        JSONObject catalog = data.optJSONObject("catalog");
        if (catalog != null) {
            storage.updateCatalog(catalog);
        }
        storage.updatePlayerMessages(data);
        // A missing player object is passed on as null.
        storage.setPlayerData(data.optJSONObject("player"));
        EconomyTransaction.applyTransactionsLocally();
    }

    /**
     * Virtual transactions stored as pending are queued again; real-money purchases are left to
     * their store front.
     */
    private void queuePendingTransactions() {
        for (TransactionRecord record : LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING)) {
            // Real-money purchases are skipped here because their store front resumes them.
            if (!(record.getPurchase() instanceof RealMoneyPurchase)) {
                EconomyTransaction.addTransactionToQueue(record);
            }
        }
    }

    /**
     * Wipes local storage and the transaction queue, so the next startup begins from nothing.
     */
    public void clearAllData() {
        EconomyTrackHelper.logClearData();
        stopSyncTimer();
        EconomyTransaction.purgeTransactionsFromQueue();
        // Before initialize there is no context, and local storage is left untouched.
        if (mContext != null) {
            LocalStorage.getInstance().wipeAll();
        }
        // Clearing this lets retryStartup run a full startup again.
        mStarted = false;
    }

    //// data

    public String getZid() {
        return LocalStorage.getInstance().getZid();
    }

    public Catalog getCatalog() {
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }

    public long getVirtualBalance(String currencyCode) {
        return LocalStorage.getInstance().getInMemoryCache().getBalance(currencyCode);
    }

    public int getQuantityInInventory(String goodCode) {
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(goodCode);
    }

    public Map<String, Integer> getFullInventory() {
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }

    public Good getGoodByCode(String goodCode) {
        return LocalStorage.getInstance().getInMemoryCache().getGood(goodCode);
    }

    /**
     * The goods whose type is goodType, in stored order.
     */
    public List<Good> getGoods(String goodType) {
        List<Good> goods = new ArrayList<Good>();
        for (Good good : LocalStorage.getInstance().getInMemoryCache().getGoods()) {
            // goodType must not be null. Goods with a null type never match.
            if (goodType.equals(good.getType())) {
                goods.add(good);
            }
        }
        return goods;
    }

    /**
     * An item is offered unless it grants a durable good the player already owns.
     */
    public boolean shouldOfferForPurchase(Item item) {
        InMemoryCache cache = LocalStorage.getInstance().getInMemoryCache();
        for (AccountAdjustmentRecord adjustment : item.getGoodAdjustments()) {
            Good good = cache.getGood(adjustment.getCode());
            // Goods missing from the cache, and consumable goods, never block an offer.
            if (good != null && good.isDurable() && cache.getGoodQuantity(good.getCode()) > 0) {
                return false;
            }
        }
        return true;
    }

    //// transactions and purchases

    public EconomyTransaction beginTransaction(String message, String sendingZid) {
        return EconomyTransactionManager.getInstance().beginTransaction(message, sendingZid);
    }

    public String purchaseVirtual(Item item, String currencyCode, int quantity, String message) {
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, currencyCode, quantity, message);
    }

    public String spendVirtual(Item item, int quantity, String message) {
        return EconomyTransactionManager.getInstance().spendVirtual(item, quantity, message);
    }

    /**
     * Buys the item with real money through the store the app was installed from; without a store
     * front the listener hears that billing is not supported.
     */
    public void purchase(Item item) {
        if (mStoreFront == null) {
            // initialize must have set a primary listener, or this call fails.
            mPrimaryListener.onPurchaseError(item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
            return;
        }
        EconomyTrackHelper.logRealMoneyPurchaseInitiated();
        mStoreFront.purchase(item);
    }

    //// sync timer

    /**
     * Every playerDataSyncInterval seconds the player's account is fetched; every
     * fullSyncThreshold-th sync fetches the full startup data instead. A sync with no reply within
     * timeoutInterval seconds is reported through onSyncTimeout.
     */
    public void startSyncTimer(final int playerDataSyncInterval, final int fullSyncThreshold, final int timeoutInterval) {
        stopSyncTimer();
        // The count restarts with every new timer. With a threshold of 4, ticks 4, 8 and 12 run a
        // full sync; a threshold of 0 or less never does.
        mSyncCount = 0;
        mSyncRunnable = new Runnable() {
            @Override
            public void run() {
                mSyncCount++;
                // The count advances even when sync skips a busy tick, so a skipped full sync
                // waits for the next multiple.
                sync(fullSyncThreshold > 0 && mSyncCount % fullSyncThreshold == 0, timeoutInterval);
                // A runnable replaced by a restart, or removed by stopSyncTimer, does not
                // reschedule itself.
                if (mSyncRunnable == this) {
                    // Intervals are in seconds: 30 becomes 30000 ms. The long multiply avoids int
                    // overflow.
                    mSyncHandler.postDelayed(this, playerDataSyncInterval * 1000L);
                }
            }
        };
        // The first sync happens after one full interval, not immediately.
        mSyncHandler.postDelayed(mSyncRunnable, playerDataSyncInterval * 1000L);
    }

    public void stopSyncTimer() {
        if (mSyncRunnable != null) {
            mSyncHandler.removeCallbacks(mSyncRunnable);
            mSyncRunnable = null;
        }
        if (mSyncTimeoutRunnable != null) {
            mSyncHandler.removeCallbacks(mSyncTimeoutRunnable);
            mSyncTimeoutRunnable = null;
        }
    }

    private void sync(final boolean fullSync, int timeoutInterval) {
        // a sync while a transaction is on its way would read balances that miss it
        if (mSyncTimeoutRunnable != null || EconomyTransaction.isSendingTransactionToServer()) {
            return;
        }
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (finishSync(this)) {
                    EconomyTrackHelper.logSyncTimeout();
                    mPrimaryListener.onSyncTimeout();
                }
            }
        };
        // This is set before the request goes out, so finishSync can tell whether the reply or the
        // timeout came first.
        mSyncTimeoutRunnable = timeout;
        mSyncHandler.postDelayed(timeout, timeoutInterval * 1000L);

        RemoteRequestListener listener = new RemoteRequestListener() {
            @Override
            public void onSuccess(final JSONObject data) {
                // A reply that arrives after the timeout, or after stopSyncTimer, is dropped
                // without storing anything.
                if (finishSync(timeout)) {
                    if (fullSync) {
                        storeStartupData(data);
                    } else {
                        LocalStorage.getInstance().setPlayerData(data.optJSONObject("player"));
                        // Queued transactions are reapplied because the fresh player data does not
                        // include them yet.
                        EconomyTransaction.applyTransactionsLocally();
                    }
                    mPrimaryListener.onSync(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject data) {
                if (finishSync(timeout)) {
                    mPrimaryListener.onSync(false);
                }
            }
        };
        if (fullSync) {
            RemoteService.getInstance().fetchStartupData(listener);
        } else {
            EconomyTrackHelper.logPlayerDetailsFetchInitiated();
            RemoteService.getInstance().fetchUserAccountData(listener);
        }
    }

    /**
     * Ends the sync whose timeout is given; false if it already ended by a reply or a timeout.
     */
    private synchronized boolean finishSync(Runnable timeout) {
        // Whichever of reply or timeout arrives first wins and the other is ignored. stopSyncTimer
        // makes both lose.
        if (mSyncTimeoutRunnable != timeout) {
            return false;
        }
        // When the reply wins, the pending timeout is cancelled; when the timeout itself called,
        // this does nothing.
        mSyncHandler.removeCallbacks(timeout);
        mSyncTimeoutRunnable = null;
        return true;
    }
}
