/*
 * Runs the launcher activity against the local server and builds, one by one, each activity the
 * launcher started. Each screen gets five seconds of looper time, then its class name and its
 * visible non-empty texts are printed. The server is stopped even when a step throws.
 */
package com.meldelix.gswf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelix.gswf.ui.launch.GameshowMainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs the app under Robolectric from the manifest's Application and launcher
 * against the server stand-in, and prints each screen it shows with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        TestApp.startServer();
        try
        {
            Activity activity = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
            Intent next;
            // Only intents the launcher activity started are followed; activities that the built
            // screens start themselves are not.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null)
            {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Five seconds of looper time let posted work fill the screen before it is
                // printed.
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                System.out.println("== " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
            }
        }
        finally
        {
            TestApp.stopServer();
        }
    }

    private static void print(View view)
    {
        // A view that is not shown is skipped together with everything under it.
        if (!view.isShown())
        {
            return;
        }
        // Texts are printed in depth-first order, parents before their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
