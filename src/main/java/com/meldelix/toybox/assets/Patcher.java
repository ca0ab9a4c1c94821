/*
 * Each startPatching call takes a new run number and a snapshot of both URLs under the lock. A
 * worker thread then runs patch and posts its result. patch fetches the table of contents,
 * counting failures in a row in mTocFailures, and picks the entries whose cached copy is missing
 * or has a different MD5. It posts a started callback, then downloads, checks and stores each file
 * in turn, posting progress after each one. Every callback goes through deliver, which drops it on
 * the main thread unless its run number still matches mRun, so reset or a newer startPatching
 * silences older runs.
 */
package com.meldelix.toybox.assets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.StreamUtils;
import com.meldelix.toybox.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the on-device asset cache up to date with the patch server. It fetches the table of
 * contents, a JSON object <code>{"files":[{"path":"asset-hdpi/a.png","size":123,"md5":"..."}]}</code>,
 * from <code>&lt;tocUrl&gt;/&lt;tocFileName&gt;</code>, then every listed file whose cached copy is
 * missing or differs (by MD5) from <code>&lt;assetUrl&gt;/&lt;path&gt;</code>, stored under the same
 * relative path in the CurrentDevice cache. The work runs on its own thread; the listener hears of it
 * on the main thread, always after startPatching has returned.
 */
public class Patcher {

    private static final String LOG_TAG = Patcher.class.getSimpleName();
    private static final String DEFAULT_TOC_FILE_NAME = "toc.json";
    private static final int TIMEOUT_MILLIS = 30000;
    /** After this many failed table-of-contents fetches in a row the patcher reports TOCUnreachable. */
    private static final int MAX_TOC_ATTEMPTS = 3;
    /** Wait before reporting a failed fetch, times the number of failures in a row. */
    private static final long TOC_RETRY_DELAY_MILLIS = 500;

    private final Context mContext;
    /**
     * Bound to the main looper, so every listener call runs on the main thread whichever thread
     * posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mTocFileName;
    private String mTocUrl;
    private String mAssetUrl;
    /** Failed table-of-contents fetches in a row; kept across reset() so retries stay bounded. */
    private int mTocFailures = 0;
    /** Run counter; reset() moves it on so callbacks of an abandoned run are dropped. */
    private int mRun = 0;

    public Patcher(Context context, String tocUrl, String assetUrl, String tocFileName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mTocUrl = tocUrl;
        mAssetUrl = assetUrl;
        mTocFileName = tocFileName != null ? tocFileName : DEFAULT_TOC_FILE_NAME;
    }

    public synchronized void setTOCUrl(String tocUrl) {
        mTocUrl = tocUrl;
    }

    public synchronized void setAssetUrl(String assetUrl) {
        mAssetUrl = assetUrl;
    }

    /**
     * Abandons a run in progress: its remaining callbacks are not delivered.
     */
    public synchronized void reset() {
        // Only the counter moves; the abandoned run's worker thread keeps downloading and writing
        // files, and only its callbacks are dropped.
        mRun++;
    }

    public synchronized void startPatching(final PatcherListener listener) {
        // A new run also abandons any earlier one, because the earlier run's callbacks carry an
        // older number.
        final int run = ++mRun;
        // Both URLs are copied under the lock, so setTOCUrl or setAssetUrl during a run affect
        // only the next run.
        final String tocUrl = join(mTocUrl, mTocFileName);
        final String assetUrl = mAssetUrl;
        new Thread("Patcher") {
            @Override
            public void run() {
                PatcherResult result = patch(run, tocUrl, assetUrl, listener);
                // The final callback. The handler runs posts in order, so it comes after every
                // started and progress callback of this run.
                deliver(run, listener, result, -1, 0, 0);
            }
        }.start();
    }

    private PatcherResult patch(int run, String tocUrl, String assetUrl, PatcherListener listener) {
        byte[] toc;
        try {
            toc = download(tocUrl);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not fetch " + tocUrl + ": " + e.getMessage());
            // Worked through: the first failure sleeps 500 ms and returns TOCDownloadFailed, and
            // the second sleeps 1000 ms and returns TOCDownloadFailed. The third returns
            // TOCUnreachable at once and sets the count back to 0, so the next run starts a fresh
            // series of three.
            int failures;
            synchronized (this) {
                failures = ++mTocFailures;
            }
            if (failures >= MAX_TOC_ATTEMPTS) {
                synchronized (this) {
                    mTocFailures = 0;
                }
                return PatcherResult.TOCUnreachable;
            }
            try {
                Thread.sleep(TOC_RETRY_DELAY_MILLIS * failures);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag; the run still ends with TOCDownloadFailed.
                Thread.currentThread().interrupt();
            }
            return PatcherResult.TOCDownloadFailed;
        }
        synchronized (this) {
            // One good fetch clears the series, so only failures in a row count.
            mTocFailures = 0;
        }

        List<String> paths = new ArrayList<String>();
        List<String> md5s = new ArrayList<String>();
        long totalBytes = 0;
        try {
            JSONArray files = new JSONObject(new String(toc, "UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = file.getString("path");
                // An entry with no md5 can never be shown to be current, so it is fetched on every
                // run.
                String md5 = file.optString("md5", null);
                File cached = CurrentDevice.getCacheFile(mContext, path);
                // A path that would leave the cache root rejects the whole table before any file
                // is fetched.
                if (cached == null) {
                    return PatcherResult.TOCInvalid;
                }
                // md5Of returns null for a missing or unreadable copy, which never equals the
                // listed sum, so such a file is fetched.
                if (md5 != null && cached.isFile() && md5.equalsIgnoreCase(md5Of(path))) {
                    continue;
                }
                paths.add(path);
                md5s.add(md5);
                // A missing size counts as 0, so the total can be lower than the real download.
                totalBytes += file.optLong("size", 0);
            }
        } catch (JSONException e) {
            return PatcherResult.TOCInvalid;
        } catch (UnsupportedEncodingException e) {
            return PatcherResult.TOCInvalid;
        }

        // FullyPatched is reported without a started callback.
        if (paths.isEmpty()) {
            return PatcherResult.FullyPatched;
        }
        // A file count of 0 or more marks this as the started callback; pct is unused.
        deliver(run, listener, null, paths.size(), totalBytes, -1);

        long fetchedBytes = 0;
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            try {
                byte[] data = download(join(assetUrl, encodePath(path)));
                // The sum is checked before writing, so data that fails it never replaces the
                // cached copy; files stored earlier in the run stay in place when a later one
                // fails.
                if (md5s.get(i) != null && !md5s.get(i).equalsIgnoreCase(StringUtils.md5HexDigest(data))) {
                    Log.w(LOG_TAG, "Checksum mismatch for " + path);
                    return PatcherResult.AssetDownloadFailed;
                }
                // writeCacheDataAsBytes also throws IOException when the folder cannot be made;
                // that lands in the catch below with the same result.
                if (!CurrentDevice.writeCacheDataAsBytes(mContext, path, data)) {
                    return PatcherResult.AssetDownloadFailed;
                }
                fetchedBytes += data.length;
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not fetch " + path + ": " + e.getMessage());
                return PatcherResult.AssetDownloadFailed;
            }
            // Goes by bytes when sizes are known, capped at 100 because listed sizes can be lower
            // than what arrives: 150 of 200 bytes gives 75. With no sizes it goes by file count,
            // so 3 files give 33, 66, then 100.
            int pct = totalBytes > 0 ? (int) Math.min(100, fetchedBytes * 100 / totalBytes) : (i + 1) * 100 / paths.size();
            deliver(run, listener, null, -1, 0, pct);
        }
        return PatcherResult.Completed;
    }

    /**
     * Posts one callback to the main thread: the result when given, else "started" when fileCount is
     * not negative, else progress.
     */
    private void deliver(final int run, final PatcherListener listener, final PatcherResult result,
            final int fileCount, final long totalBytes, final int pct) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Patcher.this) {
                    // Read under the same lock that reset and startPatching update, so a run
                    // abandoned after this callback was posted is still caught here.
                    if (run != mRun) {
                        return;
                    }
                }
                if (result != null) {
                    listener.patchingCompleted(result);
                } else if (fileCount >= 0) {
                    listener.patchingStarted(fileCount, totalBytes);
                } else {
                    listener.patchingProgress(pct);
                }
            }
        });
    }

    private String md5Of(String path) {
        InputStream in = null;
        try {
            in = CurrentDevice.getCacheFileInputStream(mContext, path);
            // Reads the whole cached file into memory to hash it.
            return in != null ? StringUtils.md5HexDigest(StreamUtils.streamToBytes(in)) : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200..299 becomes an IOException, which each caller turns into a
            // failed result.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                return StreamUtils.streamToBytes(in);
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check or the read throws.
            connection.disconnect();
        }
    }

    private static String join(String base, String name) {
        // Adds a '/' only when missing: base a/b or a/b/ with toc.json both give a/b/toc.json.
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    private static String encodePath(String path) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/")) {
            if (encoded.length() > 0) {
                encoded.append('/');
            }
            // URLEncoder writes a space as '+', which in a URL path would stay a literal plus, so
            // my file.png becomes my%20file.png; the '/' separators stay as they are.
            encoded.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return encoded.toString();
    }
}
