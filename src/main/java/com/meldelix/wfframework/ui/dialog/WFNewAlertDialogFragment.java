/*
 * Shows an alert dialog as a DialogFragment, configured by a Parcelable Builder that is stored in
 * the fragment arguments. Callers set up a Builder and call create(); the constructor parcels the
 * builder into the arguments. On a recreated instance, restoreBuilder reads the builder back
 * before any method uses mBuilder. onCreateDialog applies window gravity, and onCreateView
 * inflates the layout and shows or hides each part depending on which builder fields are set.
 * Button clicks and cancellation are reported to the hosting activity, cast to
 * WFNewAlertDialogFragmentListener, together with the builder's dialog id.
 */
package com.meldelix.wfframework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldelix.wfframework.R;

/**
 * The host activity must implement WFNewAlertDialogFragmentListener, because every click and
 * cancel path casts getActivity() to it, so any other host fails with ClassCastException.
 */
public class WFNewAlertDialogFragment extends DialogIdDialogFragment {
	
	/**
	 * Buttons that can appear on the dialog
	 */
	public enum Button {
		POSITIVE, NEUTRAL, NEGATIVE
	}
	
	/**
	 * Bundle key under which the constructor parcels the Builder and restoreBuilder reads it back.
	 */
	private static final String ARGUMENT_BUILDER = "builder";
	
	/**
	 * Set by the builder constructor; an instance made through the no-argument constructor has
	 * null here until restoreBuilder fills it from the arguments.
	 */
	private Builder mBuilder = null;
	
	/**
	 * Kept as a field so the button listeners can read the typed text at click time rather than
	 * when the view was built; reassigned on every onCreateView.
	 */
	private TextView mEditText;
	
	/**
	 * Button callbacks get the dialog id plus the edit text contents, or null when text input is
	 * disabled; onDialogCancelled gets only the id.
	 */
	public interface WFNewAlertDialogFragmentListener {
		public void onDialogCancelled(int dialogId);
		public void onPositiveButtonClicked(int dialogId, String inputString);
		public void onNegativeButtonClicked(int dialogId, String inputString);
		public void onNeutralButtonClicked(int dialogId, String inputString);
	}
	
	/**
	 * This public no-argument constructor is the one the framework uses when it recreates the
	 * fragment, so such an instance depends entirely on the arguments bundle.
	 */
	@Deprecated
	public WFNewAlertDialogFragment() {
	}
	
	/**
	 * Storing the builder in the arguments is what lets a recreated fragment rebuild its
	 * configuration; without it restoreBuilder would throw IllegalStateException.
	 */
	protected WFNewAlertDialogFragment(Builder builder) {
		super();
		mBuilder = builder;
		
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARGUMENT_BUILDER, mBuilder);
		setArguments(arguments);
		
	}
	
	/**
	 * Does nothing when mBuilder is already set, otherwise loads it and fails fast if the
	 * arguments or the builder entry are missing. onCreateDialog, onCreateView, onCancel and
	 * getDialogId all call it, so each works whichever one runs first on a recreated instance.
	 */
	private void restoreBuilder() {
		if(mBuilder == null) {
			Bundle arguments = getArguments();
			if(arguments == null) {
				throw new IllegalStateException("A dialog fragment was created with no arguments.");
			}
			
			Builder builder = arguments.getParcelable(ARGUMENT_BUILDER);
			if(builder == null) {
				throw new IllegalStateException("A dialog fragment was created with no builder.");
			}
			
			mBuilder = builder;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// STYLE_NO_TITLE removes the window title bar, since the inflated layout carries its own
		// title view; getTheme() keeps the current theme.
		setStyle(STYLE_NO_TITLE, getTheme());
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		restoreBuilder();

		//If gravity is not default then set it
		if(mBuilder.mGravity != 0) {
			Window window = dialog.getWindow();
			window.setGravity(mBuilder.mGravity);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		return dialog;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		restoreBuilder();
		
		// Inflated without a parent, so the dialog window hosts the returned view.
		View rootView = inflater.inflate(R.layout.alert_dialog_fragment, null);
		
		TextView titleTextView = (TextView) rootView.findViewById(R.id.AlertDialogFragment_titleTextView);
		TextView messageTextView = (TextView) rootView.findViewById(R.id.AlertDialogFragment_messageTextView);
		mEditText = (TextView) rootView.findViewById(R.id.AlertDialogFragment_editText);
		View progessBar = rootView.findViewById(R.id.AlertDialogfragment_progressBar);
		
		if(mBuilder.mProgressBarVisible) {
			progessBar.setVisibility(View.VISIBLE);
		}
		else {
			progessBar.setVisibility(View.GONE);
		}
		
		TextView negativeButton = (TextView) rootView.findViewById(R.id.AlertDialogFragment_negativeButton);
		TextView neutralButton = (TextView) rootView.findViewById(R.id.AlertDialogFragment_neutralButton);
		TextView positiveButton = (TextView) rootView.findViewById(R.id.AlertDialogFragment_positiveButton);
		
		// Title and message are optional: null hides the view, so a builder with neither shows
		// only the buttons, progress bar or input field.
		if(mBuilder.mTitle == null) {
			titleTextView.setVisibility(View.GONE);
		}
		else {
			titleTextView.setText(mBuilder.mTitle);
		}
		
		if(mBuilder.mMessage == null) {
			messageTextView.setVisibility(View.GONE);
		}
		else {
			messageTextView.setText(mBuilder.mMessage);
			// Unless native colour was requested, the message is recoloured with R.color.yellow;
			// the progress dialog factories below request native colour.
			if(!mBuilder.mUseNativeMessageColor) {
				messageTextView.setTextColor(getResources().getColor(R.color.yellow));
			}
		}
		
		// Input settings are applied only when text input is enabled; otherwise the field is
		// hidden and every callback receives null instead of text.
		if(mBuilder.mTextInputEnabled) {
			mEditText.setInputType(mBuilder.mEditTextInputType);
			if(mBuilder.mEditTextHint != null) {
				mEditText.setHint(mBuilder.mEditTextHint);
			}
			// The unset value -1, and 0, add no filter; 20 installs a LengthFilter that blocks
			// typing past 20 characters. setFilters replaces any filters set in the layout.
			if(mBuilder.mEditTextMaxLength > 0) {
				mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mBuilder.mEditTextMaxLength) });
			}
			if(mBuilder.mEditTextMaskPassword) {
				mEditText.setTransformationMethod(new PasswordTransformationMethod());
			}
			if(mBuilder.mEditTextDefaultText != null) {
				mEditText.setText(mBuilder.mEditTextDefaultText);
			}
		}
		else {
			mEditText.setVisibility(View.GONE);
		}
		
		// Each button with null text is hidden. The three listeners share one pattern: dismiss,
		// read the field if input is enabled, then call the matching listener method with the
		// dialog id.
		if(mBuilder.mNegativeButtonText == null) {
			negativeButton.setVisibility(View.GONE);
		}
		else {
			negativeButton.setText(mBuilder.mNegativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The field is read after dismiss; the view still holds its text, so for
					// example typing "abc" and pressing this button passes "abc".
					WFNewAlertDialogFragment.this.dismiss();
					String inputString = null;
					if(mBuilder.mTextInputEnabled) {
						inputString = mEditText.getText().toString();
					}
					((WFNewAlertDialogFragmentListener) getActivity()).onNegativeButtonClicked(mBuilder.mDialogId, inputString);
					
				}
				
			});
		}
		
		if(mBuilder.mNeutralButtonText == null) {
			neutralButton.setVisibility(View.GONE);
		}
		else {
			neutralButton.setText(mBuilder.mNeutralButtonText);
			neutralButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WFNewAlertDialogFragment.this.dismiss();
					String inputString = null;
					if(mBuilder.mTextInputEnabled) {
						inputString = mEditText.getText().toString();
					}
					((WFNewAlertDialogFragmentListener) getActivity()).onNeutralButtonClicked(mBuilder.mDialogId, inputString);
					
				}
				
			});
		}
		
		if(mBuilder.mPositiveButtonText == null) {
			positiveButton.setVisibility(View.GONE);
		}
		else {
			positiveButton.setText(mBuilder.mPositiveButtonText);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WFNewAlertDialogFragment.this.dismiss();
					String inputString = null;
					if(mBuilder.mTextInputEnabled) {
						inputString = mEditText.getText().toString();
					}
					((WFNewAlertDialogFragmentListener) getActivity()).onPositiveButtonClicked(mBuilder.mDialogId, inputString);
					
				}
				
			});
		}
		
		// Applied after the view is built; a cancel through back or an outside touch arrives in
		// onCancel, and a false value blocks both.
		setCancelable(mBuilder.mCancelable);
		
		//Prevent the search button from closing the dialog
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Returning true consumes only KEYCODE_SEARCH; every other key, back included, returns
			// false and gets normal handling.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Prevent search key from dismissing the dialog
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		
		return rootView;
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Called after super so the id is available even when a recreated instance is cancelled.
		restoreBuilder();
		((WFNewAlertDialogFragmentListener) getActivity()).onDialogCancelled(mBuilder.mDialogId);
	}
	
	/* (non-Javadoc)
	 * @see com.meldelix.wfframework.ui.dialog.DialogIdDialogFragment#getDialogId()
	 */
	@Override
	public int getDialogId() {
		// Loads the builder on demand so the id can be read before any view or dialog exists.
		restoreBuilder();
		return mBuilder.mDialogId;
	}
	
	/**
	 * Holds every display option; setters return this for chaining. The context is used only by
	 * the resource-id overloads, which resolve their text at once.
	 */
	public static class Builder implements Parcelable {
		
		private final int mDialogId;
		private final Context mContext;
		
		/**
		 * 0 means no gravity requested; see onCreateDialog.
		 */
		private int mGravity = 0;
		
		private CharSequence mTitle = null;
		private boolean mUseNativeMessageColor = false;
		private boolean mProgressBarVisible = false;
		private boolean mTextInputEnabled = false;
		/**
		 * Plain text unless setEditTextInputType overrides it.
		 */
		private int mEditTextInputType = InputType.TYPE_CLASS_TEXT;
		private CharSequence mEditTextHint = null;
		/**
		 * This value is written to the parcel, so the length filter survives recreation.
		 */
		private int mEditTextMaxLength = -1; //-1 is flag for unset
		private boolean mEditTextMaskPassword = false;
		private CharSequence mEditTextDefaultText = null;
		private CharSequence mPositiveButtonText = null;
		private CharSequence mNegativeButtonText = null;
		private CharSequence mNeutralButtonText = null;
		/**
		 * This value is parcelled too, so a recreated dialog keeps its cancelable setting.
		 */
		private boolean mCancelable = true;
		private CharSequence mMessage = null;
		
		
		/**
		 * Use this constructor for building, since the resource-id setters need the context.
		 */
		public Builder(Context context, int dialogId) {
			mContext = context;
			mDialogId = dialogId;
		}
		
		/**
		 * The read order must match writeToParcel field for field: id, gravity, title, message,
		 * the three flags, input type, hint, mask flag, default text, the three button texts, then
		 * max length and the cancelable flag.
		 * Any change to one side must be mirrored in the other. Booleans travel as bytes, where 0
		 * is false and anything else is true.
		 */
		private Builder(Parcel parcel) {
			// A Context cannot be parcelled, so a restored builder has none, and the resource-id
			// setters would throw NullPointerException on it.
			mContext = null;
			
			mDialogId = parcel.readInt();
			mGravity = parcel.readInt();
			mTitle = parcel.readString();
			mMessage = parcel.readString();
			mUseNativeMessageColor = (parcel.readByte() == 0 ? false : true);
			mProgressBarVisible = (parcel.readByte() == 0 ? false : true);
			mTextInputEnabled = (parcel.readByte() == 0 ? false : true);
			mEditTextInputType = parcel.readInt();
			mEditTextHint = parcel.readString();
			mEditTextMaskPassword = (parcel.readByte() == 0 ? false : true);
			mEditTextDefaultText = parcel.readString();
			mPositiveButtonText = parcel.readString();
			mNegativeButtonText = parcel.readString();
			mNeutralButtonText = parcel.readString();
			mEditTextMaxLength = parcel.readInt();
			mCancelable = (parcel.readByte() == 0 ? false : true);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mDialogId);
			dest.writeInt(mGravity);
			// CharSequences are flattened with toString(), so styled text comes back as plain
			// strings; null is written as null and read back as null.
			dest.writeString((mTitle == null ? null : mTitle.toString()));
			dest.writeString((mMessage == null ? null : mMessage.toString()));
			dest.writeByte((byte) (mUseNativeMessageColor ? 1 : 0));
			dest.writeByte((byte) (mProgressBarVisible ? 1 : 0));
			dest.writeByte((byte) (mTextInputEnabled ? 1 : 0));
			dest.writeInt(mEditTextInputType);
			dest.writeString((mEditTextHint == null ? null : mEditTextHint.toString()));
			dest.writeByte((byte) (mEditTextMaskPassword ? 1 : 0));
			dest.writeString((mEditTextDefaultText == null ? null : mEditTextDefaultText.toString()));
			dest.writeString((mPositiveButtonText == null ? null : mPositiveButtonText.toString()));
			dest.writeString((mNegativeButtonText == null ? null : mNegativeButtonText.toString()));
			dest.writeString((mNeutralButtonText == null ? null : mNeutralButtonText.toString()));
			dest.writeInt(mEditTextMaxLength);
			dest.writeByte((byte) (mCancelable ? 1 : 0));
		}
		
		@Override
		public int describeContents() {
			// No file descriptors are written, so there are no special contents.
			return 0;
		}
		
		/**
		 * Parcel uses this to rebuild the Builder when the arguments bundle is restored.
		 */
		public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
			@Override
            public WFNewAlertDialogFragment.Builder createFromParcel(Parcel in) {
                return new WFNewAlertDialogFragment.Builder(in);
            }

            @Override
            public WFNewAlertDialogFragment.Builder[] newArray(int size) {
                return new WFNewAlertDialogFragment.Builder[size];
            }
        };
		
		
		
		/**
		 * The fragment keeps a reference to this same builder, so setter calls made afterwards
		 * still change what a not-yet-shown dialog displays until the arguments are parcelled.
		 */
		public WFNewAlertDialogFragment create() {
			return new WFNewAlertDialogFragment(this);
		}
		
		/**
		 * The resource is resolved immediately into text; later locale changes do not update it.
		 */
		public Builder setTitle(int titleResId) {
			mTitle = mContext.getText(titleResId);
			return this;
		}
		
		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}
		
		public Builder setMessage(int messageResId) {
			mMessage = mContext.getText(messageResId);
			return this;
		}
		
		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}
		
		public Builder setUseNativeMessageColor(boolean useNativeMessageColor) {
			mUseNativeMessageColor = useNativeMessageColor;
			return this;
		}
		
		public Builder setPositiveButton(int positiveTextResId) {
			mPositiveButtonText = mContext.getText(positiveTextResId);
			return this;
		}
		
		public Builder setPositiveButton(CharSequence positiveText) {
			mPositiveButtonText = positiveText;
			return this;
		}
		
		public Builder setNegativeButton(int negativeTextResId) {
			mNegativeButtonText = mContext.getText(negativeTextResId);
			return this;
		}
		
		public Builder setNegativeButton(CharSequence negativeText) {
			mNegativeButtonText = negativeText;
			return this;
		}
		
		public Builder setNeutralButton(int neutralTextResId) {
			mNeutralButtonText = mContext.getText(neutralTextResId);
			return this;
		}
		
		public Builder setNeutralButton(CharSequence neutralText) {
			mNeutralButtonText = neutralText;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		
		public Builder setTextInputEnabled(boolean textInputEnabled) {
			mTextInputEnabled = textInputEnabled;
			return this;
		}
		
		public Builder setEditTextInputType(int editTextInputType) {
			mEditTextInputType = editTextInputType;
			return this;
		}
		
		public Builder setEditTextHint(int editTextHintResId) {
			mEditTextHint = mContext.getText(editTextHintResId);
			return this;
		}
		
		public Builder setEditTextHint(CharSequence editTextHint) {
			mEditTextHint = editTextHint;
			return this;
		}
		
		/**
		 * Any value of 0 or below means no limit.
		 */
		public Builder setEditTextMaxLength(int editTextMaxLength) {
			mEditTextMaxLength = editTextMaxLength;
			return this;
		}
		
		public Builder setEditTextDefaultText(CharSequence editTextDefault) {
			mEditTextDefaultText = editTextDefault;
			return this;
		}
		
		/**
		 * When visible, the progress bar shows alongside whatever title, message and buttons are
		 * set.
		 */
		public Builder setProgressBarVisible(boolean progressBarVisible) {
			mProgressBarVisible = progressBarVisible;
			return this;
		}
		
		/**
		 * Pass a Gravity constant; see onCreateDialog for the dimming side effect.
		 */
		public Builder setGravity(int gravity) {
			mGravity = gravity;
			return this;
		}

	}
	
	/**
	 * Title, message and an OK positive button; cancelable by the builder default.
	 */
	public static WFNewAlertDialogFragment createGeneralOkayDialog(Context context, int dialogId, String title, String text) {
		Builder builder = new Builder(context, dialogId);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.btn_ok);
		return builder.create();
	}
	
	/**
	 * Message and progress bar only, with no buttons and cancelling blocked, so the caller must
	 * dismiss it.
	 */
	public static WFNewAlertDialogFragment createGeneralProgressDialog(Context context, int dialogId, String loadingText) {
		Builder builder = new Builder(context, dialogId);
		builder.setMessage(loadingText);
		builder.setProgressBarVisible(true);
		builder.setCancelable(false);
		builder.setUseNativeMessageColor(true);
		return builder.create();
	}
	
	/**
	 * Same as the progress dialog above, except back or an outside touch cancels it and the host
	 * gets onDialogCancelled.
	 */
	public static WFNewAlertDialogFragment createCancelableGeneralProgressDialog(Context context, int dialogId, String loadingText) {
		Builder builder = new Builder(context, dialogId);
		builder.setMessage(loadingText);
		builder.setProgressBarVisible(true);
		builder.setCancelable(true);
		builder.setUseNativeMessageColor(true);
		return builder.create();
	}
	
}
