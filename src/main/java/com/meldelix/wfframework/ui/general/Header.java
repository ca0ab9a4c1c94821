/*
 * Header bar inflated from a layout, holding a title label, a progress indicator, a right-hand
 * image button and a logo. Each setter forwards to one child view. The visibility setters use GONE
 * rather than INVISIBLE, so hidden children take no layout space.
 */
package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

public class Header extends RelativeLayout {

    private TextView mTitleTextView;
    private ProgressBar mActivityIndicator;
    private ImageButton mRightBarButton;
    private ImageView mLogoImageView;

    public Header(Context context) {
        super(context);
        initialize(context);
    }

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public Header(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.header, this);
        // The header takes its drawable state, such as pressed, from its parent rather than from
        // its own touches.
        setDuplicateParentStateEnabled(true);

        // The children are found once here, and the setters use them without null checks, so the
        // header layout must supply each of these ids.
        mActivityIndicator = (ProgressBar) findViewById(R.id.header_progress_bar);
        mRightBarButton = (ImageButton) findViewById(R.id.header_button_right);
        mLogoImageView = (ImageView) findViewById(R.id.header_logo);
        mTitleTextView = (TextView) findViewById(R.id.header_title);
    }


    public void setRightBarButtonVisible(boolean visible) {
        mRightBarButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void setActivityIndicatorVisible(boolean visible) {
        mActivityIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * The listener stays set across visibility changes; while the button is GONE it gets no
     * clicks.
     */
    public void setOnRightBarButtonClickListener(View.OnClickListener listener) {
        mRightBarButton.setOnClickListener(listener);
    }

    public void setLogoVisible(boolean visible) {
        mLogoImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the visibility of the title label
     * @param visible Flag for whether the title label will be visible
     */
    public void setTitleTextViewVisible(boolean visible) {
        mTitleTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Text and typeface apply even while the title is hidden and appear once it is made visible.
     */
    public void setTitleTextViewText(CharSequence text) {
        mTitleTextView.setText(text);
    }

    public void setTitleTextViewTypeface(Typeface typeface) {
        mTitleTextView.setTypeface(typeface);
    }

}
