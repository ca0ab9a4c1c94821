/*
 * Models one chat message in a game as a WFModelObject. The server-side identity is the chat
 * message id. Only the read state in mCode and the game id can change after construction.
 */
package com.meldelix.wfframework.datamodel;

import java.util.Date;

public class WFChatMessage extends WFModelObject  {
    /**
     * These are the two values mCode is meant to hold; the constructors and setCode store whatever
     * int they are given.
     */
    public final static int UNREAD = 0;
    public final static int READ = 1;

    private long mChatMessageId;
    private String mMessage;
    private long mUserId;
    private Date mCreatedAt;
    private int mCode; // either UNREAD or READ
    private long mGameId;

    /**
     * Implicitly calls WFModelObject's no-argument constructor, so the local primary key is left
     * at that class's default.
     */
    public WFChatMessage(long chatMessageId, String message, long userId, Date createdAt, final int code, long gameId) {
        mChatMessageId = chatMessageId;
        mMessage = message;
        mUserId = userId;
        mCreatedAt = createdAt;
        mCode = code;
        mGameId = gameId;
    }

    /**
     * Sets the same fields as the other constructor, but first passes localPrimaryKey to the
     * WFModelObject constructor.
     */
    public WFChatMessage(int localPrimaryKey, long chatMessageId, String message, long userId, Date createdAt, final int code, long gameId) {
        super(localPrimaryKey);
        mChatMessageId = chatMessageId;
        mMessage = message;
        mUserId = userId;
        mCreatedAt = createdAt;
        mCode = code;
        mGameId = gameId;
    }

    public long getChatMessageId() {
        return mChatMessageId;
    }

    public String getMessage() {
        return mMessage;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public int getCode() {
        return mCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public long getGameId() {
        return mGameId;
    }

    /**
     * Reports the chat message id, so the server id and getChatMessageId always agree.
     */
    @Override
    public long getServerId() {
        return getChatMessageId();
    }

    public void setGameId(long gameId) {
        mGameId = gameId;
    }

    /**
     * Builds a multi-line dump with a header and one "label = value" line per field; the date goes
     * through Date.toString, and a null message or date prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder message = new StringBuilder();
        message.append("CHAT MESSAGE").append("\n");
        message.append("PK = ").append(getPrimaryKey()).append("\n");
        message.append("ID = ").append(mChatMessageId).append("\n");
        message.append("Created At = ").append(mCreatedAt).append("\n");
        message.append("Message = ").append(mMessage).append("\n");
        message.append("Code = ").append(mCode).append("\n");
        message.append("User Id = ").append(mUserId).append("\n");
        message.append("Game Id = ").append(mGameId).append("\n");

        return message.toString();
    }
}
