/*
 * Builds a modal alert dialog from arguments that newInstance packs into a Bundle: an optional
 * title, a message, and optional cancel and OK buttons with custom labels. onCreateDialog reads
 * the arguments back, sets the dialog id, fills the shared custom_dialog_fragment layout and wires
 * the buttons. The host activity becomes the listener in onAttach if it implements
 * WFAlertDialogFragmentListener, and the listener is cleared again in onDetach. A button click
 * removes the fragment through removeDialog before notifying the listener. A cancel is reported as
 * onCancel or onOk, depending on which buttons are shown.
 */
package com.meldelix.wfframework.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelix.wfframework.R;

@Deprecated
public class WFAlertDialogFragment extends WFDialogFragment {

    /**
     * Bundle keys; newInstance writes each one and onCreateDialog reads it back.
     */
    private static final String DIALOG_ID = "dialogId";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String SHOW_CANCEL = "showCancel";
    private static final String SHOW_OK = "showOk";
    private static final String CANCEL_TEXT = "cancelText";
    private static final String OK_TEXT = "okText";
    private static final String ALLOW_BACK = "allowBack";

    /**
     * Filled from the arguments in onCreateDialog and read by the key listener each time a key
     * arrives.
     */
    private boolean mAllowBack;

    private Dialog mDialog;

    private boolean mShowCancel;
    private boolean mShowOk;

    /**
     * A null title hides the title view, and a null label leaves that button with the layout's own
     * text.
     */
    public static WFAlertDialogFragment newInstance(
            int dialogId,
            String title,
            String message,
            boolean showCancel,
            boolean showOk,
            String cancelText,
            String okText,
            boolean allowBack) {
        WFAlertDialogFragment frag = new WFAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(SHOW_CANCEL, showCancel);
        args.putBoolean(SHOW_OK, showOk);
        args.putString(OK_TEXT, okText);
        args.putString(CANCEL_TEXT, cancelText);
        args.putBoolean(ALLOW_BACK, allowBack);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog takes it through setView below.
        View layout = layoutInflater.inflate(R.layout.custom_dialog_fragment, null);

        // Reading the id from the arguments restores it after the fragment is recreated, because
        // mDialogId itself is not saved. removeDialog and both click handlers depend on it.
        setDialogId(getArguments().getInt(DIALOG_ID));
        mShowCancel = getArguments().getBoolean(SHOW_CANCEL);
        mShowOk = getArguments().getBoolean(SHOW_OK);
        mAllowBack = getArguments().getBoolean(ALLOW_BACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView titleText = (TextView) layout.findViewById(R.id.text_title);
        EditText mEditText = (EditText) layout.findViewById(R.id.edit_text);
        TextView mTextView = (TextView) layout.findViewById(R.id.text_message);
        Button mCancelButton = (Button) layout.findViewById(R.id.button_cancel);
        Button mOkButton = (Button) layout.findViewById(R.id.button_ok);

        String mTitle = getArguments().getString(TITLE);
        String mMessage = getArguments().getString(MESSAGE);
        String mCancelText = getArguments().getString(CANCEL_TEXT);
        String mOkText = getArguments().getString(OK_TEXT);

        // A null title removes the title view entirely instead of leaving an empty line.
        if (mTitle != null) titleText.setText(mTitle); else titleText.setVisibility(View.GONE);

        mTextView.setText(mMessage);
        mTextView.setTextSize(16);

        // A label is applied only when its button is shown and text was given; otherwise the
        // layout's default label stays.
        if (mShowCancel && mCancelText != null) mCancelButton.setText(mCancelText);
        if (mShowOk && mOkText != null ) mOkButton.setText(mOkText);

        builder.setView(layout);
        mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // mAllowBack is read from the ALLOW_BACK argument above, so back is swallowed here
            // unless it is allowed.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable the search and back buttons.
                return keyCode == KeyEvent.KEYCODE_SEARCH || (keyCode == KeyEvent.KEYCODE_BACK && !mAllowBack);
            }
        });

        // GONE rather than INVISIBLE, so a hidden button takes no space and the other one keeps
        // the row.
        if (mShowCancel) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is captured before removeDialog because removing the fragment
                    // can detach it. onDetach then nulls mListener, which would otherwise swallow
                    // this callback.
                    WFAlertDialogFragmentListener listener = mListener;
                    removeDialog();
                    if (listener != null) listener.onCancel(WFAlertDialogFragment.this, mDialogId);
                }
            });
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }

        if (mShowOk) {
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WFAlertDialogFragmentListener listener = mListener;
                    removeDialog();
                    if (listener != null) listener.onOk(WFAlertDialogFragment.this, mDialogId);
                }
            });
            mOkButton.setVisibility(View.VISIBLE);
        } else {
            mOkButton.setVisibility(View.GONE);
        }

        // The shared layout also holds the edit text used by the input dialog; this dialog never
        // shows it.
        mEditText.setVisibility(View.GONE);

        return mDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing the interface becomes the listener. Otherwise mListener
        // stays null and the buttons just close the dialog.
        if (activity instanceof WFAlertDialogFragmentListener) {
            mListener = (WFAlertDialogFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity this fragment has left.
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        WFAlertDialogFragmentListener listener = mListener;
        super.onCancel(dialog);
        if (mShowCancel && mListener != null) {
            listener.onCancel(this, mDialogId);
        } else if (mShowOk && mListener != null) {
            listener.onOk(this, mDialogId);
        }
    }

    @Deprecated
    public interface WFAlertDialogFragmentListener {
        @Deprecated
        public void onCancel(WFAlertDialogFragment dialog, int dialogId);
        @Deprecated
        public void onOk(WFAlertDialogFragment dialog, int dialogId);

    }

   /**
    * Null while no activity implementing the interface is attached.
    */
   private WFAlertDialogFragmentListener mListener;

}
