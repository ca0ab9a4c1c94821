/*
 * Shows the terms of service in a TermsOfServiceView and acts both as the view's data source for
 * the current EULA date and as its delegate for OK clicks and loading errors. OK sets RESULT_OK on
 * the activity and tells the listener to close. A loading error shows an error dialog whose
 * positive button tells the listener to cancel. The back button is consumed, so the user cannot
 * leave without one of these outcomes, and a current user must exist when the fragment is created.
 */
package com.meldelix.wfframework.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.Date;

public class TermsOfServiceFragment extends WFBaseFragment implements TermsOfServiceView.TermsOfServiceViewDelegate,
                                                                     TermsOfServiceView.TermsOfServiceViewDataSource {

    /**
     * Implemented by the host activity; getFragmentListener casts the base listener to this type,
     * so a non-null listener that does not implement it fails with a ClassCastException when
     * fetched.
     */
    public static interface TermsOfServiceFragmentListener extends WFBaseFragmentListener {
        void onClose(final TermsOfServiceFragment fragment);
        void onCancel(final TermsOfServiceFragment fragment);
    }

    // instance variables
    private TermsOfServiceView mTermsOfServiceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!WFFramework.getUserCenter().hasCurrentUser()) {
            throw new IllegalStateException("Must have current user to show Terms of Service Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTermsOfServiceView = new TermsOfServiceView(inflater.getContext());
        // Data source and delegate are set before refreshUI, which reads the EULA date from the
        // data source at once and starts the page load that can call back onLoadingError.
        mTermsOfServiceView.setDataSource(this);
        mTermsOfServiceView.setDelegate(this);
        mTermsOfServiceView.refreshUI();
        
        return mTermsOfServiceView;
    }

    @Override
    protected TermsOfServiceFragmentListener getFragmentListener() {
        return (TermsOfServiceFragmentListener) super.getFragmentListener();
    }

    @Override
    public void onLoadingError(TermsOfServiceView view) {
        WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.TermsOfServiceFragment_Error.ordinal());
        builder.setTitle(getSafeString(R.string.txt_oops));
        builder.setMessage(getSafeString(R.string.txt_could_not_load_tos));
        builder.setPositiveButton(R.string.btn_ok);
        builder.setCancelable(true);
        
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);
    }
    
    
    @Override
    public void onPositiveButtonClicked(int what, String tag) {
        // The id is the ordinal of the error DialogId, the same value given to the builder in
        // onLoadingError; any other dialog is handled by the base class.
        if (what == WFFrameworkConstants.DialogId.TermsOfServiceFragment_Error.ordinal()) {
            // fall-through, let it exit the dialog
            if (getFragmentListener() != null) {
                getFragmentListener().onCancel(this);
            }        
        } else {
            super.onPositiveButtonClicked(what, tag);
        }
    }
    

    @Override
    public void onOkClick(TermsOfServiceView view) {

        // let's close this Activity now
        getActivity().setResult(Activity.RESULT_OK);
        finishFragment();
    }


    @Override
    public Date getCurrentEulaDate() {
        return WFFramework.getUtilityCenter().getCurrentEulaDate();
    }

    @Override
    public boolean onBackPressed() {
        // do not call super.onBackPressed(), this prevents them from backing out of this Activity
        // but do not return false, this will signal to the Activity to exit the activity
        return true;
    }
    
    
    /**
     * Call this method when the entire fragment is done and may be closed.
     */
    protected void finishFragment() {
        if (getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }
    }
}
