/*
 * Base fragment for the framework. It shows and removes dialog fragments tagged "dialog" plus
 * their id, and tells the attached activity when an old-style dialog is about to appear. Its
 * helpers also work while the fragment is detached. Dialog changes are committed allowing state
 * loss and are run either at once or on the next main-loop pass through one shared runnable. The
 * listener is set in onAttach only when the activity implements WFBaseFragmentListener and is
 * cleared in onDetach, so callers must handle null. The new-style dialog callbacks have empty
 * bodies, so subclasses override only the ones they need.
 */
package com.meldelix.wfframework.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.ui.dialog.DialogIdDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFCustomServerDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFInputDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFProgressDialogFragment;

public abstract class WFBaseFragment extends Fragment
        implements WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener {

    /**
     * Prefix for dialog tags; for example, dialog id 3 is stored under "dialog3", which is how a
     * duplicate is found and later removed.
     */
    public static final String DIALOG = "dialog";
    private static final String LOG_TAG = WFBaseFragment.class.getSimpleName();
    /**
     * Static, so it counts started but not yet stopped fragments across all instances; onStart
     * adds one and onStop subtracts one.
     */
    protected static int mActivityStackCounter;

    private WFBaseFragmentListener mFragmentListener;
    /**
     * Bound to the main looper, so deferred transactions run on the UI thread whichever thread
     * asked for them.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mCreated = false;

    /**
     * The null check matters because a posted run can happen after the fragment has been detached.
     */
    private final Runnable mExecutePendingTransactionsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getFragmentManager() != null) {
                getFragmentManager().executePendingTransactions();
            }
        }
    };

    /**
     * Callback interface for alert dialogs, delivering the dialog id of the event.
     */
    @Deprecated
    public interface WFAlertDialogListener {
        @Deprecated
        public void onOkDialog(int dialogId);

        @Deprecated
        public void onCancelDialog(int dialogId);
    }

    /**
     * Callback interface for input dialogs, delivering the dialog id and, on ok, the entered input.
     */
    @Deprecated
    public interface WFInputDialogListener {
        @Deprecated
        public void onOkDialog(int dialogId, String input);

        @Deprecated
        public void onCancelDialog(int dialogId);
    }

    public interface WFProgressDialogListener {
        public void onCancelDialog(int dialogId);
    }

    public WFBaseFragment() {
        super();
    }

    @Deprecated
    public void showDialog(int id) {
        showDialog(id, false);
    }

    /**
     * @param forceImmediateExecution If you truly need a fragment on the screen before the call to
     *                                showDialog returns say yes to this, otherwise this will queue the change to the
     *                                next time through the event loop.
     */
    @Deprecated
    public void showDialog(int id, boolean forceImmediateExecution) {
        if (getFragmentManager() != null) {
            DialogFragment newFragment;

            // At most one dialog per id: if a fragment already uses this tag, nothing is created
            // or shown.
            Fragment prev = getFragmentManager().findFragmentByTag(DIALOG + id);

            if (prev == null) {
                // The default createDialog returns null, so nothing is shown unless a subclass
                // builds the dialog.
                newFragment = createDialog(id);

                if (newFragment != null) {

                    // Tell the listener which kind of dialog is being shown when this fragment handles its callbacks.
                    if (getFragmentListener() == null) {
                        // No listener to tell when the attached activity does not implement it.
                    } else if (newFragment instanceof WFAlertDialogFragment &&
                            this instanceof WFBaseFragment.WFAlertDialogListener) {
                        // getFragmentListener returns null unless the attached activity implements
                        // WFBaseFragmentListener; that case is handled above.
                        getFragmentListener().onAlertDialogShown((WFBaseFragment.WFAlertDialogListener) this, id);
                    } else if (newFragment instanceof WFInputDialogFragment &&
                            this instanceof WFBaseFragment.WFInputDialogListener) {
                        getFragmentListener().onInputDialogShown((WFBaseFragment.WFInputDialogListener) this, id);
                    } else if (newFragment instanceof WFProgressDialogFragment &&
                            this instanceof WFBaseFragment.WFProgressDialogListener) {
                        getFragmentListener().onProgressDialogShown((WFBaseFragment.WFProgressDialogListener) this,
                                id);
                    } else if ((newFragment instanceof WFCustomServerDialogFragment) &&
                            (this instanceof WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener)) {
                        getFragmentListener()
                                .onCustomServerDialogShown(
                                        (WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener) this, id);
                    }

                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Added without a container id, so the DialogFragment is shown as its own
                    // window rather than placed into a view.
                    ft.add(newFragment, DIALOG + id);
                    ft.commitAllowingStateLoss();

                    // With false, the dialog appears on a later main-loop pass rather than before
                    // this method returns.
                    executePendingFragmentTransactions(forceImmediateExecution);
                }
            }
        }
    }

    public void showDialog(DialogIdDialogFragment dialogFragment) {
        showDialog(dialogFragment, false);
    }

    public void showDialog(DialogIdDialogFragment dialogFragment, boolean forceImmediateExecution) {
        if (getFragmentManager() != null) {

            // Same one-per-id rule as the id-based overload, but the fragment is supplied by the
            // caller, and no listener is told.
            Fragment prev = getFragmentManager().findFragmentByTag(DIALOG + dialogFragment.getDialogId());

            if (prev == null) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialogFragment, DIALOG + dialogFragment.getDialogId());
                ft.commitAllowingStateLoss();

                executePendingFragmentTransactions(forceImmediateExecution);
            }
        }
    }

    /**
     * Removes a dialog fragment of the given id if it currently exists in the fragment manager.
     *
     * @param id the id of the dialog to remove
     */
    public void removeDialog(int id) {
        if (getFragmentManager() != null) {
            final Fragment prev = getFragmentManager().findFragmentByTag(DIALOG + id);

            if (prev != null) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();

                // A found fragment that is no longer added is not removed, and an empty
                // transaction is committed.
                if (prev.isAdded()) {
                    ft.remove(prev);
                }

                ft.commitAllowingStateLoss();

                executePendingFragmentTransactions(false);
            }
        }
    }

    @Deprecated
    public DialogFragment createDialog(final int id, final Bundle args) {
        return createDialog(id);
    }

    @Deprecated
    public DialogFragment createDialog(final int id) {

        return null;
    }

    /**
     * @return True if the event was handled and shouldn't propogate.
     */
    public boolean onBackPressed() {
        // By default we let the event propagate.
        return false;
    }

    /**
     * Returns the application context when attached and the application instance when detached,
     * never the activity itself.
     */
    public Context getContext() {
        Activity activity = getActivity();
        return (activity != null) ? activity.getApplicationContext() : WFApplication.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        mActivityStackCounter++;
    }

    @Override
    public void onStop() {
        super.onStop();

        mActivityStackCounter--;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements the listener is stored; otherwise it stays null and
        // listener calls in this class are skipped.
        if (activity instanceof WFBaseFragmentListener) {
            mFragmentListener = (WFBaseFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentListener = null;
    }

    protected WFBaseFragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public String getSafeString(int resId) {
        final Context context = getContext();
        // The empty string is returned only when getContext yields null.
        return (context == null) ? "" : getContext().getString(resId);
    }

    // Returns a string safely handling the case where our fragment isn't yet attatched
    // to an activity.
    public String getSafeString(int resId, Object... formatArgs) {
        final Context context = getContext();
        // Format arguments are applied exactly as in Context.getString; a detached fragment still
        // resolves strings through the application.
        return (context == null) ? "" : getContext().getString(resId, formatArgs);
    }

    protected static final boolean isDebugMode() {
        return false;
    }

    /**
     * With forceImmediate set, the runnable runs on the caller's thread, which must then be the
     * main thread, because executePendingTransactions requires it. Otherwise it is posted to the
     * main looper.
     */
    protected void executePendingFragmentTransactions(boolean forceImmediate) {
        if (forceImmediate) {
            mExecutePendingTransactionsRunnable.run();
        } else {
            mMainThreadHandler.post(mExecutePendingTransactionsRunnable);
        }
    }

    /**
     * Becomes true in onCreate and is never reset in this class, so it stays true after the
     * fragment is destroyed.
     */
    protected boolean isCreated() {
        return mCreated;
    }

    /**
     * Implemented by host activities, such as WFBaseActivity, to learn which fragment is about to
     * show a dialog of which id.
     */
    public interface WFBaseFragmentListener {
        @Deprecated
        public void onAlertDialogShown(WFBaseFragment.WFAlertDialogListener caller, int dialogId);

        @Deprecated
        public void onInputDialogShown(WFBaseFragment.WFInputDialogListener caller, int dialogId);

        public void onProgressDialogShown(WFBaseFragment.WFProgressDialogListener caller, int dialogId);

        public void onCustomServerDialogShown(WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener caller,
                                              int dialogId);
    }


    /**
     * Empty defaults; WFBaseActivity sends these events to every attached fragment, so fragments
     * that do not care need no override.
     */
    @Override
    public void onPositiveButtonClicked(final int dialogId, final String input) {
    }

    @Override
    public void onNeutralButtonClicked(final int dialogId, final String input) {

    }

    @Override
    public void onNegativeButtonClicked(final int dialogId, final String input) {

    }

    @Override
    public void onDialogCancelled(int dialogId) {

    }
}
