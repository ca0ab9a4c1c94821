package com.meldelix.toybox.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Class manages local notification for an application. Local notifications are messages sent to a user on their device.
 * They can be set to vibrate or to play a sound notification based on the paramaters set.
 */
public interface NotificationManager {
  // Constants to specify if a notification is silent or default.
  public static final int NOTIFICATION_SOUND_DEFAULT = -2;
  /**
   * Sentinel values, negative so they cannot collide with real sound resources.
   */
  public static final int NOTIFICATION_SOUND_NONE = -1;

  /**
   * Posts associated local notification. Auto cancel is turned off, vibration is turned off, and no notification
   * sound is set.
   * 
   * @param context Context to use in order to send the notification.
   * @param id ID to uniquely identify this notification.
   * @param icon Resource ID of an image used as the icon or 0 for no icon.
   * @param title Title text to set to the notification.
   * @param message Message text to display to the user.
   * @param intent Intent to use in the notification. The intent will be set as PendingIntent.
   */
  public void postLocalNotification(Context context, int id, int icon, CharSequence title, CharSequence message,
      Intent intent);

  /**
   * Posts associated local notification.
   * 
   * @param context Context to use in order to send the notification.
   * @param id ID to uniquely identify this notification.
   * @param icon Resource ID of an image used as the icon or 0 for no icon.
   * @param title Title text to set to the notification.
   * @param message Message text to display to the user.
   * @param intent Intent to use in the notification. The intent will be set as PendingIntent.
   * @param shouldVibrate True to make the notification vibrate or false not to.
   * @param soundUri Sound to play for this notification or null to set no sound.
   * @param shouldDismissOnClick True to automatically dismiss upon click or false for it to stay until manually
   *        cleared.
   */
  public void postLocalNotification(Context context, int id, int icon, CharSequence title, CharSequence message,
      Intent intent, boolean shouldVibrate, Uri soundUri, boolean shouldDismissOnClick);

  /**
   * Posts associated local notification with a large icon. Use {@link #postLocalNotification(Context, int, int,
   * CharSequence, CharSequence, Intent, boolean, Uri, boolean)} to have a notification with no large icon.
   * 
   * @param id ID to uniquely identify this notification.
   * @param icon Resource ID of an image used as the small icon or 0 for no icon.
   * @param largeIcon Bitmap of a large icon image to show next to the notification title.
   * @param title Title text to set to the notification.
   * @param message Message text to display to the user.
   * @param shouldVibrate True to make the notification vibrate or false not to.
   * @param soundUri Sound to play for this notification or null to set no sound.
   * @param shouldDismissOnClick True to automatically dismiss upon click or false for it to stay until manually
   *        cleared.
   * @param intent Intent to set the on notification click event to.
   */
  public void postLocalNotification(Context context, int id, int icon, Bitmap largeIcon, CharSequence title,
      CharSequence message, Intent intent, boolean shouldVibrate, Uri soundUri, boolean shouldDismissOnClick);

  /**
   * Posts associated local notification.
   * 
   * @param id ID to uniquely identify this notification.
   * @param notification Notification element to post.
   */
  public void postLocalNotification(Context context, int id, Notification notification);

  /**
   * Clears all local notifications posted by <code>NotificationManager</code>.
   */
  public void clearLocalNotifications(Context context);

  /**
   * Clears a local notification posted by <code>NotificationManager</code> based on its ID.
   * 
   * @param id ID of the notification to clear.
   */
  public void clearLocalNotification(Context context, int id);
}
