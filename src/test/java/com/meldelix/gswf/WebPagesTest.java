/*
 * Checks that the game list's help, news and ticker, the login screen's links and the web view
 * screens open at the URLs the app builds, and that the server answers those URLs. loaded builds
 * the screen an intent names and returns the URL its WebView loaded. page fetches a URL over HTTP,
 * requires status 200 and returns the body. The EULA test puts a newer EULA date on the server,
 * forces a refresh and then drives the game list's terms prompt.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.appmodel.sync.WFSyncService.SyncServicePollType;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.common.GenericWebViewActivity;
import com.meldelix.wfframework.ui.common.TermsOfServiceActivity;
import com.meldelix.wfframework.ui.common.UserAccountSupportActivity;
import com.meldelix.wfframework.ui.common.WebsiteActivity;
import com.meldelix.wfframework.ui.gamelist.GameListView;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Help, news, ticker and the terms prompt from the game list; the other pages open at the URLs the app computes. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest
{
    /**
     * The app's URLs are expected to start with this address, and page reaches the server through
     * it, so it has to match the address the server listens on.
     */
    private static final String SERVER = "http://localhost:8421";

    @Before
    public void startServer()
    {
        TestApp.startServer();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void gameListOpensHelpNewsAndTicker() throws Exception
    {
        TestApp.register("ann@example.com", "ann");
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity gameList = list.get();

        gameList.findViewById(R.id.currency_bar_help_button).performClick();
        String help = loaded(shadowOf(gameList).getNextStartedActivity());
        // The help URL carries bundle, version, uid and the user's first name; the first-name
        // check has & on both sides so it matches a whole parameter.
        assertTrue(help, help.startsWith(SERVER + "/pages/help?bundle=gswfAndroidPaid&version=1.0&uid="));
        assertTrue(help, help.contains("&FirstName=ann&"));
        assertTrue(page(help).contains("<h1>help</h1>"));

        // the sync the list starts refreshes the news feed and the ticker
        Robolectric.buildService(WFSyncService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The loop waits up to 10 seconds of wall-clock time for both the visible badge and the
        // ticker text, and the assertions after it report which one is missing.
        TextView ticker = (TextView) gameList.findViewById(R.id.button_ticker);
        View badge = gameList.findViewById(R.id.news_badge);
        long end = System.currentTimeMillis() + 10000;
        while ((badge.getVisibility() != View.VISIBLE || !"Welcome back!".contentEquals(ticker.getText()))
                && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals("Welcome back!", ticker.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Tapping the ticker starts a VIEW intent, whose data string is fetched to check the
        // ticker page.
        ticker.performClick();
        Intent browser = shadowOf(gameList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(page(browser.getDataString()).contains("<h1>ticker</h1>"));

        gameList.findViewById(R.id.currency_bar_news_button).performClick();
        WebView news = (WebView) gameList.findViewById(R.id.news_webview);
        // The news button loads the feed into the list's own web view instead of starting an
        // activity.
        assertEquals(SERVER + "/news/feed?bundle=gswfAndroidPaid&version=1.0", shadowOf(news).getLastLoadedUrl());

        // back from the browser, the dashboard's Help opens the help screen too
        list.pause().resume();
        // After the resume, the dashboard item is found in the adapter and its row is built and
        // searched for the Help text, again and again until the text is found.
        ListView cells = (ListView) gameList.findViewById(R.id.game_list);
        ArrayList<View> items = new ArrayList<View>();
        Screens.until(() -> {
            for (int i = 0; i < cells.getAdapter().getCount(); i++)
            {
                if (cells.getAdapter().getItem(i) == GameListView.PanelRegistration.Dashboard)
                {
                    cells.getAdapter().getView(i, null, cells).findViewsWithText(items, "Help", View.FIND_VIEWS_WITH_TEXT);
                }
            }
            return !items.isEmpty();
        });
        ((View) items.get(0).getParent()).findViewById(R.id.menupanel_row_dashboard_button).performClick();
        // The parent of the Help text holds the dashboard button, which opens the help page as
        // well.
        assertTrue(loaded(shadowOf(gameList).getNextStartedActivity()).startsWith(SERVER + "/pages/help?"));
    }

    @Test
    public void pagesAndLinksOpenAtTheAppsUrls() throws Exception
    {
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // links and pages are parallel arrays: each link must open a browser at a page whose
        // heading names it.
        int[] links = {R.id.support_link, R.id.image_copyright, R.id.layout_user_login_trouble};
        String[] pages = {"support", "website", "account_support"};
        for (int i = 0; i < links.length; i++)
        {
            login.findViewById(links[i]).performClick();
            Intent browser = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(page(browser.getDataString()).contains("<h1>" + pages[i] + "</h1>"));
        }

        // The user is registered after the logged-out links, so the screens below have a current
        // user when they build their URLs.
        TestApp.register("ann@example.com", "ann");
        Class<?>[] screens = {TermsOfServiceActivity.class, WebsiteActivity.class, UserAccountSupportActivity.class};
        // Of these three pages, only the terms URL carries bundle and version.
        String[] urls = {SERVER + "/pages/tos?bundle=gswfAndroidPaid&version=1.0", SERVER + "/pages/website",
            SERVER + "/pages/account_support"};
        for (int i = 0; i < screens.length; i++)
        {
            assertEquals(urls[i], loaded(new Intent(RuntimeEnvironment.getApplication(), screens[i])));
            assertTrue(page(urls[i]).startsWith("<html>"));
        }
        Intent generic = new Intent(RuntimeEnvironment.getApplication(), GenericWebViewActivity.class)
                .putExtra(GenericWebViewActivity.IntentKeys.URL.name(), SERVER + "/pages/promo");
        WebView web = (WebView) Robolectric.buildActivity(GenericWebViewActivity.class, generic).setup().get().findViewById(R.id.web_view);
        assertEquals(SERVER + "/pages/promo", shadowOf(web).getLastLoadedUrl());
        // The generic web view sends an Authorization header along with the page load.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
    }

    /** A newer EULA date from the server: the list asks until Accept signs it; the other button opens the terms. */
    @Test
    public void aNewerEulaIsAskedForUntilAccepted()
    {
        TestApp.register("ann@example.com", "ann");
        // The EULA date is one hour ahead of now, cut to whole seconds and given in milliseconds:
        // for now = 1000500 ms, (1000 + 3600) * 1000 = 4600000.
        StandInServer.setUserElement("ann@example.com", "eula_id", String.valueOf((System.currentTimeMillis() / 1000 + 3600) * 1000));
        WFFramework.getGameCenter().refreshState(SyncServicePollType.Force);
        // The list is built only after the forced refresh has brought the EULA date, so the prompt
        // is shown when the list starts.
        TestApp.until(() -> WFFramework.getUtilityCenter().getCurrentEulaDate() != null);
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();

        // The negative button opens the terms screen and does not sign, so the prompt appears
        // again after pause and resume. The positive button signs, and the user's signed date then
        // equals the current EULA date.
        Screens.press(list.get(), R.string.txt_eula_is_new_title, false);
        assertEquals(TermsOfServiceActivity.class.getName(), Screens.nextStarted(list.get()).getComponent().getClassName());
        list.pause().resume();
        Screens.press(list.get(), R.string.txt_eula_is_new_title, true);
        assertEquals(WFFramework.getUtilityCenter().getCurrentEulaDate(), WFFramework.getUserCenter().getCurrentUser().getLastSignedEulaDate());
        list.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After another resume and a second of looper time, no prompt fragment remains under the
        // DIALOG tag plus the prompt id's ordinal.
        assertNull(list.get().getSupportFragmentManager().findFragmentByTag(WFBaseFragment.DIALOG + DialogId.GameListFragment_TosPrompt.ordinal()));
    }

    /** Starts the page's screen and returns the URL its web view loads. */
    private static String loaded(Intent intent) throws ClassNotFoundException
    {
        // The class comes from the intent's component, so an intent without a component would fail
        // here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        WebView web = (WebView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.web_view);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** What the stand-in serves at the URL, as a browser would fetch it. */
    private static String page(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
