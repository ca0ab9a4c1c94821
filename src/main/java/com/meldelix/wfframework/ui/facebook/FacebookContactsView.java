/*
 * Shows a list of Facebook friends that the player can tap to play with or invite, plus two
 * buttons that pass the choice between activity and A-to-Z ordering to a delegate. Rows come from
 * a data source that is also given to the FacebookContactsAdapter, and taps and button presses go
 * out through the delegate. Friend pictures load lazily. While the list is touched or flung, the
 * adapter is marked as flinging and arriving images are not applied. When scrolling stops, visible
 * friend rows without a cached rounded picture are requested again. Downloaded images are rounded,
 * cached in the adapter, and set on the ImageView tagged with the friend's Facebook id.
 */
package com.meldelix.wfframework.ui.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;

import java.util.Date;

public class FacebookContactsView extends RelativeLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
    /**
     * The index passed to getFacebookContactsRow is the list position, so rows must be ordered as
     * the list shows them. A zero from getNumberOfFacebookFriendsWithGameInstalled swaps the list
     * for the no-friends message.
     */
    public interface FacebookContactsViewDataSource
    {
        /**
         * @return The number of rows to be displayed by the list.
         */
        public int getCount();

        /**
         * @return The number of fb friends who have installed the game
         */
        public int getNumberOfFacebookFriendsWithGameInstalled();

        /**
         * @return the FacebookContactRow at index
         */
        public FacebookContactsRow getFacebookContactsRow(int index);

        /**
         * @param friend
         * @return the date the user was last seen playing, or null if they have never played or we don't know.
         */
        public Date getLastActiveDate(FacebookFriend friend);
    }

    /**
     * The two button handlers call showActivity and showAtoZ directly, so a delegate has to be set
     * before the buttons can be pressed. onPlay and onInvite are only sent when a delegate is set.
     */
    public interface FacebookContactsViewDelegate
    {
        /**
         * Called when the activity button is pressed
         */
        public void showActivity();

        /**
         * Called when the atoz button is pressed.
         */
        public void showAtoZ();

        /**
         * @param from the FacebookContactsView sending this delegate callback
         * @param friend the Facebook friend to invite
         */
        public void onInvite(FacebookContactsView from, FacebookFriend friend);

        /**
         * @param from the FacebookContactsView sending this delegate callback
         * @param friend the Facebook friend to play with
         */
        public void onPlay(FacebookContactsView from, FacebookFriend friend);
    }

    /**
     * Handed to the adapter at construction. Each result is posted to this view's message queue,
     * so the view work runs on the UI thread whatever thread delivers the download.
     */
    protected final FacebookFriendImageListener mLoadImageListener = new FacebookFriendImageListener()
    {
        // Failed downloads are ignored and nothing is cached, so the next time scrolling stops the
        // missing cache entry causes another request for that id.
        @Override
        public void onDownloadImageError(final long pFacebookId)
        {
        }

        @Override
        public void onDownloadImage(final long pFacebookId, final Bitmap pImage)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Images arriving during a touch scroll or fling are discarded, not cached.
                    // The idle branch of onScrollStateChanged asks for them again once the list
                    // settles.
                    if (!mAdapter.isFlinging())
                    {
                        // findViewWithTag compares tags with equals against the autoboxed Long, so
                        // the row's ImageView must carry a Long tag with the same id. A null
                        // result means no current row holds that id, and the image is dropped.
                        ImageView iv = (ImageView) mListView.findViewWithTag(pFacebookId);
                        if (iv != null)
                        {
                            // The rounded copy is cached under the Facebook id, so
                            // getRoundedBitmapFromCache returns it from now on and the idle pass
                            // stops requesting that picture.
                            Bitmap roundedImage = BitmapUtils.roundImageCorners(pImage, false);
                            mAdapter.addRoundedBitmapToCache(pFacebookId, roundedImage);
                            iv.setImageBitmap(roundedImage);
                        }

                    }
                }
            });
        }
    };

    protected FacebookContactsViewDelegate mDelegate;
    protected ListView mListView;
    protected FacebookContactsViewDataSource mDataSource;
    /**
     * Shared by mLoadImageListener and the scroll handler; its flinging flag decides whether
     * arriving images are applied.
     */
    protected FacebookContactsAdapter mAdapter;

    public FacebookContactsView(Context context)
    {
        super(context);
        initialize();
    }

    public FacebookContactsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public FacebookContactsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs from every constructor, so getLayoutId is called before any subclass fields are set.
     * The layout must contain button_activity, button_atoz and list_fb_friends, and also
     * no_friends_message, which setDataSource and refreshUI look up later.
     */
    protected void initialize()
    {
        /**
         * The layout comes from getLayoutId() so that subclasses
         * can supply their own layout.
         */
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this);

        findViewById(R.id.button_activity).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDelegate.showActivity();
            }
        });
        findViewById(R.id.button_atoz).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDelegate.showAtoZ();
            }
        });

        // Field initializers run right after super(...), so mLoadImageListener already exists when
        // the adapter is built here.
        mAdapter = new FacebookContactsAdapter(getContext(), mLoadImageListener);

        mListView = (ListView) findViewById(R.id.list_fb_friends);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);
    }

    protected int getLayoutId()
    {
        return R.layout.facebook_contacts;
    }

    public FacebookContactsViewDataSource getDataSource()
    {
        return mDataSource;
    }

    public FacebookContactsViewDelegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * pDataSource must not be null. The adapter gets the same source, so onItemClick and the
     * adapter read the same rows. Only the zero-friends case is handled here; refreshUI also shows
     * the list again when friends exist.
     */
    public void setDataSource(FacebookContactsViewDataSource pDataSource)
    {
        mDataSource = pDataSource;
        mAdapter.setDataSource(pDataSource);
        if (pDataSource.getNumberOfFacebookFriendsWithGameInstalled() == 0)
        {
            this.mListView.setVisibility(View.GONE);
            findViewById(R.id.no_friends_message).setVisibility(View.VISIBLE);
        }
    }

    public void setDelegate(FacebookContactsViewDelegate pDelegate)
    {
        mDelegate = pDelegate;
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId)
    {
        // pPosition is used directly as the row index, matching the adapter's positions.
        FacebookContactsRow row = mDataSource.getFacebookContactsRow(pPosition);
        FacebookFriend friend = row.getFriend();
        if (friend != null)
        {
            // A user id of -1 selects invite, any other value selects play. For example, userId 42
            // sends onPlay, while -1 sends onInvite. Rows whose friend is null do nothing.
            if (row.getUserId() != -1L)
            {
                if (mDelegate != null)
                {
                    mDelegate.onPlay(this, friend);
                }
            }
            else
            {
                if (mDelegate != null)
                {
                    mDelegate.onInvite(this, friend);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Do nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int pScrollState)
    {
        // Touch scroll and fling both set the flinging flag, so images are not applied while rows
        // move. Idle clears the flag and backfills the visible rows.
        switch (pScrollState)
        {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mAdapter.setFlinging(false);
                // Positions run inclusively from first to last visible, for example 3 through 9
                // for seven rows. Only FRIEND rows whose rounded picture is missing from the cache
                // get a new request. The flag is cleared just above and checked for each row.
                for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++)
                {
                    if (!mAdapter.isFlinging())
                    {
                        FacebookContactsRow row = mAdapter.getDataSource().getFacebookContactsRow(i);
                        if (row.getType() == FacebookContactsAdapter.ItemViewType.FRIEND.ordinal())
                        {
                            FacebookFriend friend = row.getFriend();
                            if ((friend != null) && (mAdapter.getRoundedBitmapFromCache(friend.getFacebookId()) == null))
                            {
                                // Picture results go to the adapter's image listener.
                                Toybox.getFacebookManager().getFBImage(this.getContext(), friend.getFacebookId(), false, false, mAdapter.getImageListener());
                            }
                        }
                    }
                }
                return;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setFlinging(true);
                return;
        }
    }

    /**
     * Re-evaluates the empty state on every call, so it can both hide and restore the list. With
     * no data source yet, it only refreshes the adapter.
     */
    public void refreshUI()
    {
        if (this.mDataSource != null)
        {
            if (this.mDataSource.getNumberOfFacebookFriendsWithGameInstalled() == 0)
            {
                this.mListView.setVisibility(View.GONE);
                findViewById(R.id.no_friends_message).setVisibility(View.VISIBLE);
            }
            else
            {
                this.mListView.setVisibility(View.VISIBLE);
                findViewById(R.id.no_friends_message).setVisibility(View.GONE);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
