/*
 * Connects the sync view to the hosting activity. onCreateView inflates the layout, makes this
 * fragment the view's data source and delegate, then refreshes the view. View events go out
 * through the GWFSyncFragmentListener: a cancel from the view or the back button becomes onCancel,
 * and a sync becomes onClose with the typed email and password. No call is made while no listener
 * is attached.
 */
package com.meldelix.wfframework.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class GWFSyncFragment extends WFBaseFragment implements
		GWFSyncView.GWFSyncViewDelegate, GWFSyncView.GWFSyncViewDataSource {

	public interface GWFSyncFragmentListener extends WFBaseFragment.WFBaseFragmentListener {
		void onCancel(GWFSyncFragment fragment);

		void onClose(GWFSyncFragment fragment);

		void onClose(GWFSyncFragment fragment, String emailAddress,
				String password);
	}

	private GWFSyncView mSyncView;

	//
	// LifeCycle
	//

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gwf_sync_fragment, container, false);

		mSyncView = (GWFSyncView) v.findViewById(R.id.gwf_sync_view);
		mSyncView.setDataSource(this);
		mSyncView.setDelegate(this);
		// Runs only after the data source and delegate are set, so the view can reach both.
		mSyncView.refreshUI();

		return v;
	}

	@Override
	public boolean onBackPressed() {
		cancelAction();
		// Returning true reports the back press as handled, after the listener has been told to
		// cancel.
		return true;
	}

	//
	// Internals
	//

	@Override
	protected GWFSyncFragmentListener getFragmentListener() {
		// The cast assumes the attached listener implements GWFSyncFragmentListener; any other
		// listener type throws ClassCastException here.
		return (GWFSyncFragmentListener) super.getFragmentListener();
	}

	private void cancelAction() {
		if (getFragmentListener() != null) {
			getFragmentListener().onCancel(this);
		}
	}

	//
	// GWFSyncViewDelegate events
	//

	@Override
	public void onCancelSync(GWFSyncView view) {
		cancelAction();
	}

	@Override
	public void onSync(GWFSyncView view, String email, String password) {
		if (getFragmentListener() != null) {
			getFragmentListener().onClose(this, email, password);
		}
	}
}
