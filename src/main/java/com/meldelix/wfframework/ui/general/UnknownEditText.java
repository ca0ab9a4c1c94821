package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.meldelix.wfframework.R;

/**
 * An {@link EditText} widget that can display a string or unknown.  Useful for when the developer
 * doesn't set the content, and the widget displays the string "unknown" in a different color than
 * a string set with the {@link #setText(String)} method.
 */
public class UnknownEditText extends EditText {
    /**
     * False until setText receives a non-null string, so a new widget counts as unknown even
     * before the placeholder is shown.
     */
    private boolean mIsContentKnown = false;

    private static final int COLOR_TEXT_DEFAULT = 0xFF000000;
    private static final int COLOR_TEXT_UKNOWN_CONTENT = 0xFFCCCCCC;

    public UnknownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        /**
         * If the content is not known,
         * clicking the text view will clear it
         */
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mIsContentKnown) {
                    // The touch listener returns false so the EditText still handles the touch
                    // normally. Clearing here also marks the content as known, because the empty
                    // string goes through setText(String).
                    UnknownEditText.this.setText("");
                }
                return false;
            }
        });
    }

    public boolean isContentKnown() {
        return mIsContentKnown;
    }

    /**
     * Set the text.  The {@link #isContentKnown()} method will then return true, unless the text is null.
     */
    public void setText(String content) {
        // Null shows the localized "unknown" placeholder in light grey. Any other string, even an
        // empty one, counts as known content and is drawn in black.
        if (content == null) {
            mIsContentKnown = false;
            setTextColor(COLOR_TEXT_UKNOWN_CONTENT);
            super.setText(getContext().getString(R.string.txt_unknown));
        } else {
            mIsContentKnown = true;
            setTextColor(COLOR_TEXT_DEFAULT);
            super.setText(content);
        }
    }
}
