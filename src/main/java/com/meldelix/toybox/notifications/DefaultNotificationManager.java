package com.meldelix.toybox.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.meldelix.toybox.Toybox;

/**
 * <code>DefaultNotificationManager</code> is an implementation of {@link NotificationManager} that handles posting and
 * clearing notifications through Android {@link android.app.NotificationManager}.
 */
public class DefaultNotificationManager implements NotificationManager {

  /**
   * Created once in the static initializer, so getInstance never returns null.
   */
  private static DefaultNotificationManager sSingleton;

  /**
   * Returns singleton instance to use. The singleton is not locked to an application context, so it can be used
   * throughout the application.
   * 
   * @return Singleton to use.
   */
  public static DefaultNotificationManager getInstance() {
    return sSingleton;
  }

  static {
    sSingleton = new DefaultNotificationManager();
  }

  private DefaultNotificationManager() {}

  @Override
  public void postLocalNotification(Context context, int id, int icon, CharSequence title, CharSequence message,
      Intent intent) {
    postLocalNotification(context, id, icon, title, message, intent, false, null, false);
  }

  @Override
  public void postLocalNotification(Context context, int id, int icon, CharSequence title, CharSequence message,
      Intent intent, boolean shouldVibrate, Uri soundUri, boolean shouldDismissOnClick) {
    postLocalNotification(context, id, icon, null, title, message, intent, shouldVibrate, soundUri,
        shouldDismissOnClick);
  }

  @Override
  public void postLocalNotification(Context context, int id, int icon, Bitmap largeIcon, CharSequence title,
      CharSequence message, Intent intent, boolean shouldVibrate, Uri soundUri, boolean shouldDismissOnClick) {

    // Prepare the notification builder
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

    // Set small icon
    notificationBuilder.setSmallIcon(icon);

    // Set large icon
    notificationBuilder.setLargeIcon(largeIcon);

    // Set title
    notificationBuilder.setContentTitle(title);

    // Set message
    notificationBuilder.setContentText(message);

    // Set when.
    notificationBuilder.setWhen(System.currentTimeMillis());

    // Set vibration.
    int notificationDefaultFlags = (shouldVibrate ? Notification.DEFAULT_VIBRATE : 0);
    notificationBuilder.setDefaults(notificationDefaultFlags);

    // Set ringtone.
    if (soundUri != null) {
      notificationBuilder.setSound(soundUri);
    }

    // Set auto cancel on click.
    notificationBuilder.setAutoCancel(shouldDismissOnClick);

    // Set the intent.
    int pendingFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
    // Request code is the notification id, and FLAG_UPDATE_CURRENT makes each new post replace the extras of
    // an earlier pending intent for an equal intent with the same id; FLAG_ONE_SHOT lets it fire only once.
    PendingIntent springMobileIntent = PendingIntent.getActivity(context, id, intent, pendingFlags);
    notificationBuilder.setContentIntent(springMobileIntent);

    // Post notification
    postLocalNotification(context, id, notificationBuilder.getNotification());
  }

  @Override
  public void postLocalNotification(Context context, int id, Notification notification) {
    // Fire off the notification
    android.app.NotificationManager notificationManager =
        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // With unique_notifications off, only one notification is kept: all are cleared and every post
    // reuses id 0, so the caller's id is ignored.
    boolean uniqueNotification =
        Toybox.getFeatureManager().isActive("unique_notifications");
    if (!uniqueNotification) {
      clearLocalNotifications(context);
    }

    // Use a shared id of 0 if uniqueness is turned off.
    id = (uniqueNotification ? id : 0);

    notificationManager.notify(id, notification);
  }

  @Override
  public void clearLocalNotifications(Context context) {
    android.app.NotificationManager notificationManager =
        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  @Override
  public void clearLocalNotification(Context context, int id) {
    android.app.NotificationManager notificationManager =
        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    boolean uniqueNotification =
        Toybox.getFeatureManager().isActive("unique_notifications");
    // Without uniqueness every notification shares id 0, so clearing one means clearing all.
    if (!uniqueNotification) {
      clearLocalNotifications(context);
    } else {
      notificationManager.cancel(id);
    }
  }

}
