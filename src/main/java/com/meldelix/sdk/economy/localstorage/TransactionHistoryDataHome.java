/*
 * Stores an economy transaction history in a local SQLite database, history.db, at schema version
 * 9. The data is split across four tables: transaction records, their purchases, their account
 * adjustments, and a purchase queue that maps a purchase id to its sku and variant code. Purchases
 * and adjustments are linked to their transaction by matching the transaction guid. A nested
 * SQLiteOpenHelper builds the schema on a fresh install and applies staged steps to older
 * databases. Write methods wrap their statements in a database transaction, log any exception and
 * return false, while reads rebuild TransactionRecord objects from the transaction row and its
 * linked purchase and adjustment rows through ModelConversionHelper.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query and write goes through mDatabase, and the constructor sets mDatabaseHelper; both
 * fields are inherited from DataHome.
 */
class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();

    /**
     * One row per queued purchase id; id has no uniqueness constraint, so the same id can be
     * inserted more than once.
     */
    private static final String CREATE_PURCHASE_QUEUE_TABLE_SQL_GENERATOR = "" +
        "CREATE TABLE " + "purchase_queue" + "(" +
        "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "id" + " TEXT, " +
        "sku" + " TEXT, " +
        "variant_code" + ")";

    /**
     * The guid column holds the transaction identifier that the purchases and adjustment_records
     * rows point back to. The receiver, transfer and economy_digest columns are added later by
     * ALTER statements.
     */
    private static final String CREATE_TRX_REC_TABLE_SQL_GENERATOR = "" +
        "CREATE TABLE " + "transaction_records" + "(" +
        "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "guid" + " TEXT, " +
        "date" + " TEXT, " +
        "status" + " TEXT, " +
        "reason" + " TEXT, " +
        "checkpoint" + " TEXT" + ")";

    /**
     * Rows join to transaction_records through transaction_guid, and readers attach only the first
     * matching row to a record. variant_code is added separately by the version-16 statement.
     */
    private static final String CREATE_PURCHASES_TABLE_SQL_GENERATOR = "" +
        "CREATE TABLE " + "purchases" + "(" +
        "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "transaction_guid" + " TEXT, " +
        "item_identifier" + " TEXT, " +
        "item_name" + " TEXT, " +
        "item_descripiton" + " TEXT, " +
        "quantity" + " INTEGER, " +
        "timestamp" + " TEXT, " +
        "item_user_meta_data" + " TEXT, " +
        "is_restore" + " INTEGER, " +
        "item_sku" + " TEXT, " +
        "item_real_price" + " TEXT, " +
        "item_localized_real_price" + " TEXT, " +
        "receipt_data" + " TEXT, " +
        "receipt_signature" + " TEXT, " +
        "developer_payload" + " TEXT, " +
        "notification_id" + " TEXT, " +
        "purchase_state" + " TEXT, " +
        "receipt_user" + " TEXT, " +
        "virtual_price" + " TEXT" + ")";

    /**
     * A transaction can own many rows here, and readers attach every one of them in query order.
     */
    private static final String CREATE_ADJUSTMENT_RECORDS_TABLE_SQL_GENERATOR = "" +
        "CREATE TABLE " + "adjustment_records" + "(" +
        "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "transaction_guid" + " TEXT, " +
        "type" + " TEXT, " +
        "identifier" + " TEXT, " +
        "amount" + " NUMERIC" + ")";

    /**
     * Adds variant_code to purchases; it runs on a fresh install and when upgrading from any
     * version below 6.
     */
    private static final String ALTER_PURCHASES_TABLE_SQL_GENERATOR_16 = "" +
        "ALTER TABLE " + "purchases" + " ADD COLUMN " +
        "variant_code" + " TEXT";

    // These columns are added to the transaction records table
    private static final String[] ALTER_PURCHASES_TABLE_SQL_GENERATOR_17 = {
        "ALTER TABLE " + "transaction_records" + " ADD COLUMN " + "receiver_snid" + " INTEGER",
        "ALTER TABLE " + "transaction_records" + " ADD COLUMN " + "receiver_zid" + " LONG",
        "ALTER TABLE " + "transaction_records" + " ADD COLUMN " + "transfer" + " INTEGER",
    };
    /**
     * Adds the economy_digest column that updateTransactionEconomyDigest writes.
     */
    private static final String[] ALTER_TRX_REC_TABLE_SQL_GENERATOR_17 = {
        "ALTER TABLE " + "transaction_records" + " ADD COLUMN " + "economy_digest" + " VARCHAR(64)"
    };


    /**
     * SQLiteOpenHelper class for providing versioned database.
     */
    private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper calls onCreate when history.db does not exist and onUpgrade when the
         * stored version is below 9; null selects the default cursor factory.
         */
        public TransactionHistoryDbHelper(Context context) {
            super(context, "history.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Base tables are created first because the ALTER statements in alterTablesOnCreation
            // need them to exist.
            db.execSQL(CREATE_TRX_REC_TABLE_SQL_GENERATOR);
            db.execSQL(CREATE_PURCHASES_TABLE_SQL_GENERATOR);
            db.execSQL(CREATE_ADJUSTMENT_RECORDS_TABLE_SQL_GENERATOR);
            db.execSQL(CREATE_PURCHASE_QUEUE_TABLE_SQL_GENERATOR);
            // Applying every later column addition here gives a fresh install the same columns as
            // a database upgraded step by step.
            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The blocks are cumulative rather than exclusive, so each one runs for any old
            // version below its threshold. For example, version 3 runs all three blocks in order,
            // version 5 runs the last two, version 7 runs only the last, and version 8 runs none.
            if (oldVersion < 4) {
                // forget the past: old tables are dropped and recreated
                dropTable(db, "transaction_records");
                dropTable(db, "purchases");
                dropTable(db, "adjustment_records");

                // Recreates the three base tables without their later columns; the following
                // blocks then add them back.
                db.execSQL(CREATE_TRX_REC_TABLE_SQL_GENERATOR);
                db.execSQL(CREATE_PURCHASES_TABLE_SQL_GENERATOR);
                db.execSQL(CREATE_ADJUSTMENT_RECORDS_TABLE_SQL_GENERATOR);
            }
            if (oldVersion < 6) {
                // purchase_queue was never dropped above, so it is created only here for databases
                // older than version 6.
                db.execSQL(CREATE_PURCHASE_QUEUE_TABLE_SQL_GENERATOR);
                db.execSQL(ALTER_PURCHASES_TABLE_SQL_GENERATOR_16);
            }
            if (oldVersion < 8) {
                // Adds receiver_snid, receiver_zid, transfer and economy_digest to
                // transaction_records. Adding a column that already exists throws, so this must
                // run only once per database.
                execAlterPurchasesTableStatement17(db);
                execAlterTransactionRecordsTableStatement17(db);
            }
        }

        /**
         * Runs the alter table statements needed on create. Not used by onUpgrade.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {
            // Repeats the version-6 and version-8 column additions in the same order that
            // onUpgrade uses.
            db.execSQL(ALTER_PURCHASES_TABLE_SQL_GENERATOR_16);
            execAlterPurchasesTableStatement17(db);
            execAlterTransactionRecordsTableStatement17(db);
        }
    }


    public TransactionHistoryDataHome(Context context) {
        mDatabaseHelper = new TransactionHistoryDbHelper(context);
    }

    //   ------------------------------------------------------------------
    ///  EXTERNAL METHODS: INTERFACE
    //   ------------------------------------------------------------------
    public void wipe() {
        // Deletes all transaction, purchase and adjustment data from the database
        mDatabase.beginTransaction();
        try {
            // All three deletes commit together or not at all, and purchase_queue is left
            // untouched. An exception skips setTransactionSuccessful, so endTransaction rolls
            // everything back; the error is only logged and the caller is not told.
            mDatabase.delete("transaction_records", null, null);
            mDatabase.delete("purchases", null, null);
            mDatabase.delete("adjustment_records", null, null);
            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns all transaction records. Returns an empty list if there are none.
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        // A null selection with null arguments matches every row of transaction_records.
        return getTransactionRecords(null, null);
    }

    /**
     * Returns all transaction records filtered by input status.
     */
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        // Status is stored as the enum name, so the filter compares against name(). A null status
        // throws NullPointerException here, before any query runs.
        String where = "status" + " = ?";
        String[] whereArgs = { transactionStatus.name() };
        return getTransactionRecords(where, whereArgs);
    }

    /**
     * Insert a new transaction record. Returns true if insertion succeeded.
     */
    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        // The record, its purchase and its adjustments are inserted in one transaction, so a throw
        // partway through rolls back every row already inserted.
        mDatabase.beginTransaction();
        try {
            ContentValues values = ModelConversionHelper.getContentValues(transactionRecord);
            mDatabase.insert("transaction_records", null, values);
            final Purchase purchase = transactionRecord.getPurchase();
            if (null != purchase) {
                insertPurchase(purchase);
            }

            for (final AccountAdjustmentRecord adjustmentRecord : transactionRecord.getAdjustmentRecords()) {
                // Each adjustment is stored under the parent transaction's identifier, which is
                // the link that the read methods later query on.
                insertAdjustmentRecord(adjustmentRecord, transactionRecord.getTransactionIdentifier());
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
            // The finally block still runs after this return and ends the transaction without
            // marking it successful, which discards the partial inserts.
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Updates the status of the transaction with the matching transaction identifier.
     * Returns true if the operation succeeded.
     */
    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", newStatus.name());
            String where = "guid" + " = ?";
            String[] whereArgs = {transactionIdentifier};
            // The affected-row count is ignored, so an identifier with no matching row still
            // returns true.
            mDatabase.update("transaction_records", values, where, whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Updates the economy digest of the transaction with the matching transaction identifier.
     * Returns true if the operation succeeded.
     */
    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String digest)
    {
        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("economy_digest", digest);
            String where = "guid" + " = ?";
            String[] whereArgs = {transactionIdentifier};
            // Same flow as updateTransactionStatus, except it writes economy_digest; an unknown
            // guid also returns true.
            mDatabase.update("transaction_records", values, where, whereArgs);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Adds an account adjustment to the transaction record with matching transaction identifier.
     * Returns true if the operation succeeded.
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionGuid) {
        mDatabase.beginTransaction();
        try {
            // Nothing checks that a transaction with transactionGuid exists, so an adjustment can
            // be stored without a parent row.
            insertAdjustmentRecord(adjustment, transactionGuid);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Each call adds a new row, even when the id is already queued.
     */
    public boolean addItemPurchaseToQueueTable(String sku, String variantCode, String id)
    {
        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("sku", sku);
            values.put("variant_code", variantCode);
            mDatabase.insert("purchase_queue", null, values);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG,
                         "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved",
                         e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    public String getItemVariantCodeFromQueueTable(String id)
    {
        Cursor cursor = null;
        try {
            String selection = "id" + " = ?";
            String[] selectionArgs = {id};
            // With duplicate ids, moveToFirst picks the first matching row. The method returns
            // null when nothing matches or when an exception is caught and logged.
            cursor = mDatabase.query("purchase_queue", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("variant_code"));
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            cursor.close();
        }

        return null;
    }

    public boolean deleteItemPurchaseFromQueueTable(String id)
    {
        mDatabase.beginTransaction();
        try {
            String where = "id" + " = ?";
            String[] whereArgs = {id};
            // Returns true only if at least one row was removed. For example, an id that is not
            // queued deletes 0 rows, so the method returns false even though the empty transaction
            // commits.
            int rowsDeleted = mDatabase.delete("purchase_queue", where, whereArgs);
            mDatabase.setTransactionSuccessful();
            return rowsDeleted > 0;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns the transaction record with the matching transactionIdentifier.
     * Returns null if no matching record is found.
     */
    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        TransactionRecord transactionRecord = null;
        String selection = "guid" + " = ?";
        String[] selectionArgs = { transactionIdentifier };
        // The transaction cursor is opened before the try block so that finally can close it
        // unconditionally. Conversion exceptions are not caught here and propagate to the caller
        // after the cursors are closed.
        Cursor transactionCursor = mDatabase.query("transaction_records", null, selection, selectionArgs, null, null, null);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;

        String purchaseSelection = "transaction_guid" + " = ?";
        String adjustmentSelection = "transaction_guid" + " = ?";

        try {
            // Only the first row matching the guid is read, and that record's own identifier is
            // used for the child queries.
            if (transactionCursor.moveToNext()) {
                AccountAdjustmentRecord adjustmentRecord;
                transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);
                purchaseCursor = mDatabase.query("purchases",
                                                 null,
                                                 purchaseSelection,
                                                 new String[] { transactionRecord.getTransactionIdentifier() },
                                                 null,
                                                 null,
                                                 null);
                // Only one purchase is attached; any further purchase rows for the same guid are
                // ignored.
                if (purchaseCursor.moveToFirst()) {
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }
                adjustmentCursor = mDatabase.query("adjustment_records",
                                                   null,
                                                   adjustmentSelection,
                                                   new String[] { transactionRecord.getTransactionIdentifier() },
                                                   null,
                                                   null,
                                                   null);
                // Every adjustment row with this guid is added, in query order.
                while (adjustmentCursor.moveToNext()) {
                    adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    transactionRecord.addAdjustment(adjustmentRecord);
                }
            }
        } finally {
            if (null != purchaseCursor) {
                purchaseCursor.close();
            }
            if (null != adjustmentCursor) {
                adjustmentCursor.close();
            }
            transactionCursor.close();
        }

        return transactionRecord;
    }

    /**
     * Deletes the transaction record with the matching transactionIdentifier, with its purchase and adjustments.
     * Returns true if the transaction was deleted successfully.
     */
    public boolean deleteTransactionRecord(String transactionIdentifier) {
        mDatabase.beginTransaction();
        try {
            String where = "guid" + " = ?";
            String[] whereArgs = { transactionIdentifier };
            // Child rows are removed by transaction_guid in the same transaction. The return value
            // depends only on this count, so for a guid with orphan purchases or adjustments but
            // no transaction row, the children are deleted and false is returned.
            int rowsDeleted = mDatabase.delete("transaction_records", where, whereArgs);

            where = "transaction_guid" + " = ?";
            whereArgs = new String[] { transactionIdentifier };
            mDatabase.delete("purchases", where, whereArgs);

            where = "transaction_guid" + " = ?";
            whereArgs = new String[] { transactionIdentifier };
            mDatabase.delete("adjustment_records", where, whereArgs);

            mDatabase.setTransactionSuccessful();
            return rowsDeleted > 0;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    //   ------------------------------------------------------------------
    ///  INTERNAL METHODS: ACTIONS
    //   ------------------------------------------------------------------
    private List<TransactionRecord> getTransactionRecords(String selection, String[] selectionArgs) {
        List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();
        // Each transaction row triggers two more queries, one for its purchase and one for its
        // adjustments; for example, 10 records cost 21 queries in all.
        Cursor transactionCursor = mDatabase.query("transaction_records", null, selection, selectionArgs, null, null, null);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;

        String purchaseSelection = "transaction_guid" + " = ?";
        String adjustmentSelection = "transaction_guid" + " = ?";

        try {
            while (transactionCursor.moveToNext()) {
                AccountAdjustmentRecord adjustmentRecord;
                TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);
                // The previous iteration's cursor is closed before it is replaced, so at most one
                // purchase cursor and one adjustment cursor are open at a time; finally closes the
                // last pair.
                if (null != purchaseCursor) {
                    purchaseCursor.close();
                }
                purchaseCursor = mDatabase.query("purchases", null, purchaseSelection, new String[] { transactionRecord.getTransactionIdentifier() }, null, null, null);
                if (purchaseCursor.moveToFirst()) {
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }
                if (null != adjustmentCursor) {
                    adjustmentCursor.close();
                }
                adjustmentCursor = mDatabase.query("adjustment_records",
                                                   null,
                                                   adjustmentSelection,
                                                   new String[] { transactionRecord.getTransactionIdentifier() },
                                                   null,
                                                   null,
                                                   null);
                while (adjustmentCursor.moveToNext()) {
                    adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    transactionRecord.addAdjustment(adjustmentRecord);
                }
                // Records are added in transaction-cursor order, and when nothing matches the list
                // stays empty rather than null.
                transactionRecords.add(transactionRecord);
            }
        } finally {
            if (null != purchaseCursor) {
                purchaseCursor.close();
            }
            if (null != adjustmentCursor) {
                adjustmentCursor.close();
            }
            transactionCursor.close();
        }
        return transactionRecords;
    }

    /**
     * No guid is passed in here, so any link from this row to its transaction must come from the
     * values that ModelConversionHelper builds from the Purchase. The method does not open a
     * transaction of its own; its caller supplies one.
     */
    private void insertPurchase(Purchase purchase) {
        ContentValues values = ModelConversionHelper.getContentValues(purchase);
        mDatabase.insert("purchases", null, values);
    }

    /**
     * Stores transactionGuid with the adjustment through the conversion helper; callers wrap this
     * insert in their own transaction.
     */
    private void insertAdjustmentRecord(AccountAdjustmentRecord adjustmentRecord, String transactionGuid) {
        ContentValues values = ModelConversionHelper.getContentValues(adjustmentRecord, transactionGuid);
        mDatabase.insert("adjustment_records", null, values);
    }

    private static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
        // Runs each ALTER statement of the array in order; if one throws, the statements after it
        // do not run.
        for (String generator : ALTER_PURCHASES_TABLE_SQL_GENERATOR_17) {
            db.execSQL(generator);
        }
    }

    private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {
        // Currently adds only the economy_digest column, as a single statement.
        for (String generator : ALTER_TRX_REC_TABLE_SQL_GENERATOR_17) {
            db.execSQL(generator);
        }
    }

    /**
     * This accessor and those below return the same constant SQL strings that the helper runs.
     */
    private static String getCreateTransactionRecordsTableStatement() {
        return CREATE_TRX_REC_TABLE_SQL_GENERATOR;
    }

    private static String getCreatePurchasesTableStatement() {
        return CREATE_PURCHASES_TABLE_SQL_GENERATOR;
    }

    private static String getCreateAdjustmentRecordsTableStatement() {
        return CREATE_ADJUSTMENT_RECORDS_TABLE_SQL_GENERATOR;
    }

    private static String getCreatePurchaseQueueTableStatement() {
        return CREATE_PURCHASE_QUEUE_TABLE_SQL_GENERATOR;
    }

    private static String getAlterPurchasesTableStatement16() {
        return ALTER_PURCHASES_TABLE_SQL_GENERATOR_16;
    }
}
