package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.ui.AdView;
import com.meldelix.toybox.analytics.AnalyticsZTrackBuilder;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.datamodel.WFXPromoGameType;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.metrics.WFPerformanceFPSMetricConstants;
import com.meldelix.wfframework.ui.currency.CurrencyView;
import com.meldelix.wfframework.ui.general.Header;
import com.meldelix.wfframework.ui.newsticker.NewsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View that shows all the USER's games
 *
 */
public class GameListView extends RelativeLayout implements GameListAdapter.GameListAdapterDelegate, GameListAdapter.GameListAdapterDataSource {

    /**
     * Where the 'Create Game' header is placed in the list
     */
    public enum CreateGameButtonPositions {
        None,
        WithinYourTurn,
        FirstCell;
    }

    private static final String LOG_TAG = GameListView.class.getName();

    /**
     * Types of cells in the game list, each with its layout
     */
    public enum PanelRegistration {
        StoreLeaderboardHeader(R.layout.game_list_header),
        CustomDialogHeader(R.layout.game_list_cell_custom_dialog),
        YourMoveHeader(R.layout.game_list_cell_header),
        TheirMoveHeader(R.layout.game_list_cell_header),
        GameOverHeader(R.layout.game_list_cell_header),
        SettingsButton(R.layout.game_list_cell_generic_button),
        Dashboard(R.layout.game_list_cell_dashboard),
        FacebookButton(R.layout.game_list_cell_facebook),
        Welcome(R.layout.game_list_cell_welcome),
        WaitingForMoves(R.layout.game_list_cell_waiting_for_moves),
        Copyright(R.layout.game_list_cell_copyright),
        CreateGameHeader(R.layout.game_list_cell_create_game_header),
        CreateGame(R.layout.game_list_cell_create_game_button),
        YourMoveGame(R.layout.game_list_cell_your_move),
        YourMoveSearchingGame(R.layout.game_list_cell_your_move_searching),
        TheirMoveGame(R.layout.game_list_cell_their_move),
        BeatYouGame(R.layout.game_list_cell_beat_you),
        YouBeatGame(R.layout.game_list_cell_you_beat),
        DeclinedYouGame(R.layout.game_list_cell_declined_you),
        YouDeclinedGame(R.layout.game_list_cell_you_declined),
        YouTiedGame(R.layout.game_list_cell_tied_you),
        OOSGame(R.layout.game_list_cell_oos_game),
        SuggestedFriend(R.layout.game_list_cell_suggested_friend),
        /**
         * Rows of this type are never added to the list; addGamePanels skips them.
         */
        Hidden(0);

        private final int mTypeIndex;
        /**
         * Not final: setLayoutId changes the layout for this constant everywhere in the process,
         * since enum constants are shared.
         */
        private int mLayoutId;

        private PanelRegistration(int layoutId) {
            // The type index is the enum ordinal, so reordering these constants changes every type
            // index.
            mTypeIndex = ordinal();
            mLayoutId = layoutId;
        }

        /**
         * Identifier for a given registration index
         * @return The type index
         */
        public int getTypeIndex() {
            return mTypeIndex;
        }

        /**
         * Set a list cell's layout.
         * @param layoutId The id of the layout.
         * @return void
         */
        public void setLayoutId(int layoutId) {
            mLayoutId = layoutId;
        }

        /**
         * Get a list cell's layout.
         * @return The id of the layout.
         */
        public int getLayoutId() {
            return mLayoutId;
        }
    }

    /**
     * Data source for this View
     *
     */
    public interface GameListViewDataSource {
        /**
         * List of games where it is the USER's turn
         */
        public List<WFGame> getYourMoveGames();

        /**
         * List of games where it is the OPPONENT's turn
         */
        public List<WFGame> getTheirMoveGames();

        /**
         * List of games that have completed (WON, LOST, DRAW)
         */
        public List<WFGame> getGameOverGames();

        /**
         * List of Facebook friends suggested to play the game
         */
        public List<WFSuggestedFriend> getSuggestedFriends();

        /**
         * Number of suggested friend items in list
         */
        public int getNumberOfSuggestedFriends();

        /**
         * Get suggested friend at the item's index into suggested friends array.
         */
        public WFSuggestedFriend getSuggestedFriend(int location);

        /**
         * Number of games in the your move list
         */
        public int getNumberOfYourMoveGames();

        /**
         * YOUR MOVE game at the item's index into your moves array
         */
        public WFGame getYourMoveGame(int i);

        /**
         * Number of games in the their move list
         */
        public int getNumberOfTheirMoveGames();

        /**
         * THEIR MOVE game at the item's index into theirMoves array
         */
        public WFGame getTheirMoveGame(int i);

        /**
         * Number of games in the game over list
         */
        public int getNumberOfGameOverGames();

        /**
         * Game over game at the item's index into their gameOver array
         */
        public WFGame getGameOverGame(int i);

        /**
         * Returns a string that contains game info
         */
        public String getGameMessage(WFGame game);

        /**
         * Returns a string that contains date info
         */
        public String getDateMessage(WFGame game);

        /**
         * Returns the object containing information about custom server dialog
         */
        public WFCustomServerDialog getCustomServerDialog();

        /**
         * Returns boolean on whether the game is being watched
         */
        public boolean isGameBeingWatched(WFGame game);

        /**
         * Button label for YOUR MOVE games
         */
        public String getYourMoveLabel();

        /**
         * Button label for THEIR MOVE games.
         */
        public String getTheirMoveLabel();

        /**
         * Name of the application
         */
        public String getApplicationName();

        /**
         * Boolean to determine if there exists any games.
         */
        public boolean hasGames();

        /**
         * Should the user be nudged?
         */
        public boolean shouldOfferNudge(WFGame game);

        /**
         * Boolean to determine if the settings button should be displayed.
         */
        public boolean shouldDisplaySettingsPanel();

        /**
         * Boolean that determines whether Game Over games should be elevated to the your move tab.
         */
        public boolean shouldElevateUnviewedGameOver();

        /**
         * Boolean to determine if the store button should be displayed.
         */
        public boolean shouldDisplayStoreButton();

        /**
         * Boolean to determine if the leaderboard button should be displayed
         */
        public boolean shouldDisplayLeaderboardButton();

        /**
         * Translates custom dashboard button position into descriptor
         */
        public String getTitleForCustomDashboardButton(int position);

        /**
         * Translates custom dashboard button position into image resource
         */
        public int getResourceForCustomDashboardButton(int position);

        /**
         * Boolean to determine if the suggested friends panel should be displayed
         */
        public boolean shouldDisplaySuggestedFriendsPanel();

        /**
         * Boolean to determine when to show 'Create Game' header in Your Move tab
         */
        public CreateGameButtonPositions showCreateGameHeader();
    }

    /**
     * Delegate for receiving events information from the View
     *
     */
    public interface GameListViewDelegate {
        /**
         *
         * @param gameListView the view that generated the event
         * @param gameId id of the touched game
         */
        public void onSelectGameClick(GameListView gameListView, long gameId);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onSettingsClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onFacebookClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onHelpClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         * @param gameId id of the game to delete
         */
        public void onDeleteGameClick(GameListView gameListView, long gameId);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onLogoutClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onCreateGameClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onCopyrightClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onBuildDetailsClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onStoreClick(GameListView gameListView);

        /**
         *
         * @param gameListView the view that generated the event
         */
        public void onLeaderboardClick(GameListView gameListView);

        /**
         * Event when the custom dialog panel is clicked.
         */
        public void onCustomDialogClick();

        /**
         * Enables the View to communicate if once splash screen time has elapsed.
         */
        public void notifySplashComplete();

        /**
         * Event when the newsfeed view fails to load.
         */
        public void onNewsTabLoadFailed();

        /**
         * Event when the newstick view is clicked.
         */
        public void onNewsTickerClick(GameListView gameListView, String newsUrl);

        /**
         * Event when the news view tab is clicked.
         */
        public void onNewsClick(GameListView gameListView, String newsUrl);

        /**
         * Event for determining when the nudge button is clicked.
         */
        public void onNudgeClick(GameListView gameListView, long gameId, WFCallback<Void> callback);

        /**
         * Event when an out of sync game is selected.
         */
        public void onSelectOOSGameClick(GameListView gameListView, long gameId);

        /**
         * Event when a custom dashboard button is clicked.
         */
        public void onCustomDashboardButtonClick(GameListView gameListView, int position);

        /**
         * Event when a suggested friend is clicked.
         */
        public void onSuggestedFriendClick(GameListView gameListView, WFSuggestedFriend suggestedFriend);

        /**
         * Event when an xpromo dashboard button is clicked.
         */
        public void onXPromoDashboardButtonClick(GameListView gameListView, WFXPromoGameType xPromoGame);
    }

    private ListView mListView;
    private GameListAdapter mAdapter = null;
    private Header mHeader;
    private CurrencyView mCurrency;

    /**
     * Banner Ad View
     */
    private AdView mAdView;
    private boolean mAdsStarted = false;

    // The view that displays the news
    private NewsView mNewsView;

    // The button that closes the webview
    private Button mButtonDismissWebView;

    private GameListViewDelegate mDelegate;
    private GameListViewDataSource mDataSource;

    private List<PanelRegistration> mPanelRegistry = new ArrayList<PanelRegistration>();
    private List<Integer> mRIds = new ArrayList<Integer>();
    private int mYourMovesStartingIndex = -1;
    private int mSuggestedFriendsStartingIndex = -1;
    private int mTheirMovesStartingIndex = -1;
    private int mGameOverStartingIndex = -1;

    private List<View> mDashboardItemViews;

    private WFCustomServerDialog.MessageType mLatestCustomDialogMessageType;
    private String mLatestXPromoId;

    /**
     * Creates the view.
     * @param context Context
     */
    public GameListView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Creates the view.
     * @param context Context
     * @param attrs Attributes
     */
    public GameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Creates the view.
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Default style
     */
    public GameListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Returns the layout so subclasses can override their layout
     * @return Resource id of the layout.
     */
    public int getLayout() {
        return R.layout.game_list;
    }

    /**
     * Shows or hides the right Button in the header.
     * Default is visible. Subsclasses can hide it though getter.
     * @return Boolean True to view, false to hide.
     */
    public boolean isRightButtonVisible() {
        return true;
    }

    /**
     * Initializes the view by load in the layout for this view, creating the list adapter,
     * configuring the list view.
     */
    public void initialize() {
        //- Layout
        LayoutInflater.from(getContext()).inflate(this.getLayout(), this);

        //- List Adapter
        mAdapter = this.createGameListAdapter();
        // The adapter reads its rows back from this view, so the registry must be built with
        // buildList before data is shown.
        mAdapter.setDataSource(this);
        mAdapter.setDelegate(this);
        mAdapter.setLoadImageListener(mLoadImageListener);

        //- List View
        mListView = (ListView) this.findViewById(R.id.game_list);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(mGameListClickListener);
        mListView.setOnItemLongClickListener(mGameListLongClickListener);
        mListView.setOnScrollListener(mGameListScrollListener);
        mListView.setAdapter(mAdapter);

        // News View
        mNewsView = (NewsView) findViewById(R.id.news_panel);
        mNewsView.setNewsViewObserver(mNewsViewObserver);
        String newsFeedUrl = WFApplication.getJumpUrl(getContext(), WFApplication.getNewsFeedUrl(getContext()));
        String newsTickerUrl = WFApplication.getJumpUrl(getContext(), WFApplication.getNewsTickerUrl(getContext()));
        mNewsView.setNewsUrls(newsFeedUrl, newsTickerUrl);

        //- Header
        mHeader = (Header) this.findViewById(R.id.header);
        mHeader.setActivityIndicatorVisible(false);

        // Dismiss web view button
        mButtonDismissWebView = (Button) findViewById(R.id.dismiss_news_web_view);
        mButtonDismissWebView.setVisibility(View.GONE);
        mButtonDismissWebView.setOnClickListener(mOnDismissWebViewClickListener);
        mButtonDismissWebView.setBackgroundColor(0x88000000);

        boolean isVisible = this.isRightButtonVisible();
        mHeader.setRightBarButtonVisible(isVisible);
        mHeader.setOnRightBarButtonClickListener(mCreateGamesClickListener);

        //Currency Bar
        mCurrency = (CurrencyView) this.findViewById(R.id.currency_bar);
        mCurrency.setNewsBarButtonClickListener(mNewsView.mOnClickNewsButtonListener);
        mCurrency.setSettingsBarButtonClickListener(mCurrencySettingsClickListener);
        mCurrency.setShopBarButtonClickListener(mCurrencyShopClickListener);
        mCurrency.setHelpBarButtonClickListener(mCurrencyHelpClickListener);
        mCurrency.setIAPBarButtonClickListener(mCurrencyIAPClickListener);

        // Adjust App logo ImageView bounds
        ImageView appTitleImageView = (ImageView)this.findViewById(R.id.splash_screen_app_logo);
        appTitleImageView.setAdjustViewBounds(true);
    }

    /**
     * Creates a GameListAdapter to use when initializing the mAdapter
     * @return Game List Adapter
     */
    public GameListAdapter createGameListAdapter() {
        return new GameListAdapter(getContext());
    }

    /**
     * Should rebuild the list, notifying it that data has changed.
     * @param refreshList Refreshes list
     */
    public void refreshUI(boolean refreshList) {
        // Build game list
        if (refreshList) {
            this.buildList();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Releases the Ad view on screen
     */
    public void destroyAdView() {
        if (WFApplication.shouldShowAds() && mAdView != null) {
            mAdView.onDestroy();
        }
    }

    /**
     * Hides the Ad view on screen
     */
    public void hideAdView() {
        if (WFApplication.shouldShowAds() && mAdView != null) {
            mAdView.onHideActivity();
        }
    }

    /**
     * Shows the ad on screen and requests a new ad.
     */
    public void showAdView() {
        // Show the banner ad.
        if (WFApplication.shouldShowAds() && mAdView != null) {
            mAdView.onShowActivity();
            mAdView.requestAd();
        }
    }

    public void startAdView() {
        if (WFApplication.shouldShowAds()) {
            // Only the first call while ads are enabled creates and attaches the banner; later
            // calls leave it alone. Once ads are disabled, the banner is hidden, destroyed,
            // detached and dropped, and the next enabled call builds a new one.
            if (!mAdsStarted) {
                // Configure the ad.
                AdConfig adConfig = WFApplication.getGameListAdConfig(getContext());
                AdListener adListener = new AdListener() {
                    @Override
                    public void onLoadStarted(Map<AdListenerPropertyKey, Object> properties) {
                        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_ADS_START);
                    }
                    @Override
                    public void onPrecache() {
                        return;
                    }
                    @Override
                    public void onLoad(Map<AdListenerPropertyKey, Object> properties) {
                        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_ADS_STOP);
                    }
                    @Override
                    public void onLoadFailed(Map<AdListenerPropertyKey, Object> properties) {
                        return;
                    }
                };


                // Create the banner ad view using the provided context and ad configuration.
                mAdView = Toybox.getAdManager().getBannerAd(getContext(), adConfig, adListener);
                // Add the ad view to the parent layout.
                FrameLayout container = (FrameLayout)findViewById(R.id.ad_container);
                container.addView(mAdView);
            }
            mAdsStarted = true;
        } else {
            if (mAdsStarted) {
                if (mAdView != null) {
                    mAdView.onHideActivity();
                    mAdView.onDestroy();
                    // Remove the ad view from the parent layout.
                    FrameLayout container = (FrameLayout)findViewById(R.id.ad_container);
                    // The view is removed only if it is still attached to this container.
                    if ((container != null) && (mAdView.getParent() == container)) {
                        container.removeView(mAdView);
                    }
                }
                mAdView = null;
            }
            mAdsStarted = false;
        }
    }

    //-------------------------------------------------------------------------
    // News View
    //-------------------------------------------------------------------------

    private NewsView.NewsViewObserver mNewsViewObserver = new NewsView.NewsViewObserver() {
        public void onStartNewsLoad() {
            mHeader.setActivityIndicatorVisible(true);
        }

        public void onNewsLoad(boolean failed) {
            mHeader.setActivityIndicatorVisible(false);
            if(failed) {
                // Unlike the other observer callbacks, this does not check for a null delegate.
                mDelegate.onNewsTabLoadFailed();
            }
        }

        public void onNewsShow() {
            mButtonDismissWebView.setVisibility(View.VISIBLE);
        }

        public void onNewsHide() {
            mButtonDismissWebView.setVisibility(View.GONE);
        }

        public void onClickNewsTicker(String url) {
            // Only http, https and market links are passed to the delegate; other schemes and null
            // are ignored.
            if(url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("market:")))  {
                if(mDelegate != null) {
                    mDelegate.onNewsTickerClick(GameListView.this, url);
                }
            }
        }

        public void onClickNews(String url) {
            if(mDelegate != null) {
                mDelegate.onNewsClick(GameListView.this, url);
            }
        }
    };

    /**
     * Refresh the news view. Downloads new news to present.
     * @param forceDownload Forces a download.
     */
    public void refreshNewsView(boolean forceDownload) {
        mNewsView.refresh(forceDownload);
    }

    /**
     * Shows the refresh animation.
     */
    public void showRefreshAnimation() {
        mHeader.setActivityIndicatorVisible(true);
    }

    /**
     * Hides the refresh animation
     */
    public void hideRefreshAnimation() {
        mHeader.setActivityIndicatorVisible(false);
    }

    /**
     * Clear the loading game animation
     */
    public void clearLoadingGameAnimation() {
        mAdapter.clearLoadingGameId();
    }

    /**
     * Method to inject controller into the View
     * @param delegate Delegate of the object that should catch the view's event notifications.
     * @return void
     */
    public void setDelegate(GameListViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Method to inject the data source into the View
     * @param dataSource Datasource that provides the view's data.
     * @return void
     */
    public void setDataSource(GameListViewDataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Method to get the view's newsView object.
     * @return NewsView
     */
    public NewsView getNewsView() {
        return mNewsView;
    }

    /**
     * Accesses the delegate.
     * @return Game List Delegate
     */
    public GameListViewDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Accesses the datasource.
     * @return Game List Datasource
     */
    public GameListViewDataSource getDataSource() {
        return mDataSource;
    }

    /**
     * Update currency bar items.
     * @param coins - WFUser's current coin balance.
     * @param progress - WFUser's progress meter state: 0-10000, values above this range fill the meter completely.
     */
    public void refreshCurrencyBar(int coins, int progress) {
        if (mCurrency != null) {
            // Update coin balance
            mCurrency.mCurrencyText.setText(String.valueOf(coins));

            // Update meter bar
            float balance = progress / 10000f;
            // Progress is scaled against 10000 and clamped at 1, so any value above 10000 shows a
            // full meter. For example, 2500 becomes 0.25 of the width.
            if (balance > 1) {
                balance = 1;
            }

            // Scale fill meter but maintain 'starting' pixel
            Rect emptyMeterBounds = mCurrency.mEmptyMeter.getDrawable().getBounds();
            int emptyMeterWidth = emptyMeterBounds.width();
            int emptyMeterHeight = emptyMeterBounds.height();
            Bitmap fillMeterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.subheader_meter_fill);

            // Clip Fill Meter fill to appropriate percentage
            int mFillMeterWidth = Math.max(0, (int) (emptyMeterWidth * balance));
            Bitmap resizedbitmap = mFillMeterWidth > 0 ? Bitmap.createBitmap(fillMeterBitmap, 0, 0, mFillMeterWidth, emptyMeterHeight) : null;
            mCurrency.mFillMeter.setImageBitmap(resizedbitmap);
            // Pad out fill meter container so fill image is centered
            mCurrency.mFillMeter.setPadding(mCurrency.mFillMeter.getPaddingLeft(), mCurrency.mFillMeter.getPaddingTop(), emptyMeterWidth - mFillMeterWidth, mCurrency.mFillMeter.getPaddingBottom());
        }
    }

    /**
     *  ================================================
     *  Additional Methods: GameListAdapterDelegate
     *  ================================================
     */

    public void onCreateGameClick() {
        Toybox.getAnalyticsManager().logEvent("game_action: game_list: create_game_button");
        Toybox.getAnalyticsManager().ztCount("flows", "game_creation", "create_game_button", null, null, "1", null);

        if (mDelegate != null) {
            mDelegate.onCreateGameClick(GameListView.this);
        }
    }

    /**
     * Delegate for deleting a game with the given id
     * @param gameId Game ID of the game to delete
     * @return void
     */
    public void onDeleteGameClick(long gameId) {
        if(!mAdapter.isLoadingGame()) {
            Toybox.getAnalyticsManager().logEvent("game_action: old_games: deleted");

            if (mDelegate != null) {
                mDelegate.onDeleteGameClick(GameListView.this, gameId);
            }
        }
    }

    /**
     * Delegate that notifies the view was clicked.
     * @return void
     */
    public void onCopyrightClick() {
        Toybox.getAnalyticsManager().logEvent("game_action: tapped_logo");
        if (mDelegate != null) {
            mDelegate.onCopyrightClick(GameListView.this);
        }
    }

    /**
     * Delegate that notifies when the build details is clicked
     * @return void
     */
    public void onBuildDetailsClick() {
        if (mDelegate != null) {
            mDelegate.onBuildDetailsClick(GameListView.this);
        }
    }

    /**
     * Delegate that notifies when the store is clicked
     * @return void
     */
    public void onStoreClick() {
        if (this.getDelegate() != null) {
            this.getDelegate().onStoreClick(GameListView.this);
        }
    }

    /**
     * Delegate that notifies when the leaderboard is clicked
     * @return void
     */
    public void onLeaderboardClick() {
        if (this.getDelegate() != null) {
            this.getDelegate().onLeaderboardClick(GameListView.this);
        }
    }

    /**
     * Delegate that notifies when custom panel is clicked
     * @return void
     */
    public void onCustomDialogClick() {
        if (mDelegate != null) {
            mDelegate.onCustomDialogClick();
        }
    }

    /**
     *  ================================================
     *  Additional Methods: GameListAdapterDataSource
     *  ================================================
     */

    @Override
    public boolean hasTheirMoves() {
        // Only true when a their-move game row was actually registered; games in Hidden or Unknown
        // states do not count.
        return containsRegistration(PanelRegistration.TheirMoveGame);
    }

    /**
     * When on adapter needs item at index, it will query view to know what it should return.  This function is where
     * this view specifies what should be returned
     * @param index Index in list
     * @return Panel registration at the index
     */
    public PanelRegistration getPanelRegistration(int index) {
        return mPanelRegistry.get(index);
    }

    /**
     * Called by adapter to determine the number of rows it should have.  The implementation should return
     * the number of header, games, footers, etc it needs.
     * @return Number of registrations
     */
    public int getRegistrationSize() {
        return mPanelRegistry.size();
    }

    /**
     * Called by adapter to determine the background id of the game list cell.
     * @param index Index of the game list cell.
     * @return Background resource id
     */
    public int getBGResourceId(int index) {
        return mRIds.get(index);
    }

    /**
     * Returns boolean on whether the game is being watched
     * @param game Game to check if it is being watched
     * @return True if the game is being watched
     */
    public boolean isGameBeingWatched(WFGame game) {
        return mDataSource.isGameBeingWatched(game);
    }

    /**
     * Returns the name of the game.
     * @return Application name
     */
    public String getApplicationName() {
        return mDataSource.getApplicationName();
    }

    /**
     * Returns the message that should be displayed for the specified game
     * @param game Game to get the message from
     * @return Game message
     */
    public String getGameMessage(WFGame game) {
        return mDataSource.getGameMessage(game);
    }

    /**
     * Returns the date message that should be displayed for the specified game
     * @param game Game to get the message from
     * @return Date message
     */
    public String getDateMessage(WFGame game) {
        return mDataSource.getDateMessage(game);
    }

    /**
     * Returns the custom server dialog configuration received from the server, if there is one
     * @return WFCustomServerDialog object
     */
    public WFCustomServerDialog getCustomServerDialog() {
        return mDataSource.getCustomServerDialog();
    }

    /**
     * Determines whether to display a nudge button or a yourMove button.
     * @param game Game
     * @return boolean value
     */
    public boolean shouldOfferNudge(WFGame game) {
        return mDataSource.shouldOfferNudge(game);
    }

    /**
     * Returns the your move label
     * @return Your Move Label
     */
    public String getYourMoveLabel() {
        return mDataSource.getYourMoveLabel();
    }

    /**
     * Returns the their move label
     * @return Their Move Label
     */
    public String getTheirMoveLabel() {
        return mDataSource.getTheirMoveLabel();
    }

    /**
     * Return the list of dashbooard views
     * @return mDashboardItemViews
     */
    public List<View> getDashboardViewItems() {
        return mDashboardItemViews;
    }

    /**
     * Adds a view item to the dashboard
     * @param view
     */
    public void addDashboardViewItem(View view) {
        // Only works after refreshDashboardItems has created the list.
        mDashboardItemViews.add(view);
    }

    /**
     * Facebook button click handler.
     */
    public void onFacebookClick() {
        mDelegate.onFacebookClick(GameListView.this);
    }

    /**
     * Should display leaderboard button
     */
    public boolean shouldDisplayLeaderboardButton() {
        return getDataSource().shouldDisplayLeaderboardButton();
    }

    /**
     * Should display suggested friends preference
     */
    protected boolean isSuggestedFriendPreferenceEnabled() {
        return true;
    }

    public boolean shouldDisplayStoreButton(){
        return getDataSource().shouldDisplayStoreButton();
    }

    public WFSuggestedFriend getSuggestedFriend(int position) {
        WFSuggestedFriend suggestedFriend = null;
        if(position >= mSuggestedFriendsStartingIndex &&
           position < mSuggestedFriendsStartingIndex + getDataSource().getNumberOfSuggestedFriends()) {
            // The friend index is the list position minus the section start. Outside the friend
            // range this logs and returns null, which the click handler passes on to the delegate.
            suggestedFriend = getDataSource().getSuggestedFriend(position - mSuggestedFriendsStartingIndex);
        } else {
            Log.e(LOG_TAG, "Unable to get game at position=" + position + " SuggestedFriendsStartingIndex=" + mSuggestedFriendsStartingIndex
                    + " NumberOfSuggestedFriends" + getDataSource().getNumberOfSuggestedFriends());
        }
        return suggestedFriend;
    }

    /**
     * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // An FPS frame is recorded on every draw. The scroll listener turns the metric on while
        // the list scrolls and off when it goes idle.
        Toybox.getPerformanceMetricManager().onFPSFrame(WFPerformanceFPSMetricConstants.METRIC_GAME_LIST_SCROLLING);
    }

    /**
     * Returns the list adapter
     * @return GameListAdapter
     */
    public GameListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     *  ================================================
     *  Private Internal-State  methods
     *  ================================================
     */

    /**
     * Adds the games required for the list. Calls the addGamePanels convenience method. <br />
     * Your Move<br />
     * Their Move<br />
     * Game Over<br />
     */
    public void buildList() {
        // Rebuilds the flat row model (mPanelRegistry plus the parallel mRIds backgrounds) from
        // the data source. The three starting indexes recorded here are what getGame and
        // getSuggestedFriend use to map a list position back to a game or friend, so any row
        // inserted before a section must be registered before that section's index is captured.
        // Callers must call notifyDataSetChanged afterwards, as refreshUI does.
        final List<WFGame> yourMoves = getDataSource().getYourMoveGames();
        final List<WFGame> theirMoves = getDataSource().getTheirMoveGames();
        final List<WFGame> gameOver = getDataSource().getGameOverGames();

        // Clear previously registered panels
        this.clearRegistration();
        // Reset every section start to -1 so a section skipped in this pass cannot keep an index
        // from the previous build.
        mYourMovesStartingIndex = -1;
        mSuggestedFriendsStartingIndex = -1;
        mTheirMovesStartingIndex = -1;
        mGameOverStartingIndex = -1;

        // create the games panel, unless a create game header is registered and there are no games
        if (!containsRegistration(PanelRegistration.CreateGameHeader) || getDataSource().hasGames()) {
            // Checked before anything is registered in this pass, so CreateGameHeader is never
            // present yet and this row is always added.
            addRegistration(PanelRegistration.CreateGame, -1);
        }

        // Add header panels for store and leaderboards if either store or leaderboards are enabled
        if(getDataSource().shouldDisplayStoreButton() || getDataSource().shouldDisplayLeaderboardButton()) {
            addRegistration(PanelRegistration.StoreLeaderboardHeader, -1);
        }

        // create game header as the first cell
        if (mDataSource.showCreateGameHeader() == CreateGameButtonPositions.FirstCell) {
            addRegistration(PanelRegistration.CreateGameHeader, -1);
        }

        // Add external header panel
        addRegistration(PanelRegistration.YourMoveHeader, -1);

        // Analytics to track a user impression
        if (mDataSource.getCustomServerDialog() != null) {
            WFCustomServerDialog.MessageType dialogMessageType = mDataSource.getCustomServerDialog().getType();
            String xpromoId = "";
            if (mDataSource.getCustomServerDialog().getMetaData() != null) {
                xpromoId = mDataSource.getCustomServerDialog().getMetaData().getXpromoId();
            }
            // Logs an xpromo impression only when the dialog type or xpromo id differs from the
            // last build, so repeated rebuilds of the same dialog count once. xpromoId starts as
            // "" rather than null so equals can be called without a null check.
            if ((dialogMessageType == WFCustomServerDialog.MessageType.XPROMO_OFFER || dialogMessageType == WFCustomServerDialog.MessageType.XPROMO_REWARD) && ((dialogMessageType != mLatestCustomDialogMessageType) || (!xpromoId.equals(mLatestXPromoId)))) {
                new AnalyticsZTrackBuilder(AnalyticsZTrackBuilder.ZTrackEvent.Count).setCounter("flows").setKingdom("gamelist_custom_cell").setPhylum("viewed").setClass(xpromoId).submit();
            }
            mLatestCustomDialogMessageType = dialogMessageType;
            mLatestXPromoId = xpromoId;

            addRegistration(PanelRegistration.CustomDialogHeader, R.drawable.menupanel_row_first_tab_left);
        }

        // create game header within the Your Move section
        if (mDataSource.showCreateGameHeader() == CreateGameButtonPositions.WithinYourTurn) {
            // The header's background depends on whether the custom dialog row sits above it: the
            // middle shape when it does, the first-tab shape when it is the top row of the
            // section.
            addRegistration(PanelRegistration.CreateGameHeader, mDataSource.getCustomServerDialog() != null ? R.drawable.menupanel_row_middle : R.drawable.menupanel_row_first_tab_left);
        }

        // Convenience method to handle setting background id and is_first/is_last booleans
        mYourMovesStartingIndex = this.getRegistrationSize();

        // skipFirst is true when a custom dialog or create-game header already forms the top of
        // this section, so the first game uses a plain middle background instead of the first-tab
        // shape.
        int nAdded = this.addGamePanels(yourMoves, true, false,
                mDataSource.getCustomServerDialog() != null || mDataSource.showCreateGameHeader() == CreateGameButtonPositions.WithinYourTurn);

        // It's possible that no games qualify for 'your moves' and nothing was added to the list.  If there are no their moves, show 'welcome' text
        if (nAdded == 0 && mDataSource.showCreateGameHeader() != CreateGameButtonPositions.WithinYourTurn) {
            addRegistration(theirMoves.isEmpty() ? PanelRegistration.Welcome : PanelRegistration.WaitingForMoves,
                            mDataSource.getCustomServerDialog() == null ? R.drawable.menupanel_row_first_tab_left : R.drawable.menupanel_row_middle);
        }

        // Add suggested friends section
        if(Toybox.getFacebookManager().isSessionValid() && WFApplication.getApplication().shouldDisplaySuggestedFriends()
                && isSuggestedFriendPreferenceEnabled()) {
            // Friend rows are contiguous from this index; getSuggestedFriend subtracts it from the
            // list position. The row count is read from the data source on every loop, so it must
            // not change during the build.
            mSuggestedFriendsStartingIndex = this.getRegistrationSize();
            for(int i = 0; i < mDataSource.getNumberOfSuggestedFriends(); i++) {
                this.addRegistration(PanelRegistration.SuggestedFriend, R.drawable.menupanel_row_middle);
            }
        }

        // Add Facebook button
        PanelRegistration currentPanelReg = PanelRegistration.FacebookButton;
        if(mDataSource.shouldDisplaySettingsPanel()) {
            currentPanelReg = PanelRegistration.SettingsButton;
        }
        // Selector for cell type
        int id = R.drawable.menupanel_row_middle;
        // if it's the only button to draw, use round corners (It's weird there's no middle last state)
        if(currentPanelReg == PanelRegistration.FacebookButton) {
            id = R.drawable.menupanel_row_last_dashboard;
        }

        this.addRegistration(PanelRegistration.FacebookButton, id);


        if (mDataSource.shouldDisplaySettingsPanel()) {
            // Selector for cell type
            id = R.drawable.menupanel_row_middle;
            // if it's the last button to draw, use round corners
            if(currentPanelReg == PanelRegistration.SettingsButton) {
                id = R.drawable.menupanel_row_last_dashboard;
            }
            this.addRegistration(PanelRegistration.SettingsButton, id);
        }

        // Add dashboard view
        refreshDashboardItems();
        this.addRegistration(PanelRegistration.Dashboard, R.drawable.menupanel_row_dashboard);

        // Return value to modify lhs
        int nAddedTheirMoves = 0;

        // create 'other player are waiting for your move' header if needed
        if (!theirMoves.isEmpty()) {
            addRegistration(PanelRegistration.TheirMoveHeader, -1);

            mTheirMovesStartingIndex = this.getRegistrationSize();
            // nAddedTheirMoves is the size of the their-move list. It decides below whether the
            // game-over section also uses left-hand tabs.
            nAddedTheirMoves = this.addGamePanels(theirMoves, areTabsAlwaysOnLeft(), true, false);
        } else {
            mTheirMovesStartingIndex = -1;
        }

        // create 'game over' header if needed
        if (!gameOver.isEmpty()) {
            addRegistration(PanelRegistration.GameOverHeader, -1);

            mGameOverStartingIndex = this.getRegistrationSize();
            this.addGamePanels(gameOver, areTabsAlwaysOnLeft() || nAddedTheirMoves != 0, true, false);
        } else {
            mGameOverStartingIndex = -1;
        }

        // Counts come from the data source and include games that addGamePanels skipped as Hidden
        // or Unknown.
        int numberOfGames = getDataSource().getNumberOfYourMoveGames() + getDataSource().getNumberOfTheirMoveGames() + getDataSource().getNumberOfGameOverGames();

        // create the 'start a new game' button
        if (numberOfGames > 4 && (!containsRegistration(PanelRegistration.CreateGameHeader) || getDataSource().hasGames())) {
            addRegistration(PanelRegistration.CreateGame, -1);
        }

        // create 'footer' button
        this.addRegistration(PanelRegistration.Copyright, -1);

    }

    /**
     * Clears the array of panel registrations. See enumeration PanelRegistration
     * for supported panel types.
     * @return void
     */
    public void clearRegistration() {
        mPanelRegistry.clear();
        mRIds.clear();
    }

    /**
     * Local accesser for the list of registered panels
     * @param panelReg the panel registration
     * @param bgId the background resource id of the panel
     */
    public void addRegistration(PanelRegistration panelReg, int bgId) {
        // mPanelRegistry and mRIds are parallel lists and must always grow and shrink together;
        // getBGResourceId(i) reads mRIds at the same index as getPanelRegistration(i). A bgId of
        // -1 means no background.
        mPanelRegistry.add(panelReg);
        mRIds.add(bgId);
    }

    /**
     * Local accessor for the list of registered panels
     * @return Current registration size
     */
    public int currentRegistrationSize() {
        return mPanelRegistry.size();
    }

    /**
     * Local accessor for the list of registered panels
     * @param panelReg the panel registration
     * @return True if the panel regestration already exists, false otherwise
     */
    public boolean containsRegistration(PanelRegistration panelReg) {
        return mPanelRegistry.contains(panelReg);
    }

    /**
     * Adds game panels to the panel registry.
     * @param games - A plug-in list of WFGame objects.
     * @param isLhsSection - whether the section's tabs are on the left hand side
     * @param needsSectionEnd - adds padding under the last cell
     * @param skipFirst - skips the first panelregistration
     * @return size of games
     */
    private int addGamePanels(List<WFGame> games, boolean isLhsSection, boolean needsSectionEnd, boolean skipFirst) {
        // Chooses each game's row type and background. The first/last checks use positions in the
        // input list, so when the last game is Hidden, no added row gets the closing background.
        if (!games.isEmpty()) {
            int i = 0;
            for (WFGame game : games) {
                // i starts at 0, so with skipFirst true no row is ever treated as first.
                final boolean isFirst = (i == 0 && skipFirst == false);
                // i is incremented here, after isFirst has already read it, so both flags see the
                // same position. A single game gets both flags and the only-tab background when
                // needsSectionEnd is set.
                final boolean isLast = (i++ == games.size() - 1);

                // handle panel background
                int bgIds;
                if (isFirst && isLast && needsSectionEnd) {
                    bgIds = R.drawable.menupanel_row_only_tab_both;
                } else if (isFirst) {
                    bgIds = R.drawable.menupanel_row_first_tab_both;
                } else if (isLast && needsSectionEnd) {
                    bgIds = R.drawable.menupanel_row_last;
                } else {
                    bgIds = R.drawable.menupanel_row_middle;
                }

                // handle panel registration
                PanelRegistration panelReg = PanelRegistration.Hidden;
                switch (game.getDisplayState()) {
                    case YourMove:
                        panelReg = PanelRegistration.YourMoveGame;
                        break;
                    case Matchmaking:
                        panelReg = PanelRegistration.YourMoveSearchingGame;
                        break;
                    case TheirMove:
                        panelReg = PanelRegistration.TheirMoveGame;
                        break;
                    case TheyResigned:
                    case YouWon:
                        panelReg = PanelRegistration.YouBeatGame;
                        break;
                    case YouResigned:
                        panelReg = PanelRegistration.BeatYouGame;
                        break;
                    case TheyWon:
                        // When unviewed game-over games are elevated, an unviewed loss shows with
                        // the you-beat layout until it has been viewed.
                        if (mDataSource.shouldElevateUnviewedGameOver() && !game.hasViewedCurrentDisplayState()) {
                            panelReg = PanelRegistration.YouBeatGame;
                        } else {
                            panelReg = PanelRegistration.BeatYouGame;
                        }
                        break;
                    case DeclinedInvite:
                        if (game.isDeclinedByOpponent()) {
                            panelReg = PanelRegistration.DeclinedYouGame;
                        } else {
                            panelReg = PanelRegistration.YouDeclinedGame;
                        }
                        break;
                    case OutOfSync:
                        panelReg = PanelRegistration.OOSGame;
                        break;
                    case Draw:
                        panelReg = PanelRegistration.YouTiedGame;
                        break;
                    case Unknown: // no registration is added for these states
                    case Hidden:
                        panelReg = PanelRegistration.Hidden;
                        break;
                }

                // add registration if necessary
                if (panelReg != PanelRegistration.Hidden) {
                    this.addRegistration(panelReg, bgIds);
                }
            }
        }
        // Returns the input list size, not the number of rows registered.
        return games.size();
    }

    /**
     * Returns the WFGame object that comes from the adapter.  This uses a flattened tree for games of different state where Your Moves, Their Moves
     * and Game Over all use the same adapter.
     * @param position Position of the game
     * @return WFGame at the specified position
     */
    public WFGame getGame(int position) {
        WFGame game = null;

        // The sections are checked in your-move, their-move, game-over order. An unused section
        // has a start of -1 and a count that is normally 0, giving an empty range. Returns null
        // and logs when the position matches no section.
        if (position >= mYourMovesStartingIndex && position < mYourMovesStartingIndex + getDataSource().getNumberOfYourMoveGames()) {
            game = getDataSource().getYourMoveGame(position - mYourMovesStartingIndex);
        } else if (position >= mTheirMovesStartingIndex && position < mTheirMovesStartingIndex + getDataSource().getNumberOfTheirMoveGames()) {
            game = getDataSource().getTheirMoveGame(position - mTheirMovesStartingIndex);
        } else if (position >= mGameOverStartingIndex && position < mGameOverStartingIndex + getDataSource().getNumberOfGameOverGames()) {
            game = getDataSource().getGameOverGame(position - mGameOverStartingIndex);
        } else {
            Log.e(LOG_TAG, "Unable to get game at position=" + position + " YourMovesStartingIndex=" + mYourMovesStartingIndex + " NumberOfYourMoveGames=" + getDataSource().getNumberOfYourMoveGames() +
                    " TheirMovesStartingIndex=" + mTheirMovesStartingIndex + " NumberOfTheirMoveGames=" + getDataSource().getNumberOfTheirMoveGames() +
                    " GameOverStartingIndex=" + mGameOverStartingIndex + " NumberOfGameOverGames=" + getDataSource().getNumberOfGameOverGames());
        }
        return game;
    }

    /**
     * Rebuilds the dashboard item views from the registered xpromo games and the static items.
     */
    public void refreshDashboardItems() {
        if (mDashboardItemViews == null) {
            mDashboardItemViews = new ArrayList<View>();
        }
        mDashboardItemViews.clear();

        final List<WFXPromoGameType> gameTypes = WFFramework.getUtilityCenter().getXPromoGameTypes();

        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_CHICLET_START);
        if (gameTypes != null) {
            // Always fills at least two xpromo slots: missing games are padded with loading
            // placeholders, so the dashboard ends with two or more xpromo or placeholder items
            // followed by the static items.
            switch(gameTypes.size()){
            case 0:
                // No games
                mDashboardItemViews.add(buildLoadingDashboardItem());
                mDashboardItemViews.add(buildLoadingDashboardItem());
                break;
            case 1:
                // One game
                addXpromoDashboardItems(gameTypes);
                mDashboardItemViews.add(buildLoadingDashboardItem());
                break;
            default:
                // Two ore more games
                addXpromoDashboardItems(gameTypes);
                break;
            }
        } else {
            // Null index spaces
            mDashboardItemViews.add(buildLoadingDashboardItem());
            mDashboardItemViews.add(buildLoadingDashboardItem());
        }
        addStaticDashboardItems();
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_CHICLET_STOP);
    }

    /**
     * Adds the two custom dashboard items. Subclasses can override to change them.
     */
    protected void addStaticDashboardItems() {
        mDashboardItemViews.add(buildCustomDashboardItem(0));
        mDashboardItemViews.add(buildCustomDashboardItem(1));
    }

    private void addXpromoDashboardItems(List<WFXPromoGameType> games) {
        for(int i = 0; i < games.size(); i++) {
            final WFXPromoGameType gameType = games.get(i);

            mDashboardItemViews.add(buildXpromoDashboardItem(gameType, new OnClickListener() {

                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onXPromoDashboardButtonClick(GameListView.this, gameType);
                    }
                }
            }));
        }
    }

    /**
     * badgeNumber above 0 shows the badge; 0 or less hides it.
     */
    protected View buildCustomDashboardItem(final int position, int badgeNumber) {
        final View view = buildDashboardItem(mDataSource.getTitleForCustomDashboardButton(position), badgeNumber, new View.OnClickListener() {
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onCustomDashboardButtonClick(GameListView.this, position);
                }
            }
        });
        int iconId = mDataSource.getResourceForCustomDashboardButton(position);
        View background = view.findViewById(R.id.menupanel_row_dashboard_button);
        background.setBackgroundResource(iconId);

        return view;
    }

    protected View buildCustomDashboardItem(int position) {
        return buildCustomDashboardItem(position, 0);
    }

    private View buildLoadingDashboardItem() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.game_list_cell_dashboard_item, null);
        final ProgressBar progressBar = (ProgressBar) (view.findViewById(R.id.menupanel_row_dashboard_progress));
        final Button button = (Button) (view.findViewById(R.id.menupanel_row_dashboard_button));

        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.INVISIBLE);

        return view;
    }

   private View buildXpromoDashboardItem(final WFXPromoGameType gameType, OnClickListener listener) {
        final View view = buildDashboardItem(gameType.getShortDisplayName(), gameType.getNumMoves(), listener);
        // The untagged tag holds the app id, and the tag_xpromo_detail key holds the whole game
        // type, so other code can read either one.
        view.setTag(gameType.getAppId());
        view.setTag(R.integer.tag_xpromo_detail, gameType);
        final String iconName = gameType.getName();

        if (iconName != null) {
            // The icon path is built as local directory + name + extension. If the bitmap cannot
            // be loaded, the layout's default background stays in place.
            final String xPromoIconPath = WFApplication.getApplication().getXPromoIconLocalPath()+iconName+WFApplication.getApplication().getXPromoIconExtension();
            Bitmap bitmap = Toybox.getAssetManager().getBitmapAsset(xPromoIconPath);
            if (bitmap != null) {
                final View icon = view.findViewById(R.id.menupanel_row_dashboard_button);
                icon.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
        return view;
    }

    /**
     * Inflated with a null parent, so the caller attaches the view. The badge is hidden for values
     * of 0 or less.
     */
    private View buildDashboardItem(String buttonText, int badgeNum, OnClickListener listener) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.game_list_cell_dashboard_item, null);
        if (buttonText != null) {
            final TextView text = (TextView) (view.findViewById(R.id.menupanel_row_dashboard_button_text));
            text.setText(buttonText);
        }
        final Button button = (Button) (view.findViewById(R.id.menupanel_row_dashboard_button));
        button.setOnClickListener(listener);
        final TextView xpromoBadge = (TextView) (view.findViewById(R.id.menupanel_row_dashboard_xpromo_badge));
        xpromoBadge.setText(String.valueOf(badgeNum));
        xpromoBadge.setVisibility(badgeNum > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    public void updateBadgeForView(View view, int badgeNum) {
        final TextView xpromoBadge = (TextView) (view.findViewById(R.id.menupanel_row_dashboard_xpromo_badge));
        if (xpromoBadge != null) {
            xpromoBadge.setText(String.valueOf(badgeNum));
            xpromoBadge.setVisibility(badgeNum > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public boolean hasGames() {
        return getDataSource().hasGames();
    }

    /**
     * Shows the app splash screen prioritizing it over the list view, well actually the ListView is invisible
     */
    public void showSplash() {
        // Posted so the layout has been inflated and attached before the splash and content views
        // are looked up. If either view is missing, the splash is skipped and notifySplashComplete
        // is never called.
        post (new Runnable() {
            public void run() {
                final RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash_screen);
                if (splash == null) {
                    return;
                }
                final RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
                if (contentView == null) {
                    return;
                }
                contentView.setVisibility(View.INVISIBLE);
                splash.setVisibility(View.VISIBLE);

                // After 2000 ms the content is shown, the splash is removed from the hierarchy,
                // and the delegate is notified. The delegate must be set by then, because it is
                // not null-checked here.
                GameListView.this.postDelayed(new Runnable() {

                    public void run() {
                        contentView.setVisibility(View.VISIBLE);
                        splash.setVisibility(View.GONE);
                        splash.removeAllViews();
                        GameListView.this.removeView(splash);
                        GameListView.this.getDelegate().notifySplashComplete();
                    }

                }, 2000);
            }
        });
    }

    public void updateAdapter() {
        post (new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * =================
     * Internal Classes
     * =================
     */
    private OnClickListener mOnDismissWebViewClickListener = new OnClickListener() {

        public void onClick(View v) {
            mNewsView.hideNews();
        }
    };

    private final AdapterView.OnItemClickListener mGameListClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GameListAdapter adapter;
            // If the ListView has header or footer views it wraps the adapter, so the
            // GameListAdapter is unwrapped before asking for the row's registration.
            if (parent.getAdapter() instanceof WrapperListAdapter) {
                adapter = (GameListAdapter)(((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter());
            } else {
                adapter = (GameListAdapter)parent.getAdapter();
            }
            if (adapter != null) {
                final PanelRegistration panelReg = (PanelRegistration)(adapter.getItem(position));
                switch(panelReg) {
                case Welcome:
                    if(mDelegate != null) {
                        mDelegate.onCreateGameClick(GameListView.this);
                    }
                    break;
                case CustomDialogHeader:
                    if (mDelegate != null) {
                        mDelegate.onCustomDialogClick();
                    }
                    break;
                case SettingsButton:
                    if(mDelegate != null) {
                        mDelegate.onSettingsClick(GameListView.this);
                    }
                    break;
                case FacebookButton:
                    if(mDelegate != null) {
                        mDelegate.onFacebookClick(GameListView.this);
                    }
                    break;
                case CreateGameHeader:
                    if(mDelegate != null) {
                        mDelegate.onCreateGameClick(GameListView.this);
                    }
                    break;
                case OOSGame:
                case YouDeclinedGame:
                case DeclinedYouGame:
                case YouTiedGame:
                case YourMoveGame:
                case TheirMoveGame:
                case YouBeatGame:
                case BeatYouGame:
                    // Ignores taps while another game is loading and when the position maps to no
                    // game, which keeps two games from opening at once.
                    if (!adapter.isLoadingGame() && GameListView.this.getGame(position) != null) {
                        final View btnDelete = view.findViewById(R.id.button_delete);
                        // A visible delete button on the tapped row is hidden and the delete
                        // highlight cleared before the game opens.
                        if (btnDelete != null && btnDelete.getVisibility() == View.VISIBLE) {
                            btnDelete.setVisibility(View.INVISIBLE);
                            btnDelete.setEnabled(false);
                            adapter.setDeleteHighlightingGameId(-1);
                        }

                        adapter.setLoadingGameId(GameListView.this.getGame(position).getGameId());
                        adapter.setActivityIndicatorVisible(view, true);

                        if (panelReg == PanelRegistration.OOSGame) {
                            Toybox.getAnalyticsManager().logEvent("state_info: redownload: oos_game");

                            if(mDelegate != null) {
                                mDelegate.onSelectOOSGameClick(GameListView.this, GameListView.this.getGame(position).getGameId());
                            }
                        }
                        else {
                            if (panelReg == PanelRegistration.YourMoveGame || panelReg == PanelRegistration.TheirMoveGame) {
                                if (panelReg == PanelRegistration.TheirMoveGame) {
                                    Toybox.getAnalyticsManager().logEvent("game_action: game_list: open_game: game_planning");
                                }
                            } else {
                                Toybox.getAnalyticsManager().logEvent("game_action: old_games: viewed");
                                Toybox.getAnalyticsManager().ztCount("flows", "completed_games", "view", null, null, "1", null);
                            }

                            if (mDelegate != null) {
                                mDelegate.onSelectGameClick(GameListView.this, GameListView.this.getGame(position).getGameId());
                            }
                        }
                    }
                    break;
                case SuggestedFriend:
                    if (mDelegate != null) {
                        mDelegate.onSuggestedFriendClick(GameListView.this, GameListView.this.getSuggestedFriend(position));
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mGameListLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Unlike the click listener, this casts the adapter directly and would fail if the
            // ListView wrapped it.
            final GameListAdapter adapter = (GameListAdapter)parent.getAdapter();
            if (adapter != null) {
                final PanelRegistration panelReg = (PanelRegistration)(adapter.getItem(position));
                switch(panelReg) {
                case OOSGame:
                case YouDeclinedGame:
                case DeclinedYouGame:
                case YouTiedGame:
                case YouBeatGame:
                case BeatYouGame:
                    if (!adapter.isLoadingGame() && GameListView.this.getGame(position) != null) {
                        WFGame game = GameListView.this.getGame(position);
                        long selectedGameId = game.getGameId();
                        // don't allow deleting an unviewed game of mine.
                        if (GameListView.this.getDataSource().shouldElevateUnviewedGameOver() && !game.hasViewedCurrentDisplayState() && (game.getCreatedByUserId() == WFFramework.getUserCenter().getCurrentUser().getUserId())) {
                            return false;
                        }
                        // A long press toggles the delete button: shown on the first press, hidden
                        // on the second.
                        if (adapter.isDeleteShown(selectedGameId)) {
                            adapter.setDeleteHighlightingGameId(-1);
                            adapter.setDeleteButtonVisible(view, false);
                        } else {
                            adapter.setDeleteHighlightingGameId(selectedGameId);
                            adapter.setDeleteButtonVisible(view, true);
                        }
                        // Other rows must redraw because only one game id can hold the delete
                        // highlight at a time.
                        mListView.invalidateViews();
                        return true;
                    }
                    break;
                default:
                    break;
                }
            }
            return false;
        }
    };

    private final OnClickListener mCreateGamesClickListener = new OnClickListener() {
        public void onClick(View v) {
            Toybox.getAnalyticsManager().logEvent("game_action: game_list: plus_icon");
            Toybox.getAnalyticsManager().ztCount("flows", "game_creation", "plus_button", null, null, "1", null);

            if(mDelegate != null) {
                mDelegate.onCreateGameClick(GameListView.this);
            }
        }
    };

    private final OnClickListener mCurrencySettingsClickListener = new OnClickListener() {
        public void onClick(View v) {
            mDelegate.onSettingsClick(GameListView.this);
        }
    };

    private final OnClickListener mCurrencyShopClickListener = new OnClickListener() {
        public void onClick(View v) {
            mDelegate.onStoreClick(GameListView.this);
        }
    };

    private final OnClickListener mCurrencyHelpClickListener = new OnClickListener() {
        public void onClick(View v) {
            mDelegate.onHelpClick(GameListView.this);
        }
    };

    private final OnClickListener mCurrencyIAPClickListener = new OnClickListener() {
        public void onClick(View v) {
            mDelegate.onStoreClick(GameListView.this);
        }
    };

    private final AbsListView.OnScrollListener mGameListScrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                Toybox.getPerformanceMetricManager().setFPSMetricActive(WFPerformanceFPSMetricConstants.METRIC_GAME_LIST_SCROLLING, false);
            } else {
                Toybox.getPerformanceMetricManager().setFPSMetricActive(WFPerformanceFPSMetricConstants.METRIC_GAME_LIST_SCROLLING, true);
            }
        }
    };

    /**
     * Reload game list if a facebook profile picture is loaded
     */
    private final FacebookFriendImageListener mLoadImageListener = new FacebookFriendImageListener() {
        /**
         * Invoked after a call to FacebookManager.getFriendImageBitmap is successful
         *
         * @param fbId -the facebook id of the user whose image has been downloaded
         * @param bitmap -the bitmap of the user
         * @return void
         */
        public void onDownloadImage(final long fbId, final Bitmap bitmap) {
            // Image callbacks can arrive off the UI thread, so the view update is posted to it.
            post(new Runnable() {
                public void run() {
                    View panel;

                    // The loop ends only because each matched panel's tag is cleared; removing
                    // that line would make this loop forever on the first match.
                    while ((panel = mListView.findViewWithTag(fbId)) != null) {
                        final Drawable yellowTile = GameListView.this.getContext().getResources().getDrawable(R.drawable.lobby_tile_yellow);
                        mAdapter.removeUserImageFromCache(fbId);
                        mAdapter.updateGamePanel(panel, bitmap, yellowTile, false,  mListView.getPositionForView(panel), fbId);
                        // Cleared so this panel is not found again by the same loop or by a later
                        // download for this id.
                        panel.setTag((String) null);
                    }
                }
            });
        }

        /**
         * Invoked after a call to FacebookManager.getFriendImageBitmap results in an error
         *
         * @param fbId -the facebook id of the user
         * @return void
         */
        public void onDownloadImageError(final long fbId) {
            post(new Runnable() {
                public void run() {
                }
            });
        }
    };

    /**
     * Whether unviewed game over games should be elevated. Defaults to false.
     */
    protected boolean shouldElevateUnviewedGameOver() {
        return false;
    }

    /**
     * Nudge the player who is supposed to make the next move
     */
    public void onNudgeClick(long gameId, WFCallback<Void> callback) {
        mDelegate.onNudgeClick(GameListView.this, gameId, callback);
    }

    protected boolean areTabsAlwaysOnLeft() {
        return false;
    }

    public AdView getAdView() {
        return mAdView;
    }
}
