/*
 * Drives the account-settings screen. On each resume it posts a load of the current user's info
 * and shows a cancelable loading dialog; when the load completes it fills UserAccountSettingsView
 * and enables its fields. The fragment is both data source and delegate of that view: it reads
 * current values from the framework's user center and receives save and logout taps. Saving
 * validates the form, shows a progress dialog and sends the new values. Success, discard, a
 * cancelled load and a failed load all end in finishFragment, which asks the listener to close.
 * Dialogs are told apart by the ordinal of WFFrameworkConstants.DialogId.
 */
package com.meldelix.wfframework.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.ValidationUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

/**
 * Fragment to perform UI-level functionality for changing users information.
 */
public class UserAccountSettingsFragment extends WFBaseFragment
implements UserAccountSettingsView.UserAccountSettingsViewDataSource, UserAccountSettingsView.UserAccountSettingsViewDelegate {
    private static final String LOG_TAG = UserAccountSettingsFragment.class.getSimpleName();

    /**
     * The host receives onClose when the screen should be dismissed. It is reached through
     * getFragmentListener, which narrows the base listener by a cast.
     */
    public interface UserAccountSettingsFragmentListener extends WFBaseFragment.WFBaseFragmentListener {
        void onClose(UserAccountSettingsFragment userAccountSettingsFragment);
    }

    private UserAccountSettingsView mUserAccountSettingsView;
    /**
     * Guards requestUserInfo so repeated resumes start only one load. Nothing resets it, so the
     * info is fetched once per fragment instance.
     */
    private boolean mRequestPending = false;
    /**
     * Set when the loading dialog is cancelled. The get-info callback then ignores any later
     * reply.
     */
    private boolean mCancelled = false;
    /**
     * Start time of the load in milliseconds, read by the completion callback to report response
     * time.
     */
    private long mZTrackLoadAccountStartTime;

    // -------------------------------------------------------------------------
    // Lifecycle Methods
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data-source getters all read from the current user, so without one the screen asks
        // to close at once.
        if (!WFFramework.getUserCenter().hasCurrentUser()) {
            Log.w(LOG_TAG, "No current user is set.  Taking user back to game list activity.");
            finishFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching. The settings view inside is wired to this fragment as both
        // data source and delegate before return, so its refreshUI and button taps reach here.
        View v = inflater.inflate(R.layout.user_account_settings_fragment, container, false);
        mUserAccountSettingsView = (UserAccountSettingsView) v.findViewById(R.id.user_account_settings_view);
        mUserAccountSettingsView.setDataSource(this);
        mUserAccountSettingsView.setDelegate(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the soft keyboard hidden when the screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Posting defers the request to the view's message queue, so it runs on the UI thread
        // after resume finishes.
        if (mUserAccountSettingsView != null) {
            // Request the user info from the view's message queue.
            mUserAccountSettingsView.post(new Runnable() {
                @Override
                public void run() {
                    requestUserInfo();
                }
            });
        }
    }

    /**
     * Starts the load at most once. It records a metric event and an analytics count, and shows
     * the cancelable loading dialog, whose cancel leads to onDialogCancelled. It then stamps the
     * start time and asks the user center for info, with mGetUserInfoCallback handling the reply.
     */
    private void requestUserInfo() {
        if (!mRequestPending) {
            mRequestPending = true;
            WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_START);
            Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "open", null, null, "1", null);
            WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Loading.ordinal());
            builder.setMessage(getSafeString(R.string.txt_loading));
            builder.setCancelable(true);
            builder.setUseNativeMessageColor(true);
            builder.setProgressBarVisible(true);
            WFNewAlertDialogFragment dialogFragment = builder.create();
            showDialog(dialogFragment);

            // Stamped just before the request, so the measured time covers the request and reply
            // only.
            mZTrackLoadAccountStartTime = System.currentTimeMillis();
            WFFramework.getUserCenter().getCurrentUserInfo(mGetUserInfoCallback);
        }
    }

    /**
     * Always consumes the back press. With no edits the screen closes at once. Otherwise a
     * save-or-close dialog appears: its Save button leads to onPositiveButtonClicked and its No
     * button to onNegativeButtonClicked.
     */
    @Override
    public boolean onBackPressed() {
        if(!mUserAccountSettingsView.hasInfoChanged()) {
            finishFragment();
        } else {
            WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserAccountSettingsFragment_SaveOrClose.ordinal());
            builder.setTitle(getSafeString(R.string.txt_save));
            builder.setMessage(getSafeString(R.string.txt_would_you_like_to_save_changes));
            builder.setNegativeButton(getSafeString(R.string.txt_no));
            builder.setPositiveButton(getSafeString(R.string.txt_save));
            WFNewAlertDialogFragment dialogFragment = builder.create();
            showDialog(dialogFragment);
        }
        return true;
    }

    @Override
    public void onPositiveButtonClicked(int dialogId, String obj) {
        // Only the save-or-close dialog is handled here, by counting the save and running the same
        // save path as the save button. Other dialog ids go to the base class.
        if (dialogId == WFFrameworkConstants.DialogId.UserAccountSettingsFragment_SaveOrClose.ordinal()) {
            Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "save", null, null, "1", null);
            saveAction();
        } else {
            super.onPositiveButtonClicked(dialogId, obj);
        }
    }

    @Override
    public void onNegativeButtonClicked(int dialogId, String obj) {
        // Choosing No on the save-or-close dialog counts a cancel and closes, so the edits are
        // discarded.
        if (dialogId == WFFrameworkConstants.DialogId.UserAccountSettingsFragment_SaveOrClose.ordinal()) {
            Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "cancel", null, null, "1", null);
            finishFragment();
        } else {
            super.onPositiveButtonClicked(dialogId, obj);
        }
    }

    // -------------------------------------------------------------------------
    // Base Class Overrides
    // -------------------------------------------------------------------------

    @Override
    public void onDialogCancelled(int dialogId) {
        // Cancelling the loading dialog marks the load cancelled before closing, so a reply that
        // still arrives does nothing.
        if (dialogId == WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Loading.ordinal()) {
            mCancelled = true;
            finishFragment();
        } else {
            super.onDialogCancelled(dialogId);
        }
    }

    @Override
    protected UserAccountSettingsFragmentListener getFragmentListener() {
        // A host listener that does not implement UserAccountSettingsFragmentListener makes this
        // cast throw ClassCastException.
        return (UserAccountSettingsFragmentListener) super.getFragmentListener();
    }

    // -------------------------------------------------------------------------
    // Private Methods
    // -------------------------------------------------------------------------

    private void showErrorMessage(String title, String message) {
        // Used by both save-error branches, always under the Error dialog id.
        WFNewAlertDialogFragment dialog = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Error.ordinal(), title, message);
        showDialog(dialog);
    }

    /**
     * The user name must be non-empty; only then are the email and passwords checked, so each
     * attempt shows at most one toast. Example: a name of "" shows the user-name toast and returns
     * false without looking at the email.
     */
    private boolean validateForm(String userName, String emailAddress, String password, String passwordConfirm) {
        boolean isValid = false;
        if (userName.length() <= 0) {
            Toast.makeText(getContext(), R.string.txt_you_must_enter_a_user_name, Toast.LENGTH_LONG).show();
        } else {
            isValid = validateForm(emailAddress, password, passwordConfirm);
        }
        return isValid;
    }

    /**
     * Checks run in order and stop at the first failure. An empty email passes, but a non-empty
     * one must be valid. Neither password may contain a space. If either password is non-empty,
     * the two must match. Example: email "", password "ab" and confirm "ab" is valid; password
     * "ab" with confirm "" fails as not matching; both passwords empty passes.
     */
    private boolean validateForm(String emailAddress, String password, String passwordConfirm)
    {
        boolean isValid = false;
        if ((emailAddress.length() > 0) && (!ValidationUtils.isValidEmailAddress(emailAddress))) {
            // A non-empty email address must be valid.
            Toast.makeText(getContext(), R.string.txt_bad_email, Toast.LENGTH_LONG).show();
        } else if ((password.contains(" ")) || (passwordConfirm.contains(" "))) {
            // Changing password requires a password with no spaces.
            Toast.makeText(getContext(), R.string.txt_password_cannot_contain_spaces, Toast.LENGTH_LONG).show();
        } else if ((password.length() > 0 || passwordConfirm.length() > 0) && (!passwordConfirm.equals(password))) {
            // Changing password requires a matching password/confirmation password.
            Toast.makeText(getContext(), R.string.txt_passwords_do_not_match, Toast.LENGTH_LONG).show();
        } else {
            // User is valid!
            isValid = true;
        }
        return isValid;
    }

    /**
     * Reads every field from the view. If the form is valid, it shows the saving dialog and sends
     * email, name, password and phone to the user center, with mSetUserInfoCallback handling the
     * reply. If the form is invalid, the screen stays open with the toast already shown.
     */
    private void saveAction() {
        String emailAddress = mUserAccountSettingsView.getEmailAddress();
        String password = mUserAccountSettingsView.getPassword();
        String passwordConfirm = mUserAccountSettingsView.getPasswordConfirm();
        String phoneNumber = mUserAccountSettingsView.getPhoneNumber();
        String userName = mUserAccountSettingsView.getUserName();
        if (validateForm(userName, emailAddress, password, passwordConfirm)) {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Saving.ordinal(), getSafeString(R.string.txt_saving)));
            WFFramework.getUserCenter().setCurrentUserInfo(emailAddress, userName, password, phoneNumber, mSetUserInfoCallback);
        }
    }

    /**
     * With a null listener this does nothing, and the screen stays open.
     */
    protected void finishFragment() {
        if (getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }
    }

    // -------------------------------------------------------------------------
    // UserAccountSettingsViewDelegate Methods
    // -------------------------------------------------------------------------

    @Override
    public void onFacebookLogout(UserAccountSettingsView view) {
        // A progress dialog covers the logout call. Both outcomes run finishLogout, which
        // refreshes the view's button and removes this dialog; analytics is counted only on
        // success.
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserAccountSettingsFragment_LoggingOut.ordinal(), getSafeString(R.string.txt_logging_out)));
        WFFramework.getUserCenter().logoutFacebookUser(new WFCallback<Void>() {
            @Override
            public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                finishLogout();
            }

            @Override
            public void onComplete(Void result) {
                Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "fb_connect", "logout", null, "1", null);
                finishLogout();
            }

            private void finishLogout() {
                mUserAccountSettingsView.refreshFacebookButton();
                removeDialog(WFFrameworkConstants.DialogId.UserAccountSettingsFragment_LoggingOut.ordinal());
            }

        });
    }

    @Override
    public void onSave(UserAccountSettingsView view) {
        Toybox.getAnalyticsManager().ztCount("flows", "account_settings", "save", null, null, "1", null);
        saveAction();
    }

    // -------------------------------------------------------------------------
    // UserAccountSettingsViewDataSource Methods
    // -------------------------------------------------------------------------

    @Override
    public String getEmailAddress() {
        // The data-source getters read the current user at call time, so hasInfoChanged compares
        // edits against the user center's values as they are now.
        return WFFramework.getUserCenter().getCurrentUser().getEmailAddress();
    }

    @Override
    public String getPhoneNumber() {
        return WFFramework.getUserCenter().getCurrentUser().getPhoneNumber();
    }

    @Override
    public String getUserName() {
        return WFFramework.getUserCenter().getCurrentUser().getName();
    }

    @Override
    public boolean isLoggedIntoFacebook() {
        return Toybox.getFacebookManager().isSessionValid();
    }

    // -------------------------------------------------------------------------
    // Inner Classes
    // -------------------------------------------------------------------------

    private final WFCallback<WFUser> mGetUserInfoCallback = new WFCallback<WFUser>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            // Skipped after a cancel, since the fragment has already asked to close. Otherwise the
            // loading dialog is removed, a toast is shown and the screen closes.
            if (!mCancelled) {
                removeDialog(WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Loading.ordinal());
                Toast.makeText(getContext(), R.string.txt_could_not_load_user, Toast.LENGTH_LONG).show();
                finishFragment();
            }
        }

        @Override
        public void onComplete(WFUser result) {
            if (!mCancelled) {
                // Elapsed time is reported in whole seconds by integer division; for example, 2750
                // ms is sent as "2".
                long zTrackLoadAccountEndTime = System.currentTimeMillis();
                Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "load_account_settings_page", "time_to_respond",
                    ApplicationUtils.getConnectionType(getContext()), ApplicationUtils.getVersionName(getContext()),
                    String.valueOf((zTrackLoadAccountEndTime - mZTrackLoadAccountStartTime)/1000), null);
                // The fields are filled and enabled before the loading dialog is removed.
                mUserAccountSettingsView.refreshUI();
                removeDialog(WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Loading.ordinal());
            }
        }
    };

    private final WFCallback<WFUser> mSetUserInfoCallback = new WFCallback<WFUser>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
            // Removes the saving dialog first. A validation error gets its own title and any other
            // error a generic one. The screen stays open so the user can try again.
            removeDialog(WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Saving.ordinal());
            if (errorCode == WFAppModelErrorCode.ValidationError) {
                showErrorMessage(getSafeString(R.string.txt_validation_error), errorMessage);
            } else {
                showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
            }
        }

        @Override
        public void onComplete(WFUser result) {
            // Success removes the progress dialog and then closes the screen.
            removeDialog(WFFrameworkConstants.DialogId.UserAccountSettingsFragment_Saving.ordinal());
            finishFragment();
        }
    };
}
