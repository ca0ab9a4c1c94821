/*
 * Builds the rows of the create-game menu, one per option the data source enables, in a fixed
 * order: Facebook friends, random opponent, suggested friend, user name, contact list, pass and
 * play. Each option's position is derived from which earlier options are enabled, and every
 * enablement check reads the data source, so one must be set before getCount or getView is called.
 * getView fills a row's background, icon, title and description by matching its position against
 * those derived positions. The suggested-friend row is cached so the Facebook image listener can
 * later post its downloaded picture into that row's icon.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;

public class CreateGameAdapter extends  BaseAdapter {

    private static final String LOG_TAG = CreateGameAdapter.class.getName();

    private final Context mContext;
    private CreateGameView.CreateGamesViewDataSource mDataSource;

    /**
     * Set the first time the Facebook friends row is bound while the user is eligible for the
     * connect reward, so the reward view is added and the analytics view event is counted at most
     * once for the life of this adapter.
     */
    private boolean mIncentivizedFacebookViewed = false;

    /**
     * Holds the last row bound at the suggested-friend position; the image listener posts icon
     * updates to it, and getView reuses it when it has been detached from its parent.
     */
    private View mSuggestedFriendView;

    public CreateGameAdapter(Context context) {
        mContext = context;
    }

    public CreateGameView.CreateGamesViewDataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(CreateGameView.CreateGamesViewDataSource dataSource) {
        mDataSource = dataSource;
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * Binds the row for a position. refreshUI passes null for both convertView and parent, so
     * every row is inflated fresh except the cached suggested-friend row, which refreshUI's
     * removeAllViews has just detached and which is therefore reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cached suggested-friend row is reused only when the caller passes no convertView and
        // the row is not attached elsewhere. It is rebound below like any other row, while its
        // icon keeps taking updates from the image listener.
        if((null == convertView) && (position == getSuggestedFriendPosition()) && (null != mSuggestedFriendView)
                && (null == mSuggestedFriendView.getParent())) {
            // Reuse the cached suggested friend row
            convertView = mSuggestedFriendView;
        }
        {
            if (null == convertView) {
                final LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null root means the layout's root layout parameters are not
                // applied until the container that receives the row sets its own.
                convertView = inflater.inflate(R.layout.create_game_item, null);
            }

            // Picks the row shape from its place in the list. With count 3, position 0 is first, 1
            // is middle and 2 is last; with count 1, position 0 is single and neither first nor
            // last.
            final boolean single = (getCount() == 1);
            final boolean first = (!single && position == 0);
            final boolean last = (!single && position == getCount() - 1);

            if (single) {
                convertView.setBackgroundResource(R.drawable.menupanel_row_only_tab_both);
            } else if (first) {
                convertView.setBackgroundResource(R.drawable.menupanel_row_first_tab_both);
            } else if (last) {
                convertView.setBackgroundResource(R.drawable.menupanel_row_last);
            } else {
                convertView.setBackgroundResource(R.drawable.menupanel_row_middle);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            FrameLayout descriptionExtra = (FrameLayout) convertView.findViewById(R.id.description_extra);

            if (null != image) {
                // The suggested-friend icon shows a blank shadow background, with the friend's
                // Facebook picture on top. If getFBImage returns null, the bitmap is cleared and
                // only the background shows until the listener passed in sets a picture. If there
                // is no suggested friend, the bitmap is left as it was.
                if(position == getSuggestedFriendPosition()) {
                    ImageView imageView = (ImageView)convertView.findViewById(R.id.icon);
                    imageView.setBackgroundResource(R.drawable.letterblank_shadow);
                    WFSuggestedFriend suggestedFriend = this.getDataSource().getSuggestedFriend();

                    if (null != suggestedFriend) {
                        // The state of this feature flag is passed unchanged to the image request
                        // as its refresh argument.
                        boolean forceRefreshImage = Toybox.getFeatureManager().isActive("fb-refresh-friends-on-load");
                        Bitmap fbImage = Toybox.getFacebookManager().getFBImage(mContext, suggestedFriend.getUser().getFacebookId(), forceRefreshImage, false,
                                mLoadImageListener);
                        Bitmap rounded = null;
                        if (null != fbImage) {
                            rounded = BitmapUtils.roundImageCorners(fbImage, true);
                        }

                        image.setImageBitmap(rounded);
                    }
                } else {
                    // Other rows show only a fixed drawable as background, so any bitmap is
                    // cleared first; getResourceId throws for a position that matches no enabled
                    // option.
                    image.setImageBitmap(null);
                    image.setBackgroundResource(getResourceId(position));
                }
            }

            if (text != null) {
                CharSequence title = getItemTitle(position);
                text.setText(title);
                text.setTextAppearance(mContext, R.style.appearance_create_game_cell_title);
            }

            if (null != description) {
                description.setText(getItemDescriptionText(position));
                description.setTextAppearance(mContext, R.style.appearance_create_game_cell_description);
            }

            if (position == getSuggestedFriendPosition()) {
                // keep the row so the image listener can update it later
                mSuggestedFriendView = convertView;
            }

            // The Facebook row's extra area is shown only while the user is eligible for the
            // reward; the reward view is added to it only on the first such bind, guarded by
            // mIncentivizedFacebookViewed. Every other row hides the area.
            if (position == getFacebookFriendsPosition()) {
                if(WFFramework.getIncentivizedFacebookManager().isUserEligibleForIncentivizedFacebookConnectReward()) {
                    descriptionExtra.setVisibility(View.VISIBLE);

                    if(mIncentivizedFacebookViewed == false) {
                        mIncentivizedFacebookViewed = true;
                        View fbCell = WFFramework.getIncentivizedFacebookManager().getIncentivizedRewardView(mContext);
                        descriptionExtra.addView(fbCell);

                        Toybox.getAnalyticsManager().ztCount("flows", "fb_incent_gamecreate", "view", null, null, null, null);
                    }
                } else {
                    descriptionExtra.setVisibility(View.GONE);
                }
            } else {
                descriptionExtra.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Compares the position with each option's position in turn. INVALID_POSITION is -1 and real
     * positions start at 0, so only an enabled option can match; a position that matches none
     * throws IllegalArgumentException.
     */
    private int getResourceId(int position) {
        int resourceId;

        if (position == getFacebookFriendsPosition()) {
            resourceId = R.drawable.create_game_icon_play_with_facebook_friends;
        } else if (position == getRandomOpponentPosition()) {
            resourceId = R.drawable.create_game_icon_random_opponent;
        } else if (position == getSuggestedFriendPosition()) {
            resourceId = R.drawable.create_game_icon_play_with_facebook_friends;
        } else if (position == getUserNamePosition()) {
            resourceId = R.drawable.create_game_icon_username;
        } else if (position == getContactListPosition()) {
            resourceId = R.drawable.create_game_icon_contact_list;
        } else if (position == getPassAndPlayPosition()) {
            resourceId = R.drawable.create_game_icon_pass_and_play;
        } else {
            throw new IllegalArgumentException();
        }

        return resourceId;
    }

    /**
     * Adds one for each enabled option. Pass and play is never counted because
     * isPassAndPlayEnabled returns false, so the count ranges from 0 to 5.
     */
    public int getCount() {
        int count = 0;

        if (isFacebookFriendsEnabled()) {
            count++;
        }

        if (isRandomOpponentEnabled()) {
            count++;
        }

        if (isSuggestedFriendEnabled()) {
            count++;
        }

        if (isUserNameEnabled()) {
            count++;
        }

        if (isContactListEnabled()) {
            count++;
        }

        if (isPassAndPlayEnabled()) {
            count++;
        }

        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * The position itself serves as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns an empty title when the position matches no option, or when the suggested friend is
     * null; otherwise it formats the friend's display name into the suggested-friend title string.
     */
    protected CharSequence getItemTitle(final int position) {
        CharSequence title = "";

        if (position == getFacebookFriendsPosition()) {
            title = getContext().getString(CreateGamesResource.FacebookFriends.getTitleId());
        } else if (position == getRandomOpponentPosition()) {
            title = getContext().getString(CreateGamesResource.RandomOpponent.getTitleId());
        } else if (position == getSuggestedFriendPosition()) {
            final WFSuggestedFriend suggestedFriend = getDataSource().getSuggestedFriend();

            if (null == suggestedFriend) {
                title = "";
            } else {
                final String name = suggestedFriend.getUser().getDisplayName();
                title = getContext().getString(
                        CreateGamesResource.SuggestedFriend.getTitleId(), name);
            }
        } else if (position == getUserNamePosition()) {
            title = getContext().getString(CreateGamesResource.UserName.getTitleId());
        } else if (position == getContactListPosition()) {
            title = getContext().getString(CreateGamesResource.ContactList.getTitleId());
        } else if (position == getPassAndPlayPosition()) {
            title = getContext().getString(CreateGamesResource.PassAndPlay.getTitleId());
        }

        return title;
    }

    /**
     * The Facebook row's description has three cases. When the user is eligible, it is the
     * incentive text. Otherwise the Facebook user count is read only while the session is valid. A
     * count below 1, including the 0 kept for an invalid session, gives the generic description; a
     * count of 3, for example, fills the "friends waiting" string with 3.
     */
    protected CharSequence getItemDescriptionText(int position) {
        CharSequence description = "";

        if (position == getFacebookFriendsPosition()) {
            if(WFFramework.getIncentivizedFacebookManager().isUserEligibleForIncentivizedFacebookConnectReward()) {
                description = WFFramework.getIncentivizedFacebookManager().getCreateGameIncentivizedDescription(mContext);
            } else {
                int facebookCount = 0;
                if (Toybox.getFacebookManager().isSessionValid()) {
                    facebookCount = WFFramework.getUserCenter().getFacebookUserCount();
                }

                if (facebookCount < 1) {
                    description = getContext().getString(CreateGamesResource.FacebookFriends.getDescriptionId());
                } else {
                    description = getContext().getString(R.string.txt_you_have_n_friends_waiting_2, facebookCount);
                }
            }
        } else if (position == getRandomOpponentPosition()) {
            description = getContext().getString(CreateGamesResource.RandomOpponent.getDescriptionId());
        } else if (position == getSuggestedFriendPosition()) {
            description = GameListUtils.getSuggestedFriendDescription(getContext(),
                    getDataSource().getSuggestedFriend());
        } else if (position == getUserNamePosition()) {
            description = getContext().getString(CreateGamesResource.UserName.getDescriptionId());
        } else if (position == getContactListPosition()) {
            description = getContext().getString(CreateGamesResource.ContactList.getDescriptionId());
        } else if (position == getPassAndPlayPosition()) {
            description = getContext().getString(CreateGamesResource.PassAndPlay.getDescriptionId());
        }

        return description;
    }

    public boolean isFacebookFriendsEnabled() {
        return getDataSource().isFacebookFriendsEnabled();
    }

    public boolean isRandomOpponentEnabled() {
        return getDataSource().isRandomOpponentEnabled();
    }

    public boolean isSuggestedFriendEnabled() {
        return getDataSource().isSuggestedFriendEnabled();
    }

    public boolean isUserNameEnabled() {
        return getDataSource().isUserNameEnabled();
    }

    public boolean isContactListEnabled() {
        return getDataSource().isContactListEnabled();
    }

    /**
     * Because this returns false, getPassAndPlayPosition always yields INVALID_POSITION and
     * getCount never counts that row.
     */
    public boolean isPassAndPlayEnabled() {
        // pass and play is always hidden here, regardless of the data source
        return false;
    }

    /**
     * Each position is the nearest enabled earlier option's position plus one. When no earlier
     * option is enabled, the chain ends at getFacebookFriendsPosition, whose -1 for a disabled
     * Facebook row turns into 0.
     */
    public static final int INVALID_POSITION = -1;

    public final int getFacebookFriendsPosition() {
        return isFacebookFriendsEnabled() ? 0 : INVALID_POSITION;
    }

    public final int getRandomOpponentPosition() {
        return isRandomOpponentEnabled() ? getFacebookFriendsPosition() + 1 : INVALID_POSITION;
    }

    /**
     * For example, with Facebook off and random opponent on, random opponent is -1 + 1 = 0 and
     * suggested friend is 0 + 1 = 1.
     */
    public final int getSuggestedFriendPosition() {
        if (isSuggestedFriendEnabled()) {
            if (isRandomOpponentEnabled()) {
                return getRandomOpponentPosition() + 1;
            } else {
                return getFacebookFriendsPosition() + 1;
            }
        } else {
            return INVALID_POSITION;
        }
    }

    public final int getUserNamePosition() {
        if (isUserNameEnabled()) {
            if (isSuggestedFriendEnabled()) {
                return getSuggestedFriendPosition() + 1;
            } else if (isRandomOpponentEnabled()) {
                return getRandomOpponentPosition() + 1;
            } else {
                return getFacebookFriendsPosition() + 1;
            }
        } else {
            return INVALID_POSITION;
        }
    }

    /**
     * For example, with Facebook, random opponent and user name off, and suggested friend and
     * contact list on: suggested friend is -1 + 1 = 0, user name is -1 and is skipped, so contact
     * list is 0 + 1 = 1.
     */
    public final int getContactListPosition() {
        if (isContactListEnabled()) {
            if (isUserNameEnabled()) {
                return getUserNamePosition() + 1;
            } else if (isSuggestedFriendEnabled()) {
                return getSuggestedFriendPosition() + 1;
            } else if (isRandomOpponentEnabled()) {
                return getRandomOpponentPosition() + 1;
            } else {
                return getFacebookFriendsPosition() + 1;
            }
        } else {
            return INVALID_POSITION;
        }
    }

    public final int getPassAndPlayPosition() {
        if (isPassAndPlayEnabled()) {
            if (isContactListEnabled()) {
                return getContactListPosition() + 1;
            } else if (isUserNameEnabled()) {
                return getUserNamePosition() + 1;
            } else if (isSuggestedFriendEnabled()) {
                return getSuggestedFriendPosition() + 1;
            } else if (isRandomOpponentEnabled()) {
                return getRandomOpponentPosition() + 1;
            } else {
                return getFacebookFriendsPosition() + 1;
            }
        } else {
            return INVALID_POSITION;
        }
    }

    /**
     * Pairs each option with its title and description string ids; the suggested-friend title
     * takes the friend's display name as a format argument.
     */
    private enum CreateGamesResource {
        FacebookFriends(R.string.txt_create_game_title_facebook_friends,
                R.string.txt_create_game_desc_facebook_friends),
        RandomOpponent(R.string.txt_create_game_title_random_opponent,
                R.string.txt_create_game_desc_random_opponent),
        SuggestedFriend(R.string.txt_create_game_title_suggested_friend,
                R.string.txt_create_game_desc_suggested_friend_new),
        UserName(R.string.txt_create_game_title_user_name,
                R.string.txt_create_game_desc_user_name),
        ContactList(R.string.txt_create_game_title_contact_list,
                R.string.txt_create_game_desc_contact_list),
        PassAndPlay(R.string.txt_create_game_title_pass_and_play,
                R.string.txt_create_game_desc_pass_and_play);

        private final int mTitleId;
        private final int mDescriptionId;

        private CreateGamesResource(int titleId, int descriptionId) {
            mTitleId = titleId;
            mDescriptionId = descriptionId;
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getDescriptionId() {
            return mDescriptionId;
        }
    }

    /**
     * Callbacks may arrive before any suggested-friend row has been bound, in which case the
     * result is dropped. Otherwise the work is posted to the cached row, so it runs on the thread
     * that handles that view's messages.
     */
    private final FacebookFriendImageListener mLoadImageListener = new FacebookFriendImageListener() {

        public void onDownloadImageError(long fbId) {
            if (mSuggestedFriendView != null) {
                mSuggestedFriendView.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        }

        // Rounds the downloaded picture's corners and sets it on the cached row's icon; a null
        // image clears the icon instead.
        public void onDownloadImage(long fbId, final Bitmap image) {
            if (mSuggestedFriendView != null) {
                mSuggestedFriendView.post(new Runnable() {
                    public void run() {
                        Bitmap rounded = null;
                        ImageView imageView = (ImageView)mSuggestedFriendView.findViewById(R.id.icon);
                        if (imageView != null) {
                            if (image != null) {
                                rounded = BitmapUtils.roundImageCorners(image, true);
                            }
                            imageView.setImageBitmap(rounded);
                        }
                    }
                });
            }
        }
    };

}
