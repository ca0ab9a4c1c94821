/*
 * Layout that shows an effective-date banner, the terms page in a WebView and an OK button, with a
 * progress bar in place of the page and button until loading ends. It gets the EULA date from a
 * data source and reports OK clicks and page errors to a delegate, both set from outside.
 * refreshUI must be called after the data source is set; it fills the banner and starts the load.
 * The WebView client then swaps the progress bar for the content when the page finishes or fails.
 */
package com.meldelix.wfframework.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TermsOfServiceView extends RelativeLayout {
    private static final String LOG_TAG = TermsOfServiceView.class.getSimpleName();

    public static interface TermsOfServiceViewDataSource {
        Date getCurrentEulaDate();
    }


    public static interface TermsOfServiceViewDelegate {
        void onLoadingError(final TermsOfServiceView view);
        void onOkClick(final TermsOfServiceView view);
    }

    // instance variables
    private TextView mBanner;
    private WebView mTOSWebView;
    private Button mOk;
    private ProgressBar mProgressBar;

    private TermsOfServiceViewDataSource mDataSource;
    private TermsOfServiceViewDelegate mDelegate;

    public TermsOfServiceView(Context context) {
        super(context);
        initialize();
    }

    public TermsOfServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TermsOfServiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }


    /**
     * Shared by all three constructors; the view starts in the loading state, so the page and OK
     * button stay hidden until the WebView client reports an end.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.terms_of_service, this);

        mBanner = (TextView) findViewById(R.id.text_banner);

        mTOSWebView = (WebView)findViewById(R.id.web_view);
        mTOSWebView.setBackgroundColor(Color.WHITE);
        mTOSWebView.setWebViewClient(mActivityClient);

        mOk = (Button) findViewById(R.id.button_ok);
        mOk.setOnClickListener(mOkOnClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        showLoadingIndicator();
    }

    public TermsOfServiceViewDataSource getDataSource() {
        return mDataSource;
    }


    public TermsOfServiceViewDelegate getDelegate() {
        return mDelegate;
    }

    public void setDataSource(TermsOfServiceViewDataSource dataSource) {
        this.mDataSource = dataSource;
    }


    public void setDelegate(TermsOfServiceViewDelegate delegate) {
        this.mDelegate = delegate;
    }


    /**
     * Set in a field initializer, which runs before any constructor body, so it is non-null when
     * initialize hands it to the WebView; the same holds for the OK listener below.
     */
    private final WebViewClient mActivityClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hideLoadingIndicator();
            if (mDelegate != null) {
                mDelegate.onLoadingError(TermsOfServiceView.this);
            }
        }
    };


    private void hideLoadingIndicator() {
        mProgressBar.setVisibility(View.GONE);
        mTOSWebView.setVisibility(View.VISIBLE);
        mOk.setVisibility(View.VISIBLE);
    }

    private void showLoadingIndicator() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTOSWebView.setVisibility(View.GONE);
        mOk.setVisibility(View.GONE);
    }
    
    public void refreshUI() {
        // Throws NullPointerException if no data source was set.
        Date eulaDate = mDataSource.getCurrentEulaDate();

        // A null date still fills the effective-date string, with an empty value where the date
        // would go.
        if (eulaDate != null) {
            // The pattern gives the full month name, a two-digit day and the year, formatted in
            // the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            mBanner.setText( getContext().getString(R.string.txt_effective_date, dateFormat.format(eulaDate)) );
        } else {
            mBanner.setText( getContext().getString(R.string.txt_effective_date, "") );
        }

        String url = WFApplication.getApplication().getJumpUrl(WFApplication.getTosUrl(getContext()));
        mTOSWebView.loadUrl(url);
    }

    // inner classes
    private final OnClickListener mOkOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null) {
                mDelegate.onOkClick(TermsOfServiceView.this);
            }
        }
    };
}
