/*
 * Tests the process-wide connection manager with DAPI clients pointed at a local DapiServer. Calls
 * a client queues must survive the manager's database being closed and reopened. A flush then
 * sends them as one form body, highest priority first, and the listener gets their results in
 * order. A flush on a mobile network, with wifi checking on, must hold back a wifi-only call. Each
 * test closes the manager before it starts and after it ends, because the singleton outlives a
 * single test.
 */
package com.meldelix.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DapiServer;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.SocialUtil.SNID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest
{
    /**
     * A bare DAPI client bound to the given server URL and the Facebook network id; it adds
     * nothing to DAPIClient.
     */
    static class Client extends DAPIClient
    {
        Client(Context context, String url)
        {
            super(context, url, SNID.Facebook);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ConnectionManager mManager = ConnectionManager.INSTANCE;
    private DapiServer mServer;

    /** The manager is a process-wide singleton: drop its observers and close its DB. */
    private void closeManager() throws Throwable
    {
        mManager.deleteObservers();
        // finalize is called by hand to close the database now, not whenever the garbage collector
        // runs.
        mManager.finalize();
    }

    @Before
    public void startClosed() throws Throwable
    {
        // Closing first clears anything earlier tests in this process left on the singleton.
        closeManager();
        // Every request gets status 200 and two call results, so a batch of two calls yields "ok
        // 1" then "ok 2".
        mServer = new DapiServer(200, "{\"calls\":[{\"data\":1},{\"data\":2}]}");
    }

    @After
    public void tearDown() throws Throwable
    {
        closeManager();
        mServer.stop();
    }

    private static void awaitRows(BaseClient client, int rows) throws InterruptedException
    {
        // Polls up to 200 times, 25 ms apart (about five seconds), because the row count can still
        // change after the queueing call returns.
        for (int i = 0; i < 200 && client.getRequestCount() != rows; i++) {
            Thread.sleep(25);
        }
        assertEquals(rows, client.getRequestCount());
    }

    @Test
    public void queuedCallsOutliveTheDbHandleAndGoOutAsOneBatchInPriorityOrder() throws Throwable
    {
        Client client = new Client(mContext, mServer.url());
        client.setAppId("app7");
        client.setAppSecret("s3cret");
        DapiServer.Recorder listener = new DapiServer.Recorder();
        client.setNonImmediateResponseListener(listener);
        client.queue("low.call", "{}");
        DAPIRequest high = new DAPIRequest(mServer.url(), "high.call", "{}", "app7", SNID.Facebook, "s3cret");
        high.setPriority(BaseRequest.Priority.High);
        client.addRequestToQueue(high);
        awaitRows(client, 2);
        // Queued calls wait for a flush, so the server has seen nothing yet.
        assertTrue(mServer.mBodies.isEmpty());

        // Reopening the manager stands for losing the database handle; the two stored rows must
        // still be there afterwards.
        closeManager();
        mManager.init(mContext);
        client.flush();

        // Both calls arrive in one payload, and the High-priority call comes first even though it
        // was queued second.
        JSONArray calls = mServer.nextPayload().getJSONArray("c");
        assertEquals(2, calls.length());
        assertEquals("high.call", calls.getJSONObject(0).getString("m"));
        assertEquals("low.call", calls.getJSONObject(1).getString("m"));
        assertEquals("ok 1", listener.next());
        assertEquals("ok 2", listener.next());
        // Rows that were sent are removed from storage.
        awaitRows(client, 0);
    }

    @Test
    public void wifiCheckedFlushOnMobileHoldsBackFreshWifiOnlyRows() throws Throwable
    {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile, so wifi-only calls must not go out.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Client client = new Client(mContext, mServer.url());
        client.enableWifiOnly();
        DAPIRequest wifiOnly = new DAPIRequest(mServer.url(), "wifi.call", "{}", "app7", SNID.Facebook, "s3cret");
        wifiOnly.enableWifiOnly();
        client.addRequestToQueue(wifiOnly);
        client.addRequestToQueue(new DAPIRequest(mServer.url(), "any.call", "{}", "app7", SNID.Facebook, "s3cret"));
        awaitRows(client, 2);

        client.flush();

        // Only the unrestricted call is sent; the wifi-only row stays, which leaves one row.
        assertEquals("any.call", mServer.nextPayload().getJSONArray("c").getJSONObject(0).getString("m"));
        awaitRows(client, 1);
    }
}
