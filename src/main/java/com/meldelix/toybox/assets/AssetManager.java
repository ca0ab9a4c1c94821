package com.meldelix.toybox.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.InputStream;

import org.json.JSONObject;
import org.xml.sax.ContentHandler;

/**
 * The asset manager is the primary manager for interacting with dynamic or external assets.
 *
 */
public interface AssetManager {

    /**
     * Initialize the AssetManager.  This should be called once, and in the same thread in which
     * the class is instantiated.  General good practice is to initialize the manager in your
     * Activity's onCreate() method.
     *
     * @param context  The application context.
     */
    void init(Context context);

    /**
     * Start the patching process.  All patching is done in a background thread, so the consumer
     * of this method must register themselves as an AssetObserver via addAssetObserver() in order to
     * be notified as to when patching is finished and if it was successful.
     *
     * @param serverUrl  The base server that contains the assets TOC.
     * @param fileName   The TOC file name.
     */
    void patch(String serverUrl, String fileName);

    /**
     * Gets the bitmap representation of the asset, or null if there was an error
     * in reading the asset.
     * @param assetPath  The path to the asset (relative to root of asset package)
     * @return A decoded bitmap or null
     */
    Bitmap getBitmapAsset(String assetPath);

    /**
     * Gets the an InputStream for the asset, or null if there is no such asset.
     * @param assetPath  The path to the asset (relative to root)
     * @return An InputStream
     */
    InputStream getAssetInputStream(String assetPath);

    /**
     * Determines whether or not the specified asset exists.
     *
     * @param assetPath The path to the asset (relative to root) that we want to check for existence.
     * @return  True/false based on whether or not the asset exists.
     */
    boolean doesAssetExist(String assetPath);

    /**
     * Gets the JSONObject representation of the asset, or null if there was
     * an error in reading the asset, or the asset was not JSON.
     * @param assetPath The path to the asset (relative to root of asset package)
     * @return A JSONObject
     */
    JSONObject getJSONAsset(String assetPath);

    /**
     * Returns the number of files on disk that start with a prefix.  The prefix may
     * contain directories, in the case where the prefix contains resolution-dependent
     * paths.
     * @param prefix    The prefix of the files we're looking for.
     * @return  The count of files with this prefix.
     */
    int getFileCountForPrefix(String prefix);

    /**
     * Gets the Typeface from asset.
     *
     * @param assetPath The path to the asset (relative to root)
     * @return A Typeface
     */
    Typeface getTypefaceAsset(String assetPath);

    /**
     * Parses the XML asset with the specified handler
     * @param assetPath A path to the asset (relative to root)
     * @param parserHandler     A SAX tree walker
     * @return True if the asset was parsed with no errors
     */
    boolean parseXMLAsset(String assetPath, ContentHandler parserHandler);

    /**
     * Add an observer to be notified about patching
     * @param observer Observer to be notified about patching activity
     */
    void addAssetObserver(AssetObserver observer);

    /**
     * Delete an observer that was previously added to the set of AssetObservers.  If the
     * indicated observer was not previously observing the asset manager, this is a no-op.
     * @param observer  The observer to be removed.
     */
    void deleteAssetObserver(AssetObserver observer);

    /**
     * Returns true if the latest patching process was found to be completed successfully.  Note that this
     * is not the same as the below method.  If this is called in the middle of a patching operation, what
     * it returns here is the status of the previous patching operation.
     *
     * @return  True/false based on the success status of the last completed patching operation.
     */
    boolean wasLastPatchSuccessful();

    /**
     * Returns true if no patching is currently in progress.
     *
     * @return  True/false based on the state of the async patching process.
     */
    boolean isPatchingComplete();
}
