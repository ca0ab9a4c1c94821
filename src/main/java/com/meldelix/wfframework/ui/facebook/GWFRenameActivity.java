/*
 * Hosts the rename fragment in a title-less window whose background is dimmed for Amazon Appstore
 * installs and blurred otherwise. It finishes when the fragment reports either a cancel or a
 * completed rename; only a cancel sets RESULT_CANCELED before finishing.
 */
package com.meldelix.wfframework.ui.facebook;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class GWFRenameActivity extends WFBaseActivity implements
		GWFRenameFragment.GWFRenameFragmentListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		if(((WFApplication)getApplication()).getAppSku().getInstallationSource() == WFApplication.InstallationSource.AmazonAppstore)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

		setContentView(getActivityLayoutId());
		loadInitialFragment();
	}

	@Override
	protected WFBaseFragment newFragment()
    {
		// Supplies the rename fragment from the shared fragment manager.
		return WFFrameworkFragmentManager.getInstance().newGWFRenameFragment();
	}

    @Override
    public void onCancel(GWFRenameFragment fragment)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called once the new name has been saved; no result code is set here.
     */
    @Override
    public void onClose(GWFRenameFragment fragment)
    {
        finish();
    }
}
