/*
 * Exercises DAPIRequest and BatchedDAPIRequest against a DapiServer that records each posted
 * payload and answers with one fixed status and body. send runs a request on the test thread:
 * execute does the HTTP exchange, then onPostExecute hands the outcome to the listener, so results
 * are ready for assertions straight after. Each test builds its own server, and the After method
 * stops it, so a test that never sets mServer fails there.
 */
package com.meldelix.core.dapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DAPIRequestTest
{
    private DapiServer mServer;
    /**
     * Callbacks come back as text such as "ok 5" or "error 503 -".
     */
    private final DapiServer.Recorder mListener = new DapiServer.Recorder();

    @After
    public void stopServer()
    {
        mServer.stop();
    }

    private void send(DAPIRequest request)
    {
        // Both steps are called directly, so no background thread or looper is involved.
        request.execute(new DefaultHttpClient());
        request.onPostExecute();
    }

    @Test
    public void appAuthCallPostsVersionedFormAndHandsOnTheCallData() throws Exception
    {
        mServer = new DapiServer(200, "{\"calls\":[{\"data\":5}]}");
        send(new DAPIRequest(mServer.url(), "zids.map", "{\"uids\":[3]}", "app7", SocialUtil.SNID.Facebook, "s3cret", mListener));

        JSONObject payload = mServer.nextPayload();
        // Each call sits in array c with its method in m and its arguments in al.
        JSONObject call = payload.getJSONArray("c").getJSONObject(0);
        assertEquals("zids.map", call.getString("m"));
        assertEquals(3, call.getJSONObject("al").getJSONArray("uids").getInt(0));
        // With an app secret, t is an object: app id in a, the secret in as, and n must be "1".
        JSONObject token = payload.getJSONObject("t");
        assertEquals("app7", token.getString("a"));
        assertEquals("1", token.getString("n"));
        assertEquals("s3cret", token.getString("as"));
        assertEquals("ok 5", mListener.next());
    }

    @Test
    public void errorInAnOkReplyGoesToOnErrorWithTheReply() throws Exception
    {
        mServer = new DapiServer(200, "{\"error\":{\"message\":\"bad token\"}}");
        // With a session token and user, t is just the token string.
        send(new DAPIRequest(mServer.url(), "track.logCount", "{}", "app7", SocialUtil.SNID.Anonymous, "sess-1", "zid9", mListener));

        assertEquals("sess-1", mServer.nextPayload().getString("t"));
        // A 200 reply with a top-level error still goes to onError, with code 0 and the error's
        // message.
        assertEquals("error 0 bad token", mListener.next());
    }

    @Test
    public void failedHttpStatusGoesToOnErrorWithTheStatus() throws Exception
    {
        mServer = new DapiServer(503, "down");
        // This constructor sends no token, and a 503 reaches onError with no message, shown as
        // "-".
        send(new DAPIRequest(mServer.url(), "auth.registerDevice", "{}", "app7", mListener));

        assertFalse(mServer.nextPayload().has("t"));
        assertEquals("error 503 -", mListener.next());
    }

    @Test
    public void batchWhoseReplyIsNotJsonTellsItsListenerOnce() throws Exception
    {
        mServer = new DapiServer(200, "not json");
        final List<String> told = new ArrayList<String>();
        // A non-JSON body must reach the batch's listener exactly once; the added request has no
        // listener of its own.
        BatchedDAPIRequest batch = new BatchedDAPIRequest(mServer.url(), "app7", SocialUtil.SNID.Facebook, "s3cret",
                new ResponseListener<DAPIResponse>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
                        told.add("ok");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, DAPIResponse response) {
                        told.add("error");
                    }
                });
        batch.addRequest(new DAPIRequest(mServer.url(), "a.one", "{}", "app7", SocialUtil.SNID.Facebook, "s3cret"));
        send(batch);

        // The batch still posts its added call as the first entry of c.
        assertEquals("a.one", mServer.nextPayload().getJSONArray("c").getJSONObject(0).getString("m"));
        assertEquals(1, told.size());
    }

    @Test
    public void tokenInTheReplyBecomesTheSessionsNextDapiToken() throws Exception
    {
        mServer = new DapiServer(200, "{\"calls\":[{\"data\":1}],\"token\":\"T2\"}");
        UserSessionManager sessions = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
        FacebookUserSession session = new FacebookUserSession("zid9", "app7", "fb1", "oauth", 0L);
        sessions.addSession(SocialUtil.SNID.Facebook, session);
        try {
            send(new DAPIRequest(mServer.url(), "friends.getList", "{}", "app7", SocialUtil.SNID.Facebook,
                    session.getDapiToken(), session.getDapiUser(), mListener));
            assertEquals("ok 1", mListener.next());
            // The reply's token field was written back into the session object.
            assertEquals("T2", session.getDapiToken());
        } finally {
            // Removes the session so it cannot leak into other tests.
            sessions.deleteSession(SocialUtil.SNID.Facebook);
        }
    }
}
