/*
 * Maps GameshowObject instances to rows of one table through the framework's database manager.
 * createTable builds the table and an index over game and user ids, and loadFromCursor and
 * getContentValues convert between rows and objects. get looks a row up by game id and player id,
 * while update rewrites the row found by the object's primary key.
 */
package com.meldelix.gswf.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.gswf.datamodel.GameshowObject;
import com.meldelix.gswf.localstorage.GameshowLocalStorageConstants;
import com.meldelix.wfframework.localstorage.datahomes.WFDatabaseDataHome;

public class GameshowDataHome extends WFDatabaseDataHome<GameshowObject> {

	public GameshowDataHome() {
	}

	@Override
	protected String getTableName() {
		return GameshowLocalStorageConstants.TABLE_EXAMPLE;
	}

	@Override
	protected String[] getColumns() {
		return GameshowLocalStorageConstants.COLUMNS_EXAMPLE_ALL;
	}

	@Override
	protected String getServerKeyColumnName() {
		return null;
	}

	@Override
	public void createTable() {
		final String table = GameshowLocalStorageConstants.TABLE_EXAMPLE;

		getDbManager().createTable( table );

		// now add the various columns we need to the table
		getDbManager().addColumn( GameshowLocalStorageConstants.COLUMN_EXAMPLE_GAME_ID, table, 7, false );
		getDbManager().addColumn( GameshowLocalStorageConstants.COLUMN_EXAMPLE_USER_ID, table, 7, false );
		getDbManager().addColumn( GameshowLocalStorageConstants.COLUMN_EXAMPLE_FOO, table, 1, false );
		getDbManager().addColumn( GameshowLocalStorageConstants.COLUMN_EXAMPLE_BAR, table, 1, false );

		// Add the index
		getDbManager().addIndexToColumn( GameshowLocalStorageConstants.COLUMN_EXAMPLE_GAME_ID, GameshowLocalStorageConstants.COLUMN_EXAMPLE_USER_ID, getTableName(), true );
	}

	@Override
	protected GameshowObject loadFromCursor(Cursor pCursor) {
		// Each value is fetched by passing its column name; the primary key is read as an int,
		// while the two ids are read as longs.
		final int pk = getInt( pCursor, GameshowLocalStorageConstants.COLUMN_EXAMPLE_PRIMARY_KEY);
		final long gameId = getLong(pCursor, GameshowLocalStorageConstants.COLUMN_EXAMPLE_GAME_ID);
		final long userId = getLong(pCursor, GameshowLocalStorageConstants.COLUMN_EXAMPLE_USER_ID);
		final int foo = getInt( pCursor, GameshowLocalStorageConstants.COLUMN_EXAMPLE_FOO);
		final int bar = getInt( pCursor, GameshowLocalStorageConstants.COLUMN_EXAMPLE_BAR);

		GameshowObject exampleObject = new GameshowObject(pk, gameId, userId, foo, bar);
		return exampleObject;
	}

	@Override
	protected ContentValues getContentValues(GameshowObject pExampleObject) {
		// The primary key is left out, so these values cover only the data columns, and update()
		// passes the key separately.
		ContentValues cv = new ContentValues();
		cv.put( GameshowLocalStorageConstants.COLUMN_EXAMPLE_GAME_ID, pExampleObject.getGameId());
		cv.put( GameshowLocalStorageConstants.COLUMN_EXAMPLE_USER_ID, pExampleObject.getUserId());
		cv.put( GameshowLocalStorageConstants.COLUMN_EXAMPLE_FOO, pExampleObject.getFoo());
		cv.put( GameshowLocalStorageConstants.COLUMN_EXAMPLE_BAR, pExampleObject.getBar());
		return cv;
	}


	/**
	 * Appends a WHERE clause on game_id and user_id to the framework's select statement and binds
	 * both ids as string arguments, so ids 5 and 9 bind as "5" and "9". The player id is matched
	 * against the user id column.
	 */
	protected Cursor getCursorByGameIdPlayerId( long pGameId, long pPlayerId) {
		StringBuilder bob = new StringBuilder();
		bob.append( getDbManager().buildSelectStatement( getTableName(), getColumns()));
		bob.append(" WHERE ");
		bob.append( GameshowLocalStorageConstants.COLUMN_EXAMPLE_GAME_ID ).append( "=?");
		bob.append(" AND ");
		bob.append( GameshowLocalStorageConstants.COLUMN_EXAMPLE_USER_ID ).append( "=?");

		return getDbManager().getCursor(bob.toString(), new String[] {String.valueOf(pGameId), String.valueOf(pPlayerId) });
	}

	public GameshowObject get( long pGameId, long pPlayerId) {
		GameshowObject object = null;
		Cursor c = getCursorByGameIdPlayerId( pGameId, pPlayerId);
		// An empty result gives null, and the cursor is closed on this path as well as after a row
		// is loaded.
		if ( !c.moveToFirst()) {
			c.close();
			return null;
		}

		object = loadFromCursor(c);

		c.close();
		return object;
	}

    public void update( GameshowObject pExampleObject ) {
		ContentValues cv = getContentValues(pExampleObject); 
		// The row is chosen by the object's primary key, not by its game and user ids.
		getDbManager().updateRow( getTableName(), pExampleObject.getPrimaryKey(), cv);
	}
}
