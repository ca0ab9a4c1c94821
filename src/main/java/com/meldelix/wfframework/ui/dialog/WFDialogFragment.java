/*
 * Base for the dialog fragments here: it holds the dialog id and removes from the fragment manager
 * the fragment tagged with that id. Subclasses set the id and call removeDialog from their button
 * handlers before notifying listeners.
 */
package com.meldelix.wfframework.ui.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class WFDialogFragment extends DialogIdDialogFragment {
    protected int mDialogId;

    public interface WFDialogFragmentListener {
        void onOk(int dialogId);
        void onCancel(int dialogId);
    }

    protected void setDialogId(int dialogId) {
        this.mDialogId = dialogId;
    }

    @Override
    public int getDialogId() {
        return this.mDialogId;
    }

    /*
     * Removes the fragment tagged for this dialog id from the fragment manager.
     */
    public void removeDialog() {
        if (getFragmentManager() != null) {
            Fragment prev = getFragmentManager().findFragmentByTag("dialog" + mDialogId);
            if (prev != null && prev.isAdded()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (prev.isAdded()) {
                    ft.remove(prev);
                }
                ft.commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }
    }

}
