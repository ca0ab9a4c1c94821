package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat messages stored locally, keyed by the server's chat_message_id. The code column works as a
 * read flag: the mark methods set it to 1 and the unread count matches 0.
 */
public class WFChatMessageDataHome extends WFDatabaseDataHome<WFChatMessage> {

    @Override
    public void createTable() {
        getDbManager().createTable("chat_messages");
        getDbManager().addColumn("chat_message_id", "chat_messages", 7, true);

        getDbManager().addColumn("message", "chat_messages", 5, false);
        getDbManager().addColumn("code", "chat_messages", 1, false);

        getDbManager().addColumn("created_at", "chat_messages", 4, false);
        getDbManager().addColumn("user_id", "chat_messages", 7, false);
        getDbManager().addColumn("game_id", "chat_messages", 7, true);
    }

    @Override
    protected WFChatMessage loadFromCursor(Cursor c) {
        // pk is the local row key, the same one the UPDATE ... WHERE pk statements below match on.
        int primaryKey = getInt(c, "pk");
        long chatMessageId = getLong(c, "chat_message_id");
        String message = getString(c, "message");
        int code = getInt(c, "code");
        Date createdAt = getDate(c, "created_at");
        long userId = getLong(c, "user_id");
        long gameId = getLong(c, "game_id");

        // The constructor order differs from the column order: userId comes before createdAt, and
        // code comes after it.
        return new WFChatMessage(primaryKey, chatMessageId, message, userId, createdAt, code, gameId);
    }

    @Override
    protected ContentValues getContentValues(WFChatMessage chatMessage) {
        ContentValues values = new ContentValues();
        values.put("chat_message_id", chatMessage.getChatMessageId());
        values.put("message", safeString(chatMessage.getMessage()));
        values.put("code", chatMessage.getCode());
        values.put("created_at", dateToString(chatMessage.getCreatedAt()));
        values.put("user_id", chatMessage.getUserId());
        values.put("game_id", chatMessage.getGameId());

        return values;
    }

    @Override
    protected String getTableName() {
        return "chat_messages";
    }

    @Override
    protected String[] getColumns() {
        return WFLocalStorageConstants.COLUMNS_CHAT_MESSAGE_ALL;
    }

    @Override
    protected String getServerKeyColumnName() {
        return "chat_message_id";
    }

    // Custom getters
    protected Cursor getChatMessageCursorByGameId(long gameId) {
        // Returns the rows for one game in ascending created_at order, compared as the stored ISO
        // 8601 text.
        return getDbManager().getRowByKey("chat_messages", WFLocalStorageConstants.COLUMNS_CHAT_MESSAGE_ALL, "game_id", gameId, "created_at ASC");
    }

    public void create(WFChatMessage chatMessage, boolean read) {
        // super.create sets the primary key on chatMessage, so it must run before
        // markChatMessageRead reads it.
        super.create(chatMessage);
        if (read) {
            this.markChatMessageRead(chatMessage.getPrimaryKey());
        }
    }

    // Finders
    public List<WFChatMessage> findByGameId(long gameId) {
        List<WFChatMessage> retList;
        Cursor cursor = getChatMessageCursorByGameId(gameId);
        // An empty result gives an empty list, never null. loadListFromCursor needs the cursor
        // already on its first row.
        if (!cursor.moveToFirst()) {
            cursor.close();
            retList = new ArrayList<WFChatMessage>();
        } else {
            retList = loadListFromCursor(cursor);
            cursor.close();
        }

        return retList;
    }

    // For conveniently marking messages as read
    public void markChatMessagesRead(List<Integer> primaryKeys) {
        // An empty list would produce "IN ()", so it returns before building any SQL.
        if (primaryKeys.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append("chat_messages");
        sb.append(" SET ").append("code").append(" = 1");
        sb.append(" WHERE ").append("pk");
        sb.append(" IN (");
        boolean first = true;

        for (Integer primaryKey : primaryKeys) {
            if (!first) {
                sb.append(",");
            }
            // Keys are written straight into the SQL text. A null element would be written as the
            // word null.
            sb.append(primaryKey);
            first = false;
        }

        sb.append(")");

        getDbManager().executeSqlStatement(sb.toString());
    }

    public void markChatMessageRead(int primaryKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append("chat_messages");
        sb.append(" SET ").append("code").append(" = 1");
        sb.append(" WHERE ").append("pk");
        sb.append(" = ").append(primaryKey);

        getDbManager().executeSqlStatement(sb.toString());
    }

    public long getLastChatMessageId() {
        long retValue;
        StringBuilder sb = new StringBuilder();
        // This is the highest server id across all games, not per game.
        sb.append("SELECT MAX(").append("chat_message_id").append(") As maxChatMessageId FROM ");
        sb.append("chat_messages");

        String sql = sb.toString();
        Cursor c = getDbManager().getCursor(sql, null);
        if (!c.moveToFirst()) {
            c.close();
            retValue = 0;
        } else {
            retValue = getLong(c, "maxChatMessageId");
            c.close();
        }

        return retValue;
    }

    public int getNumberOfUnreadChatMessages(long gameId) {
        int retValue;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(").append("chat_message_id").append(") AS numUnread FROM ");
        sb.append("chat_messages");
        // Only rows with code exactly 0 count as unread.
        sb.append(" WHERE ").append("game_id").append(" = ").append(gameId).append(" AND ").append("code").append(" = 0");

        String sql = sb.toString();
        Cursor c = getDbManager().getCursor(sql, null);
        if (!c.moveToFirst()) {
            c.close();
            retValue = 0;
        } else {
            retValue = getInt(c, "numUnread");
            c.close();
        }

        return retValue;
    }

    /**
     * Marks that user's messages in every game, not just one.
     */
    public void markChatMessagesFromUserAsRead(long userId) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append("chat_messages");
        sb.append(" SET ").append("code").append(" = 1");
        sb.append(" WHERE ").append("user_id");
        sb.append(" = ").append(userId);

        getDbManager().executeSqlStatement(sb.toString());
    }
}
