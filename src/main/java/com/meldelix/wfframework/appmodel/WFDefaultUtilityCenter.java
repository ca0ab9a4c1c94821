/*
 * Starts the framework and handles app-wide chores. init sets up local storage and the remote
 * service, makes sure a local user exists, restores sign-in state and then starts the other
 * framework centers. The other methods use the Toybox config manager as shared state: reset flags,
 * the last-sync time, the EULA date and the minimum client version are read and written there. A
 * database reset reads and clears those flags on a worker thread. Assertion helpers log failures
 * and can upload the log buffer, and the fetch methods wrap caller callbacks so results can be
 * stored before they are passed on.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.assets.DownloadAssetCommand;
import com.meldelix.toybox.utils.RemoteServiceTask;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFXPromoGameType;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WFDefaultUtilityCenter extends WFBaseAppModelCenter implements WFUtilityCenter {
    private static final String LOG_TAG = WFDefaultUtilityCenter.class.getSimpleName();

    /**
     * Holds the list given to setXPromoGameTypes, stored as passed and null until set; it is
     * returned only while the feature flag is off.
     */
    private List<WFXPromoGameType> mXPromoGameTypes;

    /**
     * Zeroes the stored LastSync time. The first-sync flag and the refresh state are reset only
     * when a current user exists, because both belong to that user.
     */
    private static void clearLastUpdateTime() {
        Toybox.getConfigManager().setLong("LastSync", 0L);
        if (WFFramework.getUserCenter().hasCurrentUser()) {
            WFFramework.getUserCenter().getUserPreferences().setFirstTimeSyncCompleted(false);
            WFFramework.getLocalStorage().resetCurrentUserRefreshState();
        }
    }

    @Override
    public void init(Context context, String databaseName, String gameType, String serverUrl) {
        super.init(context);

        // Storage and the remote service are set up first because every later step reads users
        // from storage or configures the remote service.
        WFFramework.getLocalStorage().init(context, "WFDatabase", databaseName, 180);
        WFFramework.getRemoteService().init(context, gameType, serverUrl);
        
        // Creates user 4 only when it is missing, so calling init again does not add a second
        // copy.
        if (WFFramework.getLocalStorage().getUser(4) == null) {
            WFFramework.getLocalStorage().createUser(new WFUser(4, "Player 2"), false);
        }

        // Hands the persisted current user to the remote service; this is skipped when nobody is
        // signed in.
        if (WFFramework.getUserCenter().hasCurrentUser()) {
            WFFramework.getRemoteService().setAuthenticatedUser(WFFramework.getUserCenter().getCurrentUser());
        }

        // A stored token alone is not enough: the session must also still be valid before the
        // remote service is marked as attached.
        if (Toybox.getFacebookManager().getAccessToken() != null && Toybox.getFacebookManager().isSessionValid()) {
            WFFramework.getRemoteService().setFacebookAttached(true);
        }

        WFFramework.getInventoryDataHome().find();

        // The other centers start last, after storage, the remote service and inventory data have
        // been prepared above.
        WFFramework.getGameCenter().init(context);
        WFFramework.getUserCenter().init(context);
        WFFramework.getChatCenter().init(context);
        WFFramework.getPurchaseCenter().init(context);
        WFFramework.getInventoryCenter().init(context);
        WFFramework.getWidgetCenter().init(context);
        WFFramework.getSuggestedFriendsManager().init(context);
    }

    /**
     * A stored 0 means no EULA date, so an unset key and an explicit 0 both return null. Any other
     * value is read as milliseconds since the epoch; for example, 1000 gives a Date one second
     * after it.
     */
    public Date getCurrentEulaDate() {
        long ts = Toybox.getConfigManager().getLong("CurrentEulaDate", 0L);
        if (ts == 0L) {
            return null;
        } else {
            return new Date(ts);
        }
    }

    @Override
    public void softAssert(boolean test, String func, String msg, String optMsg) {
        if (!test) {
            StringBuilder output = new StringBuilder();
            output.append("SOFT ASSERT - func ")
                  .append(func)
                  .append(" msg: ")
                  .append(msg)
                  .append(" optMsg: ")
                  .append(optMsg);
            Toybox.getLogManager().add(output.toString());
            Toybox.getLogManager().logUsefulDeviceInfo();
        }
    }

    @Override
    public void logAssert(boolean test, String func, String msg, String optMsg) {
        if (!test) {
            StringBuilder output = new StringBuilder();
            output.append("ASSERTION FAILED - func ")
                  .append(func)
                  .append(" msg: ")
                  .append(msg)
                  .append(" optMsg: ")
                  .append(optMsg);
            Toybox.getLogManager().add(output.toString());
            Toybox.getLogManager().logUsefulDeviceInfo();

            sendLogs(new WFCallback<Void>() {
                @Override
                public void onError(WFAppModelErrorCode code, String message) {
                }

                @Override
                public void onComplete(Void result) {
                }
            });
        }
    }

    @Override
    public void sendLogs(WFCallback<Void> callback) {
        WFRemoteServiceCallback<Void> wfCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(),
                callback) {
            @Override
            public void onPostExecute(int requestId, Void result) {

            }

            @Override
            public void onComplete(int requestId, Void result) {
                if (mCallback != null) {
                    mCallback.onComplete(null);
                }
            }
        };
        WFFramework.getRemoteService().sendLogs(getContext(), Toybox.getLogManager().getLogs(), wfCallback,
                ThreadMode.BackgroundThread);
    }

    @Override
    public void sendLogs() {
        // Passing null is allowed because the wrapper checks for a caller callback before using
        // it.
        sendLogs(null);
    }

    @Override
    public void doDBReset(final WFCallback<Void> callback) {
        new Thread() {
            private void finishFullDbReset() {
                WFFramework.getLocalStorage().wipe();
                WFDefaultUtilityCenter.clearLastUpdateTime();
                Toybox.getNotificationManager().clearLocalNotifications(getContext());
                Toybox.getConfigManager().setBoolean("DbReset", false);
                callback.onComplete(null);
            }

            private void finishGameDbReset() {
                WFFramework.getLocalStorage().wipeGameRelated();
                WFDefaultUtilityCenter.clearLastUpdateTime();
                Toybox.getNotificationManager().clearLocalNotifications(getContext());
                Toybox.getConfigManager().setBoolean("GameDbReset", false);
                callback.onComplete(null);
            }

            public void run() {
                boolean gameDbReset = Toybox.getConfigManager().getBoolean("GameDbReset",
                        false);
                boolean dbReset = Toybox.getConfigManager().getBoolean("DbReset", false);
                // Always just do dbReset if it is set to true
                if (dbReset) {
                    WFFramework.getUserCenter().logout(new WFCallback<Void>() {
                        @Override
                        public void onError(final WFAppModelErrorCode errorCode, final String errorMessage) {
                            finishFullDbReset();
                        }

                        @Override
                        public void onComplete(final Void result) {
                            finishFullDbReset();
                        }
                    });
                } else if (gameDbReset) {
                    finishGameDbReset();
                } else {
                    // If neither dbReset nor gameDbReset are set to true, we call the callback with no additional action
                    callback.onComplete(null);
                }
            }
        }.start();
    }

    @Override
    public boolean isDBResetRequested() {
        boolean gameDbReset = Toybox.getConfigManager().getBoolean("GameDbReset", false);
        boolean dbReset = Toybox.getConfigManager().getBoolean("DbReset", false);
        return dbReset || gameDbReset;
    }

    @Override
    public boolean isClientUpgradeRequired() {
        boolean upgradeRequired = false;
        int requiredClientVersion = Toybox.getConfigManager().getInt("MinimumClientVersion",
                -1);
        if ((requiredClientVersion > 0)
                && (requiredClientVersion > Toybox.getConfigManager().getSoftwareCode())) {
            upgradeRequired = true;
        }
        return upgradeRequired;
    }

    @Override
    public void printDatabaseContents() {
        WFFramework.getLocalStorage().printUserTable();
        WFFramework.getLocalStorage().printGamesTable();
        WFFramework.getLocalStorage().printMoveTable();
        WFFramework.getLocalStorage().printChatMessagesTable();
        WFFramework.getLocalStorage().printInventoryTable();
    }

    @Override
    public void fetchConfig() {
        fetchConfig(null);
    }

    @Override
    public void fetchConfig(WFCallback<Map<String, Object>> callback) {
        WFRemoteServiceCallback<Map<String, Object>> wfCallback =
                new WFDefaultRemoteServiceCallback<Map<String, Object>, Map<String, Object>>(getContext(),
                callback) {
                @Override
                public void onPostExecute(int requestId, Map<String, Object> result) {
                    if (result != null) {
                        WFFramework.getAppConfig().saveConfig(result);
                    }
                }

                public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage){
                    super.onError(requestId, errorCode, errorMessage);
                }

                @Override
                public void onComplete(int requestId, Map<String, Object> result) {
                    if (mCallback != null) {
                        mCallback.onComplete(result);
                    }

                    if (WFAppConfig.isPatcherEnabled() && WFApplication.isPatcherSupported(mContext)) {
                        if (Toybox.getAssetManager().isPatchingComplete()) {
                            String patchServer = WFAppConfig.getPatchServer();
                            Toybox.getAssetManager().patch(patchServer, null);
                        }
                    }
                }
            };
        WFFramework.getRemoteService().getConfig(getContext(), wfCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    public void setXPromoGameTypes(List<WFXPromoGameType> gameTypes) {
        mXPromoGameTypes = gameTypes;
    }

    /**
     * Returns null in this class, so while the feature flag is on, getXPromoGameTypes gives null
     * unless a subclass overrides this.
     */
    public List<WFXPromoGameType> getDefaultXPromoGameTypes() {
        return null;
    }

    /**
     * The feature flag chooses between the default list and the stored list; the stored list is
     * ignored while the flag is active.
     */
    public List<WFXPromoGameType> getXPromoGameTypes() {
        if (Toybox.getFeatureManager().isActive("use-default-xpromo-game-types")) {
            return getDefaultXPromoGameTypes();
        } else {
            return mXPromoGameTypes;
        }
    }

    @Override
    public void fetchRemotePublicContent(final String bucketId, final String resourcePath,
            final String localFilePath, final WFCallback<WFRemoteContentResult> callback) {
        RemoteServiceTask fetchTask = new RemoteServiceTask(getContext(), new DownloadAssetCommand(getContext(), bucketId, resourcePath, localFilePath, null) {
            @Override
            public void postExecuteOnCallbackThread() {
                if (callback != null) {
                    if (mErrorCode != 0) {
                        callback.onError(WFAppModelErrorCode.RemoteContentFetchFailed, getErrorMessage());
                    } else {
                        callback.onComplete(new WFRemoteContentResult(bucketId, resourcePath, localFilePath));
                    }
                }
            }
        });
        fetchTask.execute();
    }

    @Override
    public void fetchSendkey(String channel, String category, String subcategory, String toUid,
                             final WFCallback<String> callback) {
        WFRemoteServiceCallback<String> callbackInternal = new WFDefaultRemoteServiceCallback<String, String>(getContext(), callback) {
            public void onComplete(int requestId, String result) {
                callback.onComplete(result);
            }

            public void onPostExecute(int requestId, String returnVal) {

            }
        };

        WFFramework.getRemoteService().fetchSendkey(getContext(), "request", "invite_user", null, toUid, callbackInternal, ThreadMode.BackgroundThreadCallbackToUI);
    }


}
