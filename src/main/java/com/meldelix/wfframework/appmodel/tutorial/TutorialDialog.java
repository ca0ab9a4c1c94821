/*
 * Builds a themed dialog around one tutorial: a shared frame layout with the tutorial's own layout
 * inflated into its content area, an okay button, and a no-more-help button whose action the
 * caller supplies. Each step the user sees is counted as an analytics event labelled with the
 * tutorial name: displayed, continue, or exit. The callback's onComplete receives the tutorial id
 * when okay or back is pressed; the no-more-help button only logs and runs the supplied listener.
 */
package com.meldelix.wfframework.appmodel.tutorial;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFrameworkConstants;

/**
 * TutorialDialog
 *
 * Dialog used for tutorials.
 */
public class TutorialDialog extends Dialog {
    /**
     * Must be non-null, because the constructor reads its layout id and every logged event reads
     * its name.
     */
    private DefaultTutorialManager.Tutorial mTutorial;
    /**
     * May be null; each use checks for this first.
     */
    protected TutorialManager.TutorialCallback mCallback;

    private ImageView mAvatar;
    private RelativeLayout mBubble;
    protected ImageView mNoMoreHelpButton;
    private ImageView mOkayButton;

    public TutorialDialog(Context context, DefaultTutorialManager.Tutorial tutorial, TutorialManager.TutorialCallback callback) {
        super(context, R.style.TutorialDialog);
        mTutorial = tutorial;
        mCallback = callback;
        // While the dialog has focus, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Setting the layout
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.tutorial_dialog, null);

        RelativeLayout contentArea = (RelativeLayout) view.findViewById(R.id.dialog_tutorial_content_area);
        // Passing contentArea as the root attaches the tutorial's views directly inside the
        // frame's content area.
        inflator.inflate(mTutorial.getTutorialLayoutId(), contentArea);

        mOkayButton = (ImageView) view.findViewById(R.id.dialog_tutorial_okay_button);
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logTutorialEvent("continue");
                Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CLICK);
                // The dismiss request is issued before the callback runs, so onComplete sees the
                // dialog already closing.
                dismiss();
                if(mCallback != null) {
                    mCallback.onComplete(mTutorial.getTutorialId());
                }
            }
        });
        mAvatar = (ImageView) view.findViewById(R.id.dialog_tutorial_character_image);
        mBubble = (RelativeLayout) view.findViewById(R.id.dialog_tutorial_container_bubble);
        // Has no click listener until setNoMoreHelpButtonListener is called.
        mNoMoreHelpButton = (ImageView) view.findViewById(R.id.dialog_tutorial_no_more_help_button);

        setContentView(view);	

    }

    public void setNoMoreHelpButtonListener(final View.OnClickListener listener) {
        // Null when the frame layout has no view with this id, in which case the listener is never
        // installed.
        if (mNoMoreHelpButton != null) {
            mNoMoreHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If user clicks on "no more help" button then log the exit event.
                    logTutorialEvent("exit");

                    // The exit event is logged even when no listener was given.
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so holding back does not log or call
        // back repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            logTutorialEvent("exit");
            if(mCallback != null) {
                mCallback.onComplete(mTutorial.getTutorialId());
            }
        }
        // Passing the event to super keeps the dialog's default back handling in place.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        // Logged on every show call, before the dialog becomes visible.
        logTutorialEvent("displayed");

        // Display tutorial.
        super.show();
    }

    private void logTutorialEvent(String subaction) {
        // Each event is sent as a count of "1" under the flows/tutorial path, with the tutorial
        // name and the subaction as the lower levels.
        Toybox.getAnalyticsManager().ztCount("flows", "tutorial", mTutorial.getTutorialName(), subaction, null, "1", null, false);
    }
}
