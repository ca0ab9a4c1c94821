/*
 * Base activity for the framework's screens. It keeps a root fragment in a container, sends back
 * presses and dialog callbacks to fragments, and reacts to user deauthorization. A receiver
 * registered in onCreate and unregistered in onDestroy catches the unauthorized-access broadcast,
 * sets a static flag and finishes. Activities created while the flag is set finish at once unless
 * a subclass blocks it. onResume and onPause switch background sync and game-watcher polling on
 * overridable switches. Old-style dialog callbacks reach only the fragment in the container, while
 * new-style alert callbacks reach every still-alive attached fragment, which are tracked through
 * weak references.
 */
package com.meldelix.wfframework.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.base.BaseActivity;
import com.meldelix.toybox.benchmark.Benchmark;
import com.meldelix.toybox.lvl.LicenseCheckHandler;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.payments.WFLicenseCheckHandler;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;
import com.meldelix.wfframework.ui.dialog.WFAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFCustomServerDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFInputDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * WFBaseActivity is one of the core classes of the framework. It adds additional functionality to the base
 * activity, and is the primary location for common handling for activities.
 */
public abstract class WFBaseActivity extends BaseActivity implements WFBaseFragment.WFBaseFragmentListener,
        WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener,
        WFAlertDialogFragment.WFAlertDialogFragmentListener,
        WFInputDialogFragment.WFInputDialogFragmentListener,
        WFProgressDialogFragment.WFProgressDialogFragmentListener,
        WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener {
    private static final String LOG_TAG = WFBaseActivity.class.getName();

    /**
     * Static, so one value is shared by every activity in the process. This class only ever sets
     * it to true, in onUserDeauthorized.
     */
    protected static boolean sUserWasDeauthorized = false;

    private Benchmark mBenchmark;

    /**
     * Weak references, so tracking a fragment never keeps it from being collected. The list itself
     * is the lock, because attaching adds to it while getAllFragments prunes it.
     */
    private final List<WeakReference<Fragment>> mFragments = new ArrayList<WeakReference<Fragment>>();

    /**
     * Any broadcast matching the unauthorized-access filter registered in onCreate goes through
     * onUserDeauthorized, so subclasses can change the reaction there.
     */
    private final BroadcastReceiver mDeauthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserDeauthorized();
        }
    };

    /**
     * Subclasses return true to stay open when created after a deauthorization has been flagged.
     */
    protected boolean blockAutoFinishOnUserDeauthorized() {
        return false;
    }

    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);

        // Registered with the action from WFRemoteServiceCommand for the application context. The
        // matching unregister is in onDestroy, so every created activity must also pass through
        // onDestroy.
        registerReceiver(mDeauthReceiver, new IntentFilter(WFRemoteServiceCommand.getUnauthorizedAccessAction(
                getApplicationContext())));

        // Checked after registration, so an activity that finishes here still holds a registered
        // receiver that onDestroy can unregister.
        if (!blockAutoFinishOnUserDeauthorized()) {
            if (sUserWasDeauthorized) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, balancing the registration made in onCreate.
        unregisterReceiver(mDeauthReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set the volume to be game specific.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Pending background sync is cancelled while the activity is in front and scheduled again
        // in onPause. Sync is therefore handed to the background only when the activity leaves the
        // foreground.
        if (shouldScheduleSyncInBackground()) {
            WFSyncServiceManager.getInstance().cancelSyncInBackground(this);
        }

        // Polling starts here and stops in onPause, so it runs only between resume and pause for
        // activities that opt in.
        if (shouldRunGameWatcher()) {
            WFFramework.getGameCenter().startGameWatcherPolling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (shouldScheduleSyncInBackground()) {
            WFSyncServiceManager.getInstance().scheduleSync(this);
        }

        if (shouldRunGameWatcher()) {
            WFFramework.getGameCenter().stopGameWatcherPolling();
        }
    }

    // We want to override this so we can handle the back button. We notify the top most fragment so that it can
    // decide what to do.
    public void onBackPressed() {
        // The top fragment gets the first chance to consume back. If the container is empty, or
        // the fragment returns false, the platform default runs instead.
        final WFBaseFragment fragment = getTopFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }

    }

    /**
     * Called for every fragment attached to this activity, including dialog fragments. Each call
     * adds one weak reference, which later makes the fragment a target of new-style dialog events.
     */
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        synchronized (mFragments) {
            mFragments.add(new WeakReference<Fragment>(fragment));
        }
    }

    protected boolean shouldScheduleSyncInBackground() {
        return true;
    }

    /**
     * Subclasses return true to poll the game watcher while resumed.
     */
    protected boolean shouldRunGameWatcher() {
        // by default the game watcher is off.
        return false;
    }

    protected boolean shouldUpdateAssetManagerStatus() {
        return true;
    }

    /**
     * Returns whatever sits in the container cast to WFBaseFragment. Any other fragment type there
     * makes the cast throw ClassCastException.
     */
    protected WFBaseFragment getTopFragment() {
        return (WFBaseFragment) getSupportFragmentManager().findFragmentById(getFragmentContainerId());
    }

    /**
     * Adds a fragment only when none is found under this class's root tag. After re-creation with
     * restored fragments, a second root is therefore not added. Pending transactions run at once,
     * so getRootFragment and getTopFragment see the new fragment on return. It uses commit rather
     * than commitAllowingStateLoss, so it must run before the activity state is saved.
     */
    protected void loadInitialFragment() {
        if (getRootFragment() == null) {
            final Fragment fragment = newFragment();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(getFragmentContainerId(), fragment, getRootFragmentTag()).commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * For example, a subclass named GameActivity gets the tag "GameActivity-RootFragment". Each
     * activity class gets its own tag.
     */
    private String getRootFragmentTag() {
        return getClass().getSimpleName() + "-RootFragment";
    }

    protected abstract WFBaseFragment newFragment();

    /**
     * Sets the shared flag before finishing, so activities created afterwards close in onCreate.
     */
    protected void onUserDeauthorized() {
        sUserWasDeauthorized = true;
        finish();
    }

    @Override
    public void onCancel(WFAlertDialogFragment frag, int dialogId) {
        // Old-style alert callbacks go only to the container's fragment, and only when it
        // implements the matching listener; otherwise the event is dropped. The dialog handlers
        // that follow use the same rule.
        WFBaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof WFBaseFragment.WFAlertDialogListener) {
            ((WFBaseFragment.WFAlertDialogListener) fragment).onCancelDialog(dialogId);
        }
    }

    @Override
    public void onOk(WFAlertDialogFragment frag, int dialogId) {
        WFBaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof WFBaseFragment.WFAlertDialogListener) {
            ((WFBaseFragment.WFAlertDialogListener) fragment).onOkDialog(dialogId);
        }
    }

    @Override
    public void onOk(WFInputDialogFragment frag, int dialogId, String input) {
        WFBaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof WFBaseFragment.WFInputDialogListener) {
            ((WFBaseFragment.WFInputDialogListener) fragment).onOkDialog(dialogId, input);
        }
    }

    @Override
    public void onButtonClicked(WFCustomServerDialogFragment fragment,
            WFCustomServerDialog.WFCustomServerDialogButton button) {
        // Custom server dialog button clicks are passed through unchanged to the top fragment when
        // it implements the same listener interface as this activity.
        WFBaseFragment baseFragment = getTopFragment();
        if (baseFragment != null
                && baseFragment instanceof WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener) {
            ((WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener) baseFragment).onButtonClicked(
                    fragment, button);
        }
    }

    @Override
    public void onCancel(WFInputDialogFragment frag, int dialogId) {
        WFBaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof WFBaseFragment.WFInputDialogListener) {
            ((WFBaseFragment.WFInputDialogListener) fragment).onCancelDialog(dialogId);
        }
    }

    @Override
    public void onCancel(WFProgressDialogFragment fragment, int dialogId) {
        WFBaseFragment baseFragment = getTopFragment();
        if (baseFragment != null && baseFragment instanceof WFBaseFragment.WFProgressDialogListener) {
            ((WFBaseFragment.WFProgressDialogListener) baseFragment).onCancelDialog(dialogId);
        }
    }

    /**
     * Left empty. Subclasses can override these hooks to learn which fragment is about to show a
     * dialog with a given id; WFBaseFragment.showDialog calls them before committing the dialog.
     */
    @Override
    public void onAlertDialogShown(WFBaseFragment.WFAlertDialogListener listener, int dialogId) {
    }

    @Override
    public void onInputDialogShown(WFBaseFragment.WFInputDialogListener listener, int dialogId) {
    }

    @Override
    public void onProgressDialogShown(WFBaseFragment.WFProgressDialogListener listener, int dialogId) {
    }

    @Override
    public void onCustomServerDialogShown(WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener listener,
                                          int dialogId) {
    }

    /**
     * Defaults to the window's content view, so activities that set no layout can still host the
     * root fragment. BaseWebActivity overrides it with its own container.
     */
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    protected WFBaseFragment getRootFragment() {
        return (WFBaseFragment) getSupportFragmentManager().findFragmentByTag(getRootFragmentTag());
    }

    /**
     * This class never applies this layout itself. BaseWebActivity passes its override to
     * setContentView.
     */
    protected int getActivityLayoutId() {
        return R.layout.fragment_container_activity;
    }

    /**
     * Adds the fragment on top of the container without replacing anything or adding to the back
     * stack. Custom animations apply only when both ids differ from -1, which the one-argument
     * overload passes to mean none. commitAllowingStateLoss lets this run after state is saved, at
     * the risk that the change is lost on restore. Executing pending transactions makes the
     * fragment present on return.
     */
    protected void showFragment(final WFBaseFragment fragment, final int customInAnimationId,
                                final int customOutAnimationId) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (customInAnimationId != -1 && customOutAnimationId != -1) {
            ft.setCustomAnimations(customInAnimationId, customOutAnimationId);
        }

        ft.add(getFragmentContainerId(), fragment).commitAllowingStateLoss();

        getSupportFragmentManager().executePendingTransactions();
    }

    protected void showFragment(final WFBaseFragment fragment) {
        showFragment(fragment, -1, -1);
    }

    /**
     * A null fragment is ignored. Otherwise the fragment is removed at once, with the same
     * state-loss allowance as showFragment.
     */
    protected void dismissFragment(final WFBaseFragment fragment) {
        if (fragment != null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected LicenseCheckHandler getLicenseCheckHandler() {
        return new WFLicenseCheckHandler();
    }

    @Override
    public boolean allowInterstitialPrecache() {
        // Interstitial precaching follows the "greystripe-precaching" feature flag.
        return Toybox.getFeatureManager().isActive("greystripe-precaching");
    }

    /**
     * This method returns all the active fragments.  It does this by clearing up any memory associated with weak
     * references to dead (GC collected) fragments.
     *
     * @return A list of active Fragment objects (not weak references)
     */
    private List<Fragment> getAllFragments() {
        // The caller gets a separate snapshot list. Fragments attaching while an event is
        // delivered change only mFragments, not the list being looped over.
        final List<Fragment> fragments = new ArrayList<>();
        final List<WeakReference<Fragment>> deadFragments = new ArrayList<>();

        synchronized (mFragments) {
            for (WeakReference<Fragment> fragmentReference : mFragments) {
                Fragment fragment = fragmentReference.get();

                if (fragment == null) {
                    deadFragments.add(fragmentReference); // If the Fragment has been GC collected
                } else {
                    fragments.add(fragment); // Active Fragment
                }
            }

            // Dropping collected references here keeps the list from growing with every fragment
            // ever attached.
            mFragments.removeAll(deadFragments);
        }

        return fragments;
    }

    /**
     * Unlike the old-style callbacks, every live attached fragment that implements the listener
     * receives the event, not only the top one. WFBaseFragment implements these methods with empty
     * bodies, so fragments that don't override them ignore the event.
     */
    public void onPositiveButtonClicked(final int dialogId, final String input) {

        // We use these to allow all fragments in the BackStack receive these events
        List<Fragment> fragments = getAllFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) fragment)
                        .onPositiveButtonClicked(dialogId, input);
            }
        }
    }

    public void onNeutralButtonClicked(final int dialogId, final String input) {

        // We use these to allow all fragments in the BackStack receive these events
        List<Fragment> fragments = getAllFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) fragment)
                        .onNeutralButtonClicked(dialogId, input);
            }
        }
    }

    public void onNegativeButtonClicked(final int dialogId, final String input) {

        // We use these to allow all fragments in the BackStack receive these events
        List<Fragment> fragments = getAllFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) fragment)
                        .onNegativeButtonClicked(dialogId, input);
            }
        }
    }

    public void onDialogCancelled(final int dialogId) {
        // We use these to allow all fragments in the BackStack receive these events
        List<Fragment> fragments = getAllFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener) fragment).onDialogCancelled(dialogId);
            }
        }
    }
}
