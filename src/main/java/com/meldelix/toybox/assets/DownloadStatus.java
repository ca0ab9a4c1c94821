package com.meldelix.toybox.assets;

/**
 * Enumeration of possible status of a download operation.
 */
public enum DownloadStatus
{
    /**
     * Specifies the download operation is completed.
     */
    DownloadStatusDownloaded,
    
    /**
     * Specifies that the resource has already been downloaded.  Useful for patch
     * operation.
     */
    DownloadStatusAlreadyDownloaded,
    
    /**
     * Specifies that the operation resulted in an error.
     */
    DownloadStatusError
}
