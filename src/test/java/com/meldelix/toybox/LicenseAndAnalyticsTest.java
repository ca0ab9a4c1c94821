/*
 * Two checks of the toybox layer. First, creating a BaseActivity subclass runs a licence check,
 * and once the main looper idles its handler has heard exactly one refusal. Second, the ztrack
 * analytics manager is pointed at a local HTTP server that records request bodies by path. Once
 * one more count than the queue's maximum has been logged, it sends all the counts in one
 * /stats/batch request.
 */
package com.meldelix.toybox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldelix.toybox.analytics.AnalyticsConfig;
import com.meldelix.toybox.analytics.DefaultAnalyticsManager;
import com.meldelix.toybox.base.BaseActivity;
import com.meldelix.toybox.config.DefaultConfigManager;
import com.meldelix.toybox.lvl.LicenseCheckHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndAnalyticsTest {

    /** An app activity whose licence handler records the answers it is given. */
    public static class CheckedActivity extends BaseActivity {
        /**
         * The handler's answers, in the order they were received.
         */
        final List<String> mAnswers = new ArrayList<String>();

        @Override
        public boolean allowInterstitialPrecache() {
            return false;
        }

        @Override
        protected LicenseCheckHandler getLicenseCheckHandler() {
            // A new handler on each call; each of its three outcomes adds a word to the activity's
            // list.
            return new LicenseCheckHandler() {
                @Override
                protected void onAllow(int reason) {
                    mAnswers.add("allow");
                }

                @Override
                protected void onDontAllow(int reason) {
                    mAnswers.add("dontAllow");
                }

                @Override
                protected void onApplicationError(int errorCode) {
                    mAnswers.add("error");
                }
            };
        }
    }

    @Test
    public void creatingAnActivityChecksTheLicenceAndHearsTheRefusal() {
        CheckedActivity activity = Robolectric.buildActivity(CheckedActivity.class).create().get();
        // The answer is read only after the main looper has run the work that creation posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer must arrive, and it must be a refusal.
        assertEquals(Arrays.asList("dontAllow"), activity.mAnswers);
    }

    @Test
    public void ztrackCountsAreSentAsOneBatchOnceTheQueueOverflows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, byte[]> bodies = new HashMap<String, byte[]>();
        // Only /stats/batch is served, and it replies with an empty JSON object.
        bodies.put("/stats/batch", "{}".getBytes("UTF-8"));
        final Map<String, String> received = new ConcurrentHashMap<String, String>();
        HttpServer server = LocalHttp.serve(bodies, received);
        try {
            DefaultConfigManager.getInstance().init(context, null, "test");
            AnalyticsConfig.ZTrackAnalyticsConfig config = new AnalyticsConfig.ZTrackAnalyticsConfig();
            config.zTrackServerUrl = LocalHttp.base(server);
            DefaultAnalyticsManager analytics = DefaultAnalyticsManager.getInstance();
            analytics.init(context, null, config);

            // The loop runs mMaxZTrackQueueSize + 1 times; with a maximum of 50, counter0 through
            // counter50 are logged, and the last one overflows the queue.
            for (int i = 0; i <= analytics.mMaxZTrackQueueSize; i++) {
                analytics.ztCount("counter" + i, "kingdom", null, null, null, "1", null);
            }
            // The batch is waited for because it reaches the server from another thread.
            LocalHttp.await(() -> received.containsKey("/stats/batch"));

            JSONArray batch = new JSONObject(received.get("/stats/batch")).getJSONArray("stats_batch");
            // The single batch holds every count, including the one that overflowed, and the
            // oldest comes first.
            assertEquals(analytics.mMaxZTrackQueueSize + 1, batch.length());
            assertEquals("counter0", batch.getJSONObject(0).getString("counter"));
        } finally {
            server.stop(0);
        }
    }
}
