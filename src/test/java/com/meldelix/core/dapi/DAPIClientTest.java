/*
 * Tests DAPIClient's queue handling and media uploads through a minimal subclass, Client.
 * preQueueDispatch is called directly on a hand-built queue to check how calls are merged and
 * which tokens they carry. The media tests either point the client at a DapiServer that records
 * bodies, or leave it with no session. tearDown detaches the client from ConnectionManager and
 * deletes the anonymous session, so tests share neither.
 */
package com.meldelix.core.dapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DAPIClientTest
{
    /**
     * A minimal concrete client. Its URL only gives requests a target; tests that need replies
     * swap it with setUrl.
     */
    static class Client extends DAPIClient
    {
        Client(Context context)
        {
            super(context, "http://127.0.0.1:9/", SNID.Anonymous);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes one instance per test method, so each test gets its own client.
     */
    private final Client mClient = new Client(mContext);

    @After
    public void tearDown()
    {
        // Without this, the shared ConnectionManager would keep notifying clients of finished
        // tests.
        ConnectionManager.INSTANCE.deleteObserver(mClient);
        UserSessionManager.getInstance(mContext).deleteSession(SNID.Anonymous);
    }

    @Test
    public void queuedCallsAreMergedIntoOneBatchPerAuthTypeWithTheLatestSessionToken() throws Exception
    {
        // The session token "fresh" is what user-authenticated calls must carry at dispatch time.
        UserSessionManager.getInstance(mContext).addSession(SNID.Anonymous,
                new AnonUserSession("zid9", "app7", "u1", "pw", "fresh", "later"));
        String url = mClient.getUrl();
        List<BaseRequest<?>> queue = new ArrayList<BaseRequest<?>>();
        // The queue holds two app-authenticated calls with a secret, one call with no auth, and
        // one user call with an outdated token. Expected output: the no-auth call unchanged, then
        // one app batch, then one user batch.
        queue.add(new DAPIRequest(url, "a.one", "{}", "app7", SNID.Facebook, "s3cret"));
        queue.add(new DAPIRequest(url, "b.blank", "{}", "app7", null));
        queue.add(new DAPIRequest(url, "c.user", "{}", "app7", SNID.Anonymous, "stale", "zid9"));
        queue.add(new DAPIRequest(url, "d.two", "{}", "app7", SNID.Facebook, "s3cret"));

        List<BaseRequest<?>> sent = mClient.preQueueDispatch(queue);

        // Four queued calls become three requests, because the two app calls share one batch.
        assertEquals(3, sent.size());
        // The call with no auth type is passed through as the same object, not wrapped in a batch.
        assertSame(queue.get(1), sent.get(0));
        JSONObject appBatch = new JSONObject(((DAPIRequest) sent.get(1)).encodePayload());
        JSONArray calls = appBatch.getJSONArray("c");
        assertEquals(2, calls.length());
        assertEquals("a.one", calls.getJSONObject(0).getString("m"));
        // Inside the batch, calls keep their queue order: a.one first, d.two second.
        assertEquals("d.two", calls.getJSONObject(1).getString("m"));
        // The app batch's token object carries the secret under "as".
        assertEquals("s3cret", appBatch.getJSONObject("t").getString("as"));
        JSONObject userBatch = new JSONObject(((DAPIRequest) sent.get(2)).encodePayload());
        assertEquals("c.user", userBatch.getJSONArray("c").getJSONObject(0).getString("m"));
        // The user batch takes the session's current token, "fresh", not the "stale" one the
        // request was built with.
        assertEquals("fresh", userBatch.getString("t"));
    }

    @Test
    public void mediaCallSendsTheFileAsAMultipartBodyWithTheSessionToken() throws Exception
    {
        UserSessionManager.getInstance(mContext).addSession(SNID.Anonymous,
                new AnonUserSession("zid9", "app7", "u1", "pw", "tok", "later"));
        File picture = new File(mContext.getCacheDir(), "pic.png");
        // ISO-8859-1 writes one byte per character, so the same text can be found again in the
        // received body.
        Files.write(picture.toPath(), "PNGDATA".getBytes(StandardCharsets.ISO_8859_1));
        // Replies with a one-call batch whose data is true.
        DapiServer server = new DapiServer(200, "{\"calls\":[{\"data\":true}]}");
        DapiServer.Recorder listener = new DapiServer.Recorder();
        try {
            mClient.setUrl(server.url());
            mClient.call("profile.setPicture", "{}", picture.getPath(), "image/png", listener);

            // Waits up to 10 s for the body the server received.
            String body = server.mBodies.poll(10, TimeUnit.SECONDS);
            // The file must go as a multipart part named "image" with its file name, and the token
            // must appear in the body as "t":"tok".
            assertTrue(body, body.contains("name=\"image\"; filename=\"pic.png\""));
            assertTrue(body, body.contains("PNGDATA"));
            assertTrue(body, body.contains("\"t\":\"tok\""));
            assertEquals("ok true", listener.next());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMediaCallWithoutAUserSessionTellsItsListener() throws Exception
    {
        DapiServer.Recorder listener = new DapiServer.Recorder();
        // No anonymous session exists here, so the call fails on the client side with
        // SC_INTERNAL_CLIENT_ERROR. The listener sees "error", the code, and "-".
        mClient.call("profile.setPicture", "{}", "pic.png", "image/png", listener);
        assertEquals("error " + BaseRequest.SC_INTERNAL_CLIENT_ERROR + " -", listener.next());
    }
}
