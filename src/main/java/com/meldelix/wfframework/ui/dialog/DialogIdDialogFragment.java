/*
 * Abstract dialog fragment base whose subclasses must report an integer dialog id.
 */
package com.meldelix.wfframework.ui.dialog;

import android.support.v4.app.DialogFragment;

public abstract class DialogIdDialogFragment extends DialogFragment {
    public abstract int getDialogId();
}
