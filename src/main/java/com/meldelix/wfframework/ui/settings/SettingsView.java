/*
 * Builds a settings menu inside a RelativeLayout. It inflates R.layout.settings and keeps a
 * SettingsAdapter. On refreshUI it asks the adapter for one row per position and appends each row
 * to the settings_menu LinearLayout. The data source goes to both this view and the adapter.
 * Clicks go back out through the delegate: a row whose index matches the adapter's store, options,
 * account or help position gets a listener that forwards to the matching delegate method. Call
 * setDataSource before applyConfiguration or createSectionHeader, because both read the
 * configuration through the data source.
 */
package com.meldelix.wfframework.ui.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.general.SectionHeader;

/**
 * Default implementation of base settings view. Uses SettingsAdapter, and exposes OnClickListener callbacks for subviews.
 */
public class SettingsView extends RelativeLayout {
    /**
     * Supplies the flags and the configuration. setDataSource passes the same object to the
     * adapter, and getConfiguration is read when the section header is built.
     */
    public interface SettingsViewDataSource {
        boolean isStoreEnabled();
        boolean isOptionsEnabled();
        boolean isUserAccountSettingsEnabled();
        boolean isHelpEnabled();
        SettingsFragment.SettingsConfiguration getConfiguration();
    }

    /**
     * Receives the taps forwarded by the row listeners. Each callback gets this view, so one
     * delegate can serve several views.
     */
    public interface SettingsViewDelegate {
        void onStoreClick(SettingsView view);
        void onOptionsClick(SettingsView view);
        void onUserAccountSettingsClick(SettingsView view);
        void onHelpClick(SettingsView view);
    }

    private SettingsViewDataSource mDataSource;
    private SettingsViewDelegate mDelegate;
    /**
     * Created once in initialize, so it exists from construction onward and setDataSource can
     * forward to it at any time.
     */
    private SettingsAdapter mAdapter;

    public SettingsView(Context context) {
        super(context);
        initialize();
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Every constructor ends here, so the layout is inflated and the adapter exists before any
     * setter runs. A subclass that overrides this should keep both steps, since refreshUI and
     * createSectionHeader look up views from this layout.
     */
    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.settings, this);
        mAdapter = new SettingsAdapter(getContext());
    }

    void applyConfiguration() {
        createSectionHeader();
    }

    /**
     * Styles the header found in R.layout.settings. The typeface is loaded from the app's assets
     * only when the configuration names one; otherwise the header keeps its default font.
     */
    public void createSectionHeader() {
        // Setup the section header.
        SectionHeader sectionHeader = (SectionHeader) findViewById(R.id.section_header);
        sectionHeader.setType(SectionHeader.SectionHeaderType.FullTabBlue);
        sectionHeader.setText(getContext().getString(R.string.txt_settings_title));
        String headerTypefaceName = getDataSource().getConfiguration().headerTypefaceName;
        if (headerTypefaceName != null) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), headerTypefaceName);
            sectionHeader.setFont(tf);
        }
    }

    /**
     * The four listeners are fields, so every row built for the same position shares one instance.
     * Each one checks the delegate at tap time, so a delegate set or cleared after refreshUI still
     * takes effect, and a null delegate makes the tap do nothing.
     */
    private final OnClickListener mOnClickCoinStoreListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDelegate != null) {
                mDelegate.onStoreClick(SettingsView.this);
            }
        }
    };

    private final OnClickListener mOnClickOptionsListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDelegate != null) {
                mDelegate.onOptionsClick(SettingsView.this);
            }
        }
    };

    private final OnClickListener mOnClickAccountListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDelegate != null){
                mDelegate.onUserAccountSettingsClick(SettingsView.this);
            }
        }
    };

    private final OnClickListener mOnClickHelpListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDelegate != null){
                mDelegate.onHelpClick(SettingsView.this);
            }
        }
    };

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------
    public void setDelegate(SettingsViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Also hands the source to the adapter so both read the same flags. Call this before refreshUI
     * so the adapter's count and positions reflect it.
     */
    public void setDataSource(SettingsViewDataSource dataSource) {
        mDataSource = dataSource;
        mAdapter.setDataSource(dataSource);
    }

    public SettingsViewDataSource getDataSource() {
        return mDataSource;
    }

    public SettingsViewDelegate getDelegate() {
        return mDelegate;
    }

    public SettingsAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Nothing is removed from settings_menu first, so each call appends a full set of rows.
     * Example: with 3 rows, store at 0 and help at 2, row 0 gets the store listener, row 2 gets
     * the help listener and row 1 gets none.
     */
    public void refreshUI() {
        LinearLayout contentView = (LinearLayout)findViewById(R.id.settings_menu);
        for(int i = 0; i < mAdapter.getCount(); i++)
        {
            // Null convertView and parent ask the adapter for a view without a recycled one or a
            // parent. A null row is skipped and never added. The else-if chain takes the first
            // position that matches, so if two positions coincide only the earlier listener is
            // set.
            View rowView = mAdapter.getView(i, null, null);
            if (rowView != null) {
                // Set an explicit on-click listener for each view type in the event that they
                // aren't already clickable
                if (i == mAdapter.getStorePosition()) {
                    rowView.setOnClickListener(mOnClickCoinStoreListener);
                } else if (i == mAdapter.getOptionsPosition()) {
                    rowView.setOnClickListener(mOnClickOptionsListener);
                } else if (i == mAdapter.getUserAccountSettingsPosition()) {
                    rowView.setOnClickListener(mOnClickAccountListener);
                } else if (i == mAdapter.getHelpPosition()) {
                    rowView.setOnClickListener(mOnClickHelpListener);
                }

                contentView.addView(rowView);
            }
        }
    }
}
