/*
 * Hosts the search-user fragment created by the framework's fragment manager and turns its close
 * callbacks into this activity's result. A plain close returns RESULT_CANCELED with no data. A
 * close with a user returns RESULT_OK and the id as a long extra, then finishes.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.util.Log;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class SearchUserActivity extends WFBaseActivity implements SearchUserFragment.SearchUserFragmentListener{

	public static class ResultIntentKeys {
		private ResultIntentKeys() {}
		/**
		 * Intent extra key under which the chosen user id is returned to the caller.
		 */
		public static final String SearchUserID = "SearchUserID";
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayoutId());

		loadInitialFragment();
	}

	protected WFBaseFragment newFragment(){
		return WFFrameworkFragmentManager.getInstance().newSearchUserFragment();
	}

	@Override
	public void onClose(SearchUserFragment fragment) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClose(SearchUserFragment fragment, long searchUserID) {
		Log.d("X_TAG", "in SearchUserActivity onClose");
		Intent resultContainer = new Intent();
		resultContainer.putExtra(ResultIntentKeys.SearchUserID, searchUserID);
		// The result is set before finish() so the caller receives it when this activity ends.
		setResult(RESULT_OK, resultContainer);
		finish();
		Log.d("X_TAG", "end of SearchUserActivity onClose");
	}
	
}
