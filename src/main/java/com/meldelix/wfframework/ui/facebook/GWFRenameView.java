/*
 * Draws the rename form: an edit field prefilled from a data source, plus cancel and confirm
 * buttons, with every user action forwarded to a delegate. The confirm button, the keyboard's Done
 * action and an Enter key release all send the field's raw text through onRename, while cancel
 * sends onCancelledRename. Nothing is validated here, and each event is dropped when no delegate
 * is set.
 */
package com.meldelix.wfframework.ui.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

public class GWFRenameView extends RelativeLayout implements TextView.OnEditorActionListener, View.OnKeyListener
{
    public interface GWFRenameViewDataSource
    {
        String getCurrentUserName();
    }

    public interface GWFRenameViewDelegate
    {
        void onCancelledRename(GWFRenameView from);

        void onRename(GWFRenameView from, String userName);
    }

    private Button mCancel;
    private Button mOk;

    private EditText mUserName;

    private GWFRenameViewDataSource mDataSource;
    private GWFRenameViewDelegate mDelegate;

    public GWFRenameView(Context context)
    {
        super(context);
        initialize();
    }

    public GWFRenameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public GWFRenameView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs from each constructor. The gwf_rename layout must provide edit_username, button_cancel
     * and button_connect. The click listener fields are already set here because field
     * initializers run right after super(...).
     */
    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.gwf_rename, this);

        mUserName = (EditText) findViewById(R.id.edit_username);
        mUserName.setOnEditorActionListener(this);
        mUserName.setOnKeyListener(this);

        mCancel = (Button) findViewById(R.id.button_cancel);
        mOk = (Button) findViewById(R.id.button_connect);

        mCancel.setOnClickListener(mOnClickCancelListener);
        mOk.setOnClickListener(mOnClickConnectListener);

    }

    public GWFRenameViewDataSource getDataSource()
    {
        return mDataSource;
    }

    public GWFRenameViewDelegate getDelegate()
    {
        return mDelegate;
    }

    public void setDataSource(GWFRenameViewDataSource pDataSource)
    {
        mDataSource = pDataSource;
    }

    public void setDelegate(GWFRenameViewDelegate pDelegate)
    {
        mDelegate = pDelegate;
    }

    /**
     * setDataSource must be called first, because this reads the name from the data source.
     */
    public void refreshUI()
    {
        mUserName.setText(mDataSource.getCurrentUserName());
    }

    private OnClickListener mOnClickCancelListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mDelegate != null)
                mDelegate.onCancelledRename(GWFRenameView.this);
        }
    };

    private OnClickListener mOnClickConnectListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mDelegate != null)
                mDelegate.onRename(GWFRenameView.this, mUserName.getText().toString());
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only Done on the username field triggers a rename. Returning false leaves the editor's
        // default handling in place.
        if (v.getId() == R.id.edit_username) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    if(mDelegate != null)
                        mDelegate.onRename(this, mUserName.getText().toString());
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is acted on only at key release, so the key-down of the same press is ignored.
        // Returning false lets the EditText still receive the key.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    if(mDelegate != null)
                        mDelegate.onRename(this, mUserName.getText().toString());
                default:
                    break;
            }
        }
        return false;
    }
}
