package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DapiServer;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.MeldelixWFNSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.stubs.server.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAPI clients against the server stand-in's DAPI endpoint on this machine, as their callers use
 * them: one test per family of clients, then the rules (batching, error reply, token refresh).
 */
@RunWith(RobolectricTestRunner.class)
public class DapiClientsTest {

    /**
     * The Robolectric application context, passed to every client and to UserSessionManager.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One Recorder serves every call in a test. Replies are taken with next() in call order, which
     * is why some tests call next() and ignore the value: that keeps later reads lined up with
     * later calls.
     */
    private final Recorder mListener = new Recorder();

    /** Each test starts as a fresh process would: no client singletons, an unopened request queue. */
    @Before
    public void setUp() throws Exception {
        // Observers left behind by an earlier test's clients would otherwise still be notified by
        // the shared ConnectionManager.
        ConnectionManager.INSTANCE.deleteObservers();
        // finalize cannot be called from here without reflection. Invoking it on the shared
        // instance closes the request queue an earlier test may have opened.
        Method close = ConnectionManager.class.getDeclaredMethod("finalize");
        close.setAccessible(true);
        close.invoke(ConnectionManager.INSTANCE);
        // Each listed class holds its shared instance in a static field of its own type. Nulling
        // those fields makes the first getSharedInstance or getInstance call in the test build a
        // new one.
        for (Class<?> type : new Class<?>[] { Auth.class, Email.class, UserData.class, Friends.class, Msc.class,
                Neighbors.class, Profiles.class, Identities.class, Leaderboard.class, Match.class,
                MeldelixAccount.class, ExternalSn.class, Zids.class, PushNotification.class, Track.class,
                UserSessionManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields of any other type, such as constants, are left alone. A field
                // declared as a supertype or interface would not be reset.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // StandInServer.start returns the server's base URL. All DAPI calls in the test go to its
        // /dapi/ path.
        DAPIRequest.setServerUrl(StandInServer.start(0) + "/dapi/");
    }

    @After
    public void tearDown() {
        // The override is cleared first, so no later test sends requests to the address of a
        // server that has just been stopped.
        DAPIRequest.setServerUrl(null);
        StandInServer.stop();
    }

    /**
     * After the singleton reset, this is the same manager the clients in the current test write
     * their sessions into.
     */
    private UserSession session(SNID snid) {
        return UserSessionManager.getInstance(mContext).getSession(snid);
    }

    /** Signs in anonymously as EconomyTrackHelper does, and returns the new zid. */
    private String signIn() throws Exception {
        // The first reply of connect is the new zid. Tests use it to build expected ids and names.
        new AnonymousAuth(mContext, "5000").connect(mListener);
        return (String) mListener.next();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void signInClientsRegisterAndIssueTokensIntoTheUserSession() throws Exception {
        AnonymousAuth anonymous = new AnonymousAuth(mContext, "5000");
        anonymous.connect(mListener);
        String zid = (String) mListener.next();
        // getTokenInfo must answer with the zid that connect just produced.
        anonymous.getTokenInfo(mListener);
        assertEquals(zid, mListener.next());
        UserSession anon = session(SNID.Anonymous);
        assertEquals(zid, anon.mZid);

        // The DAPI token now stored in the anonymous session must resolve back to that zid through
        // Auth.
        Auth.getSharedInstance(mContext).getTokenInfo(SNID.Anonymous, anon.getDapiToken(), mListener);
        assertEquals(zid, ((AuthTokenInfo) mListener.next()).getZid());

        MeldelixAccount.getSharedInstance(mContext).createAndLogin(SNID.MeldelixWFN, "5000", "ann@mail.example", "pw",
                "ann", mListener);
        AuthTokenInfo account = (AuthTokenInfo) mListener.next();
        assertEquals("standin-token-" + account.getZid(), account.getToken().replaceAll("-\\d+$", ""));

        // Only the signed-in zid is sent, so the one-entry reply must name that zid.
        Identities.getSharedInstance(mContext).appAssociate(SNID.Anonymous, new JSONArray().put(zid), mListener);
        assertEquals("[zid=" + zid + ",snid=24]", mListener.next().toString());
    }

    /** The zid and name of the first person in a list result. */
    private static String first(Object list) {
        // A non-list result, such as an error string, comes back as text. The assertion then fails
        // showing what arrived instead of throwing ClassCastException.
        if (!(list instanceof java.util.List)) {
            return String.valueOf(list);
        }
        Object person = ((java.util.List<?>) list).get(0);
        // Friend results carry mName, while Msc results are MscFriend with mFirstName. Any other
        // element type throws ClassCastException here.
        return person instanceof Friend ? ((Friend) person).mZid + " " + ((Friend) person).mName
                : ((Msc.MscFriend) person).mZid + " " + ((Msc.MscFriend) person).mFirstName;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void socialClientsReturnTheUsersFriendsProfilesAndMappings() throws Exception {
        String friend = "1" + signIn();
        String named = friend + " First" + friend + " Last" + friend;

        Friends.getSharedInstance(mContext).getList(SNID.Anonymous, mListener);
        assertEquals(named, first(mListener.next()));
        ExternalSn.getSharedInstance(mContext).getFriendList(SNID.Anonymous, new JSONArray().put("name"), 10, 0, mListener);
        assertEquals(named, first(mListener.next()));
        Neighbors.getSharedInstance(mContext).get(SNID.Anonymous, false, mListener);
        // Neighbor entries carry no name, so first() yields the id followed by "null".
        assertEquals(friend + " null", first(mListener.next()));
        Msc.getSharedInstance(mContext).getFriends(SNID.Anonymous, "sn1", 5000, 10, false, true, false, mListener);
        // MscFriend contributes only its first name.
        assertEquals(friend + " First" + friend, first(mListener.next()));
        Profiles.getSharedInstance(mContext).get(SNID.Anonymous, new JSONArray().put(friend), null, mListener);
        assertEquals("First" + friend, ((Profiles.GetProfileResponse) mListener.next()).get(friend).getFirstName());
        Zids.getSharedInstance(mContext, "5000").map(SNID.Facebook, new JSONArray().put("77"), mListener);
        Friend mapped = (Friend) ((java.util.List<?>) mListener.next()).get(0);
        assertEquals("977 77", mapped.mZid + " " + mapped.mSNUID);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void gameClientsSetScoresAndReadOptInAttributesAndExperiments() throws Exception {
        String zid = signIn();

        // The reply echoes the scored zid with the value 42.
        Leaderboard.getSharedInstance(mContext).setScore("weekly", 42, null, mListener);
        assertEquals("[{\"zid\":\"" + zid + "\",\"value\":42}]", mListener.next().toString());
        Match.getSharedInstance(mContext).isOptedIn(zid, "5000", mListener);
        assertEquals("true", mListener.next());
        UserData.getSharedInstance(mContext).getUserAttributes(new JSONArray().put(zid), SNID.Anonymous, "5000", null,
                mListener);
        assertEquals("Last" + zid, ((JSONObject) mListener.next()).getJSONObject(zid).getString("lastName"));
        // Experiment must be initialised with a context and network before exists or getMetaData
        // are called.
        Experiment.INSTANCE.init(mContext, SNID.Anonymous);
        Experiment.INSTANCE.exists("bigger_board", mListener);
        assertEquals(Boolean.TRUE, mListener.next());

        // an experiment's metadata comes whole, commas, quotes and brackets included
        DapiServer metadata = new DapiServer(200, "{\"calls\":[{\"data\":[\"{\\\"sizes\\\":[5,6]}\"]}]}");
        // A separate DapiServer returns the canned reply. Its data element is a JSON string
        // holding a JSON object, and getMetaData must hand that string over unchanged. The finally
        // block stops that server; tearDown later clears the URL.
        try {
            DAPIRequest.setServerUrl(metadata.url());
            Experiment.INSTANCE.getMetaData("bigger_board", mListener);
            assertEquals("{\"sizes\":[5,6]}", mListener.next());
        } finally {
            metadata.stop();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void messageClientsReadPushPermissionsAndContactEmail() throws Exception {
        // The anonymous session created here is the one the push and email calls below use.
        signIn();
        MeldelixAccount.getSharedInstance(mContext).createAndLogin(SNID.MeldelixWFN, "5000", "ann@mail.example", "pw",
                "ann", mListener);
        // The new account's zid is what the contact-email lookup asks for.
        String account = ((AuthTokenInfo) mListener.next()).getZid();

        PushNotification.getSharedInstance(mContext, SNID.Anonymous).getPermissionList(mListener);
        PushNotificationPermissions permissions = (PushNotificationPermissions) mListener.next();
        assertEquals("{1=true}", permissions.getSubscribedMessageTypesForGame("5000").toString());
        Email.getSharedInstance(mContext).getContact(SNID.Anonymous, account, mListener);
        assertEquals("ann@mail.example", ((Email.EmailResponse) mListener.next()).getUserEmail().getUserEmail());
    }

    @Test
    public void trackSendsQueuedCallsAsOneBatchReportsEachCallAndKeepsTheReplysToken() throws Exception {
        // The Facebook session for zid 200 must exist before Track is created, so the batch
        // carries its credentials.
        UserSessionManager.getInstance(mContext).addSession(SNID.Facebook,
                new FacebookUserSession("200", "5000", "fb200", "fb-access", 0));
        Track track = Track.getSharedInstance(mContext, "5000", SNID.Facebook);
        track.setTrackListener(mListener);
        // An empty counter name draws a "no counter" error for this call inside the batch reply.
        track.logCount("", null);
        track.logLevel("3", null);
        // The queue is named after Track's nested TrackDapiClient class.
        String queue = Track.class.getName() + "$TrackDapiClient";
        // Waits at most 200 × 10 ms, or 2 s, until both calls sit in the queue, so they leave in
        // the same burst.
        for (int i = 0; i < 200 && ConnectionManager.INSTANCE.getRequestCount(queue) < 2; i++) {
            Thread.sleep(10);
        }
        try {
            // A 10 ms burst timer, restarted, sends the queued calls right away. The finally block
            // puts back the 120000 ms timer so later tests see the normal wait.
            ConnectionManager.INSTANCE.setBurstTimer(10);
            ConnectionManager.INSTANCE.restartBurstTimer();

            // The first report is the whole batch reply, which ends with the first call's error.
            assertTrue(mListener.next().toString().endsWith("\"calls\":[{\"error\":{\"message\":\"no counter\"}}]}"));
            assertEquals("{\"status\":\"ok\"}", mListener.next());
            // Exactly one request named both methods, which shows the two calls went out as one
            // batch.
            assertEquals(1, StandInServer.getCount("dapi request:track.logCount,track.logLevel"));
            // The token in the reply has replaced whatever the session held before.
            assertTrue(session(SNID.Facebook).getDapiToken().startsWith("standin-token-200-"));
        } finally {
            ConnectionManager.INSTANCE.setBurstTimer(120000L);
            ConnectionManager.INSTANCE.restartBurstTimer();
        }
    }

    @Test
    public void aRefusedTokenOrAFailedCallReachesTheListenerAsAnError() throws Exception {
        signIn();
        Auth.getSharedInstance(mContext).getTokenInfo(SNID.Anonymous, "standin-token-0-0", mListener);
        assertEquals("error 403 unknown user or token", mListener.next());

        // A session whose token was never issued makes the Friends call fail with 411 and the
        // server's message.
        UserSessionManager.getInstance(mContext).addSession(SNID.MeldelixWFN,
                new MeldelixWFNSession("300", "5000", "u300", "never-issued", 0));
        Friends.getSharedInstance(mContext).getList(SNID.MeldelixWFN, mListener);
        assertEquals("error 411 {\"message\":\"invalid session token\"}", mListener.next());
    }

    @Test
    public void aTokenInTheReplyIsStoredInTheUserSessionAndSentNext() throws Exception {
        UserSessionManager.getInstance(mContext).addSession(SNID.Facebook,
                new FacebookUserSession("200", "5000", "fb200", "fb-access", 0));
        Friends friends = Friends.getSharedInstance(mContext);
        friends.getList(SNID.Facebook, mListener);
        // The first reply only brings a token into the session. Its value is not checked.
        mListener.next();
        String token = session(SNID.Facebook).getDapiToken();

        // The second call goes out with that stored token and must leave it unchanged.
        friends.getList(SNID.Facebook, mListener);
        assertEquals("1200 First1200 Last1200", first(mListener.next()));
        assertEquals(token, session(SNID.Facebook).getDapiToken());
        // The engine reads the session through its native hook.
        Method forEngine = UserSessionManager.class.getDeclaredMethod("getSessionNative", Context.class, SNID.class);
        forEngine.setAccessible(true);
        String stored = (String) forEngine.invoke(null, mContext, SNID.Facebook);
        assertEquals(token, new JSONObject(stored).getString("translated_token"));
    }

    @Test
    public void aCallThatCannotReachTheServerReachesTheListenerAsAnError() throws Exception {
        signIn();
        // Nothing normally listens on port 1 of the loopback address, so every call below fails to
        // connect.
        DAPIRequest.setServerUrl("http://127.0.0.1:1/dapi/");
        Auth.getSharedInstance(mContext).verifyUserSession(SNID.Anonymous, mListener);
        assertTrue(String.valueOf(mListener.next()).startsWith("error "));
        Friends.getSharedInstance(mContext).areFriends(SNID.Anonymous, "7", mListener);
        assertTrue(String.valueOf(mListener.next()).startsWith("error "));
        Neighbors.getSharedInstance(mContext).areNeighbors(SNID.Anonymous, "7", false, mListener);
        assertTrue(String.valueOf(mListener.next()).startsWith("error "));
    }

    @Test
    public void aLoggedOutUserCanAskForAPasswordReset() throws Exception {
        // No sign-in comes first: this call is made with no session at all.
        MeldelixAccount.getSharedInstance(mContext).forgotPassword(SNID.MeldelixWFN, "ann@mail.example", mListener);
        mListener.next();
        assertEquals(1, StandInServer.getCount("dapi:account.forgotPassword"));
    }

    @Test
    public void predictedPayerPercentileCallsThePercentileAction() throws Exception {
        String zid = signIn();
        UserData.getSharedInstance(mContext).getPredictedPayerPercentile(zid, SNID.Anonymous, "5000", 0.5f, mListener);
        mListener.next();
        assertEquals(1, StandInServer.getCount("dapi:UserData.getPredictedPayerPercentile"));
    }

    @Test
    public void trackSwitchesToASessionThatBeganAfterIt() throws Exception {
        // Track is obtained before any Facebook session exists. switchSession must then find the
        // session added afterwards and report true.
        Track track = Track.getSharedInstance(mContext, "5000", SNID.Facebook);
        UserSessionManager.getInstance(mContext).addSession(SNID.Facebook,
                new FacebookUserSession("200", "5000", "fb200", "fb-access", 0));
        assertTrue(track.switchSession(mContext, SNID.Facebook));
        assertEquals(SNID.Facebook, track.getSocialNetworkId());
    }
}
