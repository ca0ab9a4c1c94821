package com.meldelix.toybox.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldelix.toybox.R;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Image loader/cache dedicated to Facebook images.
 */

public class FacebookImageHandler {
    private static final String LOG_TAG = FacebookImageHandler.class.getSimpleName();

    public static final int IMG_CACHE_SIZE = 25;
    private static final String FB_IMAGE_LOC = "FBImages";
    public static final int MAX_REQUESTS_OUTSTANDING = 10;
    public static final int MAX_REQUESTS_QUEUED = 10;
    private Bitmap mDefaultFacebookImage;
    private BlockingQueue<Runnable> mWorkQueue;
    private ThreadPoolExecutor mThreadPoolExecutor;
    private BitmapCache mImageCache;

    /**
     * The executor, its queue and the cache are created once per handler; clearCache empties them
     * but never recreates them.
     */
    public FacebookImageHandler() {
        // The default blank Facebook tile is decoded lazily.
        mDefaultFacebookImage = null;

        // Thread pool with at most MAX_REQUESTS_OUTSTANDING runnables and a queue of
        // MAX_REQUESTS_QUEUED runnables; further requests are dropped.
        mWorkQueue = new ArrayBlockingQueue<Runnable>(MAX_REQUESTS_QUEUED);
        // Core size 0 means threads start only when the queue cannot take a task. So up to 10
        // tasks wait before a second thread starts, and beyond 10 running plus 10 queued, tasks go
        // to the rejection handler and are dropped.
        mThreadPoolExecutor = new ThreadPoolExecutor(0, MAX_REQUESTS_OUTSTANDING, 60, TimeUnit.SECONDS,
                mWorkQueue, new FacebookRejectedExecutionHandler());
        mImageCache = new BitmapCache(IMG_CACHE_SIZE);
    }


    public Bitmap fetchFriendImage(Context context, long fbId,
                                   boolean refreshImage, boolean avoidConnectivityIssue,
                                   FacebookFriendImageListener cb,
                                   FacebookUser currentUser) {
        return fetchFriendImage(context, fbId, refreshImage, avoidConnectivityIssue, cb,
                currentUser, false);
    }


    /**
     * Returns the cached image, or else null or the default tile. A download, when started,
     * delivers its result only through cb.
     */
    public Bitmap fetchFriendImage(Context context, long fbId,
                                   boolean refreshImage, boolean avoidConnectivityIssue,
                                   FacebookFriendImageListener cb,
                                   FacebookUser currentUser, boolean noDefault) {

        if (refreshImage) {
            // If you want to refresh the image, remove the entry from the cache.
            deleteFBImageFromCache(fbId);
        }

        // Always use the image from cache and call the cb as required.
        Bitmap image = getFBImage(context, fbId);

        // If the image does not exist, use the default or request from Internet as needed.
        if (image == null) {
            // Attempt a download, if allowed. Run on a separate thread.
            if (avoidConnectivityIssue == false && currentUser != null) {
                FacebookFriend friend = currentUser.getFacebookFriendById(fbId);
                // Downloads only for a known friend or the user themselves. Any other ID gets the
                // default tile straight away, with no callback.
                if (friend != null || fbId == currentUser.getId()){
                    FacebookFetchImageCommand photoTask = new FacebookFetchImageCommand(context, fbId, cb);
                    mThreadPoolExecutor.execute(photoTask);
                } else {
                    return noDefault ? null : getDefaultFacebookImage(context);
                }
            }

            // Reached too when a download was queued, so the caller shows the default tile until
            // cb fires.
            image = noDefault ? null : getDefaultFacebookImage(context);
        }

        // Return the image.
        return image;
    }

    /**
     * Clears the image cache and all pending downloads.
     *
     * @param context Unused.
     * @param updateIfNecessary If true, the whole cache is cleared; otherwise only purged entries.
     */
    public void clearCache(final Context context, final boolean updateIfNecessary) {
        // Clear the image cache.
        if (updateIfNecessary) {
            mImageCache.clear();
        } else {
            mImageCache.clearPurged();
        }

        // Prevent any download queue from loading.
        mThreadPoolExecutor.getQueue().clear();
    }

    /**
     * Synchronous network call; it blocks the calling thread for up to the 30 s connect timeout
     * plus the read time. It never calls a listener.
     */
    public void saveUserFacebookImage(final Context context, final long fbId) {
        Bitmap image = getFBImage(context, fbId);

        if (image == null) {
            // Build the Graph API profile picture URL.
            final String sFacebookURL = String.format("%s/%d/%s?%s", FacebookConstants.FB_URL, fbId,
                    FacebookConstants.FB_URL_TYPE, FacebookConstants.FB_USER_IMAGE_SIZE);

            HttpClient oClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(oClient.getParams(), 30 * 1000); // 30 second timeout to Facebook Graph API
            HttpGet oGet = new HttpGet(sFacebookURL);

            // Execute the Facebook Graph API profile image request.
            boolean isException = false;
            try {
                InputStream oStream = oClient.execute(oGet).getEntity().getContent();
                image = BitmapFactory.decodeStream(oStream);

                // decodeStream gives null for data that is not an image; this counts as a failure
                // like an exception.
                if (image == null) {
                    isException = true;
                } else {
                    saveFBImageToCache(image, fbId);
                }
            } catch (ClientProtocolException e) {
                isException = true;
            } catch (IOException e) {
                isException = true;
            } catch (Exception e) {
                isException = true;
            } finally {
                if (isException) {
                    deleteFBImageFromCache(fbId);
                }
            }
        }
    }

    private Bitmap getFBImage(Context context, long fbId) {
        Bitmap ret = mImageCache.get(fbId);
        return ret;
    }

    private void saveFBImageToCache(Bitmap image, long fbId) {
        mImageCache.put(fbId, image);
    }

    private void deleteFBImageFromCache(long fbId) {
        mImageCache.remove(fbId);
    }

    /**
     * synchronized so concurrent callers decode the default resource only once.
     */
    private synchronized Bitmap getDefaultFacebookImage(final Context context) {
        if (mDefaultFacebookImage == null) {
            mDefaultFacebookImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.tbox_facebook_blank);
        }
        return mDefaultFacebookImage;
    }

    /**
     * A runnable designed to retrieve the Facebook profile image and call the listener appropriately.
     */
    private class FacebookFetchImageCommand implements Runnable {
        /** Convenience holder for callback and other information. */
        private final Context mContext;
        private final long mFbId;
        private final FacebookFriendImageListener mListener;

        /**
         * Initializes the runnable task.
         *
         * @param context Context passed on to the image cache lookup.
         * @param fbId Facebook ID (e.g. fb_id) of the player.
         * @param cb The listener to notify when the work is complete.
         */
        public FacebookFetchImageCommand(final Context context, long fbId, final FacebookFriendImageListener cb) {
            mContext = context;
            mFbId = fbId;
            mListener = cb;
        }

        /**
         * Gets the image from cache or downloads it from Facebook.
         */
        public void run() {
            // First, attempt to get the image from the memory cache.
            Bitmap image = getFBImage(mContext, mFbId);
            // A recycled bitmap cannot be drawn; dropping it forces a fresh download.
            if (image != null && image.isRecycled()) {
                // Sanity. Need to redownload if this happens.
                image = null;
                deleteFBImageFromCache(mFbId);
            }
            if (image != null) {
                // Just feed the image back to the caller and move on.
                mListener.onDownloadImage(mFbId, image);
            } else {
                // Build the Graph API profile picture URL.
                final String sFacebookURL = String.format("%s/%d/%s?%s", FacebookConstants.FB_URL, mFbId,
                            FacebookConstants.FB_URL_TYPE, FacebookConstants.FB_USER_IMAGE_SIZE);

                HttpClient oClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(oClient.getParams(), 30 * 1000); // 30 second timeout to Facebook Graph API
                HttpGet oGet = new HttpGet(sFacebookURL);

                // Execute the Facebook Graph API profile image request. Call the listener appropriately.
                boolean isException = false;
                try {
                    // The stream is never closed here.
                    InputStream oStream = oClient.execute(oGet).getEntity().getContent();
                    image = BitmapFactory.decodeStream(oStream);

                    if (image == null) {
                        isException = true;
                    } else {
                        saveFBImageToCache(image, mFbId);
                        mListener.onDownloadImage(mFbId, image);
                    }
                } catch (ClientProtocolException e) {
                    isException = true;
                } catch (IOException e) {
                    isException = true;
                } catch (Exception e) {
                    isException = true;
                } finally {
                    // Every failure path, including a null decode, reaches onDownloadImageError
                    // exactly once. Success calls onDownloadImage instead.
                    if (isException) {
                        deleteFBImageFromCache(mFbId);
                        mListener.onDownloadImageError(mFbId);
                    }
                }
            }
        }
    }

    /**
     * Drops overflow without calling any listener, so callers of dropped requests never hear back.
     */
    private static class FacebookRejectedExecutionHandler implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Silently drop the request when the pool and its queue are full.
        }
    }
}
