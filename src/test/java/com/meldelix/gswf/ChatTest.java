/*
 * Tests the game chat screen, which is always reached through the game screen's chat button. Each
 * test starts the server, opens a game through TestApp and then drives the chat views directly.
 * The tests cover sending a message and receiving it as the opponent, the empty and failing sends,
 * emoticon entry, and the play-again footer of a finished game. The send helper and openChat hold
 * the view lookups that the tests share.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.sync.WFSyncService.SyncServicePollType;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.ui.chat.ChatActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat of a game, opened from the game screen's chat button. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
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
    public void aMessageShowsAndReachesTheOpponent()
    {
        WFGame game = TestApp.openGame();
        Activity chat = openChat();
        send(chat, "hello bob");
        EditText typed = (EditText) chat.findViewById(R.id.chat_view_edit_message_emoticonedittext);
        // The test treats the cleared input field as the sign that the send finished.
        TestApp.until(() -> typed.length() == 0);
        ListView list = (ListView) chat.findViewById(R.id.chat_view_list_listview);
        // The newest message is the adapter's last cell, built fresh for inspection.
        View cell = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // The cell shows the sender's name before the text, while the stored message checked below
        // holds the text alone.
        assertEquals("ann: hello bob", ((TextView) cell.findViewById(R.id.chat_message_cell_emoticontextview)).getText().toString());

        // As the opponent, a forced refresh pulls the chat from the server; the wait ends when
        // exactly one message is stored for the game.
        TestApp.switchTo("bob@example.com");
        WFFramework.getGameCenter().refreshState(SyncServicePollType.Force);
        TestApp.until(() -> WFFramework.getLocalStorage().findChatMessagesByGameId(game.getGameId()).size() == 1);
        assertEquals("hello bob", WFFramework.getLocalStorage().findChatMessagesByGameId(game.getGameId()).get(0).getMessage());
    }

    /** An empty message is not sent; a failed send keeps the text and shows its error. */
    @Test
    public void onlyATypedMessageIsSentAndAFailureIsShown()
    {
        TestApp.openGame();
        Activity chat = openChat();
        send(chat, "");
        // An empty send must not even reach the error dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With the server stopped, the next send fails.
        TestApp.stopServer();
        send(chat, "hello bob");
        // The wait also requires the positive button to be visible, so the check runs on the
        // finished error dialog rather than a dialog still being set up.
        TestApp.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.AlertDialogFragment_positiveButton).getVisibility() == View.VISIBLE);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.AlertDialogFragment_messageTextView)).getText().toString();
        // Two errors are accepted. The network message is a format string, so only the text before
        // its first % is compared; for example, "Need network %s" compares as "Need network ".
        assertTrue(shown, shown.equals(chat.getString(R.string.txt_could_not_send_chat_message))
                || shown.startsWith(chat.getString(R.string.txt_network_required_message).split("%")[0]));
        assertEquals("hello bob", ((EditText) chat.findViewById(R.id.chat_view_edit_message_emoticonedittext)).getText().toString());
    }

    /** A picked emoticon goes into the message as its text code, drawn as an image. */
    @Test
    public void anEmoticonIsTypedAsItsCode()
    {
        TestApp.openGame();
        Activity chat = openChat();
        chat.findViewById(R.id.chat_view_emoticons_imagebutton).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup pager = (ViewGroup) chat.findViewById(R.id.chat_view_emoticons_viewpager);
        // The first cell of the first row on the pager's last child is the emoticon picked here.
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) pager.getChildAt(pager.getChildCount() - 1)).getChildAt(0);
        firstRow.getChildAt(0).performClick();
        EditText typed = (EditText) chat.findViewById(R.id.chat_view_edit_message_emoticonedittext);
        // The emoticon is inserted as its code followed by a space.
        assertEquals("(wink) ", typed.getText().toString());
        // Exactly one ImageSpan covers the text, drawing the code as a picture.
        assertEquals(1, typed.getText().getSpans(0, typed.length(), ImageSpan.class).length);
    }

    /** Play again in the chat of a game over for more than an hour creates the rematch and opens it. */
    @Test
    public void playAgainCreatesTheRematch()
    {
        WFGame game = TestApp.openGame();
        TestApp.gameScreen();
        WFFramework.getGameCenter().submitResignMove(game.getGameId());
        // The move is backdated only after the resignation has finished sending, so the update
        // hits the stored last move.
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        WFMove resign = WFFramework.getLocalStorage().getLastMove(game.getGameId());
        // The resignation is pushed back two hours (2 * 3600 * 1000 = 7,200,000 ms), past the hour
        // after which play again is offered.
        WFFramework.getLocalStorage().updateMove(game.getGameId(), resign.getMoveIndex(), resign.getMoveId(), new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        // The chat is built without an intent, so it shows the game center's current game, which
        // must be set first.
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(game.getGameId(), callback));
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        View playAgain = chat.findViewById(R.id.chat_view_rematch_button);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_view_rematch_footer).getVisibility());

        playAgain.performClick();
        // The wait ends when the current game is a new positive id other than the finished game's.
        TestApp.until(() -> WFFramework.getGameCenter().getCurrentGameId() > 0 && WFFramework.getGameCenter().getCurrentGameId() != game.getGameId());
        // The rematch is against the same opponent.
        assertEquals(game.getOpponentId(), WFFramework.getGameCenter().getGame(WFFramework.getGameCenter().getCurrentGameId()).getOpponentId());
        TestApp.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(GameshowGameActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** The game screen's chat button opens the chat. */
    private static Activity openChat()
    {
        Activity screen = TestApp.gameScreen();
        // The 200 ms idle lets the game screen finish loading before its chat button is clicked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        screen.findViewById(com.meldelix.gswf.R.id.btn_game_view_chat).performClick();
        // The chat is built from the intent the button started, so it opens the same game.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static void send(Activity chat, String message)
    {
        ((EditText) chat.findViewById(R.id.chat_view_edit_message_emoticonedittext)).setText(message);
        chat.findViewById(R.id.chat_view_send_button).performClick();
        // Idling runs the click's posted work before the caller checks results.
        ShadowLooper.idleMainLooper();
    }
}
