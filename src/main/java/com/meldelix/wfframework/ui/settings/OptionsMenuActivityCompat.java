/*
 * Hosts the options preferences in a PreferenceActivity, whose built-in methods satisfy
 * OptionsWrapper.OptionsInterface, and lets the wrapper from the framework's fragment manager
 * choose the preferences file, the layout and the preference rows.
 */
package com.meldelix.wfframework.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.meldelix.wfframework.WFFrameworkFragmentManager;

@SuppressWarnings("deprecation")
public class OptionsMenuActivityCompat
    extends PreferenceActivity
    implements OptionsWrapper.OptionsInterface
{
    private OptionsWrapper mOptionsWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mOptionsWrapper = WFFrameworkFragmentManager.getInstance().newOptionsWrapper(this, this);
        // The model must come first, because it names the preferences file before initializeUi
        // loads rows; initializeUi throws IllegalStateException otherwise.
        mOptionsWrapper.initializeModel();
        setContentView(mOptionsWrapper.getLayoutResId());
        mOptionsWrapper.initializeUi();
    }
}
