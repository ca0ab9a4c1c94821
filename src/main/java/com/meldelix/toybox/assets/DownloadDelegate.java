package com.meldelix.toybox.assets;

/**
 * Interface for objects who need to be notified about downloads
 */
public interface DownloadDelegate {

    /**
     * Called when download has completed.
     * @param downloadId
     * @param result
     * @param status
     */
    void downloadCompleted(String downloadId, Object result, DownloadStatus status);
}
