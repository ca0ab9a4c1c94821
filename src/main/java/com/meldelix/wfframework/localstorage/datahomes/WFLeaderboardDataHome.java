/*
 * Maps leaderboard entries to and from rows of the "leaderboard" table through the generic
 * data-home base class, which uses the table name, column list, server-key column and row
 * conversions overridden here. getContentValues and loadFromCursor are inverse conversions, and
 * the custom data map is stored as a single string through mapToString and stringToMap. Two
 * lookups find an entry by Facebook id or by gwf id and return the first matching row or null.
 * updateLeaderboardEntry rewrites only the custom data of a row chosen by primary key.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.Map;

public class WFLeaderboardDataHome extends WFDatabaseDataHome<WFLeaderboardEntry> {
    
    @Override
    public void createTable() {
        // The table must exist before any addColumn call; the column names added here are the same
        // keys read in loadFromCursor and written in getContentValues.
        getDbManager().createTable(getTableName());
        getDbManager().addColumn("server_key", getTableName(), 7, false);
        getDbManager().addColumn("leader_gwf_id", getTableName(), 7, false);
        getDbManager().addColumn("leader_fb_id", getTableName(), 7, false);
        getDbManager().addColumn("opponent_gwf_id", getTableName(), 7, false);
        getDbManager().addColumn("opponent_display_name", getTableName(), 5, false);
        getDbManager().addColumn("custom_data", getTableName(), 5, false);
    }
    
    @Override
    protected WFLeaderboardEntry loadFromCursor(Cursor cursor) {
        // pk is read from the row but never written by getContentValues, so an entry's primary key
        // always comes from the stored row.
        int pk = getInt(cursor, "pk");
        long serverKey = getLong(cursor, "server_key");
        long gwfId = getLong(cursor, "leader_gwf_id");
        long fbId = getLong(cursor, "leader_fb_id");
        long opponentGWFId = getLong(cursor, "opponent_gwf_id");
        String opponentDisplayName = getString(cursor, "opponent_display_name");
        // custom_data holds the text produced by mapToString in getContentValues, and stringToMap
        // turns it back into a map.
        Map<String,String> customData = stringToMap(getString(cursor, "custom_data"));
        WFLeaderboardEntry result = new WFLeaderboardEntry(pk, serverKey, gwfId, fbId, opponentGWFId, opponentDisplayName, customData);
        return result;
    }
    
    @Override
    protected ContentValues getContentValues(WFLeaderboardEntry pLeaderboardEntry) {
        // pk is left out of these values, so the row's primary key is never carried by an insert
        // or update built from them.
        ContentValues contentValues = new ContentValues();
        contentValues.put("server_key", pLeaderboardEntry.getServerId());
        contentValues.put("leader_gwf_id", pLeaderboardEntry.getGWFId());
        contentValues.put("leader_fb_id", pLeaderboardEntry.getFacebookId());
        contentValues.put("opponent_gwf_id", pLeaderboardEntry.getOpponentGWFId());
        contentValues.put("opponent_display_name", pLeaderboardEntry.getOpponentDisplayName());
        contentValues.put("custom_data", mapToString(pLeaderboardEntry.getCustomData()));
        return contentValues;
    }
    
    @Override
    protected String getTableName() {
        return "leaderboard";
    }
    
    @Override
    protected String[] getColumns() {
        return WFLocalStorageConstants.COLUMNS_LEADERBOARD_ALL;
    }
    
    @Override
    protected String getServerKeyColumnName() {
        return "server_key";
    }

    /**
     * Handles upgrades of the leaderboard db.
     */
    @Override
    public void upgradeTable(int oldVersion, int newVersion) {
            super.upgradeTable(oldVersion, newVersion);
            // A database upgraded from any version below 140 gets createTable after the base
            // upgrade has run, which builds the leaderboard table and its columns.
            if (oldVersion < 140) {
                    createTable();
            }
    }

    /**
     * Retrieves a leaderboard entry by facebook id.
     * @param pFacebookId facebook Id for the user you are searching for.
     * @return The leaderboard entry.
     */
    public WFLeaderboardEntry getFromFacebookId(long pFacebookId) {
            WFLeaderboardEntry result = null;

            // The id is bound as a string parameter, and if several rows share this Facebook id
            // only the first row the cursor returns is loaded.
            Cursor localCursor = getDbManager().getCursorWithWhereClause(getTableName(), null, "leader_fb_id = ?", new String[]{String.valueOf(pFacebookId)});

            if (localCursor != null && localCursor.moveToFirst()) {
                    result = loadFromCursor(localCursor);
            }
            // The cursor is closed whether or not a row was found; a null result means either no
            // match or no cursor.
            if (localCursor != null) {
                    localCursor.close();
            }

            return result;
    }

    /**
     * Retrieves a leaderboard entry by gwf id.
     * @param pGwfId gwf Id for the user you are searching for.
     * @return The leaderboard entry.
     */
    public WFLeaderboardEntry getFromGWFId(long pGwfId) {
            WFLeaderboardEntry result = null;

            // Same pattern as getFromFacebookId, matching on leader_gwf_id instead.
            Cursor localCursor = getDbManager().getCursorWithWhereClause(getTableName(), null, "leader_gwf_id = ?", new String[]{String.valueOf(pGwfId)});

            if (localCursor != null && localCursor.moveToFirst()) {
                    result = loadFromCursor(localCursor);
            }
            if (localCursor != null) {
                    localCursor.close();
            }

            return result;
    }
    
    /**
     * Updates a leaderboard entry.
     * @param pEntryPK Leaderboard entry pk.
     * @param customData Custom data to set on entry.
     * @return result of the row update.
     */
    public int updateLeaderboardEntry(int pEntryPK, Map<String,String> customData) {
        // Only custom_data is set, so the other columns of the row keep their values; the result
        // of updateRow is returned unchanged.
        ContentValues cvs = new ContentValues();
        cvs.put("custom_data", mapToString(customData));
        return getDbManager().updateRow(getTableName(), pEntryPK, cvs);
    }
}
