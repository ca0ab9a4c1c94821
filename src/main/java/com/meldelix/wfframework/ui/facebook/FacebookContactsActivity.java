/*
 * Hosts one FacebookContactsFragment and acts as its listener. onCreate sets the layout and loads
 * the fragment that newFragment creates. The fragment's callbacks then close this screen, open the
 * game activity, or start the rename popup for a result. The popup's result comes back through
 * onActivityResult and is passed to the top fragment. When the fragment closes after a game was
 * created, the activity returns RESULT_OK with a GameCreated extra set to true before finishing.
 */
package com.meldelix.wfframework.ui.facebook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class FacebookContactsActivity extends WFBaseActivity implements FacebookContactsFragment.FacebookContactsFragmentListener {

    public enum IntentKeys {
        ;
    }

    /**
     * Key of the boolean extra that onClose puts on the result intent.
     */
    public interface ResultIntentKeys {
        public static final String GameCreated = "GameCreated";
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(getActivityLayoutId());
        loadInitialFragment();
    }

    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newFacebookContactsFragment();
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // The cast runs before the switch for every request code, so the top fragment must be a
        // FacebookContactsFragment even when the result is passed on to the superclass.
        FacebookContactsFragment fragment = (FacebookContactsFragment) getTopFragment();
        switch (pRequestCode) {
            case WFFrameworkConstants.ACTIVITY_CODE_GWF_RENAME:
                // Result of the GWF rename popup started in showGwfRename().
                fragment.onGwfRename(pResultCode);
                break;

            default:
                super.onActivityResult(pRequestCode, pResultCode, pData);
                break;
        }
    }

    @Override
    public void onClose(FacebookContactsFragment pFacebookContactsFragment, boolean pGameCreated) {
        // Without a created game no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        if (pGameCreated) {
            Intent result = new Intent();
            result.putExtra(ResultIntentKeys.GameCreated, true);
            setResult(RESULT_OK, result);
        }

        finish();
    }

    @Override
    public void showGame(FacebookContactsFragment pFacebookContactsFragment) {
        // Started without a request code, so this activity stays on the back stack beneath the
        // game.
        startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity()));
    }

    @Override
    public void showGwfRename(FacebookContactsFragment pFacebookContactsFragment) {
        Intent popup = new Intent(this, GWFRenameActivity.class);
        // This request code is the one matched in onActivityResult, which hands the popup's result
        // code to the fragment.
        startActivityForResult(popup, WFFrameworkConstants.ACTIVITY_CODE_GWF_RENAME);
        // Let the screen orientation follow the sensor again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
