package com.meldelix.sdk.economy.stores.google.payments;

/**
 * Names and values of the store's in-app billing service (version 1 of its binder protocol).
 */
public class BillingConstants {
    /**
     * Intent action to bind the version 1 billing service.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    // the store app that hosts the billing service; service intents must name their package
    public static final String MARKET_PACKAGE_NAME = "com.android.vending";

    // request bundle keys and methods
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    /**
     * BillingService always sends 1 under this key.
     */
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";

    // response bundle keys
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

    /**
     * State of a purchase; the ordinal is the value the store sends.
     */
    public enum PurchaseState {
        /**
         * Keep this order: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED.
         */
        PURCHASED, CANCELED, REFUNDED
    }

    /**
     * Answer code of a request; the ordinal is the value the store sends.
     */
    public enum ResponseCode {
        /**
         * Keep this order: RESULT_OK must stay 0 and RESULT_ERROR 6.
         */
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        /**
         * Overloads the enum's valueOf(String). A code out of range, e.g. -1 or 7, maps to
         * RESULT_ERROR instead of throwing.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
