/*
 * Wraps a platform ProgressDialog showing one message in a DialogFragment, configured only through
 * arguments written by the newInstance factories. onCreateDialog reads the id, message, cancelable
 * flag and optional alignment back from those arguments. onAttach picks up a host activity that
 * implements WFProgressDialogFragmentListener, and onDetach clears it. onCancel reports to that
 * listener only when the cancelable argument was true.
 */
package com.meldelix.wfframework.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * This class is deprecated.
 *
 */
@Deprecated
public class WFProgressDialogFragment extends WFDialogFragment {

	private static final String DIALOG_ID = "dialogId";
	private static final String TITLE = "title";
	private static final String CANCELABLE = "cancelable";
	/**
	 * Optional key; its value is compared with ALIGN_BOTTOM and ALIGN_TOP.
	 */
	private static final String ALIGN = "align";
	private boolean mCancelable = false;
	public static final String ALIGN_BOTTOM = "AlignBottom";
	public static final String ALIGN_TOP = "AlignTop";
	private String mAlign = null;
	
	@Deprecated
	public static interface WFProgressDialogFragmentListener {
		@Deprecated
		public void onCancel(WFProgressDialogFragment dialog,
				int dialogId);
	}	

	/**
	 * Defaults to not cancelable and no alignment.
	 */
	public static WFProgressDialogFragment newInstance(int id, String title) {
		return newInstance(id, title, false);
	}
	
	public static WFProgressDialogFragment newInstance(int id, String title, boolean cancelable) {
		return newInstance(id, title, cancelable, null);
	}
	
	/**
	 * Alignment is stored only when non-null, so an absent key leaves the dialog unaligned and
	 * dimmed.
	 */
	public static WFProgressDialogFragment newInstance(int id, String title, boolean cancelable, String align) {
		WFProgressDialogFragment frag = new WFProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putInt(DIALOG_ID, id);
		args.putBoolean(CANCELABLE, cancelable);
		if (align != null)
			args.putString(ALIGN, align);
		frag.setArguments(args);
		return frag;
	}

	private WFProgressDialogFragmentListener mListener;

	/**
	 * Starts not cancelable; onCreateDialog applies the value from the arguments.
	 */
	public WFProgressDialogFragment() {
		super();
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Assumes the arguments exist, so an instance built with the plain constructor instead of
		// newInstance throws NullPointerException here.
		setDialogId(getArguments().getInt(DIALOG_ID));
		String title = getArguments().getString(TITLE);
		mCancelable = getArguments().getBoolean(CANCELABLE);
		mAlign = getArguments().getString(ALIGN);
		setCancelable(mCancelable);
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(title);

		// Any non-null alignment removes the dim; a string other than the two constants changes
		// nothing else.
		if (mAlign != null) {
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			if (mAlign.equals(ALIGN_BOTTOM)) {
				progressDialog.getWindow().setGravity(Gravity.BOTTOM);				
			} else if (mAlign.equals(ALIGN_TOP)) {
				progressDialog.getWindow().setGravity(Gravity.TOP);				
			}
		}
		//Prevent the search button from closing the dialog
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Prevent search key from dismissing the dialog
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});

		return progressDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// When the instance is not cancelable, both super.onCancel and the listener are skipped.
		if(mCancelable){
			super.onCancel(dialog);
			if (mListener != null)
				mListener.onCancel(WFProgressDialogFragment.this,
						mDialogId);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts that do not implement the listener still work, but their cancels go unreported.
		if (activity instanceof WFProgressDialogFragmentListener)
			mListener = (WFProgressDialogFragmentListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

}
