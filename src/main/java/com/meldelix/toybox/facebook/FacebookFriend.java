package com.meldelix.toybox.facebook;

import java.util.Comparator;

/**
 * Represents a friend of the authenticated user from the Facebook social graph.
 *
 * Unlike FacebookUser, only the ID and the display name are held.
 */
public class FacebookFriend {
    /** Compares FacebookFriends by their name property. */
    public static final Comparator<FacebookFriend> ALPHA_ORDER_COMPARATOR =
            new Comparator<FacebookFriend>()
    {
        // A null friend or null name sorts first, before any named friend. Two nulls give -1 in
        // both orders, so the ordering is not symmetric for them.
        public int compare(FacebookFriend ffOne, FacebookFriend ffTwo) {
            if (ffOne == null || ffOne.mName == null) {
                return -1;
            }
            if (ffTwo == null || ffTwo.mName == null) {
                return 1;
            }
            // Case-insensitive, normalised to -1, 0 or 1.
            return ffOne.mName.compareToIgnoreCase(ffTwo.mName) > 0 ? 1 :
                (ffOne.mName.compareToIgnoreCase(ffTwo.mName) < 0 ? -1 : 0);
        }
    };

    /** Compares FacebookFriends by the last word of their name. */
    public static final Comparator<FacebookFriend> ALPHA_SURNAME_ORDER_COMPARATOR =
            new Comparator<FacebookFriend>()
    {
        public int compare(FacebookFriend ffOne, FacebookFriend ffTwo) {
            // No null checks here, unlike ALPHA_ORDER_COMPARATOR. A name with no space gives
            // lastIndexOf -1, so the whole name is used. The kept surname excludes its leading
            // space.
            final String lastOne = ffOne.mName.substring(ffOne.mName.lastIndexOf(" ") + 1);
            final String lastTwo = ffTwo.mName.substring(ffTwo.mName.lastIndexOf(" ") + 1);
            return lastOne.compareToIgnoreCase(lastTwo) > 0 ? 1 :
                (lastOne.compareToIgnoreCase(lastTwo) < 0 ? -1 : 0);
        }
    };

    /** Facebook ID. */
    private long mId = 0;

    /** Full name to display. */
    private String mName;

    /**
     * Infers a short name from the full name. This assumes a standardized English naming
     * convention (first last).
     *
     * @param sNameIn Full display name, formatted with first and last name.
     * @return Short name.
     */
    public static String getShortDisplayName(final String sNameIn) {
        String rtn = sNameIn;

        // Only the first space splits, so "Mary Ann Lee" becomes "Mary A.". A null name throws
        // here.
        int iIndex = sNameIn.indexOf(' ');
        if (iIndex != -1) {
            String sFirstName = sNameIn.substring( 0, iIndex);
            // The initial needs a character after the space. "Bob " has the space at the last
            // index, so the result is just "Bob".
            String sLastNameInitial = iIndex <= sNameIn.length() - 2 ? sNameIn.substring( iIndex + 1, iIndex + 2) : null;
            rtn = (sLastNameInitial == null ? sFirstName : String.format("%s %s.", sFirstName, sLastNameInitial));
        }

        return rtn;
    }

    /**
     * Creates a new instance of a Facebook Friend.
     *
     * @param pId Facebook ID.
     * @param pName Display name.
     */
    public FacebookFriend(final long pId, final String pName) {
        mId = pId;
        mName = pName;
    }

    /**
     * Gets the Facebook ID of the user.
     * @return Facebook ID of the user.
     */
    public long getFacebookId() {
        return mId;
    }

    /**
     * The display name representing the user.
     * @return The display name representing the user.
     */
    public String getDisplayName() {
        return mName;
    }

    /**
     * The shortened name for the user using the first name and an initial for the
     * last name.
     *
     * @return The short name representing the user.
     */
    public String getShortDisplayName() {
        return getShortDisplayName( mName);
    }

    /**
     * Textual representation of the friend.
     * @return Textual representation of the friend.
     */
    public String toString() {
        return String.format("<FacebookFriend id:%d name:%s>", mId, mName);
    }

    /**
     * Determines if two FacebookFriend instances represent the same user.
     * @return If two FacebookFriend instances represent the same user.
     */
    public boolean equals(final Object o) {
        // Identity is the Facebook ID alone; names are ignored. hashCode matches this by hashing
        // the same ID.
        return this == o ||
                ((o != null && o.getClass() == this.getClass()) && this.mId == ((FacebookFriend) o).mId);
    }

    /**
     * A hash code based on the Facebook ID.
     */
    public int hashCode() {
        return (Long.valueOf(mId)).hashCode();
    }
}
