package com.meldelix.gswf;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** With the "observer" feature on, a game whose opponent has it open shows the watching eyes on its cell. */
@RunWith(RobolectricTestRunner.class)
public class GameWatcherTest
{
    @Before
    public void startServer()
    {
        // Started before and stopped after every test, so accounts and games made in one test are
        // not seen in the next.
        TestApp.startServer();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void anOpponentLookingAtTheGameShowsEyesOnItsCell()
    {
        TestApp.serverUser("bob@example.com", "bob", "pw");
        long ann = TestApp.register("ann@example.com", "ann").getUserId();
        StandInServer.setUserElement("ann@example.com", "features", "observer");
        String game = TestApp.serverCall("POST", "/games?opponent_id=" + ann + "&create_type=UserName", "bob@example.com:pw", "<game><game_data>{}</game_data></game>");
        // Keeps only the digits of the first <id> element; (?s) lets .*? cross line breaks, so a
        // body "...<id>42</id>..." gives "42". A body with no <id> comes back whole.
        String gameId = game.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");

        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        TestApp.runSync();
        list.pause().resume();      // features the sync brought are in force from the next time the list shows
        // No cell may show eyes before the check-in, or the later wait would prove nothing.
        assertFalse(eyesShown(list.get()));

        TestApp.serverCall("POST", "/checkin?game_id=" + gameId, "bob@example.com:pw", "");
        // Advances the main looper's clock by ten seconds so the delayed tasks due in that span
        // run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);      // the watcher's next poll
        Screens.until(() -> eyesShown(list.get()));
    }

    static boolean eyesShown(Activity gameList)
    {
        ListView list = (ListView) gameList.findViewById(R.id.game_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter inflate a new row, so the check reads the
            // adapter's current data rather than recycled children. Rows without an eye view give
            // null and are passed over.
            View eyes = list.getAdapter().getView(i, null, list).findViewById(R.id.eye_ball_image);
            if (eyes != null && eyes.getVisibility() == View.VISIBLE)
            {
                return true;
            }
        }
        return false;
    }
}
