/*
 * Inflates the currency bar layout into this RelativeLayout and keeps references to its two meter
 * images, its text view and its five buttons. Every constructor runs initialize, so all fields are
 * set once construction returns. The meter images and the text are public so callers can update
 * them directly. The buttons stay private and are reached only through the five listener setters.
 */
package com.meldelix.wfframework.ui.currency;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

/**
 *  A class to define the view that indicates the current currency meter level and exposes
 *  buttons to handle the current events.
 *
 */

public class CurrencyView extends RelativeLayout {

    /**
     * Looked up in initialize and never changed afterwards by this class; callers set the meter
     * level through these views.
     */
    public ImageView mEmptyMeter;
    public ImageView mFillMeter;

    private ImageButton mNewsButton;
    private ImageButton mSettingsButton;
    private ImageButton mShopButton;
    private ImageButton mHelpButton;
    private ImageButton mIAPButton;

    public TextView mCurrencyText;

    public CurrencyView(Context context) {
        super(context);
        initialize(context);
    }

    public CurrencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CurrencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflating with this view as the root attaches the layout's children to it. That is why the
     * findViewById calls that follow, run on this view, can find them.
     */
    private void initialize(Context context) {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.currency_bar, this);

        this.mEmptyMeter = (ImageView) findViewById(R.id.currency_bar_empty_meter);
        this.mFillMeter = (ImageView) findViewById(R.id.currency_bar_fill_meter);
        this.mNewsButton = (ImageButton) findViewById(R.id.currency_bar_news_button);
        this.mSettingsButton = (ImageButton) findViewById(R.id.currency_bar_settings_button);
        this.mShopButton = (ImageButton) findViewById(R.id.currency_bar_shop_button);
        this.mHelpButton = (ImageButton) findViewById(R.id.currency_bar_help_button);
        // mIAPButton is the view with the currency_bar_plus id, unlike the other buttons, whose
        // ids follow their field names.
        this.mIAPButton = (ImageButton) findViewById(R.id.currency_bar_plus);
        this.mCurrencyText = (TextView) findViewById(R.id.currency_bar_text);
    }

    /**
     * Each setter replaces the one click listener of one button, so a second call drops the
     * listener set before.
     */
    public void setNewsBarButtonClickListener(View.OnClickListener listener) {
        mNewsButton.setOnClickListener(listener);
    }
    public void setSettingsBarButtonClickListener(View.OnClickListener listener) {
        mSettingsButton.setOnClickListener(listener);
    }
    public void setShopBarButtonClickListener(View.OnClickListener listener) {
        mShopButton.setOnClickListener(listener);
    }
    public void setHelpBarButtonClickListener(View.OnClickListener listener) {
        mHelpButton.setOnClickListener(listener);
    }
    public void setIAPBarButtonClickListener(View.OnClickListener listener) {
        mIAPButton.setOnClickListener(listener);
    }
}
