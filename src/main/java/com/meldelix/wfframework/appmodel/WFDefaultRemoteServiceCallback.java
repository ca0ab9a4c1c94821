/*
 * Adapts remote-service callbacks into app-model callbacks. A raw WFRemoteServiceErrorCode is
 * mapped to a WFAppModelErrorCode plus a localized message and passed to the wrapped WFCallback.
 * When a request finishes, the server-reported client version and reset flags are written to the
 * Toybox config manager before the subclass's two-argument onPostExecute runs. Subclasses supply
 * onComplete and that onPostExecute. The Context is used for every string lookup, so it must be
 * non-null even when the callback is null.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

public abstract class WFDefaultRemoteServiceCallback <
        ServiceResult,
        AppModelResult
        >
        extends WFRemoteServiceCallback<ServiceResult> {

    /**
     * The app-model listener; when null, errors are still matched but nobody is notified.
     */
    protected WFCallback<AppModelResult> mCallback;
    protected Context mContext;

    protected WFDefaultRemoteServiceCallback(Context context, WFCallback<AppModelResult> callback) {
        mCallback = callback;
        mContext = context;
    }

    /**
     * Looks up the message resource through mContext before delegating to the String overload, so
     * the lookup runs whether or not the codes match.
     */
    protected boolean notifyCallbackOnError(WFRemoteServiceErrorCode remoteServiceErrorCode,
                                            WFRemoteServiceErrorCode matchErrorCode,
                                            WFAppModelErrorCode clientErrorCode,
                                            int clientErrorMessageResId) {

        return notifyCallbackOnError(remoteServiceErrorCode, matchErrorCode, clientErrorCode, mContext.getString(clientErrorMessageResId));
    }

    /**
     * Returns true when the two remote codes are the same object by identity, which tells the
     * caller to stop trying further mappings. A match returns true even when mCallback is null, so
     * the error counts as handled although nobody was told.
     */
    protected boolean notifyCallbackOnError(WFRemoteServiceErrorCode remoteServiceErrorCode,
                                            WFRemoteServiceErrorCode matchErrorCode,
                                            WFAppModelErrorCode clientErrorCode,
                                            String clientErrorMessage) {

        boolean errorHandled = false;

        if (remoteServiceErrorCode == matchErrorCode) {
            errorHandled = true;

            if (mCallback != null) {
                mCallback.onError(clientErrorCode, clientErrorMessage);
            }
        }

        return errorHandled;

    }

    /**
     * Cancellation reaches the app model as an error with the Cancelled code, not through a
     * separate path.
     */
    @Override
    public void onCancelled(int requestId) {
        if (mCallback != null) {
            mCallback.onError(WFAppModelErrorCode.Cancelled, mContext.getString(R.string.error_code_canceled));
        }
    }

	/**
	 * Tries each mapping in order and stops at the first match. For example, TimedOut fails the
	 * NoConnection and InternalServerError checks and is then reported as
	 * WFAppModelErrorCode.TimedOut with its string resource.
	 */
	@Override
	public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {

        // The NoConnection message is formatted with the application's full name before the
        // comparison, so that formatting runs for every error code.
        if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.NoConnection, WFAppModelErrorCode.NoConnection,
                                   String.format(mContext.getString(R.string.txt_network_required_message),
                                                 WFApplication.getApplicationFullName(mContext)))) {

            if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.InternalServerError, WFAppModelErrorCode.UnknownServerFailure,
                                       R.string.error_code_unknown_server_error)) {

                if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TimedOut, WFAppModelErrorCode.TimedOut,
                                           R.string.error_code_timed_out)) {

                    if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.InternalClientError, WFAppModelErrorCode.UnexpectedFailure,
                                               R.string.error_code_unexpected_failure)) {

                        if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UnauthorizedAccess, WFAppModelErrorCode.UnauthorizedAccess,
                                                   R.string.error_code_unauthorized_access)) {

                            if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.AccountMergeInProgress, WFAppModelErrorCode.AccountMergeInProgress,
                                                       R.string.error_code_account_merge_in_progress)) {


                                // Any code not matched above becomes UnexpectedFailure. The
                                // server's message is kept when one was supplied; otherwise the
                                // generic unexpected-failure text is used.
                                if (mCallback != null) {
                                    // default - treat it as UnexpectedFailure
                                    mCallback.onError(WFAppModelErrorCode.UnexpectedFailure,
                                            errorMessage == null ? mContext.getString(R.string.error_code_unexpected_failure) : errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPostExecute(int requestId,
                              int minimumClientVersion,
                              int requiredDBVersion,
                              boolean forcedDBReset,
                              boolean forcedGameDBReset,
                              ServiceResult result) {

        // Only positive versions are stored; zero or a negative value leaves the stored minimum
        // unchanged. The reset flags below are only ever set to true here, never cleared.
        if (minimumClientVersion > 0) {
            Toybox.getConfigManager().setInt("MinimumClientVersion", minimumClientVersion);
        }
        if(forcedDBReset){
            Toybox.getConfigManager().setBoolean("DbReset", true);
        }
        if (forcedGameDBReset) {
            Toybox.getConfigManager().setBoolean("GameDbReset", true);
        }

        // Runs after the config writes, so subclass code already sees the updated values.
        onPostExecute(requestId, result);
    }

    @Override
    public abstract void onComplete(int requestId, ServiceResult result);

	public abstract void onPostExecute(int requestId, ServiceResult result);
}
