/*
 * Connects the game list screen's callbacks to the framework's main activity. A store request does
 * nothing, and a help request pushes the framework's help fragment. The tutorial skips the list:
 * it turns on tutorial mode, then starts the game activity class that the framework supplies.
 */
package com.meldelix.gswf.ui.launch;

import android.content.Intent;

import com.meldelix.gswf.Gameshow;
import com.meldelix.gswf.ui.gamelist.GameshowGameListFragment;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.launch.MainActivity;

public class GameshowMainActivity extends MainActivity implements GameshowGameListFragment.GameshowGameListFragmentListener {
  /** Implementing the GameListFragmentListener */
  @Override
  public void showStore(GameshowGameListFragment gameListFragment) {
    // No store, no code
  }
  
  @Override
  public void showHelp(GameshowGameListFragment gameListFragment) {
    pushNavigation(WFFrameworkFragmentManager.getInstance().newHelpFragment());
  }
  /**
   * The tutorial flag is set before startActivity, so it is already in place when the game
   * activity is launched.
   */
  @Override
  protected void startTutorial() {
    Gameshow.getUtilityCenter().setIsTutorial(true);
    // Start the game activity directly
    Intent gameActivity = new Intent(this,
        WFFrameworkActivityManager.getInstance().getGameActivity());
    startActivity(gameActivity);
  }
  
}
