/*
 * Defines the JSON key names shared by the economy model classes, so that the code writing an
 * object and the code reading it back agree on each string. The fields are implicitly public,
 * static and final. Classes that implement this interface, such as TransactionRecord and
 * JsonSerializingHelper, use the names without qualification.
 */
package com.meldelix.sdk.economy.model.json;

/**
 * Common constants to reduce code duplication
 */
public interface JsonSerializingConstants {

    /**
     * TransactionRecord writes its runtime class name under this key, and
     * JsonSerializingHelper.objectsFromJsonArray passes the value to Class.forName, so the value
     * must be a fully qualified class name.
     */
    static final String JSON_CLASS = "class";

    /**
     * Changing any value below changes the stored format: JSON written under the old string is no
     * longer found by readers using the new one.
     */
    static final String JSON_ITEMS = "items";
    static final String JSON_TAGS = "tags";
    /**
     * VirtualPurchase stores its nested price object under this key; a missing key reads back as a
     * null price.
     */
    static final String JSON_PRICE = "price";
    static final String JSON_ORIGINAL_VIRTUAL_PRICES = "originalVirtualPrices";
    static final String JSON_CATEGORIES = "categories";
    static final String JSON_CAMPAIGNS = "campaigns";

    static final String JSON_ITEM_PRICE = "itemPrice";
    static final String JSON_VIRTUAL_PRICES = "virtualPrices";
    static final String JSON_ORIGINAL_PRICE = "originalPrice";
    static final String JSON_ORIGINAL_LOCALIZED_PRICE = "originalLocalizedPrice";

    /**
     * TransactionRecord stores under this key the array built by jsonArrayFromObjects, with each
     * element carrying its own class key.
     */
    static final String JSON_ADJUSTMENTS = "adjustments";
    static final String JSON_CURRENCY_ADJUSTMENTS = "currencyAdjustments";
    static final String JSON_GOOD_ADJUSTMENTS = "goodAdjustments";

    /**
     * TransactionRecord stores the purchase here as a string holding JSON, not as a nested object.
     */
    static final String JSON_PURCHASE = "purchase";
    static final String JSON_PURCHASE_STATE = "purchaseState";
    static final String JSON_RECEIPT_DATA = "receiptData";
    static final String JSON_RECEIPT_SIGNATURE = "receiptSignature";
    static final String JSON_RECEIPT_USER = "receiptUser";
    /**
     * VirtualPurchase stores its SKU under this key, which is separate from the processorSku key
     * below.
     */
    static final String JSON_ITEM_PROCESSOR_SKU = "itemProcessorSku";

    static final String JSON_TITLE = "title";
    static final String JSON_MESSAGE = "message";
    static final String JSON_CAMPAIGN_CODE = "campaignCode";
    static final String JSON_CATEGORY_CODE = "categoryCode";

    static final String JSON_PROCESSOR_SKU = "processorSku";
    static final String JSON_ORIGINAL_PROCESSOR_SKU = "originalProcessorSku";

    static final String JSON_NAME = "name";
    static final String JSON_NAME_PLURAL = "namePlural";
    static final String JSON_NAME_SINGULAR = "nameSingular";

    static final String JSON_STEREOTYPE = "stereotype";

    static final String JSON_DESCRIPTION = "description";

    static final String JSON_X_DATA = "xData";
    static final String JSON_ITEM_X_DATA = "itemXData";

    static final String JSON_CODE = "code";
    static final String JSON_DURATION = "duration";
    /**
     * Uses snake_case unlike the camelCase keys around it, so it has to be matched exactly as
     * written.
     */
    static final String JSON_EXPIRY_SECONDS = "expiry_seconds";
    static final String JSON_AMOUNT = "amount";
    static final String JSON_QUANTITY = "quantity";
    static final String JSON_FREE = "free";
    static final String JSON_PRIORITY = "priority";

    static final String JSON_REASON = "reason";
    static final String JSON_DEVELOPER_PAYLOAD = "developerPayload";
    static final String JSON_TIMESTAMP = "timestamp";

    static final String JSON_RELEASES_AT = "releasesAt";
    static final String JSON_EXPIRES_AT = "expiresAt";
    static final String JSON_UPDATED_AT = "updatedAt";

    static final String JSON_REAL_PURCHASE_AVAILABLE = "realPurchaseAvailable";
    static final String JSON_REAL_PURCHASE_REQUIRED = "realPurchaseRequired";
    static final String JSON_VIRTUAL_PURCHASE_AVAILABLE = "virtualPurchaseAvailable";
    static final String JSON_VIRTUAL_PURCHASE_REQUIRED = "virtualPurchaseRequired";

    static final String JSON_VARIANT_CODE = "variantCode";
    static final String JSON_VARIANT_NAME = "variantName";
    static final String JSON_VARIANT_DESCRIPTION = "variantDescription";
    static final String JSON_ITEM_VARIANT_CODE = "itemVariantCode";
    static final String JSON_ITEM_CODE = "itemCode";
    static final String JSON_ITEM_NAME = "itemName";
    static final String JSON_ITEM_DESCRIPTION = "itemDescription";
    static final String JSON_ITEM_LOCALIZED_PRICE = "itemLocalizedPrice";

    /**
     * The short "qty" is a different key from JSON_QUANTITY's "quantity"; the two cannot be
     * swapped.
     */
    static final String JSON_ADJUSTMENT_QUANTITY = "qty";

    static final String JSON_TYPE = "type";

    /**
     * TransactionRecord's toJsonObject and fromJsonString both use these four keys, and reading
     * fails with JSONException when any of them is absent.
     */
    static final String JSON_TRANSACTION_IDENTIFIER = "transactionIdentifier";
    static final String JSON_DATE = "date";
    static final String JSON_STATUS = "status";
    static final String JSON_CHECKPOINT = "checkpoint";

    static final String JSON_LOCALIZED_PRICE = "localizedPrice";

    static final String JSON_START_ID = "startId";

    /**
     * TransactionRecord reads the two receiver keys with optInt/optLong and a default of 0, but
     * reads the transfer key with getBoolean, so only the transfer key is required.
     */
    static final String JSON_RECEIVER_SNID = "receiverSnid";
    static final String JSON_RECEIVER_ZID = "receiverZid";
    static final String JSON_SENDER_SNID = "senderSnid";
    static final String JSON_SENDER_ZID = "senderZid";
    static final String JSON_TRANSFER_TRANSACTION = "transferTransaction";
    static final String JSON_IS_REAL_MONEY = "isRealMoney";
    static final String JSON_DURABLE = "durable";
    /**
     * Read with optString and a null fallback, so a missing digest becomes null rather than
     * causing an error.
     */
    static final String JSON_ECONOMY_DIGEST = "economyDigest";
    static final String JSON_IS_RESTORE = "isRestore";

    static final String JSON_NOTIFICATION_ID = "notificationId";
    static final String JSON_ACKNOWLEDGED = "acknowledged";
}
