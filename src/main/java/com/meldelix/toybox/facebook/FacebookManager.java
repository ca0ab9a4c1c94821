/*
 * Declares the operations a Facebook integration offers: setup, session persistence, login and
 * logout, access token refresh, the current user's data, profile images, app requests and wall or
 * feed posts. The section comments group the methods by these concerns. Several methods come as
 * overload pairs, where the shorter form leaves out one trailing option or text argument. The
 * image methods take the same flags as FacebookImageHandler.fetchFriendImage but no FacebookUser.
 */
package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.android.Facebook;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;

/**
 * Convenience class for Facebook API integration.
 */
public interface FacebookManager {

    /** Request code used for the activity started by Facebook SSO. */
    static final int FACEBOOK_SSO_ACTIVITY_CODE = 32665;

    // Initialization.
    void init(final Context context, final String applicationId);
    /**
     * Takes the same pair of arguments as FacebookImageHandler.clearCache. There, true clears the
     * whole image cache and false clears only purged entries.
     */
    void resetImageHandler(final Context context, final boolean updateIfNecessary);

    // Session Management.
    void clearSession(Context inContext);
    boolean isSessionValid();
    boolean hasCachedAccessToken();

    // Authorization.
    void login(final Activity activity, final FacebookLoginListener loginListener, final String scope);
    void logout(final Context context, final SimpleFacebookListener onLogoutListener);
    /**
     * Receives an activity result's request code, result code and data. FACEBOOK_SSO_ACTIVITY_CODE
     * is the request code used for the activity started by Facebook SSO.
     */
    void authorizeCallback(final int requestCode, final int resultCode, final Intent data);

    // Access token expiration and refresh.
    boolean extendAccessTokenIfNecessary(final Activity activity, final Facebook.ServiceListener callback, boolean force);
    boolean isRefreshing(final Context context);
    long getAccessExpires();
    String getAccessToken();

    // Utilities.
    boolean saveSession(final Context inContext);
    boolean restoreSession(final Context inContext);
    boolean forceDialogBasedAuth();
    void setForceDialogBasedAuth(boolean forceDialogBasedAuth);
    void verifyFacebookAuthentication(final Context context);

    // Me dialog data.
    FacebookUser getCurrentFacebookUser();
    void refreshCurrentUserInfo(final Context context, final SimpleFacebookListener cb);
    /**
     * Same as the two-argument form, plus a forceFullRefresh flag.
     */
    void refreshCurrentUserInfo(final Context context, final SimpleFacebookListener cb,
                                      final boolean forceFullRefresh);

    // Images.
    Bitmap getFBImage(final Context context, final long fbId, final boolean updateIfNecessary,
                      final boolean avoidConnectivityIssue, final FacebookFriendImageListener cb);
    /**
     * In FacebookImageHandler.fetchFriendImage, the last flag with the same name makes the method
     * return null instead of the blank default image when nothing is cached.
     */
    Bitmap getFBImage(final Context context, final long fbId, final boolean updateIfNecessary,
                      final boolean avoidConnectivityIssue, final FacebookFriendImageListener cb,
                      final boolean noDefault);

    // App notifications.
    void clearGameNotifications(final long fbId);
    void makeAppRequest(final Activity activity, final long fbId, final String requestMessage,
                        final String requestData, final SimpleFacebookListener listener);

    // Feed Dialogs
    void postToFriendsWallDialog( final Activity activity, long fbId );
    void postToFriendsWallDialog(final Activity activity, final long fbId, final String dialogTitle );

    /**
     * The second overload adds a caption and a description ahead of the message.
     */
    void postFeedMessageToFriendsWall(final Activity activity, 
									final long fbId, 
									 final String dialogMessage);
    void postFeedMessageToFriendsWall(final Activity activity, 
									final long fbId, 
   		                 final String caption, 
									final String description, 
									final String dialogMessage);

    void postFeedMessageToWall(final Activity activity, 
											final String caption );

    void postToWallDialog( final Activity activity);
	

    // Wall posts.
    void postToWallDialog(final Activity activity, final String dialogSubject);

    /**
     * Unlike the dialog-based posting methods, this one takes no Activity, only the friend's ID
     * and the message text.
     */
    void postMessageToFriendsWall( final long fbId, final String message );
}
