/*
 * Wraps a MoPubView inside this frame and sizes it to 300×250 dp for interstitials or 320×53 dp
 * for banners. It forwards the view's load-start, success and failure events to the AdListener,
 * showing the view on success and hiding it on failure. MoPub custom events named for a Greystripe
 * banner or medium rectangle create the matching Greystripe view once and refresh it on each
 * event. Each such view reports fetch, failure and clickthrough back to the MoPubView. The
 * targeting keyword is built once, at construction, from an attribution ID read through a content
 * provider. requestAd starts a load, and interstitial mode turns off auto-refresh and makes
 * shouldRequestAd return false.
 */
package com.meldelix.toybox.ads.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMediumRectangleAdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.mopub.mobileads.CustomEventListener;
import com.mopub.mobileads.MoPubView;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.mopub.MoPubAdConfig;

public class MoPubAdView extends AdView {

    private static final String LOG_TAG = MoPubAdView.class.getSimpleName();

    private static final String FACEBOOK_ATTRIBUTION_ID_PREFIX = "FBATTRID:";
    private static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
    private static final Uri FACEBOOK_ATTRIBUTION_ID_URL =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private final MoPubAdConfig mAdConfig;
    private final MoPubView mAdView;
    private final boolean mInterstitial;
    private final boolean mShouldPrecache;
    /**
     * Created on the first Greystripe banner event and kept afterwards, so its listener is
     * attached only once however many events arrive.
     */
    private GSMobileBannerAdView mGSBanner;
    /**
     * Same lifecycle as mGSBanner, but for the medium-rectangle event.
     */
    private GSMediumRectangleAdView mGSMediumRect;

    /**
     * Matches the event string exactly, and any other event name is ignored. In both branches,
     * success, failure and clickthrough from the Greystripe view are passed back to mAdView
     * through the custom-event calls.
     */
    private final CustomEventListener mCustomEventListener = new CustomEventListener() {
        @Override
        public void onCustomEventReceived(final MoPubView mpv, final String event) {

            // Greystripe banner requested through a MoPub custom event
            if ("startGreystripeBannerCustomEvent".equals(event)) {
                if (mGSBanner == null) {
                    mGSBanner = new GSMobileBannerAdView(getContext(),
                            mAdConfig.getGreystripeId());
                    mGSBanner.addListener(new GSAdListener() {
                        @Override
                        public void onAdCollapse(GSAd arg0) {
                        }

                        @Override
                        public void onAdDismissal(GSAd arg0) {
                        }

                        @Override
                        public void onAdExpansion(GSAd arg0) {
                        }

                        @Override
                        public void onAdClickthrough(GSAd arg0) {
                            mAdView.customEventActionWillBegin();
                        }

                        @Override
                        public void onFailedToFetchAd(GSAd arg0, GSAdErrorCode arg1) {
                            mAdView.customEventDidFailToLoadAd();
                        }

                        @Override
                        public void onFetchedAd(GSAd arg0) {

                            // The Greystripe view becomes the ad content before the load is
                            // reported, so the content is already in place when MoPub is told the
                            // load succeeded.
                            mAdView.setAdContentView(mGSBanner);

                            mAdView.customEventDidLoadAd();
                        }
                    });
                }

                // Runs on every matching event, including repeats that reuse the existing view and
                // listener.
                mGSBanner.refresh();
            }

            // Greystripe medium rectangle requested through a MoPub custom event
            else if ("startGreystripeMediumRectCustomEvent".equals(event)) {
                if (mGSMediumRect == null) {
                    mGSMediumRect = new GSMediumRectangleAdView(getContext(),
                            mAdConfig.getGreystripeId());
                    mGSMediumRect.addListener(new GSAdListener() {
                        @Override
                        public void onAdCollapse(GSAd arg0) {
                        }

                        @Override
                        public void onAdDismissal(GSAd arg0) {
                        }

                        @Override
                        public void onAdExpansion(GSAd arg0) {
                        }

                        @Override
                        public void onAdClickthrough(GSAd arg0) {
                            mAdView.customEventActionWillBegin();
                        }

                        @Override
                        public void onFailedToFetchAd(GSAd arg0, GSAdErrorCode arg1) {
                            mAdView.customEventDidFailToLoadAd();
                        }

                        @Override
                        public void onFetchedAd(GSAd arg0) {

                            mAdView.setAdContentView(mGSMediumRect);

                            mAdView.customEventDidLoadAd();
                        }
                    });
                }

                mGSMediumRect.refresh();
            }
        }
    };

    public MoPubAdView(Context context, MoPubAdConfig adConfig, AdListener adListener, final boolean interstitial, final boolean shouldPrecache) {
        super(context, adConfig, adListener);

        mInterstitial = interstitial;
        mShouldPrecache = shouldPrecache;
        mAdConfig = adConfig;
        mAdView = new MoPubView(context);
        mAdView.setAdUnitId(adConfig.getAdUnitId());
        // May be null when no attribution ID is found, in which case the view gets null keywords.
        mAdView.setKeywords(getFacebookAttributionKeyword());
        mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
            @Override
            public void OnAdWillLoad(MoPubView mpv, String url) {
                if (getAdListener() != null) {
                    // All three forwarding callbacks pass null to the listener rather than an ad
                    // object, and skip the call when no listener is set.
                    getAdListener().onLoadStarted(null);
                }
            }
        });
        mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
            @Override
            public void OnAdLoaded(MoPubView mpv) {
                if (getAdListener() != null) {
                    getAdListener().onLoad(null);
                }
                // A failed load sets the view to GONE, so a later success must make it visible
                // again.
                mAdView.setVisibility(VISIBLE);
            }
        });
        mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
            @Override
            public void OnAdFailed(MoPubView mpv) {
                if (getAdListener() != null) {
                    getAdListener().onLoadFailed(null);
                }
                mAdView.setVisibility(GONE);
            }
        });
        mAdView.setCustomEventListener(mCustomEventListener);

        // Size and center the ad view
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, interstitial ? 300 : 320,
                context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, interstitial ? 250 : 53,
                context.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        mAdView.setLayoutParams(layoutParams);

        // Add to view
        this.addView(mAdView);

        // Interstitials are not refreshed automatically
        if (interstitial) {
            // With auto-refresh off, an interstitial loads only when requestAd is called.
            mAdView.setAutorefreshEnabled(false);
        }
    }

    @Override
    public void requestAd() {
        if (mAdView != null) {
            mAdView.loadAd();
        }
    }

    @Override
    public void onHideActivity() {
    }

    @Override
    public void onShowActivity() {
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * This value, canDisplayAd and canDisplayUncachedAd are constants that never depend on whether
     * a load has happened.
     */
    @Override
    public boolean hasAdCached() {
        return false;
    }

    @Override
    public boolean canDisplayAd() {
        return true;
    }

    @Override
    public boolean canDisplayUncachedAd() {
        return false;
    }

    public MoPubView getMoPubView() {
        return mAdView;
    }

    @Override
    public boolean shouldRequestAd() {
        return !mInterstitial;
    }

    public boolean shouldPrecache() {
        return mShouldPrecache;
    }

    /**
     * Queries the content provider for the aid column and reads only the first row. It returns
     * null when the query gives no cursor or the cursor is empty, and closes the cursor in both
     * the found and empty cases.
     */
    private String getFacebookAttributionId() {
        String attributionId = null;

        String[] projection = new String[]{FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
        Cursor c = getContext().getContentResolver().query(FACEBOOK_ATTRIBUTION_ID_URL, projection, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                attributionId = c.getString(c.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
            }
            c.close();
        }

        return attributionId;
    }

    /**
     * A non-empty ID gets the prefix, so ID "123" becomes "FBATTRID:123". A null or empty ID gives
     * null.
     */
    private String getFacebookAttributionKeyword() {
        String attributionKeyword = null;
        String attributionId = getFacebookAttributionId();
        if (attributionId != null && attributionId.length() > 0) {
            attributionKeyword = FACEBOOK_ATTRIBUTION_ID_PREFIX + attributionId;
        }

        return attributionKeyword;
    }
}
