package com.meldelix.gswf;

import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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

    /** Calls the server stand-in as another player's client would (basic auth when email is given); answers the body. */
    public static String call(String method, String path, String email, String password, String body)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + path).openConnection();
            connection.setRequestMethod(method);
            if (email != null)
            {
                String auth = email + ":" + password;
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null)
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Registers another player straight at the server stand-in, as that player's own client would. */
    public static void registerOther(String email, String name, String password)
    {
        call("POST", "/users", null, null, "<user><email>" + email + "</email><name>" + name + "</name><password>" + password + "</password></user>");
    }

    /**
     * Runs the sync the app asked for (the sync service it started, as the system would) to its end
     * (the service's last-sync mark), then the main looper's next second (the list redraws 0.5 s later).
     */
    public static void runSync()
    {
        final Intent[] started = new Intent[1];
        Screens.until(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        final long before = Toybox.getConfigManager().getLong("LastSync", 0);
        Robolectric.buildService(WFSyncService.class, started[0]).create().startCommand(0, 1);
        Screens.until(() -> Toybox.getConfigManager().getLong("LastSync", 0) != before);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
