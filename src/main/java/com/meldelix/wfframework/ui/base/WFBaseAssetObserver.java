/*
 * Shows asset download progress as an ongoing notification that the user cannot clear, and removes
 * it when the update ends. A started update with at least one file posts 0%. Each download
 * callback posts again under the same id, replacing the previous notification with the new
 * percent. Completion cancels that id whether or not the update succeeded. Tapping the
 * notification opens the game list activity.
 */
package com.meldelix.wfframework.ui.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meldelix.toybox.assets.AssetObserver;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFrameworkActivityManager;

public class WFBaseAssetObserver implements AssetObserver {
    /**
     * One fixed id is used for both posting and cancelling, so each update replaces the previous
     * notification instead of stacking.
     */
    private static final int ASSET_MANAGER_PROGRESS_NOTIFICATION_ID = 500;

    public WFBaseAssetObserver() {
    }

    public void assetUpdateStarted(int fileCount, long byteCount) {
        // An update with zero files shows no notification; the completion cancel then has nothing
        // to remove.
        if (fileCount > 0) {
            sendAssetManagerProgress(0);
        }
    }

    public void assetUpdateCompleted(boolean success) {
        ((NotificationManager) WFApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(ASSET_MANAGER_PROGRESS_NOTIFICATION_ID);
    }

    public void assetDownloaded(int percent) {
        sendAssetManagerProgress(percent);
    }

    public void assetUpdateIgnored() {
    }

    private static void sendAssetManagerProgress(int progress) {
        long when = System.currentTimeMillis();
        Context context = WFApplication.getApplication();
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.asset_manager_progress_notification);
        // The maximum is 100, so progress is read as a percent on a determinate bar; for example,
        // 40 fills 40 of 100.
        contentView.setProgressBar(R.id.status_progress, 100, progress, false);
        contentView.setTextViewText(R.id.status_text, context.getString(R.string.txt_updating_game_files));
        contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_stat_notify_icon);
        Intent notificationIntent = new Intent(context, WFFrameworkActivityManager.getInstance().getGameListActivity());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // Ticker text is given only at 0%, so the status bar announces the start once rather than
        // on every percent update.
        Notification notification = new Notification(R.drawable.ic_stat_notify_icon,
                (progress == 0) ? context.getString(R.string.txt_updating_game_files) : null, when);
        notification.contentView = contentView;
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from dismissing the notification;
        // only the cancel in assetUpdateCompleted removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = contentIntent;

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ASSET_MANAGER_PROGRESS_NOTIFICATION_ID, notification);
    }
}
