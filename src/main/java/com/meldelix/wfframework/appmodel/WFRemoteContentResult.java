package com.meldelix.wfframework.appmodel;

/**
 * A WFRemoteContentResult contains information relating to the
 * result of a command to fetch remote content
 */
public class WFRemoteContentResult {
    /**
     * All fields are final and set once in the constructor, so an instance never changes after
     * creation.
     */
    private final String mId;
    private final String mRemotePath;
    private final String mLocalPath;

    /**
     * Creates a new WFRemoteContentResult with the given properties.
     * @param id ID of the remote content
     * @param remotePath Path on the server to fetch the content from
     * @param localPath Path on the device to read/write the content
     */
    public WFRemoteContentResult(String id,
                                 String remotePath,
                                 String localPath) {
        // Values are stored as given, with no null check or path validation.
        mId = id;
        mRemotePath = remotePath;
        mLocalPath = localPath;
    }

    /**
     * Returns the ID of the remote content.
     * @return The ID of the remote content.
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the remote path for the remote content.
     * @return The remote path for the remote content.
     */
    public String getRemotePath() {
        return mRemotePath;
    }

    /**
     * Returns the local path for the remote content.
     * @return The local path for the remote content.
     */
    public String getLocalPath() {
        return mLocalPath;
    }
}
