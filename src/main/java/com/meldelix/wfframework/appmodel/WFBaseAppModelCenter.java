package com.meldelix.wfframework.appmodel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

/**
 * Base class for all app model centers that require having an Android {@link Context}.
 * 
 */
public class WFBaseAppModelCenter {
  private static final String LOG_TAG = WFBaseAppModelCenter.class.getSimpleName();
  
  private Context mContext;

  public void init(Context context) {
    // Keeps the application context rather than the given one, so a center does not hold onto an
    // activity.
    mContext = context.getApplicationContext();
  }
  
  protected Context getContext() {
    return mContext;
  }

  protected boolean hasCurrentUser() {
    return WFFramework.getLocalStorage().hasCurrentUser();
  }

  /**
   * Updates the current {@link WFUser}'s local data from the server.
   * 
   * @param threadMode The desired threading behavior.
   */
  protected void getCurrentUserData(ThreadMode threadMode) {
    getCurrentUserData(null, threadMode);
  }

  /**
   * Updates the current {@link WFUser}'s local data from the server.
   * 
   * @param callback The callback for completion and errors.
   * @param threadMode The desired threading behavior.
   */
  protected void getCurrentUserData(WFCallback<WFUserData> callback, ThreadMode threadMode) {
    // Without a current user the error is still delivered asynchronously on the main thread,
    // matching how remote results arrive.
    if (!hasCurrentUser()) {
      Handler handler = new Handler(Looper.getMainLooper());
      final WFCallback<WFUserData> fCallback = callback;
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (fCallback != null) {
            fCallback.onError(WFAppModelErrorCode.UnknownServerFailure, "A current user is required");
          }
        }
      });
      return;
    }

    WFRemoteServiceCallback<WFUserData> serviceCallback = new WFDefaultRemoteServiceCallback<WFUserData, WFUserData>(getContext(), callback) {
      @Override
      public void onComplete(int requestId, WFUserData result) {
        if (mCallback != null) {
          mCallback.onComplete(result);
        }
      }

      @Override
      public void onPostExecute(int requestId, WFUserData userData) {
        WFFramework.getLocalStorage().updateCurrentUserData(userData.getXp(), userData.getLevel(), userData.getCoin(), 
            userData.getExtendedData(), userData.getRecentOpponents());
        WFFramework.getLocalStorage().replaceCurrentUserInventory(userData.getInventory());
      }
    };

    WFFramework.getRemoteService().getCurrentUserData(getContext(), serviceCallback, threadMode);
  }
}
