package com.meldelix.wfframework.ui.game;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.common.GenericWebViewActivity;

/**
 * Game screen host. A single mTransitioning flag serializes launches of chat, store, game and
 * survey screens so repeated taps start at most one.
 */
public class WFGameActivity extends WFBaseActivity implements WFGameFragment.WFGameFragmentListener {

    private boolean mTransitioning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getActivityLayoutId());
        loadInitialFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the foreground means any launched screen has closed, so clear the flag or
        // every later show call would be refused.
        mTransitioning = false;
    }

    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newGameFragment();
    }

    @Override
    public void onClose(WFGameFragment fragment) {
        finish();
    }

    @Override
    public boolean showChat(WFGameFragment fragment) {
        // Returns false when nothing was started: either a transition is pending or no chat
        // activity is configured.
        boolean startTransition = true;

        // Don't fire a new transition if one is already occurring.
        if (mTransitioning || WFFrameworkActivityManager.getInstance().getChatActivity() == null) {
            startTransition = false;
        }

        // Use a flag to guarantee that only one transition is occurring at a time, so that we don't
        // end up with a bunch of chat screens backstacked reaaaally fast if the user hits the
        // button repeatedly.
        if (startTransition) {
            mTransitioning = true;
            Intent chatIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getChatActivity());
            startActivity(chatIntent);
        }

        return startTransition;
    }

    @Override
    public boolean hideChat(WFGameFragment fragment) {
        // Only acts while a transition is pending, so a hide without a matching show returns false
        // and starts nothing.
        boolean startTransition = false;

        if (mTransitioning) {
            startTransition = true;
            Intent gameIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity());
            // CLEAR_TOP brings the existing game activity forward and drops the chat or store
            // screen stacked above it.
            gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gameIntent);

            // Cleared here as well as in onResume, so a following show call can proceed even
            // before this activity resumes.
            mTransitioning = false;
        }

        return startTransition;
    }

    @Override
    public boolean showStore(WFGameFragment fragment) {
        // Same rule as showChat: false if a transition is pending or no store activity is
        // configured.
        boolean startTransition = true;
        // Don't fire a new transition if one is already occurring.
        if (mTransitioning || WFFrameworkActivityManager.getInstance().getStoreActivity() == null) {
            startTransition = false;
        }

        // Use a flag to guarantee that only one transition is occurring at a time, so that we don't
        // end up with a bunch of store screens backstacked reaaaally fast if the user hits the
        // button repeatedly.
        if (startTransition) {
            mTransitioning = true;
            Intent storeIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getStoreActivity());
            startActivity(storeIntent);
        }

        return startTransition;
    }

    @Override
    public boolean hideStore(WFGameFragment fragment) {
        boolean startTransition = false;

        if (mTransitioning) {
            startTransition = true;
            Intent gameIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity());
            gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gameIntent);

            mTransitioning = false;
        }

        return startTransition;
    }

    @Override
    public void showGame(WFGameFragment fragment) {
        // Unlike showChat, the configured game activity is not checked for null here.
        if (!mTransitioning) {
            mTransitioning = true;
            Intent gameIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity());
            startActivity(gameIntent);
        }
    }

    @Override
    public void showNPSSurvey(WFGameFragment fragment, String url) {
        if(!mTransitioning) {
            mTransitioning = true;
            Intent intent = new Intent(this, WFFrameworkActivityManager.getInstance().getNPSSurveyActivity());
            // The survey URL travels under the enum key's name, so the receiving screen must read
            // it by that same key.
            intent.putExtra(GenericWebViewActivity.IntentKeys.URL.name(), url);
            startActivity(intent);
        }
    }
}
