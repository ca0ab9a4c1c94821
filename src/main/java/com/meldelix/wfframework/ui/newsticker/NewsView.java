/*
 * Builds a news panel that slides a WebView down over the screen, together with a one-line ticker
 * and a news button with a badge. refresh starts up to two background fetches. One reads marker
 * lines from the news page to learn the news id, the auto-show flag and the cross-promotion
 * values. The other parses the ticker feed into text and link items. Results return to the UI
 * thread through post, where the badge is set, the panel may open by itself and a random ticker
 * item is shown, while the WebViewClient callbacks drive mNewsLoadState and the roll-down
 * animation.
 */
package com.meldelix.wfframework.ui.newsticker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Drop-down news view with a news ticker
 */
public class NewsView extends RelativeLayout {
    private static final String LOG_TAG = NewsView.class.getName();

    /**
     * Marker substrings searched for in each line of the news page by refreshNewsItem. The id
     * value is read between '=' and ';', the two string values between single quotes, and
     * auto-show only checks the line for "yes".
     */
    protected static final String NEWSVIEW_SHOULD_AUTO_SHOW = "NewsView_ShouldAutoShow";
    protected static final String NEWSVIEW_NEWS_ID = "NewsView_NewsID";
    protected static final String NEWSVIEW_ZTRACK_CLASS = "NewsView_ZTrackClass";
    protected static final String NEWSVIEW_X_PROMO_PACKAGE = "NewsView_XPromoPackage";

    /**
     * onNewsLoad receives true when the page failed. For one failed load it can fire from
     * onReceivedError and again from onPageFinished if that follows, since the failure flag stays
     * set.
     */
    public interface NewsViewObserver {
        void onStartNewsLoad();
        void onNewsLoad(boolean isFailed);
        void onClickNews(String newsUrl);
        void onClickNewsTicker(String newsTickerUrl);

        void onNewsShow();
        void onNewsHide();
    }

    /**
     * True from the start of the roll-down in newsFinishedLoading until hideNews. The news button
     * toggles on it, and link taps are only routed out of the WebView while it is true.
     */
    private boolean mShowingNews = false;
    /**
     * Set by showNews and cleared by newsFinishedLoading. While it is set, onPageFinished rolls
     * the panel down, so only a load that a show asked for opens the panel.
     */
    private boolean mShowNewsPressed = false;

    private String mNewsUrl;
    private String mNewsTickerUrl;

    private WebView mNewsWebView;
    private Button mButtonNews;
    private Button mButtonNewsBadge;
    private TextView mButtonTicker;

    private NewsViewObserver mNewsViewObserver;

    /**
     * NotLoaded means showNews must call loadUrl. Started means a load is in flight and showNews
     * waits for onPageFinished. Loaded means showNews rolls down at once. Failures reset the state
     * to NotLoaded so the next show retries.
     */
    private enum NewsLoadState {NotLoaded, Started, Loaded};
    private NewsLoadState mNewsLoadState = NewsLoadState.NotLoaded;

    /**
     * lastNewsId is the id already seen: it stays -1 until showNews stores mNewsId or
     * refreshNewsItem reads the persisted LastNewsID. mNewsId is the id parsed from the page, and
     * a larger one means unseen news.
     */
    private int lastNewsId = -1;
    private int mNewsId = -1;
    /**
     * Both come from the news page. When both are non-blank, link taps in the open panel launch or
     * offer that package instead of following the link.
     */
    private String mZtrackClass = null;
    private String mXPromoPackage = null;

    /**
     * Set and cleared on the fetch thread; updateNews skips starting a fetch while it is true.
     */
    private boolean mUpdatingNews = false;

    /**
     * Time in milliseconds when the last ticker fetch started. The initial 0 makes the first
     * refresh pass the one-hour check.
     */
    private long mTickerLastUpdated = 0;
    private boolean mUpdatingNewsTicker = false;

    /**
     * Set by onReceivedError and cleared by showNews. In onPageFinished it decides whether the
     * panel rolls down and which load state is stored.
     */
    private boolean mIsNewsLoadFailure = false;

    /**
     * Replaced as a whole by each ticker fetch that gets past the request, even with an empty
     * list, and read by showRandomNewsTicker.
     */
    private List<NewsTickerItem> mNewsTickerItems;
    /**
     * Link of the ticker item on screen, handed to onClickNewsTicker. It is null when the ticker
     * is cleared or the shown item had no link line.
     */
    private String mCurrentNewsTickerUrl;

    /**
     * Each constructor inflates the layout and wires the child views through initialize.
     */
    public NewsView(Context context) {
        super(context);
        initialize(context);
    }

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public boolean isShowingNews() {
        return mShowingNews;
    }

    /**
     * The layout inflated by initialize; an override must still contain every id looked up there.
     * Because it is called from the constructor, an override runs before the subclass's own field
     * initializers.
     */
    public int getLayout () {
        return R.layout.news_view;
    }

    /**
     * Inflates the layout with this view as its root, then caches and configures the child views.
     */
    private void initialize(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(getLayout(), this);

        mNewsWebView = (WebView)findViewById(R.id.news_webview);
        mNewsWebView.setBackgroundColor(Color.BLACK);                           // prevents flashing white on load
        mNewsWebView.setWebViewClient(mNewsWebViewClient);
        mNewsWebView.setInitialScale(50);

        mButtonNews = (Button)findViewById(R.id.button_news);
        mButtonNews.setOnClickListener(mOnClickNewsButtonListener);

        mButtonTicker = (TextView)findViewById(R.id.button_ticker);
        // Until a ticker item arrives, the ticker shows a welcome string formatted with the app
        // name. showRandomNewsTicker later replaces or clears it.
        mButtonTicker.setText(String.format(getContext().getString(R.string.txt_welcome_to_example_android), WFApplication.getApplicationName(getContext())));
        mButtonTicker.setOnClickListener(mOnClickNewsTickerButtonListener);

        mButtonNewsBadge = (Button)findViewById(R.id.news_badge);
        // The badge stays hidden until refreshNewsItem finds a newer id or showNews(true) runs.
        mButtonNewsBadge.setVisibility(View.GONE);
    }

    /**
     * Displays the news from mNewsUrl
     * @param isNews true to show the news badge
     */
    private void showNews(boolean isNews) {
        // Counted as viewed on every show. Callers add their own manual or automatic count before
        // calling.
        Toybox.getAnalyticsManager().ztCount("in_game_comm_channels", "news", "dropdown", "viewed", null, "1", null);

        // Marks the current id as seen, both in memory and in the config store. The next fetch
        // compares against it: after storing 7, a page id of 8 shows the badge again.
        lastNewsId = mNewsId;
        Toybox.getConfigManager().setInt("LastNewsID", mNewsId);
        setSelected(true);
        // Asks onPageFinished to roll the panel down once the page is ready; newsFinishedLoading
        // clears it.
        mShowNewsPressed = true;
        mIsNewsLoadFailure = false;

        if (isNews) {
            mButtonNewsBadge.setVisibility(View.VISIBLE);
        }
        else {
            mButtonNewsBadge.setVisibility(View.GONE);
        }

        // Loaded rolls down now, and NotLoaded starts the load and leaves the roll-down to
        // onPageFinished. Started does nothing here, because the pending onPageFinished will see
        // mShowNewsPressed.
        if (mNewsLoadState == NewsLoadState.Loaded) {
            newsFinishedLoading(true);
        }
        else if (mNewsLoadState == NewsLoadState.NotLoaded) {
            mNewsWebView.loadUrl(mNewsUrl);
        }

        // onNewsShow fires when the show is requested, which can be before the page has loaded.
        if (mNewsViewObserver != null) {
            mNewsViewObserver.onNewsShow();
        }
    }

    public void hideNews() {
        mButtonNewsBadge.setVisibility(View.GONE);

        setSelected(false);
        // Slides the whole view up by the WebView height plus one pixel over 500 ms and keeps the
        // end position. When it ends, the WebView is hidden and the animation cleared, so the view
        // returns to its place with the WebView gone.
        Animation animation = new TranslateAnimation(0, 0, 0, -(mNewsWebView.getHeight() + 1));
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                mNewsWebView.setVisibility(View.GONE);
                NewsView.this.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {}
        });
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(500);
        startAnimation(animation);

        // The button label goes back to the news text, matching the toggle in
        // mOnClickNewsButtonListener.
        mButtonNews.setText(R.string.txt_news);

        if (mNewsViewObserver != null) {
            mNewsViewObserver.onNewsHide();
        }

        mShowingNews = false;
    }

    /**
     * Called after loading the news page to get news to show - we
     * don't show the news page until its completely done loading.
     *
     * @param success true if the news page loaded and should be rolled down
     */
    private void newsFinishedLoading(boolean success) {
        // On failure only the pending-show flag is cleared; onReceivedError hides the panel
        // itself.
        if (success) {
            mShowingNews = true;

            // Slides the view from one WebView height above down to its place. The WebView is made
            // visible on the next UI pass after the animation starts, because it is still GONE
            // after hideNews or initial layout.
            Animation animation = new TranslateAnimation(0, 0, -mNewsWebView.getHeight(), 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mNewsWebView.post(new Runnable() {

                        public void run() {
                            mNewsWebView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {}
            });
            animation.setFillEnabled(true);
            // With fill enabled and fill-before off, the start offset is not applied before the
            // animation begins.
            animation.setFillBefore(false);
            animation.setDuration(500);
            startAnimation(animation);

            // While the panel is open, the same button closes it.
            mButtonNews.setText(R.string.txt_close);
        }

        mShowNewsPressed = false;
    }

    /**
     * Either URL may be null. A null news URL makes updateNews do nothing, and a null ticker URL
     * makes updateNewsTicker show cached items or clear the ticker. mNewsLoadState is not reset
     * here, so a page that is already Loaded is reused by showNews.
     */
    public void setNewsUrls(String newsUrl, String newsTickerUrl) {
        mNewsUrl = newsUrl;
        mNewsTickerUrl = newsTickerUrl;
    }

    public OnClickListener mOnClickNewsButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // Toggles on mShowingNews. A manual open never shows the badge, because
            // showNews(false) hides it.
            if (!mShowingNews) {
                Toybox.getAnalyticsManager().logEvent("game_action: tapped_news");
                Toybox.getAnalyticsManager().ztCount("in_game_comm_channels", "news", "dropdown", "viewed", "manual", "1", null);
                showNews(false);
            }
            else {
                hideNews();
            }
        }
    };

    private OnClickListener mOnClickNewsTickerButtonListener = new OnClickListener() {
        public void onClick(View v) {
            Toybox.getAnalyticsManager().logEvent("game_action: tapped_ticker");
            Toybox.getAnalyticsManager().ztCount("in_game_comm_channels", "news", "ticker", "clicked", null, "1",
                    null);
            // Passes the link of the item currently shown, which may be null.
            mNewsViewObserver.onClickNewsTicker(mCurrentNewsTickerUrl);
        }
    };

    private WebViewClient mNewsWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (mNewsViewObserver != null) {
                mNewsViewObserver.onStartNewsLoad();
            }
            // Any page start, including navigations allowed by shouldOverrideUrlLoading, sets
            // Started.
            mNewsLoadState = NewsLoadState.Started;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Links are only sent out of the WebView while the panel is showing. Before that,
            // during a hidden load, only the return at the end decides whether the page's own
            // redirects load.
            if (mShowingNews) {

                // Cross-promotion mode needs both values to be non-blank, and the tapped URL is
                // then ignored in favour of the package.
                if (mXPromoPackage != null && mXPromoPackage.trim().length() > 0 && mZtrackClass != null && mZtrackClass.trim().length() > 0) {

                    try {
                        // try to launch the app
                        Intent tapIntent = getContext().getPackageManager().getLaunchIntentForPackage(mXPromoPackage);
                        // When the package is not installed the launch intent is null and this
                        // call throws, which sends control to the store branch. Starting from the
                        // application context needs FLAG_ACTIVITY_NEW_TASK.
                        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        WFApplication.getApplication().startActivity(tapIntent);

                        Toybox.getAnalyticsManager().ztCount("xpromo", "news_dropdown", mZtrackClass, "native_app_click", "succeed", null, null);
                    }
                    catch (Exception ex) {
                        // if we can't launch the app, go to the Play Store
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        // The package name is placed as the id value of the store details link.
                        storeIntent.setData(Uri.parse(String.format("http://market.android.com/details?id=%s", mXPromoPackage)));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        WFApplication.getApplication().startActivity(storeIntent);

                        Toybox.getAnalyticsManager().ztCount("xpromo", "news_dropdown", mZtrackClass, "app_store_click", "yes", null, null);
                    }

                    // return false so the WebView loads the URL itself
                    return false;
                }

                // Any other link is offered to an external app through ACTION_VIEW.
                try {
                    // will fail if Android couldn't handle the URL
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    // no exception, so we are able to handle this request
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    // no app to handle
                    hideNews();
                    // hideNews has just cleared mShowingNews, so the final return lets the WebView
                    // load this URL only while a load is Started and blocks it otherwise.
                    mNewsViewObserver.onClickNews(url);
                }
            }
            // When a link was not handled above: while Started it returns mShowingNews, so
            // redirects of a hidden load (false) load in the WebView. In every other state it
            // returns true and the navigation is blocked.
            return mNewsLoadState == NewsLoadState.Started ? mShowingNews : true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            // Rolls down only if a show is waiting, and only if no error was reported, so a failed
            // load that still finishes stays closed.
            if (mShowNewsPressed) {
                newsFinishedLoading(!mIsNewsLoadFailure);
            }

            if (mNewsViewObserver != null) {
                mNewsViewObserver.onNewsLoad(mIsNewsLoadFailure);
            }
            // A failed load stays NotLoaded, so the next showNews calls loadUrl again.
            mNewsLoadState = mIsNewsLoadFailure ? NewsLoadState.NotLoaded : NewsLoadState.Loaded;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            mIsNewsLoadFailure = true;
            if (mNewsViewObserver != null) {
                mNewsViewObserver.onNewsLoad(mIsNewsLoadFailure);
            }
            mNewsLoadState = NewsLoadState.NotLoaded;
            // Clears the pending-show flag before onPageFinished can act on it, then slides the
            // view up even if it never came down.
            newsFinishedLoading(false);
            hideNews();
        }
    };

    public void setNewsViewObserver(NewsViewObserver nvo) {
        mNewsViewObserver = nvo;
    }

    private static final long MILLISECONDS_IN_AN_HOUR = 3600000L;
    public void refresh(boolean forceUpdate)
    {
        // only refresh if forced or if the ticker was last updated more than an hour ago
        if (forceUpdate || System.currentTimeMillis() - mTickerLastUpdated > MILLISECONDS_IN_AN_HOUR)
        {
            // The hour gate uses the ticker's fetch time for both fetches: with mTickerLastUpdated
            // at 0 the first call passes, while a call ten minutes after a fetch began does
            // nothing unless forced. A forced refresh passes true to updateNews, which then skips
            // the news fetch, so forcing only refreshes the ticker.
            updateNews(forceUpdate);
            updateNewsTicker(forceUpdate);
        }
    }

    /**
     * Updates the news view
     *
     * @param forceUpdate true skips the news update
     */
    private void updateNews(boolean forceUpdate) {
        if (!mUpdatingNews && !forceUpdate && mNewsUrl != null) { // only update news if we're not already updating it, if we're not forcing it now, and if we have a news URL
            refreshNewsItem();
        }
    }

    /**
     * Updates the news view's feed item
     */
    private void refreshNewsItem() {
        // The fetch runs on a new thread, and every view change is sent back with post.
        new Thread(new Runnable() {
            public void run() {
                WFFramework.getPerformanceMetricManager().onEvent(NewsView.this.getContext(), WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_START);
                mUpdatingNews = true;

                Thread.currentThread().setName("UpdateNewsTabAsyncTask");

                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);

                BufferedReader in = null;
                String line;
                // Counts the id and auto-show lines. Once both are seen the scan stops, so the
                // promo keys are only read if they appear before the second of those lines.
                int numParamsFound = 0;
                boolean shouldAutoShow = false;

                HttpGet request = new HttpGet(mNewsUrl);

                try {
                    HttpResponse response = client.execute(request);
                    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    while ((line = in.readLine()) != null) {
                        // Example: the line "NewsView_NewsID = 42;" gives start just past '=', end
                        // at ';' and mNewsId 42. A line without ';' is skipped, and a non-numeric
                        // value throws NumberFormatException, which ends the scan.
                        if (line.contains(NEWSVIEW_NEWS_ID)) {
                            int start = line.indexOf('=') + 1;
                            int end = line.indexOf(';');
                            if (start > 0 && end > 0) {
                                mNewsId = Integer.parseInt((line.substring(start, end)).trim());
                                numParamsFound++;
                            }
                        } else if (line.contains(NEWSVIEW_SHOULD_AUTO_SHOW)) {
                            // Counted whenever the key appears; auto-show is true if the same line
                            // contains "yes" anywhere.
                            numParamsFound++;
                            shouldAutoShow = line.contains("yes");
                        } else if (line.contains(NEWSVIEW_ZTRACK_CLASS)) {
                            // Takes the text between the first pair of single quotes, so 'abc'
                            // gives abc. The closing quote is searched from start, so an unclosed
                            // quote gives -1 and the line is ignored.
                            int start = line.indexOf('\'') + 1;
                            int end = line.indexOf('\'', start);
                            if (start > 0 && end > 0) {
                                mZtrackClass = (line.substring(start, end)).trim();
                            }
                        } else if (line.contains(NEWSVIEW_X_PROMO_PACKAGE)) {
                            int start = line.indexOf('\'') + 1;
                            int end = line.indexOf('\'', start);
                            if (start > 0 && end > 0) {
                                mXPromoPackage = (line.substring(start, end)).trim();
                            }
                        }

                        if (numParamsFound == 2) {
                            break;
                        }
                    }
                }
                catch (IOException e) {
                }
                catch (NumberFormatException e) {
                }
                finally {
                    // Cleared even on failure. The checks below still run with whatever mNewsId
                    // holds, which is -1 or the previous value if nothing was parsed.
                    mUpdatingNews = false;

                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {}
                    }
                }

                // -1 means nothing is known in memory yet, so the id persisted by the last
                // showNews is loaded, defaulting to -1.
                if (lastNewsId == -1) {
                    lastNewsId = Toybox.getConfigManager().getInt("LastNewsID", -1);
                }

                // Example: stored 5 and page 6 gives true, while page 5, or a failed first fetch
                // that leaves -1, gives false.
                boolean isNews = mNewsId > lastNewsId;

                if (isNews && shouldAutoShow) {
                    Toybox.getAnalyticsManager().ztCount("in_game_comm_channels", "news", "dropdown", "viewed", "automatic", "1", null);

                    // Auto-open happens on the UI thread, and showNews(true) also shows the badge.
                    post(new Runnable() {
                        public void run() {
                            showNews(true);
                        }
                    });
                }

                if (mButtonNewsBadge != null) {
                    // Copied into a final local so the posted Runnable can read it.
                    final boolean showNewsButton = isNews;
                    post(new Runnable() {
                        public void run() {
                            mButtonNewsBadge.setVisibility(showNewsButton ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                WFFramework.getPerformanceMetricManager().onEvent(NewsView.this.getContext(), WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_STOP);
            }
        }).start();
    }

    /**
     * Updates the news ticker view
     *
     * @param forceUpdate true if we should force an update regardless of if we currently have news ticker items that could be shown
     */
    private void updateNewsTicker(boolean forceUpdate) {
        // Nothing happens while a ticker fetch is running.
        if (!mUpdatingNewsTicker) {
            // Without a ticker URL only cached items can be shown, otherwise the ticker is
            // cleared.
            if (mNewsTickerUrl == null) {
                showRandomNewsTicker();
            } else if (!forceUpdate) {
                // The cache is used only with more than one item, so a single cached item triggers
                // a new fetch. With 3 cached items, a random one is shown without a network call.
                if (mNewsTickerItems != null && mNewsTickerItems.size() > 1) { // if we have news ticker cached we'll just show one of those
                    showRandomNewsTicker();
                } else {
                    refreshNewsTickerItems();
                }
            } else {
                // A forced refresh always fetches when a ticker URL is set.
                refreshNewsTickerItems();
            }
        }
    }

    /**
     * Shows a random news ticker item (assuming we have tickers to show). Clears the ticker if we don't have items cached
     */
    private void showRandomNewsTicker() {
        if (mNewsTickerItems != null && mNewsTickerItems.size() > 0) {
            // With 4 items the index is 0 to 3. Text and URL come from the same item, so a click
            // goes to the shown item's link.
            int i = new Random().nextInt(mNewsTickerItems.size());
            mButtonTicker.setText(mNewsTickerItems.get(i).getText());
            mCurrentNewsTickerUrl = mNewsTickerItems.get(i).getUrl();
        } else {
            mCurrentNewsTickerUrl = null;
            // Replaces the welcome text from initialize when nothing is cached.
            mButtonTicker.setText("");
        }
    }

    /**
     * Fetches the news ticker items on a background thread and then shows a random one.
     */
    private void refreshNewsTickerItems() {

        new Thread(new Runnable() {
            public void run() {
                WFFramework.getPerformanceMetricManager().onEvent(NewsView.this.getContext(), WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_START);
                // Stamped when the fetch starts, so the hour gate in refresh counts from then even
                // if the fetch fails.
                mTickerLastUpdated = System.currentTimeMillis();
                mUpdatingNewsTicker = true;

                Thread.currentThread().setName("UpdateNewsTickerAsyncTask");

                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
                HttpGet request = new HttpGet(mNewsTickerUrl);
                BufferedReader in = null;
                String text = null;
                String url = null;
                List<NewsTickerItem> newTickerItems = new ArrayList<NewsTickerItem>();

                try {
                    HttpResponse response = client.execute(request);
                    if (response != null) {
                        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                        String line;
                        while (true) {
                            try {
                                line = in.readLine();
                            }
                            catch (IOException e) {
                                // a read error ends the feed; keep the items read so far
                                break;
                            }
                            if (line == null) {
                                break;
                            }
                            // Each "link=" line sets the pending URL and each "text=" line
                            // completes an item, after the first occurrence of the key is removed.
                            // Example: lines link=u, text=t, text=v give (u, t) then (null, v),
                            // because both are reset after each item, and a link with no later
                            // text is dropped.
                            if (line.indexOf("link=") != -1) {
                                url = line.replaceFirst("link=", "");
                            }
                            else if (line.indexOf("text=") != -1) {
                                text = line.replaceFirst("text=", "");
                            }
                            if (text != null) {
                                newTickerItems.add(new NewsTickerItem(url, text));
                                text = url = null;
                            }
                        }
                    }

                    // Stored even when empty or when the response was null, and the ticker is then
                    // cleared. Only an exception before this line keeps the old list.
                    mNewsTickerItems = newTickerItems;

                    // showRandomNewsTicker changes views, so it runs on the UI thread.
                    post(new Runnable() {
                        public void run() {
                            showRandomNewsTicker();
                        }
                    });
                }
                catch (Exception e) {
                    // fail silently and keep the old news ticker items
                }
                finally {
                    // Cleared on every path so a later updateNewsTicker can fetch again.
                    mUpdatingNewsTicker = false;
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }

                WFFramework.getPerformanceMetricManager().onEvent(NewsView.this.getContext(), WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_STOP);
            }
        }).start();
    }

    /**
     * Immutable pair of ticker text and its link. The link is null when the feed gave text without
     * a preceding link line.
     */
    private static class NewsTickerItem {
        private final String mUrl;
        private final String mText;

        public NewsTickerItem(String url, String text) {
            this.mUrl = url;
            this.mText = text;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getText() {
            return mText;
        }

        @Override
        public String toString() {
            return String.format("<NewsTickerItem: %s(%s)", mText, mUrl);
        }
    }
}
