/*
 * Represents one game move: board coordinates, a promotion value, text, a board checksum and
 * optional custom properties, plus the ids linking it to a game and a user. A move can instead be
 * a meta move, where x1 holds one of the MetaMove codes and the is...Move checks compare x1
 * against them. Of the three constructors, one takes a known server move id, one also takes a
 * local primary key and custom properties, and one builds a locally created move with move id -1
 * and the current time. isLocal depends on that -1.
 */
package com.meldelix.wfframework.datamodel;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class WFMove extends WFModelObject {

	/**
	 * Meta move codes that metaMove and the is...Move checks compare against x1.
	 */
	public static final int MetaMoveNone = 0;
	public static final int MetaMoveDeclineDraw = 94;
	public static final int MetaMoveDrawOffer = 95;
	public static final int MetaMoveDrawMove = 96;
	public static final int MetaMoveDeclineInvite = 97;
	public static final int MetaMoveResign = 99;
	public static final int MetaMoveGameOver = 100;
	public static final int MetaMovePass = 101;

	/**
	 * Server-side move id, or -1 when the local constructor built the move; getServerId also
	 * returns it.
	 */
	private long mMoveId;
	private long mGameId;
	private Date mCreatedAt;
	private long mUserId;
	private int mMoveIndex;
	private int x1;
	private int x2;
	private int y1;
	private int y2;
	private int mPromoted;
	private String mText;
	private int mBoardChecksum;
	/**
	 * Null unless it is passed to the second or third constructor.
	 */
	private Map<String, String> mCustomProperties;

	/**
	 * Sorts by game id and then by move index, both ascending. For example, (game 2, index 5)
	 * comes before (game 3, index 0), and (game 2, index 1) comes before (game 2, index 4). The
	 * ids are compared explicitly rather than subtracted, so long game ids cannot overflow the int
	 * result.
	 */
	public static final Comparator<WFMove> GAME_ID_THEN_MOVE_INDEX_ASCENDING_COMPARATOR = new Comparator<WFMove>() {

		@Override
		public int compare(WFMove lhs, WFMove rhs) {
			return lhs.getGameId() < rhs.getGameId() ? -1 : lhs.getGameId() > rhs.getGameId() ? 1 : lhs.getMoveIndex() < rhs.getMoveIndex() ? -1 : lhs.getMoveIndex() == rhs.getMoveIndex() ? 0 : 1;
		}
	};

	/**
	 * @param moveId
	 * @param gameId
	 * @param createdAt
	 * @param userId
	 * @param moveIndex
	 * @param x1
	 * @param x2
	 * @param y1
	 * @param y2
	 * @param promoted
	 * @param text
	 * @param boardChecksum
	 */
	public WFMove(long moveId, long gameId, Date createdAt, long userId,
			int moveIndex, int x1, int x2, int y1, int y2, int promoted, String text,
			int boardChecksum) {
		super();
		this.mMoveId = moveId;
		this.mGameId = gameId;
		this.mCreatedAt = createdAt;
		this.mUserId = userId;
		this.mMoveIndex = moveIndex;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.mPromoted = promoted;
		this.mText = text;
		this.mBoardChecksum = boardChecksum;
	}

	/**
	 * @param primaryKey
	 * @param moveId
	 * @param gameId
	 * @param createdAt
	 * @param userId
	 * @param moveIndex
	 * @param x1
	 * @param x2
	 * @param y1
	 * @param y2
	 * @param promoted
	 * @param text
	 * @param boardChecksum
	 * @param customProperties
	 */
	public WFMove(int primaryKey, long moveId, long gameId, Date createdAt,
			long userId, int moveIndex, int x1, int x2, int y1, int y2, int promoted,
			String text, int boardChecksum, Map<String, String> customProperties) {
		// Passes the primary key to the base class, which counts it as already set unless it is 0.
		// After that, setPrimaryKey with a different non-zero value throws.
		super(primaryKey);
		this.mMoveId = moveId;
		this.mGameId = gameId;
		this.mCreatedAt = createdAt;
		this.mUserId = userId;
		this.mMoveIndex = moveIndex;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.mPromoted = promoted;
		this.mText = text;
		this.mBoardChecksum = boardChecksum;
		this.mCustomProperties = customProperties;
	}

	public WFMove(long gameId, long userId,
			int moveIndex, int x1, int x2, int y1, int y2,
			int promoted, String text, int boardChecksum, Map<String, String> customProperties) {
		super();
		// -1 marks a move the server does not know yet; getServerId returns it and isLocal tests
		// for it.
		this.mMoveId = -1;
		this.mGameId = gameId;
		// The creation time is the local clock at construction.
		this.mCreatedAt = new Date();
		this.mUserId = userId;
		this.mMoveIndex = moveIndex;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.mPromoted = promoted;
		this.mText = text;
		this.mBoardChecksum = boardChecksum;
		this.mCustomProperties = customProperties;
	}

	/**
	 * @return the mMoveId
	 */
	public long getMoveId() {
		return mMoveId;
	}

	/**
	 * @return the mGameId
	 */
	public long getGameId() {
		return mGameId;
	}

	/**
	 * @return the mCreatedAt
	 */
	public Date getCreatedAt() {
		return mCreatedAt;
	}

	/**
	 * @return the mUserId
	 */
	public long getUserId() {
		return mUserId;
	}

	/**
	 * @return the mMoveIndex
	 */
	public int getMoveIndex() {
		return mMoveIndex;
	}

	/**
	 * @return the x1
	 */
	public int getX1() {
		return x1;
	}

	/**
	 * @return the x2
	 */
	public int getX2() {
		return x2;
	}

	/**
	 * @return the y1
	 */
	public int getY1() {
		return y1;
	}

	/**
	 * @return the y2
	 */
	public int getY2() {
		return y2;
	}

	/**
	 * @return the meta move, which is stored in x1
	 */
	public int metaMove() {
		return x1;
	}

	/**
	 * @return the mPromoted
	 */
	public int getPromoted() {
		return mPromoted;
	}
	
	/**
	 * @return the mText value
	 */
	public String getText() {
		return mText;
	}
	
	/**
	 * @return the mBoardChecksum
	 */
	public int getBoardChecksum() {
		return mBoardChecksum;
	}

	/**
	 * @return the mCustomProperties
	 */
	public Map<String, String> getCustomProperties() {
		return mCustomProperties;
	}

	// Server ID is the move ID; -1 for moves created locally
	@Override
	public long getServerId() {
		return mMoveId;
	}

	public boolean isDrawDeclineMove() {
		return x1 == MetaMoveDeclineDraw;
	}

	public boolean isDrawOfferMove() {
		return x1 == MetaMoveDrawOffer;
	}

	public boolean isDrawMove() {
		return x1 == MetaMoveDrawMove;
	}
	
	public boolean isDeclineInviteMove() {
		return x1 == MetaMoveDeclineInvite;
	}
	
	public boolean isResignMove() {
		return x1 == MetaMoveResign;
	}
	
	public boolean isGameOverMove() {
		return x1 == MetaMoveGameOver;
	}
	
	public boolean isPassMove() {
		return x1 == MetaMovePass;
	}

	/**
	 * True only while the move id is still the -1 set by the local constructor.
	 */
	public boolean isLocal() {
		return getServerId() == -1;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MOVE").append('\n');
		builder.append("PK = ").append(getPrimaryKey()).append('\n');
		builder.append("ID = ").append(mMoveId).append('\n');
		builder.append("Created At = ").append(mCreatedAt).append('\n');
		builder.append("Index = ").append(mMoveIndex).append('\n');
		builder.append("User Id = ").append(mUserId).append('\n');
		builder.append("Game Id = ").append(mGameId).append('\n');
		builder.append("X1 = ").append(x1).append('\n');
		builder.append("X2 = ").append(x2).append('\n');
		builder.append("Y1 = ").append(y1).append('\n');
		builder.append("Y2 = ").append(y2).append('\n');
		builder.append("Promoted = ").append(mPromoted).append('\n');
		builder.append("Text = ").append(mText).append('\n');
		builder.append("Checksum = ").append(mBoardChecksum).append('\n');
		builder.append("Custom Properties = ").append(mCustomProperties).append('\n');
		return builder.toString();
	}
}
