package com.meldelix.toybox.assets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Process-wide singleton; init() must run before any method that uses the context, or those
 * methods throw NullPointerException.
 */
public class DefaultAssetManager implements AssetManager, PatcherListener {

    private final static String TAG = DefaultAssetManager.class.getSimpleName();

    // Constants used to reference the asset location on the disk and in the APK,
    // and to indicate the particular screen density/size in which we're interested.
    // Layout sizes are determined by Android's best understanding of the length and
    // width of the device (whether the OS thinks it's a phone or a tablet, for example).
    private final static String PATCHER_PREFS_FILENAME = "patcher_prefs";
    private final static String ASSET_ROOT  = "asset";
    private final static String LDPI_ROOT   = "-ldpi";
    private final static String MDPI_ROOT   = "-mdpi";
    private final static String HDPI_ROOT   = "-hdpi";
    private final static String XHDPI_ROOT  = "-xhdpi";
    private final static String LAYOUT_SMALL = "-small";
    private final static String LAYOUT_LARGE = "-large";
    private final static String LAYOUT_XLARGE = "-xlarge";
    private final static String PREF_KEY_LAST_PATCH_STATUS = "lastPatchSuccessful";

    // Singleton instance for the asset manager.  Useful as a central clearinghouse for custom
    // images, fonts, and scripts that are downloaded from the server.
    private static DefaultAssetManager sSingleton = new DefaultAssetManager();
    private Context mContext;
    private Patcher mPatcher;
    private String mPatchServerUrl;

    // Indications for whether patching is currently in process, and whether the last patching
    // completed successfully.
    private boolean mPatchingInProgress = false;
    private boolean mWasLastPatchSuccessful = false;

    // List of observers of this class
    private Set<AssetObserver> mObservers = new HashSet<AssetObserver>();

    // Allow clients to retrieve this class's singleton instance.
    public static DefaultAssetManager getInstance() {
        return sSingleton;
    }

    public void init(Context context) {
        // Keeps the application context, so holding it in this singleton does not keep an Activity
        // alive.
        mContext = context.getApplicationContext();
        final SharedPreferences prefs = mContext.getSharedPreferences(PATCHER_PREFS_FILENAME, 0);
        // Restores the last stored patch outcome so wasLastPatchSuccessful() is meaningful before
        // any patch runs in this process.
        mWasLastPatchSuccessful = prefs.getBoolean(PREF_KEY_LAST_PATCH_STATUS, false);
    }

    // Tell the patcher to patch the TOC file indicated by the filename parameter.  In
    // cases where a patching process is already in progress, call all the registered
    // observers' assetUpdateIgnored() method, then return.
    public void patch(String serverUrl, String fileName) {

        // Only one patch runs at a time; a concurrent request is dropped and each observer is told
        // through assetUpdateIgnored().
        if (mPatchingInProgress) {
            synchronized (mObservers) {
                for (AssetObserver observer : mObservers) {
                    observer.assetUpdateIgnored();
                }
            }
            return;
        }

        mPatchServerUrl = serverUrl;
        StringBuilder patchUrl = new StringBuilder();
        patchUrl.append(mPatchServerUrl);

        if (!mPatchServerUrl.endsWith("/")) {
            patchUrl.append("/");
        }
        patchUrl.append(ASSET_ROOT);

        mPatcher = new Patcher(mContext, patchUrl.toString(), patchUrl.toString(), fileName);
        mPatcher.startPatching(this);
        // The flag is set after startPatching(); a callback that completes synchronously would
        // have its reset to false overwritten here.
        mPatchingInProgress = true;

        // Assume the patch will fail until proven otherwise
        updateLastPatchSuccessful(false);
    }

    public Bitmap getBitmapAsset(String assetName) {
        return getBitmapAsset(assetName, null);
    }

    public JSONObject getJSONAsset(String assetPath) {
        InputStream stream = null;
        JSONObject jObject = null;
        try {
            stream = getAssetInputStream(assetPath);
            if (stream != null) {
                // Any read or parse failure is swallowed, and null is returned the same as for a
                // missing asset.
                jObject = new JSONObject(convertStreamToString(stream));
            }
        } catch (JSONException e) {
            // Do nothing
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Close stream
            try{
                if(stream != null)
                    stream.close();
            }
            catch(Throwable tr){
                // continue
            }

        }
        return jObject;

    }

    public Typeface getTypefaceAsset(String assetPath) {
        Typeface tf;
        // First see if the asset is on disk.  If not, create from the APK package and return it
        File f = CurrentDevice.getCacheFile(mContext, assetPath);

        // A downloaded copy in the cache takes precedence over the one bundled in the APK.
        if (f != null && f.exists()) {
            tf = Typeface.createFromFile(f);
        } else {
            tf = Typeface.createFromAsset(mContext.getAssets(), assetPath);
        }

        return tf;
    }

    public boolean parseXMLAsset(String assetPath, ContentHandler parserHandler) {
        boolean success = false;
        InputStream stream = null;
        try {
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities where the parser allows turning them off
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }
            xr.setContentHandler(parserHandler);

            stream = getAssetInputStream(assetPath);
            if (stream != null) {
                xr.parse(new InputSource(stream));
                // A missing asset leaves success false, the same as a parse error.
                success = true;
            }
        } catch (ParserConfigurationException e1) {
            success = false;
        } catch (SAXException e2) {
            success = false;

        } catch (IOException e3) {
            success = false;
        } finally {
            try{
                if (stream != null)
                    stream.close();
            }
            catch(Throwable tr){
                //continue
            }

        }

        return (success);
    }

    /**
     * The cache comes first, so patched assets override bundled ones; null is returned when the
     * asset is in neither place.
     */
    public InputStream getAssetInputStream(String assetPath) {
        InputStream in = null;
        // First try to get the file from the cache.  If not there, try from the assets/ folder
        // within the APK.
        try {
            in = CurrentDevice.getCacheFileInputStream(mContext, assetPath);
        } catch (IOException e) {
            // don't log
        }

        // If not on the device's cache, try to find it in the APK
        if (in == null) {
            try {
                in = mContext.getAssets().open(assetPath);
            } catch (IOException e) {
                // let's not log this
            }
        }
        return in;
    }

    public int getFileCountForPrefix(String prefix) {
        File assetDir = new File(CurrentDevice.getDefaultStorageLocation(mContext, false));
        FilenameFilter prefixFilter = new PrefixedWith(prefix);
        // File.list returns null when the directory is missing or unreadable, which counts as
        // zero files.
        String[] names = assetDir.list(prefixFilter);
        return (names == null ? 0 : Array.getLength(names));
    }

    // Callback methods from the PatcherListener interface.  We're really just passing the counts
    // to the AssetObserver interface so outside consumers only need to deal with the AssetManager.

    @Override
    public void patchingStarted(int fileCount, long totalBytes) {
        synchronized (mObservers) {
            for (AssetObserver observer : mObservers) {
                observer.assetUpdateStarted(fileCount, totalBytes);
            }
        }
    }

    @Override
    public void patchingProgress(int bytePct) {
        synchronized (mObservers) {
            for (AssetObserver observer : mObservers) {
                observer.assetDownloaded(bytePct);
            }
        }
    }

    @Override
    public void patchingCompleted(PatcherResult patchResult) {
        boolean patchSuccess = true;

        // Special case: if we weren't able to download the TOC, reset the patcher and try again
        if (PatcherResult.TOCDownloadFailed == patchResult) {
            String patchUrl;
            StringBuilder patchStr = new StringBuilder();

            patchStr.append(mPatchServerUrl);
            if (!mPatchServerUrl.endsWith("/")) {
                patchStr.append("/");
            }
            patchStr.append(ASSET_ROOT);
            patchUrl = patchStr.toString();
            // reset() must come before the URLs are set and patching restarts, so that state from
            // the failed attempt is cleared.
            mPatcher.reset();

            mPatcher.setTOCUrl(patchUrl);
            mPatcher.setAssetUrl(patchUrl);

            mPatchingInProgress = true;
            updateLastPatchSuccessful(false);
            mPatcher.startPatching(this);

        } else {
            // Both Completed and FullyPatched count as success; any other result is a failure.
            if ((PatcherResult.Completed == patchResult) || (PatcherResult.FullyPatched == patchResult)) {
                patchSuccess = true;
            } else {
                patchSuccess = false;
            }

            // Patching is finished.  Notify all observers of the result.
            synchronized (mObservers) {
                for (AssetObserver observer : mObservers) {
                    observer.assetUpdateCompleted(patchSuccess);
                }
            }

            // The result is stored before the in-progress flag clears, so a caller that sees
            // patching complete also reads the new status.
            updateLastPatchSuccessful(patchSuccess);
            mPatchingInProgress = false;
        }
    }

    public void addAssetObserver(AssetObserver observer) {
        // Null is rejected here so the notify loops never call through a null observer.
        if (null == observer) {
            throw new IllegalArgumentException("Observer cannot be null");
        }
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void deleteAssetObserver(AssetObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public boolean isPatchingComplete() {
        return (!mPatchingInProgress);
    }

    public boolean wasLastPatchSuccessful() {
        return mWasLastPatchSuccessful;
    }

    private void updateLastPatchSuccessful(boolean wasSuccess) {
        mWasLastPatchSuccessful = wasSuccess;
            // Persists the status so it survives restarts and is read again by init().
            SharedPreferences prefs = mContext.getSharedPreferences(PATCHER_PREFS_FILENAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_KEY_LAST_PATCH_STATUS, wasSuccess);

            SharedPreferencesCompat.apply(editor);
    }

    // Implementation of a decoding method using a BitmapFactory.Options parameter.
    // It's used to configure bitmaps before decoding them.
    private static Bitmap decodeBitmap(InputStream inputStream, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        if (inputStream != null) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        return bitmap;
    }

    // Helper method that converts a stream to a string.
    private static String convertStreamToString(InputStream is) {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // stream; an empty stream throws NoSuchElementException, which getJSONAsset absorbs.
        return new Scanner(is).useDelimiter("\\A").next();
    }

    // Implementation of the bitmap decoding method using the more complete signature.  The
    // signature on the interface is more for general consumption, that calls here with
    // a null Options object.
    private Bitmap getBitmapAsset(String assetName, BitmapFactory.Options options) {
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            inputStream = getAssetInputStream(assetName);
            bitmap = decodeBitmap(inputStream, options);
        } catch (IOException e) {
            bitmap = null;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Throwable tr) {
                // continue
            }
        }

        return bitmap;
    }

    // Extracts the relevant resolution and layout information from the Context, and constructs
    // an asset path string using these values.  For instance, a phone/tablet with 240 dpi (HDPI)
    // and "normal" layout size (the fallback position) will return asset-hdpi/.  A tablet
    // running at xhdpi with large size will return asset-large-xhdpi/.  If specified (i.e.,
    // "forceBaseAssetRoot" is set), this method will return just the assetRoot.
    private String constructAssetPath(boolean forceBaseAssetRoot) {
        StringBuilder assetPath = new StringBuilder();

        assetPath.append(ASSET_ROOT);

        // In cases where we want the base asset root, tack on a separator and return
        // immediately.
        if (forceBaseAssetRoot) {
            assetPath.append(File.separatorChar);
            return assetPath.toString();
        }

        // Get the pixel density and device layout, then determine the subdirectory
        int deviceAssetDensity = CurrentDevice.getDevicePixelDensity(mContext);
        int deviceLayoutSize = CurrentDevice.getDeviceScreenLayout(mContext);

        // Only the size bits are compared; other layout flags are masked off, and an undefined
        // size adds no suffix.
        switch (deviceLayoutSize & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                assetPath.append(LAYOUT_SMALL);
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // Normal layout is the (almost) base size.  No additional
                // directory should be added
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                assetPath.append(LAYOUT_LARGE);
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                assetPath.append(LAYOUT_XLARGE);
                break;
                      
        }

        // Densities not listed, such as tvdpi, add no suffix and fall back to the base directory
        // name.
        switch (deviceAssetDensity) {
            case DisplayMetrics.DENSITY_LOW:
                assetPath.append(LDPI_ROOT);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                assetPath.append(MDPI_ROOT);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                assetPath.append(HDPI_ROOT);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                assetPath.append(XHDPI_ROOT);
                break;
        }

        assetPath.append(File.separatorChar);

        return assetPath.toString();
    }


    @Override
    public boolean doesAssetExist(String assetPath) {
        // Check whether the asset is on disk.
        final boolean onDisk = CurrentDevice.doesCacheFileExist(mContext, assetPath);

        return onDisk;
    }

    // Simple filter on filepath strings.  Returns files that start with the specified prefix
    private static class PrefixedWith implements FilenameFilter
    {
        String mPrefix;

        public PrefixedWith(String prefix) {
            mPrefix = prefix;
        }
        public boolean accept(File dir, String filename) {
            return filename.startsWith(mPrefix);
        }
    }

}
