package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFSuggestedFriend;

import java.util.List;

/**
 * Manager for suggested opponents; init is expected to run before getSuggestedFriends is called.
 */
public interface WFSuggestedFriendsManager {

    /**
     * The Context is final in the signature, so implementations cannot reassign the parameter.
     */
    void init(final Context pContext);

    /**
     * Returns the list of suggested friends for the current user. Will remove users that already
     * have a game created if desired.
     * @param pNumberOfSuggestedFriendsToFetch The number of friends to fetch.
     * @param pRemoveUsersThatAlreadyHaveGames If true, it will remove users that already have games.
     * @return The list of suggested friends.
     */
    public List<WFSuggestedFriend> getSuggestedFriends(int pNumberOfSuggestedFriendsToFetch,
                                                       boolean pRemoveUsersThatAlreadyHaveGames);

    /**
     * Gets the category for the current user.
     * @return The category for the current user.
     */
    public WFSuggestedFriend.WFSuggestedFriendCategory getCurrentUserCategory();

    /**
     * Call this any time a game is created from a suggested friend opponent.
     */
    public void gameCreatedThroughSuggestedFriends();
}
