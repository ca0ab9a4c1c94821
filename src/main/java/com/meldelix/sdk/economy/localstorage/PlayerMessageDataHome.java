/*
 * Stores player messages in their own SQLite file and reads them back. setPlayerMessages replaces
 * the whole table with a new list, getPlayerMessages turns every row into a PlayerMessage through
 * ModelConversionHelper, and acknowledgePlayerMessage flags rows by their code. All three work on
 * the mDatabase inherited from DataHome, while the constructor only supplies the helper that
 * creates the table in a new file and rebuilds it on upgrade from below version 6.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {

		private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

		public PlayerMessageDataHome (Context context) {
				mDatabaseHelper = new PlayerMessageDbHelper(context);
		}

		public boolean setPlayerMessages (List<PlayerMessage> messages) {
				mDatabase.beginTransaction();

				try {
						// A null where clause deletes every row. Because the delete and the
						// inserts share one transaction, a failure before setTransactionSuccessful
						// rolls them all back and leaves the old messages in place. An empty list
						// empties the table and returns true, while a null list throws inside the
						// loop and returns false.
						mDatabase.delete(TABLE_PLAYER_MESSAGES, null, null);

						for (PlayerMessage message : messages) {

								insertPlayerMessage(message);
						}

						mDatabase.setTransactionSuccessful();

				}
				catch (Exception e) {
						EconomyLog.e(LOG_TAG, "Could not write player message to local database", e);
						return false;
				}
				finally {
						mDatabase.endTransaction();
				}

				return true;
		}

		public List<PlayerMessage> getPlayerMessages () {

				final List<PlayerMessage> acknowledgeables = new ArrayList<PlayerMessage>();

				final Cursor cursor = mDatabase.query(TABLE_PLAYER_MESSAGES, null, null, null, null, null, null);

				try {
						while (cursor.moveToNext()) {
								acknowledgeables.add(ModelConversionHelper.getPlayerMessage(cursor));
						}
				}
				catch (JSONException e) {
						EconomyLog.e(LOG_TAG, "Error parsing JSON for player messages", e);
						// One row that fails to parse discards the whole read: the caller gets
						// null, not a partial list, while an empty table gives an empty list.
						return null;
				}
				finally {
						cursor.close();
				}

				return acknowledgeables;
		}

		public boolean acknowledgePlayerMessage (String identifier) {

				mDatabase.beginTransaction();

				try {
						final ContentValues cv = new ContentValues();
						cv.put(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED, 1);
						final String whereClause = COLUMN_PLAYER_MESSAGES_CODE + " = ?";
						final String[] whereArgs = new String[] {identifier};
						// Matching no row is not an error, so an unknown code still returns true.
						mDatabase.update(TABLE_PLAYER_MESSAGES, cv, whereClause, whereArgs);
						mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
						EconomyLog.e(LOG_TAG, "Could not update acknowledgeable in local db", e);
						return false;
				}
				finally {
						mDatabase.endTransaction();
				}

				return true;
		}

		private void insertPlayerMessage (PlayerMessage message) {
				final ContentValues cv = ModelConversionHelper.getContentValues(message);
				mDatabase.insert(TABLE_PLAYER_MESSAGES, null, cv);
		}

		private static String getCreatePlayerMessageTableStatement () {
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("CREATE");
				stringBuilder.append(" TABLE ");
				stringBuilder.append(TABLE_PLAYER_MESSAGES);
				stringBuilder.append(" (");
				stringBuilder.append("pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_CODE + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_TYPE + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_TITLE + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_MESSAGE + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_DATE + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_CURRENCY_ADJUSTMENTS + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_GOOD_ADJUSTMENTS + " TEXT, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_SENDER_SNID + " INTEGER, ");
				// LONG is not a SQLite type name; under SQLite's affinity rules it gives the
				// column NUMERIC affinity.
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_SENDER_ZID + " LONG, ");
				stringBuilder.append(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED + " INTEGER)");
				return stringBuilder.toString();
		}

		private static class PlayerMessageDbHelper extends SQLiteOpenHelper {

				public PlayerMessageDbHelper (Context context) {
						super(context, DATA_HOME_PLAYER_MESSAGE, null, DATABASE_VERSION);
				}

				@Override
				public void onCreate (SQLiteDatabase db) {
						db.execSQL(getCreatePlayerMessageTableStatement());

						alterTablesOnCreation(db);
				}

				@Override
				public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {

						// Example: a file at version 5 is below V16 (6), so its messages are
						// dropped with the table and it starts empty; files at 6 or above keep
						// theirs.
						if (oldVersion < DATABASE_VERSION_V16) {
								dropTable(db, TABLE_PLAYER_MESSAGES);
								db.execSQL(getCreatePlayerMessageTableStatement());
						}
				}

				public void alterTablesOnCreation (SQLiteDatabase db) {
				}
		}
}
