/*
 * Game list activity that resets the tutorial flag on creation and handles the fragment's help and
 * store requests by starting the help activity or the game activity in store mode.
 */
package com.meldelix.gswf.ui.gamelist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.gswf.Gameshow;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.ui.gamelist.GameListActivity;

public class GameshowGameListActivity extends GameListActivity implements GameshowGameListFragment.GameshowGameListFragmentListener {

    protected ProgressDialog _economyLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Gameshow.getUtilityCenter().setIsTutorial(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void showHelp(GameshowGameListFragment pExampleGameListFragment) {
        // mTransitioning is set before startActivity, so repeated taps start the activity only
        // once.
        if (!this.mTransitioning) {
            mTransitioning = true;
            this.startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getHelpActivity()));
        }
    }

    @Override
    public void showStore(GameshowGameListFragment pFragment) {
    	
        if (!this.mTransitioning) {
        	mTransitioning = true;
        	// Setting the store flag before the game activity starts makes the new
        	// GameshowGameView open the store menu instead of a game.
        	Gameshow.getUtilityCenter().setIsStore(true);
        	this.startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity()));
        }
    }
}
