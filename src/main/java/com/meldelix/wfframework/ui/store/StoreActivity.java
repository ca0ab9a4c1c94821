/*
 * Hosts a single StoreFragment: onCreate sets the layout and loads the fragment that newFragment
 * builds, and the fragment's close callback finishes the activity.
 */
package com.meldelix.wfframework.ui.store;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class StoreActivity extends WFBaseActivity implements StoreFragment.StoreFragmentListener
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(getActivityLayoutId());
    loadInitialFragment();
  }

  @Override
  protected WFBaseFragment newFragment()
  {
    WFBaseFragment fragment = new StoreFragment();
    Intent intent = getIntent();
    if (intent != null)
    {
      // Passes the launching intent's extras through as the fragment's arguments; getExtras can
      // return null, which leaves the arguments null.
      fragment.setArguments(intent.getExtras());
    }
    return fragment;
  }

  @Override
  public void onClose(StoreFragment pStoreFragment)
  {
    finish();
  }

  @Override
  protected StoreFragment getTopFragment()
  {
    return (StoreFragment) super.getTopFragment();
  }
}
