/*
 * Gathers, as constants, the names of the SQLite database files, the schema version numbers, and
 * the table and column names that the local storage classes use when they build SQL and read
 * cursors. A class in this package implements the interface, as PlayerMessageDataHome does, to use
 * the names unqualified; every field of an interface is implicitly public, static and final, and
 * the interface itself is package-private. The column strings are the exact names inside stored
 * database files, so a changed string no longer matches tables already on a device unless an
 * upgrade step rebuilds them.
 */
package com.meldelix.sdk.economy.localstorage;

interface LocalStorageConstants {

    // database file names
    public static final String DATA_HOME_ACCOUNT = "account.db";
    /**
     * These are bare file names, not paths: SQLiteOpenHelper resolves them under the app's
     * database directory, as PlayerMessageDbHelper does with DATA_HOME_PLAYER_MESSAGE, so helpers
     * given the same name would open the same file.
     */
    public static final String DATA_HOME_CATALOG = "catalog.db";
    public static final String DATA_HOME_CONFIG = "config.db";
    public static final String DATA_HOME_GOODS = "goods.db";
    public static final String DATA_HOME_HISTORY = "history.db";
    public static final String DATA_HOME_PLAYER_MESSAGE = "player_message.db";

    // database versions
    public static final int DATABASE_VERSION = 9;
    /**
     * DATABASE_VERSION is the version a helper hands to SQLiteOpenHelper, and a stored file with a
     * lower version triggers onUpgrade(oldVersion, DATABASE_VERSION). The suffixed constants are
     * thresholds compared against oldVersion with <, and their suffixes do not match their values:
     * V12 is 3, V16 is 6, V17 is 8, and no constant holds 7. Example: a player message file at
     * version 5 gives 5 < 6, so its table is dropped and recreated, while a file at 6 or 8
     * upgrades to 9 with that table left as is. DATABASE_VERSION equals V18.
     */
    public static final int DATABASE_VERSION_V12 = 3;
    public static final int DATABASE_VERSION_V13 = 4;
    public static final int DATABASE_VERSION_V14 = 5;
    public static final int DATABASE_VERSION_V16 = 6;
    public static final int DATABASE_VERSION_V17 = 8;
    public static final int DATABASE_VERSION_V18 = 9;

    // account home table names
    public static final String TABLE_ACCOUNT_BALANCES = "account_balances";
    public static final String TABLE_ACCOUNT_INVENTORY = "account_inventory";

    // catalog home table names
    public static final String TABLE_CATALOG_CAMPAIGNS = "catalog_campaigns";
    public static final String TABLE_CATALOG_CATEGORIES = "catalog_categories";
    public static final String TABLE_CATALOG_ITEMS = "catalog_items";

    // config home table names
    public static final String TABLE_CONFIG_CURRENCIES = "config_currencies";

    // goods home table names
    public static final String TABLE_GOODS = "goods";

    // history home table names
    public static final String TABLE_HISTORY_ADJUSTMENT_RECORDS = "adjustment_records";
    public static final String TABLE_HISTORY_TRANSACTION_RECORDS = "transaction_records";
    public static final String TABLE_HISTORY_PURCHASE_QUEUE = "purchase_queue";
    public static final String TABLE_HISTORY_PURCHASES = "purchases";

    // player message table names
    public static final String TABLE_PLAYER_MESSAGES = "player_message";

    // account balances table columns
    public static final String COLUMN_BALANCES_PK = "pk";
    /**
     * Many constant names differ from the stored strings: the currency code lives in
     * currency_identifier, ITEMS_PRICE in real_price and the ORIGINAL_ prices in default_ columns,
     * so SQL and cursor lookups must use the constants rather than names read off the constant.
     */
    public static final String COLUMN_BALANCES_CURRENCY_CODE = "currency_identifier";
    public static final String COLUMN_BALANCES_AMOUNT = "amount";

    // account inventory table columns
    public static final String COLUMN_INVENTORY_PK = "pk";
    public static final String COLUMN_INVENTORY_GOOD_CODE = "good_identifier";
    public static final String COLUMN_INVENTORY_QUANTITY = "quantity";

    // catalog campaigns table columns
    public static final String COLUMN_CAMPAIGNS_PK = "pk";
    /**
     * Campaigns and categories keep their code in a column named identifier, while catalog items
     * and goods use a column named code.
     */
    public static final String COLUMN_CAMPAIGNS_CODE = "identifier";
    public static final String COLUMN_CAMPAIGNS_NAME = "name";
    public static final String COLUMN_CAMPAIGNS_DESCRIPTION = "description";
    /**
     * expiresAt, releasesAt and updatedAt are camelCase among otherwise snake_case names; SQLite
     * matches column names without regard to ASCII case, but the strings stay as written since
     * they also name existing columns.
     */
    public static final String COLUMN_CAMPAIGNS_EXPIRES_AT = "expiresAt";
    public static final String COLUMN_CAMPAIGNS_RELEASES_AT = "releasesAt";
    public static final String COLUMN_CAMPAIGNS_XDATA = "meta_data";

    // catalog categories table columns
    public static final String COLUMN_CATEGORIES_PK = "pk";
    public static final String COLUMN_CATEGORIES_CODE = "identifier";
    public static final String COLUMN_CATEGORIES_NAME = "name";
    public static final String COLUMN_CATEGORIES_DESCRIPTION = "description";
    public static final String COLUMN_CATEGORIES_XDATA = "meta_data";

    // catalog items table columns
    public static final String COLUMN_ITEMS_PK = "pk";
    public static final String COLUMN_ITEMS_CODE = "code";
    public static final String COLUMN_ITEMS_NAME = "name";
    public static final String COLUMN_ITEMS_DESCRIPTION = "description";
    public static final String COLUMN_ITEMS_PRICE = "real_price";
    public static final String COLUMN_ITEMS_LOCALIZED_PRICE = "localized_real_price";
    public static final String COLUMN_ITEMS_ORIGINAL_PRICE = "default_real_price";
    public static final String COLUMN_ITEMS_ORIGINAL_LOCALIZED_PRICE = "default_localized_real_price";

    /**
     * The extra-data column has a different stored name in each table: user_meta_data for items,
     * meta_data for campaigns and categories, x_data for goods and item_user_meta_data for
     * purchases.
     */
    public static final String COLUMN_ITEMS_XDATA = "user_meta_data";
    public static final String COLUMN_ITEMS_SKU = "sku";
    public static final String COLUMN_ITEMS_REAL_PURCHASE_AVAILABLE = "real_purchase_available";
    public static final String COLUMN_ITEMS_REAL_PURCHASE_REQUIRED = "real_purchase_required";
    public static final String COLUMN_ITEMS_VIRTUAL_PURCHASE_AVAILABLE = "virtual_purchase_available";
    public static final String COLUMN_ITEMS_VIRTUAL_PURCHASE_REQUIRED = "virtual_purchase_required";
    public static final String COLUMN_ITEMS_VIRTUAL_PRICES = "virtual_prices";
    public static final String COLUMN_ITEMS_ORIGINAL_VIRTUAL_PRICES = "default_virtual_prices";
    public static final String COLUMN_ITEMS_CATEGORY_CODE = "category_code";
    public static final String COLUMN_ITEMS_CAMPAIGN_CODE = "campaign_code";
    /**
     * variant_code is the same stored name in catalog items, purchases and the purchase queue.
     */
    public static final String COLUMN_ITEMS_VARIANT_CODE = "variant_code";
    public static final String COLUMN_ITEMS_VARIANT_NAME = "variant_name";
    public static final String COLUMN_ITEMS_VARIANT_DESCRIPTION = "variant_description";
    public static final String COLUMN_ITEMS_STEREOTYPE = "stereotype";
    public static final String COLUMN_ITEMS_ORIGINAL_SKU = "original_sku";
    public static final String COLUMN_ITEMS_FREE = "free";
    public static final String COLUMN_ITEMS_PRIORITY = "priority";
    public static final String COLUMN_ITEMS_ADJUSTMENTS = "adjustments";
    public static final String COLUMN_ITEMS_TAGS = "tags";
    public static final String COLUMN_ITEMS_UPDATED_AT = "updatedAt";

    // config currencies table columns
    public static final String COLUMN_CURRENCIES_PK = "pk";
    public static final String COLUMN_CURRENCIES_IDENTIFIER = "identifier";
    public static final String COLUMN_CURRENCIES_SINGULAR_NAME = "singular_name";
    public static final String COLUMN_CURRENCIES_PLURAL_NAME = "plural_name";
    public static final String COLUMN_CURRENCIES_ORDINAL = "ordinal";

    // goods table columns
    public static final String COLUMN_GOODS_PK = "pk";
    public static final String COLUMN_GOODS_CODE = "code";
    public static final String COLUMN_GOODS_NAME = "name";
    public static final String COLUMN_GOODS_TYPE = "type";
    public static final String COLUMN_GOODS_XDATA = "x_data";
    public static final String COLUMN_GOODS_DURABLE = "durable";

    // history adjustment records table columns
    public static final String COLUMN_ADJUSTMENT_RECORDS_PK = "pk";
    /**
     * Adjustment records and purchases both name their transaction column transaction_guid, while
     * the transaction records table stores its own identifier in a column named plain guid, so
     * each table must be addressed through its own constant.
     */
    public static final String COLUMN_ADJUSTMENT_RECORDS_TRANSACTION_GUID = "transaction_guid";
    public static final String COLUMN_ADJUSTMENT_RECORDS_TYPE = "type";
    public static final String COLUMN_ADJUSTMENT_RECORDS_IDENTIFIER = "identifier";
    public static final String COLUMN_ADJUSTMENT_RECORDS_AMOUNT = "amount";
    public static final String COLUMN_ADJUSTMENT_RECORDS_DURATION = "duration";

    // history transaction records table columns
    public static final String COLUMN_TRANSACTION_RECORDS_PK = "pk";
    public static final String COLUMN_TRANSACTION_RECORDS_TRANSACTION_IDENTIFIER = "guid";
    public static final String COLUMN_TRANSACTION_RECORDS_REASON = "reason";
    public static final String COLUMN_TRANSACTION_RECORDS_RECEIVER_ZID = "receiver_zid";
    public static final String COLUMN_TRANSACTION_RECORDS_RECEIVER_SNID = "receiver_snid";
    public static final String COLUMN_TRANSACTION_RECORDS_DATE = "date";
    public static final String COLUMN_TRANSACTION_RECORDS_STATUS = "status";
    public static final String COLUMN_TRANSACTION_RECORDS_ECONOMY_DIGEST = "economy_digest";
    public static final String COLUMN_TRANSACTION_RECORDS_TRANSFER = "transfer";
    public static final String COLUMN_TRANSACTION_RECORDS_CHECKPOINT = "checkpoint";

    // history purchases table columns
    public static final String COLUMN_PURCHASES_PK = "pk";
    public static final String COLUMN_PURCHASES_ITEM_CODE = "item_identifier";
    public static final String COLUMN_PURCHASES_ITEM_NAME = "item_name";
    /**
     * The stored name is spelled item_descripiton, letter for letter; reads and writes reach the
     * existing column only through this constant.
     */
    public static final String COLUMN_PURCHASES_ITEM_DESCRIPTION = "item_descripiton";
    public static final String COLUMN_PURCHASES_ITEM_XDATA = "item_user_meta_data";
    public static final String COLUMN_PURCHASES_QUANTITY = "quantity";
    public static final String COLUMN_PURCHASES_ITEM_PRICE = "item_real_price";
    public static final String COLUMN_PURCHASES_ITEM_LOCALIZED_PRICE = "item_localized_real_price";
    public static final String COLUMN_PURCHASES_ITEM_SKU = "item_sku";
    public static final String COLUMN_PURCHASES_VIRTUAL_PRICE = "virtual_price";
    public static final String COLUMN_PURCHASES_TRANSACTION_IDENTIFIER = "transaction_guid";
    public static final String COLUMN_PURCHASES_RECEIPT_DATA = "receipt_data";
    public static final String COLUMN_PURCHASES_RECEIPT_SIGNATURE = "receipt_signature";
    public static final String COLUMN_PURCHASES_TIMESTAMP = "timestamp";
    public static final String COLUMN_PURCHASES_RECEIPT_USER = "receipt_user";
    public static final String COLUMN_PURCHASES_VARIANT_CODE = "variant_code";
    public static final String COLUMN_PURCHASES_NOTIFICATION_ID = "notification_id";
    public static final String COLUMN_PURCHASES_PURCHASE_STATE = "purchase_state";
    public static final String COLUMN_PURCHASES_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String COLUMN_PURCHASES_IS_RESTORE = "is_restore";

    // history purchase queue table columns
    public static final String COLUMN_PURCHASE_QUEUE_PK = "pk";
    public static final String COLUMN_PURCHASE_QUEUE_IDENTIFIER = "id";
    public static final String COLUMN_PURCHASE_QUEUE_SKU = "sku";
    public static final String COLUMN_PURCHASE_QUEUE_VARIANT_CODE = "variant_code";

    // player message table columns
    public static final String COLUMN_PLAYER_MESSAGES_CODE = "code";
    /**
     * No pk constant exists for player messages; PlayerMessageDataHome writes the pk column as a
     * literal string. The code column is the one acknowledgePlayerMessage matches on, and nothing
     * in the table makes code unique, so every row sharing a code is acknowledged at once.
     */
    public static final String COLUMN_PLAYER_MESSAGES_TYPE = "type";
    public static final String COLUMN_PLAYER_MESSAGES_TITLE = "title";
    public static final String COLUMN_PLAYER_MESSAGES_MESSAGE = "message";
    public static final String COLUMN_PLAYER_MESSAGES_DATE = "date";
    public static final String COLUMN_PLAYER_MESSAGES_CURRENCY_ADJUSTMENTS = "currency_adjustments";
    public static final String COLUMN_PLAYER_MESSAGES_GOOD_ADJUSTMENTS = "good_adjustments";
    public static final String COLUMN_PLAYER_MESSAGES_SENDER_SNID = "sender_snid";
    public static final String COLUMN_PLAYER_MESSAGES_SENDER_ZID = "sender_zid";
    /**
     * Declared INTEGER in the create statement; rows written by setPlayerMessages carry whatever
     * ModelConversionHelper puts here, and acknowledgePlayerMessage sets it to 1.
     */
    public static final String COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED = "acknowledged";
}
