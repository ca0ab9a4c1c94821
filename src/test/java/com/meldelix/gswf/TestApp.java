package com.meldelix.gswf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the job tests share: the server stand-in at the address the game properties name, and the
 * app's own asynchronous calls run to their answer.
 */
public final class TestApp
{
    private TestApp()
    {
    }

    public static void startServer()
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    public static void stopServer()
    {
        StandInServer.stop();
    }

    /** Runs the main looper until the call answers or 10 seconds pass; an error fails with its code. */
    public static <T> T await(Consumer<WFCallback<T>> call)
    {
        final Object[] answer = new Object[2];
        call.accept(new WFCallback<T>()
        {
            @Override
            public void onComplete(T result)
            {
                answer[0] = result;
                answer[1] = Boolean.TRUE;
            }

            @Override
            public void onError(WFAppModelErrorCode errorCode, String errorMessage)
            {
                answer[1] = errorCode + ": " + errorMessage;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer[1] == null && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        if (answer[1] != Boolean.TRUE)
        {
            throw new AssertionError(answer[1] == null ? "no answer" : answer[1]);
        }
        @SuppressWarnings("unchecked")
        T result = (T) answer[0];
        return result;
    }

    /** Registers a new user through the app's user center; it becomes the current user. */
    public static WFUser register(String email, String name)
    {
        return await(callback -> WFFramework.getUserCenter().registerUser(email, name, callback));
    }

    /** Runs the main looper until the condition holds or 10 seconds pass. */
    public static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition never held");
            }
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    /** Leaves the open game as the game list does, logs out and logs in the user with this e-mail. */
    public static WFUser switchTo(String email)
    {
        WFFramework.getGameCenter().exitCurrentGame();
        TestApp.<Void>await(callback -> WFFramework.getUserCenter().logout(callback));
        return await(callback -> WFFramework.getUserCenter().loginUser(email, callback));
    }

    /** Registers bob, then ann, who creates a game against bob by name; it becomes ann's current game. */
    public static WFGame openGame()
    {
        register("bob@example.com", "bob");
        TestApp.<Void>await(callback -> WFFramework.getUserCenter().logout(callback));
        register("ann@example.com", "ann");
        WFGame game = await(callback -> WFFramework.getGameCenter().createGameAgainstUserName("bob", callback));
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(game.getGameId(), callback));
        return game;
    }

    /** Starts the game screen on a device with OpenGL ES 2.0, which the screen requires. */
    public static Activity gameScreen()
    {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        return Robolectric.buildActivity(GameshowGameActivity.class).setup().get();
    }
}
