/*
 * Builds one contacts list row, either a Facebook friend or a divider title string, through a
 * Builder. The Builder collects the user id, the installed-game and active-game flags, the last
 * game date and a "new" flag. The private constructor copies these values, then for friend content
 * only derives the display name, Facebook id and a status line with its color resource, taking
 * localized text from the fragment's getSafeString. getType maps the content class to an adapter
 * view-type ordinal, and getTitle and getFriend return the content when its class matches.
 */
package com.meldelix.wfframework.ui.facebook;

import android.text.format.DateUtils;

import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.wfframework.R;

import java.util.Calendar;
import java.util.Date;

class FacebookContactsRow  {

    public static class Builder {

        private final FacebookContactsFragment facebookContactsFragment;
        /**
         * A FacebookFriend makes a friend row and a String makes a divider. Any other object
         * yields type -1.
         */
        private final Object content;

        /**
         * Stays -1 when setUserId is never called.
         */
        private long mUserId = -1;
        private boolean mGameInstalled = false;
        private boolean mActiveGame = false;
        private Date mLastActiveGameDate = null;
        private boolean mNew = false;

        public Builder(FacebookContactsFragment pFacebookContactsFragment, Object pContent) {
            facebookContactsFragment = pFacebookContactsFragment;
            content = pContent;
        }

        public Builder setUserId(long pUserId) {
            mUserId = pUserId;
            return this;
        }

        public Builder setGameInstalled(boolean pGameInstalled) {
            mGameInstalled = pGameInstalled;
            return this;
        }

        public Builder setHasActiveGame(boolean pActiveGame) {
            mActiveGame = pActiveGame;
            return this;
        }

        public Builder setLastActiveGameDate(Date pLastActiveGameDate) {
            mLastActiveGameDate = pLastActiveGameDate;
            return this;
        }

        public Builder setIsNew(boolean pNew) {
            mNew = pNew;
            return this;
        }

        /**
         * The status text is computed once, at build time, so a relative time such as "3 hours
         * ago" does not advance while the row lives.
         */
        public FacebookContactsRow build() {
            return new FacebookContactsRow(this);
        }
    }

    private final Object mRowContent;
    private final FacebookContactsFragment mFacebookContactsFragment;

    private boolean mHasGameInstalled = false;
    private boolean mHasActiveGame = false;
    private Date mLastActiveGameDate = null;
    private final boolean mIsUserNew;

    private String mDisplayName;
    private long mFacebookId;
    private String mLastPlayedString;
    private int mLastPlayedTextColorId;

    private final long mUserId;

    /**
     * The builder's flags and date are copied before initialize because it reads them.
     */
    private FacebookContactsRow(Builder pBuilder) {
        mRowContent = pBuilder.content;
        mFacebookContactsFragment = pBuilder.facebookContactsFragment;
        mUserId = pBuilder.mUserId;
        mHasGameInstalled = pBuilder.mGameInstalled;
        mHasActiveGame = pBuilder.mActiveGame;
        mLastActiveGameDate = pBuilder.mLastActiveGameDate;
        mIsUserNew = pBuilder.mNew;

        initialize();
    }

    /**
     * The status is chosen in priority order: not installed gives the invite text, an active game
     * gives the active text, a last game date gives a relative time, and otherwise the not-played
     * text. Non-friend rows keep a null name, Facebook id 0, a null status and color 0.
     */
    private void initialize() {
        if (mRowContent instanceof FacebookFriend) {
            FacebookFriend friend = (FacebookFriend) mRowContent;
            mDisplayName = friend.getDisplayName();
            mFacebookId = friend.getFacebookId();

            //this user does not have framework installed
            if (!mHasGameInstalled) {
                mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_invite_to_play_now);
                mLastPlayedTextColorId = R.color.facebook_contacts_cell_active_game_text_color;
                // and then they have a game installed, but they also currently have an active game
            } else if (mHasActiveGame) {
                mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_active_game);
                mLastPlayedTextColorId = R.color.facebook_contacts_cell_active_game_text_color;
                // then there is a date of the most recent activity
            } else if (mLastActiveGameDate != null) {
                final long lastPlayedMillis = mLastActiveGameDate.getTime();

                // A last date in the future gives a negative elapsed time, which lands in the
                // first branch below.
                final long lastPlayedElapsed = Calendar.getInstance().getTimeInMillis() - lastPlayedMillis;
                final long oneMinute = DateUtils.MINUTE_IN_MILLIS;
                final long oneHour = DateUtils.HOUR_IN_MILLIS;
                final long oneDay = DateUtils.DAY_IN_MILLIS;
                final long eightHours = oneHour * 8;
                final long threeDays = oneDay * 3;
                final long twoWeeks = oneDay * 14;

                // Worked example: 3 h 20 min elapsed is 12,000,000 ms. That falls between oneHour
                // and eightHours, and 12,000,000 / 3,600,000 truncates to 3 with the plural "s".
                // Up to exactly five minutes reads as right now. The day-count branch covers 2
                // days up to but not including 6, so 4.5 days prints 4.
                if (lastPlayedElapsed < oneMinute) {
                    // Less than a minute
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_time_right_now);
                } else if (lastPlayedElapsed >= oneMinute && lastPlayedElapsed <= DateUtils.MINUTE_IN_MILLIS * 5) {
                    // Up to five minutes
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_time_right_now);
                } else if (lastPlayedElapsed > oneMinute * 5 && lastPlayedElapsed < oneHour) {
                    // Under an hour
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_time_minutes_ago_2,
                            lastPlayedElapsed / oneMinute,
                            (lastPlayedElapsed / oneMinute == 1) ? "" : "s");

                } else if (lastPlayedElapsed >= oneHour && lastPlayedElapsed < eightHours) {
                    // Under eight hours
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_time_hours_ago_2,
                            lastPlayedElapsed / oneHour,
                            (lastPlayedElapsed / oneHour == 1) ? "" : "s");
                } else if (lastPlayedElapsed >= (eightHours) && lastPlayedElapsed < oneDay) {
                    // Under a day
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_last_played_today);
                } else if (lastPlayedElapsed >= oneDay && lastPlayedElapsed < oneDay * 2) {
                    // Under two days
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_last_played_yesterday);
                } else if (lastPlayedElapsed >= oneDay * 2 && lastPlayedElapsed < threeDays * 2) {
                    // Under six days
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_last_played_n_days_ago_1,
                            (lastPlayedElapsed / oneDay));
                } else if (lastPlayedElapsed >= threeDays * 2 && lastPlayedElapsed < twoWeeks) {
                    // Under two weeks
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_last_played_one_week_ago);
                } else {
                    // Over two weeks
                    mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_last_played_over_two_weeks_ago);
                }
                // Every dated status shares this color, whereas the invite and active-game lines
                // use the active-game color.
                mLastPlayedTextColorId = R.color.facebook_contacts_cell_last_played_more_than_two_hours_ago_text_color;
            } else {
                // finally they have a game installed, but they haven't played it
                mLastPlayedString = mFacebookContactsFragment.getSafeString(R.string.txt_hasnt_played_yet);
                mLastPlayedTextColorId = R.color.facebook_contacts_cell_last_played_more_than_two_hours_ago_text_color;
            }
        }
    }

    public boolean hasGameInstalled() {
        return mHasGameInstalled;
    }

    public int getType() {
        // TODO We need to find a more elegant way.
        if (mRowContent instanceof FacebookFriend) {
            // These ordinals match the view types the adapter inflates in getView.
            return FacebookContactsAdapter.ItemViewType.FRIEND.ordinal();
        } else if (mRowContent instanceof String) {
            return FacebookContactsAdapter.ItemViewType.DIVIDER.ordinal();
        } else {
            return -1;
        }
    }
    
    public String getDisplayName() {
        return mDisplayName;
    }
    
    public String getLastPlayedString() {
        return mLastPlayedString;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getLastPlayedTextColorId() {
        return mLastPlayedTextColorId;
    }
    
    public String getTitle() {
        // Null for friend rows, so only divider rows have a title.
        return (this.mRowContent != null && this.mRowContent instanceof String) ? (String) this.mRowContent : null;
    }
    
    public FacebookFriend getFriend() {
        // Null for divider rows.
        return (this.mRowContent != null && this.mRowContent instanceof FacebookFriend) ? (FacebookFriend) this.mRowContent : null;
    }
    
    public boolean isUserNew() {
        return mIsUserNew;
    }

    /**
     * 0 for rows whose content is not a FacebookFriend.
     */
    public long getFacebookId() { return mFacebookId; }
    
}
