/*
 * Reuses the parent user-info command's request setup and changes only two hooks that the parent
 * calls: error-code translation and body parsing.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;

/**
 * User info request that maps status 418 to AccountMergeInProgress and discards the response body.
 */
public class WFMergeBlockDummyRequest extends WFGetUserInfoRemoteServiceCommand {
    public WFMergeBlockDummyRequest(Context context, long userId, WFRemoteServiceCallback<WFUser> callback) {
        super(context, userId, callback);
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        // Only 418 is intercepted; every other code falls through to the parent's mapping.
        if (serverErrorCode == SC_418) {
            return WFRemoteServiceErrorCode.AccountMergeInProgress;
        }
        else {
            return super.translateServerErrorCode(serverErrorCode);
        }
    }

    @Override
    protected WFUser parseXml(String data) throws IOException {
        // Ignores data entirely, so whatever the server sends, the parsed WFUser is always null.
        return null;
    }
}
