package com.meldelix.toybox.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class behaves like a broker between the native android <code>SQLiteDatabase</code> class and its
 * developer. It has the following advantages:
 *
 * - To facilitate building queries (the tool takes care of the <b>" = "<b> for example).
 * - Some methods return common results, like for example, a PrimaryKey.
 * - Takes care of handling exceptions.
 *
 * The <code>DatabaseManager</code> class supports multiple database handles. The database methods are all
 * synchronized on the manager object.
 */
public class DatabaseManager {

    // Data Types Supported By The Database.
    public static final int DTInt = 1;
    public static final int DTBool = 2;
    public static final int DTDouble = 3;
    public static final int DTDate = 4;
    public static final int DTString = 5;
    public static final int DTData = 6;
    public static final int DTLong = 7;

    // Private Class helper that manages database opening and creation.
    private DatabaseOpenHelper mDatabaseOpenHelper;

    // The name of the Database we're working with.
    private String mDatabaseName = null;

    // The database version.
    private int mDatabaseVersion = 0;

    // Low level interface to the database.
    private SQLiteDatabase mDatabase = null;

    // Application Context used to locate the database file and the files directory.
    private final Context mContext;

    // Flag that enables the different transaction methods.
    private boolean mTransactionsEnabled = true;

    // Flag that enables debug traces.
    private boolean mDebugEnabled;

    // Database Managers by handle.
    private static Map<String, DatabaseManager> _managers = new HashMap<String, DatabaseManager>();

    /**
     * Retrieves a database manager associated to the given handle, or null if
     * one hasn't been created yet.
     *
     * @param handle the handle to retrieve a DatabaseManager for
     * @return the manager if one is available
     */
    public static synchronized DatabaseManager getInstance(String handle) {
        // A null handle throws instead of returning null, so callers can tell "never initialized"
        // apart from "not set up".
        if (handle == null) {
            throw new IllegalStateException("Invalid database handle - was the AppModel initialized?");
        }
        return _managers.get(handle);
    }

    /**
     * Creates a database manager for a given handle, with the given database information.
     *
     * @param handle the handle to retrieve a DatabaseManager for
     * @param context a Context for the manger to use, usually the application context
     * @param databaseName the name of the database
     * @param databaseVersion the version of the database
     * @param listener the listener for events that occur in the manager
     * @return a DatabaseManager
     */
    public static synchronized DatabaseManager initializeDatabaseManager(
            String handle, Context context, String databaseName, int databaseVersion, DatabaseManagerInitializer listener) {

        // Each handle can be initialized only once, even after closeDatabase, because the map is
        // never cleared.
        if (_managers.containsKey(handle)) {
            throw new IllegalArgumentException("Attempt to initialize a database that has already been initialized");
        }

        DatabaseManager manager = new DatabaseManager(context, databaseName, databaseVersion);
        // The manager is registered before its helper exists, so getInstance can return a manager
        // that is not yet initialized if initialize throws.
        _managers.put(handle, manager);
        // This only creates the open helper. No file is opened until openDatabase is called.
        manager.initialize(context, listener);

        return manager;
    }

    /**
     * Creates the DatabaseManager.
     *
     * @param context        The Application context.
     * @param databaseName   The name of the Database to operate on.
     * @param databaseVersion The version of the database
     */
    private DatabaseManager(Context context, String databaseName, int databaseVersion) {
        // Only the application context is kept, so the manager never holds on to an Activity.
        mContext = context.getApplicationContext();
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mDebugEnabled = false;
    }

    /**
     * Initializes the database manager.
     *
     * @param context the Context to read from
     * @param listener the DatabaseManagerInitializer used to create, open, and upgrade the database
     */
    public void initialize(Context context, DatabaseManagerInitializer listener) {
        mDatabaseOpenHelper = new DatabaseOpenHelper(context, mDatabaseName, mDatabaseVersion, this, listener);
    }

    /**
     * Sets the database this manager will use
     *
     * @param db the SQLiteDatabase to use
     */
    private void setDatabase(SQLiteDatabase db) {
        synchronized (this) {
            mDatabase = db;
        }
    }

    /**
     * Accepts a query that retrieves a number of primary keys from the database, and returns all found keys.
     *
     * @param selectionCommand the select command
     * @param selectionArgs arguments for the select ? placeholders
     * @return the found primary keys
     */
    private List<Integer> getAllPrimaryKeys(String selectionCommand, String[] selectionArgs) {
        synchronized (this) {
            // Allocate collection.
            ArrayList<Integer> keys = new ArrayList<Integer>();

            // Initialize the cursor.
            Cursor cursor = null;

            // Execute.
            try {
                // Retrieve the cursor.
                cursor = mDatabase.rawQuery(selectionCommand, selectionArgs);

                // Check if we found any items.
                if ((cursor != null) && (cursor.getCount() > 0)) {

                    // Iterate every primary key.
                    while(cursor.moveToNext()) {
                        // Only the first column is read, as an int, so the query must select the
                        // key column first. A long key beyond the int range will not fit.
                        int number = cursor.getInt(0);
                        keys.add(number);
                    }
                }
            } catch (Exception e) {
                String errString = "getAllPrimaryKeys exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                // Failures are always recorded with the Toybox log manager. The Android log is
                // written only when debug tracing is on.
                Toybox.getLogManager().add(errString);
                // A failed query is turned into an IllegalArgumentException carrying the SQL, so
                // callers never receive a partially filled key list.
                throw new IllegalArgumentException("Could not create cursor for sql: " + selectionCommand, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return keys;
        }
    }

    /**
     * Retrieves a list of keys for the given table.
     *
     * @param table the table to get primary keys for
     * @return The list of primary keys.
     */
    public List<Integer> getPrimaryKeys(String table) {
        // The table must have a column named pk, which is what createTable defines.
        return getAllPrimaryKeys("SELECT pk FROM " + table, null);
    }

    /**
     * Retrieves the primary key of the first row matching the given key from the given table.
     *
     * @param table        The table to retrieve the primary key from.
     * @param keyColumn The name of the key column.
     * @param key The value of the key column to limit the search.
     * @return The primary key, or -1 if none was found.
     */
    public int getPrimaryKey(String table, String keyColumn, long key) {
        synchronized (this) {
            // Trace the Operation.
            if (mDebugEnabled) {
                Log.i(mDatabaseName, "getPrimaryKey: " + table + " key: " + key);
            }

            // Initialize the command.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append("SELECT pk FROM " + table);
            // The key is a long and is appended as a literal, so no bind arguments are needed.
            // keyColumn and table are inserted into the SQL text exactly as given.
            sqlCommand.append(" WHERE ").append(keyColumn).append(" = ").append(key);

            // Initialize the cursor.
            Cursor cursor = null;
            try {
                // Retrieve the cursor.
                cursor = mDatabase.rawQuery(sqlCommand.toString(), null);

                // Check if we found any items.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    // When several rows match, only the first one the cursor returns is used.
                    // Without ORDER BY, that order is not defined.
                    cursor.moveToNext();
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                // A query error is logged and reported as -1, the same value as "not found", so
                // callers cannot tell the two cases apart.
                String errString = "getPrimaryKeys exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Return.
            return -1;
        }
    }

    /**
     * Executes a query on a table to retrieve a number of keys, given a SQL statement and arguments.
     *
     * @param table the table to retrieve the number of keys from
     * @param whereClause the WHERE clause to limit the search
     * @param bindArgs the bind arguments to the SQL statement
     * @return the list of primary keys matching the query
     */
    public List<Integer> getPrimaryKeys(String table, String whereClause, String[] bindArgs) {
        StringBuilder command = new StringBuilder("SELECT pk FROM ");
        // whereClause is inserted as written and may contain ? placeholders, which bindArgs fills
        // in order.
        command.append(table).append(" WHERE ").append(whereClause);
        return getAllPrimaryKeys(command.toString(), bindArgs);
    }

    /**
     * Inserts or updates a row into the database.
     *
     * @param table      The table to insert or update a row.
     * @param primaryKey The primary key of the row to update, or zero or a negative value if inserting.
     * @param values     Content values to store into the table fields.
     * @return A positive value if successful
     */
    public int insertOrUpdateRow(String table, int primaryKey, ContentValues values) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "insertOrUpdateRow: " + table + " primaryKey: " + primaryKey);
            }

            // Determine what operation to do: Insert, or update.
            if (primaryKey > 0) {
                // Update.
                if (updateRow(table, primaryKey, values) <= 0) {
                    // An update that matches no row returns 0, so this method reports -1 for it
                    // as well as for an error, since nothing was written.
                    return -1;
                }
            } else {
                // Insert.
                primaryKey = insertRow(table, values);
            }
            return primaryKey;
        }
    }

    /**
     * Updates a row in the database table specified.
     *
     * @param table The name of the table that we will update.
     * @param pk The primary key of the object that we want to update.
     * @param values The new values that will be updated.
     * @return The amount of rows affected, or -1 on error.
     */
    public int updateRow(String table, long pk, ContentValues values) {
        synchronized (this) {
            if (mDebugEnabled) {
                Log.i(mDatabaseName, "updateRow: " + table + " primaryKey: " + pk + " values: " + values);
            }
            try {
                // The transaction is opened, marked successful and ended inside the manager's
                // lock. The finally block always ends it, which rolls it back if commitTransaction
                // was not reached. With transactions disabled, all three calls do nothing.
                beginTransaction();
                // pk is a long appended as a literal, so table must contain a pk column.
                int updateCount = mDatabase.update(table, values, " pk = " + pk, null);
                commitTransaction();
                return updateCount;
            } catch (Exception e) {
                String errString = "updateRow exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                return -1;
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Inserts a row onto the table specified with the values received.
     *
     * @param table  The table that we will use to add the row.
     * @param values The values that will be added to the row.
     * @return A bigger than zero number if it was added successfully - else returns zero or error code.
     */
    public int insertRow(String table, ContentValues values) {
        synchronized (this) {
            if (mDebugEnabled) {
                Log.i(mDatabaseName, "insertRow: " + table + " values: " + values);
            }

            int pk = 0;
            try {
                beginTransaction();
                // The row id returned by SQLite is a long and is cast to int, so row ids above
                // Integer.MAX_VALUE wrap around.
                pk = (int) mDatabase.insertOrThrow(table, null, values);
                commitTransaction();
                return pk;
            } catch (Exception e) {
                String errString = "insertRow exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                // If insertOrThrow throws, pk is still 0, so failure is reported as 0.
                // insertOrThrow returns -1 only in cases where it does not throw.
                return pk;
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Removes all rows in the table.
     *
     * @param table the table to remove all rows from
     * @return true if the operation completes successfully
     */
    public boolean removeAll(String table) {
        synchronized (this) {
            boolean success = true;
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "removeRow: " + table);
            }

            // Build the SQL command to use to remove the object.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append("DELETE FROM ").append(table);

            // Execute.
            try {
                beginTransaction();
                // With no WHERE clause, every row is deleted, but the table and its schema stay in
                // place.
                mDatabase.execSQL(sqlCommand.toString());
                commitTransaction();
            } catch (Exception e) {
                String errString = "removeRow exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            } finally {
                endTransaction();
            }
            return success;
        }
    }

    /**
     * Removes a row in the table specified.
     *
     * @param table      The table that we will use to remove the row.
     * @param primaryKey The primary key of the actual row that we will remove.
     * @return true if the operation completes successfully
     */
    public boolean removeRow(String table, int primaryKey) {
        synchronized (this) {
            boolean success = true;
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "removeRow: " + table + " primaryKey: " + primaryKey);
            }

            // Build the SQL command to use to remove the object.
            StringBuilder sqlCommand = new StringBuilder();
            // This succeeds even when no row has the key. success only means the statement ran
            // without an exception.
            sqlCommand.append("DELETE FROM ").append(table).append(" WHERE pk=").append(primaryKey);

            // Execute.
            try {
                beginTransaction();
                mDatabase.execSQL(sqlCommand.toString());
                commitTransaction();
            } catch (Exception e) {
                String errString = "removeRow exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            } finally {
                endTransaction();
            }
            return success;
        }
    }

    /**
     * Removes a row in the table specified.
     *
     * @param table      The table that we will use to remove the row.
     * @param keyColumn  The name of the column that holds the number.
     * @param num The number of the actual row that we will remove.
     * @return true if the operation completes successfully
     */
    public boolean removeRowByKey(String table, String keyColumn, long num) {
        synchronized (this) {
            boolean success = true;
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "removeRow: " + table + " key: " + num);
            }

            // Build the SQL command to use to remove the object.
            StringBuilder sqlCommand = new StringBuilder();
            // This deletes every row whose keyColumn equals num, not just one.
            sqlCommand.append("DELETE FROM ").append(table).append(" WHERE ").append(keyColumn).append(" = ").append(num);

            // Execute.
            try {
                beginTransaction();
                mDatabase.execSQL(sqlCommand.toString());
                commitTransaction();
            } catch (Exception e) {
                String errString = "removeRow exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            } finally {
                endTransaction();
            }
            return success;
        }
    }

    /**
     * Retrieves a row using the column name and the pk.
     *
     * @param table      The table that we will use to search for the primary key.
     * @param columnList The list of columns to extract from the database.
     * @param primaryKey The primary key of the row that we will extract.
     * @return A cursor that holds the one row.
     */
    public Cursor getRowByPrimaryKey(String table, String[] columnList, int primaryKey) {
        return getRowByKey(table, columnList, "pk", primaryKey);
    }

    /**
     * Builds a <code>SELECT</code> statement.
     *
     * @param table the table to select from
     * @param columnList the columns to retrieve
     * @return the SELECT statement
     */
    public String buildSelectStatement(String table, String[] columnList) {
        StringBuilder sqlCommand = new StringBuilder();
        sqlCommand.append("SELECT ");
        boolean first = true;
        // The columns are joined with ", ". For example, {"pk","name"} on table t gives "SELECT
        // pk, name FROM t". An empty array gives "SELECT  FROM t", which SQLite rejects.
        for (String columnName : columnList) {
            if (first) {
                first = false;
                sqlCommand.append(columnName);
            } else {
                sqlCommand.append(", ").append(columnName);
            }
        }
        sqlCommand.append(" FROM ").append(table);
        return sqlCommand.toString();
    }

    /**
     * Retrieves a row using the column name and num key value.
     *
     * @param table      The table that we will use to search for the primary key.
     * @param columnList The list of columns to extract from the database.
     * @param keyColumn  The name of the column that holds the number.
     * @param num The key value of the row that we will retrieve.
     * @return A cursor that holds the one row.
     */
    public Cursor getRowByKey(String table, String[] columnList, String keyColumn, long num) {
        return getRowByKey(table, columnList, keyColumn, num, null);
    }

    /**
     * Retrieves a row using the column name and num key value.
     *
     * @param table      The table that we will use to search for the primary key.
     * @param columnList The list of columns to extract from the database.
     * @param keyColumn  The name of the column that holds the number.
     * @param num        The key value of the row that we will retrieve.
     * @param orderBy    The sorting criteria for the query, uses SQL ORDER BY syntax. If null, no sorting is used.
     * @return A cursor that holds the one row.
     */
    public Cursor getRowByKey(String table, String[] columnList, String keyColumn, long num, String orderBy) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "getRowByKey: " + table + " key: " + num);
            }

            // Build the command statement.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append(buildSelectStatement(table, columnList));
            // The key is passed as a bind argument, so num is compared as text converted by
            // SQLite's column affinity. The key column name and table are inserted into the SQL
            // text as given.
            sqlCommand.append(" WHERE ").append(keyColumn).append("=?");

            // Check if we need to order the query.
            if (orderBy != null) {
                // orderBy is appended as raw SQL, for example "name DESC".
                sqlCommand.append(" ORDER BY ").append(orderBy);
            }

            // Retrieve the cursor.
            try {
                // The caller owns the returned cursor and must close it. The manager lock is held
                // only while the cursor is created, not while it is read.
                return mDatabase.rawQuery(sqlCommand.toString(), new String[]{String.valueOf(num)});
            } catch (Exception e) {
                String errString = "getRowByKey exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                throw new IllegalArgumentException("Could not create cursor for sql: " + table + " - " + orderBy, e);
            }
        }
    }

    /**
     * Retrieves all rows with the given number keys.
     *
     * @param table      The table that we will use to search for the primary keys.
     * @param columnList The list of columns to extract from the database.
     * @param keyColumn  The name of the column that holds the number.
     * @param keys       The list of values to use to extract rows from.
     * @return A cursor that holds the rows.
     */
    public Cursor getRowsByKeys(String table, String[] columnList, String keyColumn, List<Long> keys) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "getRowsByKeys: " + table + " key: " + keys);
            }

            // Build the command statement.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append(buildSelectStatement(table, columnList));
            sqlCommand.append(" WHERE ").append(keyColumn).append(" IN (");

            // Output the list of values.
            boolean first = true;
            // Each key is written as a literal. For example, [3,7] gives "IN (3,7)". An empty list
            // gives "IN ()", and a null element is written as the word null, which matches
            // nothing.
            for (Long key : keys) {
                if (!first) {
                    sqlCommand.append(",");
                }
                sqlCommand.append(key);
                first = false;
            }
            sqlCommand.append(")");

            // Retrieve the cursor.
            try {
                // The caller must close the returned cursor.
                return mDatabase.rawQuery(sqlCommand.toString(), null);

            } catch (Exception e) {
                String errString = "getRowsByKeys exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                throw new IllegalArgumentException("Could not create cursor for sql: " + table + " - " + keyColumn, e);
            }
        }
    }

    /**
     * Returns the operation result from all rows in the table.
     *
     * @param table The table that we will use to query all rows.
     * @param columnList The array of columns that we will pull from the table.
     * @return A cursor that holds the object list with all the columns that we requested in the columnList parameter.
     */
    public Cursor getAllRows(String table, String[] columnList) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "getAllRows: " + table);
            }

            // Build the SELECT command.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append("SELECT ");
            boolean first = true;
            // This builds the same column list as buildSelectStatement, so an empty columnList
            // fails here in the same way.
            for (String columnName : columnList) {
                if (first) {
                    first = false;
                    sqlCommand.append(columnName);
                } else {
                    sqlCommand.append(", ").append(columnName);
                }
            }
            sqlCommand.append(" FROM ").append(table);

            // Retrieve the results.
            try {
                return mDatabase.rawQuery(sqlCommand.toString(), null);
            } catch (Exception e) {
                String errString = "getAllRows exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                throw new IllegalArgumentException("Could not create cursor for sql: " + table + " - " + Arrays.toString(columnList), e);
            }
        }
    }

    /**
     * Creates an index in the table passed based in the attribute.
     * Uses a default naming scheme for the index.
     *
     * @param attribute  The attribute to index.
     * @param table      The table that we are going to index.
     * @return A true if success.
     */
    public boolean addIndexToColumn(String attribute, String table) {
        synchronized (this) {
            // Build the SQL statement to execute.
            StringBuilder sqlStatement = new StringBuilder();
            // The index name is the attribute, then the table, then "Index". For example,
            // attribute score on table users gives scoreusersIndex. Creating it a second time
            // throws, and that is reported as false.
            sqlStatement.append("CREATE INDEX ")
                        .append(attribute)
                        .append(table)
                        .append("Index")
                        .append(" ON ")
                        .append(table)
                        .append(" (")
                        .append(attribute)
                        .append(")");

            // Execute the statement.
            if (mDebugEnabled) {
                Log.i(mDatabaseName, "addIndexToColumn " + sqlStatement);
            }
            boolean success = true;
            try {
                mDatabase.execSQL(sqlStatement.toString());
            } catch (Exception e) {
                String errString = "addIndexToColumn exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * Creates an index over two columns in the table passed.
     *
     * @param columnA The first column to index.
     * @param columnB The second column to index.
     * @param table     The table that we are going to index.
     * @param unique if the index should be unique 
     * @return true if the operation completes successfully
     */
    public boolean addIndexToColumn(String columnA, String columnB, String table, boolean unique) {
        synchronized (this) {
            // Build the SQL statement to execute.
            StringBuilder sqlStatement = new StringBuilder();
            // When unique is false the statement begins "CREATE  INDEX" with two spaces, which
            // SQLite accepts. The name is columnA, columnB, table and "Index" joined together.
            sqlStatement.append("CREATE ")
                        .append(unique ? "UNIQUE" : "")
                        .append(" INDEX ")
                        .append(columnA)
                        .append(columnB)
                        .append(table)
                        .append("Index")
                        .append(" ON ")
                        .append(table)
                        .append(" (")
                        .append(columnA)
                        .append(",")
                        .append(columnB)
                        .append(")");

            // Execute the statement.
            if (mDebugEnabled) {
                Log.i(mDatabaseName, "addUniqueIndexToColumn " + sqlStatement);
            }
            boolean success = true;
            try {
                mDatabase.execSQL(sqlStatement.toString());
            } catch (Exception e) {
                String errString = "addUniqueIndexToColumn exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * Adds a column to the table specified.
     *
     * @param columnName      The name of the column to add.
     * @param table           The table that we will use to add the column.
     * @param type            The type of the column that will be created.
     * @param withIndex       If the column will have a index or not.
     * @param defaultOverride Override the default value. Set this to null if no override is required.
     * @return True If the insert statement was successful.
     */
    public boolean addColumn(String columnName, String table, int type, boolean withIndex, String defaultOverride) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "addColumn columnName: " + columnName + " tableName: " + table + " type: " +
                        type + " withIndex: " + withIndex + ((defaultOverride != null) ? " default: " + defaultOverride : ""));
            }

            // Detect the type of the column.
            String dataType;
            // Several logical types share one storage class: int, bool and long all become
            // NUMERIC, and date and string both become TEXT. Any other code throws before any SQL
            // is run.
            switch (type) {
                case DTInt:     //Intentional fallthrough
                case DTBool:    //Intentional fallthrough
                case DTLong:
                    dataType = "NUMERIC";
                    break;
                case DTDouble:
                    dataType = "REAL";
                    break;
                case DTDate:    //Intentional fallthrough
                case DTString:
                    dataType = "TEXT";
                    break;
                case DTData:
                    dataType = "BLOB";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported database type: " + type);
            }

            // Build the statement for executing.
            boolean success = true;
            try {
                StringBuilder sqlStatement = new StringBuilder();
                sqlStatement.append("ALTER TABLE ")
                            .append(table)
                            .append(" ADD ")
                            .append(columnName)
                            .append(" ")
                            .append(dataType);

                // Check if we are overriding the default value.
                if (defaultOverride != null) {
                    // defaultOverride is added as raw SQL, so a text default must include its own
                    // quotes, for example "'none'".
                    sqlStatement.append(" DEFAULT " + defaultOverride);
                }

                // Exec the command in the database.
                mDatabase.execSQL(sqlStatement.toString());
            } catch (Exception e) {
                String errString = "addColumn exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }

            // Verify if we have the index option active.
            if (withIndex && success) {
                // The index is built only if the column was added, so a failed add never leaves
                // behind an index attempt.
                success = addIndexToColumn(columnName, table);
            }
            return success;
        }
    }

    /**
     * Drops the column specified.
     *
     * @param columnName The name of the column to drop.
     * @param tableName  The table where the column will be dropped.
     * @return True if the operation completes successfully
     */
    public boolean dropColumn(String columnName, String tableName) {
        synchronized (this) {
            // Declare good values.
            boolean success = true;
            try {
                // Build the statement.
                StringBuilder sqlStatement = new StringBuilder();
                // The column is dropped with ALTER TABLE ... DROP. If the SQLite build on the
                // device does not support this, the exception is caught and reported as false.
                sqlStatement.append("ALTER TABLE ")
                        .append(tableName)
                        .append(" DROP ")
                        .append(columnName);

                // Execute the statement.
                mDatabase.execSQL(sqlStatement.toString());
            } catch (Exception e) {
                String errString = "dropColumn exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * Adds a column to the table specified.
     *
     * @param columnName The name of the column to add.
     * @param table      The table that we will use to add the column.
     * @param type       The type of the column that will be created.
     * @param withIndex  If the column will have a index or not.
     * @return True If the insert statement was successful.
     */
    public boolean addColumn(String columnName, String table, int type, boolean withIndex) {
        return addColumn(columnName, table, type, withIndex, null);
    }

    /**
     * Drops the table specified.
     *
     * @param table The table that we will delete.
     * @return True if the statement was executed correctly.
     */
    public boolean dropTable(String table) {
        synchronized (this) {
            // Declare good values.
            boolean success = true;
            try {
                // Build the statement.
                String sqlStatement = "DROP TABLE " + table;

                // Execute the statement.
                mDatabase.execSQL(sqlStatement);
            } catch (Exception e) {
                String errString = "dropTable exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * Creates a table with an auto-incrementing primary key column in the database.
     *
     * @param table The name of the table to create.
     * @return True if the statement was executed correctly.
     */
    public boolean createTable(String table) {
        synchronized (this) {
            // Declare good values.
            boolean success = true;
            try {
                // Build the statement.
                String sqlStatement = "CREATE TABLE " + table + "(pk INTEGER PRIMARY KEY AUTOINCREMENT)";

                // Execute the statement.
                mDatabase.execSQL(sqlStatement);
            } catch (Exception e) {
                String errString = "createTable exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * Executes a database statement provided as a String.
     *
     * @param sqlStatement The SQL command that we will execute.
     * @return A true if the statement was executed successfully.
     */
    public boolean executeSqlStatement(String sqlStatement) {
        return executeSqlStatement(sqlStatement, null);
    }

    /**
     * Executes a database statement provided as a String with binding parameters.
     *
     * @param sqlStatement The SQL command that we will execute.
     * @param bindArgs     The arguments that will be bound to the statement.
     * @return A true if the statement was executed successfully.
     */
    public boolean executeSqlStatement(String sqlStatement, String[] bindArgs) {
        synchronized (this) {
            // Declare good values.
            boolean success = true;
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "executeSqlStatement: " + sqlStatement);
            }

            try {
                beginTransaction();
                // A null bindArgs takes the single-argument execSQL, which is needed because the
                // two-argument form requires a bind array.
                if (bindArgs == null) {
                    mDatabase.execSQL(sqlStatement);
                } else {
                    mDatabase.execSQL(sqlStatement, bindArgs);
                }
                commitTransaction();
            } catch (Exception e) {
                String errString = "executeSqlStatement exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                success = false;
            } finally {
                endTransaction();
            }
            return success;
        }
    }

    /**
     * Returns a SQLite cursor that holds the operation result.
     *
     * @param sql The raw SQL statement to query the database.
     * @param bindArgs The arguments that will be bound to the query, or null if there are none.
     * @return A cursor that holds the query result.
     */
    public Cursor getCursor(String sql, String[] bindArgs) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "getCursor sql: " + sql);
            }

            // Run the SQL statement.
            try {
                if (bindArgs == null) {
                    // When there are no bind arguments an empty array is passed instead of null,
                    // so the query runs with no parameters bound.
                    return mDatabase.rawQuery(sql, new String[]{});
                } else {
                    return mDatabase.rawQuery(sql, bindArgs);
                }
            } catch (Exception e) {
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, "getCursor exception: " + e, e);
                }
                Toybox.getLogManager().add("getCursor exception: " + e);
                throw new IllegalArgumentException("Could not create cursor for sql: " + sql, e);
            }
        }
    }

    /**
     * Retrieves a cursor using the where clause specified in the method call.
     *
     * @param table      The table that we will query.
     * @param columnList The list of columns to retrieve.
     * @param whereClause The where clause to limit the search
     * @param bindArgs the bind arguments to the search clause
     * @return A cursor that holds all the rows from the Query.
     */
    public Cursor getCursorWithWhereClause(String table, String[] columnList, String whereClause, String[] bindArgs) {
        synchronized (this) {
            if (mDebugEnabled) {
                // Trace the Operation.
                Log.i(mDatabaseName, "getCursorWithWhereClause: " + table + " where: " + whereClause);
            }

            // Build the SELECT command.
            StringBuilder sqlCommand = new StringBuilder();
            sqlCommand.append("SELECT ");
            boolean first = true;
            for (String columnName : columnList) {
                if (first) {
                    first = false;
                    sqlCommand.append(columnName);
                } else {
                    sqlCommand.append(", ").append(columnName);
                }
            }
            sqlCommand.append(" FROM ").append(table).append(" WHERE ").append(whereClause);

            // Retrieve the cursor.
            try {
                // whereClause is inserted as written, so its ? placeholders must match bindArgs in
                // count.
                return mDatabase.rawQuery(sqlCommand.toString(), bindArgs);
            } catch (Exception e) {
                String errString = "getCursorWithWhereClause exception: " + e;
                if (mDebugEnabled) {
                    Log.e(mDatabaseName, errString);
                }
                Toybox.getLogManager().add(errString);
                throw new IllegalArgumentException("Could not create cursor for sql: " + table + " - " + whereClause, e);
            }
        }
    }

    /**
     * Begin a database transaction.
     */
    public void beginTransaction() {
        synchronized (this) {
            // With transactions disabled, or before any database is set, this does nothing, so
            // each statement commits on its own.
            if (mTransactionsEnabled && (mDatabase != null)) {
                mDatabase.beginTransaction();
            }
        }
    }

    /**
     * End transaction.
     *
     * @return A true if the transaction completed successfully.
     */
    public boolean endTransaction() {
        synchronized (this) {
            // Declare a good Exit status.
            boolean success = true;
            try {
                // Check for a clean close.
                if (mTransactionsEnabled && (mDatabase != null) && mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e) {
                String errString = "EndTransaction Exception: " + e;
                Log.e(mDatabaseName, errString);
                Toybox.getLogManager().add(errString);
                success = false;
            }
            return success;
        }
    }

    /**
     * set transaction as successful.
     */
    public void commitTransaction() {
        synchronized (this) {
            if (mTransactionsEnabled && (mDatabase != null)) {
                // This only marks the transaction. The changes are saved only when endTransaction
                // runs afterwards.
                mDatabase.setTransactionSuccessful();
            }
        }
    }

    /**
     * Opens the database used by this Database Manager.
     * <p>A new database object will only be opened if necessary (i.e. one not open right now).
     */
    public void openDatabase() {
        synchronized (this) {
            // If the current handle is still open, it is reused, so calling this repeatedly is
            // cheap.
            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    // If this throws, mDatabase may already have been set by onCreate or onUpgrade
                    // during the failed open, so it cannot be taken as a sign of success.
                    mDatabase = mDatabaseOpenHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    // Nothing here tries to open the database again. This branch only gathers
                    // file-system facts into the message of the rethrown SQLiteException, and the
                    // original exception is not attached as its cause.
                    File databaseFile = mContext.getDatabasePath(mDatabaseName);
                    if(databaseFile == null) {
                        throw new SQLiteException("Error opening database: We have no idea where to put the file.");
                    } else {
                        StringBuilder sqlExceptionMessage = new StringBuilder();
                        File referenceFile = mContext.getFilesDir();
                        if(referenceFile != null) {
                            if(!referenceFile.exists()) {
                                // The files directory is created if missing so that a usable-space
                                // figure can still be reported for the volume.
                                referenceFile.mkdir();
                            }

                            FileUtility fileUtility = FileUtility.getInstance();
                            long usableSpace = fileUtility.getUsableSpace(referenceFile);
                            sqlExceptionMessage.append("Available space: " + usableSpace + "\n");
                        } else {
                            sqlExceptionMessage.append("Reference file came back null, therefore we cannot output the available space");
                        }

                        File databaseDirectory = databaseFile.getParentFile();
                        if(databaseDirectory == null) {
                            sqlExceptionMessage.append("The database file has no parent.\n");
                        } else {
                            if(!databaseDirectory.exists()) {
                                sqlExceptionMessage.append("The database directory does not exist.\n");
                            }

                            if(!databaseDirectory.isDirectory()) {
                                sqlExceptionMessage.append("The database directory is not a directory.\n");
                            }

                            if(!databaseDirectory.canRead()) {
                                sqlExceptionMessage.append("The database directory cannot be read.\n");
                            }

                            if(!databaseDirectory.canWrite()) {
                                sqlExceptionMessage.append("The database directory cannot be written.\n");
                            }
                        }

                        if(!databaseFile.exists()) {
                            sqlExceptionMessage.append("The database file does not exist.\n");
                        }

                        if(!databaseFile.canRead()) {
                            sqlExceptionMessage.append("The database file cannot be read.\n");
                        }

                        if(!databaseFile.canWrite()) {
                            sqlExceptionMessage.append("The database file cannot be written.\n");
                        }

                        // The message is a list of every check that failed, one per line. It is
                        // empty only if none of the conditions fired and the files directory was
                        // present.
                        throw new SQLiteException(sqlExceptionMessage.toString());
                    }
                }
            }
        }
    }

    /**
     * Closes the current database.
     */
    public void closeDatabase() {
        synchronized (this) {
            if (null != mDatabase) {
                // After this, mDatabase is null, so any query or update method other than the
                // transaction helpers will throw or report failure until openDatabase is called
                // again.
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    /**
     * Returns the name of the database this manager uses
     *
     * @return the database name
     */
    public String getDatabaseName() {
        return mDatabaseName;
    }

    /**
     * Getter for mDatabaseVersion.
     *
     * @return mDatabaseVersion.
     */
    public int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    /**
     * Setter for mDebugEnabled.
     *
     * @param debugEnabled the mDebugEnabled to set
     */
    public void setDebugEnabled(boolean debugEnabled) {
        synchronized (this) {
            mDebugEnabled = debugEnabled;
        }
    }

    /**
     * Toggle transaction operations.
     *
     * @param transactionsEnabled true to enable transactions, false to disable
     */
    public void setTransactionsEnabled(boolean transactionsEnabled) {
        synchronized (this) {
            mTransactionsEnabled = transactionsEnabled;
        }
    }

    /**
     * Returns the <code>SQLiteDatabase</code> which this manager used to access the DB.
     *
     * @return the mDatabase.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        // This reads the field without taking the lock. It returns null before openDatabase or
        // after closeDatabase.
        return mDatabase;
    }

    @Override
    public String toString() {
        return "DatabaseManager for " + mDatabaseName + ":" + mDatabaseVersion;
    }

    /**
     * Helper to handle database opening, creation and upgrading.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        private DatabaseManager mDatabaseManager;
        private DatabaseManagerInitializer mInitializer;

        /**
         * DatabaseOpenHelper constructor.
         *
         * @param context    the Application context.
         * @param dbName     The name of the database.
         * @param dbVersion  the version of the db
         * @param dbManager  The DatabaseManager associated with this object.
         * @param initializer DatabaseManagerInitializer that will do DB operations
         */
        DatabaseOpenHelper(Context context, String dbName, int dbVersion, DatabaseManager dbManager, DatabaseManagerInitializer initializer) {
            super(context, dbName, null, dbVersion);
            mDatabaseManager = dbManager;
            mInitializer = initializer;
        }

        /**
         * Called when the database is created for the first time. This is where the creation of
         * tables and the initial population of the tables should happen.
         *
         * @param db The database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The open helper hands the database to the manager before calling the initializer, so
            // initializer code can use the manager's methods while getWritableDatabase is still
            // running, which is before openDatabase has assigned mDatabase itself.
            mDatabaseManager.setDatabase(db);
            mInitializer.onCreate();
        }

        /**
         * Called when the database needs to be upgraded. The implementation
         * should use this method to drop tables, add tables, or do anything else it
         * needs to upgrade to the new schema version.
         *
         * @param db         The database.
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Set before onUpgrade so upgrade steps such as addColumn or dropTable run against the
            // database being upgraded rather than against a null or stale handle.
            mDatabaseManager.setDatabase(db);
            mInitializer.onUpgrade(oldVersion, newVersion);
        }

        /**
         * Called when the database is opened
         *
         * @param db the SQLitedatabase
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // onOpen runs after onCreate or onUpgrade on every successful open, so the manager
            // always ends up holding the handle that getWritableDatabase returns.
            mDatabaseManager.setDatabase(db);
            mInitializer.onOpen();
        }
    }

    /**
     * Interface implemented by objects that want to handle database opening, creation and upgrading.
     */
    public interface DatabaseManagerInitializer {

        /**
         * Called when the database is created for the first time. This is where the creation of
         * tables and the initial population of the tables should happen.
         */
        void onCreate();

        /**
         * Called when the database needs to be upgraded. The implementation
         * should use this method to drop tables, add tables, or do anything else it
         * needs to upgrade to the new schema version.
         *
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        void onUpgrade(int oldVersion, int newVersion);

        /**
         * Called when the database is opened
         */
        void onOpen();
    }
}
