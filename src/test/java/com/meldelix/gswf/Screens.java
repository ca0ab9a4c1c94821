/*
 * Moves through the app's screens under Robolectric as a user would. Each helper takes the intent
 * an earlier activity started and builds the next activity from it. Waiting is done with until,
 * which runs the main looper step by step. A dialog is found by its fragment tag and the text it
 * shows. The sync screen's result is handed back to the login screen by hand.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.gamelist.CreateGameActivity;
import com.meldelix.wfframework.ui.gamelist.GameListView;
import com.meldelix.wfframework.ui.login.GWFSyncActivity;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Steps through the app's screens as a user would: the start, started activities, dialog buttons. */
final class Screens
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Screens()
    {
    }

    /** The login screen the launcher leads to on a first start. */
    static ActivityController<UserLoginActivity> loginScreen()
    {
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        // The launcher's first started activity is skipped; the login screen is the second one.
        shadowOf(main).getNextStartedActivity();
        Intent login = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(UserLoginActivity.class, login).setup();
    }

    /** The create-game screen, reached from the game list the start (or a log in) leads to. */
    static Activity createGameScreen(Intent gameList)
    {
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class, gameList).setup().get();
        // Waits for the list view, which may appear only after work posted to the looper has run.
        until(() -> list.findViewById(R.id.game_list_view) != null);
        ((GameListView) list.findViewById(R.id.game_list_view)).onCreateGameClick();
        Intent create = nextStarted(list);
        assertEquals(CreateGameActivity.class.getName(), create.getComponent().getClassName());
        return Robolectric.buildActivity(CreateGameActivity.class, create).setup().get();
    }

    /** Runs the main looper (its clock 10 ms a step) until the condition holds or about 15 seconds pass. */
    static void until(BooleanSupplier condition)
    {
        // Each step moves the looper clock 10 ms and sleeps 5 ms of real time so background
        // threads can progress. After 3000 steps (30 s of looper time, about 15 s real) it fails.
        for (int step = 0; !condition.getAsBoolean(); step++)
        {
            if (step > 3000)
            {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity this one starts, waited for. */
    static Intent nextStarted(Activity activity)
    {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it took, since
        // getNextStartedActivity removes it from the started queue.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialog showing this title or message (a string resource), waited for. */
    static View dialog(Activity activity, int title)
    {
        View[] dialog = new View[1];
        until(() -> {
            // Tries the tags DIALOG+0 through DIALOG+399. A match on the title or on the message
            // counts, and a later match overwrites an earlier one.
            for (int id = 0; id < 400; id++)
            {
                Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(WFBaseFragment.DIALOG + id);
                // Fragments that are not dialogs, and dialogs that have no view yet, are skipped.
                View view = fragment instanceof DialogFragment ? fragment.getView() : null;
                for (int textId : new int[] {R.id.AlertDialogFragment_titleTextView, R.id.AlertDialogFragment_messageTextView})
                {
                    TextView text = view == null ? null : (TextView) view.findViewById(textId);
                    if (text != null && activity.getString(title).equals(text.getText().toString()))
                    {
                        dialog[0] = view;
                    }
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    static void press(Activity activity, int title, boolean positive)
    {
        // Waits for the dialog, then clicks its positive button when positive is true and its
        // negative button otherwise.
        dialog(activity, title).findViewById(positive ? R.id.AlertDialogFragment_positiveButton
                : R.id.AlertDialogFragment_negativeButton).performClick();
    }

    /** Answers the sync screen the login screen opens with this e-mail and password (null: cancel). */
    static void sync(ActivityController<UserLoginActivity> login, String email, String password)
    {
        // The login screen must already have started the sync screen, expecting a result.
        Intent request = Screens.nextStarted(login.get());
        assertEquals(GWFSyncActivity.class.getName(), request.getComponent().getClassName());
        Activity sync = Robolectric.buildActivity(GWFSyncActivity.class, request).setup().get();
        // A null password means cancel, and the e-mail is ignored.
        if (password == null)
        {
            sync.findViewById(R.id.button_cancel).performClick();
        }
        else
        {
            ((EditText) sync.findViewById(R.id.edit_email)).setText(email);
            ((EditText) sync.findViewById(R.id.edit_password)).setText(password);
            sync.findViewById(R.id.button_connect).performClick();
        }
        // The login screen is paused around receiveResult and then resumed, so the result reaches
        // it as it would on a device.
        login.pause();
        // The sync screen's result code and data are delivered as the reply to the original
        // request intent.
        shadowOf(login.get()).receiveResult(request, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        login.resume();
    }
}
