/*
 * Keeps the economy state in memory: catalog, ordered currencies, per-currency balances, per-good
 * inventory, goods and player messages. Each of these has its own read-write lock, so readers of
 * one kind do not block writers of another. Getters return copies or unmodifiable snapshots of the
 * collections, though the element objects themselves are shared. Package-private setters load
 * whole collections. processAccountAdjustmentRecord applies incremental changes to balances or
 * inventory, and wipe clears everything under all six locks at once.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Essentially an in memory representation of the SQLite database for fast access.
 *
 * Thread-safe
 */
public class InMemoryCache {
    /**
     * Volatile because setCatalog swaps the reference, while updateCatalog and wipe change the
     * current object in place.
     */
    private volatile Catalog mCatalog = new Catalog(null);
    /**
     * The list position is the currency's ordinal; getCurrencyOrdinal and getCurrencyCode
     * translate between position and code.
     */
    private final List<Currency> mCurrencies = new ArrayList<Currency>(10); //ordered sequence (index is the ordinal)
    private final Map<String, Long> mBalances = new HashMap<String, Long>(10); //Currency Code -> Amount
    private final Map<String, Integer> mInventory = new HashMap<String, Integer>(); //Good Code -> Quantity
    private final List<Good> mGoods = new ArrayList<Good>();
    private final List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();

    private final ReadWriteLock mCatalogLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCurrenciesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mBalancesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mInventoryLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mGoodsLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mPlayerMessagesLock = new ReentrantReadWriteLock();

    /**
     * True only once setCurrencies has stored at least one currency; goods, balances or messages
     * alone do not count.
     */
    public boolean hasData() {
        return !getCurrencies().isEmpty();
    }

    public void wipe() {
        // Takes all six write locks before clearing, so no reader sees a partly wiped cache.
        // setCurrencies also locks currencies before balances, matching the order used here.
        mCatalogLock.writeLock().lock();
        mCurrenciesLock.writeLock().lock();
        mBalancesLock.writeLock().lock();
        mInventoryLock.writeLock().lock();
        mGoodsLock.writeLock().lock();
        mPlayerMessagesLock.writeLock().lock();
        try {
            mCatalog.clear();
            mCurrencies.clear();
            mBalances.clear();
            mInventory.clear();
            mGoods.clear();
            mPlayerMessages.clear();
        } finally {
            mCatalogLock.writeLock().unlock();
            mCurrenciesLock.writeLock().unlock();
            mBalancesLock.writeLock().unlock();
            mInventoryLock.writeLock().unlock();
            mGoodsLock.writeLock().unlock();
            mPlayerMessagesLock.writeLock().unlock();
        }
    }

    //region Goods
    public List<Good> getGoods() {
        Lock lock = mGoodsLock.readLock();
        lock.lock();
        try {
            // The copy means a later setGoods does not change a list already handed out. The Good
            // objects inside are the same instances the cache holds.
            return Collections.unmodifiableList(new ArrayList<Good>(mGoods));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Linear scan that returns the first good whose code equals the argument, or null when none
     * does (including a null code).
     */
    public Good getGood(String code) {
        Lock lock = mGoodsLock.readLock();
        lock.lock();
        try {
            for (Good good : mGoods) {
                if (good.getCode().equals(code)) {
                    return good;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    void setGoods(List<Good> catalog) {
        Lock goodsLock = mGoodsLock.writeLock();
        goodsLock.lock();
        try {
            mGoods.clear();
            mGoods.addAll(catalog);
        } finally {
            goodsLock.unlock();
        }
    }
    //endregion

    //region Catalog
    public Catalog getCatalog() {
        Lock lock = mCatalogLock.readLock();
        lock.lock();
        try {
            // Hands out a clone rather than the cached instance, which updateCatalog keeps
            // mutating under the write lock.
            return mCatalog.clone();
        } finally {
            lock.unlock();
        }
    }

    public void setCatalog(Catalog catalog) {
        Lock catalogLock = mCatalogLock.writeLock();
        catalogLock.lock();
        try {
            mCatalog = catalog;
        } finally {
            catalogLock.unlock();
        }
    }

    public void updateCatalog(JSONObject catalogData) {
        Lock lock = mCatalogLock.writeLock();
        lock.lock();
        try {
            // Merges the JSON into the existing catalog object in place rather than replacing it,
            // unlike setCatalog.
            mCatalog.updateCatalog(catalogData);
        } finally {
            lock.unlock();
        }
    }
    //endregion

    //region Currencies
    /**
     * Returns an unmodifiable snapshot of the currencies.
     */
    public List<Currency> getCurrencies() {
        Lock lock = mCurrenciesLock.readLock();
        lock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Currency>(mCurrencies));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the currency represented by code, or null.
     */
    public Currency getCurrency(String code) {
        Lock lock = mCurrenciesLock.readLock();
        lock.lock();
        try {
            for (Currency currency: mCurrencies) {
                if (currency.getCode().equals(code)) {
                    return currency;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the list position of the first currency with this code, or -1 when there is none.
     * For currencies [gold, gems], "gems" gives 1.
     */
    public int getCurrencyOrdinal(String code) {
        Lock lock = mCurrenciesLock.readLock();
        lock.lock();
        try {
            for (int i=0; i<mCurrencies.size(); i++) {
                if (mCurrencies.get(i).getCode().equals(code)) {
                    return i;
                }
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }

    public String getCurrencyCode(int ordinal) {
        Lock lock = mCurrenciesLock.readLock();
        lock.lock();
        try {
            // Out-of-range ordinals, including -1 from getCurrencyOrdinal, give null instead of
            // throwing.
            if (ordinal >= 0 && ordinal < mCurrencies.size()) {
                return mCurrencies.get(ordinal).getCode();
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the currency list and gives every listed code that has no balance a balance of 0.
     * Existing balances are kept, including those for codes no longer listed. For example,
     * balances {gold: 50} with currencies [gold, gems] become {gold: 50, gems: 0}. Both locks are
     * held so readers never see a currency without a balance entry.
     */
    void setCurrencies(List<Currency> currencies) {
        Lock currenciesLock = mCurrenciesLock.writeLock();
        Lock balancesLock = mBalancesLock.writeLock();
        currenciesLock.lock();
        balancesLock.lock();

        try {
            mCurrencies.clear();
            mCurrencies.addAll(currencies);

            for (Currency cur : mCurrencies) {
                String code = cur.getCode();
                if (!mBalances.containsKey(code)) {
                    mBalances.put(code, 0L);
                }
            }
        } finally {
            balancesLock.unlock();
            currenciesLock.unlock();
        }
    }
    //endregion

    //region Balances
    public void processAccountAdjustmentRecord(AccountAdjustmentRecord adjustment, TransactionRecord transactionRecord){
        //Craft the plus or minus
        long plusOrMinus = 0;
        // Transfers invert the recorded sign, so an amount of 30 on a transfer applies as -30. The
        // result is then routed to balances or inventory by adjustment type. Each adjust method
        // takes its own lock, so the two maps are not updated together atomically.
        if(transactionRecord.isTransfer()){
            plusOrMinus = adjustment.getAmountPlusOrMinus()*-1L;
        }
        else{
            plusOrMinus = adjustment.getAmountPlusOrMinus();
        }

        //Portal to the right adjustment
        if(adjustment.isCurrencyAdjustment()){
            adjustBalance(adjustment.getCode(),plusOrMinus);
        }
        else{
            // The cast keeps only the low 32 bits, so an amount outside the int range changes sign
            // or magnitude.
            adjustGoodQuantity(adjustment.getCode(), (int)plusOrMinus);
        }

    }

    public Map<String, Long> getBalances() {
        Lock lock = mBalancesLock.readLock();
        lock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Long>(mBalances));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the map wholesale without consulting the currencies, so the zero entries seeded by
     * setCurrencies survive only if the new map contains them.
     */
    void setBalances(Map<String, Long> balances) {
        Lock balancesLock = mBalancesLock.writeLock();
        balancesLock.lock();
        try {
            mBalances.clear();
            mBalances.putAll(balances);
        } finally {
            balancesLock.unlock();
        }
    }

    public long getBalance(String code) {
        Lock lock = mBalancesLock.readLock();
        lock.lock();
        try {
            // A missing code reads as 0, so callers cannot tell an unknown currency from an empty
            // balance.
            if (!mBalances.containsKey(code)) {
                return 0;
            }
            return mBalances.get(code);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the amount to an existing balance, which may go negative. An absent code is created
     * only for a positive amount. Starting from an empty map, gems -5 leaves it unchanged, while
     * gems +5 creates gems = 5.
     */
    private void adjustBalance(String code, long amount) {
        Lock balanceLock = mBalancesLock.writeLock();
        balanceLock.lock();
        try {
            if (mBalances.containsKey(code)) {
                long balance = mBalances.get(code);
                mBalances.put(code, balance + amount);
            } else if (amount > 0) {
                mBalances.put(code, amount);
            }
        } finally {
            balanceLock.unlock();
        }
    }
    //endregion

    //region Inventory
    public Map<String, Integer> getInventory() {
        Lock lock = mInventoryLock.readLock();
        lock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Integer>(mInventory));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces every quantity at once; goods missing from the argument read as 0 afterwards.
     */
    void setInventory(Map<String, Integer> inventory) {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        try {
            mInventory.clear();
            mInventory.putAll(inventory);
        } finally {
            inventoryLock.unlock();
        }
    }

    public int getGoodQuantity(String goodCode) {
        Lock lock = mInventoryLock.readLock();
        lock.lock();
        try {
            if (!mInventory.containsKey(goodCode)) {
                return 0;
            }
            return mInventory.get(goodCode);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same rules as adjustBalance: an existing quantity takes the delta even if it drops below
     * zero, and an absent good is added only for a positive amount.
     */
    private void adjustGoodQuantity(String goodCode, int amount) {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        try {
            if (mInventory.containsKey(goodCode)) {
                int balance = mInventory.get(goodCode);
                mInventory.put(goodCode, balance + amount);
            } else if (amount > 0) {
                mInventory.put(goodCode, amount);
            }
        } finally {
            inventoryLock.unlock();
        }
    }
    //endregion

    //PLAYERMESSAGE

    /**
     * Will return only the acks asked for
     */
    public List<PlayerMessage> getPlayerMessages(boolean acknowledged) {
        // Builds a fresh list filtered on the acknowledged flag. Unlike getAllPlayerMessages, the
        // result is modifiable, and changing it does not touch the cache.
        List<PlayerMessage> playerMessageList = new ArrayList<PlayerMessage>();
        Lock lock = mPlayerMessagesLock.readLock();
        lock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                if(playerMessage.isAcknowledged() == acknowledged){
                    playerMessageList.add(playerMessage);
                }
            }
        } finally {
            lock.unlock();
        }
        return playerMessageList;
    }

    /**
     * Will return both acked and un-acked playerMessages
     */
    public List<PlayerMessage> getAllPlayerMessages(){
        Lock allLock = mPlayerMessagesLock.readLock();
        allLock.lock();
        try{
            return Collections.unmodifiableList(new ArrayList<PlayerMessage>(mPlayerMessages));
        } finally {
            allLock.unlock();
        }
    }

    /**
     * Returns the first message whose code matches, or null.
     */
    public PlayerMessage getPlayerMessage(String code) {
        Lock lock = mPlayerMessagesLock.readLock();
        lock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                if (playerMessage.getCode().equals(code)) {
                    return playerMessage;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces message list with new one
     */
    public void setPlayerMessages(List<PlayerMessage> serverMessageList) {
        Lock serverMessageLock = mPlayerMessagesLock.writeLock();
        serverMessageLock.lock();
        try {
            // The acknowledged flags come with the incoming objects; nothing set by
            // acknowledgePlayerMessage on the old list carries over.
            mPlayerMessages.clear();
            mPlayerMessages.addAll(serverMessageList);
        } finally {
            serverMessageLock.unlock();
        }


    }

    public boolean hasUnacknowledgedPlayerMessages() {
        Lock unAckedLock = mPlayerMessagesLock.readLock();
        unAckedLock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                // Returns on the first unacknowledged message; an empty list gives false.
                if (playerMessage.isAcknowledged() == false) {
                    return true;
                }
            }
            return false;
        } finally {
            unAckedLock.unlock();
        }
    }

    public void acknowledgePlayerMessage(String code) {
        // A write lock is used because message objects are modified. Every message with the code
        // is marked, and an unknown code changes nothing. Callers holding these objects from
        // earlier getters see the change, since they share the instances.
        Lock acknowledgeLock = mPlayerMessagesLock.writeLock();
        acknowledgeLock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                if (playerMessage.getCode().equals(code)) {
                    playerMessage.setAcknowledged(true);
                }
            }
        } finally {
            acknowledgeLock.unlock();
        }

    }
}
