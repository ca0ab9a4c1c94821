/*
 * Builds get-user-info commands whose callback stores what it was told in mReported. It sets a
 * result through the same calls the command makes when an answer arrives, then delivers it through
 * the callback. mReported is shared, and each delivery overwrites its slots.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives a command through the steps RemoteServiceCommand.doWork takes for an answer, then
 * through the callback delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class WFRemoteServiceCommandTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * onPostExecute fills all four slots; onError fills only slots 0 and 1, leaving the others as
     * they were.
     */
    private final Object[] mReported = new Object[4];

    private final WFRemoteServiceCallback<WFUser> mCallback = new WFRemoteServiceCallback<WFUser>() {
        public void onPostExecute(int status, int minClientVersion, int requiredDbVersion, boolean dbReset, boolean gameDbReset, WFUser result) {
            mReported[0] = minClientVersion; mReported[1] = requiredDbVersion; mReported[2] = dbReset; mReported[3] = gameDbReset;
        }
        public void onComplete(int requestId, WFUser result) { }
        public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
            mReported[0] = errorCode; mReported[1] = errorMessage;
        }
        public void onCancelled(int requestId) { }
    };

    private WFRemoteServiceCommand<WFUser> command()
    {
        // 7 is the request id handed to the callback.
        return new WFGetUserInfoRemoteServiceCommand(mApp, 7, mCallback);
    }

    @Test
    public void unauthorizedLogsOutAndMergeStatusIsReported()
    {
        WFRemoteServiceCommand<WFUser> unauthorized = command();
        unauthorized.setError(401, "HTTP/1.1 401 Unauthorized");
        unauthorized.postExecuteOnCallbackThread();
        assertEquals(WFRemoteServiceErrorCode.UnauthorizedAccess, mReported[0]);
        // The unauthorized result sends a broadcast whose action comes from
        // getUnauthorizedAccessAction. The first broadcast sent is checked.
        Intent logout = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(WFRemoteServiceCommand.getUnauthorizedAccessAction(mApp), logout.getAction());

        WFRemoteServiceCommand<WFUser> merging = command();
        // Status 418 maps to AccountMergeInProgress rather than a generic error.
        merging.setError(418, "HTTP/1.1 418");
        merging.postExecuteOnCallbackThread();
        assertEquals(WFRemoteServiceErrorCode.AccountMergeInProgress, mReported[0]);
    }

    @Test
    public void xmlErrorsBecomeOneValidationMessage() throws Exception
    {
        WFRemoteServiceCommand<WFUser> cmd = command();
        // The two error elements are expected to be joined into one message with a blank line
        // between them.
        cmd.parseXmlErrors("<errors><error>Name is taken</error><error>Too short</error></errors>");
        // A nonzero error code after parsing shows the XML errors took the place of an HTTP
        // status.
        assertTrue(cmd.getErrorCode() != 0); // the HTTP status is then not used
        cmd.postExecuteOnCallbackThread();
        assertEquals(WFRemoteServiceErrorCode.ValidationFailed, mReported[0]);
        assertEquals("Name is taken\n\nToo short", mReported[1]);
    }

    @Test
    public void clientVersionHeaderReachesTheCallback()
    {
        WFRemoteServiceCommand<WFUser> cmd = command();
        // "12, 3, 1, 0" gives a minimum client version of 12 and a required database version of 3.
        // The 1 sets the database reset flag to true and the 0 leaves the game database reset flag
        // false.
        cmd.parseClientVersion("12, 3, 1, 0");
        cmd.postExecuteOnCurrentThread();
        assertEquals(12, mReported[0]);
        assertEquals(3, mReported[1]);
        assertEquals(true, mReported[2]);
        assertEquals(false, mReported[3]);
    }
}
