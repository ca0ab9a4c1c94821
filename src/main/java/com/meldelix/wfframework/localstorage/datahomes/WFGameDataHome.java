/*
 * Maps WFGame objects to rows of the local "games" table and back, and offers queries and
 * single-purpose column updates on it. loadFromCursor and getContentValues convert between a row
 * and a WFGame for the generic base class. The finder methods filter on display_state and return a
 * list, which is empty rather than null when nothing matches. The update methods put only the
 * changed columns into a map and hand it to doUpdate with the game id. Booleans are stored as the
 * strings "1" and "0". createTable builds the schema for a new database, while upgradeTable adds
 * later columns to an older one.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WFGameDataHome extends WFDatabaseDataHome<WFGame>
{
    @Override
    public void createTable()
    {
        // Defines the full schema for a new database; older databases get the later columns
        // through upgradeTable instead, so a column added here usually needs a matching step there
        // as well as matching names in loadFromCursor and getContentValues.
        getDbManager().createTable("games");
        getDbManager().addColumn("game_id", getTableName(), 7, true);
        getDbManager().addColumn("opponent_id", getTableName(), 7, false);
        getDbManager().addColumn("created_by_user_id", getTableName(), 7, false);
        getDbManager().addColumn("created_at", getTableName(), 4, false);
        getDbManager().addColumn("updated_at", getTableName(), 4, false);
        getDbManager().addColumn("display_state", getTableName(), 1, false);
        getDbManager().addColumn("num_nudges_sent_since_last_display_state_change", getTableName(), 1, false);
        getDbManager().addColumn("current_display_state_viewed", getTableName(), 2, false);
        getDbManager().addColumn("opponent_name", getTableName(), 5, false);
        getDbManager().addColumn("was_match_making", getTableName(), 2, false);
        getDbManager().addColumn("random_seed", getTableName(), 7, false);
        getDbManager().addColumn("unread_message_count", getTableName(), 1, false);
        getDbManager().addColumn("display_string", getTableName(), 5, false);
        getDbManager().addColumn("accepted_invite", getTableName(), 2, false);
        getDbManager().addColumn("game_data", getTableName(), 5, false);
        getDbManager().addColumn("custom_data", getTableName(), 5, false);
        getDbManager().addColumn("unviewed_nudge", getTableName(), 1, false);
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor. display_state
     * holds an index that valueByIndex turns back into the enum, and custom_data holds a
     * serialized map that stringToMap rebuilds.
     */
    @Override
    protected WFGame loadFromCursor(Cursor cursor)
    {
        // pk is the local primary key. it helps us identify objects before we get a server id.
        int pk = getInt(cursor, "pk");

        long serverId = getLong(cursor, "game_id");
        Date createdAt = getDate(cursor, "created_at");
        Date updatedAt = getDate(cursor, "updated_at");
        long createdByUserId = getLong(cursor, "created_by_user_id");
        long opponentId = getLong(cursor, "opponent_id");
        String opponentName = getString(cursor, "opponent_name");
        boolean wasMatchMaking = getBool(cursor, "was_match_making");
        long randomSeed = getLong(cursor, "random_seed");
        int numberOfUnreadChatMessages = getInt(cursor, "unread_message_count");

        int displayStateIndex = getInt(cursor, "display_state");
        WFGame.WFGameDisplayState displayState = WFGame.WFGameDisplayState.valueByIndex(displayStateIndex);
        int numNudgesSentSinceLastDisplayStateChange = getInt(cursor, "num_nudges_sent_since_last_display_state_change");
        boolean currentDisplayStateViewed = getBool(cursor, "current_display_state_viewed");
        String displayString = getString(cursor, "display_string");
        boolean acceptedInvite = getBool(cursor, "accepted_invite");
        String gameData = getString(cursor, "game_data");
        Map<String, String> customDataMap = stringToMap(getString(cursor, "custom_data"));
        int numUnviewedNudges = getInt(cursor, "unviewed_nudge");

        WFGame game = new WFGame(pk, serverId, createdAt, updatedAt, createdByUserId,
                                 opponentId, opponentName, displayState, numNudgesSentSinceLastDisplayStateChange,
                                 currentDisplayStateViewed, displayString, numberOfUnreadChatMessages, wasMatchMaking,
                                 randomSeed, acceptedInvite, gameData, customDataMap, numUnviewedNudges);

        return game;
    }

    /**
     * Builds the values for an insert or update: booleans become "1" or "0", dates go through
     * dateToString, the display state is written by index(), and opponent_name passes through
     * safeString. Neither pk nor num_nudges_sent_since_last_display_state_change is part of these
     * values.
     */
    @Override
    protected ContentValues getContentValues(WFGame object)
    {
        ContentValues cv = new ContentValues();
        cv.put("game_id", object.getGameId());
        cv.put("created_at", dateToString(object.getCreatedAt()));
        cv.put("updated_at", dateToString(object.getUpdatedAt()));
        cv.put("created_by_user_id", object.getCreatedByUserId());
        cv.put("opponent_id", object.getOpponentId());
        cv.put("display_state", object.getDisplayState().index());
        cv.put("current_display_state_viewed", object.hasViewedCurrentDisplayState() ? "1" : "0");
        cv.put("opponent_name", safeString(object.getOpponentName()));
        cv.put("was_match_making", object.wasMatchMaking() ? "1" : "0");
        cv.put("random_seed", object.getRandomSeed());
        cv.put("unread_message_count", object.getNumberOfUnreadChatMessages());
        cv.put("display_string", object.getDisplayString());
        cv.put("accepted_invite", object.isAcceptedInvite() ? "1" : "0");
        cv.put("game_data", object.getGameData());
        cv.put("custom_data", mapToString(object.getCustomData()));
        cv.put("unviewed_nudge", object.getNumUnviewedNudges());

        return cv;
    }

    @Override
    protected String getTableName()
    {
        return "games";
    }

    @Override
    protected String[] getColumns()
    {
        return WFLocalStorageConstants.COLUMNS_GAME_ALL;
    }

    /**
     * game_id holds the server's id for a game, while pk identifies the row locally before a
     * server id exists.
     */
    @Override
    protected String getServerKeyColumnName()
    {
        return "game_id";
    }

    /**
     * Returns the latest created_at over all games. An aggregate without GROUP BY yields one row
     * even for an empty table, with MAX as NULL, so the result then comes from getDate reading a
     * null column. The cursor is closed on both return paths.
     */
    public Date getLastGameDate()
    {
        Date result = null;

        StringBuilder query = new StringBuilder();
        query.append("SELECT MAX(");
        query.append("created_at");
        query.append(") AS ");
        query.append("maxGameDate");
        query.append(" FROM ");
        query.append("games");
        Cursor c = getDbManager().getCursor(query.toString(), null);
        if (!c.moveToFirst())
        {
            c.close();
            return result;
        }
        result = getDate(c, "maxGameDate");
        c.close();

        return result;
    }

    /*
     * Returns all non-hidden games, most recently updated first.
     */
    public List<WFGame> findNonHiddenGames()
    {
        List<WFGame> gamesList = null;

        // Get games from last updated to lowest, then by creation date.
        Cursor c = getDbManager().getCursorWithWhereClause(getTableName(), getColumns(),
                "display_state" + " != " + WFGame.WFGameDisplayState.Hidden.ordinal() + " ORDER BY " + "updated_at" + " DESC, " + "created_at" + " DESC", null);
        // No matching row gives a new empty list rather than null, as in the other finders.
        if (!c.moveToFirst())
        {
            c.close();
            return new ArrayList<>();
        }

        gamesList = loadListFromCursor(c);
        c.close();

        return gamesList;
    }

    /**
     * Matches display_state against the ordinals of YourMove, TheirMove and Matchmaking. No ORDER
     * BY is given, so the rows come back in whatever order the database returns them.
     */
    public List<WFGame> findActiveGames()
    {
        List<WFGame> resultList;
        int yourMove = WFGame.WFGameDisplayState.YourMove.ordinal();
        int theirMove = WFGame.WFGameDisplayState.TheirMove.ordinal();
        int matchmaking = WFGame.WFGameDisplayState.Matchmaking.ordinal();

        String where = " " + "display_state" + " = " + yourMove;
        where += " OR ";
        where += "display_state" + " = " + theirMove;
        where += " OR ";
        where += "display_state" + " = " + matchmaking;

        Cursor c = getDbManager().getCursorWithWhereClause(getTableName(), getColumns(), where, null);
        if (!c.moveToFirst())
        {
            c.close();
            return new ArrayList<>();
        }

        resultList = loadListFromCursor(c);
        c.close();

        return resultList;
    }

    /**
     * Counts Matchmaking games as the player's turn along with YourMove; the query is otherwise
     * built like the one in findActiveGames.
     */
    public List<WFGame> findYourTurnGames()
    {
        List<WFGame> resultList;
        int yourMove = WFGame.WFGameDisplayState.YourMove.ordinal();
        int matchmaking = WFGame.WFGameDisplayState.Matchmaking.ordinal();

        String where = " " + "display_state" + " = " + yourMove;
        where += " OR ";
        where += "display_state" + " = " + matchmaking;

        Cursor c = getDbManager().getCursorWithWhereClause(getTableName(), getColumns(), where, null);
        if (!c.moveToFirst())
        {
            c.close();
            return new ArrayList<>();
        }

        resultList = loadListFromCursor(c);
        c.close();

        return resultList;
    }

    /**
     * A finished game is one in YouWon, TheyWon or Draw.
     */
    public List<WFGame> findGameOverGames()
    {
        List<WFGame> resultList;
        int youWon = WFGame.WFGameDisplayState.YouWon.ordinal();
        int theyWon = WFGame.WFGameDisplayState.TheyWon.ordinal();
        int draw = WFGame.WFGameDisplayState.Draw.ordinal();

        String where = " " + "display_state" + " = " + youWon;
        where += " OR ";
        where += "display_state" + " = " + theyWon;
        where += " OR ";
        where += "display_state" + " = " + draw;

        Cursor c = getDbManager().getCursorWithWhereClause(getTableName(), getColumns(), where, null);
        if (!c.moveToFirst())
        {
            c.close();
            return new ArrayList<>();
        }

        resultList = loadListFromCursor(c);
        c.close();

        return resultList;
    }

    /**
     * Recomputes each game's unread count from the chat message data home and writes it with one
     * parameterized UPDATE per id, reusing the same SQL text. An empty set writes nothing, a null
     * set throws NullPointerException at the loop, and an id with no row changes nothing.
     */
    public void updateUnreadMessageCount(Set<Long> gameIdSet)
    {
        StringBuilder query = new StringBuilder();
        query.append("UPDATE ");
        query.append(getTableName());
        query.append(" SET ");
        query.append("unread_message_count");
        query.append(" = ? WHERE ");
        query.append("game_id");
        query.append(" = ?");

        for(Long gameId : gameIdSet)
        {
            int unreadCount = WFFramework.getChatMessageDataHome().getNumberOfUnreadChatMessages(gameId);
            getDbManager().executeSqlStatement(query.toString(), new String[]{String.valueOf(unreadCount), String.valueOf(gameId)});
        }
    }

    /**
     * A null map is ignored rather than clearing the column; otherwise the whole map is serialized
     * by mapToString and replaces the stored value.
     */
    public void updateGameCustomData(long gameId, Map<String, String> customData)
    {
        if (customData != null)
        {
            Map<String, String> data = new HashMap<>();
            data.put("custom_data", mapToString(customData));
            doUpdate(data, gameId);
        }
    }

    public void updateNumUnviewedNudges(long gameId, int numUnviewedNudges)
    {
        Map<String, String> data = new HashMap<>();
        data.put("unviewed_nudge", String.valueOf(numUnviewedNudges));
        doUpdate(data, gameId);
    }

    /**
     * Null data is ignored, leaving the stored game_data unchanged.
     */
    public void updateGameData(long gameId, String data)
    {
        if (data != null)
        {
            Map<String, String> valuesMap = new HashMap<>();
            valuesMap.put("game_data", data);
            doUpdate(valuesMap, gameId);
        }
    }

    /**
     * Writes a new state and resets the viewed flag and the nudges-sent counter to 0, since both
     * refer to the current state. Other columns are written only when given: -1 for either id, or
     * null for the date, name or game data, leaves them unchanged. For example, (42, -1,
     * TheirMove, null, 7, null, null) updates game 42's display_state,
     * current_display_state_viewed, num_nudges_sent_since_last_display_state_change and
     * opponent_id=7, and nothing else.
     */
    public void updateGameDisplayState(long gameId, long createdByUserId, WFGame.WFGameDisplayState state, Date lastUpdated, long opponentId, String opponentName, String gameData)
    {
        Map<String, String> data = new HashMap<>();
        data.put("display_state", String.valueOf(state.index()));
        data.put("current_display_state_viewed", "0");
        data.put("num_nudges_sent_since_last_display_state_change", "0");

        if (lastUpdated != null)
        {
            data.put("updated_at", dateToString(lastUpdated));
        }

        if (opponentId != -1L)
        {
            data.put("opponent_id", String.valueOf(opponentId));
        }

        if (opponentName != null)
        {
            data.put("opponent_name", opponentName);
        }

        if (createdByUserId != -1L)
        {
            data.put("created_by_user_id", String.valueOf(createdByUserId));
        }

        if (gameData != null)
        {
            data.put("game_data", gameData);
        }

        doUpdate(data, gameId);
    }

    /**
     * unviewed_nudge is cleared whichever value of viewed is passed.
     */
    public void updateGameCurrentDisplayStateViewed(long gameId, boolean viewed)
    {
        Map<String, String> data = new HashMap<>();
        data.put("current_display_state_viewed", viewed ? "1" : "0");
        data.put("unviewed_nudge", "0");
        doUpdate(data, gameId);
    }

    /**
     * Unlike updateGameData, there is no null check here, so a null displayString is passed to
     * doUpdate as given.
     */
    public void updateGameDisplayString(long gameId, String displayString)
    {
        Map<String, String> data = new HashMap<>();
        data.put("display_string", displayString);
        doUpdate(data, gameId);
    }

    /**
     * COUNT always returns one row, so the answer is whether any game's display_state equals
     * Matchmaking.index(). The finally block closes the cursor on every return path.
     */
    public boolean hasPendingMatchMakingGame()
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(");
        query.append("pk");
        query.append(") AS ");
        query.append("pendingGameCount");
        query.append(" FROM ");
        query.append("games");
        query.append(" WHERE ");
        query.append("display_state");
        query.append(" = ");
        query.append(WFGame.WFGameDisplayState.Matchmaking.index());

        Cursor c = getDbManager().getCursor(query.toString(), null);
        try
        {
            if (!c.moveToFirst())
            {
                return false;
            }

            int pendingGameCount = getInt(c, "pendingGameCount");

            if (pendingGameCount > 0)
            {
                return true;
            }

            return false;
        }
        finally
        {
            c.close();
        }
    }


    public void updateAcceptInvite(long gameId, boolean accepted)
    {
        Map<String, String> data = new HashMap<>();
        data.put("accepted_invite", accepted ? "1" : "0");
        doUpdate(data, gameId);
    }

    @Override
    public void upgradeTable(int from, int to)
    {
        super.upgradeTable(from, to);

        // The blocks are separate ifs, so a database runs every block it is behind on, in
        // ascending order. For example, upgrading from 150 runs the 151, 152 and 180 blocks but
        // skips the 141 block.
        if (from < 141)
        {
            getDbManager().addColumn("game_data", getTableName(),
                    5, false);
            getDbManager().addColumn("custom_data", getTableName(),
                    5, false);
        }
        if (from < 151)
        {
            // Existing rows get "1", so games stored before this column count as already viewed.
            getDbManager().addColumn("current_display_state_viewed", getTableName(),
                    2, false, "1");
        }

        if (from < 152)
        {
            getDbManager().addColumn("unviewed_nudge", getTableName(), 1, false);
        }

        if (from < 180)
        {
            // Existing rows start with a count of "0".
            getDbManager().addColumn("num_nudges_sent_since_last_display_state_change", getTableName(), 1, false, "0");
        }
    }

    /**
     * A null where clause makes SQLiteDatabase.update change every row, so all games are marked
     * viewed with no unviewed nudges in one statement, without going through doUpdate.
     */
    public void markGamesAsViewed()
    {
        ContentValues cv = new ContentValues(1);
        cv.put("current_display_state_viewed", "1");
        cv.put("unviewed_nudge", "0");
        getDbManager().getSQLiteDatabase().update(getTableName(), cv, null, null);
    }

    /**
     * Increments the counter inside the UPDATE itself, so no value is read first. An id with no
     * row changes nothing, and updateGameDisplayState sets the counter back to 0.
     */
    public void recordSentNudge(long gameId)
    {
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE ");
        updateSql.append(getTableName());
        updateSql.append(" SET ");
        updateSql.append("num_nudges_sent_since_last_display_state_change");
        updateSql.append(" = ");
        updateSql.append("num_nudges_sent_since_last_display_state_change");
        updateSql.append(" + 1 WHERE ");
        updateSql.append("game_id");
        updateSql.append(" = ?");
        getDbManager().executeSqlStatement(updateSql.toString(), new String[]{String.valueOf(gameId)});
    }
}
