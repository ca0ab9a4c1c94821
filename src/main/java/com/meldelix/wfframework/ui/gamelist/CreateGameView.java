/*
 * Hosts the create-game menu: it inflates its layout, owns a CreateGameAdapter, and copies the
 * adapter's rows into a LinearLayout. setDataSource must come before applyConfiguration or
 * refreshUI, since the header reads the data source's configuration and the adapter reads its
 * enablement flags. refreshUI rebuilds every row on each call and attaches to each row the click
 * listener for the option at that position. Each listener forwards to the delegate and disables
 * its row for a short buffer, so repeated taps do not start several games.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.ui.general.SectionHeader;

public class CreateGameView extends RelativeLayout {

    /**
     * The time in milliseconds that a clicked row stays disabled before postDelayed re-enables it.
     */
    private static final long DOUBLE_CLICK_BUFFER = 500L;

    private CreateGamesViewDataSource mDataSource;
    private CreateGamesViewDelegate mDelegate;
    protected CreateGameAdapter mAdapter;

    public CreateGameView(Context context) {
        super(context);
        initialize();
    }

    public CreateGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CreateGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Called by every constructor. It inflates create_game into this view, so the section_header
     * and create_game_menu lookups search that layout. The adapter starts with no data source.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.create_game, this);
        mAdapter = new CreateGameAdapter(getContext());
    }

    /**
     * Package-private and reads the data source's configuration through createSectionHeader, so
     * setDataSource must have been called first.
     */
    void applyConfiguration() {
        createSectionHeader();
    }

    private void createSectionHeader() {
        SectionHeader header = (SectionHeader) findViewById(R.id.section_header);
        header.setType(SectionHeader.SectionHeaderType.FullTabBlue);
        header.setText(getContext().getString(R.string.txt_create_game_title));
        // The typeface name is an asset path; when it is null, the header keeps its default font.
        String typefaceName = this.getDataSource().getConfiguration().headerTypefaceName;
        if (null != typefaceName) {
            Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), typefaceName);
            header.setFont(typeface);
        }
    }

    public CreateGamesViewDataSource getDataSource() {
        return mDataSource;
    }

    public CreateGamesViewDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * The same data source is handed to the adapter, so this view and the adapter always see the
     * same enablement flags.
     */
    public void setDataSource(final CreateGamesViewDataSource dataSource) {
        mDataSource = dataSource;
        mAdapter.setDataSource(dataSource);
    }

    public void setDelegate(CreateGamesViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Removing all rows first detaches the adapter's cached suggested-friend row, which lets
     * getView reuse it instead of inflating a new one. Every position from 0 to count-1 matches
     * exactly one enabled option, because disabled options report -1.
     */
    public void refreshUI() {
        LinearLayout contentView = (LinearLayout) findViewById(R.id.create_game_menu);
        contentView.removeAllViews();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View v = mAdapter.getView(i, null, null);
            if (null != v) {
                if (i == mAdapter.getFacebookFriendsPosition()) {
                    v.setOnClickListener(mOnClickFacebookFriendsListener);
                } else if (i == mAdapter.getRandomOpponentPosition()) {
                    v.setOnClickListener(mOnClickRandomOpponentListener);
                } else if (i == mAdapter.getSuggestedFriendPosition()) {
                    v.setOnClickListener(mOnClickSuggestedFriendListener);
                } else if (i == mAdapter.getUserNamePosition()) {
                    v.setOnClickListener(mOnClickUserNameListener);
                } else if (i == mAdapter.getContactListPosition()) {
                    v.setOnClickListener(mOnClickContactListListener);
                } else if (i == mAdapter.getPassAndPlayPosition()) {
                    v.setOnClickListener(mOnClickPassAndPlayListener);
                }
                contentView.addView(v);
            }
        }
    }

    /**
     * Each enablement flag decides whether that option's row exists. The adapter ignores
     * isPassAndPlayEnabled and always hides that row. getSuggestedFriend may return null, and the
     * adapter then leaves the title empty and the icon unchanged.
     */
    public interface CreateGamesViewDataSource {
        boolean isFacebookFriendsEnabled();
        boolean isRandomOpponentEnabled();
        boolean isSuggestedFriendEnabled();
        boolean isUserNameEnabled();
        boolean isContactListEnabled();
        boolean isPassAndPlayEnabled();

        CreateGameFragment.CreateGamesConfiguration getConfiguration();

        WFSuggestedFriend getSuggestedFriend();
    }

    /**
     * One callback per menu option, each receiving this view. While no delegate is set, clicks do
     * nothing and the row stays enabled.
     */
    public interface CreateGamesViewDelegate {
        void onFacebookFriendsClick(CreateGameView view);
        void onRandomOpponentClick(CreateGameView view);
        void onSuggestedFriendClick(CreateGameView view);
        void onUserNameClick(CreateGameView view);
        void onContactListClick(CreateGameView view);
        void onPassAndPlayClick(CreateGameView view);
    }

    /**
     * The row is disabled before the delegate call, so further taps are ignored while the delegate
     * runs and for DOUBLE_CLICK_BUFFER afterwards; postDelayed on the same view turns it back on.
     */
    private final OnClickListener mOnClickRandomOpponentListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onRandomOpponentClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

    /**
     * Same disable-then-reenable pattern, forwarding to onSuggestedFriendClick.
     */
    private final OnClickListener mOnClickSuggestedFriendListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onSuggestedFriendClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

    /**
     * Same pattern, forwarding to onFacebookFriendsClick.
     */
    private final OnClickListener mOnClickFacebookFriendsListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onFacebookFriendsClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

    /**
     * Same pattern, forwarding to onUserNameClick.
     */
    private final OnClickListener mOnClickUserNameListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onUserNameClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

    /**
     * Same pattern, forwarding to onContactListClick.
     */
    private final OnClickListener mOnClickContactListListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onContactListClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

    /**
     * Same pattern, forwarding to onPassAndPlayClick. The adapter never builds a pass-and-play
     * row, so refreshUI never attaches this listener.
     */
    private final OnClickListener mOnClickPassAndPlayListener = new OnClickListener() {

        public void onClick(final View v) {
            if (null != mDelegate) {
                // Prevent double clicks
                v.setEnabled(false);
                mDelegate.onPassAndPlayClick(CreateGameView.this);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, DOUBLE_CLICK_BUFFER);
            }
        }
    };

}
