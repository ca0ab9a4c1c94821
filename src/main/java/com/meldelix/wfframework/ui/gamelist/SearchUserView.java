/*
 * Compound view holding a name field with autocomplete, a search button and a background area.
 * Three inputs lead to findUser: the button, the editor's Done or null action, and an Enter key
 * release. findUser passes the raw field text to the delegate and hides the keyboard. The data
 * source is read once, in setDataSource, to fill the autocomplete adapter, and refreshUI raises
 * the keyboard outside landscape.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

import java.util.List;

public class SearchUserView extends RelativeLayout {

    private Button mSearch;
    private RelativeLayout mLayoutSearchUser;
    private AutoCompleteTextView mUserName;
    private SearchUserViewDelegate mDelegate;
    private SearchUserViewDataSource mDataSource;

    public SearchUserView(Context context) {
        super(context);
        initialize();
    }

    public SearchUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchUserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Called from every constructor, so the child views and listeners exist before any setter
     * runs; setDataSource relies on mUserName being found here.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_user, this);

        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(mSearchButtonClickListener);

        mUserName = (AutoCompleteTextView) findViewById(R.id.edit_search);
        mUserName.setOnEditorActionListener(mEditorActionListener);
        mUserName.setOnKeyListener(mUserNameKeyListener);

        mLayoutSearchUser = (RelativeLayout) findViewById(R.id.relative_search_user);
        // Taps on the background layout hide the soft keyboard without starting a search.
        mLayoutSearchUser.setOnClickListener(mDismissKeyboardOnClickListener);
    }

    public SearchUserViewDataSource getDataSource() {
        return mDataSource;
    }

    public SearchUserViewDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * The adapter is built from the list returned at this moment, so later changes to stored users
     * show only after another call. Passing null keeps the existing adapter.
     */
    public void setDataSource(SearchUserViewDataSource value) {
        mDataSource = value;

        if (mDataSource != null) {
            mUserName.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.search_user_auto_complete_list, mDataSource.getAllUsersExceptCurrent()));
        }
    }

    public void setDelegate(SearchUserViewDelegate value) {
        mDelegate = value;
    }

    private OnClickListener mSearchButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            findUser();
        }
    };

    /*
     * User hit the 'Done' button 
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        // With a key event, only the first ACTION_DOWN counts, so holding Enter does not search
        // repeatedly. With no event, as with a soft keyboard action, the action id alone decides.
        // Returning true consumes the action; other ids and other views fall through to false.
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == R.id.edit_search) {
                if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                            findUser();
                            return true;
                        }
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    findUser();
                    return true;
                }
            }

            return false;
        }
    };

    private OnKeyListener mUserNameKeyListener = new OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Fires on key release, so one press gives one search; returning false leaves the key
            // event to the field's normal handling.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                findUser();
            }
            return false;
        }
    };

    private final OnClickListener mDismissKeyboardOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
        }
    };

    /**
     * The text is passed untrimmed; trimming and validation belong to the delegate. The keyboard
     * is hidden even when no delegate is set.
     */
    private void findUser() {
        if (mDelegate != null) {
            mDelegate.onSearchUser(this, mUserName.getText().toString());
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
    }

    public void refreshUI() {
        // Open the keyboard when the screen is in portrait.
        int orientation = getResources().getConfiguration().orientation;

        // Any orientation other than landscape gets the keyboard. toggleSoftInput flips the
        // keyboard's state, so a call while it is already showing can hide it.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Receives each search request with the field's text exactly as typed.
     */
    public static interface SearchUserViewDelegate {
        /**
         * When the user "searches" for a user call this
         * @param view - The caller
         * @param username - The string username to search
         */
        public void onSearchUser(SearchUserView view, String username);
    }

    /**
     * Supplies the names offered by the autocomplete; they are read only when setDataSource is
     * called.
     */
    public static interface SearchUserViewDataSource {
        public List<String> getAllUsersExceptCurrent();
    }
}
