/*
 * Adds to a purchase the details of a real-money sale: the store SKU, the list and localized
 * prices, receipt data and signature, receipt user, developer payload, notification id, purchase
 * state and a start id. Several public constructors cover different entry points, from full
 * details down to SKU-only objects. Those sparse objects are later filled by
 * populatePurchaseFromItem and populatePurchaseDetails. JSON reading goes through fromJson, which
 * builds the subclass part with a private constructor and then lets the base class fill its own
 * fields from the same object.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RealMoneyPurchase extends Purchase {

    /**
     * Both prices start as zero US dollars marked as real money. The full and private constructors
     * overwrite them with their arguments, even when those arguments are null.
     */
    private Price mItemPrice = Price.getDefaultPriceObject();
    private Price mItemLocalizedPrice = Price.getDefaultPriceObject();

    /**
     * Receipt data, signature and developer payload start empty rather than null, and keep that
     * value only in constructors that do not assign them.
     */
    private String mReceiptData = "";
    private String mReceiptSignature = "";
    private String mReceiptUser;
    private String mItemSku;
    /**
     * Serialized with the rest; fromJson reads a missing value as 0 through optInt.
     */
    private int mStartId;

    protected String mDeveloperPayload = "";
    /**
     * Defaults to the name of the PURCHASED state from BillingConstants.
     */
    private String mPurchaseState = BillingConstants.PurchaseState.PURCHASED.name();
    private String mNotificationId;

    public RealMoneyPurchase(String itemCode, String itemVariantCode, String itemName,
                             String itemDescription, int quantity, Date timestamp,
                             String transactionIdentifier, JSONObject itemXData, boolean isRestore,
                             String itemSku, Price itemRealPrice, Price itemLocalizedRealPrice,
                             String receiptData, String receiptSignature, String developerPayload,
                             String notificationId, String purchaseState, String receiptUser) {
        super(itemDescription, itemCode, itemVariantCode, itemName, itemXData, quantity,
                    timestamp, transactionIdentifier, isRestore);
        this.mItemSku = itemSku;
        this.mItemPrice = itemRealPrice;
        this.mItemLocalizedPrice = itemLocalizedRealPrice;
        this.mReceiptData = receiptData;
        this.mReceiptSignature = receiptSignature;
        this.mReceiptUser = receiptUser;
        this.mDeveloperPayload = developerPayload;
        this.mNotificationId = notificationId;
        this.mPurchaseState = purchaseState;
    }

    /**
     * Leaves quantity at 1, timestamp at the current time and both prices at the zero-dollar
     * default. Item code, name and description stay null, and receipt data and developer payload
     * stay empty.
     */
    public RealMoneyPurchase(String itemSku, String itemVariantCode, String transactionIdentifier, JSONObject itemXData,
                             String receiptSignature, String receiptUser) {
        super(transactionIdentifier, itemXData, itemVariantCode);
        this.mItemSku = itemSku;
        this.mReceiptSignature = receiptSignature;
        this.mReceiptUser = receiptUser;
    }

    /**
     * Used only by fromJson. The base fields are placeholders here and are overwritten right
     * afterwards by setFieldsFromJson.
     */
    private RealMoneyPurchase(String productId, Price itemPrice, Price itemLocalizedPrice, String receiptData,
                             String receiptSignature, String receiptUser, String developerPayload,
                             String notificationId, String purchaseState, int startId) {
        super(null, null, null);
        this.mItemSku = productId;
        this.mItemPrice = itemPrice;
        this.mItemLocalizedPrice = itemLocalizedPrice;
        this.mReceiptData = receiptData;
        this.mReceiptSignature = receiptSignature;
        this.mReceiptUser = receiptUser;
        this.mDeveloperPayload = developerPayload;
        this.mNotificationId = notificationId;
        this.mPurchaseState = purchaseState;
        this.mStartId = startId;
    }

    /**
     * Delegates to the SKU constructor with orderId as the transaction identifier, no extra data
     * and no receipt user. It then overwrites quantity and timestamp and stores signedData as the
     * receipt data.
     */
    public RealMoneyPurchase(String itemSku, String variantCode, int quantity, Date timestamp,
                             String developerPayload, String signedData, String signature,
                             String orderId, String notificationId, String purchaseState) {
        this(itemSku, variantCode, orderId, null, signature, null);
        this.mQuantity = quantity;
        this.mTimestamp = timestamp;
        this.mDeveloperPayload = developerPayload;
        this.mReceiptData = signedData;
        this.mNotificationId = notificationId;
        this.mPurchaseState = purchaseState;
    }

    /**
     *
     * JsonSerializable implementation
     *
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        super.addToJson(jsonObject);
        jsonObject.put("itemProcessorSku", this.mItemSku);
        // A null price is passed to put, which drops the key. fromJson then gets null from
        // optJSONObject, and Price.fromJsonObject returns null. A missing price therefore
        // round-trips as null, not as the zero-dollar default.
        jsonObject.put("itemPrice", this.mItemPrice != null ? this.mItemPrice.toJsonObject() : null);
        jsonObject.put("itemLocalizedPrice", this.mItemLocalizedPrice != null ? this.mItemLocalizedPrice.toJsonObject() : null);
        jsonObject.put("receiptData", this.mReceiptData);
        jsonObject.put("receiptSignature", this.mReceiptSignature);
        jsonObject.put("receiptUser", this.mReceiptUser);
        jsonObject.put("developerPayload", this.mDeveloperPayload);
        jsonObject.put("notificationId", this.mNotificationId);
        jsonObject.put("purchaseState", this.mPurchaseState);
        jsonObject.put("startId", this.mStartId);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    static RealMoneyPurchase fromJson(JSONObject jsonObject) throws JSONException {
        // The SKU is the only required key of the subclass part; the other subclass fields fall
        // back to null or 0.
        String itemProcessorSku = jsonObject.getString("itemProcessorSku");
        Price itemPrice = Price.fromJsonObject(jsonObject.optJSONObject("itemPrice"));
        Price itemLocalizedPrice = Price.fromJsonObject(jsonObject.optJSONObject("itemLocalizedPrice"));
        String receiptData = jsonObject.optString("receiptData", null);
        String receiptSignature = jsonObject.optString("receiptSignature", null);
        String receiptUser = jsonObject.optString("receiptUser", null);
        String developerPayload = jsonObject.optString("developerPayload", null);
        String notificationId = jsonObject.optString("notificationId", null);
        String purchaseState = null;
        // A missing purchaseState leaves null instead of the PURCHASED default.
        if (jsonObject.optString("purchaseState", null) != null) {
            purchaseState = jsonObject.getString("purchaseState");
        }
        int startId = jsonObject.optInt("startId");
        RealMoneyPurchase result = new RealMoneyPurchase(itemProcessorSku, itemPrice, itemLocalizedPrice,
                                                        receiptData, receiptSignature, receiptUser,
                                                        developerPayload, notificationId, purchaseState,
                                                        startId);
        // Must run after construction. It fills the item code, name, description, variant, extra
        // data, quantity, timestamp, transaction identifier and restore flag, and it throws if any
        // required base key is absent.
        result.setFieldsFromJson(jsonObject);
        return result;
    }

    /**
     *
     * Implementation
     *
     */
    public void populatePurchaseFromItem(Item item) {
        // A null item leaves the purchase unchanged. Otherwise every listed item field is copied,
        // null values included, while quantity, transaction identifier and receipt fields are left
        // as they were.
        if (item != null) {
            this.mItemSku = item.getSku();
            this.mItemVariantCode = item.getVariantCode();
            this.mItemPrice = item.getPrice();
            this.mItemLocalizedPrice = item.getLocalizedPrice();
            this.mItemCode = item.getCode();
            this.mItemName = item.getName();
            this.mItemDescription = item.getDescription();
            this.mItemXData = item.getXData();
        }
    }

    /**
     * Sets the transaction-side fields that populatePurchaseFromItem does not touch; the item code
     * given here replaces any code copied from an item.
     */
    public void populatePurchaseDetails(String itemCode, String transactionIdentifier, Date timestamp,
                                        String developerPayload, String receiptData,
                                        String receiptSignature) {
        this.mItemCode = itemCode;
        this.mTransactionIdentifier = transactionIdentifier;
        this.mTimestamp = timestamp;
        this.mDeveloperPayload = developerPayload;
        this.mReceiptData = receiptData;
        this.mReceiptSignature = receiptSignature;
    }

    public Price getItemPrice() {
        return mItemPrice;
    }

    public Price getItemLocalizedPrice() {
        return mItemLocalizedPrice;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getReceiptData() {
        return mReceiptData;
    }

    public String getReceiptSignature() {
        return mReceiptSignature;
    }

    public String getReceiptUser() {
        return mReceiptUser;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getPurchaseState() {
        return mPurchaseState;
    }

    public int getStartId() {
        return mStartId;
    }

    public void setStartId(int startId) {
        mStartId = startId;
    }

    @Override
    public String getItemSku() {
        return this.mItemSku;
    }
}
