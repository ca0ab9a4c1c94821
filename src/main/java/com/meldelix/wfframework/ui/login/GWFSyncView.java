/*
 * A compound view that inflates the email and password form into itself and reports user actions
 * to a delegate. Every constructor calls initialize, which looks up the fields and buttons,
 * registers this view as the editor-action and key listener on both fields, attaches the button
 * listeners and, outside landscape, forces the soft keyboard up. The Cancel button and the back
 * key call onCancelSync. The Connect button, Done on the password field and Enter key-up call
 * onSync with the current field text. Every path except the back key hides the keyboard first, and
 * all of them do nothing while no delegate is set.
 */
package com.meldelix.wfframework.ui.login;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

public class GWFSyncView extends RelativeLayout implements
		TextView.OnEditorActionListener, View.OnKeyListener {

	public interface GWFSyncViewDataSource {

	}

	public interface GWFSyncViewDelegate {
		void onCancelSync(GWFSyncView view);

		void onSync(GWFSyncView view, String email, String password);
	}

	private EditText mEmail;
	private EditText mPassword;
	private Button mCancel;
	private Button mOk;

	public GWFSyncView(Context context) {
		super(context);
		initialize();
	}

	public GWFSyncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public GWFSyncView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Passing this as the root attaches the inflated children to this view, so the lookups
		// that follow find them; this step has to come first.
		LayoutInflater.from(getContext()).inflate(R.layout.gwf_sync, this);
		mEmail = (EditText) findViewById(R.id.edit_email);
		mEmail.setOnEditorActionListener(GWFSyncView.this);
        mEmail.setOnKeyListener(GWFSyncView.this);
		mPassword = (EditText) findViewById(R.id.edit_password);
		mPassword.setOnEditorActionListener(GWFSyncView.this);
        mPassword.setOnKeyListener(GWFSyncView.this);

		mCancel = (Button) findViewById(R.id.button_cancel);
		mOk = (Button) findViewById(R.id.button_connect);

		mCancel.setOnClickListener(mCancelOnClickListener);
		mOk.setOnClickListener(mOkOnClickListener);
		
		// Unless the orientation is landscape, show the keyboard by default.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which is why each
			// submit and cancel path below hides it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	//
	// DataSource wrappers
	//

	public void refreshUI() {
	}

	//
	// DataSource / Delegate accessors
	//

	private GWFSyncViewDataSource mDataSource;
	private GWFSyncViewDelegate mDelegate;

	public GWFSyncViewDataSource getDataSource() {
		return mDataSource;
	}

	public GWFSyncViewDelegate getDelegate() {
		return mDelegate;
	}

	public void setDataSource(GWFSyncViewDataSource dataSource) {
		mDataSource = dataSource;
	}

	public void setDelegate(GWFSyncViewDelegate delegate) {
		mDelegate = delegate;
	}

	//
	// Internals
	//

	private final OnClickListener mCancelOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The password field's window token is shared by both fields, so this closes the
            // keyboard whichever field has focus.
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
				mDelegate.onCancelSync(GWFSyncView.this);
            }
		}
	};

	private final OnClickListener mOkOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                // The text is read at click time and passed on unchecked; empty fields arrive as
                // empty strings.
                mDelegate.onSync(GWFSyncView.this, mEmail.getText().toString(),
						mPassword.getText().toString()); }
		}
	};

	//
	// TextView.OnEditorActionListener events
	//

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handle the "Done" button from the soft keyboard.
		switch (v.getId()) {
		// Only the password field reacts here; it is the field whose keyboard shows Done.
		case R.id.edit_password:
			// Any action other than Done on the password field is ignored, and the email field
			// never triggers a sync from here.
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				if (mDelegate != null) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
					mDelegate.onSync(this, mEmail.getText().toString(),
							mPassword.getText().toString());
                }
                    break;
			default:
                    break;
            }
			break;
		default:
            break;
        }

		// Returning false even after a Done sync lets the editor still run its own default
		// handling for the action.
		return false;
    }

    // OnKey events

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        // Handle "BACK" button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDelegate != null)
                mDelegate.onCancelSync(GWFSyncView.this);
            handled = true;
        } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            // Handle the "ENTER" key
            if (mDelegate != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                mDelegate.onSync(this, mEmail.getText().toString(), mPassword.getText().toString());
            }
            // Only Enter key-up is consumed; the key-down falls through with handled false.
            handled = true;
        }

        return handled;
	}
}
