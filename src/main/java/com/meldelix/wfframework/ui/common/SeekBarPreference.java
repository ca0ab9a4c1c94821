package com.meldelix.wfframework.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.meldelix.wfframework.R;

/**
 * A preference row with a slider for a volume from 0 to 100 (default 100), stored as an int under
 * the preference's key. The change listener gets the new value as an Integer and may refuse it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Both the slider's top and the default when nothing is stored or declared.
     */
    private static final int MAX_VALUE = 100;

    /**
     * Starts at the top so that getPersistedInt falls back to 100 when no value is stored yet.
     */
    private int mValue = MAX_VALUE;
    private int mBackgroundResId;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_seekbar);
    }

    /**
     * The row background, applied to the row's view each time it is bound.
     */
    public void setBackgroundResource(int resId) {
        mBackgroundResId = resId;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // 0, the field's initial value, means no background was set and the row keeps its own.
        if (mBackgroundResId != 0) {
            view.setBackgroundResource(mBackgroundResId);
        }
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The max is set before the progress because the slider clamps progress to its current
        // max.
        seekBar.setMax(MAX_VALUE);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Gives 100 when the declared default is not an int.
        return a.getInt(index, MAX_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(mValue);
        } else {
            // defaultValue is the Integer from onGetDefaultValue. It is written at once, so the
            // next start restores it.
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    /**
     * Nothing is stored while dragging; the value is taken in onStopTrackingTouch.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The value is taken when the finger lifts; a refused value puts the slider back.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (callChangeListener(Integer.valueOf(progress))) {
            mValue = progress;
            persistInt(progress);
        } else {
            seekBar.setProgress(mValue);
        }
    }
}
