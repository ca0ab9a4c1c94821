package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;

import java.util.List;

/**
 * This class serves as the primary interface to the leaderboard system.
 */
public interface WFLeaderboardCenter
{

    /**
     * Used to signify if the leaderboard feature is enabled.
     * @return True if the leaderboard feature is enabled.
     */
    boolean isEnabled();

    /**
     * Used to retrieve the list of leaderboard entries.
     * @return The list of leaderboard entries.
     */
    List<WFLeaderboardEntry> getLeaderboardEntries();

    /**
     * Gets a cached leaderboard entry for a given user.
     * @param pUserId The user id to get the leaderboard entry for.
     * @return The cached leaderboard entry, null if the entry cannot be found.
     */
    WFLeaderboardEntry getLeaderboardEntry(long pUserId);

    /**
     * Gets the leaderboard entries for the given GWF user ids.
     * @param pContext The application context to use.
     * @param pUserIds The list of user IDs to get the leaderboard entries for.
     * @param pFriendsCallback The callback to return the leaderboard entries in.
     */
    void getLeaderboardEntriesForGWFUsers(Context pContext,
                                          List<Long> pUserIds,
                                          WFCallback<List<WFLeaderboardEntry>> pFriendsCallback);

    /**
     * Gets the leaderboard entries for the given Facebook user ids.
     * @param pContext The application context to use.
     * @param pFacebookUserIds The list of Facebook IDs to get the leaderboard entries for.
     * @param pCallback The callback to return the leaderboard entries in.
     */
    void getLeaderboardEntriesForFacebookUsers(Context pContext,
                                               List<Long> pFacebookUserIds, 
                                               WFCallback<List<WFLeaderboardEntry>> pCallback);

}
