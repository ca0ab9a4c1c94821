/*
 * Base type for a purchased item, holding the item code, name, description, variant, extra data,
 * quantity, timestamp, transaction identifier and a restore flag. Subclasses write these fields
 * with addToJson inside their own toJsonObject. When reading, they call setFieldsFromJson after
 * constructing themselves. fromJsonObject picks the subclass from the stored class name. Identity
 * is the transaction identifier, compared ignoring case, and hashCode is built from that
 * identifier as well.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Purchase implements JsonSerializable, JsonSerializingConstants {

    /**
     * Stays 1 when a constructor does not set it.
     */
    protected int mQuantity = 1;
    private boolean mIsRestore = false;

    protected String mItemDescription;
    protected String mItemCode;
    protected String mItemVariantCode;
    protected String mItemName;
    protected Date mTimestamp;
    protected JSONObject mItemXData;
    protected String mTransactionIdentifier;

    // Constructors
    protected Purchase(String itemDescription, String itemCode,
                       String itemVariantCode, String itemName, JSONObject itemXData,
                       int quantity, Date timestamp, String transactionIdentifier, boolean isRestore) {
        this.mItemDescription = itemDescription;
        this.mItemCode = itemCode;
        this.mItemVariantCode = itemVariantCode;
        this.mItemName = itemName;
        this.mItemXData = itemXData;
        this.mQuantity = quantity;
        this.mTimestamp = timestamp;
        this.mTransactionIdentifier = transactionIdentifier;
        this.mIsRestore = isRestore;
    }

    /**
     * Copies the item's details and stamps the current time; the transaction identifier stays null
     * until setTransactionIdentifier fills it.
     */
    protected Purchase(Item item, int quantity) {
        this.mItemDescription = item.getDescription();
        this.mItemCode = item.getCode();
        this.mItemVariantCode = item.getVariantCode();
        this.mItemName = item.getName();
        this.mItemXData = item.getXData();
        this.mQuantity = quantity;
        this.mTimestamp = new Date();
    }

    /**
     * Builds a purchase known only by transaction, extra data and variant. Item code, name and
     * description stay null, quantity stays 1, and the timestamp is the current time.
     */
    protected Purchase(String transactionIdentifier, JSONObject itemXData,
                       String itemVariantCode) {
        this.mTransactionIdentifier = transactionIdentifier;
        this.mItemXData = itemXData;
        this.mTimestamp = new Date();
        this.mItemVariantCode = itemVariantCode;
    }

    /**
     *
     * JsonSerializable implementation
     *
     */
    protected void addToJson(JSONObject jsonObject) throws JSONException {
        // Written so fromJsonObject can choose the subclass when reading.
        jsonObject.put("class", this.getClass().getName());
        // org.json's put removes the key when the value is null, so null fields are simply absent
        // from the output.
        jsonObject.put("itemDescription", mItemDescription);
        jsonObject.put("itemCode", mItemCode);
        jsonObject.put("itemVariantCode", mItemVariantCode);
        jsonObject.put("itemName", mItemName);
        jsonObject.put("itemXData", mItemXData);
        jsonObject.put("quantity", mQuantity);
        jsonObject.put("timestamp", DateUtils.dateToISO8601(mTimestamp));
        jsonObject.put("transactionIdentifier", mTransactionIdentifier);
        jsonObject.put("isRestore", mIsRestore);
    }

    /**
     * Called by subclasses after construction; it overwrites every base field, including any the
     * subclass constructor set.
     */
    protected void setFieldsFromJson(JSONObject jsonObject) throws JSONException {
        // Description, code, name, variant and extra data are optional and become null when their
        // keys are missing.
        mItemDescription = jsonObject.optString("itemDescription", null);
        mItemCode = jsonObject.optString("itemCode", null);
        mItemName = jsonObject.optString("itemName", null);
        mItemVariantCode = jsonObject.optString("itemVariantCode", null);
        mItemXData = jsonObject.optJSONObject("itemXData");
        // Quantity, timestamp, transaction identifier and restore flag are required; a missing key
        // makes the getter throw JSONException.
        mQuantity = jsonObject.getInt("quantity");
        mTimestamp = DateUtils.dateFromISO8601(jsonObject.getString("timestamp"));
        mTransactionIdentifier = jsonObject.getString("transactionIdentifier");
        mIsRestore = jsonObject.getBoolean("isRestore");
    }

    public static Purchase fromJsonObject(JSONObject jsonObject) throws JSONException {
        String purchaseClass = jsonObject.getString("class");
        // Any class name other than RealMoneyPurchase's, including an unknown one, is read as a
        // VirtualPurchase.
        return purchaseClass.equals(RealMoneyPurchase.class.getName())
                ? RealMoneyPurchase.fromJson(jsonObject)
                : VirtualPurchase.fromJson(jsonObject);
    }

    public static Purchase fromJsonString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return Purchase.fromJsonObject(jsonObject);
    }

    /**
     *
     * Implementation
     *
     */

    public abstract String getItemSku();

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public String getTimestampAsString() {
        return DateUtils.dateToISO8601(mTimestamp);
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.mTransactionIdentifier = transactionIdentifier;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public JSONObject getItemXData() {
        return mItemXData;
    }

    public String getItemVariantCode() {
        return mItemVariantCode;
    }

    public void setIsRestore(boolean isRestore) {
        mIsRestore = isRestore;
    }

    public boolean isRestore() {
        return mIsRestore;
    }

    /**
     *
     * Standard overrides
     *
     */
    @Override
    public boolean equals(Object object) {
        if ((object != null) && (object instanceof Purchase)) {
            Purchase purchase = (Purchase) object;
            // Transaction identifiers are compared ignoring case, so TX1 and tx1 denote the same
            // purchase.
            return (this == purchase) || purchase.getTransactionIdentifier().equalsIgnoreCase(this.getTransactionIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HashCodeUtils.hash(23, getTransactionIdentifier());
    }

    @Override
    public String toString() {
        // Fields are joined with no separators, e.g. Item Name:GemsItem Code:G1 and so on.
        return "Item Name:" + mItemName +
                "Item Code:" + mItemCode +
                "Transaction Id:" + mTransactionIdentifier +
                "Item Description:" + mItemDescription;
    }

}
