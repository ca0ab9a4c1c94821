/*
 * Holds one account transaction (identifier, date, status, optional purchase, reason, checkpoint,
 * receiver ids, transfer flag, digest and a list of account adjustments) and converts it to and
 * from JSON. toJsonObject writes each field under the keys from JsonSerializingConstants, using
 * JsonSerializingHelper to turn the adjustments into an array and nesting the purchase as a
 * string. fromJsonString reads the same keys back, rebuilds the record through the constructor and
 * then fills the adjustment list. Outside deserialization, adjustments arrive one at a time
 * through addAdjustment, which merges currency adjustments that share a code. Equality and hashing
 * depend only on the transaction identifier.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to hold important information about a specific
 * transaction regarding changes to the user's Account at the time of the transaction
 */
public class TransactionRecord implements JsonSerializable, JsonSerializingConstants {

    private final String mTransactionIdentifier;
    private final Date mDate;
    private final String mReason;
    private final String mCheckpoint;
    /**
     * Not final because setStatus can change it after construction.
     */
    private Status mStatus;
    /**
     * The record owns this list, and getAdjustmentRecords hands out the live instance, so callers'
     * changes show up here and in the serialized output.
     */
    private final List<AccountAdjustmentRecord> mAdjustmentRecords = new ArrayList<AccountAdjustmentRecord>();
    private Purchase mPurchase;
    /**
     * A value of 0 means no receiver; isGift needs both receiver ids to be non-zero.
     */
    protected int mReceiverSnid;
    protected long mReceiverZid;
    protected boolean mTransfer;
    /**
     * Can be null after fromJsonString when the stored JSON has no digest key.
     */
    private String mEconomyDigest;

    /**
     * The constructor takes no adjustments, so the list always starts empty and must be filled
     * afterwards.
     */
    public TransactionRecord(String transactionIdentifier, Date date, Status status, Purchase purchase, String reason,
                             String checkpoint, int receiverSnid, long receiverZid, boolean transfer, String economyDigest) {
        mTransactionIdentifier = transactionIdentifier;
        mDate = date;
        mStatus = status;
        mPurchase = purchase;
        mReason = reason;
        mCheckpoint = checkpoint;
        mReceiverSnid = receiverSnid;
        mReceiverZid = receiverZid;
        mTransfer = transfer;
        mEconomyDigest = economyDigest;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Stores the runtime class name, so a subclass writes its own name; this is the key
        // JsonSerializingHelper uses to pick a class when it reads array entries.
        json.put(JSON_CLASS, this.getClass().getName());
        json.put(JSON_TRANSACTION_IDENTIFIER, mTransactionIdentifier);
        json.put(JSON_DATE, DateUtils.dateToISO8601(mDate));
        // Stored by enum name because fromJsonString uses Status.valueOf, so renaming a constant
        // makes previously stored records unreadable.
        json.put(JSON_STATUS, mStatus.name());
        json.put(JSON_ADJUSTMENTS, JsonSerializingHelper.jsonArrayFromObjects(mAdjustmentRecords));
        // The purchase is nested as an escaped JSON string, not as an object, to match the
        // getString plus Purchase.fromJsonString pair that reads it back.
        json.put(JSON_PURCHASE, mPurchase.toJsonString());
        json.put(JSON_REASON, mReason);
        json.put(JSON_CHECKPOINT, mCheckpoint);
        json.put(JSON_RECEIVER_SNID, mReceiverSnid);
        json.put(JSON_RECEIVER_ZID, mReceiverZid);
        json.put(JSON_TRANSFER_TRANSACTION, mTransfer);
        json.put(JSON_ECONOMY_DIGEST, mEconomyDigest);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    public static TransactionRecord fromJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        final String transactionIdentifier = json.getString(JSON_TRANSACTION_IDENTIFIER);
        final Date date = DateUtils.dateFromISO8601(json.getString(JSON_DATE));
        final Status status = Status.valueOf(json.getString(JSON_STATUS));
        // Entries the helper cannot convert are logged and dropped, so the rebuilt list can be
        // shorter than the stored array; the cast is unchecked.
        final List<AccountAdjustmentRecord> adjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray(JSON_ADJUSTMENTS));
        final Purchase purchase = Purchase.fromJsonString(json.getString(JSON_PURCHASE));
        final String reason = json.getString(JSON_REASON);
        final String checkpoint = json.getString(JSON_CHECKPOINT);
        // A missing receiver key falls back to 0, which makes isGift return false for the rebuilt
        // record.
        final int receiverSnid = json.optInt(JSON_RECEIVER_SNID, 0);
        final long receiverZid = json.optLong(JSON_RECEIVER_ZID, 0);
        // Unlike the receiver ids, the transfer flag is required: getBoolean throws JSONException
        // when the key is absent.
        final boolean transfer = json.getBoolean(JSON_TRANSFER_TRANSACTION);
        final String economyDigest = json.optString(JSON_ECONOMY_DIGEST, null);

        final TransactionRecord record = new TransactionRecord(transactionIdentifier, date, status, purchase,
                                                               reason, checkpoint, receiverSnid, receiverZid, transfer, economyDigest);
        // Entries are added directly instead of through addAdjustment, so stored adjustments are
        // restored exactly as saved, without merging.
        record.mAdjustmentRecords.addAll(adjustments);
        return record;
    }

    /**
     * Merges currency adjustments that share a code. For example, if a currency adjustment with
     * code "gold" already exists, adding another "gold" one calls combineWithAdjustment on the
     * existing entry and does not store the new object. A new code, or a non-currency adjustment,
     * is appended. Only the first matching entry is merged into.
     */
    public void addAdjustment(AccountAdjustmentRecord adjustment) {
        //currency adjustments with the same code are combined
        if (adjustment.isCurrencyAdjustment()) {
        	AccountAdjustmentRecord addedAdjustment = null; 
        	for (AccountAdjustmentRecord existingAdjustment : mAdjustmentRecords) {
                if (existingAdjustment.isCurrencyAdjustment() && existingAdjustment.getCode().equals(adjustment.getCode())) {
                	existingAdjustment.combineWithAdjustment(adjustment);
                	addedAdjustment = existingAdjustment;
                    break;
                }
            }
        	if (addedAdjustment == null) {
        		mAdjustmentRecords.add(adjustment);
        	}
        } else {
            mAdjustmentRecords.add(adjustment);
        }
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public Date getDate() {
        return mDate;
    }

    public String getDateAsString() {
        return DateUtils.dateToISO8601(mDate);
    }

    public int getReceiverSnid() {
        return mReceiverSnid;
    }

    public long getReceiverZid() {
        return mReceiverZid;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean isTransfer() {
        return mTransfer;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<AccountAdjustmentRecord> getAdjustmentRecords() {
        return mAdjustmentRecords;
    }

    public Purchase getPurchase() {
        return mPurchase;
    }

    public void setPurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getReason() {
        return mReason;
    }

    public boolean isPurchase() {
        return mPurchase != null;
    }

    public boolean isGift() {
        // A gift needs a purchase and both receiver ids non-zero; for example, snid 1 with zid 0
        // is not a gift.
        return isPurchase() && mReceiverSnid != 0 && mReceiverZid != 0;
    }

    public boolean isVirtualPurchase() {
        if (!isPurchase()) {
            return false;
        }
        // False for any Purchase subclass other than VirtualPurchase, including RealMoneyPurchase.
        return mPurchase instanceof VirtualPurchase;
    }

    public boolean isRealPurchase() {
        if (!isPurchase()) {
            return false;
        }
        return mPurchase instanceof RealMoneyPurchase;
    }

    public String getCheckpoint() {
        return mCheckpoint;
    }

    public String getEconomyDigest() {
        return mEconomyDigest;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TransactionRecord)) {
            return false;
        }

        TransactionRecord otherTransaction = (TransactionRecord) other;

        // Only the identifier is compared, so two records with the same identifier but different
        // status or adjustments are equal.
        return EqualsUtils.areEqual(mTransactionIdentifier, otherTransaction.mTransactionIdentifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent for
        // hash-based collections.
        return HashCodeUtils.hash(23, mTransactionIdentifier);
    }

    /**
     * Persisted by name (see toJsonObject), so the constant names form part of the stored format.
     */
    public enum Status {
        PENDING,
        PROCESSED,
        FINISHED,
        FAILED
    }
}
