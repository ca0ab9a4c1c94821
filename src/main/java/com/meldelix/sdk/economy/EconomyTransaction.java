package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.EconomyManager.FeatureMode;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Item.Stereotype;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EconomyTrackHelper.VirtualTransactionType;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a safe interface to submit goods rewards and purchases to the game economy.
 * A transaction executes a set of one or more account adjustments that are processed as a single event.
 * <p/>
 * Purchases and rewards transfer either virtual currency, goods, or some combination of the two from a player's
 * account of what the player owns.  If sufficient currency and/or goods are not present before the adjustment
 * occurs, the transaction will be rejected.
 */
public class EconomyTransaction {

	private static final String LOG_TAG = EconomyTransaction.class.getSimpleName();
	private static List<TransactionRecord> mTransactionQueue = new ArrayList<TransactionRecord>();
	private static boolean mIsSendingTransaction = false;
    private static boolean mPauseSendingTransactions = false;
	
	private TransactionRecord mTransactionRecord;
	
	private volatile boolean mInTransaction = false;
	
	EconomyTransaction() {
	}

    public String getTransactionIdentifier() {
        return mTransactionRecord.getTransactionIdentifier();
    }

    /**
	 * Grant a player an amount of virtual currency.
	 * 
	 * @param currencyCode A valid currency code for the application.
	 * @param amount A positive, non-zero amount to be added to the player's available funds.
	 * @see Purchase
	 */
	public void grantVirtualCurrency(String currencyCode, long amount) {
		// Validate our inputs
		if (amount <= 0) {
			throw new IllegalArgumentException("amount must be greater than zero");
		}
		validateCurrencyCode(currencyCode);
		
		// Construct our account adjustment record
		AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, amount);
		
		// Apply it
		applyAdjustment(adjustment);
		
	}
	
	/**
	 * Reduces an amount of virtual currency from a player
	 * @param currencyCode A valid curreny code for the application.
	 * @param amount A positive, non-zero amount of virtual currency to be removed from the user's available funds.
	 */
	public void reduceVirtualCurrency(String currencyCode, long amount) {
		if (amount <= 0) {
			throw new IllegalArgumentException("amount must be greater than zero");
		}
		// A record with a receiver set is a transfer or a gift. This client may not remove
		// currency from such a record.
		if(mTransactionRecord.getReceiverSnid() != 0 || mTransactionRecord.getReceiverZid() != 0){
			throw new IllegalArgumentException("attempting to reduce virtual currency on a transfer transaction");
		}
		validateCurrencyCode(currencyCode);
		
		AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, currencyCode, amount);
		
		// Apply it
		applyAdjustment(adjustment);
	}
	
	/**
	 * Grant a player an amount of goods.
	 * 
	 * @param goodCode A valid good code for the application.
	 * @param quantity A positive, non-zero quantity to be added to the player's available goods.
	 * @see Purchase
	 */
	public void grantGood(String goodCode, int quantity) {
		// Validate our inputs
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		
		// Construct our account adjustment record
		AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity);
		
		// Apply it
		applyAdjustment(adjustment);
	}

	/**
	 * Grant a player a durable good for a given duration
	 *
	 * @param goodCode A valid good code for the application
	 * @param duration The number of seconds that user can own the good
	 */
	public void grantGoodForDuration(String goodCode, int duration) {
		// if duration is 0, act like a regular grantGood
		// check that durable good was set

		if (duration != 0 && LocalStorage.getInstance().getInMemoryCache().getGood(goodCode) != null &&
				!LocalStorage.getInstance().getInMemoryCache().getGood(goodCode).isDurable()) {

			throw new IllegalArgumentException("duration can only be set for durable goods");
		}

		// For durable goods, quantity is 1 and amount of time they can use the good is duration
		AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD,
				goodCode, 1L, duration);

		applyAdjustment(adjustment);
	}
	
	/**
	 * Remove an amount of goods from a player
	 * @param goodCode A valid good code for the application.
	 * @param quantity A positive, non-zero amount of goods to be removed from the user's available goods.
	 */
	public void removeGood(String goodCode, int quantity) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		// The same receiver rule applies here as for currency: goods cannot be removed from a
		// transfer.
		if(mTransactionRecord.getReceiverSnid() != 0 || mTransactionRecord.getReceiverZid() != 0){
			throw new IllegalArgumentException("attempting to remove good on a transfer transaction");
		}
		AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REMOVE_GOOD, goodCode, quantity);
		applyAdjustment(adjustment);
	}
	
	/**
	 * Convenience function to apply a group of account adjustments.  In most cases the grantVirtualCurrency
	 * and grantGood functions are the most appropriate.
	 * 
	 * @param adjustments The adjustments to apply.
	 */
	public void applyAdjustmentRecords(List<AccountAdjustmentRecord> adjustments) {
		for (AccountAdjustmentRecord adjustment : adjustments) {
			applyAdjustment(adjustment);
		}
	}
	
	/**
	 * Determine if the current user's balances have a net positive amount of everything 
	 * if the adjustments are applied. The server will disallow any transactions from
	 * going through that result in a negative balance.
	 * 
	 * Warning: This method really only exists so that you don't try to purchase items when
	 * your balances would end up in a negative atate.  But even when this returns true, 
	 * it's possible for the transaction to still come back with failure because it's
	 * determined on the server.
	 * @return true if the EconomyTransaction in its current state would not result in
	 * 			negative balances for the current user.
	 */
	public synchronized boolean checkBalance(){
		return checkBalance(mTransactionRecord) == null;
	}
	
	/**
	 * Commits the new account adjustments to the and queues the adjustment payload to be
	 * sent the rest of the client-server communication to occur.  
	 */
	public synchronized void commitTransaction(){
		this.commitTransaction(true);
	}
	
	/**
	 * Commits the new account adjustments to the and queues the adjustment payload to be
	 * sent the rest of the client-server communication to occur.  
	 */
	private synchronized void commitTransaction(boolean log) {
		
		// Sanity check
		if (!mInTransaction) {
			throw new IllegalStateException("commitTransaction() called more than once");
		}
		
		if(log) {
			// Track finalization of the transaction
			EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.GENERAL);
		}
		
		TransactionRecord transactionRecord = this.mTransactionRecord;
		
		// An empty transaction does nothing at all. mInTransaction stays true, so the object can
		// still receive adjustments and be committed again.
		if (!transactionRecord.getAdjustmentRecords().isEmpty()) {
			// More than 20 adjustments is rejected before anything touches local state or the
			// queue.
			if (transactionRecord.getAdjustmentRecords().size() > 20) {
				EconomyTrackHelper.logVirtualTransactionTooLarge();
				throw new IllegalStateException("commitTransaction() called with more than 20 adjustments");
			}
			
			// Let's just double-check that we have a sufficient balance for these transaction adjustments
			EconomyErrorCode errorCode = checkBalance(transactionRecord);

			// On insufficient balance, only the listener is told. mInTransaction stays set, and
			// nothing is stored or queued.
			if (errorCode != null) {			
				// Track failure to complete the transaction
				EconomyTrackHelper.logVirtualTransactionInsufficientFunds();
				
				EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(transactionRecord, errorCode, errorCode.name());
			} else {
				// Apply the account adjustment records to our local storage
				for (AccountAdjustmentRecord adjustment : transactionRecord.getAdjustmentRecords()) {
					LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment, transactionRecord);
				}
	
				// Add to local database
				LocalStorage.getInstance().addTransactionRecord(transactionRecord);
				
				// Add to transaction queue
				addTransactionToQueue(transactionRecord);
				
				// Let's try to send it now.  This is recursive so really only 1 will be sent at a time. 
				// This also checks if we are already busy sending to server so it won't be sent twice 
				// from the queue.
				sendTransactionsToServer();
				
				// The state is cleared only after queueing, so a failed commit cannot be followed
				// by a second beginTransaction on the same object.
				mInTransaction = false;
				
				// Tell EconomyTransactionManager that a transaction is closing, after the transaction
				// was added to the queue.
				EconomyTransactionManager.getInstance().transactionCommitted(transactionRecord.getTransactionIdentifier());
			}
		}
	}
	
	String createVirtualTransaction(Item item, Price price, int quantity, String checkpoint) {
		if (item.getStereotype() == Stereotype.PURCHASABLE) {
			EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.PURCHASE);
		} else if (item.getStereotype() == Stereotype.REWARD) {
			EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.REWARD);
		} else if (item.getStereotype() == Stereotype.SPEND) {
			EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.SPEND);
		} else if (item.getStereotype() == Stereotype.EXCHANGE) {
			EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.EXCHANGE);
		}
		
		prepareVirtualTransaction(item, price, quantity, checkpoint);
		commitTransaction(false);
		return getTransactionIdentifier();
	}
	
	void prepareVirtualTransaction(Item item, Price price, int quantity, String checkpoint) {
		VirtualPurchase purchase = new VirtualPurchase(item, price, quantity);
		beginTransaction(purchase, item.getStereotype().toReasonString(), checkpoint, 0, 0, false);
		
		// Apply item adjustments
		List<AccountAdjustmentRecord> adjustments = item.getAllAdjustments();
		AccountAdjustmentRecord adjustment;
		for (AccountAdjustmentRecord loopVar : adjustments) {
			adjustment = loopVar;
			
			// Each adjustment defined on the item is scaled by the purchased quantity. For
			// example, an item granting 10 coins bought 3 times adds a grant of 30. The per-item
			// duration is not carried into the new record.
			AccountAdjustmentRecord multipliedAdjustment = new AccountAdjustmentRecord(adjustment.getType(), adjustment.getCode(), adjustment.getAmount() * quantity);
			applyAdjustment(multipliedAdjustment);
		}

		// Remove the required currency (if it's not free)
		if (!item.isFree()) {
			adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY,
					price.getCurrencyCode(), (int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity);
			applyAdjustment(adjustment);			
		}
	}
	
	/**
	 * Purchases a virtual item as a gift for another player and commits the transaction.
	 * 
	 * @param item Item that was been purchased
	 * @param price Price of the item purchased
	 * @param quantity Quantity of the item purchased
	 * @param checkpoint Checkpoint of the purchase (not stored on gift transactions)
	 * @param receiverSnid Social network id of the receiving player
	 * @param receiverZid Id of the receiving player
	 * @return Returns a string representation of the purchase's transaction identifier
	 */
	String purchaseVirtualGift(Item item, Price price, int quantity, String checkpoint, int receiverSnid, long receiverZid) {
		// Track the event when triggered
		EconomyTrackHelper.logVirtualTransactionInitiated(VirtualTransactionType.GIFT);
		prepareVirtualPurchaseGift(item, price, quantity, checkpoint, receiverSnid, receiverZid);
		commitTransaction(false);
		return getTransactionIdentifier();
	}
	
	void prepareVirtualPurchaseGift(Item item, Price price, int quantity, String checkpoint, int receiverSnid, long receiverZid) {
		VirtualPurchase purchase = new VirtualPurchase(item, price, quantity);
		// A gift never stores a checkpoint and is always recorded with the reason "gift".
		beginTransaction(purchase, "gift", null, receiverSnid, receiverZid, false);
		
		// Remove the required currency (if it's not free)
		AccountAdjustmentRecord adjustment;
		if (!item.isFree()) {
			adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY,
					price.getCurrencyCode(), (int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity);
			applyAdjustment(adjustment);			
		}
	}
	
	synchronized void beginTransaction(Purchase purchase, String reason, String checkpoint, int receiverSnid, long receiverZid, boolean isTransfer) {
		// Check state
		if (mInTransaction) {
			// Each instance holds one transaction. A second begin before commit is refused rather
			// than silently replacing the pending record.
			throw new IllegalStateException("beginTransaction() called twice");
		}
		
		// Update state
		mInTransaction = true;
		
		// A real money purchase may already carry a transaction identifier... if so,
		// make sure to pass it in to our transaction record
		String externalTransactionIdentifier = null;
		if (purchase != null && purchase instanceof RealMoneyPurchase) {
			externalTransactionIdentifier = ((RealMoneyPurchase) purchase).getTransactionIdentifier();
		}
		
		// There is no external identifier to pass in, so let's go ahead and generate a transaction identifier
		// for our transaction
		if (externalTransactionIdentifier == null) {
			// A random UUID is used when no external id exists. It is also written back to the
			// purchase so the caller and the record share one identifier.
			externalTransactionIdentifier = UUID.randomUUID().toString();
			if (purchase != null) {
				purchase.setTransactionIdentifier(externalTransactionIdentifier);
			}
		}
		
		// Create transaction reasoning around it
		mTransactionRecord = new TransactionRecord(externalTransactionIdentifier, new Date(), TransactionRecord.Status.PENDING, purchase, reason, checkpoint, receiverSnid, receiverZid, isTransfer, null);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Transaction Management
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	static synchronized void addTransactionToQueue(TransactionRecord transaction) {
		// Duplicates rely on TransactionRecord equality, so the same record is never queued twice.
		if(!mTransactionQueue.contains(transaction)){
			mTransactionQueue.add(transaction);
		}
		
	}
	
	static synchronized void purgeTransactionsFromQueue() {
		// This empties the in-memory queue only. Stored transaction records are left untouched.
		mTransactionQueue.clear();
	}
	
	static synchronized void sendTransactionsToServer() {
		// Only one request is ever in flight. The flag is set before posting and cleared in both
		// callbacks, which keeps the queue strictly ordered.
		if (!mIsSendingTransaction) {

            if(mPauseSendingTransactions) {
                EconomyLog.i(LOG_TAG, "transaction sending is paused (" + mTransactionQueue.size() + ")");
            } else {
                EconomyLog.i(LOG_TAG, "Sending transactions to server ("+ mTransactionQueue.size() +") for \"" +
                        EconomyManager.getSharedManager().getZid() + "\"");

                // No zid means startup has not completed. Nothing is sent, and startup is retried
                // only in FULL_ECONOMY mode. The queue keeps its records for the next attempt.
                if(EconomyManager.getSharedManager().getZid() == null) {
                    EconomyLog.i(LOG_TAG, "Have not started yet.  Try to start up again");
                    if(EconomyConfiguration.sharedConfiguration().getFeatureMode() == FeatureMode.FULL_ECONOMY) {
                        EconomyManager.getSharedManager().retryStartup(null);
                    }
                } else if (mTransactionQueue.size() != 0) {
                    // Post it!
                    mIsSendingTransaction = true;

                    // Get next transaction JSON record from queue
                    final TransactionRecord t = (TransactionRecord) mTransactionQueue.get(0);

                    // Get the JSON representation of the transaction record
                    JSONObject jsonParameters = getTransactionRecordAsJSONObject(t);

                    // Send it to server
                    RemoteService.getInstance().createVirtualTransaction(jsonParameters, new RemoteRequestListener() {
                        // Once transaction completes, let game know via the remote request listener api
                        @Override
                        public void onSuccess(JSONObject data) {
                            // Track server success
                            EconomyTrackHelper.logVirtualTransactionSuccess();

                            //Audit local adjustments against server adjustments for the transaction
                            if(t.isPurchase() && data.has("virtual_transaction")){
                                // Only purchases are audited, and only when the server response
                                // contains a virtual_transaction object.
                                auditLocalAdjustments(t, data.optJSONObject("virtual_transaction"));
                            }

                            // Mark as finished in local database
                            LocalStorage.getInstance().updateTransactionStatus(t.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);

                            // Delegate to listener
                            EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(t);

                            // Remove it from queue
                            synchronized(mTransactionQueue) {
                                // The record is removed only after the listener has been told. A
                                // failure before this point leaves it at the head of the queue.
                                mTransactionQueue.remove(t);
                            }

                            // Allow next in queue
                            mIsSendingTransaction = false;

                            // Recursive (will effectively process one for each post)
                            sendTransactionsToServer();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage, JSONObject data) {
                            // A request rejected by the server is a failure, any other error is a warning
                            boolean isWarning = (errorCode != RemoteService.getServerRejectedRequestCode());

                            // On a warning the record stays in the queue and no resend is
                            // triggered here. It goes out on the next sendTransactionsToServer
                            // call.
                            if (isWarning) {
                                // Log tracking for warning
                                EconomyTrackHelper.logVirtualTransactionWarning(errorCode);

                                // Delegate to listener
                                EconomyManager.getSharedManager().getPrimaryListener().onTransactionWarning(t);
                            } else {
                                // Log tracking for failure
                                EconomyTrackHelper.logVirtualTransactionFailure(errorCode);

                                // Remove the rejected record from the queue
                                synchronized(mTransactionQueue) {
                                    mTransactionQueue.remove(t);
                                }

                                // Delete all pending and processed transactions along with the failed one
                                purgeUnfinishedTransactions(t);

                                // Delegate to listener
                                EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(t, EconomyErrorCode.ServerRejectedRequest, errorMessage);

                            }

                            // The flag is cleared in both branches, so a later call can send
                            // again.
                            mIsSendingTransaction = false;
                        }
                    });
                }
            }
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Utility Functions
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Performs a sanity check to ensure that a currency code is valid.  This is done primarily
	 * to catch errors early in the game development cycle rather than when sent to the server.
	 * 
	 * @param currencyCode The currency code to be validated.
	 * @throws IllegalArgumentException
	 */
	static void validateCurrencyCode(String currencyCode) throws IllegalArgumentException {
		// A code counts as valid only if the local cache knows the currency, so this check depends
		// on the cache being loaded.
		if (currencyCode == null || LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode) == null) {
			throw new IllegalArgumentException("Invalid currency code: "+ currencyCode);
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Functions
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Private function to apply a valid account adjustment to the transaction.
	 * 
	 * @param adjustment The adjustment to add.
	 * @see AccountAdjustmentRecord
	 */
	private void applyAdjustment(AccountAdjustmentRecord adjustment) {
		// Need to call beginTransaction() before calling applyAdjustment().
		if (!mInTransaction) {
			// Every public adjustment method goes through here, so all of them require an open
			// transaction.
			throw new IllegalStateException("Tried to apply an account adjustment without calling beginTransaction() first");
		}
		
		// Add adjustment to our array
		mTransactionRecord.addAdjustment(adjustment);
	}
	
	private static JSONObject getTransactionRecordAsJSONObject(TransactionRecord t) {
		
		JSONObject transactionRecordJson = new JSONObject();

		try {
			String transactionId = t.getTransactionIdentifier();
			String occurred = DateUtils.dateToISO8601(t.getDate());
			 
			// Add generic transaction information
			transactionRecordJson.put("transaction_identifier", transactionId);
			transactionRecordJson.put("occurred_at", occurred);
			
			String adjustments;
			
			// Try to add purchase specific information
			if (t.isGift() || t.isPurchase()) {
				// Gifts and purchases send SKU, variant and quantity, and are signed over the SKU.
				// All other transactions send their currency and goods adjustments and a reason.
				addPurchaseToJSONObject(t, transactionRecordJson);
				
				addItemTransactionReceiptToJSONObject(transactionId, occurred, t.getPurchase().getItemSku(), transactionRecordJson);
			} else {
				adjustments = addAdjustmentsToJSONObject(t, transactionRecordJson);
				transactionRecordJson.put("reason", t.getReason());
				
				addGeneralTransactionReceiptToJSONObject(transactionId, occurred, adjustments, transactionRecordJson);
			}
			
			// Receiver fields are only included when they are positive, so ordinary transactions
			// leave them out.
			if(t.getReceiverSnid() > 0){
				transactionRecordJson.put("receiver_snid", t.getReceiverSnid());
			}
			
			if(t.getReceiverZid() > 0){
				transactionRecordJson.put("receiver_zid", t.getReceiverZid());
			}

		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for "+ t.getTransactionIdentifier(), e);
			// A serialization error surfaces as an unchecked exception to whoever triggered the
			// send.
			throw new IllegalStateException("Could not create JSON object", e);
		}
		
		return transactionRecordJson;
	}
	
	private static void addPurchaseToJSONObject(TransactionRecord t, JSONObject transactionRecordJson) throws JSONException {
		//Get the virtual information
		VirtualPurchase purchase = (VirtualPurchase) t.getPurchase();
				
		// Add the SKU to the payload and the variant code
		transactionRecordJson.put("processor_sku", purchase.getItemSku());
		transactionRecordJson.put("variant_code", purchase.getItemVariantCode());

		// Add the quantity to the payload
		transactionRecordJson.put("quantity", purchase.getQuantity());

		// With a price, only the currency's ordinal is sent. The amount itself comes from the
		// catalog on the server side.
		if (purchase.getPrice() != null) {
			transactionRecordJson.put("virtual_currency_price_ordinal", LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(purchase.getPrice().getCurrencyCode()));
		}
		else {
			// Without a price, a purchasable item is flagged as free
			Item vItem = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());
			
			// The free flag applies only to PURCHASABLE items with no price. This path expects the
			// catalog lookup to find the item.
			if(vItem.getStereotype().equals(Stereotype.PURCHASABLE))
				transactionRecordJson.put("free", "true");
		}
	}
	
	private static String addAdjustmentsToJSONObject(TransactionRecord t, JSONObject transactionRecordJson) throws JSONException {
		// Add currencies to the payload
		JSONArray currencyAdjustmentsJson = new JSONArray();

		for (AccountAdjustmentRecord adjustmentRecord : t.getAdjustmentRecords()) {

			// We only need to add adjustments for currencies
			if (adjustmentRecord.isCurrencyAdjustment()) {

				// Get the ordinal number for the currency
				int currencyOrdinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustmentRecord.getCode());
			
				// We need to add the current adjustmentRecord to the amount offset (since multiple adjustmentRecord records
				// adjusting the same currency will only set the amount directly without consideration of any prior amount)
				long currentAmount = currencyAdjustmentsJson.optLong(currencyOrdinal, 0);
				// JSONArray.put(index, value) overwrites whatever sits at that index, so the
				// running total is read back first and added in. For example, two REDUCE_CURRENCY
				// records of 5 and 3 on ordinal 1 leave -8 there, not -3.
				currencyAdjustmentsJson.put(currencyOrdinal, adjustmentRecord.getAmountPlusOrMinus() + currentAmount);
			}
		}

		// Add zeros for any missed currencies in our list
		int countOfCurrencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies().size();
		for (int i = 0; i < countOfCurrencies; i++) {
			// Putting a value at an index beyond the current length pads the gap with JSON nulls,
			// so both short arrays and null holes are filled with 0. Every currency ordinal then
			// has a numeric entry, e.g. [0,-8,0] for three currencies.
			if (i >= currencyAdjustmentsJson.length() || currencyAdjustmentsJson.isNull(i)) {
				currencyAdjustmentsJson.put(i, 0);
			}
		}
			
		StringBuilder adjustments = new StringBuilder();

		// The receipt text uses the currency array with its brackets stripped, e.g. "0,-8,0". The
		// HMAC is computed over this exact string, so its format has to match what the server
		// rebuilds.
		adjustments.append(currencyAdjustmentsJson.toString().replaceAll("[\\[\\]]", ""));
		// The "---" separator splits the currency part from the goods part, and it is also the
		// field separator in the receipt string.
		adjustments.append("---");

		// Add goods to the payload
		JSONArray goodAdjustmentsJson = new JSONArray();

		// Create a map of goods
		Map<String, AccountAdjustmentRecord> goodAdjustmentsMap = new HashMap<String, AccountAdjustmentRecord>();
		long quantity = 0; long duration = 0;
		String goodId;

		for (AccountAdjustmentRecord adjustmentRecord : t.getAdjustmentRecords()) {
			// We only need to add adjustments for goods
			if (adjustmentRecord.isGoodAdjustment()) {
				AccountAdjustmentRecord mergedRecord = adjustmentRecord;
				if (goodAdjustmentsMap.containsKey(adjustmentRecord.getCode())) {
					// Folds the earlier record for the same good code into a copy of this one, and
					// the map then keeps only the latest record. Each good code therefore appears
					// once in the payload.
					mergedRecord = new AccountAdjustmentRecord(adjustmentRecord.getType(), adjustmentRecord.getCode(),
							adjustmentRecord.getAmount(), adjustmentRecord.getDuration());
					mergedRecord.combineWithAdjustment(
							goodAdjustmentsMap.get(adjustmentRecord.getCode()));
				}
				goodAdjustmentsMap.put(adjustmentRecord.getCode(), mergedRecord);
			}
		}

		boolean firstAdjustment = true;
		// The order of goods comes from HashMap iteration. The receipt string and the
		// good_adjustments array are built in the same pass, so their orders always agree with
		// each other.
		for (Iterator<String> iterator = goodAdjustmentsMap.keySet().iterator(); iterator.hasNext();) {
			 goodId = iterator.next();
			 JSONObject adjustment = new JSONObject();
			 quantity = goodAdjustmentsMap.get(goodId).getAmount();
			 duration = goodAdjustmentsMap.get(goodId).getDuration();
			 adjustment.put("qty", quantity);
			 adjustment.put("expiry_seconds", duration);

			 goodAdjustmentsJson.put(new JSONObject().put(goodId, adjustment));

			// Max duration is set as default quantity unless specified goods was set with duration
			// if duration is set, the goods is a durable
			 long finalValue =  (duration > 0) ? duration : quantity;

			// Add commas to separate adjustments
			if (!firstAdjustment) {
				adjustments.append(",");
			}
			adjustments.append(goodId).append(",").append(finalValue);
			firstAdjustment = false;
		}

		transactionRecordJson.put("virtual_currency_adjustments", currencyAdjustmentsJson);
		transactionRecordJson.put("good_adjustments", goodAdjustmentsJson);
		return adjustments.toString();
	}
	
	private static void addItemTransactionReceiptToJSONObject(String transactionId, String occurred, String sku, JSONObject transactionRecordJson) throws JSONException {
		// Item purchases and gifts sign "id---occurred---sku". Their adjustments are not part of
		// the receipt.
		transactionRecordJson.put("virtual_transaction_receipt", encodeReceipt(transactionId + "---" + occurred + "---" + sku));
	}
	
	private static void addGeneralTransactionReceiptToJSONObject(String transactionId, String occurred, String adjustments, JSONObject transactionRecordJson) throws JSONException {
		// General transactions sign "id---occurred---currencies---goods" as built by
		// addAdjustmentsToJSONObject.
		transactionRecordJson.put("virtual_transaction_receipt", encodeReceipt(transactionId + "---" + occurred + "---" + adjustments));		
	}
	
	/**
	 * Returns a hex HMAC-SHA256 of the UTF-8 receipt, keyed with the configured secret. Any
	 * failure becomes an IllegalStateException, so a transaction is never posted without a
	 * receipt.
	 */
	private static String encodeReceipt(String receipt) throws IllegalStateException {	
		// Get the HMAC secret for creating receipt
		String receiptKey = EconomyConfiguration.sharedConfiguration().getHMACSecret();
		
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			
			// The configured secret must be non-null, since getBytes is called on it directly.
			SecretKeySpec secret = new SecretKeySpec(receiptKey.getBytes("UTF-8"), mac.getAlgorithm());
			
			mac.init(secret);
		
			return HashCodeUtils.bytesToHex(mac.doFinal(receipt.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, invalid algorithm 'HmacSHA256'", e);
			
			throw new IllegalStateException("Could not encode HMAC Secret", e);
		} catch (UnsupportedEncodingException e) {
			EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, UTF-8 not supported", e);
			
			throw new IllegalStateException("Could not encode HMAC Secret", e);
		} catch (InvalidKeyException e) {
			EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, invalid key", e);
		
			throw new IllegalStateException("Could not encode HMAC Secret", e);
		}
	}
	
	/**
	 * Audits the local adjustments against the adjustments the server thinks the state of the transaction is in.
	 * If a difference is found, reverse the local adjustments and apply the server's adjustment values.
	 * @param t Transaction Object for a purchase that has been sent to the server
	 * @param serverAdjustments JSONObject containing the server's adjustments, parsed from its virtual_transaction response
	 */
	private static void auditLocalAdjustments(TransactionRecord t, JSONObject serverAdjustments){
		// Missing arrays come through optJSONArray as null. How they are handled is left to
		// Item.parseAdjustments.
		List<AccountAdjustmentRecord> serverRecords = Item.parseAdjustments(serverAdjustments.optJSONArray("virtual_currency_adjustments"), serverAdjustments.optJSONArray("good_adjustments"), 
				serverAdjustments.optJSONArray("good_adjustment_expiries"));
		
		List<AccountAdjustmentRecord> localRecords = t.getAdjustmentRecords();
		
		EconomyLog.d(LOG_TAG, "Auditing adjustments (SERVER TRANS ID): " + serverAdjustments.optString("transaction_identifier"));
		EconomyLog.d(LOG_TAG, "Auditing adjustments (LOCAL TRANS ID): " + t.getTransactionIdentifier());
		EconomyLog.d(LOG_TAG, "Auditing adjustments (SERVER): " + serverRecords);
		EconomyLog.d(LOG_TAG, "Auditing adjustments (LOCAL): " + localRecords);

		// This removes matching records from both lists in place, including the transaction's own
		// adjustment list. Whatever is left over on either side is a mismatch.
		removeMatches(serverRecords, localRecords);
		
		// Have local records remaining, this means that we need to reverse some things
		for(AccountAdjustmentRecord r : localRecords){
			EconomyLog.e(LOG_TAG, "Found adjustment mismatch during transaction, revoking " + r);
			LocalStorage.getInstance().addAdjustmentToTransaction(r.getInverse(), t.getTransactionIdentifier());
			LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(r.getInverse(), t);
		}
		
		// Have server records remaining, apply them to local
		for(AccountAdjustmentRecord r : serverRecords){
			EconomyLog.e(LOG_TAG, "Found adjustment mismatch during transaction, granting " + r);
			LocalStorage.getInstance().addAdjustmentToTransaction(r, t.getTransactionIdentifier());
			LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(r, t);
		}
		
		if(localRecords.size() > 0 || serverRecords.size() > 0){
			EconomyTrackHelper.logAfterVirtualTransactionAdjustmentNeeded();
		}
	}
	
	private static void removeMatches(List<AccountAdjustmentRecord> serverAdjustments, List<AccountAdjustmentRecord> localAdjustments){
		// The outer loop runs backwards so that removing server entries does not shift the indices
		// still to be visited. The inner loop breaks right after removing a local entry, which
		// keeps its index valid. Each server record cancels at most one equal local record, so
		// duplicates are matched one for one.
		for(int serverCounter = serverAdjustments.size() - 1; serverCounter >= 0; serverCounter--){
			for(int i = 0; i < localAdjustments.size(); i++){
				if(EqualsUtils.areEqual(serverAdjustments.get(serverCounter), localAdjustments.get(i))){
					serverAdjustments.remove(serverCounter);
					localAdjustments.remove(i);
					break;
				}
			}
		}
	}
	
	private static void purgeUnfinishedTransactions(TransactionRecord failedTransactionRecord){

		// Get all pending or processed transactions
		List<TransactionRecord> transactionRecordsToPurge = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
		transactionRecordsToPurge.addAll(LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PROCESSED));

		// Add failed transaction record
		transactionRecordsToPurge.add(failedTransactionRecord);

		// Delete all of these transactions
		for (TransactionRecord transactionRecord : transactionRecordsToPurge) {
			LocalStorage.getInstance().deleteTransactionRecord(transactionRecord.getTransactionIdentifier());
		}
		
	}


	/**
	 * Check to make sure that the transaction would not put the balance in a negative state.
	 * @return returns null if there would be no negative balance as a result otherwise
	 * an {@link EconomyErrorCode} describing the error with the balance if applied
	 */
	private static EconomyErrorCode checkBalance(TransactionRecord transactionRecord) {
		// Balances are checked only in FULL_ECONOMY mode. In any other mode every record passes.
		if(EconomyConfiguration.sharedConfiguration().getFeatureMode().equals(FeatureMode.FULL_ECONOMY)){
			// Let's just double-check that we have a sufficient balance for these transaction adjustments
			List<AccountAdjustmentRecord> adjustmentList = transactionRecord.getAdjustmentRecords();

			for(AccountAdjustmentRecord adjustment : adjustmentList) {
				// Each removal is checked against the current balance on its own. Two reductions
				// of 6 against a balance of 10 both pass, even though together they would go
				// negative.
				if(!adjustment.isGrant()){
					if(adjustment.isCurrencyAdjustment()) {
						if(EconomyManager.getSharedManager().getVirtualBalance(adjustment.getCode()) - adjustment.getAmount() < 0){
							return EconomyErrorCode.InsufficientCurrency;
						}
					} else {
						if(EconomyManager.getSharedManager().getQuantityInInventory(adjustment.getCode()) - adjustment.getAmount() < 0){
							return EconomyErrorCode.InsufficientGoods;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tells if a {@link TransactionRecord} is currently being sent to the server
	 * @return true while a transaction is being sent
	 */
	static synchronized boolean isSendingTransactionToServer(){
		return mIsSendingTransaction;
	}

	/**
	 * Used for applying {@link TransactionRecord}s to the cached state held locally.  This may be
	 * useful to call before sending the {@link TransactionRecord} to the server to provide more
	 * a "just in time" update to the local cache state.
	 */
	static synchronized void applyTransactionsLocally(){
		if (mTransactionQueue.size() != 0) {
			// Records are applied in queue order, and everything stops at the first one that fails
			// the balance check. Later records are skipped even if they would pass.
			for(TransactionRecord record : mTransactionQueue){
				EconomyErrorCode errorCode = EconomyTransaction.checkBalance(record);
				if(errorCode == null) {
					for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
						LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment, record);
					}
				} else {
					EconomyLog.i(LOG_TAG, "Insufficent balance/inventory.  Stopping applying adjustments");
					break;
				}
			}
		}
		else {
			EconomyLog.i(LOG_TAG, "Skipping applyTransactionsLocally.  No transactions to apply");			
		}
	}

    static synchronized void pauseSendingTransactions() {
        EconomyLog.i(LOG_TAG, "Pause sending transactions.");
        // While paused, commits still queue their records, and sendTransactionsToServer only logs
        // the queue size.
        mPauseSendingTransactions = true;
    }

    static synchronized void unpauseSendingTransactions() {
        EconomyLog.i(LOG_TAG, "Unpause sending transactions.");
        // Unpausing does not start a send by itself. The queue waits for the next
        // sendTransactionsToServer call.
        mPauseSendingTransactions = false;
    }
}
