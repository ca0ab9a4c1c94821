package com.meldelix.wfframework.datamodel;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a snapshot view of a WF game.
 */
public class WFGame extends WFModelObject {
    public static final String LOG_TAG = WFGame.class.getSimpleName();
    public static final String CUSTOM_DATA_KEY_NUDGE = "nudged";
    /**
     * Sorts newest first by last activity, using the creation date when a game has never been
     * updated. If both dates are null on a game, the outer compareTo throws a
     * NullPointerException.
     */
    public static final Comparator<WFGame> DESCENDING_DATE_ORDER_COMPARATOR = new Comparator<WFGame>() {
        public int compare(WFGame game1, WFGame game2) {
            int ret = (game2.getUpdatedAt() == null ? game2.getCreatedAt() : game2.getUpdatedAt())
                .compareTo(game1.getUpdatedAt() == null ? game1.getCreatedAt() : game1.getUpdatedAt());
            // On a tie in activity date, the later-created game comes first. A null creation date
            // on game2 forces -1, so game1 is placed first.
            if(ret == 0) {
                ret = game2.getCreatedAt() == null ? -1 : game2.getCreatedAt().compareTo(game1.getCreatedAt());
            }
            return ret;
        }
    };
    /**
     * This is the mirror image of the descending comparator, putting the oldest activity first. On
     * a tie, a null creation date on game1 forces 1, so game1 is placed last.
     */
    public static final Comparator<WFGame> ASCENDING_DATE_ORDER_COMPARATOR = new Comparator<WFGame>() {
        public int compare(WFGame game1, WFGame game2) {
            int ret = (game1.getUpdatedAt() == null ? game1.getCreatedAt() : game1.getUpdatedAt())
                .compareTo(game2.getUpdatedAt() == null ? game2.getCreatedAt() : game2.getUpdatedAt());
            if(ret == 0) {
                ret = game1.getCreatedAt() == null ? 1 : game1.getCreatedAt().compareTo(game2.getCreatedAt());
            }
            return ret;
        }
    };

    /**
     * These flags are read once, when the class loads. Later changes in the feature manager do not
     * reach the list ordering until the process restarts.
     */
    private static boolean mGameOverOldestFirst = Toybox.getFeatureManager().isActive("game-over-oldest-first");
    private static boolean mYourTurnNewestFirst = Toybox.getFeatureManager().isActive("your-turn-newest-first");
    private static boolean mYourTurnOldestFirst = Toybox.getFeatureManager().isActive("your-turn-oldest-first");
    private static boolean mTheirTurnOldestFirst = Toybox.getFeatureManager().isActive("their-turn-oldest-first");

    // Enumerated type for game creation type within the application.
    public static enum WFGameCreationType {
        Unknown(0, "unknown"),
        ContactList(1, "AddressBook"),
        Facebook(2, "Facebook"),
        PassAndPlay(3, "PassAndPlay"),
        Random(4, "Matchmaking"),
        Rematch(5, "Rematch"),
        UserName(6, "UserName"),
        SuggestedFriend(7, "Suggested"),
        ServerType(8, "Server"),
        LapsedUser(9, "reactExp2");

        private int mIndex;
        private String mZTrackString;

        /**
         * This is a linear scan over the constants. It returns null for an index that no constant
         * has, so callers must handle null.
         */
        public static WFGameCreationType valueByIndex(int index) {
            WFGameCreationType type = null;
            for (WFGameCreationType constant : WFGameCreationType.values()) {
                if (constant.index() == index) {
                    type = constant;
                    break;
                }
            }

            return type;
        }

        WFGameCreationType(int index, String ztrack_string) {
            this.mIndex = index;
            this.mZTrackString = ztrack_string;
        }

        public int index() {
            return mIndex;
        }
        
        public String zTrackString()
        {
        	return this.mZTrackString;
        }
        
        /**
         * This changes the tracking string on the shared enum constant. The new value is seen by
         * every user of that constant in the process.
         */
        public void setZTrackString(String ztrack_string)
        {
        	this.mZTrackString = ztrack_string;
        }
    };

    // Enumerated type for display state for the game.
    public static enum WFGameDisplayState {
        Unknown(0),
        Matchmaking(1),
        YourMove(2),
        TheirMove(3),
        YouWon(4),
        TheyWon(5),
        DeclinedInvite(6),
        Draw(7),
        OutOfSync(8),
        Hidden(9),
        YouResigned(10),
        TheyResigned(11);

        private int mIndex;

        /**
         * Returns null for an unknown index, the same as WFGameCreationType.valueByIndex.
         */
        public static WFGameDisplayState valueByIndex(int index) {
            WFGameDisplayState state = null;
            for (WFGameDisplayState constant : WFGameDisplayState.values()) {
                if (constant.index() == index) {
                    state = constant;
                    break;
                }
            }

            return state;
        }

        WFGameDisplayState(int index) {
            this.mIndex = index;
        }

        public int index() {
            return mIndex;
        }
    };

    // Static comparator for sorting a list of WFGame's by their order for the list display
    public static final Comparator<WFGame> LIST_DISPLAY_ORDER_COMPARATOR = new Comparator<WFGame>() {
        @Override
        public int compare(WFGame game1, WFGame game2) {
            int ret = 0;

            // The XOR is true only when exactly one game is matchmaking. If both or neither are
            // matchmaking, the later rules apply, and two matchmaking games compare by those rules
            // too.
            if((game1.getDisplayState() == WFGameDisplayState.Matchmaking) ^ (game2.getDisplayState() == WFGameDisplayState.Matchmaking)) {
                ret = game1.getDisplayState() == WFGameDisplayState.Matchmaking ? -1 : 1;
            }
            else {
                // Show a finished game that you initiated, where you have not yet viewed the game over screen, before other games.
                // These are a special case.
                boolean game1_is_fresh_game_over = game1.isGameOver() && !game1.hasViewedCurrentDisplayState() && game1.getCreatedByUserId() == WFFramework.getUserCenter().getCurrentUser().getUserId();
                // This needs a current user from the user center, so the comparator cannot run
                // before sign-in.
                boolean game2_is_fresh_game_over = game2.isGameOver() && !game2.hasViewedCurrentDisplayState() && game2.getCreatedByUserId() == WFFramework.getUserCenter().getCurrentUser().getUserId();
                if(game1_is_fresh_game_over && game2_is_fresh_game_over) {
                    // both are fresh
                    if (mGameOverOldestFirst) {
                        ret = ASCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                    } else {
                        ret = DESCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                    }
                }
                else if(game1_is_fresh_game_over) {
                    // game2 is not, so game 1 comes first (higher in list)
                    ret = -1;
                }
                else if(game2_is_fresh_game_over) {
                    // game1 is not, so game 1 comes after (lower in list)
                    ret = 1;
                }


                // otherwise, use more standard rules ordering
                else if (!game1_is_fresh_game_over && !game2_is_fresh_game_over) {
                    // First determine if the game is over or not.
                    if (game1.isGameOver() ^ game2.isGameOver()) {
                        ret = game1.isGameOver() ? 1 : -1;
                    } else if (game1.isGameOver() && game2.isGameOver()) {
                        if (mGameOverOldestFirst) {
                            ret = ASCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                        } else {
                            ret = DESCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                        }
                    } else if(game1.isYourTurn() ^ game2.isYourTurn()) {
                        ret = game1.isYourTurn() ? -1 : 1;
                    } else if((game1.getNumberOfUnreadChatMessages() != 0) ^ (game2.getNumberOfUnreadChatMessages() != 0)) {
                        ret = game1.getNumberOfUnreadChatMessages() == 0 ? 1 : -1;
                    } else {
                        if (game1.isYourTurn()) {
                            if (mYourTurnOldestFirst) {
                                ret = ASCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                            } else {
                                ret = DESCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                            }
                        } else {
                            // This branch also covers games in states that are neither over nor
                            // your move, such as TheirMove or OutOfSync. There is no
                            // theirTurnNewestFirst check, because mYourTurnNewestFirst is never
                            // read.
                            if (mTheirTurnOldestFirst) {
                                ret = ASCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                            } else {
                                ret = DESCENDING_DATE_ORDER_COMPARATOR.compare(game1, game2);
                            }
                        }
                    }
                }
            }
            return ret;
        }
    };
    
    private final long mGameId;
    private final Date mCreatedAt;
    private final long mCreatedByUserId;
    private final Date mUpdatedAt;
    private final long mOpponentId;
    private final String mOpponentName;
    private final WFGameDisplayState mDisplayState;
    private final String mDisplayString;
    private final int mNumberOfUnreadChatMessages;
    private final boolean mWasMatchMaking;
    private final boolean mIsMatchMaking;
    private final boolean mAcceptedInvite;
    private final long mRandomSeed;
    /**
     * This counter resets its meaning whenever the display state changes. The class itself only
     * stores it.
     */
    private final int mNumNudgesSentSinceDisplayStateChange; // number of nudges sent since the display state changed.
    private final boolean mCurrentDisplayStateViewed;
    private final String mGameData;
    private final Map<String, String> mCustomData;
    private final int mNumUnviewedNudges;

    /**
     * An empty instance with every field zero or null. getDisplayState() returns null, so the
     * is*State checks all return false.
     */
    public WFGame() {
        this.mGameId = 0;
        this.mCreatedAt = null;
        this.mCreatedByUserId = 0;
        this.mOpponentId = 0;
        this.mOpponentName = null;
        this.mDisplayState = null;
        this.mNumNudgesSentSinceDisplayStateChange = 0;
        this.mCurrentDisplayStateViewed = false;
        this.mDisplayString = null;
        this.mNumberOfUnreadChatMessages = 0;
        this.mUpdatedAt = null;
        this.mWasMatchMaking = false;
        this.mIsMatchMaking = false;
        this.mAcceptedInvite = false;
        this.mRandomSeed = 0;
        this.mGameData = null;
        this.mCustomData = null;
        this.mNumUnviewedNudges = 0;
    }

    /**
     * A constructor to init newly invited game.
     */
    public WFGame(long gameId, Date createdAt, long createdByUserId, long opponentId, String opponentName, boolean isMatchMakingGame, boolean wasMatchMakingGame, long randomSeed, int numNudgesSentSinceDisplayStateChange, String gameData, Map<String, String> customData, int numUnviewedNudges) {
        this.mGameId = gameId;
        this.mCreatedAt = createdAt;
        this.mCreatedByUserId = createdByUserId;
        this.mOpponentId = opponentId;
        this.mOpponentName = opponentName;
        this.mWasMatchMaking = wasMatchMakingGame;
        this.mIsMatchMaking = isMatchMakingGame;
        this.mRandomSeed = randomSeed;
        // This must come after the creator, opponent and matchmaking fields are set, because
        // getInitialGameState reads them.
        this.mDisplayState = getInitialGameState();
        this.mNumNudgesSentSinceDisplayStateChange = numNudgesSentSinceDisplayStateChange;
        this.mCurrentDisplayStateViewed = false;
        this.mDisplayString = null;
        this.mNumberOfUnreadChatMessages = 0;
        this.mUpdatedAt = null; // game hasn't started yet so updated at is null
        this.mAcceptedInvite = false;
        this.mGameData = gameData;
        this.mCustomData = customData;
        this.mNumUnviewedNudges = numUnviewedNudges;
    }

    /**
     * A constructor to init newly invited game.
     */
    @Deprecated
    public WFGame(long gameId, Date createdAt, long createdByUserId, long opponentId, String opponentName, boolean isMatchMakingGame, boolean wasMatchMakingGame, long randomSeed) {
        this(gameId, createdAt, createdByUserId, opponentId, opponentName, isMatchMakingGame, wasMatchMakingGame, randomSeed, 0, null, null, 0);
    }

    @Deprecated
    public WFGame(int primaryKey, long gameId, Date createdAt, Date updatedAt, long createdByUserId, long opponentId, String opponentName, WFGameDisplayState displayState, String displayString, int numberOfUnreadChatMessages, boolean wasMatchMaking, long randomSeed, boolean acceptedInvite, String gameData, Map<String, String> customData) {
        this(primaryKey, gameId, createdAt, updatedAt, createdByUserId, opponentId, opponentName, displayState, 0, false, displayString, numberOfUnreadChatMessages, wasMatchMaking, randomSeed, acceptedInvite, gameData, customData, 0);
    }

    /**
     * This full constructor always sets mIsMatchMaking to false. Only the invite constructor can
     * mark a game as currently matchmaking.
     */
    public WFGame(int primaryKey, long gameId, Date createdAt, Date updatedAt, long createdByUserId, long opponentId, String opponentName, WFGameDisplayState displayState, int numNudgesSentSinceDisplayStateChange, boolean currentDisplayStateViewed, String displayString, int numberOfUnreadChatMessages, boolean wasMatchMaking, long randomSeed, boolean acceptedInvite, String gameData, Map<String, String> customData, int numUnviewedNudges) {
        super(primaryKey);
        this.mGameId = gameId;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mCreatedByUserId = createdByUserId;
        this.mOpponentId = opponentId;
        this.mOpponentName = opponentName;
        this.mDisplayState = displayState;
        this.mNumNudgesSentSinceDisplayStateChange = numNudgesSentSinceDisplayStateChange;
        this.mCurrentDisplayStateViewed = currentDisplayStateViewed;
        this.mDisplayString = displayString;
        this.mNumberOfUnreadChatMessages = numberOfUnreadChatMessages;
        this.mWasMatchMaking = wasMatchMaking;
        this.mIsMatchMaking = false;
        this.mRandomSeed = randomSeed;
        this.mAcceptedInvite = acceptedInvite;
        this.mGameData = gameData;
        this.mCustomData = customData;
        this.mNumUnviewedNudges = numUnviewedNudges;
    }

    @Deprecated
    public WFGame(int primaryKey, long gameId, Date createdAt, Date updatedAt, long createdByUserId, long opponentId, String opponentName, WFGameDisplayState displayState, String displayString, int numberOfUnreadChatMessages, boolean wasMatchMaking, long randomSeed, boolean acceptedInvite) {
        this(primaryKey, gameId, createdAt, updatedAt, createdByUserId, opponentId, opponentName, displayState, displayString, numberOfUnreadChatMessages, wasMatchMaking, randomSeed, acceptedInvite, null, null);
    }

    public long getGameId() {
        return mGameId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public long getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * A game counts as unstarted exactly when it has no updated-at date, as set by the invite
     * constructor.
     */
    public boolean isUnstarted() {
        return mUpdatedAt == null;
    }

    public long getOpponentId() {
        return mOpponentId;
    }

    public WFGameDisplayState getDisplayState() {
        return mDisplayState;
    }

    public boolean hasViewedCurrentDisplayState() {
        return mCurrentDisplayStateViewed;
    }

    public int getNumNudgesSentSinceDisplayStateChange() {
        return mNumNudgesSentSinceDisplayStateChange;
    }

    public int getNumUnviewedNudges() {
        return mNumUnviewedNudges;
    }

    public String getOpponentName() {
        return mOpponentName;
    }

    public boolean wasMatchMaking() {
        return mWasMatchMaking;
    }

    public String getDisplayString() {
        return mDisplayString;
    }

    /**
     * The opponent id 4 marks a pass-and-play game.
     */
    public boolean isPassAndPlay() {
        return mOpponentId == 4;
    }

    public boolean isDeclinedByOpponent() {
        // If the opponent id equals the creator id, the current user is the one who declined.
        // Otherwise the opponent declined.
        return mDisplayState == WFGameDisplayState.DeclinedInvite && mOpponentId != mCreatedByUserId;
    }

    public boolean isDeclinedByYou() {
        return mDisplayState == WFGameDisplayState.DeclinedInvite && mOpponentId == mCreatedByUserId;
    }

    public boolean isInviteDeclined(long pUserId) {
        return mDisplayState == WFGameDisplayState.DeclinedInvite && mOpponentId == pUserId;
    }

    public boolean isMatchMaking() {
        return mIsMatchMaking;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    public int getNumberOfUnreadChatMessages() {
        return mNumberOfUnreadChatMessages;
    }

    public boolean isYourTurn() {
        return getDisplayState() == WFGameDisplayState.YourMove;
    }

    public boolean isTheirTurn() {
        return getDisplayState() == WFGameDisplayState.TheirMove;
    }

    /**
     * Declined, hidden and resigned games count as over as well. This pushes them into the
     * game-over tier of the list ordering.
     */
    public boolean isGameOver() {
        return getDisplayState() == WFGameDisplayState.TheyWon ||
            getDisplayState() == WFGameDisplayState.YouWon ||
            getDisplayState() == WFGameDisplayState.Draw ||
            getDisplayState() == WFGameDisplayState.DeclinedInvite ||
            getDisplayState() == WFGameDisplayState.Hidden ||
            getDisplayState() == WFGameDisplayState.TheyResigned ||
            getDisplayState() == WFGameDisplayState.YouResigned;
    }

    public boolean wasResigned() {
		return getDisplayState() == WFGameDisplayState.TheyResigned ||
                getDisplayState() == WFGameDisplayState.YouResigned;
	}
    
    public boolean isGameOutOfSync() {
        return getDisplayState() == WFGameDisplayState.OutOfSync;
    }

    public WFGameDisplayState getInitialGameState() {
        return isMatchMaking() ? WFGameDisplayState.Matchmaking : getInitialTurnState();
    }

    /**
     * If the creator is recorded as the opponent, the game was created by the other side, so the
     * current user waits for their move.
     */
    public WFGameDisplayState getInitialTurnState() {
        return getCreatedByUserId() == getOpponentId() ? WFGameDisplayState.TheirMove : WFGameDisplayState.YourMove;
    }

    public boolean isOfflineGame() {
        // Negative game ids mark games that exist only locally.
        return mGameId < 0;
    }

    public boolean isAcceptedInvite() {
        return mAcceptedInvite;
    }

    /**
     * Returns the server ID for this game.
     *
     * @return Returns the server ID for this game.
     */
    @Override
    public long getServerId() {
        return this.mGameId;
    }

    /**
     * Gets the timestamp of the last nudge. May be null if no nudge was ever sent.
     * @return the nudge time, or null if none is stored
     */
    public Date getNudgeTimestamp() {
        Date date = null;
        if (getGameData() != null && getGameData().length() != 0) {
            try {
                // The nudge time is stored in the game data JSON as a string of epoch seconds. For
                // example, "1000" becomes a Date at 1,000,000 ms. A malformed JSON yields null,
                // but a non-numeric value throws a NumberFormatException, which this code does not
                // catch.
                JSONObject data = new JSONObject(getGameData());
                if (data.has(CUSTOM_DATA_KEY_NUDGE)) {
                    long nudgeTime = Long.valueOf(data.getString(CUSTOM_DATA_KEY_NUDGE));
                    date = new Date(nudgeTime * 1000);
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        return date;
    }

    /**
     * Returns the game's custom data.
     * @return the custom data, may be null
     */
    public Map<String, String> getCustomData() {
        return mCustomData;
    }

    /**
     * Returns the raw data for this game.
     * @return the raw game data, may be null
     */
    public String getGameData() {
        return mGameData;
    }

    // Game data is final; this does nothing.
    public void setGameData(String pGameData) {
    }

    public String lastMoveToString(Context pContext) {
        // A null updated-at leaves fdate at 0. The elapsed time is then measured from the epoch
        // and reads as many days ago.
        long fdate = 0;
        Date lastMovedAt = getUpdatedAt();
        if(lastMovedAt != null) {
            fdate = lastMovedAt.getTime();
        }

        Calendar calendar = Calendar.getInstance();
        long today = calendar.getTimeInMillis();
        long pastTimeInMillis = today - fdate;

        int secondsAgo = 0, minutesAgo, hoursAgo, daysAgo;
        String stringToReturn = pContext.getString(R.string.txt_time_moments);

        // A future or equal timestamp keeps the "moments" text. So does anything under one second.
        if(pastTimeInMillis > 0)
        {
            // Each unit is truncated. For example, 90,061,000 ms gives 90,061 s, 1,501 min, 25 h
            // and 1 day, so it shows "1 day ago" with an empty plural suffix.
            secondsAgo = (int) (pastTimeInMillis/1000);
            minutesAgo = secondsAgo / 60;
            hoursAgo = minutesAgo / 60;
            daysAgo = hoursAgo / 24;

            if(daysAgo >= 1) {
                stringToReturn = pContext.getString(R.string.txt_time_days_ago_2, daysAgo, (daysAgo == 1) ? "" : "s");
            } else if(hoursAgo >= 1) {
                stringToReturn = pContext.getString(R.string.txt_time_hours_ago_2, hoursAgo, (hoursAgo == 1) ? "" : "s");
            } else if(minutesAgo >= 1) {
                stringToReturn = pContext.getString(R.string.txt_time_minutes_ago_2, minutesAgo, (minutesAgo == 1) ? "" : "s");
            } else if(secondsAgo >= 1) {
                stringToReturn = pContext.getString(R.string.txt_time_seconds_ago_2, secondsAgo, (secondsAgo == 1) ? "" : "s");
            }
        }

        return stringToReturn;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GAME").append("\n");
        builder.append("PK = ").append(this.getPrimaryKey()).append("\n");
        builder.append("ID = ").append(this.mGameId).append("\n");
        builder.append("Created At = ").append(this.mCreatedAt).append("\n");
        builder.append("Updated At = ").append(this.mUpdatedAt).append("\n");
        builder.append("Created By User Id = ").append(this.mCreatedByUserId).append("\n");
        builder.append("Opponent Id = ").append(this.mOpponentId).append("\n");
        builder.append("Opponent Name = ").append(this.mOpponentName).append("\n");
        builder.append("Display State = ").append(this.mDisplayState).append("\n");
        builder.append("Nudges sent since display state changed = ").append(this.mNumNudgesSentSinceDisplayStateChange).append("\n");
        builder.append("Current Display State Viewed = ").append(this.mCurrentDisplayStateViewed).append("\n");
        builder.append("Display String = ").append(this.mDisplayString).append("\n");
        builder.append("Unread Chats = ").append(this.mNumberOfUnreadChatMessages).append("\n");
        builder.append("Was Match Making = ").append(this.mWasMatchMaking).append("\n");
        builder.append("Random Seed = ").append(this.mRandomSeed).append("\n");
        builder.append("Accepted Invite = ").append(this.mAcceptedInvite).append("\n");
        builder.append("Game Data = ").append(this.mGameData).append("\n");
        builder.append("Custom Data = ").append(this.mCustomData).append("\n");
        builder.append("Unviewed Nudges = ").append(this.mNumUnviewedNudges).append("\n");
        return builder.toString();
    }
}
