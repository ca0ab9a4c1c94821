/*
 * Stores and reads model objects of one type in a local database table, with subclasses supplying
 * the table name, columns, server-key column and the two mappings between a cursor row and an
 * object. Every database call goes through getDbManager, which looks up a DatabaseManager by the
 * handle saved in init, so init must run before any other call. Rows are found either by the local
 * integer primary key or by a long value in the server-key column. Maps and arrays are flattened
 * into '~'-separated strings for storage and split back by the cursor helpers, so values
 * containing '~' do not survive a round trip.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.utils.DatabaseManager;
import com.meldelix.toybox.utils.DateUtils;
import com.meldelix.wfframework.datamodel.WFModelObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class WFDatabaseDataHome<T extends WFModelObject> implements WFDataHome<T> {

    private static final String LOG_TAG = WFDatabaseDataHome.class.getSimpleName();

    //
    // METHODS
    //

    // Map to string & vice versa
    protected String dateToString(Date date) {
        return DateUtils.dateToISO8601(date);
    }

    protected String safeString(String str) {
        return (str != null ? str.replaceAll("[']", "\\\'") : null);
    }

    protected Map<String, String> stringToMap(String string) {
        Map<String, String> retValue;
        if (string == null || string.length() == 0) {
            retValue = null;
        } else {
            // Even positions are keys and odd positions are values, and a trailing key with no
            // value is dropped. For example "a~1~b" gives {a=1}. String.split also discards
            // trailing empty strings, so "a~" yields an empty map rather than {a=""}.
            String[] components = string.split("~");
            retValue = new HashMap<String, String>();
            int i = 0;

            while (i < components.length) {
                // Skips the last component when the count is odd, so components[i + 1] is never
                // read past the end.
                if (components.length > i + 1) {

                    StringBuffer key = new StringBuffer(components[i]);
                    StringBuffer value = new StringBuffer(components[i + 1]);

                    retValue.put(key.toString(), value.toString());
                }

                i += 2;
            }
        }

        return retValue;
    }

    protected String mapToString(Map<String, String> map) {
        String retValue;
        // A null or empty map is stored as null, and stringToMap turns null back into null, not
        // into an empty map.
        if (map == null || map.size() == 0) {
            retValue = null;
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            Set<Map.Entry<String, String>> entries = map.entrySet();

            for (Map.Entry<String, String> entry : entries) {
                if (!first) {
                    sb.append("~");
                }

                // Entries are written as key~value pairs in the map's iteration order, so {a=1,
                // b=2} becomes "a~1~b~2", which is the layout stringToMap expects.
                sb.append(entry.getKey()).append("~");
                sb.append(entry.getValue());

                first = false;
            }

            retValue = sb.toString();
        }

        return retValue;
    }

    protected String arrayToString(String[] array) {
        String retValue;
        if (array == null || array.length == 0) {
            retValue = null;
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            for (String element : array) {
                if (!first) {
                    sb.append("~");
                }
                // A null element is appended as the text "null".
                sb.append(element);
                first = false;
            }

            retValue = sb.toString();
        }

        return retValue;
    }

    protected String arrayToString(int[] array) {
        String retValue;
        if (array == null || array.length == 0) {
            retValue = null;
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            for (int i : array) {
                if (!first) {
                    sb.append("~");
                }
                // For example [3, 5] becomes "3~5", which getIntArray parses back into the same
                // ints.
                sb.append(i);
                first = false;
            }

            retValue = sb.toString();
        }

        return retValue;
    }

    // Cursor methods
    protected String getString(Cursor c, String columnName) {
        // The column is looked up by name on every call; getColumnIndex returns -1 if the cursor
        // has no such column.
        int col = c.getColumnIndex(columnName);
        return c.getString(col);
    }

    protected int getInt(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        return c.getInt(col);
    }

    protected int[] getIntArray(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        String result = c.getString(col);
        // A null column value gives a zero-length array instead of null.
        String[] strings = (result == null ? new String[0] : result.split("~"));
        int[] ints = new int[strings.length];

        for (int i = 0; i < strings.length; i++) {
            try {
                // A part that does not parse becomes 0, so "3~x" gives [3, 0].
                ints[i] = Integer.valueOf(strings[i]).intValue();
            } catch (NumberFormatException nfe) {
                ints[i] = 0;
            }
        }

        return ints;
    }

    protected String[] getStringArray(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);

        String result = c.getString(col);
        return (result == null ? new String[0] : result.split("~"));
    }

    protected Date getDate(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        String dateStr = c.getString(col);

        return DateUtils.dateFromISO8601(dateStr);
    }

    protected long getLong(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        return c.getLong(col);
    }

    protected double getDouble(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        return c.getDouble(col);
    }

    protected boolean getBool(Cursor c, String columnName) {
        int col = c.getColumnIndex(columnName);
        // Any non-zero stored value reads as true.
        return (c.getInt(col) == 0 ? false : true);
    }

    /**
     * The cursor must already sit on its first row. Callers check moveToFirst before calling, and
     * the do-while reads the current row before advancing.
     */
    protected List<T> loadListFromCursor(Cursor c) {
        List<T> retList = new ArrayList<T>(c.getCount());
        do {
            retList.add(loadFromCursor(c));
        } while (c.moveToNext());

        return retList;
    }

    protected Cursor getCursor() {
        return getDbManager().getAllRows(getTableName(), getColumns());
    }

    protected Cursor getCursor(int primaryKey) {
        return getDbManager().getRowByPrimaryKey(getTableName(), getColumns(), primaryKey);
    }

    protected Cursor getCursor(long serverKey) {
        return getDbManager().getRowByKey(getTableName(), getColumns(), getServerKeyColumnName(), serverKey);
    }

    protected Cursor getCursor(Set<Long> serverKeys) {
        // The set is copied into a list because the manager's multi-key lookup takes a List.
        List<Long> keyList = new ArrayList<Long>(serverKeys);
        return getDbManager().getRowsByKeys(getTableName(), getColumns(), getServerKeyColumnName(), keyList);
    }

    protected abstract T loadFromCursor(Cursor c);

    protected abstract ContentValues getContentValues(T modelObject);

    public void init(Context context, String databaseHandle) {
        // Saves the handle that getDbManager uses to reach the database.
        mDatabaseHandle = databaseHandle;
    }

    // does nothing by default - can override if nec.
    public void onDatabaseOpen() {}

    public void upgradeTable(int currentVersion, int newVersion) {}

    public void create(T modelObject) {
        ContentValues values = getContentValues(modelObject);
        // The key returned by the insert is written back onto the object, so the caller's instance
        // learns its local primary key.
        int pk = getDbManager().insertRow(getTableName(), values);
        modelObject.setPrimaryKey(pk);
    }

    public int getPrimaryKey(long serverKey) {
        return getDbManager().getPrimaryKey(getTableName(), getServerKeyColumnName(), serverKey);
    }

    public T get(int primaryKey) {
        T retObject;
        Cursor cursor = getCursor(primaryKey);
        // No matching row gives null. The cursor is closed on both branches, and only after
        // loadFromCursor has read it.
        if (!cursor.moveToFirst()) {
            cursor.close();
            retObject = null;
        } else {
            retObject = loadFromCursor(cursor);
            cursor.close();
        }

        return retObject;
    }

    public T get(long serverKey) {
        T retObject;
        Cursor cursor = getCursor(serverKey);
        // Same flow as the primary-key lookup, but it matches on the server-key column.
        if (!cursor.moveToFirst()) {
            cursor.close();
            retObject = null;
        } else {
            retObject = loadFromCursor(cursor);
            cursor.close();
        }

        return retObject;
    }

    public List<T> find(Set<Long> serverKeys) {
        List<T> retList;
        Cursor cursor = getCursor(serverKeys);
        // An empty result gives a new empty list rather than null, so callers can iterate without
        // a null check.
        if (!cursor.moveToFirst()) {
            cursor.close();
            retList = new ArrayList<T>();
        } else {
            retList = loadListFromCursor(cursor);
            cursor.close();
        }

        return retList;
    }

    public List<T> find() {
        List<T> retList;
        Cursor cursor = getCursor();
        // Reads every row of the table into memory at once.
        if (!cursor.moveToFirst()) {
            cursor.close();
            retList = new ArrayList<T>();
        } else {
            retList = loadListFromCursor(cursor);
            cursor.close();
        }

        return retList;
    }

    // DELETE

    public void delete(int primaryKey) {
        // Removes by local primary key. The overload below matches the server-key column instead.
        getDbManager().removeRow(getTableName(), primaryKey);
    }

    public void delete(long serverKey) {
        getDbManager().removeRowByKey(getTableName(), getServerKeyColumnName(), serverKey);
    }

    public void deleteAll() {

        // Removes every row but keeps the table, unlike dropTable.
        getDbManager().removeAll(getTableName());
    }

    // db schema updates
    public void dropTable() {
        getDbManager().dropTable(getTableName());
    }

    // DEBUG

    // useful method to debug tables
    public void printAll() {
        // Loads the whole table through find() and logs a separator line before each object's
        // toString.
        List<T> objs = find();
        for (T obj : objs) {
            Log.i(LOG_TAG, "================================================\n");
            Log.i(LOG_TAG, obj.toString());
        }
    }

    //
    // METHODS THAT SHOULD BE IMPLEMENTED BY SUBCLASSES
    //

    abstract protected String getTableName();
    abstract protected String[] getColumns();
    abstract protected String getServerKeyColumnName();

    //
    // GETTERS AND SETTERS
    //

    protected DatabaseManager getDbManager() {
        // The manager is looked up by handle on every call and no instance is kept. Before init
        // the handle is still null.
        return DatabaseManager.getInstance(mDatabaseHandle);
    }

    //
    // FIELDS
    //

    private String mDatabaseHandle;

    /**
     * Builds a parameterised UPDATE in which map keys are column names placed directly into the
     * SQL and map values are bound to placeholders. For example {name=Bob} with server key 7 on
     * table t gives "UPDATE t SET name = ? WHERE sk = ? " with arguments ["Bob", "7"], where sk
     * stands for the server-key column.
     */
    protected void doUpdate(Map<String, String> map, long serverKey) {
        // An empty map returns early, because with no columns the statement would read "SET
        // WHERE" and be invalid.
        if (map.size() == 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(getTableName());
        sql.append(" SET ");
        boolean first = true;
        List<String> arguments = new ArrayList<String>();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!first) {
                sql.append(",");
            }

            sql.append(entry.getKey()).append(" = ?");
            first = false;

            arguments.add(entry.getValue());
        }

        sql.append(" WHERE ").append(getServerKeyColumnName());
        sql.append(" = ? ");
        // The server key is added last so the arguments line up with the placeholder order, with
        // the SET values first and the WHERE key at the end.
        arguments.add(String.valueOf(serverKey));

        getDbManager().executeSqlStatement(sql.toString(), arguments.toArray(new String[arguments.size()]));
    }
}
