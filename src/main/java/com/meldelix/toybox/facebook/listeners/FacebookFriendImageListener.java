/*
 * Callbacks for a friend's downloaded picture, or its failure, keyed by Facebook id.
 */
package com.meldelix.toybox.facebook.listeners;

import android.graphics.Bitmap;

public interface FacebookFriendImageListener {
    void onDownloadImage(long pFacebookId, Bitmap pBitmap);
    void onDownloadImageError(long pFacebookId);
}
