/*
 * A RelativeLayout subclass with the two standard view constructors, so it can be built in code or
 * from XML. Its inflate(int) only writes a debug log line.
 */
package com.meldelix.wfframework.appmodel.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meldelix.core.util.Log;

public class TutorialDialogContentLayout extends RelativeLayout {

    public TutorialDialogContentLayout(Context context) {
        super(context);
    }

    /**
     * This (Context, AttributeSet) form is the one used when the view is inflated from XML.
     */
    public TutorialDialogContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflate(int layoutId) {
        Log.d("TutorialDialogContentLayout", "This was called");
    }
}
