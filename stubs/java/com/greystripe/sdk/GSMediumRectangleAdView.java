/*
 * Stand-in for the Greystripe ad SDK: a plain, empty view. refresh reports a fetched (blank) ad to the
 * listeners when an app id is set and a failure when none is, on the main thread. No ad server is
 * reached. Written from the project's callers only.
 */
package com.greystripe.sdk;

import android.content.Context;

public class GSMediumRectangleAdView extends GSAdView {

    public GSMediumRectangleAdView(Context context, String appId) {
        super(context, appId);
    }
}
