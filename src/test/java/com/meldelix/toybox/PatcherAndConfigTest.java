/*
 * Checks two singletons against Robolectric storage and a loopback server: the config manager's
 * encrypted values and the asset manager's patching. The patching tests first fill mBodies with
 * the table of contents and the files. They then start LocalHttp, call patch and wait on the main
 * looper until the observer reports completion. The server is stopped after every test.
 */
package com.meldelix.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.toybox.assets.AssetObserver;
import com.meldelix.toybox.assets.DefaultAssetManager;
import com.meldelix.toybox.config.DefaultConfigManager;
import com.meldelix.toybox.utils.StreamUtils;
import com.meldelix.toybox.utils.StringUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class PatcherAndConfigTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Map<String, byte[]> mBodies = new HashMap<String, byte[]>();
    /**
     * The server thread writes this map while the test thread may read it, hence a concurrent map.
     */
    private final Map<String, String> mReceived = new ConcurrentHashMap<String, String>();
    private HttpServer mServer;

    @After
    public void stopServer() {
        // The config test never starts a server, so the field can still be null here.
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** The licence handler keeps its first-refusal time, and the server config its values, this way. */
    @Test
    public void encryptedValuesRoundTripAndAreNotStoredPlain() {
        DefaultConfigManager config = DefaultConfigManager.getInstance();
        config.init(mContext, "toybox_test_config", "test");
        config.setEncryptedLong("first", 1234567890123L);
        assertEquals(1234567890123L, config.getEncryptedLong("first", 0));
        String stored = mContext.getSharedPreferences("toybox_test_config", Context.MODE_PRIVATE).getString("first", "");
        // The stored text must exist and must not contain the decimal digits of the value, so a
        // plain write of 1234567890123 fails this check.
        assertFalse(stored.isEmpty() || stored.contains("1234567890123"));
    }

    @Test
    public void patchingFetchesChangedFilesWhichThenServeAsAssets() throws Exception {
        // The size 5 is the length of "fresh", and the md5 is taken over those same bytes. The
        // listing therefore matches the file served below.
        String toc = "{\"files\":[{\"path\":\"asset/news.txt\",\"size\":5,\"md5\":\""
                + StringUtils.md5HexDigest("fresh".getBytes("UTF-8")) + "\"}]}";
        mBodies.put("/patch/asset/toc.json", toc.getBytes("UTF-8"));
        // The file is expected under the patch base plus "/asset/" plus its listed path, next to
        // toc.json.
        mBodies.put("/patch/asset/asset/news.txt", "fresh".getBytes("UTF-8"));
        mServer = LocalHttp.serve(mBodies, mReceived);

        assertEquals(Boolean.TRUE, patch());
        assertEquals("fresh", StreamUtils.readFully(DefaultAssetManager.getInstance().getAssetInputStream("asset/news.txt")));
    }

    /** The manager retries a failed table of contents; the patcher must still bring the run to an end. */
    @Test
    public void anUnreachableTableOfContentsEndsPatchingAsAFailure() throws Exception {
        // No bodies are registered, so the table of contents and every other request get a 404.
        mServer = LocalHttp.serve(mBodies, mReceived);

        assertEquals(Boolean.FALSE, patch());
        assertFalse(DefaultAssetManager.getInstance().wasLastPatchSuccessful());
        // Patching must count as complete even though it did not succeed.
        assertTrue(DefaultAssetManager.getInstance().isPatchingComplete());
    }

    /** Runs one patch against the local server and answers what the observers heard at the end. */
    private Boolean patch() throws Exception {
        // The one-element array lets the anonymous observer and the lambda write a result they
        // cannot hold in a local variable. Null means completion has not been reported yet.
        final Boolean[] outcome = new Boolean[1];
        AssetObserver observer = new AssetObserver() {
            public void assetUpdateStarted(int numFiles, long totalBytes) { }
            public void assetDownloaded(int percentComplete) { }
            public void assetUpdateCompleted(boolean success) { outcome[0] = success; }
            public void assetUpdateIgnored() { }
        };
        DefaultAssetManager assets = DefaultAssetManager.getInstance();
        assets.init(mContext);
        assets.addAssetObserver(observer);
        try {
            assets.patch(LocalHttp.base(mServer) + "/patch", null);
            // If nothing is reported within 10 s, null is returned and the caller's assertEquals
            // fails.
            LocalHttp.await(() -> outcome[0] != null);
        } finally {
            // The manager is a singleton, so the observer is removed even on failure. Otherwise it
            // would stay registered into later tests.
            assets.deleteAssetObserver(observer);
        }
        return outcome[0];
    }
}
