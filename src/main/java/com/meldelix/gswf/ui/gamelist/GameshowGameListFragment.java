/*
 * Game list fragment that adds pull-to-refresh, two custom dashboard buttons (settings and help)
 * and a coin and points bar. The currency bar is refreshed through updateCurrencyHandler whenever
 * the economy has started: after each data refresh, on resume, and when onEconomyReady fires. If
 * the economy has not started on resume, a loading dialog is shown, and onEconomyReady removes it
 * by the same dialog ID. The fragment registers as MecoWrapper's economy startup listener in
 * onCreate and sets it back to null in onDestroy.
 */
package com.meldelix.gswf.ui.gamelist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.markupartist.android.widget.PullToRefreshListView;

import com.meldelix.core.util.Log;
import com.meldelix.gswf.GameshowConstants;
import com.meldelix.gswf.R;
import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.meco.EconomyStartupListener;
import com.meldelix.wfframework.meco.MecoWrapper;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.gamelist.GameListFragment;
import com.meldelix.wfframework.ui.gamelist.GameListView;

import java.util.Map;
import java.util.Set;

public class GameshowGameListFragment extends GameListFragment implements EconomyStartupListener {

	private static final String LOG_TAG = GameshowGameListFragment.class.getSimpleName();

	protected GameshowGameListView mGameShowGameListView;
	
    @Override
    protected GameshowGameListFragmentListener getFragmentListener() {
        // The cast throws ClassCastException unless the host implements
        // GameshowGameListFragmentListener, as GameshowGameListActivity does.
        return (GameshowGameListFragmentListener)super.getFragmentListener();
    }

    public static interface GameshowGameListFragmentListener extends GameListFragmentListener {
        void showStore(GameshowGameListFragment pFragment);
        void showHelp(GameshowGameListFragment pExampleGameListFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MecoWrapper.getSharedInstance().setEconomyStartupListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A pull on the list syncs at once; onRefreshEnd ends the pull.
        mGameShowGameListView = (GameshowGameListView) mGameListView;
        mGameShowGameListView.getPullToRefreshListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // refreshStarted resets the view's flag so that the following onRefreshEnd
                // completes this pull.
                mGameShowGameListView.refreshStarted();
                doRefresh(true);
            }
        });
        return v;
    }

    @Override
    public void onRefreshEnd(boolean error) {
        super.onRefreshEnd(error);
        // Through GameshowGameListView, this completes the pull animation once per started pull.
        mGameShowGameListView.setEnablePullToRefresh(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        MecoWrapper.getSharedInstance().setEconomyStartupListener(null);
    }

    @Override
    public boolean shouldDisplaySettingsPanel() {
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        Log.d(LOG_TAG, "onBackPressed");
        boolean backPressedHandled = false;

        // Back first closes open news and is reported as handled; otherwise the parent decides.
        if (this.mGameListView != null && this.mGameListView.getNewsView().isShowingNews()) {
            this.mGameListView.getNewsView().hideNews();
            backPressedHandled = true;
        } else {
            backPressedHandled = super.onBackPressed();
        }

        return backPressedHandled;
    }

    @Override
    public void onCustomDashboardButtonClick(GameListView pGameListView, int pIndex)
    {
        // Index 0 is settings and 1 is help; this mapping must match
        // getTitleForCustomDashboardButton and getResourceForCustomDashboardButton.
        if (pIndex == 0) {
            getFragmentListener().showSettings(this);

        } else if (pIndex == 1) {
            getFragmentListener().showHelp(this);

        } else {
            super.onCustomDashboardButtonClick(pGameListView, pIndex);
        }
    }

    @Override
    public String getTitleForCustomDashboardButton(int pIndex) {
        String title = "";
        switch (pIndex) {
            case 0:
                title = getSafeString(R.string.txt_settings_title);
                break;
            case 1:
                title = getSafeString(R.string.txt_settings_title_help);
                break;
            default:
                title = super.getTitleForCustomDashboardButton(pIndex);
                break;
        }

        return title;
    }

    @Override
    public int getResourceForCustomDashboardButton(int pIndex) {
        // The -1 is overwritten in every branch of the switch.
        int resourceId = -1;
        switch (pIndex) {
            case 0:
                resourceId = R.drawable.settings_icon_options;
                break;
            case 1:
                resourceId = R.drawable.settings_icon_help;
                break;
            default:
                resourceId = super.getResourceForCustomDashboardButton(pIndex);
                break;
        }

        return resourceId;
    }

    @Override
    public void onRefresh(Set<Long> gameIds, Set<Long> moveIds, Set<Long> chatMessageIds, Set<Long> userIds, Map<Long, WFGameOverReason> gameOverReasons, Set<Long> matchMadeGameIds, boolean isFullRefresh) {
        super.onRefresh(gameIds, moveIds, chatMessageIds, userIds, gameOverReasons, matchMadeGameIds, isFullRefresh);

        // Currency values are read only after the economy has started; before that, onEconomyReady
        // triggers the refresh.
        if (EconomyManager.getSharedManager().hasStarted()) {
            this.updateCurrencyHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        if (EconomyManager.getSharedManager().hasStarted()) {
            this.updateCurrencyHandler.sendEmptyMessage(0);
        } else {
            // The dialog ID used here is the one onEconomyReady removes, so the progress dialog
            // closes when the economy becomes ready.
            this.showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingEconomy.dialogOrdinal(), getString(R.string.MECOProgressText)));
        }
    }

    @Override
    public void onStoreClick(GameListView view) {

        if (this.getFragmentListener() != null) {
            this.mHasCheckedLapsedUser = true;
            this.getFragmentListener().showStore(this);
        }
    }


    @Override
    public void onNewsClick(GameListView view, String pCampaignId) {
        Log.d(LOG_TAG, "News Clicked");
        // A news click reloads the list data and runs a full sync.
        this.reloadData(true);
        this.doRefresh(true);
    }

    @Override
    public void onEconomyReady() {
        this.removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingEconomy.dialogOrdinal());
        this.updateCurrencyHandler.sendEmptyMessage(0);
    }

    /**
     * The handler is bound to the Looper of the thread that creates the fragment, so the currency
     * refresh runs there whichever thread sends the message.
     */
    private Handler updateCurrencyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Coins are cast to int for the currency bar. Any exception is logged and
                // swallowed, so a failed refresh leaves the old values in place.
                mGameListView.refreshCurrencyBar((int) GameshowBindings.getUserCoins(), GameshowBindings.getUserPoints());
                mGameListView.refreshUI(true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not refresh game list view in onEconomyReady" + e);
            }
        }
    };

    @Override
    public void onRefreshCoinDisplay() {
        // Resetting the coin display is done by native code.
        GameshowJNIBridge.resetCoinsDisplay();
    }

}
