package com.meldelix.gswf;

import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.function.Consumer;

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
}
