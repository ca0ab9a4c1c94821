/*
 * Mirrors a list of Good records into a local SQLite table named goods and reads them back.
 * setGoods reconciles the table against an incoming list inside one transaction, which is why it
 * relies on the private insert, update and delete helpers and on getGoods for the current rows.
 * The database handle and helper fields are inherited from DataHome. The nested helper creates the
 * table from one CREATE statement and decides what happens when an older schema version is opened.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores Goods in the local SQLite database.
 */
class GoodsDataHome extends DataHome implements LocalStorageConstants {

    private final static String LOG_TAG = GoodsDataHome.class.getSimpleName();

    public GoodsDataHome(Context context) {
        mDatabaseHelper = new GoodsDbHelper(context);
    }

    /**
     * Reconciles the table with items in one transaction. Every code already stored goes into
     * purgeMap. Each incoming item is updated (only when isExactMatch reports a difference) or
     * inserted, and its code leaves the map. Whatever is still in the map is deleted. For example,
     * stored A and B with incoming A (changed) and C gives: update A, insert C, delete B. A code
     * repeated in items is updated on its first pass and then inserted as a further row, because
     * it has already left the map.
     */
    public boolean setGoods(List<Good> items) {
        mDatabase.beginTransaction();
        try {
            Map<String, Good> purgeMap = new HashMap<String, Good>();
            for (Good purgeItem : getGoods()) {
                purgeMap.put(purgeItem.getCode(), purgeItem);
            }

            // insert or update all items as neccesary
            for (Good item : items) {
                Good existingItem = purgeMap.get(item.getCode());
                if (existingItem != null) {
                    // have the item in the db, update values if necessary
                    if (!item.isExactMatch(purgeMap.get(item.getCode()))) {
                        updateGood(item);
                    }
                    // remove from the purge map since this item will live
                    purgeMap.remove(item.getCode());
                } else {
                    // item doesn't exist in db, insert
                    insertGood(item);
                }
            }

            // delete items that we have not touched
            for (Good item : purgeMap.values()) {
                removeGood(item);
            }

            // Any exception skips this call, so endTransaction rolls back every insert, update and
            // delete, and the method returns false.
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write goods to local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Reads every row with no filter or ordering and converts each through ModelConversionHelper.
     * An empty table gives an empty list. The finally block closes the cursor even if a conversion
     * throws.
     */
    public List<Good> getGoods() {
        List<Good> items = new ArrayList<Good>();

        Cursor cursor = mDatabase.query("goods", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                items.add(ModelConversionHelper.getGood(cursor));
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    private void insertGood(Good item) {
        ContentValues cv = ModelConversionHelper.getContentValues(item);
        mDatabase.insert("goods", null, cv);
    }

    private void updateGood(Good item) {
        ContentValues cv = ModelConversionHelper.getContentValues(item);
        // The schema puts no UNIQUE constraint on code, so this update, and the delete below,
        // apply to every row with that code.
        mDatabase.update("goods", cv, "code = ?", new String[] {
                item.getCode()
        });
    }

    private void removeGood(Good item) {
        mDatabase.delete("goods", "code = ?", new String[] {
                item.getCode()
        });
    }

    private static String getCreateGoodsTableStatement() {

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("goods");
        sb.append("(");
        sb.append("pk");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("code");
        sb.append(" TEXT, ");
        sb.append("name");
        sb.append(" TEXT, ");
        sb.append("type");
        sb.append(" TEXT, ");
        sb.append("durable");
        sb.append(" INTEGER, ");
        sb.append("x_data");
        sb.append(" TEXT");
        sb.append(")");

        return sb.toString();
    }

    // definitions of tables
    private static class GoodsDbHelper extends SQLiteOpenHelper {

        public GoodsDbHelper(Context context) {
            // Schema version 9. Raising it triggers onUpgrade for existing installs.
            super(context, "goods.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(getCreateGoodsTableStatement());

            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only stores older than version 4 are dropped and rebuilt, discarding their rows.
            // Versions 4 to 8 open with the table as it is.
            if (oldVersion < 4) {
                dropTable(db, "goods");
                db.execSQL(getCreateGoodsTableStatement());
            }
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
        }

    }

}
