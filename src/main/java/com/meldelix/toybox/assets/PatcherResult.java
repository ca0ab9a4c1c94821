package com.meldelix.toybox.assets;

/**
 * How a patch run ended. Completed and FullyPatched are successes; every other value is a failure.
 */
public enum PatcherResult {
    /** Files were fetched and every file now matches the table of contents. */
    Completed,
    /** Every file already matched the table of contents; nothing was fetched. */
    FullyPatched,
    /** The table of contents could not be fetched this time; a later attempt may work. */
    TOCDownloadFailed,
    /** The table of contents could not be fetched on several attempts in a row; stop trying for now. */
    TOCUnreachable,
    /** The table of contents was fetched but could not be read. */
    TOCInvalid,
    /** A file could not be fetched, did not match its checksum, or could not be stored. */
    AssetDownloadFailed
}
