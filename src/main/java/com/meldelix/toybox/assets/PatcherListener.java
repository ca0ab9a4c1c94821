package com.meldelix.toybox.assets;

/**
 * Receives a Patcher's progress, on the main thread.
 */
public interface PatcherListener {

    /**
     * Called once the table of contents says which files to fetch.
     */
    void patchingStarted(int fileCount, long totalBytes);

    /**
     * @param bytePct share of the bytes to fetch fetched so far, 0..100
     */
    void patchingProgress(int bytePct);

    /**
     * Called at most once per run and last, unless the run was reset or restarted.
     */
    void patchingCompleted(PatcherResult result);
}
