/*
 * Builds a login screen with three areas, each shown or hidden as a group: a provider choice (GWF,
 * ZAuth or Facebook), a GWF email form, and a ZAuth email and password form. Clicks, Enter presses
 * and editor actions first hide the soft keyboard and then report to a delegate, and the delegate
 * chooses what to show next by calling updateUI. A data source supplies stored credentials when
 * populateData is called, and the getters let the delegate read what the user typed. Nearly every
 * action that reaches the delegate is skipped when no delegate is set, so set it before the view
 * takes input.
 */
package com.meldelix.wfframework.ui.login;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;

/**
 * One instance is its own key, touch and editor-action listener for all its fields, so those
 * handlers tell the fields apart by view id.
 */
public class UserLoginView extends RelativeLayout implements View.OnKeyListener, View.OnTouchListener, TextView.OnEditorActionListener
{
    private static final String LOG_TAG = UserLoginView.class.getSimpleName();

    /**
     * Read only by populateData. Any method may return null to leave the matching field as it is.
     */
    public static interface UserLoginViewDataSource
    {
        public String getStoredGWFEmailAddress();
        public String getStoredZAuthEmailAddress();
        public String getStoredZAuthPassword();
    }

    /**
     * Each callback gets this view, so the receiver can read the typed text through
     * getGWFEmailAddress, getZAuthEmailAddress and getZAuthPassword.
     */
    public static interface UserLoginViewDelegate
    {
        public void onGWFSelect(UserLoginView view);
        public void onZAuthSelect(UserLoginView view);
        public void onFacebookSelect(UserLoginView view);
        public void onLogoButton(UserLoginView view);
        public void onSupport(UserLoginView view);
        public void onGwfCancel(UserLoginView view);
        public void onGwfConnect(UserLoginView view);
        public void onZAuthCancel(UserLoginView view);
        public void onZAuthConnect(UserLoginView view);
        public void onTroubleLoggingIn(UserLoginView view);
    }

    private ScrollView mLoginScrollView;
    private ViewGroup mLoginLayout;
    private ViewGroup mLoginSelectLayout;
    private ViewGroup mLayoutGWFLogin;
    private Button mLoginGWFConnectButton;
    private Button mLoginGWFCancelButton;
    private EditText mLoginGWFEmailAddressEditText;
    private ViewGroup mLoginZAuthLayout;
    private EditText mLoginZAuthEmailAddressEditText;
    private EditText mLoginZAuthPasswordEditText;
    private Button mLoginZAuthConnectButton;
    private Button mLoginZAuthCancelButton;
    private Button mLoginSelectGWFButton;
    private Button mLoginSelectZAuthButton;
    private Button mLoginSelectFacebookButton;
    private ViewGroup mLoginTroubleLayout;
    private TextView mLegalTextView;
    private ImageView mCopyrightImageView;
    private ImageView mSupportImageView;
    /**
     * Y position of the last ACTION_DOWN seen by onTouch. Both the scroll view and the inner
     * layout write it, so one gesture reaching either listener shares this value.
     */
    private float iOrigY;
    private UserLoginViewDataSource mDataSource;
    /**
     * When null, clicks and Enter presses only hide the keyboard, and the select buttons still
     * send their analytics event.
     */
    private UserLoginViewDelegate mDelegate;

    /**
     * Attached to the three area containers so that a tap on empty space inside a form closes the
     * keyboard without other effect.
     */
    private final OnClickListener mDismissKeyboardGWFOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            hideSoftInput();
        }
    };

    private final OnClickListener mTroubleOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onTroubleLoggingIn(UserLoginView.this);
            }
        }
    };

    private final OnClickListener mSupportOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onSupport(UserLoginView.this);
            }
        }
    };

    private final OnClickListener mLogoOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onLogoButton(UserLoginView.this);
            }
        }
    };

    private final OnClickListener mLoginGWFCancelOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onGwfCancel(UserLoginView.this);
            }
        }
    };

    private final OnClickListener mLoginZAuthCancelOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onZAuthCancel(UserLoginView.this);
            }
        }
    };

    /**
     * Goes through connectGWFAction, the same method used by Enter and the Done action, so every
     * GWF submit path behaves the same.
     */
    private final OnClickListener mLoginGWFConnectOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            connectGWFAction();
        }
    };

    private final OnClickListener mLoginZAuthConnectOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            connectZAuthAction();
        }
    };

    private final OnClickListener mLoginSelectGWFButtonOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Sent before the delegate check, so the click is recorded even when no delegate is
            // set; the uid is a session number made into a string.
            Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(Toybox.getAnalyticsManager().sessionRandomNegative()),
                "device_login_click", Toybox.getConfigManager().getSoftwareVersion(), Build.VERSION.RELEASE, Build.MODEL,
                CurrentDevice.getDeviceId(UserLoginView.this.getContext()), false);

            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                // The game mode starts only when a delegate exists to act on the choice. The ZAuth
                // listener below starts no mode.
                GameModeManager.getInstance().startMode("LoginGwf");
                UserLoginView.this.mDelegate.onGWFSelect(UserLoginView.this);
            }
        }
    };

    private final OnClickListener mLoginSelectZAuthButtonOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(Toybox.getAnalyticsManager().sessionRandomNegative()),
                "device_login_click", Toybox.getConfigManager().getSoftwareVersion(), Build.VERSION.RELEASE, Build.MODEL,
                CurrentDevice.getDeviceId(UserLoginView.this.getContext()), false);

            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                UserLoginView.this.mDelegate.onZAuthSelect(UserLoginView.this);
            }
        }
    };

    /**
     * Same order as the GWF select listener: analytics, hide keyboard, then start the "LoginFb"
     * mode and notify the delegate only if one is set.
     */
    private final OnClickListener mLoginSelectFacebookButtonOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(Toybox.getAnalyticsManager().sessionRandomNegative()),
                "device_login_click", Toybox.getConfigManager().getSoftwareVersion(), Build.VERSION.RELEASE, Build.MODEL,
                CurrentDevice.getDeviceId(UserLoginView.this.getContext()), false);

            hideSoftInput();

            if (UserLoginView.this.mDelegate != null)
            {
                GameModeManager.getInstance().startMode("LoginFb");
                UserLoginView.this.mDelegate.onFacebookSelect(UserLoginView.this);
            }
        }
    };

    public UserLoginView(Context context)
    {
        super(context);
        initialize();
    }

    public UserLoginView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public UserLoginView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Called from the constructor through initialize, so an override runs before any field of a
     * subclass is initialized and must not depend on one.
     */
    public int getLayout()
    {
        return R.layout.user_login;
    }

    private void initialize()
    {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Inflating with this as the root attaches the layout's children here, which lets the
        // findViewById calls below search this view.
        inflater.inflate(this.getLayout(), this);

        mLoginScrollView = (ScrollView) this.findViewById(R.id.scroll_user_login);
        // The scroll view and the inner layout both get the touch listener, so a tap on either one
        // can close the keyboard.
        mLoginScrollView.setOnTouchListener(this);

        mLoginLayout = (ViewGroup) this.findViewById(R.id.layout_user_login);
        mLoginLayout.setOnTouchListener(this);

        mLoginSelectLayout = (ViewGroup) mLoginLayout.findViewById(R.id.layout_user_login_select);
        mLoginSelectLayout.setOnClickListener(this.mDismissKeyboardGWFOnClickListener);
        mLoginSelectFacebookButton = (Button) mLoginLayout.findViewById(R.id.button_user_login_select_facebook);
        mLoginSelectFacebookButton.setOnClickListener(this.mLoginSelectFacebookButtonOnClickListener);
        mLoginSelectGWFButton = (Button) mLoginLayout.findViewById(R.id.button_user_login_select_gwf);
        mLoginSelectGWFButton.setOnClickListener(this.mLoginSelectGWFButtonOnClickListener);
        mLoginSelectZAuthButton = (Button) mLoginLayout.findViewById(R.id.button_user_login_select_zauth);
        mLoginSelectZAuthButton.setOnClickListener(this.mLoginSelectZAuthButtonOnClickListener);

        mLayoutGWFLogin = (ViewGroup) this.findViewById(R.id.layout_user_login_gwf);
        mLayoutGWFLogin.setOnClickListener(this.mDismissKeyboardGWFOnClickListener);
        mLoginGWFConnectButton = (Button) mLayoutGWFLogin.findViewById(R.id.button_user_login_gwf_connect);
        mLoginGWFConnectButton.setOnClickListener(this.mLoginGWFConnectOnClickListener);
        mLoginGWFCancelButton = (Button) mLayoutGWFLogin.findViewById(R.id.button_user_login_gwf_cancel);
        mLoginGWFCancelButton.setOnClickListener(this.mLoginGWFCancelOnClickListener);
        mLoginGWFEmailAddressEditText = (EditText) mLayoutGWFLogin.findViewById(R.id.edit_user_login_gwf_email);
        // Both the editor-action and key listeners are set, because a submit can arrive as an IME
        // action or as a raw Enter key event; onKey and onEditorAction together decide which one
        // connects.
        mLoginGWFEmailAddressEditText.setOnEditorActionListener(this);
        mLoginGWFEmailAddressEditText.setOnKeyListener(this);

        mLoginZAuthLayout = (ViewGroup) this.findViewById(R.id.layout_user_login_zauth);
        mLoginZAuthLayout.setOnClickListener(this.mDismissKeyboardGWFOnClickListener);
        mLoginZAuthEmailAddressEditText = (EditText) mLoginZAuthLayout.findViewById(R.id.edit_user_login_zauth_email);
        mLoginZAuthEmailAddressEditText.setOnEditorActionListener(this);
        mLoginZAuthEmailAddressEditText.setOnKeyListener(this);
        mLoginZAuthPasswordEditText = (EditText) mLoginZAuthLayout.findViewById(R.id.edit_user_login_zauth_password);
        mLoginZAuthPasswordEditText.setOnEditorActionListener(this);
        mLoginZAuthPasswordEditText.setOnKeyListener(this);
        mLoginZAuthConnectButton = (Button) mLoginZAuthLayout.findViewById(R.id.button_user_login_zauth_connect);
        mLoginZAuthConnectButton.setOnClickListener(this.mLoginZAuthConnectOnClickListener);
        mLoginZAuthCancelButton = (Button) mLoginZAuthLayout.findViewById(R.id.button_user_login_zauth_cancel);
        mLoginZAuthCancelButton.setOnClickListener(this.mLoginZAuthCancelOnClickListener);

        // The trouble row is a single click target that reports onTroubleLoggingIn, and updateUI
        // shows it only while a login form is visible.
        mLoginTroubleLayout = (ViewGroup) mLoginLayout.findViewById(R.id.layout_user_login_trouble);
        mLoginTroubleLayout.setOnClickListener(this.mTroubleOnClickListener);

        mLegalTextView = (TextView) mLoginLayout.findViewById(R.id.text_legal);
        // Needs the context and application values to be ready, because the text is built once
        // here and never refreshed.
        setLegalText();

        mCopyrightImageView = (ImageView) mLoginLayout.findViewById(R.id.image_copyright);
        mCopyrightImageView.setOnClickListener(this.mLogoOnClickListener);

        mSupportImageView = (ImageView) mLoginLayout.findViewById(R.id.support_link);
        mSupportImageView.setOnClickListener(this.mSupportOnClickListener);
    }

    public UserLoginViewDataSource getDataSource()
    {
        return this.mDataSource;
    }

    public UserLoginViewDelegate getDelegate()
    {
        return this.mDelegate;
    }

    public void setDataSource(UserLoginViewDataSource dataSource)
    {
        this.mDataSource = dataSource;
    }

    /**
     * Stored without a copy. Handlers read the field at event time, so the delegate can be
     * replaced at any point.
     */
    public void setDelegate(UserLoginViewDelegate delegate)
    {
        this.mDelegate = delegate;
    }

    /**
     * HideAll hides all four areas that updateUI controls, but not the legal text, logo or support
     * link.
     */
    public static enum LoginDisplayState
    {
        Options,
        GwfLogin,
        ZAuthLogin,
        HideAll,
    }

    /**
     * The switch runs inside post, so callers on any thread get their change on the UI thread on a
     * later pass; two calls in a row apply in order, and the last state wins.
     */
    public void updateUI(final LoginDisplayState displayState)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                switch (displayState)
                {
                    case Options:
                    {
                        mLoginSelectLayout.setVisibility(View.VISIBLE);
                        mLayoutGWFLogin.setVisibility(View.GONE);
                        mLoginZAuthLayout.setVisibility(View.GONE);
                        // The trouble row stays hidden on the provider choice and is shown only
                        // with a login form.
                        mLoginTroubleLayout.setVisibility(View.GONE);
                        break;
                    }
                    case GwfLogin:
                    {
                        mLoginSelectLayout.setVisibility(View.GONE);
                        mLayoutGWFLogin.setVisibility(View.VISIBLE);
                        mLoginZAuthLayout.setVisibility(View.GONE);
                        mLoginTroubleLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case ZAuthLogin:
                    {
                        mLoginSelectLayout.setVisibility(View.GONE);
                        mLayoutGWFLogin.setVisibility(View.GONE);
                        mLoginZAuthLayout.setVisibility(View.VISIBLE);
                        mLoginTroubleLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case HideAll:
                    {
                        mLoginSelectLayout.setVisibility(View.GONE);
                        mLayoutGWFLogin.setVisibility(View.GONE);
                        mLoginZAuthLayout.setVisibility(View.GONE);
                        mLoginTroubleLayout.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Registered on the GWF email, ZAuth email and ZAuth password fields.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Acts only on key release so one Enter press triggers one connect; only the GWF email and
        // ZAuth password fields submit, while Enter in the ZAuth email field is ignored here.
        // Enter key-down in a submitting field is consumed so the editor action does not also
        // connect; otherwise returning false leaves the event to the field's default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
            && (v.getId() == R.id.edit_user_login_gwf_email || v.getId() == R.id.edit_user_login_zauth_password))
        {
            return true;
        }
        // The ZAuth email field reaches this point too, but matches neither id, so it falls
        // through and leaves Enter to the field itself.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            if (v.getId() == R.id.edit_user_login_gwf_email)
            {
                this.connectGWFAction();
            }
            else if (v.getId() == R.id.edit_user_login_zauth_password)
            {
                this.connectZAuthAction();
            }
        }
        return false;
    }

    /**
     * Returns true when the action is Done or IME_NULL for any of the three fields, even the ZAuth
     * email field, where nothing connects; that stops the editor's default handling of the action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean dispatched = false;

        if (event != null)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // A hardware Enter can send key-down with a growing repeat count while held.
                // Acting only on count 0 means holding the key connects once.
                if (event.getRepeatCount() == 0)
                {
                    // IME_NULL is the id used when the action comes from a raw Enter key, and
                    // IME_ACTION_DONE comes from the keyboard's Done button.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                    {
                        dispatched = true;

                        if (v.getId() == R.id.edit_user_login_gwf_email)
                        {
                            this.connectGWFAction();
                        }
                        else if (v.getId() == R.id.edit_user_login_zauth_password)
                        {
                            this.connectZAuthAction();
                        }
                    }
                }
            }
        }
        else
        {
            // A null event means the action came from the soft keyboard itself rather than a key
            // event, so there is no key-down or repeat to check.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
            {
                dispatched = true;

                if (v.getId() == R.id.edit_user_login_gwf_email)
                {
                    this.connectGWFAction();
                }
                else if (v.getId() == R.id.edit_user_login_zauth_password)
                {
                    this.connectZAuthAction();
                }
            }
        }

        // False for other action ids, such as Next, and for key-up events, so the framework
        // handles those as usual.
        return dispatched;
    }

    /**
     * Hides the keyboard before the callback so it is already closing if the delegate switches
     * screens or shows a dialog.
     */
    private void connectGWFAction()
    {
        hideSoftInput();

        if (this.mDelegate != null)
        {
            this.mDelegate.onGwfConnect(this);
        }
    }

    private void connectZAuthAction()
    {
        hideSoftInput();

        if (this.mDelegate != null)
        {
            this.mDelegate.onZAuthConnect(this);
        }
    }

    /**
     * Tells a tap from a scroll by checking that the pointer's Y on release is exactly its Y on
     * press. For example, a press at 240.0 and release at 240.0 closes the keyboard, while a
     * release at 239.5 counts as a scroll.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            iOrigY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (iOrigY == event.getY())
            {
                hideSoftInput();

                return false;
            }
        }

        // Returns false on every path so the scroll view still scrolls and children still get
        // their clicks.
        return false;
    }

    /**
     * Returns the text exactly as typed, with no trimming or checks, so an empty field gives an
     * empty string.
     */
    public String getGWFEmailAddress()
    {
        return mLoginGWFEmailAddressEditText.getText().toString();
    }

    public String getZAuthEmailAddress()
    {
        return mLoginZAuthEmailAddressEditText.getText().toString();
    }

    public String getZAuthPassword()
    {
        return mLoginZAuthPasswordEditText.getText().toString();
    }

    /**
     * Does nothing with no data source. Each null value keeps that field's current text, while an
     * empty string clears it.
     */
    public void populateData()
    {
        UserLoginViewDataSource userDataSource = this.getDataSource();

        if (userDataSource != null)
        {
            String storedGWFEmail = mDataSource.getStoredGWFEmailAddress();

            if (storedGWFEmail != null)
            {
                mLoginGWFEmailAddressEditText.setText(storedGWFEmail);
            }

            String storedZauthEmail = mDataSource.getStoredZAuthEmailAddress();

            if (storedZauthEmail != null)
            {
                mLoginZAuthEmailAddressEditText.setText(storedZauthEmail);
            }

            String storedPassword = mDataSource.getStoredZAuthPassword();

            if (storedPassword != null)
            {
                mLoginZAuthPasswordEditText.setText(storedPassword);
            }
        }
    }

    /**
     * Any view in this window gives the same window token; the scroll view is used because it is
     * always inflated.
     */
    private void hideSoftInput()
    {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mLoginScrollView.getWindowToken(), 0);
    }

    private void setLegalText()
    {
        String text = String.format("%s <sup><small>%s</small></sup>, version %s, %s", WFApplication.getApplicationFullName(this.getContext()), WFApplication.getApplication().isRegisteredTrademark() ? "&reg;" : "&trade;", ApplicationUtils.getVersionName(this.getContext()), this.getContext().getString(R.string.txt_copyright));
        mLegalTextView.setText(Html.fromHtml(text));
    }

    /**
     * Returns true here, and a subclass can override it since it is protected; setLegalText asks
     * WFApplication, not this method.
     */
    protected boolean isRegisteredTrademark()
    {
        return true;
    }

    /**
     * Posted so the view lookups run after the current layout pass. If either the splash or the
     * content view is missing from this layout, it does nothing.
     */
    public void showSplash()
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                final ViewGroup splash = (ViewGroup) UserLoginView.this.findViewById(R.id.splash_screen);

                if (splash != null)
                {
                    final ViewGroup contentView = (ViewGroup) UserLoginView.this.findViewById(R.id.content_view);

                    if (contentView != null)
                    {
                        // INVISIBLE, not GONE, keeps the content's space in the layout, so nothing
                        // jumps when it is shown again.
                        contentView.setVisibility(View.INVISIBLE);
                        splash.setVisibility(View.VISIBLE);

                        // The splash stays up for 2000 ms after the posted runnable runs, not
                        // after showSplash is called.
                        UserLoginView.this.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                contentView.setVisibility(View.VISIBLE);

                                splash.setVisibility(View.GONE);
                                // Clearing the splash's children and detaching it from this view
                                // frees the splash views. A later call then finds no splash and
                                // does nothing, as long as the splash was a direct child here.
                                splash.removeAllViews();
                                UserLoginView.this.removeView(splash);
                            }
                        }, 2000);
                    }
                }
            }
        });
    }
}
