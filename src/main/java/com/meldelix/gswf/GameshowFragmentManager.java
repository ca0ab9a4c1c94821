/*
 * Supplies the app's own settings, game-list, options and game fragments to the framework's
 * fragment factory. It also keeps the most recent game fragment in a static field, so callbacks
 * can reach it through getGameFragment.
 */
package com.meldelix.gswf;

import android.content.Context;

import com.meldelix.gswf.ui.game.GameshowGameFragment;
import com.meldelix.gswf.ui.gamelist.GameshowGameListFragment;
import com.meldelix.gswf.ui.settings.GameshowSettingsFragment;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.game.WFGameFragment;
import com.meldelix.wfframework.ui.gamelist.GameListFragment;
import com.meldelix.wfframework.ui.settings.OptionsWrapper;
import com.meldelix.wfframework.ui.settings.SettingsFragment;

public class GameshowFragmentManager extends WFFrameworkFragmentManager
{
    // Private static members
    private static GameshowGameFragment mGameFragment = null;

    /**
     * Casts the framework singleton, so a ClassCastException follows if that singleton was not
     * created as this class.
     */
    public static GameshowFragmentManager getInstance() {  return (GameshowFragmentManager)WFFrameworkFragmentManager.getInstance();   }

    @Override
    public SettingsFragment newSettingsFragment() { return new GameshowSettingsFragment(); }

    @Override
    public GameListFragment newGameListFragment()  {  return new GameshowGameListFragment();  }

    @Override
    public OptionsWrapper newOptionsWrapper(Context pContext, OptionsWrapper.OptionsInterface pOptionsInterface)
    {
          return new GameshowOptionsWrapper(pContext, pOptionsInterface);
    }

    @Override
    public WFGameFragment newGameFragment() {

        // Overwrites the cached fragment, so getGameFragment returns the newest fragment the
        // framework created.
        mGameFragment = new GameshowGameFragment();
        return mGameFragment;
    }

    public WFGameFragment getGameFragment() {
        if (mGameFragment == null) {
            mGameFragment = new GameshowGameFragment();
        }
        return mGameFragment;
    }
}
