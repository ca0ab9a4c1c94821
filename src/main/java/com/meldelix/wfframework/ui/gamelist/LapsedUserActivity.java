/*
 * Shows the lapsed-user fragment and returns the user's choice to the caller as an activity
 * result. Closing gives RESULT_CANCELED with no data, and creating a game gives RESULT_OK with the
 * chosen user ids.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class LapsedUserActivity extends WFBaseActivity implements LapsedUserFragment.LapsedUserFragmentListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(getActivityLayoutId());
		loadInitialFragment();
	}

	@Override
	protected WFBaseFragment newFragment()
	{
    	return WFFrameworkFragmentManager.getInstance().newLapsedUserFragment();
	}

	@Override
	public void onClose(LapsedUserFragment lapsedUserFragment) 
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreateGame(LapsedUserFragment lapsedUserFragment, long[] ids) 
	{
		Intent returnIntent = new Intent();
		// Stored as a long[] under the key that GameListActivity reads in onActivityResult.
		returnIntent.putExtra(ResultIntentKeys.SelectedUserIds, ids);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public static class ResultIntentKeys
	{
		private ResultIntentKeys() { }

		public static final String SelectedUserIds = "SelectedUserIds";
	}
}
