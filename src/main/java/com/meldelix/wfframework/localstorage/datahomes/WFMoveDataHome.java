/*
 * Stores game moves in the "moves" table and answers per-game queries on them. Within a game,
 * moves are addressed by move_index: getLastMove and getNextLocalMove first run a COUNT query,
 * then a MAX or MIN over move_index, and finally load the full row through get(gameId, moveIndex).
 * Rows whose move_id is -1 are the ones the local-move queries look for, and updateMove later
 * writes a remote move id and a creation time onto a row chosen by game and move index.
 * deleteMovesFromIndex removes the tail of a game's move list.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WFMoveDataHome extends WFDatabaseDataHome<WFMove> {

    @Override
    public void createTable() {
        getDbManager().createTable("moves");
        getDbManager().addColumn("move_id", "moves", 7, true);
        getDbManager().addColumn("x1", "moves", 1, false);
        getDbManager().addColumn("x2", "moves", 1, false);
        getDbManager().addColumn("y1", "moves", 1, false);
        getDbManager().addColumn("y2", "moves", 1, false);
        getDbManager().addColumn("promoted", "moves", 1, false);
        getDbManager().addColumn("game_id", "moves", 7, true);
        // createdAt is written as text by dateToString in getContentValues and read back through
        // getDate in loadFromCursor.
        getDbManager().addColumn("createdAt", "moves", 4, false);
        getDbManager().addColumn("user_id", "moves", 7, false);
        getDbManager().addColumn("move_index", "moves", 1, false);
        getDbManager().addColumn("move_text", "moves", 5, false);
        getDbManager().addColumn("board_checksum", "moves", 1, false);
        getDbManager().addColumn("custom_properties", "moves", 5, false);
        // This index on game_id and move_index, created with the flag true unlike the one below,
        // backs the game-plus-index lookups used by get, getLastMove and getNextLocalMove.
        getDbManager().addIndexToColumn("game_id", "move_index", getTableName(), true);
        
        // Non-unique index on game and move id for faster searches
        getDbManager().addIndexToColumn("game_id", "move_id", getTableName(), false);
    }

    @Override
    protected WFMove loadFromCursor(Cursor cursor) {
        int pk = getInt(cursor, "pk");
        long moveId = getLong(cursor, "move_id");
        int x1 = getInt(cursor, "x1");
        int x2 = getInt(cursor, "x2");
        int y1 = getInt(cursor, "y1");
        int y2 = getInt(cursor, "y2");
        int promoted = getInt(cursor, "promoted");
        long gameId = getLong(cursor, "game_id");
        Date createdAt = getDate(cursor, "createdAt");
        long userId = getLong(cursor, "user_id");
        int moveIndex = getInt(cursor, "move_index");
        String text = getString(cursor, "move_text");
        int boardChecksum = getInt(cursor, "board_checksum");
        // custom_properties is a single string column that round-trips through mapToString and
        // stringToMap.
        Map<String, String> customProperties = stringToMap(getString(cursor, "custom_properties"));
        // The constructor takes gameId, createdAt, userId and moveIndex before the coordinates,
        // which is a different order from the column reads above, so each argument must stay in
        // its position.
        WFMove result = new WFMove(pk, moveId, gameId, createdAt, userId, moveIndex, x1, x2, y1, y2, promoted, text, boardChecksum, customProperties);
        return result;
    }

    @Override
    protected ContentValues getContentValues(WFMove pMove) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("move_id", pMove.getMoveId());
        contentValues.put("x1", pMove.getX1());
        contentValues.put("x2", pMove.getX2());
        contentValues.put("y1", pMove.getY1());
        contentValues.put("y2", pMove.getY2());
        contentValues.put("promoted", pMove.getPromoted());
        contentValues.put("game_id", pMove.getGameId());
        contentValues.put("createdAt", dateToString(pMove.getCreatedAt()));
        contentValues.put("user_id", pMove.getUserId());
        contentValues.put("move_index", pMove.getMoveIndex());
        contentValues.put("move_text", safeString(pMove.getText()));
        contentValues.put("board_checksum", pMove.getBoardChecksum());
        contentValues.put("custom_properties", mapToString(pMove.getCustomProperties()));
        return contentValues;
    }

    @Override
    protected String getTableName() {
        return "moves";
    }

    @Override
    protected String[] getColumns() {
        return WFLocalStorageConstants.COLUMNS_MOVE_ALL;
    }

    @Override
    protected String getServerKeyColumnName() {
        return "move_id";
    }

    protected Cursor getMoveCursorByGameId(long pGameId) {
        // Returns every row whose game_id equals the given id, using the full move column list so
        // that loadFromCursor finds each column it reads.
        return getDbManager().getRowByKey("moves", WFLocalStorageConstants.COLUMNS_MOVE_ALL, "game_id", pGameId);
    }

    protected Cursor getMoveCursorByGameIdMoveIndex(long pGameId, int pMoveIndex) {
        StringBuilder sqlCommand = new StringBuilder();
        // The SELECT is built from the table's own column list, and the two values are bound in
        // order: game id first, then move index.
        sqlCommand.append(getDbManager().buildSelectStatement(getTableName(), getColumns()));
        sqlCommand.append(" WHERE ").append("game_id").append("=?");
        sqlCommand.append(" AND ").append("move_index").append("=?");
        return getDbManager().getCursor(sqlCommand.toString(), new String[]{
                String.valueOf(pGameId),
                String.valueOf(pMoveIndex)
            });
    }

    public List<WFMove> findByGameId(long pGameId) {
        Cursor cursor = getMoveCursorByGameId(pGameId);
        List<WFMove> result = null;
        // An empty result gives an empty list rather than null, so callers can iterate without a
        // null check; the cursor is closed on both branches.
        if (!cursor.moveToFirst()) {
            cursor.close();
            result = new ArrayList<WFMove>();
        } else {
            result = loadListFromCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public WFMove get(long pGameId, int pMoveIndex) {
        Cursor cursor = getMoveCursorByGameIdMoveIndex(pGameId, pMoveIndex);
        WFMove result = null;
        // Returns null when no row has this game and index; if more than one row matched, only the
        // first would be loaded.
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            result = loadFromCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public boolean hasMoves(long pGameId) {
        boolean result = false;

        StringBuilder maxMoveIndexQuery = new StringBuilder();
        // An aggregate without GROUP BY yields one row, so the count value decides the result: any
        // count above zero means the game has moves.
        maxMoveIndexQuery.append("SELECT ").append("COUNT(").append("move_index").append(")").append(" AS c");
        maxMoveIndexQuery.append(" FROM ").append("moves");
        maxMoveIndexQuery.append(" WHERE ").append("game_id").append(" = ").append(pGameId);
        Cursor cursor = getDbManager().getCursor(maxMoveIndexQuery.toString(), null);
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            int count = getInt(cursor, "c");
            cursor.close();

            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    public WFMove getLastMove(long pGameId) {
        WFMove result = null;
        // The count check means the MAX query runs only when the game has at least one move.
        if (hasMoves(pGameId)) {
            StringBuilder maxMoveIndexQuery = new StringBuilder();
            maxMoveIndexQuery.append("SELECT ").append("MAX(").append("move_index");
            maxMoveIndexQuery.append(") AS maxMoveIndex").append(" FROM ").append("moves");
            maxMoveIndexQuery.append(" WHERE ").append("game_id").append(" = ").append(pGameId);
            Cursor cursor = getDbManager().getCursor(maxMoveIndexQuery.toString(), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Example: a game holding move indexes 0, 1 and 2 gives maxMoveIndex 2, and
                // get(gameId, 2) loads that move as the result.
                int moveIndex = getInt(cursor, "maxMoveIndex");
                cursor.close();
                result = get(pGameId, moveIndex);
            }
        }
        return result;
    }

    public WFMove getLastMoveByUser(long pUserId) {
        WFMove result = null;

        StringBuilder lastMoveByUserQuery = new StringBuilder();
        // The subquery finds the newest createdAt among the user's moves, the outer query selects
        // rows with that createdAt, and only the first row returned is loaded.
        lastMoveByUserQuery.append("SELECT * FROM ").append("moves");
        lastMoveByUserQuery.append(" WHERE ").append("createdAt");
        lastMoveByUserQuery.append(" = (SELECT MAX(").append("createdAt").append(") FROM ").append("moves");
        lastMoveByUserQuery.append(" WHERE ").append("user_id").append(" = ").append(pUserId).append(")");
        Cursor cursor = getDbManager().getCursor(lastMoveByUserQuery.toString(), null);
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            result = loadFromCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public boolean hasNextLocalMove(long pGameId) {
        boolean result = false;

        StringBuilder localMoveQuery = new StringBuilder();
        localMoveQuery.append("SELECT ").append("COUNT(").append("move_id").append(")").append(" AS c");
        localMoveQuery.append(" FROM ").append("moves");
        localMoveQuery.append(" WHERE ").append("game_id").append(" = ").append(pGameId);
        // Only rows whose move_id equals -1 are counted; once updateMove writes a remote id onto a
        // row, that row no longer matches.
        localMoveQuery.append(" AND ").append("move_id").append(" = -1");
        Cursor cursor = getDbManager().getCursor(localMoveQuery.toString(), null);
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            int count = getInt(cursor, "c");
            cursor.close();
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    public WFMove getNextLocalMove(long pGameId) {
        WFMove result = null;
        // Guarding with hasNextLocalMove keeps the MIN query from running when no row with move_id
        // -1 exists for the game.
        if (hasNextLocalMove(pGameId)) {
            StringBuilder localMoveQuery = new StringBuilder();
            localMoveQuery.append("SELECT ").append("MIN(").append("move_index").append(")");
            localMoveQuery.append(" AS minMoveIndex").append(" FROM ").append("moves");
            localMoveQuery.append(" WHERE ").append("game_id").append(" = ").append(pGameId);
            localMoveQuery.append(" AND ").append("move_id").append(" = -1");
            
            Cursor cursor = getDbManager().getCursor(localMoveQuery.toString(), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Example: if moves 3 and 4 of a game both have move_id -1, minMoveIndex is 3 and
                // move 3 is returned, so pending moves come back lowest index first.
                int moveIndex = getInt(cursor, "minMoveIndex");
                cursor.close();
                result = get(pGameId, moveIndex);
            }
        }
        return result;
    }

    // Deletes all moves of the game with move_index >= pMoveIndex
    public void deleteMovesFromIndex(long pGameId, int pMoveIndex) {
        StringBuilder deleteQuery = new StringBuilder();
        // Example: with pMoveIndex 5, moves 5, 6 and later are removed while moves 0 to 4 are
        // kept; both values are bound as parameters.
        deleteQuery.append("DELETE FROM ").append("moves").append(" WHERE ").append("game_id").append(" = ?");
        deleteQuery.append(" AND ").append("move_index").append(" >= ?");

        getDbManager().executeSqlStatement(deleteQuery.toString(), new String[]{String.valueOf(pGameId), String.valueOf(pMoveIndex)});
    }
    
    public void updateMove(long pGameId, int pMoveIndex, long pRemoteMoveId, Date pCreatedAt) {
        StringBuilder sqlCommand = new StringBuilder();
        // Only move_id and createdAt change, on the row chosen by game id and move index; the date
        // goes through dateToString so it has the same format that getContentValues writes.
        sqlCommand.append("UPDATE ").append(getTableName()).append(" SET ").append("move_id");
        sqlCommand.append(" = ?, ").append("createdAt").append(" = ?");
        sqlCommand.append(" WHERE ").append("game_id").append(" = ?").append(" AND ");
        sqlCommand.append("move_index").append(" = ?");
        getDbManager().executeSqlStatement(sqlCommand.toString(), new String[]{ String.valueOf(pRemoteMoveId), dateToString(pCreatedAt), String.valueOf(pGameId), String.valueOf(pMoveIndex) });
    }
}
