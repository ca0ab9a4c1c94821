/*
 * Picks a shuffled handful of locally stored users to suggest as opponents, based on how engaged
 * the current user is. getSuggestedFriends counts the user's active games, sorts local users into
 * new, low-engagement and high-engagement buckets, and chooses a set of buckets for the user's own
 * tier. It then draws one unused user per bucket until the configured pick count is reached,
 * logging each outcome through the Toybox analytics manager. selectRandomFriend shares a set of
 * excluded user ids across draws, so no one is suggested twice. getCurrentUserCategory applies
 * similar thresholds to classify the current user alone.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;
import android.text.format.DateUtils;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class WFDefaultSuggestedFriendsManager extends WFBaseAppModelCenter implements WFSuggestedFriendsManager {


    /**
     * Limit passed to getGames when counting active games; games beyond the returned list are not
     * counted.
     */
    static private final int MAX_GAME_OVER_GAMES = 100;

    /**
     * Pairs a bucket with an optional activity cutoff, where null means no activity requirement.
     * The same bucket list can appear in several entries, which gives it more chances to be drawn
     * from.
     */
    private final class SuggestedFriendList {
        public final List<WFSuggestedFriend> mSuggestedFriends;
        public final Date mCutoffDate;

        public SuggestedFriendList(List<WFSuggestedFriend> suggestedFriends, Date cutoffDate) {
            mSuggestedFriends = suggestedFriends;
            mCutoffDate = cutoffDate;
        }

        public SuggestedFriendList(List<WFSuggestedFriend> suggestedFriends) {
            this(suggestedFriends, null);
        }
    }

    public WFDefaultSuggestedFriendsManager()
    {
        super();
    }

    @Override
    public void init(Context context)
    {
        super.init(context);
    }

    /**
     * maxFriends only sets the result list's initial capacity; the number returned comes from the
     * config pick counts. considerNumMoves chooses between the moves-list rules (tier plus how
     * many games await the user's move) and the single-pick create-a-game rules. It also chooses
     * the analytics label.
     */
    @Override
    public List<WFSuggestedFriend> getSuggestedFriends(int maxFriends, boolean considerNumMoves) {

        // Tier bounds come from config and are checked as inclusive ranges.
        int activeGameLowMax = WFAppConfig.getUserLowEngagementMax();
        int activeGameHighMin = WFAppConfig.getUserHighEngagementMin();
        int activeGameHighMax = WFAppConfig.getUserHighEngagementMax();

        int activeGameLowMin = WFAppConfig.getUserLowEngagementMin();

        long millisIn14Days = 14 * DateUtils.DAY_IN_MILLIS;

        // Local users created after this instant, 14 days before now, count as new.
        Date suggestedFriendNewDate = new Date(System.currentTimeMillis() - millisIn14Days);

        List<WFUser> localUsers = WFFramework.getLocalStorage().findUsers();

        // Buckets for all friends matching each possible category
        List<WFSuggestedFriend> activeHighFriends = new ArrayList<WFSuggestedFriend>();
        List<WFSuggestedFriend> activeLowFriends = new ArrayList<WFSuggestedFriend>();
        List<WFSuggestedFriend> activeNewFriends = new ArrayList<WFSuggestedFriend>();

        // Result list (after selection and random ordering)
        List<WFSuggestedFriend> suggestedFriendsResult = new ArrayList<WFSuggestedFriend>(maxFriends);


        List<SuggestedFriendList> tempFriends = new ArrayList<SuggestedFriendList>();

        // Seeded with the current user's id and the id of every active opponent, so neither the
        // user nor anyone they already play is suggested.
        HashSet<Long> currentOpponentIds = new HashSet<Long>();

        WFUser user = WFFramework.getUserCenter().getCurrentUser();
        if (user != null) {
            currentOpponentIds.add(user.getUserId());
        }

        int myActiveGames = 0;
        int theirActiveGames = 0;

        // Only YourMove and TheirMove games count as active; games in any other display state are
        // ignored.
        List<WFGame> allActiveGames = WFFramework.getGameCenter().getGames(MAX_GAME_OVER_GAMES);
        for (WFGame game : allActiveGames) {
            if (game.getDisplayState() == WFGame.WFGameDisplayState.YourMove) {
                myActiveGames++;
                currentOpponentIds.add(game.getOpponentId());
            } else if (game.getDisplayState() == WFGame.WFGameDisplayState.TheirMove) {
                theirActiveGames++;
                currentOpponentIds.add(game.getOpponentId());
            }
        }

        final int activeGames = myActiveGames + theirActiveGames;

        // userIsActive means the user is in the high tier. If the low and high ranges overlap, the
        // low-tier check further down takes precedence.
        boolean userIsActive = activeGames >= activeGameHighMin && activeGames <= activeGameHighMax;

        // Users above the high tier, or in it while high-tier suggestions are disabled, get an
        // empty list.
        if ((activeGames > activeGameHighMax) ||
            ((!WFAppConfig.isSuggestedFriendsForHighUsersEnabled()) && userIsActive)) {
            Toybox.getAnalyticsManager().ztSampledCount("suggested_friends",
                                                        considerNumMoves ? "moves_list" : "create_a_game",
                                                        "failed",
                                                        "above_highly",
                                                        null,
                                                        Integer.toString(0),
                                                        null,
                                                        100);
            return suggestedFriendsResult;
        }

        // start categorizing
        for (WFUser localUser : localUsers) {
            // Each local user lands in at most one bucket, based on creation date and their own
            // active-game count. New takes precedence over low, and low over high. Users outside
            // both ranges are dropped.
            if (localUser != null) {
                if (localUser.getCreatedAt() != null && localUser.getCreatedAt().after(suggestedFriendNewDate)) {
                    activeNewFriends.add(new WFSuggestedFriend(localUser, WFSuggestedFriend.WFSuggestedFriendCategory.NewUser));
                }
                else if (localUser.getNumActiveGames() >= activeGameLowMin && localUser.getNumActiveGames() <= activeGameLowMax) {
                    activeLowFriends.add(new WFSuggestedFriend(localUser, WFSuggestedFriend.WFSuggestedFriendCategory.LowEngagement));
                }
                else if (localUser.getNumActiveGames() >= activeGameHighMin && localUser.getNumActiveGames() <= activeGameHighMax) {
                    activeHighFriends.add(new WFSuggestedFriend(localUser, WFSuggestedFriend.WFSuggestedFriendCategory.HighEngagement));
                }
            }
        }

        // Pick user's category lists and number of entries
        int numPicks = 0;
        // Say the low range is 1–5: a user with 3 active games, none of them their move, on the
        // moves list gets one low entry and two high entries. numPicks then comes from
        // getUserLowEngagementNoGames.
        if (activeGames >= activeGameLowMin && activeGames <= activeGameLowMax) {
            if (considerNumMoves) {
                switch(myActiveGames) {
                    case 0:
                        // A low engagement user with no moves draws from 1 instance of {low} and 2 of {high}
                        numPicks = WFAppConfig.getUserLowEngagementNoGames();
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        tempFriends.add(new SuggestedFriendList(activeHighFriends));
                        tempFriends.add(new SuggestedFriendList(activeHighFriends));
                        break;

                    case 1:
                        // A low engagement user with one move draws from 2 instances of {high}
                        numPicks = WFAppConfig.getUserLowEngagementOneGame();
                        tempFriends.add(new SuggestedFriendList(activeHighFriends));
                        tempFriends.add(new SuggestedFriendList(activeHighFriends));
                        break;

                    default:
                        // A low engagement user with many moves draws from 1 instance of {high}
                        numPicks = WFAppConfig.getUserLowEngagementManyGames();
                        tempFriends.add(new SuggestedFriendList(activeHighFriends));
                        break;
                }
            }
            else {
                // Pick one from {low} or from {high} friends active within the last day
                numPicks = 1;
                tempFriends.add(new SuggestedFriendList(activeLowFriends));
                // The high bucket in this entry only yields users whose last game activity falls
                // within the past 24 hours.
                tempFriends.add(new SuggestedFriendList(activeHighFriends, new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)));
            }
        }
        else if (userIsActive) {
            if (considerNumMoves) {
                switch(myActiveGames) {
                    case 0:
                        // A high engagement user with no moves draws from 2 instances of {low} and 2 of {new}
                        numPicks = WFAppConfig.getUserHighEngagementNoGames();
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        tempFriends.add(new SuggestedFriendList(activeNewFriends));
                        tempFriends.add(new SuggestedFriendList(activeNewFriends));
                        break;

                    case 1:
                        // A high engagement user with one move draws from 2 instances of {low}
                        numPicks = WFAppConfig.getUserHighEngagementOneGame();
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        break;

                    default:
                        // A high engagement user with many moves draws from 1 instance of {low}
                        numPicks = WFAppConfig.getUserHighEngagementManyGames();
                        tempFriends.add(new SuggestedFriendList(activeLowFriends));
                        break;
                }
            }
            else {
                // Pick one from {low} or {new}
                numPicks = 1;
                tempFriends.add(new SuggestedFriendList(activeLowFriends));
                tempFriends.add(new SuggestedFriendList(activeNewFriends));
            }
        }

        // numPicks stays 0 when the user fits neither tier, for example with fewer active games
        // than the low minimum. It also stays 0 when the configured pick count is itself 0.
        if (numPicks == 0) {
            Toybox.getAnalyticsManager().ztSampledCount("suggested_friends",
                                                        considerNumMoves ? "moves_list" : "create_a_game",
                                                        "failed",
                                                        "user_not_categorized",
                                                        null,
                                                        Integer.toString(0),
                                                        null,
                                                        100);
            return suggestedFriendsResult;
        }

        // Give this randomly-selected list some overall shuffle variety
        Collections.shuffle(tempFriends);

        // next, iterate over the lists, taking one friend from each list until numPicks are collected
        for (SuggestedFriendList friends : tempFriends) {
            // Because the entries were shuffled, buckets are tried in random order. An empty or
            // exhausted bucket returns null and is skipped, so fewer than numPicks may come back.
            // At most one user is taken per entry, so three entries can never give more than
            // three.
            WFSuggestedFriend selected = selectRandomFriend(friends.mSuggestedFriends, currentOpponentIds, friends.mCutoffDate);
            if (selected != null) {
                suggestedFriendsResult.add(selected);
            } else {
                continue;
            }
            // The result grows by one at a time, so an equality check is enough to stop once
            // numPicks is reached.
            if (suggestedFriendsResult.size() == numPicks) {
                // done
                break;
            }
        }

        // An empty result is logged as a no_matches failure; otherwise the count is logged as a
        // success.
        int size = suggestedFriendsResult.size();
        if (size == 0) {
            Toybox.getAnalyticsManager().ztSampledCount("suggested_friends",
                                                        considerNumMoves ? "moves_list" : "create_a_game",
                                                        "failed",
                                                        "no_matches",
                                                        null,
                                                        Integer.toString(0),
                                                        null,
                                                        100);
        } else {
            Toybox.getAnalyticsManager().ztSampledCount("suggested_friends",
                                                        considerNumMoves ? "moves_list" : "create_a_game",
                                                        "succeeded",
                                                        null,
                                                        null,
                                                        Integer.toString(size),
                                                        null,
                                                        100);
        }

        return suggestedFriendsResult;
    }

    /**
     * Shuffles the bucket in place, which also reorders the shared list seen by later entries.
     * Returns the first user not already excluded who, when a cutoff is given, was last active
     * after it. The chosen id is added to the shared exclusion set, so a bucket listed twice never
     * yields the same user twice. Returns null when nobody qualifies.
     */
    private static WFSuggestedFriend selectRandomFriend(List<WFSuggestedFriend> friends,
                                                        HashSet<Long> currentOpponentIds,
                                                        Date activeRequired)
    {
        Collections.shuffle(friends);
        for (WFSuggestedFriend friend : friends) {
            if (!currentOpponentIds.contains(friend.getUser().getUserId()) && (activeRequired == null ||
                   (friend.getUser().getLastGameActiveDate() != null && friend.getUser().getLastGameActiveDate().after(activeRequired)))) {
                currentOpponentIds.add(friend.getUser().getUserId());
                return friend;
            }
        }
        return null;
    }

    /**
     * Uses the same config thresholds as getSuggestedFriends, with two differences: NewUser is
     * decided for the current user before games are counted, and there is no separate above-high
     * outcome. Anything outside both ranges stays None.
     */
    @Override
    public WFSuggestedFriend.WFSuggestedFriendCategory getCurrentUserCategory()
    {
        long millisIn14Days = 14 * DateUtils.DAY_IN_MILLIS;

        Date suggestedFriendNewDate = new Date(System.currentTimeMillis() - millisIn14Days);

        WFSuggestedFriend.WFSuggestedFriendCategory category = WFSuggestedFriend.WFSuggestedFriendCategory.None;

        WFUser privacyUser = WFFramework.getUserCenter().getCurrentUser();
        // With no current user, the category is None.
        if (privacyUser == null) {
            return category;
        }
        // New users are returned as NewUser before games are counted.
        if (privacyUser.getCreatedAt() != null && privacyUser.getCreatedAt().after(suggestedFriendNewDate)) {
            return WFSuggestedFriend.WFSuggestedFriendCategory.NewUser;
        }

        int activeGameLowMin = WFAppConfig.getUserLowEngagementMin();
        int activeGameLowMax = WFAppConfig.getUserLowEngagementMax();
        int activeGameHighMin = WFAppConfig.getUserHighEngagementMin();
        int activeGameHighMax = WFAppConfig.getUserHighEngagementMax();

        int activeGames = 0;

        // Counts active games the same way getSuggestedFriends does, but without tracking whose
        // move it is.
        List<WFGame> games = WFFramework.getGameCenter().getGames(MAX_GAME_OVER_GAMES);
        for (WFGame game : games) {
            if (game.getDisplayState() == WFGame.WFGameDisplayState.YourMove || game.getDisplayState() == WFGame.WFGameDisplayState.TheirMove) {
                activeGames++;
            }
        }

        // The low range wins over the high range when they overlap, matching the order in
        // getSuggestedFriends.
        if (activeGames >= activeGameLowMin && activeGames <= activeGameLowMax) {
            category = WFSuggestedFriend.WFSuggestedFriendCategory.LowEngagement;
        }
        else if ((activeGames >= activeGameHighMin && activeGames <= activeGameHighMax)) {
            category = WFSuggestedFriend.WFSuggestedFriendCategory.HighEngagement;
        }
        return category;
    }

    /**
     * Empty, so starting a game from a suggestion records nothing here.
     */
    @Override
    public void gameCreatedThroughSuggestedFriends()
    {
    }

}
