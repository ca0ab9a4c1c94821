/*
 * Hosts the same options preferences as a PreferenceFragment and splits the OptionsWrapper setup
 * across the fragment lifecycle: onCreate chooses the preferences file, and onCreateView builds
 * the layout and the preference rows.
 */
package com.meldelix.wfframework.ui.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.wfframework.WFFrameworkFragmentManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OptionsMenuFragment extends PreferenceFragment
    implements OptionsWrapper.OptionsInterface
{
    private OptionsWrapper mOptionsWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mOptionsWrapper = WFFrameworkFragmentManager.getInstance().newOptionsWrapper(getActivity(), this);
        mOptionsWrapper.initializeModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set UI layout for this item
        View contentView = inflater.inflate(mOptionsWrapper.getLayoutResId(), null);
        // Works because the fragment lifecycle calls onCreate before onCreateView, so the model
        // flag is already set when initializeUi checks it.
        mOptionsWrapper.initializeUi();

        return contentView;
    }
}
