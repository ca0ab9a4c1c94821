/*
 * Stores the currency list in one SQLite table, keeping each currency's list position in an
 * ordinal column. setCurrencies compares the new list with the stored one read by getCurrencies,
 * and getCurrencies returns rows ordered by ordinal, so list index and ordinal stay aligned.
 * openDatabase must be called before either method.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

class ConfigurationDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

    public ConfigurationDataHome(Context context) {
        mDatabaseHelper = new ConfigurationDbHelper(context);
    }

    /**
     * When the counts differ every row is deleted and the list reinserted with ordinals 0 to n-1;
     * when they match, only positions whose currency changed are updated. Example: stored [X, Y],
     * new [X, Z] updates ordinal 1 only; new [X, Y, Z] deletes both rows and inserts three.
     */
    public boolean setCurrencies(List<Currency> currencies) {
        mDatabase.beginTransaction();

        try {
            // Read inside the transaction; relies on getCurrencies returning currencies in ordinal
            // order so that index i matches ordinal i.
            List<Currency> previousCurrencies = getCurrencies();

            if(previousCurrencies.size() != currencies.size()) {
                // Replace all rows
                mDatabase.delete("config_currencies", null, null);
                for(int index = 0; index < currencies.size(); ++index) {
                    insertCurrency(currencies.get(index), index);
                }

            }
            else {
                for(int index = 0; index < currencies.size(); ++index) {
                    Currency currentCurrency = previousCurrencies.get(index);
                    Currency newCurrency = currencies.get(index);

                    if(!currentCurrency.isExactMatch(newCurrency)) {
                        updateCurrency(newCurrency, index);
                    }
                }
            }

            mDatabase.setTransactionSuccessful();
            return true;
        }
        catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write currencies to local database", e);
            return false;
        }
        finally {
            mDatabase.endTransaction();
        }
    }

    public List<Currency> getCurrencies() {
        List<Currency> currencyList = new ArrayList<Currency>(10);

        final String orderByClause = "ordinal" + " ASC";
        Cursor currencyCursor = mDatabase.query("config_currencies", null, null, null, null, null, orderByClause);

        try {
            while (currencyCursor.moveToNext()) {
                Currency currency = ModelConversionHelper.getCurrency(currencyCursor);
                currencyList.add(currency);
            }
        }
        finally {
            currencyCursor.close();
        }

        return currencyList;
    }
    private void insertCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);
        mDatabase.insert("config_currencies", null, values);
    }

    private void updateCurrency(Currency currency, int index) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, index);
        final String whereClause = "ordinal" + " = ?";
        // The index is passed as a string because whereArgs takes only strings.
        mDatabase.update("config_currencies", values, whereClause, new String[] {"" + index});
    }

    private static String getCreateCurrenciesTableStatement() {

        return  "CREATE TABLE " + "config_currencies" + "(" +
                "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + // INTEGER
                "ordinal" + " INTEGER, " + // INTEGER
                "identifier" + " TEXT, " + // TEXT
                "singular_name" + " TEXT, " + // TEXT
                "plural_name" + " TEXT" + // TEXT
                ")";
    }

    private static class ConfigurationDbHelper extends SQLiteOpenHelper {

        public ConfigurationDbHelper(Context context) {
            // Version 9 of config.db; onUpgrade only rebuilds the table for versions below 4, so
            // upgrades from 4 to 8 leave the data as it is.
            super(context, "config.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(getCreateCurrenciesTableStatement());

            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion < 4) {
                // Recreating the table drops all stored currencies; the next setCurrencies sees an
                // empty list and inserts everything.
                dropTable(db, "config_currencies");
                db.execSQL(getCreateCurrenciesTableStatement());
            }
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {

        }
    }
}
