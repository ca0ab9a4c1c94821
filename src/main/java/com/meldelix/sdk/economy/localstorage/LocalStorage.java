/*
 * Keeps the economy SDK's local state in two layers: an in-memory cache that serves reads, and one
 * database wrapper per area (account, transaction history, configuration, catalog, goods, player
 * messages), plus two small private files that hold the zid and login identification strings. A
 * caller takes the single instance, calls initialize with a Context to build the wrappers, then
 * calls startup, which opens every database on a background thread, applies any wipe requested
 * earlier, fills the cache and reports through the listener. Server JSON enters through the update
 * and set methods, which parse it into model objects and write each result to the cache first and
 * then to its database. Transaction and adjustment calls go straight to the databases and leave
 * the cache as it is.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.Profiler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

    private static final String LOG_TAG = LocalStorage.class.getSimpleName();

    /**
     * Lazily created by getInstance; holds no data until initialize and startup have run.
     */
    private static LocalStorage mInstance = null;
    /**
     * Filled from the databases by startup and updated by every set or store method before its
     * database write, so a failed database write leaves the cache ahead of the database until the
     * next startup reloads it.
     */
    private final InMemoryCache mInMemoryCache = new InMemoryCache();
    /**
     * Volatile because wipeAll may set it on the caller's thread while startup reads and clears it
     * on its own background thread.
     */
    private volatile boolean mWipeAllOnStartup = false; // used for wiping all storage on start up

    /**
     * All six stay null until initialize runs, so every method that touches them needs initialize
     * first.
     */
    private UserAccountDataHome mUserAccountDataHome;
    private TransactionHistoryDataHome mTransactionHistoryDataHome;
    private ConfigurationDataHome mConfigurationDataHome;
    private CatalogDataHome mCatalogDataHome;
    private GoodsDataHome mGoodsDataHome;
    private PlayerMessageDataHome mPlayerMessageDataHome;

    /**
     * Caches the contents of ZID.txt; null means either not read yet or the file was missing or
     * empty.
     */
    private String mZid;
    /**
     * Caches the contents of LoginIdentification.txt, with the same null meaning as mZid.
     */
    private String mLoginIdentification;

    private Profiler mProfiler = DefaultProfiler.getInstance();
    /**
     * Set by initialize; the file helpers do nothing while it is null, so the zid and login
     * identification are neither read nor written before that.
     */
    private Context mContext;

    private LocalStorage() {

    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized LocalStorage getInstance() {
        if (mInstance == null) {
            mInstance = new LocalStorage();
        }
        return mInstance;
    }

    /**
     * Wipes at once if the databases are open; otherwise sets mWipeAllOnStartup and the wipe
     * happens during the next startup. Only the player message database, which startup opens
     * last, is checked for being open.
     */
    public void wipeAll() {
        // clear memory cache
        mInMemoryCache.wipe();

        // clear the databases
        if (mPlayerMessageDataHome.isOpen()) {
            // Clears each store by writing an empty collection or a null catalog, so the databases
            // stay open and usable afterwards.
            mUserAccountDataHome.setBalances(new HashMap<String, Long>());
            mUserAccountDataHome.setInventory(new HashMap<String, Integer>());
            mTransactionHistoryDataHome.wipe();
            mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
            mCatalogDataHome.setCatalog(null);
            mGoodsDataHome.setGoods(new ArrayList<Good>());
            mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
            // Writes empty strings to both files, and getZid and getLoginIdentification turn an
            // empty string into null.
            setZid("");
            setLoginIdentification("");
            // reset the wipeOnStartup flag
            mWipeAllOnStartup = false;
        } else {
            // need to wipe all on startup
            mWipeAllOnStartup = true;
        }
    }

    /**
     * Clears only the transaction history database; the cache holds no transactions, so nothing
     * else needs resetting.
     */
    public void wipeTransactionHistory() {
        mTransactionHistoryDataHome.wipe();
    }

    /**
     * Only builds the wrappers and keeps the Context; no database is opened until startup runs.
     */
    public void initialize(Context context) {
        mUserAccountDataHome = new UserAccountDataHome(context);
        mTransactionHistoryDataHome = new TransactionHistoryDataHome(context);
        mConfigurationDataHome = new ConfigurationDataHome(context);
        mCatalogDataHome = new CatalogDataHome(context);
        mGoodsDataHome = new GoodsDataHome(context);
        mPlayerMessageDataHome = new PlayerMessageDataHome(context);
        mContext = context;
    }

    private static final String STARTUP = "LocalStorage.startup";

    /**
     * Returns at once; the result arrives later through the listener, and both onSuccess and
     * onError are called on the new background thread, not the caller's.
     */
    public void startup(final GenericRequestListener listener) {

        // open and load everything on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                mProfiler.startProfile(STARTUP);
                try {
                    // open the databases
                    mUserAccountDataHome.openDatabase();
                    // Opening order matters for wipeAll, which treats the databases as open once
                    // the player message database, opened last here, reports open.
                    mTransactionHistoryDataHome.openDatabase();
                    mConfigurationDataHome.openDatabase();
                    mCatalogDataHome.openDatabase();
                    mGoodsDataHome.openDatabase();
                    mPlayerMessageDataHome.openDatabase();

                    mProfiler.checkpoint(STARTUP, "Databases opened");

                    // wipe the local storage if instructed to do so
                    if (mWipeAllOnStartup) {
                        // Runs only after every database is open, so a wipe that wipeAll deferred
                        // can now write its empty values; the cache is loaded afterwards, so it
                        // picks up the emptied state.
                        mUserAccountDataHome.setBalances(new HashMap<String, Long>());
                        mUserAccountDataHome.setInventory(new HashMap<String, Integer>());
                        mTransactionHistoryDataHome.wipe();
                        mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
                        mCatalogDataHome.setCatalog(null);
                        mGoodsDataHome.setGoods(new ArrayList<Good>());
                        mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());

                        setZid("");
                        setLoginIdentification("");

                        // Cleared only after a complete wipe; an exception thrown midway leaves
                        // the flag set, so the next startup tries the wipe again.
                        mWipeAllOnStartup = false;
                        mProfiler.checkpoint(STARTUP, "Databases wiped");
                    }


                    // load everything into the memory cache
                    mInMemoryCache.setCurrencies(mConfigurationDataHome.getCurrencies());
                    // Each cache field is replaced with what its database returns, so anything the
                    // cache held before startup is dropped.
                    mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
                    mInMemoryCache.setBalances(mUserAccountDataHome.getBalances());
                    mInMemoryCache.setInventory(mUserAccountDataHome.getInventory());
                    mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
                    mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());

                    mProfiler.checkpoint(STARTUP, "In Memory Cache setup complete");

                    // Called only for their side effect of reading the two files into mZid and
                    // mLoginIdentification, so later calls return from memory.
                    getZid();
                    getLoginIdentification();

                    mProfiler.stopProfileAndPrint(STARTUP, true);

                    listener.onSuccess();
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not load account data from databases into memory cache", e);

                    mProfiler.stopProfileAndPrint(STARTUP, false);

                    // Any exception from opening, wiping or loading ends startup here, and the
                    // cache may be only partly filled.
                    listener.onError(EconomyErrorCode.LocalStorageStartupError, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Null checks let this run even if initialize was never called; the cache is cleared before
     * the databases are closed.
     */
    public void onDestroy() {

        if (mInMemoryCache != null) {
            mInMemoryCache.wipe();
        }

        if (mUserAccountDataHome != null) {
            mUserAccountDataHome.closeDatabase();
        }

        if (mTransactionHistoryDataHome != null) {
            mTransactionHistoryDataHome.closeDatabase();
        }

        if (mConfigurationDataHome != null) {
            mConfigurationDataHome.closeDatabase();
        }

        if (mCatalogDataHome != null) {
            mCatalogDataHome.closeDatabase();
        }

        if (mGoodsDataHome != null) {
            mGoodsDataHome.closeDatabase();
        }

        if (mPlayerMessageDataHome != null) {
            mPlayerMessageDataHome.closeDatabase();
        }
    }

    public InMemoryCache getInMemoryCache() {
        return mInMemoryCache;
    }

    ////////// Database Operations

    //// catalog
    public boolean updateCatalog(JSONObject data) {
        // The cache parses and merges the JSON first, and the database then receives whatever
        // catalog the cache ends up with.
        mInMemoryCache.updateCatalog(data);
        return mCatalogDataHome.setCatalog(mInMemoryCache.getCatalog());
    }

    // goods
    public boolean updateGoods(JSONObject data) {
        // When the goods array is present, storeGoods reports parse failures itself by returning
        // false.
        boolean result = true; // defaults to true if for some reason we didn't get a list of goods
        JSONArray goods = data.optJSONArray("goods");
        if (goods != null) {
            try {
                result = storeGoods(goods);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse goods!", e);
            }
        }

        return result;
    }

    public boolean updatePlayerMessages(JSONObject jsonObject) {
        boolean result = true; // defaults to true if for some reason we didn't get a list of player transfers
        // Messages arrive as an object keyed by message code, not as an array; storePlayerMessages
        // relies on those keys for de-duplication.
        JSONObject playerMessages = jsonObject.optJSONObject("player_messages");
        if (playerMessages != null) {
            try {
                result = storePlayerMessages(playerMessages);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse player transfers!", e);
            }
        }

        return result;
    }

    /**
     * Reads from the database, not from the cache that updateCatalog also fills.
     */
    public Catalog getCatalog() {
        return mCatalogDataHome.getCatalog();
    }


    //// configuration

    public boolean setCurrencyConfig(JSONObject object) {

        boolean result = true;
        EconomyLog.d(LOG_TAG, "Parsing currency configuration: " + object);
        if (object != null) {
            try {
                // Parse errors thrown by storeCurrencyConfig are caught below, leaving result at
                // its starting value.
                result = result && storeCurrencyConfig(object);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse currency configuration!", e);
            }
        }

        return result;
    }

    private boolean storeCurrencyConfig(JSONObject object) throws JSONException {
        // parse out the data
        JSONArray codesJson = object.getJSONArray("codes");
        // All three arrays are read by index, so the entry at index i in each one describes the
        // same currency.
        JSONArray singularNamesJson = object.getJSONArray("singular_names");
        JSONArray pluralNamesJson = object.getJSONArray("plural_names");

        // The loop runs this many times, not the arrays' length; if any array is shorter,
        // getString throws JSONException. For example, a count of 2 with codes of length 1 fails
        // at index 1.
        int numberOfVirtualCurrencies = object.getInt("number_of_virtual_currencies");

        // The 10 is only an initial capacity; the list grows past it when more currencies are
        // configured.
        List<Currency> currencies = new ArrayList<Currency>(10);
        for (int i = 0; i < numberOfVirtualCurrencies; i++) {
            currencies.add(i, new Currency(codesJson.getString(i), singularNamesJson.getString(i), pluralNamesJson.getString(i)));
        }

        return setCurrencies(currencies);
    }

    /**
     * Currency order matters beyond this method: storeBalances and
     * currencyAdjustmentsFromJsonArray map array positions to codes by this order.
     */
    public boolean setCurrencies(List<Currency> currencies) {

        mInMemoryCache.setCurrencies(currencies);
        return mConfigurationDataHome.setCurrencies(currencies);
    }


    //// user account

    public boolean setPlayerData(JSONObject object) {

        boolean result = true;
        EconomyLog.d(LOG_TAG, "Parsing player data: " + object);

        boolean ignoreStartupData = false;

        if (object != null && !ignoreStartupData) {
            try {
                // Short-circuits: if storing balances returns false, the inventory is never
                // stored. A parse exception in either skips the zid update below.
                result = result
                        && storeBalances(object.getJSONArray("balance"))
                        && storeInventory(object.getJSONObject("inventory"));

                // Reached even when a store returned false, since only an exception stops the zid
                // from being written.
                String zid = object.getString("zid");
                setZid(zid);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse player data!", e);
            }
        }

        return result;
    }

    // get all the transaction records (for all statuses)
    public List<TransactionRecord> getAllTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    // get all the transactions with the specified status
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        return mTransactionHistoryDataHome.getAllTransactionRecords(transactionStatus);
    }

    /**
     * The record is written first, and its adjustments are applied to the account only if that
     * write succeeds. After the first failed adjustment, the && skips every later one, yet the
     * record stays stored. Only the database balances and inventory change; the cache is left as
     * it is.
     */
    public boolean addTransactionRecord(TransactionRecord record) {
        boolean result = mTransactionHistoryDataHome.addTransactionRecord(record);

        if (result) {
            // process all the adjustment records in the transaction record
            for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
                result = result && mUserAccountDataHome.processAccountAdjustment(adjustment);
            }
        }

        return result;
    }

    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getTransactionRecord(transactionIdentifier);
    }

    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
        return mTransactionHistoryDataHome.updateTransactionStatus(transactionIdentifier, newStatus);
    }

    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String economyDigest) {
        return mTransactionHistoryDataHome.updateTransactionEconomyDigest(transactionIdentifier, economyDigest);
    }

    public boolean deleteTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.deleteTransactionRecord(transactionIdentifier);
    }

    /**
     * Keeps a purchase's variant and item code keyed by order id in a queue table, so
     * getItemPurchaseVariantCode can look them up by the same id later and deleteItemPurchaseInfo
     * can remove them.
     */
    public boolean addItemPurchaseInfo(String orderId, String itemVariant, String itemCode) {
        return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(orderId, itemVariant, itemCode);
    }

    public boolean deleteItemPurchaseInfo(String orderId) {
        return mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(orderId);
    }

    public String getItemPurchaseVariantCode(String orderId) {
        return mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(orderId);
    }

    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionIdentifier) {

        // The reverse of addTransactionRecord: the account is adjusted first, and the transaction
        // record gains the adjustment only if that succeeds.
        boolean result = mUserAccountDataHome.processAccountAdjustment(adjustment);

        if (result) {
            // update the in DB transaction record
            result = mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment, transactionIdentifier);
        }

        return result;
    }

    //// player transfer

    public boolean acknowledgePlayerMessage(String playerMessageIdentifier) {
        // On success the whole message list is reloaded from the database into the cache, rather
        // than patching the single message in memory.
        boolean result = mPlayerMessageDataHome.acknowledgePlayerMessage(playerMessageIdentifier);

        if (result) {
            // update memory cache
            mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
        }

        return result;
    }

    ////// Database writes and updates

    private boolean storeInventory(JSONObject inventory) throws JSONException {
        // Each JSON key becomes a map key with its integer count; a non-integer value makes getInt
        // throw JSONException, which setPlayerData catches.
        Map<String, Integer> inventoryMap = new HashMap<String, Integer>();
        for (Iterator<?> keys = inventory.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            int value = inventory.getInt(key);

            inventoryMap.put(key, value);
        }

        return setInventory(inventoryMap);
    }

    /**
     * Replaces the whole inventory in both layers rather than merging, so codes missing from the
     * map are dropped.
     */
    public boolean setInventory(Map<String, Integer> inventory) {
        // update our cache
        mInMemoryCache.setInventory(inventory);

        // store into the DB
        return mUserAccountDataHome.setInventory(inventory);
    }

    /**
     * Balances are positional: entry i is paired with the currency code at index i in the cache,
     * so the currency configuration must be loaded before player data. For example, balances [120,
     * 5] give {code0: 120, code1: 5}.
     */
    private boolean storeBalances(JSONArray balances) throws JSONException {
        Map<String, Long> balancesMap = new HashMap<String, Long>(10);
        for (int i = 0; i < balances.length(); i++) {
            // A missing or non-numeric entry is stored as 0 instead of aborting the parse.
            long balance = balances.optLong(i, 0);

            balancesMap.put(mInMemoryCache.getCurrencyCode(i), balance);
        }

        return setBalances(balancesMap);
    }

    /**
     * Like setInventory, replaces all balances in both layers.
     */
    public boolean setBalances(Map<String, Long> balances) {
        mInMemoryCache.setBalances(balances);
        return mUserAccountDataHome.setBalances(balances);
    }

    /**
     * Builds the full list before storing anything, so one bad entry leaves both the cache and the
     * database with their old goods.
     */
    private boolean storeGoods(JSONArray goodsJson) {
        boolean result;
        List<Good> goods = new ArrayList<Good>();
        try {
            for (int i = 0; i < goodsJson.length(); i++) {
                // clean and parse the good
                JSONObject good = goodsJson.optJSONObject(i);
                // optJSONObject returns null for an entry that is not an object, so this line
                // throws NullPointerException, which the catch below turns into false.
                String goodCode = good.getString("good_code");
                String name = good.getString("name");
                JSONObject xData = EconomyHelper.parseJsonMetaData(good, "x_data");
                // Goods without these fields default to non-durable and type "Custom".
                boolean durable = good.optBoolean("durable", false);
                String goodType = good.optString("good_type", "Custom");


                // add to the list
                goods.add(new Good(goodCode, name, xData, durable, goodType));
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse goods from json " + goodsJson, e);
            return false;
        }

        // store in the in memory cache
        mInMemoryCache.setGoods(goods);

        // store in the database as well
        result = mGoodsDataHome.setGoods(goods);

        return result;
    }

    private boolean storePlayerMessages(JSONObject playerMessages) {
        boolean result;
        // Starts from a copy of the cached messages, so the result is the old list plus any new
        // codes; messages already known are never replaced or updated.
        List<PlayerMessage> allTransfers = new ArrayList<PlayerMessage>(mInMemoryCache.getAllPlayerMessages());

        Iterator<?> iter = playerMessages.keys();
        String code = null;
        try {
            while (iter.hasNext()) {
                code = (String) iter.next();
                JSONObject playerMessage = playerMessages.getJSONObject(code);
                boolean alreadyInLocalStorage = false;

                // Linear search per incoming code; a code already in the list, including one added
                // earlier in this same batch, is skipped.
                for (PlayerMessage pmFromCache : allTransfers) {
                    if (pmFromCache.getCode().equals(code)) {
                        // this message is already in local storage, ignore it
                        EconomyLog.d(LOG_TAG, "We already knew about this player message: " + pmFromCache.toString());
                        alreadyInLocalStorage = true;
                        break;
                    }
                }

                if (!alreadyInLocalStorage) {
                    // need to add it to local storage
                    Date date = DateUtils.dateFromISO8601(playerMessage.getString("date"));
                    PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.fromString(playerMessage.getString("type"));
                    String title = playerMessage.getString("title");
                    String message = playerMessage.getString("message");
                    int sendingPlayerSnid = playerMessage.optInt("sending_player_snid", 0);
                    long sendingPlayerZid = playerMessage.optLong("sending_player_zid", 0);
                    List<AccountAdjustmentRecord> currencyAdjustments = currencyAdjustmentsFromJsonArray(playerMessage.getJSONArray("currency_adjustments"));
                    List<AccountAdjustmentRecord> goodsAdjustments = goodAdjustmentsFromJsonArray(playerMessage.getJSONArray("good_adjustments"));

                    PlayerMessage newPlayerMessage = new PlayerMessage(code, type, date, title, message,
                            sendingPlayerSnid, sendingPlayerZid, currencyAdjustments, goodsAdjustments, false);

                    // Only JSONException aborts the whole batch; since nothing is stored until
                    // after the loop, an abort leaves both the cache and the database unchanged.
                    allTransfers.add(newPlayerMessage);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not process player message with code " + code + " -> aborting", e);
            return false;
        }

        // store in the in memory cache
        mInMemoryCache.setPlayerMessages(allTransfers);

        // store in the database as well
        result = mPlayerMessageDataHome.setPlayerMessages(allTransfers);

        return result;
    }

    /**
     * Positional like storeBalances: amount i is granted in the currency at cache index i, and
     * zero amounts still produce a record. For example, [0, 50] yields two GRANT_CURRENCY records,
     * with amounts 0 and 50.
     */
    private List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray currency) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();

        for (int i = 0; i < currency.length(); i++) {
            AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, getInMemoryCache().getCurrencyCode(i), currency.getLong(i));
            adjustments.add(adjustment);
        }

        return adjustments;
    }

    /**
     * Flattens an array of objects that map good codes to quantities into one record per pair. A
     * code that appears in two objects yields two separate records rather than one summed record.
     */
    private List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray goods) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();

        for (int i = 0; i < goods.length(); i++) {
            JSONObject goodsJson = goods.getJSONObject(i);

            // iterate over the good codes
            Iterator<?> keys = goodsJson.keys();
            while (keys.hasNext()) {
                String goodCode = (String) keys.next();
                long quantity = goodsJson.getLong(goodCode);

                AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity);
                adjustments.add(adjustment);
            }
        }

        return adjustments;
    }

    /**
     * Reads the file only while nothing is cached; a missing or empty file leaves mZid null, so
     * the read is tried again on every call.
     */
    public String getZid() {
        if (mZid == null) {
            mZid = readFromFile("ZID.txt");
        }

        if (mZid != null && mZid.length() == 0) {
            // treat the empty string as the same as being null
            mZid = null;
        }

        return mZid;
    }

    /**
     * Skips the file write when the value is unchanged, but always writes when nothing was cached
     * yet, even if the file already holds the same value.
     */
    public void setZid(String zid) {
        if (mZid == null || !mZid.equals(zid)) {
            writeToFile("ZID.txt", zid);
        }

        mZid = zid;
    }

    public String getLoginIdentification() {
        if (mLoginIdentification == null) {
            mLoginIdentification = readFromFile("LoginIdentification.txt");
        }

        if (mLoginIdentification != null && mLoginIdentification.length() == 0) {
            // treat the empty string as the same as being null
            mLoginIdentification = null;
        }

        return mLoginIdentification;
    }

    public void setLoginIdentification(String loginIdentification) {
        if (mLoginIdentification == null || !mLoginIdentification.equals(loginIdentification)) {
            writeToFile("LoginIdentification.txt", loginIdentification);
        }

        mLoginIdentification = loginIdentification;
    }

    /**
     * MODE_PRIVATE replaces the file's contents each time, and the string is encoded with the
     * platform's default charset.
     */
    private void writeToFile(String fileName, String data) {
        if (mContext != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(data.getBytes());
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not write to file: " + fileName);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // nothing we can do about this
                    }
                }
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until end of stream; a missing file raises FileNotFoundException,
     * an IOException, so it is logged and null is returned.
     */
    private String readFromFile(String fileName) {
        if (mContext != null) {
            FileInputStream outputStream = null;
            try {
                outputStream = mContext.openFileInput(fileName);

                StringBuilder builder = new StringBuilder();
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = outputStream.read(buffer)) != -1) {
                    builder.append(new String(buffer, 0, bytesRead));
                }

                return builder.toString();
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not read from file: " + fileName);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // nothing we can do about this
                    }
                }
            }
        }

        // Reached when there is no Context or the read failed; callers treat null as no stored
        // value.
        return null;
    }
}
