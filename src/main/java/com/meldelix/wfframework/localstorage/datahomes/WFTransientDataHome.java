/*
 * Keeps string key/value pairs in the "transientdata" table. get finds a row by key, and
 * insertOrUpdate builds on it: an existing row is changed through update, which writes by primary
 * key, while a missing key is inserted using the String-pair overload of getContentValues. remove
 * deletes by key, and getAll reads every row through the base class cursor.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.datamodel.WFTransientData;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;

public class WFTransientDataHome extends WFDatabaseDataHome<WFTransientData> {
    
    @Override
    public void createTable() {
        getDbManager().createTable("transientdata");
        getDbManager().addColumn("key", getTableName(), 5, true);
        getDbManager().addColumn("value", getTableName(), 5, false);
    }

    @Override
    protected WFTransientData loadFromCursor(Cursor cursor) {
        int pk = getInt(cursor, "pk");
        String transientKey = getString(cursor, "key");
        String transientValue = getString(cursor, "value");

        WFTransientData result = new WFTransientData(pk, transientKey, transientValue);
        return result;
    }

    @Override
    protected ContentValues getContentValues(WFTransientData pTransientData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", pTransientData.getKey());
        contentValues.put("value", pTransientData.getValue());
        return contentValues;
    }
    
    /**
     * This overload is used by insertOrUpdate when no WFTransientData object exists yet, and it
     * writes the same two columns as the object version.
     */
    protected ContentValues getContentValues(String pKey, String pValue) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", pKey);
        contentValues.put("value", pValue);
        return contentValues;
    }
    
    @Override
    protected String getTableName() {
        return "transientdata";
    }
    
    @Override
    protected String[] getColumns() {
        return WFLocalStorageConstants.COLUMNS_TRANSIENTDATA_ALL;
    }
    
    @Override
    protected String getServerKeyColumnName() {
        // This table has no server key column, so null is returned to the base class.
        return null;
    }
    
    @Override
    public void upgradeTable(int oldVersion, int newVersion) {
        super.upgradeTable(oldVersion, newVersion);
    }

    public WFTransientData get(String pKey) {
        StringBuilder sqlCommand = new StringBuilder();
        // Only the first row with this key is loaded; a null result means the key is absent.
        sqlCommand.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sqlCommand.append("key").append(" = ?");
        Cursor cursor = getDbManager().getCursor(sqlCommand.toString(), new String[] { pKey });
        WFTransientData result = null;
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            result = loadFromCursor(cursor);
            cursor.close();
        }
        return result;
    }
    
    /** Inserts a new row if the key doesn't exist or updates an existing row if the key already exists in our DB. */
    public boolean insertOrUpdate(String pKey, String pValue) {
        boolean result = true;
        // The existing row is looked up first so that an update can reuse its primary key; the
        // lookup and the write are separate database calls.
        WFTransientData localTransientData = get(pKey);
        if (localTransientData != null) {
            localTransientData.setValue(pValue);
            // The update path leaves result true because the value returned by updateRow is not
            // checked; only an insert that returns -1 makes the result false.
            update(localTransientData);
        } else {
            long insertId = getDbManager().insertRow(getTableName(), getContentValues(pKey, pValue));
            if (insertId == -1) {
                result = false;
            }
        }
        return result;
    }

    public void update(WFTransientData pTransientData) {
        // The row is chosen by primary key, so the object must come from a stored row, such as one
        // returned by get.
        getDbManager().updateRow(getTableName(), pTransientData.getPrimaryKey(), getContentValues(pTransientData));
    }
    
    public boolean remove(String pKey) {
        StringBuilder sqlCommand = new StringBuilder();
        sqlCommand.append("DELETE FROM ").append(getTableName()).append(" WHERE ");
        sqlCommand.append("key").append(" = ?");
        // The boolean from executeSqlStatement is passed back unchanged.
        return getDbManager().executeSqlStatement(sqlCommand.toString(), new String[] { pKey });
    }
    
    public ArrayList<WFTransientData> getAll() {
        ArrayList<WFTransientData> result = null;
        Cursor localCursor = getCursor();
        
        // An empty table returns null rather than an empty list; otherwise the list is sized to
        // the cursor's row count and filled in cursor order, and the cursor is closed on both
        // paths.
        if (localCursor.moveToFirst()) {
            result = new ArrayList<WFTransientData>(localCursor.getCount());
            do {
                result.add(loadFromCursor(localCursor));
            } while (localCursor.moveToNext());
            localCursor.close();
        } else {
            localCursor.close();
        }
        
        return result;
    }
}
