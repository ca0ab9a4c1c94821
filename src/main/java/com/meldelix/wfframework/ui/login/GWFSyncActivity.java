/*
 * Hosts the sync sign-in fragment as a titleless screen over a blurred or dimmed background, and
 * turns the fragment's listener callbacks into an activity result. onCreate sets the window
 * feature and flags, inflates the layout and loads the fragment that newFragment supplies. Cancel
 * and the plain close both finish with RESULT_CANCELED and no data. A close with credentials
 * finishes with RESULT_OK and an Intent whose extras are keyed by the ResultIntentKeys names,
 * which the caller reads back with the same keys.
 */
package com.meldelix.wfframework.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class GWFSyncActivity extends WFBaseActivity implements
		GWFSyncFragment.GWFSyncFragmentListener {
	
	/**
	 * The constant names are used as the result extra keys, so renaming one also changes the key
	 * that UserLoginActivity looks up.
	 */
	public enum ResultIntentKeys {
		UserEmail, UserPassword
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Amazon Appstore installs drop the blur flag and dim the background instead; every other
		// installation source blurs it.
		if (((WFApplication)getApplication()).getAppSku().getInstallationSource() == WFApplication.InstallationSource.AmazonAppstore) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}

		setContentView(getActivityLayoutId());
		loadInitialFragment();
	}
	
	@Override
	protected WFBaseFragment newFragment() {
		return WFFrameworkFragmentManager.getInstance().newGWFSyncFragment();
	}

	@Override
	protected boolean shouldScheduleSyncInBackground() {
		return false;
	}

	//
	// Fragment listener events.
	//

	@Override
	public void onCancel(GWFSyncFragment fragment) {
		// Close without a result.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClose(GWFSyncFragment fragment) {
		// Close without a result.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClose(GWFSyncFragment fragment, String emailAddress,
			String password) {

		// Return the result.
		Intent result = new Intent();
		// Cancel paths attach no Intent, so the caller gets null data; only this path carries
		// extras.
		result.putExtra(ResultIntentKeys.UserEmail.name(), emailAddress);
		result.putExtra(ResultIntentKeys.UserPassword.name(), password);
		setResult(RESULT_OK, result);
		finish();
	}

}
