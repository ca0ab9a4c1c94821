package com.meldelix.toybox.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the authenticated user from the Facebook social graph.
 */
public class FacebookUser {
    /** Facebook ID. */
    private final long mId;

    /** Convenience properties. */
    private final String mEmail;
    private final String mFirstName;
    private final String mLastName;

    /** Dynamic friends lists. */
    private List<FacebookFriend> mFacebookFriends;
    private List<FacebookFriend> mAppFriends;

    /**
     * Creates a new instance of a Facebook user.
     * @param id Unique 64-bit ID of the user.
     * @param firstName First name of the user.
     * @param lastName Last name of the user.
     * @param email Email address of the user.
     */
    public FacebookUser(final long id, final String firstName, final String lastName, final String email) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
    }

    /**
     * The display name representing the user.
     * @return The display name representing the user.
     */
    public String getDisplayName() {
        // Always joins the names with a single space, even when either is empty.
        return mFirstName + " " + mLastName;
    }

    /**
     * The short display name representing the user.
     * @return The short display name representing the user.
     */
    public String getShortDisplayName() {
        // An empty or null last name falls back to the full display name, which then ends in a
        // trailing space.
        return mLastName != null && mLastName.length() > 0 ? mFirstName + " " +
                mLastName.charAt(0) + "." : getDisplayName();
    }

    /**
     * A unique identifier for the user.
     * @return A unique identifier for the user.
     */
    public long getId() {
        return mId;
    }

    /**
     * The authenticated user's email address.
     * @return The authenticated user's email address.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * The authenticated user's first name.
     * @return The authenticated user's first name.
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * The authenticated user's last name.
     * @return The authenticated user's last name.
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * Gets the user's in-app friends.
     * @return The user's in-app friends.
     */
    public synchronized List<FacebookFriend> getAppFriends() {
        // Returns the live list, not a copy. Null means not loaded, and is distinct from an empty
        // list.
        return mAppFriends;
    }

    /**
     * Never returns null. It returns an empty list both when friends are not loaded and when there
     * are none, so the two cases look the same.
     */
    public synchronized List<Long> getAppFriendIds() {
        List<Long> rtn = null;
        if (mAppFriends == null) {
            rtn = new ArrayList<Long>();
        } else {
            rtn = new ArrayList<Long>( mAppFriends.size());
            for (final FacebookFriend friend : mAppFriends) {
                rtn.add(friend.getFacebookId());
            }
        }

        return rtn;
    }

    /**
     * Stores the caller's list as is; later changes by the caller show through, outside this lock.
     * Passing null marks the friends as not loaded again.
     */
    public synchronized void setFacebookFriends(
            final List<FacebookFriend> facebookFriends)
    {
        mFacebookFriends = facebookFriends;
    }

    /**
     * Same ownership as setFacebookFriends: the list is held, not copied.
     */
    public synchronized void setAppFriends(final List<FacebookFriend> appFriends)
    {
        mAppFriends = appFriends;
    }

    /**
     * Checks if the Facebook friends are loaded.
     *
     * @return Checks if the Facebook friends are loaded.
     */
    public synchronized boolean areFacebookFriendsLoaded() {
        return mFacebookFriends != null;
    }

    /**
     * Checks if the in-app friends are loaded.
     *
     * @return Checks if the in-app friends are loaded.
     */
    public synchronized boolean areAppFriendsLoaded() {
        return mAppFriends != null;
    }

    /**
     * Gets the user's friends.
     * @return The user's friends.
     */
    public synchronized List<FacebookFriend> getFacebookFriends() {
        // Live list returned; iterating it outside this object's lock can race with
        // setFacebookFriends.
        return mFacebookFriends;
    }

    /**
     * Gets the user's Facebook friends IDs.
     */
    public synchronized List<Long> getFbFriendIds() {
        List<Long> rtn = null;
        if (mFacebookFriends == null) { // Friends may not have been loaded yet.
            rtn = new ArrayList<Long>();
        } else {
            rtn = new ArrayList<Long>(mFacebookFriends.size());
            for (final FacebookFriend friend : mFacebookFriends) {
                rtn.add(friend.getFacebookId());
            }
        }

        return rtn;
    }

    /**
     * Determines if a Facebook ID is a Facebook friend of the user.
     * @param idIn Facebook ID tested to be a friend.
     * @return If the Facebook ID is a friend.
     */
    public synchronized boolean isFacebookFriend(final long idIn) {
        boolean rtn = false;

        if (mFacebookFriends != null) {
            for (final FacebookFriend friend : mFacebookFriends) {
                if (idIn == friend.getFacebookId()) {
                    rtn = true;
                    break;
                }
            }
        }

        return rtn;
    }

    /**
     * Determines if a Facebook ID is installed within this application by one of the
     * user's friends.
     *
     * @param idIn Facebook ID tested to have this application and be a friend.
     * @return If the Facebook ID is an in-app friend.
     */
    public synchronized boolean isAppFriend(final long idIn) {
        boolean rtn = false;

        if (mAppFriends != null) {
            for (final FacebookFriend friend : mAppFriends) {
                if (idIn == friend.getFacebookId()) {
                    rtn = true;
                    break;
                }
            }
        }

        return rtn;
    }

    /**
     * Gets the number of friends for the authenticated user, or 0 if not loaded.
     *
     * @return The number of friends for the authenticated user.
     */
    public synchronized int getFacebookFriendCount() {
        return areFacebookFriendsLoaded() ? mFacebookFriends.size() : 0;
    }

    /**
     * Gets the number of game-installed friends for the authenticated user, or 0 if not loaded.
     *
     * @return The number of game-installed friends for the authenticated user.
     */
    public synchronized int getAppFriendCount() {
        return areAppFriendsLoaded() ? mAppFriends.size() : 0;
    }

    /**
     * Gets the FacebookFriend instance that represents the supplied id. If the id is not a
     * friend of the authenticated user, null is returned.
     *
     * @param id Facebook ID of the friend.
     * @return A FacebookFriend instance that represents the id.
     */
    public synchronized FacebookFriend getFacebookFriendById(final long id) {
        FacebookFriend ff = null;
        if (mFacebookFriends != null) {
            for (FacebookFriend f : mFacebookFriends) {
                if (id == f.getFacebookId()) {
                    ff = f;
                    break;
                }
            }
        }
        return ff;
    }

    @Override
    public String toString() {
        return String.format("<%s: %d - '%s %s' (%s)>",
                this.getClass().getName(), mId, mFirstName, mLastName, mEmail);
    }
}
