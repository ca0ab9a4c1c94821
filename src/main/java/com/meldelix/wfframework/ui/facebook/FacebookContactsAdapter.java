/*
 * List adapter that turns rows from a FacebookContactsView data source into views of the three
 * declared ItemViewType kinds. getItemViewType reads each row's type ordinal. getView inflates a
 * layout and stores a view holder under a keyed tag when no recycled view is given, then binds the
 * name, status line, rounded profile picture and "new" badge. Profile pictures are read from a
 * small least-recently-used cache of rounded bitmaps. On a miss they are fetched through
 * FacebookManager unless the list is flinging. getUser keeps a separate soft-reference cache from
 * Facebook id to WFUser.
 */
package com.meldelix.wfframework.ui.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FacebookContactsAdapter extends BaseAdapter {

    /**
     * Supplies the row count and the rows. getCount reports 0 while it is unset, but getItem calls
     * it directly.
     */
    protected FacebookContactsView.FacebookContactsViewDataSource mFacebookContactsDataSource;


    // Maps Facebook Id to WFUser.
    private final Map<Long, SoftReference<WFUser>> mUsers = new HashMap<Long, SoftReference<WFUser>>();

    public enum DisplayState {
        ACTIVITY,
        A_TO_Z;

    }

    /**
     * The ordinals of these constants are the view type values the list sees, so they must stay
     * within 0..getViewTypeCount()-1. Reordering the constants changes which row gets which
     * layout.
     */
    public enum ItemViewType {

        DIVIDER,
        FRIEND,
        NO_FRIENDS;

        // Enum.values() allocates a new array on each invocation.
        private static final ItemViewType[] VALUES = ItemViewType.values();

        /**
         * Linear scan of the cached VALUES array. Returns null for any ordinal outside 0..2, such
         * as the -1 that FacebookContactsRow.getType gives for content that is neither a friend
         * nor a string.
         */
        public static final ItemViewType fromOrdinal(int pOrdinal) {
            for (ItemViewType type : VALUES) {
                if (type.ordinal() == pOrdinal) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Caches the child views of a friend cell so that rebinding a recycled view skips
     * findViewById. findViewById yields null when the inflated layout lacks an id, so getView
     * tests these fields before most uses.
     */
    private static class FriendViewHolder {
        final TextView mNnameTextView;
        final ImageView mProfilePictureImageView;
        final TextView  mMessageTextView;
        final ImageView mNewImageView;

        public FriendViewHolder(View pView) {
            mNnameTextView = (TextView) pView.findViewById(R.id.text_name);
            mProfilePictureImageView = (ImageView) pView.findViewById(R.id.image_profile);
            mMessageTextView = (TextView) pView.findViewById(R.id.text_message);
            mNewImageView = (ImageView) pView.findViewById(R.id.image_new);
        }
    }

    private static class DividerViewHolder {
        final TextView mLetterTextView;
        final TextView mLastPlayedTextView;

        public DividerViewHolder(View pView) {
            mLetterTextView = (TextView) pView.findViewById(R.id.text_facebook_divider);
            mLastPlayedTextView = (TextView) pView.findViewById(R.id.text_facebook_divider_last_played);
        }
    }

    protected final Context mContext;
    /**
     * While true, getView shows a blank placeholder instead of fetching a profile picture that is
     * missing from the cache.
     */
    protected boolean mFlinging;

    private static final int MAX_ENTRIES = 10;
    /**
     * Access-ordered map (third constructor argument true), so each get or put moves the entry to
     * the end. removeEldestEntry drops the least recently used entry once an insert makes the size
     * exceed MAX_ENTRIES. For example, the 11th distinct id evicts whichever of the ten was
     * touched longest ago. The capacity of 11 rounds up to 16 buckets, which at load factor .75
     * holds 12 entries, so the map never resizes.
     */
    Map<Long, Bitmap> mRoundedFacebookImageCache = new LinkedHashMap<Long, Bitmap>(MAX_ENTRIES + 1, .75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private final FacebookManager mFacebookManager;
    protected final FacebookFriendImageListener mFacebookFriendImageListener;

    /**
     * The FacebookManager is taken from Toybox once. The listener is handed to every profile
     * picture fetch in getView.
     */
    public FacebookContactsAdapter(Context pContext, FacebookFriendImageListener pFacebookFriendImageListener) {
        mFacebookManager = Toybox.getFacebookManager();
        mContext = pContext;
        mFacebookFriendImageListener = pFacebookFriendImageListener;
    }

    /**
     * Return a WFUser if the FacebookFriend is local to this user and null otherwise.
     * @param pFriend The FacebookFriend to attempt to retrieve a WFUser for.
     * @return A WFUser for the given FacebookFriend or null if there isn't one.
     */
    public WFUser getUser(FacebookFriend pFriend) {
        // A cached entry whose referent the garbage collector has cleared counts as a miss. On a
        // miss, the user is resolved only when the friend is among the current Facebook user's app
        // friends, matched by equals through List.contains, and the result is then cached. Other
        // friends get null with nothing cached, so every call repeats the lookup.
        WFUser user = null;

        if (mUsers.containsKey(pFriend.getFacebookId()) && mUsers.get(pFriend.getFacebookId()).get() != null) {
            user = mUsers.get(pFriend.getFacebookId()).get();
        } else {
            // Do a lookup by Facebook id (using FacebookManager) and look for it in the current app friends.
            List<FacebookFriend> friends = Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriends();
            if (friends != null && friends.contains(pFriend)) {
                user = WFFramework.getUserCenter().getFacebookUser(pFriend.getFacebookId());
                // We now have a WFUser for this FacebookFriend. Store it in local cache.
                mUsers.put(pFriend.getFacebookId(), new SoftReference<WFUser>(user));
            }
        }

        return user;
    }

    protected int getFacebookContactsDividerLayout() {
        return R.layout.facebook_contacts_divider;
    }

    protected int getFacebookContactsCellLayout() {
        return R.layout.facebook_contacts_cell;
    }

    public boolean isFlinging() {
        return mFlinging;
    }

    /**
     * Changing the flag does not rebind any view. Cells already showing the blank picture keep it
     * until the list calls getView for them again.
     */
    public synchronized void setFlinging(boolean pFlinging) {
        this.mFlinging = pFlinging;
    }

    /**
     * getView reads this cache but never writes to it, so entries arrive only through this method.
     */
    public void addRoundedBitmapToCache(long pFacebookId, Bitmap pBitmap) {
        mRoundedFacebookImageCache.put(pFacebookId, pBitmap);
    }

    public FacebookContactsView.FacebookContactsViewDataSource getDataSource() {
        return mFacebookContactsDataSource;
    }

    public FacebookFriendImageListener getImageListener() {
        return mFacebookFriendImageListener;
    }

    public void setDataSource(FacebookContactsView.FacebookContactsViewDataSource pFacebookContactsDataSource) {
        this.mFacebookContactsDataSource = pFacebookContactsDataSource;
    }

    public Bitmap getRoundedBitmapFromCache(Long pFacebookId) {
        return mRoundedFacebookImageCache.get(pFacebookId);
    }

    @Override
    public int getCount() {
        return (mFacebookContactsDataSource != null) ? mFacebookContactsDataSource.getCount() : 0;
    }

    @Override
    public FacebookContactsRow getItem(int pPosition) {
        return mFacebookContactsDataSource.getFacebookContactsRow(pPosition);
    }

    @Override
    public long getItemId(int pPosition) {
        // Ids are plain positions, so an id names a different row after the data changes.
        return pPosition;
    }

    //TODO: Composition and views should be separated out
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

        // The row's int type is turned into the enum so that both switches can branch on it.
        final ItemViewType type = ItemViewType.fromOrdinal(getItemViewType(pPosition));
        View convertView = pConvertView;

        // Reuse the type based view holder.
        if (convertView == null) {
            switch (type) {
                case FRIEND:
                    convertView = View.inflate(mContext, getFacebookContactsCellLayout(), null);
                    FriendViewHolder friendViewHolder = new FriendViewHolder(convertView);
                    // The holder is stored under a keyed tag so the bind step below can read it
                    // back from a recycled view.
                    convertView.setTag(R.integer.tag_view_holder, friendViewHolder);
                    break;

                case DIVIDER:
                    convertView = View.inflate(mContext, getFacebookContactsDividerLayout(), null);
                    DividerViewHolder dividerViewHolder = new DividerViewHolder(convertView);
                    convertView.setTag(R.integer.tag_view_holder, dividerViewHolder);
                    break;

                case NO_FRIENDS:
                    convertView = View.inflate(mContext, R.layout.no_facebook_friends_cell, null);
                    return convertView;

                default:
                    throw new IllegalArgumentException("Unexpected " + ItemViewType.class.getSimpleName() + ": '" + type + "'.");
            }
        }

        switch (type) {

            case FRIEND:
                FriendViewHolder friendViewHolder = (FriendViewHolder) convertView.getTag(R.integer.tag_view_holder);
                // Without a name view the whole friend bind is skipped.
                if (friendViewHolder.mNnameTextView != null) {

                    final FacebookContactsRow facebookContactRow = getItem(pPosition);
                    // A null row means its data is not loaded yet. Name and picture are cleared,
                    // and the tag 0 marks that the image view shows no friend.
                    if (facebookContactRow == null) {
                        // Have the view item reserve its space when the data isn't ready.
                        friendViewHolder.mNnameTextView.setText("");
                        friendViewHolder.mProfilePictureImageView.setImageBitmap(null);
                        friendViewHolder.mProfilePictureImageView.setTag((long) 0);
                    } else {
                        friendViewHolder.mNnameTextView.setText(facebookContactRow.getDisplayName());
                        if (friendViewHolder.mProfilePictureImageView != null) {
                            // check cache for FB image
                            Bitmap cachedImage = getRoundedBitmapFromCache(facebookContactRow.getFacebookId());
                            if (cachedImage != null) {
                                friendViewHolder.mProfilePictureImageView.setImageBitmap(cachedImage);
                            }
                            else if (!mFlinging) {
                                // On a cache miss while not flinging, the bitmap from the manager
                                // has its corners rounded here. The result is not stored in
                                // mRoundedFacebookImageCache, which only addRoundedBitmapToCache
                                // fills.
                                Bitmap image = mFacebookManager.getFBImage(mContext, facebookContactRow.getFacebookId(), false, false, mFacebookFriendImageListener);
                                image = BitmapUtils.roundImageCorners(image, false);
                                friendViewHolder.mProfilePictureImageView.setImageBitmap(image);
                            } else {
                                friendViewHolder.mProfilePictureImageView.setImageResource(R.drawable.tbox_facebook_blank);
                            }
                            // Records which friend's Facebook id the view now shows, replacing the
                            // 0 set for rows that are not loaded.
                            friendViewHolder.mProfilePictureImageView.setTag(facebookContactRow.getFacebookId());
                        }
                    }
                    final boolean newUser = getItem(pPosition).isUserNew();

                    if (friendViewHolder.mMessageTextView != null) {
                        friendViewHolder.mMessageTextView.setText(getItem(pPosition).getLastPlayedString());
                        // The row holds a color resource id, which is resolved to a ColorStateList
                        // here.
                        friendViewHolder.mMessageTextView.setTextColor(mContext.getResources().getColorStateList(getItem(pPosition).getLastPlayedTextColorId()));
                    }

                    if (friendViewHolder.mNewImageView != null) {
                        friendViewHolder.mNewImageView.setVisibility(newUser ? View.VISIBLE : View.GONE);
                    }

                }

                break;

            case DIVIDER:
                DividerViewHolder dividerViewHolder = (DividerViewHolder) convertView.getTag(R.integer.tag_view_holder);
                // For a divider row the title is its String content.
                dividerViewHolder.mLetterTextView.setText(getItem(pPosition).getTitle());
                break;

            default:
                throw new IllegalArgumentException("Unexpected " + ItemViewType.class.getSimpleName() + ": '" + type + "'.");
        }

        return convertView;
    }


    @Override
    public int getViewTypeCount() {
        // Three types, which must cover every value getItemViewType returns for a row that reaches
        // getView.
        return ItemViewType.VALUES.length;
    }

    @Override
    public int getItemViewType(int pPosition) {
        // Return position type.
        FacebookContactsRow item = getItem(pPosition);
        // FRIEND or DIVIDER ordinal from the row, or -1 for any other content.
        return item.getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position, dividers included, is reported as selectable.
        return true;
    }

}
