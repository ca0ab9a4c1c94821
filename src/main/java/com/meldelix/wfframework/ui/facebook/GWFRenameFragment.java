/*
 * Lets the current user change their display name. The fragment feeds the current name into
 * GWFRenameView and receives its cancel and rename events. A rename with a non-empty name shows a
 * progress dialog and sends the new name to the user center with the user's existing email and
 * phone number. On success it tells the listener to close; on failure it removes the dialog and
 * shows a toast. Cancel, from the view or the back key, goes straight to the listener's onCancel.
 */
package com.meldelix.wfframework.ui.facebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

public class GWFRenameFragment extends WFBaseFragment implements GWFRenameView.GWFRenameViewDataSource, GWFRenameView.GWFRenameViewDelegate {
    /**
     * Interface implemented by the fragment's listener.
     */
    public static interface GWFRenameFragmentListener extends WFBaseFragmentListener
    {
        /**
         * Event fired when the rename has completed.
         */
        public void onClose(GWFRenameFragment from);

        /**
         * Event fired when the user cancels the rename.
         */
        public void onCancel(GWFRenameFragment from);
    }

    private GWFRenameView mRenameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The data source must be set before refreshUI, which reads getCurrentUserName to prefill
        // the edit field.
        View v = inflater.inflate(R.layout.gwf_rename_fragment, container, false);
        mRenameView = (GWFRenameView) v.findViewById(R.id.gwf_rename_view);
        mRenameView.setDataSource(this);
        mRenameView.setDelegate(this);
        mRenameView.refreshUI();
        return v;
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning true reports the press as handled; the cancel decision goes to the listener
        // instead.
        cancelAction();
        return true;
    }

    @Override
    public void onCancelledRename(GWFRenameView from)
    {
        cancelAction();
    }

    @Override
    public void onRename(GWFRenameView from, String userName)
    {
        okAction(userName);
    }

    @Override
    protected GWFRenameFragmentListener getFragmentListener()
    {
        // The cast throws ClassCastException if the registered listener does not implement
        // GWFRenameFragmentListener.
        return (GWFRenameFragmentListener) super.getFragmentListener();
    }

    private void cancelAction()
    {
        // With no listener set, cancel does nothing.
        if(getFragmentListener() != null)
            getFragmentListener().onCancel(this);
    }

    @Override
    public String getCurrentUserName()
    {
        // Reads the user center's current user on each call, so the field shows the name as stored
        // there.
        return WFFramework.getUserCenter().getCurrentUser().getName();
    }

    private void okAction(final String userName)
    {

        // Only null and the exact empty string are rejected; a name of just spaces is sent as
        // typed.
        if(userName == null || userName.equals(""))
        {
            Toast.makeText(getContext(), R.string.txt_you_must_enter_a_user_name, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The dialog id's ordinal is the key, and both callbacks below remove the dialog by
            // that same key, so they must stay in sync.
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.GWFWRenameFragment_Updating.ordinal(), getSafeString(R.string.txt_updating)));

            WFUser user = WFFramework.getUserCenter().getCurrentUser();
            // Email and phone number are copied from the current user so that only the name
            // changes; the third argument is passed as null.
            WFFramework.getUserCenter().setCurrentUserInfo(user.getEmailAddress(), userName, null, user.getPhoneNumber(),
                    new WFCallback<WFUser>() {
                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                            removeDialog(WFFrameworkConstants.DialogId.GWFWRenameFragment_Updating.ordinal());
                            // A null server message falls back to the generic network error text.
                            // The fragment stays open so the user can try again.
                            Toast.makeText(getContext(), (errorMessage == null) ?
                                    getSafeString(R.string.txt_network_error_message) : errorMessage,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }

                        @Override
                        public void onComplete(WFUser o) {
                            removeDialog(WFFrameworkConstants.DialogId.GWFWRenameFragment_Updating.ordinal());
                            finishFragment();
                        }
                    });
        }
    }

    /**
     * Finishes the fragment and fires the #onClose event.
     */
    protected void finishFragment()
    {
        if(getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }
    }
}
