/*
 * Names the table and columns that the data home uses to build, read and write its rows.
 */
package com.meldelix.gswf.localstorage;

public interface GameshowLocalStorageConstants {

	//column names
	public static final String COLUMN_EXAMPLE_PRIMARY_KEY = "pk";
	public static final String COLUMN_EXAMPLE_USER_ID = "user_id";
	public static final String COLUMN_EXAMPLE_GAME_ID = "game_id";
	public static final String COLUMN_EXAMPLE_FOO = "foo";
	public static final String COLUMN_EXAMPLE_BAR = "bar";

	//table names
	public static final String TABLE_EXAMPLE = "examples";

	/**
	 * Column list handed to select statements; it includes the primary key, which the values
	 * written on insert or update leave out.
	 */
	public static final String[] COLUMNS_EXAMPLE_ALL = new String[] {
		COLUMN_EXAMPLE_PRIMARY_KEY,
		COLUMN_EXAMPLE_USER_ID,
		COLUMN_EXAMPLE_GAME_ID,
		COLUMN_EXAMPLE_FOO,
		COLUMN_EXAMPLE_BAR
	};

}
