/*
 * Base for the local stores: a subclass sets mDatabaseHelper, then openDatabase obtains a writable
 * database that the subclass queries until closeDatabase releases it.
 */
package com.meldelix.sdk.economy.localstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DataHome {



    protected SQLiteOpenHelper mDatabaseHelper = null;
    protected SQLiteDatabase mDatabase = null;

    public void openDatabase() {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public boolean isOpen() {
        return mDatabase != null;
    }

    public void closeDatabase() {
        if(mDatabase != null) {
            mDatabase.close();
            // Cleared so isOpen reports false afterwards.
            mDatabase = null;
        }
        if(mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }

    /**
     * Looks the table up in sqlite_master first, so an absent table is skipped instead of making
     * DROP TABLE fail.
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {

        String[] columns = {"name"};
        Cursor results = db.query("sqlite_master", columns, "type='table' AND name=?", new String[]{tableName}, null, null, null);

        try {
            if (results.getCount() > 0)
            {
                db.execSQL("DROP TABLE " + tableName);
            }
        } finally {
            results.close();
        }
    }
}
