package com.meldelix.toybox.assets;

/**
 * Interface to implement when needing to observe the asset manager for the purposes
 * of knowing when patching is complete.
 */
public interface AssetObserver {

    /**
     * Called when asset download/patching begins.
     * @param numFiles  The number of files being downloaded.
     * @param totalBytes    The total number of bytes being downloaded
     */
    void assetUpdateStarted(int numFiles, long totalBytes);

    /**
     * Called periodically during download/patching to indicate patching progress.
     * @param percentComplete   A value from 0-100 that indicates progress.
     */
    void assetDownloaded(int percentComplete);

    /**
     * Called when asset download/patching completes.
     * @param success   The success status of patching.  If this is false, then something
     *                  went really wrong.
     */
    void assetUpdateCompleted(boolean success);

    /**
     * Notifies the observer each time it is ignored because the asset manager is currently
     * patching.
     */
    void assetUpdateIgnored();

}
