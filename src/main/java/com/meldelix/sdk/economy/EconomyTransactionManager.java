/*
 * Singleton front end for economy transactions. The one-shot methods for purchase, reward, spend,
 * exchange and gift check the quantity, the item's stereotype and, where needed, the currency
 * code. They then build a new EconomyTransaction and return only its identifier. The begin methods
 * instead store the new transaction in a map keyed by its identifier, and later calls pass that
 * identifier to grant or remove currency and goods, check the balance, or commit. Every access to
 * the map runs under the map's monitor, and an identifier that is not in the map raises
 * IllegalArgumentException.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides methods to set up an economy transaction and access it by the transaction id which it produces.
 */
public class EconomyTransactionManager
{
    private static final String                        LOG_TAG             = EconomyTransactionManager.class.getSimpleName();
    private static EconomyTransactionManager           mInstance           = null;

    /** Ongoing transactions, keyed by their transaction id. */
    private final Map<String, EconomyTransaction> mOngoingTransactions = new HashMap<String, EconomyTransaction>();

    /**
     * Creation is lazy and the method is synchronized, so concurrent first calls still share a
     * single instance.
     */
    public static synchronized EconomyTransactionManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EconomyTransactionManager();

        }
        return mInstance;
    }

    private EconomyTransactionManager()
    {
        // This class is a singleton.
    }

    /**
     * The currency code is validated only when the item is not free, but getVirtualPrice is called
     * with it either way. This method does not enter the transaction into mOngoingTransactions.
     */
    public String purchaseVirtual(Item virtualItem, String currencyCode, int quantity, String message)
    {
        // Zero or negative quantities are rejected before any transaction is created, and the same
        // check opens every quantity-taking method in this class.
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (virtualItem.getStereotype() != Item.Stereotype.PURCHASABLE)
        {
            throw new IllegalArgumentException("item's stereotype must be purchasable");
        }
        if (!virtualItem.isFree())
        {
            EconomyTransaction.validateCurrencyCode(currencyCode);
        }

        EconomyTransaction newTransaction = new EconomyTransaction();
        Price price = virtualItem.getVirtualPrice(currencyCode);
        newTransaction.createVirtualTransaction(virtualItem, price, quantity, message);

        return newTransaction.getTransactionIdentifier();
    }

    /**
     * Rewards carry no price, so null goes to createVirtualTransaction and no currency code is
     * involved. spendVirtual and exchangeVirtual follow the same path and differ only in the
     * stereotype they require.
     */
    public String rewardVirtual(Item virtualItem, int quantity, String message)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (virtualItem.getStereotype() != Item.Stereotype.REWARD)
        {
            throw new IllegalArgumentException("item's stereotype must be reward");
        }

        EconomyTransaction newTransaction = new EconomyTransaction();
        newTransaction.createVirtualTransaction(virtualItem, null, quantity, message);

        return newTransaction.getTransactionIdentifier();
    }

    public String spendVirtual(Item virtualItem, int quantity, String message)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (virtualItem.getStereotype() != Item.Stereotype.SPEND)
        {
            throw new IllegalArgumentException("item's stereotype must be spend");
        }

        EconomyTransaction newTransaction = new EconomyTransaction();
        newTransaction.createVirtualTransaction(virtualItem, null, quantity, message);

        return newTransaction.getTransactionIdentifier();
    }

    public String exchangeVirtual(Item exchangeItem, int quantity, String message)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (exchangeItem.getStereotype() != Item.Stereotype.EXCHANGE)
        {
            throw new IllegalArgumentException("item's stereotype must be exchange");
        }

        EconomyTransaction newTransaction = new EconomyTransaction();
        newTransaction.createVirtualTransaction(exchangeItem, null, quantity, message);

        return newTransaction.getTransactionIdentifier();
    }

    /**
     * Unlike purchaseVirtual, no stereotype is checked here, and the currency code is validated
     * even for a free item. The receiver's snid and zid are handed to the transaction's
     * purchaseVirtualGift.
     */
    public String purchaseVirtualGift(Item virtualItem, String currencyCode, int quantity, String message, int receiverSnid, long receiverZid)
    {
        if (quantity <= 0)
        {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        EconomyTransaction.validateCurrencyCode(currencyCode);

        EconomyTransaction newTransaction = new EconomyTransaction();
        Price price = virtualItem.getVirtualPrice(currencyCode);
        newTransaction.purchaseVirtualGift(virtualItem, price, quantity, message, receiverSnid, receiverZid);

        return newTransaction.getTransactionIdentifier();
    }

    /**
     * Answers without keeping a transaction: a temporary one is prepared, asked for its balance
     * and then dropped, and it never enters the ongoing map.
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity)
    {
        if (quantity <= 0) { throw new IllegalArgumentException("quantity must be greater than zero"); }

        // With no currency code, rewards and free purchasable items count as affordable at once.
        // Spend and exchange items fall through to the real check, and anything else, including a
        // non-free purchasable item, is an error.
        if (currencyCode == null)
        {
            if (item.getStereotype() == Item.Stereotype.REWARD)
            {
                return true;
            }
            else if (item.getStereotype() == Item.Stereotype.PURCHASABLE && item.isFree())
            {
                return true;
            }
            else if (item.getStereotype() != Item.Stereotype.SPEND && item.getStereotype() != Item.Stereotype.EXCHANGE)
            {
                throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
            }
        }
        else
        {
            EconomyTransaction.validateCurrencyCode(currencyCode);
        }

        // A currency code matters only for purchasable items, so for other items it is dropped
        // after being validated. For example, a spend item given a valid code ends up with a null
        // price, the same as passing no code.
        if (currencyCode != null && item.getStereotype() != Item.Stereotype.PURCHASABLE)
        {
            currencyCode = null;
        }

        EconomyTransaction tempTransaction = new EconomyTransaction();

        Price price = null;
        if (currencyCode != null)
        {
            price = item.getVirtualPrice(currencyCode);
        }
        tempTransaction.prepareVirtualTransaction(item, price, quantity, null);

        return tempTransaction.checkBalance();
    }

    /**
     * Passes the target snid and zid and a true flag to the transaction, where beginTransaction
     * passes 0, 0 and false. Both methods return the live object and register it under its
     * identifier, so the id-based methods below can find it.
     */
    public EconomyTransaction beginTransferTransaction(String message, String sendingZid, int targetSnId, long targetZid)
    {
        EconomyTransaction result = new EconomyTransaction();
        result.beginTransaction(null, message, sendingZid, targetSnId, targetZid, true);
        synchronized (mOngoingTransactions)
        {
            mOngoingTransactions.put(result.getTransactionIdentifier(), result);
        }

        return result;
    }

    public EconomyTransaction beginTransaction(String message, String sendingZid)
    {
        EconomyTransaction result = new EconomyTransaction();
        result.beginTransaction(null, message, sendingZid, 0, 0, false);
        synchronized (mOngoingTransactions)
        {
            mOngoingTransactions.put(result.getTransactionIdentifier(), result);
        }

        return result;
    }

    public void grantVirtualCurrency(String transactionId, String currencyCode, long value)
    {
        // The validity check, the lookup and the forwarded call all happen during one hold of the
        // lock, so another thread's transactionCommitted cannot remove the entry between check and
        // use. throwIfInvalidId takes the same monitor again, which Java's reentrant locking
        // allows.
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.grantVirtualCurrency(currencyCode, value);
        }
    }

    public void reduceVirtualCurrency(String transactionId, String currencyCode, long value)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.reduceVirtualCurrency(currencyCode, value);
        }
    }

    public void grantGood(String transactionId, String sku, int quantity)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.grantGood(sku, quantity);
        }
    }

    public void grantGoodForDuration(String transactionId, String sku, int minutes)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.grantGoodForDuration(sku, minutes);
        }
    }

    public void removeGood(String transactionId, String sku, int quantity)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.removeGood(sku, quantity);
        }
    }

    public boolean checkBalance(String transactionId)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            return tempTransaction.checkBalance();
        }
    }

    /**
     * The entry is not removed here. It stays in the map until transactionCommitted runs, and
     * after that any id-based call with this identifier throws.
     */
    public void commitTransaction(String transactionId)
    {
        synchronized (mOngoingTransactions)
        {
            throwIfInvalidId(transactionId);
            EconomyTransaction tempTransaction = mOngoingTransactions.get(transactionId);
            tempTransaction.commitTransaction();
        }
    }

    /**
     * Unlike the other id-based methods, an unknown identifier yields false here instead of an
     * exception.
     */
    public boolean hasActiveTransaction(String transactionId)
    {
        synchronized (mOngoingTransactions)
        {
            return mOngoingTransactions.containsKey(transactionId);
        }
    }

    /**
     * Takes the monitor itself as well, so it holds on its own, even though every caller in this
     * class already owns that lock.
     */
    private void throwIfInvalidId(String transactionId)
    {
        synchronized (mOngoingTransactions)
        {
            if (!mOngoingTransactions.containsKey(transactionId))
            {
                throw new IllegalArgumentException("No ongoing transaction found with id " + transactionId + ". Did you already commit it?");
            }
        }
    }

    /** Removes a committed transaction from the ongoing transactions. */
    void transactionCommitted(String transactionId)
    {
        synchronized (mOngoingTransactions)
        {
            mOngoingTransactions.remove(transactionId);
        }
    }
}
