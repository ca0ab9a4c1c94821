/*
 * Shows a modal dialog that asks for one line of text, with a title, an optional message, cancel
 * and OK buttons, and one of three edit texts (secure, prefilled or plain) chosen from the
 * arguments. The OK button, the IME done action and the Enter key each remove the dialog and
 * report the field's text through onOk. The cancel button and a dialog cancel report onCancel. The
 * host activity is attached and detached as the listener. removeDialog is overridden to hide the
 * soft keyboard before the fragment is removed.
 */
package com.meldelix.wfframework.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelix.wfframework.R;

@Deprecated
public class WFInputDialogFragment extends WFDialogFragment implements TextView.OnEditorActionListener, View.OnKeyListener {


    private static final String DIALOG_ID = "dialogId";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String SECURE_ENTRY = "secureEntry";
    private static final String CANCEL_TEXT = "cancelText";
    private static final String OK_TEXT = "okText";
    private static final String PRE_FILL = "prefill";

    /**
     * mEditText is whichever of the three fields onCreateDialog made visible; every submit path
     * reads the text from it.
     */
    private AlertDialog mDialog;
    private EditText mEditText;

    /**
     * Passes a null prefill, so the plain field is shown unless secureEntry is set.
     */
    public static WFInputDialogFragment newInstance(
            int dialogId,
            String title,
            String message,
            String cancelText,
            String okText,
            boolean secureEntry) {
        return newInstance(dialogId, title, message, cancelText, okText, secureEntry, null);
    }

    public static WFInputDialogFragment newInstance(
            int dialogId,
            String title,
            String message,
            String cancelText,
            String okText,
            boolean secureEntry,
            String preFill) {
        WFInputDialogFragment frag = new WFInputDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(OK_TEXT, okText);
        args.putString(CANCEL_TEXT, cancelText);
        args.putBoolean(SECURE_ENTRY, secureEntry);
        args.putString(PRE_FILL, preFill);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.custom_dialog_fragment, null);

        setDialogId(getArguments().getInt(DIALOG_ID));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView titleText = (TextView) layout.findViewById(R.id.text_title);
        TextView mTextView = (TextView) layout.findViewById(R.id.text_message);
        Button mCancelButton = (Button) layout.findViewById(R.id.button_cancel);
        Button mOkButton = (Button) layout.findViewById(R.id.button_ok);

        String mTitle = getArguments().getString(TITLE);
        String mMessage = getArguments().getString(MESSAGE);
        String mCancelText = getArguments().getString(CANCEL_TEXT);
        String mOkText = getArguments().getString(OK_TEXT);
        boolean secureEntry = getArguments().getBoolean(SECURE_ENTRY);
        String mPrefillText = getArguments().getString(PRE_FILL);

        final EditText mNormalEditText = (EditText) layout.findViewById(R.id.edit_text);
        final EditText mSecureEditText = (EditText) layout.findViewById(R.id.edit_text_password);
        final EditText mPrefillEditText = (EditText) layout.findViewById(R.id.edit_text_prefill);

        // Secure entry wins over prefill. For example, secureEntry true with prefill "abc" shows
        // the password field, and the step below puts "abc" into it. An empty prefill counts as
        // none.
        if (secureEntry) {
            mEditText = mSecureEditText;
            mSecureEditText.setVisibility(View.VISIBLE);
            mNormalEditText.setVisibility(View.GONE);
            mPrefillEditText.setVisibility(View.GONE);
        } else if (mPrefillText != null && mPrefillText.length() > 0) {
            mEditText = mPrefillEditText;
            mSecureEditText.setVisibility(View.GONE);
            mPrefillEditText.setVisibility(View.VISIBLE);
            mNormalEditText.setVisibility(View.GONE);
        } else {
            mEditText = mNormalEditText;
            mSecureEditText.setVisibility(View.GONE);
            mPrefillEditText.setVisibility(View.GONE);
            mNormalEditText.setVisibility(View.VISIBLE);
        }

        // Applied after the choice, so whichever field was chosen receives the prefill text, the
        // secure one included.
        if (mPrefillText != null && mPrefillText.length() > 0) {
            mEditText.setText(mPrefillText);
        }

        if (mTitle != null) titleText.setText(mTitle); else titleText.setVisibility(View.GONE);

        // A null or empty message hides the message view, whereas the alert dialog always shows
        // it.
        if (mMessage == null || mMessage.length() == 0) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setText(mMessage);
            mTextView.setTextSize(16);
        }

        // A null label keeps the layout's default button text.
        if (mCancelText != null) mCancelButton.setText(mCancelText);
        if (mOkText != null) mOkButton.setText(mOkText);

        builder.setView(layout);
        mDialog = builder.create();
        mDialog.setCancelable(false);
        // Only the search key is consumed; back is left to the dialog's own handling.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable the search button.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before removeDialog because removal can detach the fragment, and
                // onDetach nulls mListener.
                WFInputDialogFragmentListener listener = mListener;
                removeDialog();
                if (listener != null) {
                    listener.onCancel(WFInputDialogFragment.this, mDialogId);
                }
            }
        });
        mCancelButton.setVisibility(View.VISIBLE);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WFInputDialogFragmentListener listener = mListener;
                removeDialog();
                if (listener != null) {
                    // The text is read at click time from mEditText, not from the field captured
                    // when the dialog was built.
                    listener.onOk(WFInputDialogFragment.this, mDialogId, mEditText.getText().toString());
                }
            }
        });
        mOkButton.setVisibility(View.VISIBLE);

        // The fragment itself handles IME actions and hardware keys coming from the chosen field.
        mEditText.setOnEditorActionListener(this);
        mEditText.setOnKeyListener(this);

        // The soft keyboard is forced up only in portrait. In landscape it is left to the system.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return mDialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if (v.getId() == R.id.edit_text || v.getId() == R.id.edit_text_password || v.getId() == R.id.edit_text_prefill) {
            if (event != null) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        WFInputDialogFragmentListener listener = mListener;
                        removeDialog();
                        if (listener != null) {
                            listener.onOk(this, mDialogId, mEditText.getText().toString());
                        }
                        handled = true;
                    }
                }
            } else {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    WFInputDialogFragmentListener listener = mListener;
                    removeDialog();
                    if (listener != null) {
                        listener.onOk(this, mDialogId, mEditText.getText().toString());
                    }
                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Submits on the Enter key-up. It returns false, so the key still reaches the view's own
        // handling.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            WFInputDialogFragmentListener listener = mListener;
            removeDialog();
            if (listener != null) {
                listener.onOk(this, mDialogId, mEditText.getText().toString());
            }
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is read before super.onCancel so that the callback uses the listener held
        // when the cancel began.
        WFInputDialogFragmentListener listener = mListener;
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this, mDialogId);
        }
    }

    @Deprecated
    public interface WFInputDialogFragmentListener {
        @Deprecated
        public void onCancel(WFInputDialogFragment dialog, int dialogId);
        @Deprecated
        public void onOk(WFInputDialogFragment dialog, int dialogId, String value);
    }

    /**
     * Null while no activity implementing WFInputDialogFragmentListener is attached.
     */
    private WFInputDialogFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WFInputDialogFragmentListener) {
            mListener = (WFInputDialogFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Hides the keyboard using the field's window token while the field is still attached, then
     * removes the fragment. The hiding is skipped if no field was chosen yet or no activity is
     * attached.
     */
    @Override
    public void removeDialog() {
        if (mEditText != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        super.removeDialog();
    }
}
