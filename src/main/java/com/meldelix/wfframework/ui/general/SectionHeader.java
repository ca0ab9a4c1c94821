package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

/**
 * A header bar whose title tab can sit left, sit right, stretch full width in one of three
 * colours, or be hidden.
 */
public class SectionHeader extends RelativeLayout {
    /**
     * Text view used to display the text
     */
    private TextView mTextView;

    /**
     * List of possible types that the section header can currently be
     */
    public enum SectionHeaderType {
        NoTabs,
        LeftTab,
        RightTab,
        FullTabBlue,
        FullTabRed,
        FullTabPurple,
    }

    /**
     * Constructor used for when the object is instantiated in code
     *
     * @param context The context the view is running in, through which it can access the current theme, resources, etc.
     */
    public SectionHeader(Context context) {
        super(context);
        // All three constructors share initialize so that code-built and XML-inflated headers end
        // up the same.
        initialize(context);
    }

    /**
     * Constructor used for when the object is instantiated out of an XML document.
     *
     * @param context The context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public SectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor used for when the object is instatiated out of an XML document using style.
     *
     * @param context  The context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Initializes the section header for usage
     *
     * @param context The context the view is running in, through which it can access the curent theme, resources, etc.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view itself, so android.R.id.title must exist in
        // section_header or mTextView will be null.
        inflater.inflate(R.layout.section_header, this);

        mTextView = (TextView) this.findViewById(android.R.id.title);

        // The header takes its drawable state from its parent, so pressed and selected looks
        // follow the containing row.
        this.setDuplicateParentStateEnabled(true);

        // LeftTab is the default look until setType is called.
        this.setType(SectionHeaderType.LeftTab);
    }

    /**
     * Allows you to specify the custom font for a given text view
     *
     * @param tf The typeface you want to apply to the view
     */
    public void setFont(Typeface tf) {
        mTextView.setTypeface(tf);
    }

    /**
     * Change the look of the the header
     *
     * @param type The type you want the section header to transition to
     */
    public void setType(SectionHeaderType type) {
        // Alignment rules stay on the shared layout params, so each tab case has to clear the
        // opposite rule that an earlier type may have set. NoTabs only hides the text and leaves
        // the rules as they were.
        switch (type) {
            case LeftTab:
                mTextView.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Changing the rules alone does not trigger a new layout. The background change
                // that follows requests one.
                mTextView.setBackgroundResource(R.drawable.ui_tab_left);
                break;
            case RightTab:
                mTextView.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mTextView.setBackgroundResource(R.drawable.ui_tab_right);
                break;
            case FullTabBlue:
                mTextView.setVisibility(View.VISIBLE);
                // leaving right and left align so its forced to stretch
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mTextView.setBackgroundResource(R.drawable.ui_tab_full_blue);
                break;
            case FullTabRed:
                mTextView.setVisibility(View.VISIBLE);
                // leaving right and left align so its forced to stretch
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mTextView.setBackgroundResource(R.drawable.ui_tab_full_red);
                break;
            case FullTabPurple:
                mTextView.setVisibility(View.VISIBLE);
                // leaving right and left align so its forced to stretch
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) mTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mTextView.setBackgroundResource(R.drawable.ui_tab_full_purple);
                break;
            case NoTabs:
                mTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Change the text of the header
     *
     * @param text The new text to display on the header
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

}
