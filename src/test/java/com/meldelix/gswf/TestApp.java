/*
 * Helpers the app tests share, all static. startServer and stopServer bracket each test. await
 * turns a WFCallback call into a blocking result by idling the main looper through until, and
 * register, switchTo and openGame build user and game state from await calls. serverCall,
 * serverUser and economyAccount reach the server over HTTP as another client would.
 * runStartedServices and runSync run services the app asked the system to start, since Robolectric
 * only records those requests.
 */
package com.meldelix.gswf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;

import android.app.Service;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the app tests share: the server stand-in at the address the game properties name, and the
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
        // answer[0] holds the result, and answer[1] the outcome: null while waiting, Boolean.TRUE
        // on success, or the error text. A separate flag is needed because a successful result can
        // itself be null, as for Void calls.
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
        // The answer arrives through the main looper, so until has to keep idling it while
        // waiting.
        until(() -> answer[1] != null);
        // The comparison is by identity with Boolean.TRUE; an error string is never that object,
        // so any error fails with "code: message".
        if (answer[1] != Boolean.TRUE)
        {
            throw new AssertionError(answer[1]);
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

    /**
     * Another device's request straight to the server stand-in: login "email:password" or null,
     * an XML body or null. Returns the answer's body; anything but 2xx fails.
     */
    public static String serverCall(String method, String path, String login, String body)
    {
        try
        {
            HttpURLConnection call = (HttpURLConnection) new URL(StandInServer.getBaseUrl() + path).openConnection();
            call.setRequestMethod(method);
            if (login != null)
            {
                // Basic authentication sends the Base64 of the UTF-8 bytes of "email:password".
                call.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null)
            {
                // Output is enabled only when there is a body, so a call without one sends no
                // request body.
                call.setDoOutput(true);
                try (OutputStream out = call.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division maps any code from 200 to 299 to 2; for example 404 / 100 = 4 fails
            // with the method, path and code.
            if (call.getResponseCode() / 100 != 2)
            {
                throw new AssertionError(method + " " + path + ": " + call.getResponseCode());
            }
            try (InputStream in = call.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The economy account the server stand-in holds for this economy id (the player's zid), as JSON. */
    public static String economyAccount(String zid)
    {
        try
        {
            HttpURLConnection call = (HttpURLConnection) new URL(StandInServer.getBaseUrl() + "/economy/account").openConnection();
            // The zid goes in the me_zid header. There is no status check, so a failing status
            // comes out as an IOException from getInputStream and becomes an AssertionError.
            call.setRequestProperty("me_zid", zid);
            try (InputStream in = call.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Another device's user, registered with a password of its own; returns its server id. */
    public static long serverUser(String email, String name, String password)
    {
        String user = serverCall("POST", "/users", null, "<user><email>" + email + "</email><name>" + name + "</name><password>" + password + "</password></user>");
        // The pattern keeps the digits of the first id element, and (?s) lets .* run across line
        // breaks. With no id element the text is left as it is, and parseLong throws
        // NumberFormatException.
        return Long.parseLong(user.replaceFirst("(?s).*?<id>(\\d+)</id>.*", "$1"));
    }

    /**
     * What the system does with the app's own services the app started: each is created and
     * handed its intent (intents for other packages' services, such as C2DM's, go nowhere here).
     */
    public static void runStartedServices()
    {
        Intent intent;
        // getNextStartedService removes each intent from the queue, so the loop ends once the
        // queue is empty, including services started by the services it runs.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // An intent without a component is skipped.
            if (intent.getComponent() == null)
            {
                continue;
            }
            try
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each intent gets a newly built service, started with flags 0 and start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds or 10 seconds pass. */
    public static void until(BooleanSupplier condition)
    {
        // The 10 seconds are wall-clock time. The condition is tested before each idle, so a
        // condition that already holds returns without idling.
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
        // The open game is left first, then logout and login each run to their answer before the
        // next step.
        WFFramework.getGameCenter().exitCurrentGame();
        TestApp.<Void>await(callback -> WFFramework.getUserCenter().logout(callback));
        return await(callback -> WFFramework.getUserCenter().loginUser(email, callback));
    }

    /** Registers bob, then ann, who creates a game against bob by name; it becomes ann's current game. */
    public static WFGame openGame()
    {
        // The opponent is registered first and then logged out, so it exists on the server when
        // the current user creates a game by its name.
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
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        return Robolectric.buildActivity(GameshowGameActivity.class).setup().get();
    }

    /**
     * Runs the sync the app asked for (the sync service it started, as the system would) to its end
     * (the service's last-sync mark), then the main looper's next second (the list redraws 0.5 s later).
     */
    public static void runSync()
    {
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent once one appears, and until
        // idles until the app has started one.
        Screens.until(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The mark is read before the service runs, and the end of the sync is detected by
        // LastSync changing from this value.
        final long before = Toybox.getConfigManager().getLong("LastSync", 0);
        Robolectric.buildService(WFSyncService.class, started[0]).create().startCommand(0, 1);
        Screens.until(() -> Toybox.getConfigManager().getLong("LastSync", 0) != before);
        // One more second of looper time lets the list's delayed redraw happen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
