/*
 * Drives the settings menu by acting as both data source and delegate of the SettingsView in its
 * layout. It fixes which rows exist: store off, and options, user account settings and help on. It
 * turns row clicks into SettingsFragmentListener calls, logging analytics for store and help, and
 * checks the network first for help and user account settings. A SettingsConfiguration carried in
 * the fragment arguments holds an optional header typeface name.
 */
package com.meldelix.wfframework.ui.settings;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

public class SettingsFragment extends WFBaseFragment
        implements
        SettingsView.SettingsViewDataSource,
        SettingsView.SettingsViewDelegate
{
    private static final String ARGUMENT_CONFIGURATION = "configuration";

    private SettingsView mSettingsView;

    /**
     * Parcels its field inside a Bundle and writes the key only when it is set. A missing key
     * reads back as null, so an unset name round-trips as null.
     */
    public static class SettingsConfiguration
            implements Parcelable {
        public SettingsConfiguration() {
        }

        private SettingsConfiguration(Parcel parcel) {
            Bundle bundle = parcel.readBundle();
            if (bundle.containsKey("headerTypefaceName")) {
                headerTypefaceName = bundle.getString("headerTypefaceName");
            }

        }

        public String headerTypefaceName = null;

        public static final Creator<SettingsConfiguration> CREATOR =
                new Parcelable.Creator<SettingsConfiguration>() {
                    public SettingsConfiguration createFromParcel(Parcel in) {
                        return new SettingsConfiguration(in);
                    }

                    @Override
                    public SettingsConfiguration[] newArray(int size) {
                        return new SettingsConfiguration[size];
                    }
                };


        @Override
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            Bundle bundle = new Bundle();

            if (headerTypefaceName != null) {
                bundle.putString("headerTypefaceName", headerTypefaceName);
            }

            dest.writeBundle(bundle);
        }
    }

    public interface SettingsFragmentListener extends WFBaseFragment.WFBaseFragmentListener
    {
        void showStore(SettingsFragment source);

        void showHelp(SettingsFragment source);

        void showOptions(SettingsFragment source);

        void showUserAccountSettings(SettingsFragment source);

        void onClose(SettingsFragment source);
    }

    private SettingsConfiguration mConfiguration = new SettingsConfiguration();

    public void setConfiguration(SettingsConfiguration configuration)
    {
        // Arguments can only be set before creation, so a later call throws. Storing the
        // configuration in the arguments lets getConfiguration read it back after the fragment is
        // recreated.
        if(isCreated())
        {
            throw new IllegalStateException("You must set the configuration before the Fragment is created.");
        }
        mConfiguration = configuration;

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_CONFIGURATION, mConfiguration);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View fragmentView = inflater.inflate(getLayoutId(), container, false);

        // The layout must contain a SettingsView with id settings_view. This fragment is attached
        // as its data source and delegate before applyConfiguration and refreshUI run.
        mSettingsView = (SettingsView) fragmentView.findViewById(R.id.settings_view);
        mSettingsView.setDataSource(this);
        mSettingsView.setDelegate(this);

        mSettingsView.applyConfiguration();
        mSettingsView.refreshUI();

        // Report that we have reached the fragment
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_STOP);

        return fragmentView;
    }

    public int getLayoutId()
    {
        return R.layout.settings_fragment;
    }

    @Override
    protected SettingsFragmentListener getFragmentListener()
    {
        // The host's listener must implement SettingsFragmentListener, or this cast throws
        // ClassCastException.
        return  (SettingsFragmentListener) super.getFragmentListener();
    }

    public void onStoreClick(SettingsView settingsView)
    {
        // Counted before the listener check, so the event is logged even when no listener is
        // attached.
        Toybox.getAnalyticsManager().ztCount("flows", "store", "settings", null, null, "1", null);

        if (getFragmentListener() != null) {
            getFragmentListener().showStore(this);
        }
    }

    public void onOptionsClick(SettingsView settingsView)
    {
        if (getFragmentListener() != null) {
            getFragmentListener().showOptions(this);
        }
    }

    @Override
    public void onUserAccountSettingsClick(SettingsView settingsView) {
        // Unlike options, this passes through a network check before reaching the listener.
        startUserAccountActivity();
    }

    public void onHelpClick(SettingsView settingsView)
    {
        Toybox.getAnalyticsManager().ztCount("flows", "help_and_support_menu", "help_clicked", null, null, "1", null);
        startHelpActivity();
    }

    /**
     * These four flags fix the rows: store hidden, the other three shown; a subclass can override
     * them to change that.
     */
    public boolean isHelpEnabled()
    {
        return true;
    }

    @Override
    public boolean isOptionsEnabled()
    {
        return true;
    }

    @Override
    public boolean isStoreEnabled()
    {
        return false;
    }

    @Override
    public boolean isUserAccountSettingsEnabled() {
        return true;
    }

    private void startUserAccountActivity() {
        if (!CurrentDevice.hasActiveNetwork(getContext())) {
            // Without an active network, an okay dialog is shown and the listener is not called.
            // The dialog's id is the enum ordinal, and its message is filled with the
            // application's full name.
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(
                    getContext(),
                    WFFrameworkConstants.DialogId.SettingsFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    getSafeString(R.string.txt_network_required_message, WFApplication.getApplicationFullName(getContext()))));
        } else {
            if (getFragmentListener() != null) {
                getFragmentListener().showUserAccountSettings(this);
            }
        }
    }

    private void startHelpActivity()
    {
        if (!CurrentDevice.hasActiveNetwork(getContext()))
        {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(
                    getContext(),
                    WFFrameworkConstants.DialogId.SettingsFragment_NoNetwork.ordinal(),
                    getSafeString(R.string.txt_network_required_title),
                    getSafeString(R.string.txt_network_required_message, WFApplication.getApplicationFullName(getContext()))));
        }
        else if (getFragmentListener() != null)
        {
            getFragmentListener().showHelp(this);
        }
    }

    protected void finishFragment()
    {
        // Closing goes through the listener; with none attached, nothing happens.
        if (getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }

    }

    @Override
    public SettingsConfiguration getConfiguration()
    {
        // Re-reads the arguments on each call and replaces the field when they hold a
        // configuration; otherwise it returns the field, which starts as an empty configuration.
        Bundle arguments = getArguments();
        if(arguments != null && arguments.containsKey(ARGUMENT_CONFIGURATION))
        {
            mConfiguration = (SettingsConfiguration) arguments.getParcelable(ARGUMENT_CONFIGURATION);
        }
        return mConfiguration;
    }
}
