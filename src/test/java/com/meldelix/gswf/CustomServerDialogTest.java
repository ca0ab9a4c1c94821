/*
 * Tests the custom dialog the server can offer a user, as it appears on the game list.
 * listWithDialog registers ann and stores a custom_dialog_json user element built around the given
 * buttons. It then opens the list and runs a sync, so the offer arrives. dialogCell finds the
 * CustomDialogHeader row; tapDialogCell checks that row's text and clicks it. The open dialog is
 * then reached through ShadowDialog.getLatestDialog. One further test checks the dashboard's
 * cross-promoted game, without any dialog.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.gamelist.GameListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A dialog the server offers the user shows as a game-list cell, opens as a dialog, and its buttons act. */
@RunWith(RobolectricTestRunner.class)
public class CustomServerDialogTest
{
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
    public void theOfferedDialogShowsAsACellAndItsButtonOpensTheSite()
    {
        // Two buttons: "Later" removes the offer, and "Website" opens a URL.
        Activity list = listWithDialog("\"buttons\":[{\"button_text\":\"Later\",\"remove_from_bar\":true},"
                + "{\"button_text\":\"Website\",\"button_type\":\"open_url\",\"button_url\":\"http://localhost/quiz2\"}]");
        tapDialogCell(list);
        assertEquals("Our other game", CreateGameTest.dialogText(R.id.text_message));

        // With two buttons, Website is expected in the middle button slot.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_middle).performClick();
        // Opening the site must start an ACTION_VIEW intent for the button's URL.
        Intent site = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://localhost/quiz2", site.getDataString());
    }

    @Test
    public void aButtonThatRemovesTheOfferTakesItsCellAway()
    {
        Activity list = listWithDialog("\"buttons\":[{\"button_text\":\"Later\",\"remove_from_bar\":true}]");
        tapDialogCell(list);
        // A single button is expected in the bottom slot.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom).performClick();
        // The removal is posted to the main looper, so the list only changes after idling.
        ShadowLooper.idleMainLooper();
        // -1 means no header row is left.
        assertEquals(-1, dialogCell(list));
    }

    /** The open dialog does not stop its screen from being made again, e.g. on rotation; the cell still opens it. */
    @Test
    public void theScreenIsMadeAgainWhileTheDialogIsOpen()
    {
        // The offer is set up through this first list. The controller then builds a second list
        // activity on the same stored data.
        listWithDialog("\"buttons\":[{\"button_text\":\"Later\",\"remove_from_bar\":true}]");
        ActivityController<GameshowGameListActivity> controller = Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        tapDialogCell(controller.get());
        // Recreating while the dialog is open must not fail, and the new activity's cell must
        // still open the dialog.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        tapDialogCell(controller.get());
        assertEquals("Our other game", CreateGameTest.dialogText(R.id.text_message));
    }

    @Test
    public void playOrInstallOpensTheStoreWhenTheOtherGameIsMissing()
    {
        // No installed app answers the app URL here, so play_or_install_url falls back to the
        // offer's install_url.
        Activity list = listWithDialog("\"buttons\":[{\"button_text\":\"Play\",\"button_type\":\"play_or_install_url\",\"button_url\":\"xpromo/q2\"}]");
        tapDialogCell(list);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom).performClick();
        assertEquals("market://details?id=example.quiz2", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCrossPromotedGameOnTheDashboardOpensThatGame()
    {
        // This test needs no dialog offer, only the registered user and a sync.
        TestApp.register("ann@example.com", "ann");
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        TestApp.runSync();
        ListView cells = (ListView) list.findViewById(R.id.game_list);
        int dashboard = 0;
        // Walks the rows until it reaches the Dashboard panel.
        while (cells.getAdapter().getItem(dashboard) != GameListView.PanelRegistration.Dashboard)
        {
            dashboard++;
        }
        // The dashboard row tags the view for each cross-promoted game with that game's package
        // name.
        View item = cells.getAdapter().getView(dashboard, null, cells).findViewWithTag("com.meldelix.hanging");
        item.findViewById(R.id.menupanel_row_dashboard_button).performClick();
        // The started intent's host names the game that was opened.
        assertEquals("com.meldelix.hanging", shadowOf(list).getNextStartedActivity().getData().getHost());
    }

    /** The game list of a new user whom the server offers an x-promo dialog with the given buttons, after its first sync. */
    private static Activity listWithDialog(String buttons)
    {
        TestApp.register("ann@example.com", "ann");
        // The buttons array is spliced into the custom_dialog object as its last member.
        StandInServer.setUserElement("ann@example.com", "custom_dialog_json", "{\"custom_dialog\":{\"title\":\"Try Quiz Two\","
                + "\"message\":\"Our other game\",\"image\":\"\",\"message_type\":\"xpromo_offer\",\"cell_header_text\":\"New game!\","
                + "\"cell_detail_text\":\"Tap to see\",\"meta_data\":{\"xpromo_id\":\"q2\",\"install_url\":\"market://details?id=example.quiz2\","
                + "\"app_url\":\"example.quiz2\"}," + buttons + "}}");
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        TestApp.runSync();
        return list;
    }

    private static void tapDialogCell(Activity list)
    {
        int position = dialogCell(list);
        ListView cells = (ListView) list.findViewById(R.id.game_list);
        // The header row must show cell_header_text before it is clicked.
        assertTrue(CreateGameTest.shows(cells.getAdapter().getView(position, null, cells), "New game!"));
        // The click passes no view; the list's handler works from the position.
        cells.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first CustomDialogHeader position, or -1 if no row has one.
     */
    private static int dialogCell(Activity list)
    {
        ListView cells = (ListView) list.findViewById(R.id.game_list);
        for (int i = 0; i < cells.getAdapter().getCount(); i++)
        {
            if (cells.getAdapter().getItem(i) == GameListView.PanelRegistration.CustomDialogHeader)
            {
                return i;
            }
        }
        return -1;
    }
}
