/*
 * Shows a dialog described by a WFCustomServerDialog: a title, a message, an optional image from
 * its metadata and up to three buttons (top, middle and bottom). newInstance hands the server
 * dialog to a private constructor, and it is held only in a field, not in the arguments. A
 * fragment recreated by the framework therefore has none and dismisses itself in onCreate. The
 * host activity becomes the listener on attach. A button click removes the dialog and reports the
 * matching button object, while a cancel reports a null button.
 */
package com.meldelix.wfframework.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog.WFCustomServerDialogButton;

public class WFCustomServerDialogFragment extends WFDialogFragment {
    /**
     * Not kept in the arguments or in saved state, so it is null in a fragment the framework
     * recreates; onCreate checks for that.
     */
    private WFCustomServerDialog mCustomServerDialog;
    /**
     * Set only in onAttach, and kept afterwards.
     */
    private WFCustomServerDialogFragmentListener mListener;

    /**
     * The dialog id, like the server dialog, is stored only in a field rather than in the
     * arguments.
     */
    public static final WFCustomServerDialogFragment newInstance(int dialogId, WFCustomServerDialog serverDialog) {
        WFCustomServerDialogFragment wfCustomServerDialogFragment = new WFCustomServerDialogFragment(serverDialog);
        wfCustomServerDialogFragment.setDialogId(dialogId);
        return wfCustomServerDialogFragment;
    }

    private WFCustomServerDialogFragment(WFCustomServerDialog serverDialog) {
        setCustomServerDialog(serverDialog);

    }

    /**
     * For the framework, which makes the fragment again when its activity is recreated.
     */
    public WFCustomServerDialogFragment() {
    }

    /**
     * A fragment made again has no server dialog to show, so it takes itself away; the game
     * list's cell opens the dialog again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning showsDialog off before dismissing keeps the fragment from calling
        // onCreateDialog, which would read the null server dialog.
        if (getServerDialog() == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WFCustomServerDialogFragmentListener) {
            this.setCustomServerDialogFragmentListener((WFCustomServerDialogFragmentListener) activity);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.custom_server_dialog_fragment, null);

        TextView titleText = (TextView) layout.findViewById(R.id.text_title);
        titleText.setText(getServerDialog().getTitle());

        TextView mTextView = (TextView) layout.findViewById(R.id.text_message);
        mTextView.setText(getServerDialog().getMessage());

        final ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        // Without metadata the image view is hidden. With a cached image, that image is shown at
        // once. Otherwise the image is fetched, and the callback stores it in the metadata, so a
        // later showing of the same server dialog uses it without fetching again.
        if (mCustomServerDialog.getMetaData() != null) {
            if (mCustomServerDialog.getMetaData().getImage() == null) {
                mCustomServerDialog.fetchMetaImageFromServer(new WFCustomServerDialog.OnCustomDialogImageDownloadListener() {

                    @Override
                    public void onBitmapRetrieved(Bitmap bitmap) {
                        // The bitmap is cached first and then read back from the metadata, so the
                        // view shows the same object that later showings reuse.
                        mCustomServerDialog.getMetaData().setImage(bitmap);
                        Drawable image = new BitmapDrawable(mCustomServerDialog.getMetaData().getImage());
                        imageView.setBackgroundDrawable(image);
                    }

                });
            } else {
                Drawable image = new BitmapDrawable(mCustomServerDialog.getMetaData().getImage());
                imageView.setBackgroundDrawable(image);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Each of the three buttons follows the same rule: if the server dialog defines it, the
        // button shows the server text and uses the shared click listener; if not, it is GONE.
        Button mTopButton = (Button) layout.findViewById(R.id.button_top);
        WFCustomServerDialogButton topServerButton = getServerDialog().getTopButton();
        if (topServerButton != null) {
            mTopButton.setText(topServerButton.getText());
            mTopButton.setOnClickListener(mOnButtonClickListener);
        } else {
            mTopButton.setVisibility(View.GONE);
        }

        Button mMiddleButton = (Button) layout.findViewById(R.id.button_middle);
        WFCustomServerDialogButton middleServerButton = getServerDialog().getMiddleButton();
        if (middleServerButton != null) {
            mMiddleButton.setText(middleServerButton.getText());
            mMiddleButton.setOnClickListener(mOnButtonClickListener);
        } else {
            mMiddleButton.setVisibility(View.GONE);
        }

        Button mBottomButton = (Button) layout.findViewById(R.id.button_bottom);
        WFCustomServerDialogButton bottomServerButton = getServerDialog().getBottomButton();
        if (bottomServerButton != null) {
            mBottomButton.setText(bottomServerButton.getText());
            mBottomButton.setOnClickListener(mOnButtonClickListener);
        } else {
            mBottomButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout);

        Dialog mAlertDialog = builder.create();
        // Built as not cancelable; a cancel that still arrives is handled in onCancel below.
        mAlertDialog.setCancelable(false);
        return mAlertDialog;
    }

    /**
     * button is the server button that was pressed, or null when the dialog was cancelled.
     */
    static public interface WFCustomServerDialogFragmentListener {
        public void onButtonClicked(WFCustomServerDialogFragment dialog, WFCustomServerDialogButton button);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is read before super.onCancel so that the callback still goes to the
        // listener held when the cancel began.
        WFCustomServerDialogFragmentListener listener = getCustomServerDialogFragmentListener();
        super.onCancel(dialog);
        if (listener != null) {
            listener.onButtonClicked(this, null);
        }
    }

    /**
     * One listener serves all three buttons. It tells them apart by view id and looks the button
     * up again on the server dialog instead of holding it. The listener is captured before
     * removeDialog changes the fragment's state.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            WFCustomServerDialogFragmentListener listener = getCustomServerDialogFragmentListener();
            removeDialog();

            if (listener != null) {
                // A view id matching none of the three buttons reports nothing, although the
                // dialog has already been removed.
                if (id == R.id.button_bottom) {
                    listener.onButtonClicked(WFCustomServerDialogFragment.this, getServerDialog().getBottomButton());
                } else if (id == R.id.button_middle) {
                    listener.onButtonClicked(WFCustomServerDialogFragment.this, getServerDialog().getMiddleButton());
                } else if (id == R.id.button_top) {
                    listener.onButtonClicked(WFCustomServerDialogFragment.this, getServerDialog().getTopButton());
                }
            }
        }
    };

    /*
     * Getters and Setters
     */
    private void setCustomServerDialog(WFCustomServerDialog serverDialog) {
        this.mCustomServerDialog = serverDialog;
    }

    /**
     * Null in a fragment the framework recreated, until onCreate dismisses it.
     */
    public WFCustomServerDialog getServerDialog() {
        return this.mCustomServerDialog;
    }

    private void setCustomServerDialogFragmentListener(WFCustomServerDialogFragmentListener listener) {
        this.mListener = listener;
    }

    public WFCustomServerDialogFragmentListener getCustomServerDialogFragmentListener() {
        return this.mListener;
    }
}
