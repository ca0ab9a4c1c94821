/*
 * Holds the constants the economy SDK shares. They cover default purchase values, request field
 * names, server endpoint paths with matching remote method names, item tags, JSON keys of server
 * payloads, and request header names. Each group is a nested interface, and fields declared in an
 * interface are implicitly public, static and final, so any class can read them as
 * EconomyConstants.Group.NAME. PROFILER_MODE is the only field that can change at run time. Some
 * differently named constants hold the same string, so code using either name reads or writes the
 * same key.
 */
package com.meldelix.sdk.economy.util;

/**
 * Has only static members and is used as a namespace for the nested constant groups, never as an
 * instance.
 */
public class EconomyConstants {
    /**
     * A static final String set from a literal is a compile-time constant, so classes that
     * reference it get the value copied into them when they are compiled.
     */
    final public static String  MECO_VERSION            = "1.75";           // Local version number for the SDK
    /**
     * Used by EconomyTrackHelper as the overrideSnid value in test environments when the
     * configuration has no snid.
     */
    final public static int     ZWF_SNID                = 22;               // ZWF's snid

    /**
     * Unlike every other field here it is neither final nor in an interface, so any code may
     * change it at run time; it starts as false when the class loads.
     */
    public static boolean  PROFILER_MODE = false;
    
    /**
     * Fallback values for purchase requests whose callers supply no value of their own.
     */
    public interface Defaults {
        final static String DEVELOPER_PAYLOAD           = "";
        /**
         * One unit is assumed when no quantity is given.
         */
        final static int QUANTITY                       = 1;
        final static String GOOD_TYPE                    = "Custom";
        final static boolean GOOD_DURABLE               = false;
        /**
         * A double zero price, paired with the ISO 4217 currency code "USD" below.
         */
        final static double PRICE                       = 0;
        final static String CURRENCY_CODE               = "USD";
        final static String RECEIPT_DATA                = "";
        final static String RECEIPT_SIGNATURE           = "";
        /**
         * MIME type for JSON request and response bodies.
         */
        final static String CONTENT_TYPE_JSON           = "application/json";
    }

    /**
     * Field names in camelCase, unlike the snake_case keys in JsonFields; VIRTUAL_PURCHASE and
     * IAP_PURCHASE both hold "purchase", so they name the same field.
     */
    public interface DapiFields {
        final static String VIRTUAL_PURCHASE            = "purchase";
        final static String VIRTUAL_TRANSACTION         = "transaction";
        final static String INCENTIVE                   = "incentive";

        /**
         * Differs from the header name CommonHeaders.ENVIRONMENT ("me_env"), so the field and the
         * header cannot be swapped for each other.
         */
        final static String ENVIRONMENT                 = "environment";
        final static String DEVELOPER_MODE              = "developerMode";
        final static String CLIENT_TIME                 = "clientTime";
        final static String ACKNOWLEDGED_PLAYER_MESSAGES = "acknowledgedPlayerMessages";

        final static String IAP_PURCHASE                = "purchase";
    }

    public interface ReservedCatalogCodes {
        /**
         * Root code for reserved incentive items; the two prefixes below are built from it.
         */
        final static String INCENTIVE_CATEGORY = "com.meldelix.economy.incentives";

        /**
         * Concatenation at class load gives "com.meldelix.economy.incentives.ad".
         */
        final static String REWARD_AD_ITEM_PREFIX = INCENTIVE_CATEGORY + ".ad";

        // A prefix that allow for n upgrades. usage: INCENTIVE_UPGRADE_ITEM_PREFIX + "1" (upgradePath should start from 1 and continue with step of one.)
        final static String INCENTIVE_UPGRADE_ITEM_PREFIX = INCENTIVE_CATEGORY + ".upgrade";
    }

    /**
     * Relative paths with no leading slash; every constant here has a same-named partner in
     * ServerMethods.
     */
    public interface ServerEndPoints {
        final static String STARTUP                     = "startup";
        final static String LIST_ITEM_CATALOG           = "catalog";
        final static String LIST_USER_ACCOUNT           = "account";
        final static String VIRTUAL_TRANSACTIONS        = "virtual_transactions";
        final static String LIST_CURRENCIES_AND_GOODS   = "currencies_and_goods";
        final static String CREATE_TRANSACTION          = "transactions";
        final static String TRANSACTIONS_SCREEN         = "transactions/screen";        // Receipt verification endpoint
        final static String PREPARE_INCENTIVE           = "prepare_incentive";
        final static String PLAYERS_MAP                 = "players/map";
    }

    /**
     * Remote method names in "Group.method" form; LOG_COUNT is the only one with no partner in
     * ServerEndPoints.
     */
    public interface ServerMethods {
        final static String STARTUP                     = "VirtualGoods.getStartupData";
        final static String LIST_ITEM_CATALOG           = "VirtualGoods.getCatalog";
        final static String LIST_USER_ACCOUNT           = "VirtualGoods.getUserState";
        final static String VIRTUAL_TRANSACTIONS        = "VirtualGoods.createTransaction";
        final static String LIST_CURRENCIES_AND_GOODS   = "VirtualGoods.getCurrenciesAndGoods";
        final static String CREATE_TRANSACTION          = "InAppPurchase.handle";
        final static String TRANSACTIONS_SCREEN         = "InAppPurchase.screen";        // Receipt verification method string
        final static String PREPARE_INCENTIVE           = "VirtualGoods.prepareIncentive";
        /**
         * Used with the test-environment track path, where EconomyTrackHelper sends counters
         * through RemoteService.logCount.
         */
        final static String LOG_COUNT                   = "Track.logCount";
        final static String PLAYERS_MAP                 = "VirtualGoods.updateUserMapping";
    }

    public interface Tags {
        final static String ONSALE          = "onsale";
        final static String FEATURED        = "featured";
    }

    /**
     * Snake_case keys of server JSON payloads; the trailing comments give the JSON type each value
     * is expected to have.
     */
    public interface JsonFields {
        final static String TITLE                       = "title";                  // utf8, variant goods only
        final static String DESC                        = "description";            // utf8, variant goods only
        final static String QUANTITY                    = "quantity";               // int
        final static String UNIT_PRICE_AMOUNT           = "unit_price_amount";      // double
        /**
         * Same string as UNIT_PRICE_AMOUNT, so both names address one key.
         */
        final static String PRICE_AMOUNT                = "unit_price_amount";      // double
        final static String LOCALIZED_PRICE_AMOUNT      = "localized_unit_price_amount"; // double
        final static String ORIGINAL_PRICE_AMOUNT       = "original_unit_price_amount"; // double
        final static String ORIGINAL_LOCALIZED_PRICE_AMOUNT = "original_localized_unit_price_amount"; // double
        final static String UNIT_PRICE_CURRENCY         = "unit_price_currency_code"; // utf8
        /**
         * Same string as UNIT_PRICE_CURRENCY, so both names address one key.
         */
        final static String PRICE_CURRENCY              = "unit_price_currency_code"; // utf8
        final static String LOCALIZED_PRICE_CURRENCY    = "localized_unit_price_currency_code"; // utf8
        final static String SKU                         = "processor_sku";          // utf8
        final static String ORIGINAL_SKU                = "original_processor_sku"; // utf8
        final static String ORIGINAL_PRICE_CURRENCY     = "original_unit_price_currency_code"; // utf8
        final static String ORIGINAL_LOCALIZED_PRICE_CURRENCY = "original_localized_unit_price_currency_code"; // utf8
        /**
         * int64 ids need a Java long to hold their full range.
         */
        final static String ZID                         = "zid";                    // int64
        final static String RECEIVER_ZID                = "receiver_zid";           // int64
        final static String SENDER_ZID                  = "sending_player_zid";     // int64
        final static String RECEIVER_SNID               = "receiver_snid";          // int
        final static String SENDER_SNID                 = "sending_player_snid";    // int
        /**
         * The key is "codes", not "identifiers".
         */
        final static String IDENTIFIERS                 = "codes";                  // array of utf8s
        final static String TAG_LIST                    = "tags";                   // utf8
        final static String ITEMS                       = "items";                  // hash
        final static String RELEASES_AT                 = "releases_at";            // item categories only
        final static String PLURAL_NAMES                = "plural_names";           // hash
        final static String SINGULAR_NAMES              = "singular_names";         // hash
        final static String GOODS                       = "goods";                  // players
        final static String XDATA                       = "x_data";                 // hash
        final static String FREE                        = "free";                   // bool
        final static String UPDATED_AT                  = "updated_at";             // int
        final static String NUMBER_OF_VIRTUAL_CURRENCIES = "number_of_virtual_currencies";             // int
        final static String VARIANT_CODE                = "variant_code";           // variant goods only
        final static String ITEM_CODE                   = "item_code";              // variant goods only
        final static String VARIANT_DESCRIPTION         = "variant_description";    // variant goods only
        final static String GOOD_CODE                   = "good_code";              // utf8
        final static String CATEGORY_CODE               = "category_code";          // utf8
        final static String CAMPAIGN_CODE               = "campaign_code";          // utf8
        final static String CAMPAIGNS                   = "campaigns";              // array
        final static String TYPE                        = "type";                   // utf8
        final static String GOOD_TYPE                   = "good_type";              // utf8
        final static String VIRTUAL_PRICES              = "virtual_prices";         // hash
        final static String ORIGINAL_VIRTUAL_PRICES     = "original_virtual_prices"; // hash
        final static String VIRTUAL_CURRENCY_PRICE_ORDINAL = "virtual_currency_price_ordinal";        // int
        final static String GOOD_ADJUSTMENTS            = "good_adjustments";       // hash
        final static String GOOD_ADJUSTMENT_EXPIRIES    = "good_adjustment_expiries"; // hash
        final static String CURRENCY_ADJUSTMENTS        = "currency_adjustments";   // hash int
        final static String VIRTUAL_CURRENCY_ADJUSTMENTS = "virtual_currency_adjustments"; // hash int
        final static String CATEGORIES                  = "categories";             // hash
        /**
         * Differs from TRANSACTION ("transaction") further down and from
         * DapiFields.VIRTUAL_TRANSACTION, which also holds "transaction".
         */
        final static String VIRTUAL_TRANSACTION         = "virtual_transaction";
        final static String VARIANT_NAME                = "variant_name";
        final static String REASON                      = "reason";                 // Reason for virtual transaction
        final static String DURABLE                        = "durable";                   // bool
        final static String INCENTIVE                   = "incentive";                    // Incentive data postup in startup fetch
        final static String GLOBAL_GRANT_CODE           = "global_grant_code";      // Global grant code is to be used in a startup to auto-consume non-durables
        final static String DATE                        = "date";
        final static String NAME                        = "name";
        final static String VIRTUAL_CURRENCY_CONFIG     = "virtual_currency_config";            // Virtual currency configuration
        final static String STEREOTYPE                  = "stereotype";
        final static String PRIORITY                    = "priority";                           // A mapping to an item's priority
        /**
         * Same strings as LOCALIZED_PRICE_AMOUNT and LOCALIZED_PRICE_CURRENCY above, so either
         * name reads the same keys.
         */
        final static String LOCALIZED_UNIT_PRICE_AMOUNT = "localized_unit_price_amount";        // The localized price amount
        final static String LOCALIZED_UNIT_PRICE_CURRENCY = "localized_unit_price_currency_code";   // The localized price currency
        final static String RECEIPT_SIGNATURE           = "receipt_signature";                  // Receipt signature
        final static String RECEIPT_DATA                = "receipt_data";
        final static String OCCURRED_AT                 = "occurred_at";
        final static String EXPIRES_AT                  = "expires_at";
        final static String PLAYER                      = "player";
        final static String PLAYER_MESSAGES             = "player_messages";
        final static String MESSAGE                     = "message";

        final static String RECEIPT_USER                   = "receipt_user";    // string
        final static String ECONOMY_DIGEST                   = "economy_digest";    // string
        final static String APPLIED                   = "applied";    // bool
        final static String TRANSACTION_IDENTIFIER                   = "transaction_identifier";    // string

        /**
         * Keys from here on carry no type notes.
         */
        final static String BALANCE = "balance";
        final static String TRANSACTION = "transaction";
        final static String REAL_PURCHASE_AVAILABLE = "real_purchase_available";
        final static String VIRTUAL_PURCHASE_AVAILABLE = "virtual_purchase_available";
        final static String REAL_PURCHASE_REQUIRED = "real_purchase_required";
        final static String VIRTUAL_PURCHASE_REQUIRED = "virtual_purchase_required";
        final static String INVENTORY = "inventory";
        final static String VIRTUAL_TRANSACTION_RECEIPT = "virtual_transaction_receipt";
        final static String PREPARED = "prepared";
        final static String REJECT = "reject";
    }

    /**
     * Header names, each prefixed "me_" except ACKNOWLEDGED_PLAYER_MESSAGES.
     */
    public interface CommonHeaders {
        final static String DEVICE_UUID                 = "me_device_uuid";
        final static String SNID                        = "me_snid";
        final static String ZID                         = "me_zid";
        final static String GAME_ID                     = "me_game_id";
        final static String GAME_VERSION                = "me_game_version";
        final static String LOCALE                      = "me_locale";
        final static String TIME_ZONE                   = "me_time_zone";
        final static String TIME_ZONE_OFFSET            = "me_time_zone_offset";
        final static String DEVICE_MANUFACTURER         = "me_device_manufacturer";
        final static String DEVICE_MODEL                = "me_device_model";
        final static String OS                          = "me_os";
        final static String OS_VERSION                  = "me_os_version";
        final static String SCREEN_LAYOUT               = "me_screen_layout";
        final static String VERSION                     = "me_version";
        final static String IP_ADDRESS                  = "me_ip_address";
        final static String ENVIRONMENT                 = "me_env";
        final static String CLIENT_TIME                 = "me_client_time";
        /**
         * No "me_" prefix, and the string differs from the camelCase DapiFields key of the same
         * name.
         */
        final static String ACKNOWLEDGED_PLAYER_MESSAGES = "acknowledged_player_messages";
        final static String GAME_SKU_ID                  = "me_game_sku_id";

        // Constants
        final static String OS_ANDROID                  = "android";
    }
}
