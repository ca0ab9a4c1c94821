/*
 * Survey variant of the generic web fragment, with its own layout and a close button; it hides the
 * header's right button and activity indicator. It sends a timestamped nps_survey flow count for a
 * view, a close or a completion. The first page load counts as a view; any later load counts as
 * completion and closes the fragment through its listener, as the close button does.
 */
package com.meldelix.wfframework.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.meldelix.toybox.analytics.AnalyticsZTrackBuilder;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.general.Header;

public class NPSWebViewFragment extends GenericWebViewFragment {
    /**
     * False until the first load finishes; after that, every further load is treated as the survey
     * being submitted.
     */
    private boolean mFirstPageLoaded = false;

    @Override
    protected int getLayoutIdentifier() {
        return R.layout.wffwk_nps_web_view;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Header header = (Header)rootView.findViewById(R.id.header);
        header.setRightBarButtonVisible(false);
        header.setActivityIndicatorVisible(false);

        ImageButton buttonClose = (ImageButton) rootView.findViewById(R.id.btn_nps_web_view_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                new AnalyticsZTrackBuilder(AnalyticsZTrackBuilder.ZTrackEvent.Count)
                    .setCounter("flows")
                    .setKingdom("nps_survey")
                    .setPhylum("close")
                    .setIncludeTimestamp(true)
                    .submit();

                // The listener may be absent, so the close is still logged even when nothing is
                // told to close.
                if (NPSWebViewFragment.this.getFragmentListener() != null) {
                    NPSWebViewFragment.this.getFragmentListener().onClose(NPSWebViewFragment.this);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onLoadComplete(final long elapsedTimeMillis) {
        AnalyticsZTrackBuilder buider = new AnalyticsZTrackBuilder(AnalyticsZTrackBuilder.ZTrackEvent.Count)
            .setCounter("flows")
            .setKingdom("nps_survey")
            .setIncludeTimestamp(true);

        if (mFirstPageLoaded) {
            buider.setPhylum("complete");

            if (getFragmentListener() != null) {
                getFragmentListener().onClose(this);
            }
        } else {
            mFirstPageLoaded = true;
            buider.setPhylum("view");
        }

        buider.submit();

    }
}
