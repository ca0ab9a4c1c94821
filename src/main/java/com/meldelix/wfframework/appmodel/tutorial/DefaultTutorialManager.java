/*
 * Keeps an in-memory registry of tutorials keyed by id and shows a tutorial in a TutorialDialog
 * only until its id is recorded as shown. Shown ids are stored as boolean entries in a private
 * shared-preferences file. registerTutorial fills the registry, and displayTutorial then checks
 * the runtime allowed flag, the enabled flag on the current user's preferences and the shown
 * record before presenting. Presented dialogs go into a static list, and every close path trims
 * that list from the front through dismissDialog.
 */
package com.meldelix.wfframework.appmodel.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * TutorialManager
 *
 * A manager for handling tutorials.
 */
public class DefaultTutorialManager implements TutorialManager {
    /**
     * Holds a tutorial's id, the name used as the analytics label, and the layout inflated into
     * the dialog's content area.
     */
    public static class Tutorial {
        private int mTutorialId;
        private String mTutorialName;
        private int mTutorialLayoutId;

        public Tutorial(int tutorialId, String tutorialName, int tutorialLayoutId) {
            mTutorialId = tutorialId;
            mTutorialName = tutorialName;
            mTutorialLayoutId = tutorialLayoutId;
        }

        public int getTutorialId() {
            return mTutorialId;
        }

        public int getTutorialLayoutId() {
            return mTutorialLayoutId;
        }

        public String getTutorialName() {
            return mTutorialName;
        }
    }

    /**
     * Eagerly created, and the constructor is private, so this is the only instance.
     */
    private static final DefaultTutorialManager sSingleton = new DefaultTutorialManager();

    /**
     * A runtime-only switch that starts true and is not stored anywhere. displayTutorial checks it
     * before anything else.
     */
    private boolean mTutorialsAllowed = true;

    /**
     * Keyed by tutorial id. Registering the same id again replaces the earlier entry.
     */
    private SparseArray<Tutorial> mTutorials;
    /**
     * Static and shared, holding presented dialogs in the order they were shown. dismissDialog
     * only ever acts on the entry at index 0.
     */
    private static List<TutorialDialog> mDialogs = new ArrayList<TutorialDialog>(2);

    // Shared preference name.
    private static final String TUTORIAL_SHARED_PREFS = "WFTutorials";

    /**
     * Shared by every presented dialog. It clears the enabled flag in user preferences, so later
     * displayTutorial calls show nothing until tutorials are enabled again, then closes the oldest
     * tracked dialog.
     */
    private final View.OnClickListener mTutorialNoMoreHelpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CLICK);
            setTutorialsEnabled(false);
            dismissDialog();
        }
    };

    public static DefaultTutorialManager getInstance() {
        return sSingleton;
    }

    private DefaultTutorialManager() {
        mTutorials = new SparseArray<Tutorial>();
    }

    @Override
    public void displayTutorial(Context context, int tutorialId, boolean force, TutorialCallback callback) {
        // Ids that were never registered are ignored silently, as is any call while tutorials are
        // disallowed.
        if(mTutorialsAllowed) {
            Tutorial tutorial = mTutorials.get(tutorialId);
            if(tutorial != null) {
                if (areTutorialsEnabled() &&
                        (!hasShownTutorial(context, tutorialId))) {
                    presentTutorial(context, tutorial, callback);

                    // Recorded as soon as the dialog is presented, not when it completes. A
                    // tutorial closed by back or by no-more-help therefore still counts as shown.
                    recordShownTutorial(context, tutorialId);
                }
            }
        }
    }

    private static void recordShownTutorial(Context context, int tutorialId) {
        SharedPreferences sp = context.getSharedPreferences(TUTORIAL_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is the id's decimal string; for example, id 7 is stored as "7" mapped to true.
        editor.putBoolean(String.valueOf(tutorialId), Boolean.TRUE);
        SharedPreferencesCompat.apply(editor);
    }

    private static void unrecordShownTutorial(Context context, int tutorialId) {
        SharedPreferences sp = context.getSharedPreferences(TUTORIAL_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes false instead of removing the key. hasShownTutorial reads false the same as an
        // absent key.
        editor.putBoolean(String.valueOf(tutorialId), Boolean.FALSE);
        SharedPreferencesCompat.apply(editor);
    }

    @Override
    public void resetTutorialsShown(Context context) {
        // Only currently registered ids are reset. Entries for ids that are no longer registered
        // keep their value.
        for(int i = 0; i <  mTutorials.size(); i++) {
            unrecordShownTutorial(context, mTutorials.valueAt(i).getTutorialId());
        }
    }

    @Override
    public boolean hasShownTutorial(Context context, int tutorialId) {
        // Get the SharedPrefs and determine whether or not we've done this.
        SharedPreferences sp = context.getSharedPreferences(TUTORIAL_SHARED_PREFS, Context.MODE_PRIVATE);

        // Ids never recorded default to false, so they count as not yet shown.
        return sp.getBoolean(String.valueOf(tutorialId), Boolean.FALSE);
    }

    @Override
    public void registerTutorial(Context context, int tutorialId, String tutorialName, int tutorialLayoutId) {
        mTutorials.put(tutorialId, new Tutorial(tutorialId, tutorialName, tutorialLayoutId));
    }

    private static void dismissDialog() {
        // An empty list makes this a no-op. Otherwise only the oldest tracked dialog is handled.
        if(mDialogs.size() > 0) {
            TutorialDialog dialog = mDialogs.get(0);
            if(dialog != null) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Removed from tracking even when it is no longer showing, such as after its own
                // button dismissed it.
                mDialogs.remove(dialog);
            }
        }
    }

    private void presentTutorial(Context context, Tutorial tutorial, TutorialCallback callback) {
        TutorialDialog tutorialDialog = new TutorialDialog(context, tutorial, callback);
        // Added before showing, so the dismiss path can find and drop it.
        mDialogs.add(tutorialDialog);

        tutorialDialog.setNoMoreHelpButtonListener(mTutorialNoMoreHelpListener);
        tutorialDialog.show();
        // Every close path, whether okay, back or no-more-help, ends here and pops the oldest
        // tracked dialog from the list.
        tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissDialog();
            }
        });
    }

    @Override
    public void setTutorialsEnabled(boolean enabled) {
        // Stored on the current user's preferences, unlike mTutorialsAllowed, which lives only in
        // this instance.
        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        preferences.setTutorialEnabled(enabled);
    }

    @Override
    public boolean areTutorialsEnabled() {
        return WFFramework.getUserCenter().getUserPreferences().isTutorialEnabled();
    }

    @Override
    public void setTutorialsAllowed(boolean allowed) {
        mTutorialsAllowed = allowed;
    }

    @Override
    public void dismissAllTutorials() {
        // Closes at most one dialog: the oldest one still tracked.
        dismissDialog();
    }
}
