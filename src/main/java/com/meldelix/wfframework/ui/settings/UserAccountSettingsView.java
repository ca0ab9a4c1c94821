/*
 * Holds the editable account form: name, phone and email fields, two password fields and a save
 * button, all inflated from R.layout.user_account_settings. Every field starts disabled and
 * becomes editable only when refreshUI copies values from the data source. Taps go out through the
 * delegate. hasInfoChanged compares the current text with the data source's values to tell whether
 * there are unsaved edits. The data source must be set before refreshUI or hasInfoChanged is
 * called.
 */
package com.meldelix.wfframework.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.general.UnknownEditText;

/**
 * User Account Settings View.
 */
public class UserAccountSettingsView extends RelativeLayout {
    /**
     * Receives the save and logout taps. Each listener checks for a null delegate at tap time.
     */
    public interface UserAccountSettingsViewDelegate {
        void onFacebookLogout(UserAccountSettingsView view);
        void onSave(UserAccountSettingsView view);
    }

    /**
     * Supplies the stored values. refreshUI shows them, and hasInfoChanged treats them as the
     * baseline, reading null as empty.
     */
    public interface UserAccountSettingsViewDataSource {
        String getEmailAddress();
        String getPhoneNumber();
        String getUserName();
        boolean isLoggedIntoFacebook();
    }

    private UserAccountSettingsViewDataSource mDataSource;
    private UserAccountSettingsViewDelegate mDelegate;
    private Button mSaveButton;
    private UnknownEditText mEmailAddressEdit;
    private UnknownEditText mPhoneNumberEdit;
    private UnknownEditText mUserNameEdit;
    private EditText mPasswordConfirmEdit;
    private EditText mPasswordEdit;
    /**
     * Background container; tapping it hides the soft keyboard.
     */
    private RelativeLayout mSettings;

    public UserAccountSettingsView(Context context ) {
        super(context);
        initialize();
    }

    public UserAccountSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public UserAccountSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs from every constructor. The casts require the layout to contain these ids with these
     * view types, or a ClassCastException or NullPointerException follows.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_account_settings, this);

        mSaveButton = (Button) findViewById(R.id.button_save);
        mSaveButton.setOnClickListener(mSaveButtonOnClickListener);

        mEmailAddressEdit = (UnknownEditText) findViewById(R.id.edit_email_address);
        mUserNameEdit = (UnknownEditText) findViewById(R.id.edit_user_name);
        mPhoneNumberEdit = (UnknownEditText) findViewById(R.id.edit_phone_number);
        mPasswordConfirmEdit = (EditText) findViewById(R.id.edit_password_confirm);
        mPasswordEdit = (EditText) findViewById(R.id.edit_new_password);
        mSettings = (RelativeLayout) findViewById(R.id.relative_account_settings);

        mSettings.setOnClickListener(mDismissKeyboardOnClickListener);

        // Ensure that account related views are not editable until we finish receiving our
        // initial request for user info. This stops the user from changing a field until
        // we are actually able to populate it.
        mEmailAddressEdit.setEnabled(false);
        mUserNameEdit.setEnabled(false);
        mPhoneNumberEdit.setEnabled(false);

        mPasswordConfirmEdit.setEnabled(false);
        mPasswordEdit.setEnabled(false);
    }

    private final View.OnClickListener mSaveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null) {
                mDelegate.onSave(UserAccountSettingsView.this);
            }
        }
    };

    private final View.OnClickListener mDismissKeyboardOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The email field's window token identifies this window, so the call hides the
            // keyboard whichever field has focus.
            imm.hideSoftInputFromWindow(mEmailAddressEdit.getWindowToken(), 0);
        }
    };

    private final View.OnClickListener mFacebookLogoutButtonOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null) {
                mDelegate.onFacebookLogout(UserAccountSettingsView.this);
            }
        }
    };

    public UserAccountSettingsViewDataSource getDataSource() {
        return mDataSource;
    }

    public UserAccountSettingsViewDelegate getDelegate() {
        return mDelegate;
    }

    public void setDataSource(UserAccountSettingsViewDataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(UserAccountSettingsViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Fields are filled before they are enabled, so the user cannot type into a blank field that
     * would then be overwritten. The password fields are not filled and keep whatever they hold.
     */
    public void refreshUI() {
        mPhoneNumberEdit.setText(mDataSource.getPhoneNumber());
        mUserNameEdit.setText(mDataSource.getUserName());
        mEmailAddressEdit.setText(mDataSource.getEmailAddress());

        mEmailAddressEdit.setEnabled(true);
        mUserNameEdit.setEnabled(true);
        mPhoneNumberEdit.setEnabled(true);

        mPasswordConfirmEdit.setEnabled(true);
        mPasswordEdit.setEnabled(true);
    }

    public void refreshFacebookButton() {
    }

    /**
     * Starts as changed. It clears the flag only if name, phone and email each equal the stored
     * value (a null stored value counts as empty) and both password fields are empty. Example: a
     * stored phone of null with a phone field of "" counts as unchanged, but any text in the
     * new-password field counts as a change even when every other field matches.
     */
    public boolean hasInfoChanged() {
        boolean hasChanged = true;
        String name = mUserNameEdit.getText().toString();
        String phone = mPhoneNumberEdit.getText().toString();
        String email = mEmailAddressEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();
        String passwordConfirm = mPasswordConfirmEdit.getText().toString();

        String originalName = mDataSource.getUserName();
        String originalPhone = mDataSource.getPhoneNumber();
        String originalEmail = mDataSource.getEmailAddress();

        // Each stored value is normalized only after the earlier fields matched, since one
        // mismatch already decides the result.
        originalName = (originalName == null)  ? "" : originalName;
        if (name.equals(originalName)) {
            originalPhone = (originalPhone == null)  ? "" : originalPhone;
            if (phone.equals(originalPhone)) {
                originalEmail = (originalEmail == null) ? "" : originalEmail;
                if (email.equals(originalEmail)) {
                    if ((password == null || password.length() <=0) &&
                        (passwordConfirm == null || passwordConfirm.length() <=0)) {
                        hasChanged = false;
                    }
                }
            }
        }
        return hasChanged;
    }

    /**
     * These getters return the raw field text, untrimmed, so the fragment's validation sees spaces
     * exactly as typed.
     */
    public String getUserName() {
        return mUserNameEdit.getText().toString();
    }

    public String getPhoneNumber() {
        return mPhoneNumberEdit.getText().toString();
    }

    public String getEmailAddress() {
        return mEmailAddressEdit.getText().toString();
    }

    public String getPassword() {
        return mPasswordEdit.getText().toString();
    }

    public String getPasswordConfirm() {
        return mPasswordConfirmEdit.getText().toString();
    }
}
