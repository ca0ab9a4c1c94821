package com.meldelix.wfframework.ui.gamelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.toybox.utils.SoftReferenceCache;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.gamedata.WFLetterTile;
import com.meldelix.wfframework.ui.general.SectionHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameListAdapter extends BaseAdapter {

    private static final String LOG_TAG = GameListAdapter.class.getName();
    /**
     * Created from the asset font on first use by the letter-configuring methods, then reused for
     * the adapter's lifetime.
     */
    private Typeface mTypeface;
    private final Context mContext;
    private GameListAdapterDataSource mDataSource;
    private GameListAdapterDelegate mDelegate;
    private FacebookFriendImageListener mImageListener;
    /**
     * Rounded-corner opponent pictures keyed by Facebook id, so a picture is rounded at most once
     * per opponent however many rows show it. populateView and updateGamePanel fill it;
     * clearImageCache and removeUserImageFromCache trim it.
     */
    private final SoftReferenceCache<Long, Bitmap> mRoundedFBImageCache;
    /**
     * Maps a list position to the Facebook id whose rounded picture was last placed there. It is
     * written whenever a picture is shown, and clearImageCache reads it to find which cached
     * pictures belong to rows far from the screen.
     */
    private SparseArray<Long> mFacebookIdFromPositionMap;
    /**
     * Positions that have been fully configured since the last notifyDataSetChanged. getView takes
     * the cheap refill path only when this flag is set and it was also handed a non-null view.
     */
    private SparseBooleanArray mCachedViews;

    private Map<Long, Long> mGameWatchers;

    private static final int PREFERRED_MAX_CACHE_COUNT = 5; //if the cache counts is greater than 5 consider cleaning it up
    private static final int MIN_CACHE_RECYCLE_VIEW_DISTANCE = 3; // the image cache will hold onto the current position -/+ 3 for identifying and will remove the rest

    /**
     * Snapshot of the values configureGamePanel put into a game row: texts, picture, icon
     * background, letter, unread count. Because of it, a view handed back for the same position
     * can be refilled without touching storage, Facebook or the worker thread. Fields left null
     * keep whatever text the view already holds.
     */
    private class GameMetaData{
        public String wordsWithString;
        public Bitmap image;
        public Drawable background;
        public String lastMoveString;
        public long opponentFBId;
        public int position;
        public boolean showLetter;
        public String letterChar;
        public int numUnreadChat;
        public String dateString;

        /**
         * Replays the snapshot onto a view already inflated from a game layout. The rounded
         * picture comes from the shared cache when possible. The delete button is re-synced from
         * mDeletingGameId rather than the snapshot, so a highlight set after the row was first
         * built still shows.
         */
        public void populateView(View view,WFGame game) {
            TextView wordsWith = (TextView) view.findViewById(R.id.text_words_with);
            if (wordsWithString != null) {
                wordsWith.setText(wordsWithString);
            }
            TextView lastMove = (TextView) view.findViewById(R.id.text_last_move);
            if (lastMoveString != null) {
                lastMove.setText(lastMoveString);
            }
            TextView date = (TextView) view.findViewById(R.id.text_date);
            if (dateString != null) {
                date.setText(dateString);
            }

            ImageView bgView = (ImageView)view.findViewById(R.id.image_icon_background);
            if (bgView != null) {
                Bitmap roundedFBImage = null;
                // A null picture skips the cache and sets a null bitmap below, which clears any
                // picture left on the view by an earlier row.
                if (image != null) {
                    roundedFBImage = mRoundedFBImageCache.get(opponentFBId);
                    if(roundedFBImage == null) {
                        roundedFBImage = mRoundedFBImageCache.get(opponentFBId);
                        if(roundedFBImage == null) {
                            roundedFBImage = BitmapUtils.roundImageCorners(image, true);
                            mRoundedFBImageCache.put(opponentFBId, roundedFBImage);
                        }
                    }
                    // Recording the position lets clearImageCache later evict this picture when
                    // the row scrolls far away.
                    mFacebookIdFromPositionMap.put(position, opponentFBId);
                }
                bgView.setImageBitmap(roundedFBImage);

                // Letter rows show the tile drawable behind the letter. Picture rows drop the
                // background and inset the picture by 10 pixels on the left and top.
                if (showLetter) {
                    bgView.setBackgroundDrawable(background);
                } else {
                    bgView.setBackgroundDrawable(null);
                    bgView.setPadding(10, 10, 0, 0);
                }
                TextView letter = (TextView)view.findViewById(R.id.text_letter);
                if (letter != null) {
                    letter.setVisibility(showLetter ? View.VISIBLE : View.GONE);
                }

                // The spinner is hidden only for letter rows, so a row that was loading shows its
                // letter again.
                if (showLetter && (letter != null)) {
                     ProgressBar spinner = (ProgressBar)view.findViewById(R.id.panel_progress_bar);
                     if (spinner != null) {
                         spinner.setVisibility(View.INVISIBLE);
                     }
                    letter.setText(letterChar);
                }
            }

            // The unread count and delete state are refreshed on every refill, not only when the
            // row is first built.
            setNumUnreadChats(numUnreadChat, view);
            setDeleteButtonVisible(view,game.getGameId() == mDeletingGameId);
        }
    }

    /**
     * Per-position GameMetaData. configureGamePanel creates an entry the first time a position is
     * configured and updates it in place afterwards; getView reads it on the refill path.
     */
    private SparseArray<GameMetaData> mCachedMetaData;

    /**
     * The data source starts null and must be set before the list asks for its count, item types
     * or views, since all of those call it directly.
     */
    public GameListAdapter(Context context) {
        super();
        mContext = context;
        mDataSource = null;
        mRoundedFBImageCache = new SoftReferenceCache<Long, Bitmap>();
        mFacebookIdFromPositionMap = new SparseArray<Long>();
        mCachedViews = new SparseBooleanArray();
        mCachedMetaData = new SparseArray<GameMetaData>();
    }

    protected Context getContext() {
        return mContext;
    }

    public void setLoadImageListener( FacebookFriendImageListener loadImageListener ){
        mImageListener = loadImageListener;
    }

    /** Tells the delegate to delete the given game, as the delete button of a finished game's row does. */
    private View.OnClickListener deleteGameClickListener(final long gameId) {
        return new View.OnClickListener(){
            public void onClick(View v) {
                if(getDelegate() != null){
                    getDelegate().onDeleteGameClick(gameId);
                }
            }
        };
    }

    /**
     * Receives every user action the rows expose. Each click handler checks for a null delegate,
     * so clicks before setDelegate are ignored.
     */
    public interface GameListAdapterDelegate {
        public void onCopyrightClick();
        public void onFacebookClick();
        public void onNudgeClick(long gameId, WFCallback<Void> gameCreationCallback);
        public void onDeleteGameClick(long gameId);
        public void onCreateGameClick();
        public void onStoreClick();
        public void onLeaderboardClick();
        public void onCustomDialogClick();
        public void onBuildDetailsClick();
    }

    public void setDelegate(GameListAdapterDelegate delegate) {
        mDelegate = delegate;
    }

    public GameListAdapterDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Supplies the row order and content. Positions passed to the game and friend getters are the
     * same list positions that getPanelRegistration describes.
     */
    public interface GameListAdapterDataSource {
        public int getRegistrationSize();
        public GameListView.PanelRegistration getPanelRegistration(int position);
        public WFGame getGame(int position);
        public WFSuggestedFriend getSuggestedFriend(int position);
        public List<View> getDashboardViewItems();
        public String getGameMessage(WFGame game);
        public String getDateMessage(WFGame game);
        public boolean hasGames();
        public boolean hasTheirMoves();
        public String getApplicationName();
        public boolean isGameBeingWatched(WFGame game);
        public boolean shouldDisplayStoreButton();
        public boolean shouldDisplayLeaderboardButton();
        public WFCustomServerDialog getCustomServerDialog();
        public boolean shouldOfferNudge(WFGame game);
        public String getYourMoveLabel();
        public String getTheirMoveLabel();
        /**
         * A return of -1 keeps the background from the layout; any other value is applied as a
         * resource to the panel container, or to the whole row if there is none.
         */
        public int getBGResourceId(int position);
    }

    public void setDataSource(GameListAdapterDataSource dataSource) {
        mDataSource = dataSource;
    }

    public GameListAdapterDataSource getDataSource() {
        return mDataSource;
    }

    /**
     * Places the opponent picture, icon background and letter visibility on a row. It always posts
     * to the UI thread through the Activity context, so it can be called from image-loading
     * callbacks on other threads. The view, picture and position are captured final, so the
     * runnable applies exactly what was passed, even if the view has since been reused.
     */
    public void updateGamePanel(final View rootView, final Bitmap image, final Drawable background, final boolean showLetter, final int position, final long opponentFBId) {
        Activity activity = (Activity)mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ImageView bgView = (ImageView)rootView.findViewById(R.id.image_icon_background);
                if (bgView != null) {
                    Bitmap roundedFBImage = null;
                    // Rounding is done only on a cache miss. The position-to-id record lets
                    // clearImageCache evict this picture later.
                    if (image != null) {
                        roundedFBImage = mRoundedFBImageCache.get(opponentFBId);
                        if(roundedFBImage == null) {
                            roundedFBImage = mRoundedFBImageCache.get(opponentFBId);
                            if(roundedFBImage == null) {
                               roundedFBImage = BitmapUtils.roundImageCorners(image, true);

                               mRoundedFBImageCache.put(opponentFBId, roundedFBImage);
                            }
                        }
                        mFacebookIdFromPositionMap.put(position, opponentFBId);
                    }

                    bgView.setImageBitmap(roundedFBImage);

                    // Same rule as populateView: tile background only for letter rows; picture
                    // rows get a 10-pixel left and top inset instead.
                    if (showLetter) {
                        bgView.setBackgroundDrawable(background);
                    } else {
                        bgView.setBackgroundDrawable(null);
                        bgView.setPadding(10, 10, 0, 0);
                    }
                }

                View letter = rootView.findViewById(R.id.text_letter);
                if (letter != null) {
                    letter.setVisibility(showLetter ? View.VISIBLE : View.GONE);
                }

                // Showing the letter implies loading is over, so the spinner is hidden. A picture
                // row leaves the spinner as it was.
                if (showLetter) {
                     ProgressBar spinner = (ProgressBar)rootView.findViewById(R.id.panel_progress_bar);
                     if (spinner != null) {
                         spinner.setVisibility(View.INVISIBLE);
                     }
                }
            }
        });
    }

    /**
     * Drops one opponent's rounded picture and every position that pointed at it, so the next
     * configure rounds a fresh copy.
     */
    public void removeUserImageFromCache(long fbId) {
        mRoundedFBImageCache.remove(fbId);
        // The loop walks backwards because removing an entry shifts the later indices. Going from
        // the end, the indices still to visit are unaffected.
        for(int i=mFacebookIdFromPositionMap.size()-1; i>=0; i--)
        {
            if(mFacebookIdFromPositionMap.valueAt(i) == fbId) {
                mFacebookIdFromPositionMap.remove(mFacebookIdFromPositionMap.keyAt(i));
            }
        }
    }

    /**
     * Does nothing until the cache holds more than PREFERRED_MAX_CACHE_COUNT pictures. Example:
     * with start 10, end 14 and 30 rows, positions 0 to 6 and 17 to 29 are evicted. Positions 7 to
     * 16 are kept, as are any ids shown in rows 10 to 14, even where those ids also appear
     * elsewhere.
     */
    public void clearImageCache(int startingPosition, int endingPosition) {
        if(mRoundedFBImageCache.size() > PREFERRED_MAX_CACHE_COUNT) {

            // Ids on screen are collected first, so an opponent shown both on screen and far away
            // keeps its picture.
            List<Long> ignoredFBIds = new ArrayList<Long>();
            for(int i=startingPosition; i<=endingPosition; i++) {
                //get the fbids that need to be saved
                Long ignoredId = mFacebookIdFromPositionMap.get(i);
                if(ignoredId != null) {
                    ignoredFBIds.add(ignoredId);
                }
            }

            // When startingPosition is 3 or less, the bound is zero or negative and the loop does
            // not run.
            for(int i=0; i<startingPosition - MIN_CACHE_RECYCLE_VIEW_DISTANCE; i++) {
                Long fbId = mFacebookIdFromPositionMap.get(i);
                if(fbId != null && !ignoredFBIds.contains(fbId)) {
                    Bitmap remove = mRoundedFBImageCache.remove(fbId);
                    // The position record is dropped only when a bitmap was actually removed;
                    // positions whose picture was already gone stay mapped.
                    if(remove != null) {
                        mFacebookIdFromPositionMap.remove(i);
                    }
                }
            }

            for(int i=endingPosition + MIN_CACHE_RECYCLE_VIEW_DISTANCE; i<getCount(); i++) {
                Long fbId = mFacebookIdFromPositionMap.get(i);
                if(fbId != null && !ignoredFBIds.contains(fbId)) {
                    Bitmap remove = mRoundedFBImageCache.remove(fbId);
                    if(remove != null) {
                        mFacebookIdFromPositionMap.remove(i);
                    }
                }
            }

        }
    }


    /**
     * Full path: the view is null or this position was not configured since the last refresh, so
     * the row is inflated if needed and configured. Refill path: both a view and the flag are
     * present, so game rows are restored from GameMetaData and other rows are returned as they
     * are. getItemViewType returns the registration ordinal, so a handed-back view was inflated
     * for this same registration type.
     */
    public View getView( int position, View cv, ViewGroup parent ) {

        if(cv == null || !mCachedViews.get(position)) {
            // The flag is set before configuring, so a later call for this position with a
            // non-null view takes the refill path.
            mCachedViews.put(position, true);
            GameListView.PanelRegistration panelReg = getDataSource().getPanelRegistration(position);
            View convertView = cv;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(panelReg.getLayoutId(), parent, false);
            }

            // These panels are configured on the full path only when a fresh view was just
            // inflated; when a view is handed back they are returned unchanged.
            boolean currentPanelIsURegistered = false;

            // These panels are configured once and reused unchanged when a view is handed back
            if(panelReg == GameListView.PanelRegistration.SettingsButton ||
               panelReg == GameListView.PanelRegistration.Welcome ||
               panelReg == GameListView.PanelRegistration.FacebookButton ||
               panelReg == GameListView.PanelRegistration.YourMoveHeader ||
               panelReg == GameListView.PanelRegistration.TheirMoveHeader ||
               panelReg == GameListView.PanelRegistration.GameOverHeader ||
               panelReg == GameListView.PanelRegistration.Copyright ||
               panelReg == GameListView.PanelRegistration.CreateGameHeader ||
               panelReg == GameListView.PanelRegistration.Hidden ||
               panelReg == GameListView.PanelRegistration.Dashboard ||
               panelReg == GameListView.PanelRegistration.StoreLeaderboardHeader ||
               panelReg == GameListView.PanelRegistration.CustomDialogHeader)
            {
                currentPanelIsURegistered = true;
            }

            if (!currentPanelIsURegistered || cv == null)
            {
                // Registrations with no case here, such as Hidden, get only the background step
                // below.
                switch (panelReg) {
                    case YourMoveGame:
                    case YourMoveSearchingGame:
                    case TheirMoveGame:
                    case BeatYouGame:
                    case YouBeatGame:
                    case YouDeclinedGame:
                    case DeclinedYouGame:
                    case YouTiedGame:
                    case OOSGame:
                        {
                            configureGamePanel(panelReg, convertView, getDataSource().getGame(position), position);
                        }

                        break;
                    case SettingsButton:
                    case Welcome:
                        configureWelcomePanel(panelReg, convertView);
                        break;
                    case FacebookButton:
                        configureFacebookPanel(convertView);
                        break;
                    case SuggestedFriend:
                        configureSuggestedFriendPanel(convertView, getDataSource().getSuggestedFriend(position), position);
                        break;
                    case YourMoveHeader:
                    case TheirMoveHeader:
                    case GameOverHeader:
                        configureHeaderPanel(panelReg, convertView.findViewById(R.id.header));
                        break;
                    case Copyright:
                        configureCopyrightPanel(convertView);
                        break;
                    case CreateGameHeader:
                    case CreateGame:
                        configureCreateGamePanel(convertView);
                        break;
                    case WaitingForMoves:
                        configureWaitingForMovesPanel(convertView);
                        break;
                    case StoreLeaderboardHeader:
                        configureStoreLeaderboardPanel(convertView);
                        break;
                    case Dashboard:
                        configureDashboardPanel(convertView);
                        break;
                    case CustomDialogHeader:
                        configureCustomDialog(convertView);
                }

                // Layouts without a panel_container take the background on their root view.
                View bgView = convertView.findViewById(R.id.panel_container);
                if (bgView == null) {
                    bgView = convertView;
                }
                int bgResourceId = getDataSource().getBGResourceId(position);
                if (bgResourceId != -1) {
                    bgView.setBackgroundResource(bgResourceId);
                }
                return convertView;
            }
            else
            {
                // A handed-back view for one of the fixed panels keeps its earlier content and
                // background.
                return cv;
            }
        } else {
            // Refill path: only game rows do work here; every other registration returns the view
            // untouched.
            GameListView.PanelRegistration panelReg = getDataSource().getPanelRegistration(position);
            switch(panelReg) {
                case YourMoveGame:
                case YourMoveSearchingGame:
                case TheirMoveGame:
                case BeatYouGame:
                case YouBeatGame:
                case YouDeclinedGame:
                case DeclinedYouGame:
                case YouTiedGame:
                case OOSGame:
                    {
                        final WFGame game = getDataSource().getGame(position);
                        // A position with no snapshot, for example one whose configureGamePanel
                        // got a null game, keeps the view's current content.
                        if(mCachedMetaData.get(position)!=null) {
                        mCachedMetaData.get(position).populateView(cv, game);
                        }
                        if (game != null) {
                            // Re-tagging with the game id keeps the worker-thread check in
                            // configureGamePanel correct for this row's game.
                            cv.setTag(R.id.text_last_move, Long.valueOf(game.getGameId()));
                            Button delete = (Button)cv.findViewById(R.id.button_delete);
                            // Only finished or out-of-sync game rows get a delete handler; the
                            // three active-game types never do.
                            if (delete != null && panelReg != GameListView.PanelRegistration.YourMoveGame
                                    && panelReg != GameListView.PanelRegistration.YourMoveSearchingGame
                                    && panelReg != GameListView.PanelRegistration.TheirMoveGame) {
                                delete.setOnClickListener(deleteGameClickListener(game.getGameId()));
                            }
                        }
                    }
                    break;
            }

            return cv;
        }

    }

    public int getCount() {
        return getDataSource().getRegistrationSize();
    }

    /**
     * Using the ordinal gives each registration its own recycling pool, which the full and refill
     * paths in getView rely on.
     */
    public int getItemViewType(int position) {
        GameListView.PanelRegistration reg = getDataSource().getPanelRegistration(position);
        return reg.ordinal();
    }

    /**
     * One view type per registration value, which is what the ordinal returned by getItemViewType
     * requires.
     */
    public int getViewTypeCount() {
        return GameListView.PanelRegistration.values().length;
    }


    /**
     * Acts only when the header view is a SectionHeader. Blue, purple and red tabs mark your-move,
     * their-move and game-over sections; the first two take their labels from the data source.
     */
    protected void configureHeaderPanel(GameListView.PanelRegistration panelReg, View view) {
        if ((view != null) && (view instanceof SectionHeader)) {
            SectionHeader header = (SectionHeader)view;

            switch (panelReg) {
                case YourMoveHeader:
                    header.setType(SectionHeader.SectionHeaderType.FullTabBlue);
                    header.setText(mDataSource.getYourMoveLabel());
                    break;
                case TheirMoveHeader:
                    header.setType(SectionHeader.SectionHeaderType.FullTabPurple);
                    header.setText(mDataSource.getTheirMoveLabel());
                    break;
                case GameOverHeader:
                    header.setType(SectionHeader.SectionHeaderType.FullTabRed);
                    header.setText(getContext().getString(R.string.txt_game_over));
                    break;
            }
        }
    }

    /**
     * With no custom dialog, the panel keeps its layout state, including the progress indicator.
     * With one, the indicator is hidden and the texts and image are shown.
     */
    private void configureCustomDialog(View convertView) {
        WFCustomServerDialog customServerDialog = mDataSource.getCustomServerDialog();
        if(customServerDialog != null) {
            ((ProgressBar)convertView.findViewById(R.id.progress_indeterminate)).setVisibility(View.GONE);
            TextView title = (TextView)convertView.findViewById(R.id.text_title);
            title.setText(customServerDialog.getCellHeaderText());

            TextView details = (TextView)convertView.findViewById(R.id.text_details);
            details.setText(customServerDialog.getCellDetailText());

            ImageView image =(ImageView)convertView.findViewById(R.id.image);
            image.setVisibility(View.VISIBLE);

            Bitmap bitmapImage = customServerDialog.getImage();
            if(bitmapImage != null) {
                image.setImageBitmap(bitmapImage);
            } else {
                // When the image is not loaded yet, a download is started and the whole list is
                // refreshed once it arrives. That refresh also resets the loading and deleting
                // game ids.
                customServerDialog.fetchImageFromServer(new WFCustomServerDialog.OnCustomDialogImageDownloadListener() {
                    @Override
                    public void onBitmapRetrieved(Bitmap bitmap) {
                        GameListAdapter.this.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    /**
     * The text is the prefix, the full application name and the suffix, joined by spaces. It sits
     * on a W letter tile.
     */
    protected void configureWelcomePanel(GameListView.PanelRegistration panelReg, View view) {
        if (view != null) {
            TextView welcomeMessage = (TextView)view.findViewById(R.id.text_words_with);
            if (welcomeMessage != null) {
                welcomeMessage.setText(getContext().getString(R.string.txt_welcome_to_with_friends_message_prefix) + " " + 
            WFApplication.getApplicationFullName(getContext()) + " " + 
            getContext().getString(R.string.txt_welcome_to_with_friends_message_suffix));
                configureLetterForGame(view, WFLetterTile.W);
            }
        }
    }

    /**
     * There are three states. With no cached token, the panel shows a login prompt. While friends
     * are refreshing, it shows a loading message. Otherwise it counts friends off the UI thread
     * and posts the text and badge back through the view's Activity.
     */
    private void configureFacebookPanel(final View view) {
        if (view != null) {
            final TextView text = (TextView)view.findViewById(R.id.text_facebook_message);
            if (text != null) {
                if (!Toybox.getFacebookManager().hasCachedAccessToken()) {
                    text.setText(R.string.txt_login_to_facebook);
                } else if (Toybox.getFacebookManager().isRefreshing(getContext())) {
                    text.setText(R.string.txt_loading_facebook_friends);
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            final FacebookUser currentFacebookUser = Toybox.getFacebookManager().getCurrentFacebookUser();
                            final int facebookUserCount = WFFramework.getUserCenter().getFacebookUserCount();
                            final int facebookNewUserCount = WFFramework.getUserCenter().getFacebookNewUserCount();
                            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                                public void run() {
                                    // When there is no current Facebook user, both counts are
                                    // treated as zero, which gives the invite message and a hidden
                                    // badge.
                                    int friendCount = (currentFacebookUser == null) ? 0 : facebookUserCount;
                                    if (friendCount < 1) {
                                        text.setText(R.string.txt_invite_facebook_friends);
                                    } else {
                                        text.setText(getContext().getString(R.string.txt_you_have_n_friends_waiting_1, friendCount));
                                    }

                                    TextView badge = (TextView) view.findViewById(R.id.facebook_icon_badge);
                                    if (badge != null) {
                                        int newFriendCount = (currentFacebookUser == null) ? 0 : facebookNewUserCount;
                                        // The badge appears only when some friends are new but not
                                        // all of them. Example: 5 friends with 2 new shows "2"; 3
                                        // friends with 3 new hides the badge.
                                        if (newFriendCount > 0 && friendCount != newFriendCount) {
                                            badge.setVisibility(View.VISIBLE);
                                            badge.setText(String.valueOf(newFriendCount));
                                        } else {
                                            badge.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * This method should configure the view for the button panels that do not require logic
     */
    private void configureButtonPanel(GameListView.PanelRegistration panelReg, View view) {
        // Only SettingsButton sets a title and icon; any other registration, or a view without a
        // title, is left unchanged.
        if (view != null) {
            TextView title = (TextView)view.findViewById(R.id.title);
            if (title != null) {
                switch (panelReg) {
                    case SettingsButton:
                        title.setText(R.string.txt_settings_title);
                        ImageView icon = (ImageView)view.findViewById(R.id.icon);
                        icon.setImageResource(R.drawable.game_list_settings_icon);
                        break;
                }
            }
        }
    }

    /**
     * Shows a fixed tile character, such as W on the welcome panel or the question mark for rows
     * without a known opponent.
     */
    private void configureLetterForGame(View view, WFLetterTile tile) {
        if (view != null) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "HelveticaAndBold.ttf");
            }
            TextView letter = (TextView)view.findViewById(R.id.text_letter);
            if (letter != null) {
                letter.setText(tile.getCharacter());
            }
        }
    }

    /**
     * Shows the first character of the opponent's display name, upper-cased, or "?" when the name
     * is null or empty. The user returned for the opponent id must be non-null, because its
     * display name is read before any check.
     */
    private void configureLetterForGame(View view, WFGame game) {
        if (view != null) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "HelveticaAndBold.ttf");
            }
            TextView letter = (TextView)view.findViewById(R.id.text_letter);
            if (game != null) {
                WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());
                String opponentName = opponent.getDisplayName();

                if (letter != null) {
                    String c = WFLetterTile.W.getCharacter();
                    c = ((opponentName != null) && (opponentName.length() > 0)) ? opponentName.substring(0, 1).toUpperCase() : "?";
                    letter.setText(c);
                }


            }
        }
    }

    /**
     * Clears the letter and value texts for rows that show a picture instead of a letter tile.
     */
    private void configureNoLetter(View view) {
        if (view != null) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "HelveticaAndBold.ttf");
            }
            TextView letter = (TextView)view.findViewById(R.id.text_letter);
            if (letter != null) {
                letter.setText("");
            }
            TextView value = (TextView)view.findViewById(R.id.text_value);
            if (value != null) {
                value.setText("");
            }
            
        }
    }

    /**
     * Rebuilds the dashboard as a single table row holding every item the data source returns; a
     * null list leaves the table as it is. The method is synchronized, so two rebuilds through
     * this adapter cannot interleave on the same item views.
     */
    private synchronized void configureDashboardPanel(View view) {
        List<View> views = getDataSource().getDashboardViewItems();
        if (views != null) {
            TableLayout dashboardItems = (TableLayout)view.findViewById(R.id.panel_container);
            // Old rows are emptied first so that item views reused from an earlier build lose
            // their parent before they are added again.
            int count = dashboardItems.getChildCount();
            for (int i=0; i < count; i++) {
                View tableRow = dashboardItems.getChildAt(i);
                if (tableRow instanceof TableRow) {
                    ((TableRow)tableRow).removeAllViews();
                }
            }
            dashboardItems.removeAllViews();
            TableRow row = new TableRow(getContext());
            for (View dashboardItem : views) {
                // just in case, detach the view.
                if (dashboardItem.getParent() != null && (dashboardItem.getParent() instanceof ViewGroup)) {
                    ((ViewGroup) dashboardItem.getParent()).removeView(dashboardItem);
                }
                // An Android view can have only one parent, so an item is added only once it is
                // detached; adding a view that still has a parent throws.
                if (dashboardItem.getParent() == null) {
                    row.addView(dashboardItem);
                }
            }
            // Stretching and shrinking every column makes the items share the row width.
            dashboardItems.setStretchAllColumns(true);
            dashboardItems.setShrinkAllColumns(true);
            dashboardItems.addView(row);
        }
    }

    /**
     * Applies only the text styles for the three labels; the texts themselves come from the
     * layout.
     */
    private void configureWaitingForMovesPanel(View view) {
        TextView wordsWith = (TextView) view.findViewById(R.id.text_words_with);
        if (wordsWith != null) {
            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
        }

        TextView lastMove = (TextView) view.findViewById(R.id.text_last_move);
        if (lastMove != null) {
            lastMove.setTextAppearance(getContext(), R.style.appearance_game_list_status_message);
        }

        TextView date = (TextView) view.findViewById(R.id.text_date);
        if (date != null) {
            date.setTextAppearance(getContext(), R.style.appearance_game_list_date_string);
        }
}

    /**
     * Each button is shown, enabled and given the shared click listener only when the data source
     * allows it; otherwise it is removed from layout, disabled and left without a listener.
     */
    private void configureStoreLeaderboardPanel(View view) {

        ImageButton storeButton = (ImageButton)view.findViewById(R.id.btn_store);
        Button leaderboardButton = (Button) view.findViewById(R.id.btn_leaderboard);

        boolean shouldDisplayLeaderboard = getDataSource().shouldDisplayLeaderboardButton();
        boolean shouldDisplayStore = getDataSource().shouldDisplayStoreButton();

        int storeVisibility = (shouldDisplayStore ? View.VISIBLE : View.GONE);
        View.OnClickListener storeClickListener = shouldDisplayStore ? mStoreLeaderboardClickListener : null;
        storeButton.setVisibility(storeVisibility);
        storeButton.setOnClickListener(storeClickListener);
        storeButton.setEnabled(shouldDisplayStore);

        int leaderboardVisibility = (shouldDisplayLeaderboard ? View.VISIBLE : View.GONE);
        View.OnClickListener leaderboardClickListener = shouldDisplayLeaderboard ? mStoreLeaderboardClickListener : null;
        leaderboardButton.setVisibility(leaderboardVisibility);
        leaderboardButton.setOnClickListener(leaderboardClickListener);
        leaderboardButton.setEnabled(shouldDisplayLeaderboard);
    }


    /**
     * Spinner and letter or value are mutually exclusive: a visible spinner hides both texts, and
     * a hidden one shows them again.
     */
    public void setActivityIndicatorVisible(View view, boolean visible) {

         ProgressBar spinner = (ProgressBar)view.findViewById(R.id.panel_progress_bar);
         if (spinner != null) {
             spinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
         }

                    TextView value = (TextView)view.findViewById(R.id.text_value);
                    if (value != null) {
                        value.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                    }

         TextView letter = (TextView)view.findViewById(R.id.text_letter);
         if (letter != null) {
             letter.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
         }

    }
    /**
     * Id of the game whose row shows a spinner; -1 means none. configureGamePanel compares each
     * game against it, and notifyDataSetChanged resets it.
     */
    private long mLoadingGameId = -1L;

    public void setLoadingGameId( long loadingGameId ){
    	mLoadingGameId = loadingGameId;
    }

    public void clearLoadingGameId(){
        setLoadingGameId( -1L );
    }

    /**
     * True while any game id other than -1 is set.
     */
    public boolean isLoadingGame(){
        return mLoadingGameId != -1L;
    }

    /**
     * The button is disabled whenever it is hidden, so an invisible button cannot take clicks.
     */
    public void setDeleteButtonVisible(View view, boolean visible) {
        Button deleteButton = (Button)view.findViewById(R.id.button_delete);
        if (deleteButton != null) {
            // A focusable child in a list row stops the row itself from receiving item clicks, so
            // the button is kept non-focusable.
            deleteButton.setFocusable(false);
            deleteButton.setEnabled(visible);
            if (visible) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setText(R.string.DeleteCell);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Only one game row at a time can show its delete button; -1 means none, and
     * notifyDataSetChanged resets it.
     */
    private long mDeletingGameId = -1L;

    public void setDeleteHighlightingGameId(long deletingGameId){
        mDeletingGameId = deletingGameId;
    }

    public boolean isDeleteShown( long gameId ){
        return (gameId == mDeletingGameId);
    }

   protected void configureCopyrightPanel(View view) {
    if (view != null) {
            TextView copyright = (TextView)view.findViewById(R.id.text_trademark);
        if (copyright != null) {
            // The sign is written as an HTML entity so that Html.fromHtml renders it along with
            // the superscript and small tags.
            String s = (WFApplication.getApplication().isRegisteredTrademark() ? "&reg;" : "&trade;");
            copyright.setText(Html.fromHtml(String.format("%s <sup><small>%s</small></sup>, version %s", WFApplication.getApplicationFullName(getContext()), s, ApplicationUtils.getVersionName(getContext()))));
        }
        View button = view.findViewById(R.id.image_copyright);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getDelegate() != null) {
                        getDelegate().onCopyrightClick();
                    }
                }
            });
        }
        Button buildDetails = (Button)view.findViewById(R.id.build_info);
        buildDetails.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                    if (getDelegate() != null){
                        getDelegate().onBuildDetailsClick();
                        }
                    }
                });
    }
   }

    /**
     * Used for both the create-game header and the create-game row; only the image view with the
     * create id forwards clicks.
     */
    private void configureCreateGamePanel(View view) {
        if (view != null) {
            View button = view.findViewById(R.id.image_view_create_game);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (getDelegate() != null) {
                            getDelegate().onCreateGameClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Every opponent label in configureGamePanel's win, loss, decline and tie texts goes through
     * this overridable method. The opponent must be non-null.
     */
    protected String getOpponentName( WFUser opponent ){
        return opponent.getDisplayName();
    }
    
    /**
     * Builds one game row and records everything it shows in this position's GameMetaData.
     * Requires a non-null view and game; otherwise nothing happens. Round and category text are
     * worked out on a worker thread. The picture or letter, gift and chat badges, watcher eyes,
     * spinner, delete button, date and headline are set synchronously.
     */
    protected void configureGamePanel(final GameListView.PanelRegistration panelReg, final View view, final WFGame game, final int position) {
        if ((view != null) && (game != null)) {

            final GameMetaData gameMetaDataTemp;
            // The snapshot is reused across refreshes, so fields not written on this pass keep
            // their earlier values.
            if(mCachedMetaData.get(position) == null) {
                gameMetaDataTemp = new GameMetaData();
                gameMetaDataTemp.position = position;
                mCachedMetaData.put(position,gameMetaDataTemp);
            } else {
                gameMetaDataTemp = mCachedMetaData.get(position);
            }

            final GameMetaData gameMetaData = gameMetaDataTemp;

            // Finished and out-of-sync rows start with a hidden, disabled delete button that
            // already has its handler; setDeleteButtonVisible below shows it if this game is
            // highlighted.
            switch (panelReg) {
                case OOSGame:
                case BeatYouGame:
                case YouBeatGame:
                case YouDeclinedGame:
                case DeclinedYouGame:
                case YouTiedGame:
                    {
                    	Button delete = (Button)view.findViewById(R.id.button_delete);
                    	delete.setVisibility(View.INVISIBLE);
                    	delete.setEnabled(false);
                    	delete.setOnClickListener(deleteGameClickListener(game.getGameId()));
                    }
                    break;

                 default:
                     break;

            }

            // A Facebook opponent needs a valid session and a positive Facebook id; otherwise the
            // row uses a letter tile.
            WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());
            boolean isFacebookOpponent = Toybox.getFacebookManager().isSessionValid() && (opponent != null) && (opponent.getFacebookId() > 0);

            TextView wordsWith = (TextView)view.findViewById(R.id.text_words_with);

            // The keyed tag records which game this view currently shows. The worker thread
            // compares against it before writing, because the view may be reused for another game
            // while the thread runs.
            view.setTag(R.id.text_last_move, Long.valueOf(game.getGameId()));
            // Work out round, category and custom phrase from the stored moves off the UI thread
            new Thread(new Runnable() {
                // roundNum counts moves whose round_phrase carries a non-empty category_id, and
                // catId ends as the last such id. Example: three moves with category_id 7 give
                // round 3 in category 7. A move whose gameType is 1 marks the game as a custom
                // phrase. Each move that fails to parse is logged and skipped.
                public void run() {
                    int roundNum = 0;
                    int catId = -1;
                    String categoryName = "";
                    boolean isCustom = false;
                    List<WFMove> moves = WFFramework.getLocalStorage().findMovesByGameId(game.getGameId());
                    for (WFMove move : moves) {
                        try {
                            if (move.getText().length() > 0) {
                                JSONObject moveInfo = new JSONObject(move.getText());
                                if (moveInfo.length() > 0) {
                                    if (moveInfo.has("round_phrase")) {
                                        String roundStr = moveInfo.getString("round_phrase");
                                        // round_phrase can hold the literal text "null", which is
                                        // skipped rather than parsed.
                                        if (!"null".equals(roundStr)) {
                                            JSONObject roundPhrase = new JSONObject(roundStr);
                                            if (roundPhrase.length() > 0 && roundPhrase.has("category_id")) {
                                                String categoryId = roundPhrase.getString("category_id");
                                                if (categoryId.length() > 0) {
                                                    catId = Integer.parseInt(categoryId);
                                                    roundNum++;
                                                }
                                            }
                                        }
                                    }
                                    if (moveInfo.has("gameType") && Integer.parseInt(moveInfo.getString("gameType")) == 1) {
                                        isCustom = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("TEST", "problem parsing round and category for game id " + game.getGameId() + " error = " + e.toString());
                        }
                    }

                    // The category name is looked up only when some move had a category and the
                    // economy manager has started. The name is taken from the loc object of the
                    // Category good with a matching category_id, using the device language code.
                    // With no match, the name stays empty.
                    if (catId >= 0 && EconomyManager.getSharedManager().hasStarted()) {
                        try {
                            for (Object item : EconomyManager.getSharedManager().getGoods("Category")) {
                                Good good = (Good) item;
                                try {
                                    JSONObject xData = good.getXData();
                                    if (xData.length() > 0 && xData.has("category_id") && Integer.parseInt(xData.getString("category_id")) == catId) {
                                        // Example: on a device set to French, the language code is
                                        // "fr", so loc must have an "fr" entry; otherwise the name
                                        // stays empty.
                                        String lang = getContext().getResources().getConfiguration().locale.getLanguage();
                                        if (xData.has("loc")) {
                                            JSONObject locDict = new JSONObject(xData.getString("loc"));
                                            if (locDict.length() > 0 && locDict.has(lang)) {
                                                categoryName = locDict.getString(lang);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.d("TEST", "problem parsing category good " + e.toString());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TEST", "Could not determine category name for game list item", e);
                        }
                    }

                    final int roundNumFinal = roundNum;
                    final int catIdFinal = catId;
                    final String categoryNameFinal = categoryName;
                    final boolean isCustomFinal = isCustom;
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            TextView lastMove = (TextView)view.findViewById(R.id.text_last_move);
                            // The text view is written only while the view still shows this game.
                            // The snapshot is updated either way, so the next refill of this
                            // position gets the right text.
                            boolean current = Long.valueOf(game.getGameId()).equals(view.getTag(R.id.text_last_move));
                            if (lastMove != null) {
                                if (current) lastMove.setTextAppearance(getContext(), R.style.appearance_game_list_status_message);
                                // Precedence for games still running: a searching row shows
                                // nothing, then custom phrase, then round and category text, then
                                // your turn or their turn. Finished games are left to the headline
                                // code further down.
                                if (panelReg == GameListView.PanelRegistration.YourMoveSearchingGame) {
                                    if (current) lastMove.setText("");
                                    gameMetaData.lastMoveString = "";
                                } else if (!game.isGameOver()) {
                                    if (isCustomFinal) {
                                        if (current) lastMove.setText(R.string.CustomPhrase);
                                        gameMetaData.lastMoveString = getContext().getString(R.string.CustomPhrase);
                                    } else if (roundNumFinal > 0 && catIdFinal > 0) {
                                        if (current) lastMove.setText(getContext().getString(R.string.RoundText, roundNumFinal, categoryNameFinal));
                                        gameMetaData.lastMoveString = getContext().getString(R.string.RoundText, roundNumFinal, categoryNameFinal);
                                    } else if (game.isYourTurn()) {
                                        if (current) lastMove.setText(R.string.PhraseAway);
                                        gameMetaData.lastMoveString = getContext().getString(R.string.PhraseAway);
                                    } else {
                                        if (current) lastMove.setText(R.string.PhraseUp);
                                        gameMetaData.lastMoveString = getContext().getString(R.string.PhraseUp);
                                    }
                                }
                            }
                        }
                    });
                }
            }).start();

            // Only the active game rows and the two win or loss rows show the pending-gift badge.
            switch(panelReg) {
            	case YourMoveGame : 
            	case TheirMoveGame : 
            	case BeatYouGame :
            	case YouBeatGame : 
            		{
            		long oppoID = game.getOpponentId();
            		updateNumPendingGifts(oppoID, view);
            		}
            		break;
            	default:
            		break;
            }

            // Every game type records and shows the unread chat count; zero or less hides the
            // bubble.
            switch (panelReg) {
                case YourMoveGame:
                case YourMoveSearchingGame:
                case TheirMoveGame:
                case BeatYouGame:
                case YouBeatGame:
                case YouDeclinedGame:
                case DeclinedYouGame:
                case YouTiedGame:
                case OOSGame:
                    gameMetaData.numUnreadChat = game.getNumberOfUnreadChatMessages();
                    setNumUnreadChats(gameMetaData.numUnreadChat, view);
                    break;
                default:
                    break;
            }

            // The blinking-eyes animation is set as the background. It is started 10,000 ms later
            // from the view's message queue.
            boolean showEyes = getDataSource().isGameBeingWatched(game);
            final ImageView eyeBallImage = (ImageView)view.findViewById(R.id.eye_ball_image);

            if (eyeBallImage != null) {
                if (showEyes) {
                    eyeBallImage.setVisibility(View.VISIBLE);
                    eyeBallImage.setBackgroundResource(R.anim.observer_blinking_eyes);
                    eyeBallImage.postDelayed(new Runnable() {
                        public void run() {
                            AnimationDrawable animation = (AnimationDrawable) eyeBallImage.getBackground();
                            animation.start();
                        }
                    }, 10*1000);
                } else {
                    eyeBallImage.setVisibility(View.INVISIBLE);
                }
            }
            

            // Searching rows and rows with no known opponent go to the question-mark branch below.
            if (panelReg != GameListView.PanelRegistration.YourMoveSearchingGame && opponent != null) {
                long opponentFBId = opponent.getFacebookId();

                if (isFacebookOpponent) {
                    // The plain tag carries the opponent's Facebook id, or null for a letter row.
                    // It is separate from the keyed game-id tag.
                    view.setTag(Long.valueOf(opponentFBId));
                } else {
                    view.setTag(null);
                }

                Bitmap image = null;
                // A feature flag decides whether the picture is fetched fresh. The call may return
                // null, and mImageListener is passed along with it.
                boolean forceRefreshImage = Toybox.getFeatureManager().isActive("fb-refresh-friends-on-load");
                if (isFacebookOpponent) {
                    image = Toybox.getFacebookManager().getFBImage(mContext, opponent.getFacebookId(), forceRefreshImage, false, mImageListener);
                }

                // The tile background is chosen by state: game over, out of sync, or running.
                Drawable iconBg = null;
                if (game.isGameOver()) {
                    int resourceId = R.drawable.lobby_tile_yellow;
                    iconBg = getContext().getResources().getDrawable(resourceId);
                } else if (game.isGameOutOfSync()) {
                    int resourceId = R.drawable.corruptedgame_shadow;
                    iconBg = getContext().getResources().getDrawable(resourceId);
                } else {
                    int resourceId = (isFacebookOpponent) ? R.drawable.lobby_tile_yellow : R.drawable.lobby_tile_yellow;
                    iconBg = getContext().getResources().getDrawable(resourceId);
                }

                gameMetaData.image = image;
                gameMetaData.background = iconBg;
                gameMetaData.opponentFBId = opponentFBId;
                // A letter is shown exactly when the opponent has no usable Facebook picture.
                gameMetaData.showLetter = (!isFacebookOpponent);

                updateGamePanel(view, image, iconBg, (!isFacebookOpponent), position, opponentFBId);

                if (!isFacebookOpponent) {
                    String opponentName = opponent.getDisplayName();
                    String c = WFLetterTile.W.getCharacter();
                    // The snapshot gets the same letter rule as configureLetterForGame: first
                    // character of the display name upper-cased, or "?" when the name is null or
                    // empty.
                    c = ((opponentName != null) && (opponentName.length() > 0)) ? opponentName.substring(0, 1).toUpperCase() : "?";
                    gameMetaData.letterChar = c;
                    configureLetterForGame(view, game);
                } else {
                    configureNoLetter(view);
                }
            } else {
                // Without an opponent, the row keeps its current icon background and shows the
                // question-mark tile, and the snapshot records the same.
                ImageView iconView = (ImageView)view.findViewById(R.id.image_icon_background);
                gameMetaData.image = null;
                gameMetaData.background = (iconView != null) ? iconView.getBackground() : null;
                gameMetaData.showLetter = true;
                gameMetaData.letterChar = WFLetterTile.QuestionMark.getCharacter();
                configureLetterForGame(view, WFLetterTile.QuestionMark);
            }

            // Spinner and delete button follow the adapter's loading and deleting ids, so a
            // refresh after those are reset clears both.
            setActivityIndicatorVisible(view, (game.getGameId() == mLoadingGameId));
            setDeleteButtonVisible(view, (game.getGameId() == mDeletingGameId));

            TextView nudge = (TextView)view.findViewById(R.id.text_nudge);
            TextView date = (TextView)view.findViewById(R.id.text_date);

            // The nudge label is always hidden here.
            if (nudge != null) {
                nudge.setVisibility(View.GONE);
            }
            if (date != null) {
                // A searching row replaces the date with a note that the user may close the app;
                // other rows show the data source's game message in date style.
                if(panelReg == GameListView.PanelRegistration.YourMoveSearchingGame) {
                    gameMetaData.dateString = getContext().getString(R.string.txt_feel_free_to_close);
                    date.setText(getContext().getString(R.string.txt_feel_free_to_close));
                    date.setTextAppearance(getContext(), R.style.appearance_game_list_status_message);
                } else {
                    String message = getDataSource().getGameMessage(game);
                    gameMetaData.dateString = message;
                    date.setText(message);
                    date.setTextAppearance(getContext(), R.style.appearance_game_list_date_string);
                }
            }

            TextView lastMove = (TextView)view.findViewById(R.id.text_last_move);
            if (wordsWith != null) {
                String txt = null;

                // A finished game whose last stored move is a resignation is labelled from that
                // move. If the opponent resigned it shows as your win, otherwise as your loss.
                // This takes precedence over the panel type below.
                if(game.isGameOver()) {
                    WFMove lastWFMove = WFFramework.getLocalStorage().getLastMove(game.getGameId());

                    if(lastWFMove != null && lastWFMove.isResignMove()) {
                        if(lastWFMove.getUserId() == game.getOpponentId()) {
                            txt = getContext().getString(R.string.txt_you_beat_1, (opponent!=null? getOpponentName(opponent) : ""));
                            gameMetaData.wordsWithString = txt;
                            wordsWith.setText(txt);
                            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                            gameMetaData.lastMoveString = getContext().getString(R.string.PhraseWin);
                            lastMove.setText(R.string.PhraseWin);
                        } else {
                            txt = getContext().getString(R.string.txt_beat_you_1, (opponent!=null? getOpponentName(opponent) : ""));
                            gameMetaData.wordsWithString = txt;
                            wordsWith.setText(txt);
                            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                            gameMetaData.lastMoveString = getContext().getString(R.string.PhraseLose);
                            lastMove.setText(R.string.PhraseLose);
                        }
                    }
                }

                // Used when the game is not over or did not end by resignation. Active rows show
                // the opponent name, and finished rows show a result sentence with a win, loss or
                // draw word.
                if(txt == null) {
                    switch (panelReg) {
                               case TheirMoveGame:
                               case YourMoveGame:
                               case OOSGame:
                            wordsWith.setText(opponent!=null? getOpponentName(opponent) : "");
                            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                                   gameMetaData.wordsWithString = (opponent!=null? getOpponentName(opponent) : "");
                            break;
                        case YourMoveSearchingGame:
                            wordsWith.setText(getContext().getString(R.string.txt_searching_for_opponent));
                            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_searching_status_message);
                               gameMetaData.wordsWithString = getContext().getString(R.string.txt_searching_for_opponent);
                            break;
                        case BeatYouGame:
                            wordsWith.setText(getContext().getString(R.string.txt_beat_you_1, (opponent!=null? getOpponentName(opponent) : "")));
                            wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                            lastMove.setText(R.string.PhraseLose);
                                   gameMetaData.wordsWithString = getContext().getString(R.string.txt_beat_you_1, (opponent!=null? getOpponentName(opponent) : ""));
                                   gameMetaData.lastMoveString = getContext().getString(R.string.PhraseLose);
                            break;
                        case YouBeatGame:
                        	wordsWith.setText(getContext().getString(R.string.txt_you_beat_1, (opponent!=null? getOpponentName(opponent) : "")));
                        	wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                            lastMove.setText(R.string.PhraseWin);
                                   gameMetaData.wordsWithString = getContext().getString(R.string.txt_you_beat_1, (opponent!=null? getOpponentName(opponent) : ""));
                                   gameMetaData.lastMoveString = getContext().getString(R.string.PhraseWin);
                        	break;
                        case YouDeclinedGame:
                        	wordsWith.setText(getContext().getString(R.string.txt_you_declined_1, (opponent!=null? getOpponentName(opponent) : "")));
                        	wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                                   lastMove.setText(R.string.PhraseLose);
                                   gameMetaData.wordsWithString = getContext().getString(R.string.txt_you_declined_1, (opponent!=null? getOpponentName(opponent) : ""));
                                   gameMetaData.lastMoveString = getContext().getString(R.string.PhraseLose);
                        	break;
                        case DeclinedYouGame:
                        	wordsWith.setText(getContext().getString(R.string.txt_declined_you_1, (opponent!=null? getOpponentName(opponent) : "")));
                        	wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                            lastMove.setText(R.string.PhraseWin);
                                   gameMetaData.wordsWithString = getContext().getString(R.string.txt_declined_you_1, (opponent!=null? getOpponentName(opponent) : ""));
                                   gameMetaData.lastMoveString = getContext().getString(R.string.PhraseWin);
                            break;
                               case YouTiedGame:
                                   wordsWith.setText(getContext().getString(R.string.txt_you_tied_1, (opponent != null ? getOpponentName(opponent) : "")));
                                   wordsWith.setTextAppearance(getContext(), R.style.appearance_game_list_display_string);
                                   lastMove.setText(R.string.PhraseDraw);
                                   gameMetaData.wordsWithString = getContext().getString(R.string.txt_you_tied_1, (opponent != null ? getOpponentName(opponent) : ""));
                                   gameMetaData.lastMoveString = getContext().getString(R.string.PhraseDraw);
                                   break;
                        }
                    }
                }
        }

    }


    /**
     * Both the bubble and the count text must be present, or nothing changes. A count of zero or
     * less hides both; a positive count shows it as digits.
     */
    protected static void setNumUnreadChats(int num, View view){
        ImageView chatBubble = (ImageView)view.findViewById(R.id.image_chat_bubble);
        TextView numUnreadChats  = (TextView)view.findViewById(R.id.text_num_unread_chats);
        if (chatBubble != null && numUnreadChats != null) {
            if(num<=0) {
                chatBubble.setVisibility(View.GONE);
                numUnreadChats.setVisibility(View.GONE);
            }
            else {
                chatBubble.setVisibility(View.VISIBLE);
                numUnreadChats.setVisibility(View.VISIBLE);
                numUnreadChats.setText(Integer.toString(num));
            }
    }
    }

    /**
     * Gift count comes from the current user's pending_gifts_num_map; keys are parsed as long and
     * compared to the opponent id, so a key that is not a number throws. No match leaves the bubble
     * hidden.
     */
    protected static void updateNumPendingGifts(long oppoID, View view) {
    	ImageView giftBubble = (ImageView)view.findViewById(R.id.image_gift_bubble);
    	TextView numPendingGifts = (TextView)view.findViewById(R.id.text_number_pending_gifts);

    	if (giftBubble != null && numPendingGifts != null) {
    		// Both views are hidden first, so a reused view never keeps another game's count. They
    		// are shown again only for a positive match.
    		giftBubble.setVisibility(View.GONE);
    		numPendingGifts.setVisibility(View.GONE);
    		WFUser curUser = WFFramework.getLocalStorage().getCurrentUser();
    		if (curUser != null) {
    			String pendingGiftsNumString = curUser.getExtendedData().get("pending_gifts_num_map");
    			if (pendingGiftsNumString != null) {
    				Map<String,String> numMap = WFFramework.getUserDataHome().parsePendingGiftsNumMapFromString(pendingGiftsNumString);
    				int num = 0;

    				Iterator iter = numMap.entrySet().iterator();
    				while (iter.hasNext()) {
    					Map.Entry<String,String> entry = (Map.Entry<String,String>)iter.next();
    					Log.d("X_TAG", String.format("checking dict key: %s for oppoID: %d", entry.getKey(), oppoID));
    					// The first key equal to the opponent id wins, and its value is parsed as
    					// an int. A match with value 0 leaves the badge hidden.
    					if (Long.parseLong(entry.getKey()) == oppoID) {
    						num = Integer.valueOf(entry.getValue());
    						Log.d("X_TAG", "found it! going to put an indicator");
    						break;
    					}
    				}
    				if (num > 0) {
    					giftBubble.setVisibility(View.VISIBLE);
    					numPendingGifts.setVisibility(View.VISIBLE);
    					numPendingGifts.setText(Integer.toString(num));
    				}
    			}
    		}

    	}
    }

    /**
     * Fills a suggested-friend row only for a Facebook friend while the session is valid;
     * otherwise the view is left as it was. The picture goes through updateGamePanel with no
     * letter, and the plain tag holds the friend's Facebook id.
     */
    private void configureSuggestedFriendPanel(final View view, final WFSuggestedFriend suggestedFriend, int position) {
        if ((view != null) && (suggestedFriend != null)) {
            WFUser friend = suggestedFriend.getUser();
            boolean isFacebookFriend = (Toybox.getFacebookManager().isSessionValid() && (friend != null) && (friend.getFacebookId() > 0));
            if ((friend != null) && isFacebookFriend) {
                TextView challenge = (TextView)view.findViewById(R.id.text_challenge);
                if (challenge != null) {
                    challenge.setText(getContext().getString(R.string.txt_challenge, friend.getDisplayName()));
                }

                TextView description = (TextView)view.findViewById(R.id.text_description);
                if (description != null) {
                    description.setText(GameListUtils.getSuggestedFriendDescription(getContext(), suggestedFriend));
                }

                Bitmap image = null;
                boolean forceRefreshImage = Toybox.getFeatureManager().isActive("fb-refresh-friends-on-load");
                image = Toybox.getFacebookManager().getFBImage(mContext, friend.getFacebookId(), forceRefreshImage, false, mImageListener);
                Drawable iconBg = getContext().getResources().getDrawable(R.drawable.lobby_tile_yellow);
                updateGamePanel(view, image, iconBg, false, position, friend.getFacebookId());
                view.setTag(Long.valueOf(friend.getFacebookId()));

                configureNoLetter(view);

                setActivityIndicatorVisible(view, false);
                setDeleteButtonVisible(view, false);

                ImageView icon = (ImageView)view.findViewById(R.id.suggested_friend_button);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public Object getItem(int position) {
        return getDataSource().getPanelRegistration(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * With unstable ids, list positions are the only identity, which matches the position-keyed
     * caches here.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Always false, so the list never switches to an empty view, even when the data source reports
     * no registrations.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
         boolean enabled = true;
        GameListView.PanelRegistration reg = getDataSource().getPanelRegistration(position);

        switch (reg) {
            case YourMoveSearchingGame:
            case YourMoveHeader :
            case TheirMoveHeader :
            case GameOverHeader:
            case Copyright:
            case Hidden:
            case WaitingForMoves:
                enabled = false;
                break;
            default:
                enabled = true;
            break;
    }
        return enabled;
    }


    /**
     * Any refresh clears the spinner and delete highlight before observers are notified. This
     * includes the custom-dialog image callback.
     */
    public void notifyDataSetChanged() {
        mLoadingGameId = -1L;
        mDeletingGameId = -1L;
        super.notifyDataSetChanged();

        // Clearing the configured-position flags sends each position back through the full
        // configuration path on its next getView.
        mCachedViews.clear();
    }

    /**
     * Shared by both buttons; the clicked view's id decides which delegate method runs.
     */
    private View.OnClickListener mStoreLeaderboardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (getDelegate() != null) {
                if (v.getId() == R.id.btn_store) {
                    getDelegate().onStoreClick();
                } else if (v.getId() == R.id.btn_leaderboard) {
                    getDelegate().onLeaderboardClick();
                }
            }
        }
    };

}
