/*
 * Maps Request entities to rows of the REQUEST table for greenDAO. Properties lists the six
 * columns in order, createTable and dropTable manage the schema, and the overrides bind an entity
 * into a statement or rebuild one from a cursor row. Column order in Properties, the CREATE
 * statement, the 1-based bind indexes and the 0-based cursor offsets must all agree. The id is the
 * row key, and after an insert the new row id is written back into the entity.
 */
package com.meldelix.core.net.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table REQUEST.
 */
public class RequestDao extends AbstractDao<Request, Long> {

    public static final String TABLENAME = "REQUEST";

    /**
     * Properties of entity Request.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 are the cursor positions used by readEntity. Only Id is the primary key,
         * stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
        public final static Property Data = new Property(2, byte[].class, "data", false, "DATA");
        public final static Property Priority = new Property(3, int.class, "priority", false, "PRIORITY");
        public final static Property WifiOnly = new Property(4, boolean.class, "wifiOnly", false, "WIFI_ONLY");
        public final static Property Created = new Property(5, long.class, "created", false, "CREATED");
    };


    public RequestDao(DaoConfig config) {
        super(config);
    }
    
    public RequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'REQUEST' (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'REQUEST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CLIENT_ID' TEXT NOT NULL ," + // 1: clientId
                "'DATA' BLOB NOT NULL ," + // 2: data
                "'PRIORITY' INTEGER NOT NULL ," + // 3: priority
                "'WIFI_ONLY' INTEGER NOT NULL ," + // 4: wifiOnly
                "'CREATED' INTEGER NOT NULL );"); // 5: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REQUEST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Request entity) {
        // Bindings are cleared first because the statement may be reused. A null id therefore
        // stays unbound as NULL, and SQLite assigns the INTEGER PRIMARY KEY itself.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each bind index is the column ordinal plus one. CLIENT_ID and DATA are NOT NULL columns,
        // so clientId and data must be set before insert.
        stmt.bindString(2, entity.getClientId());
        stmt.bindBlob(3, entity.getData());
        stmt.bindLong(4, entity.getPriority());
        // The boolean is stored as 1 or 0 in an INTEGER column, and readEntity turns any non-zero
        // value back into true.
        stmt.bindLong(5, entity.getWifiOnly() ? 1L: 0L);
        stmt.bindLong(6, entity.getCreated());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Request readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so with offset 2 the
        // PRIORITY value is read from column 5.
        Request entity = new Request( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // clientId
            cursor.getBlob(offset + 2), // data
            cursor.getInt(offset + 3), // priority
            cursor.getShort(offset + 4) != 0, // wifiOnly
            cursor.getLong(offset + 5) // created
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Request entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClientId(cursor.getString(offset + 1));
        entity.setData(cursor.getBlob(offset + 2));
        entity.setPriority(cursor.getInt(offset + 3));
        entity.setWifiOnly(cursor.getShort(offset + 4) != 0);
        entity.setCreated(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Request entity, long rowId) {
        // rowId is the key SQLite gave the new row. Storing it in the entity lets the same object
        // be updated or deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Request entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to write changes to existing rows through update
        // calls.
        return true;
    }

}
