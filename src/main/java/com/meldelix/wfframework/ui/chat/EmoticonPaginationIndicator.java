/*
 * Draws one dot of a page indicator row as a fixed-size view whose background drawable switches
 * between a selected and an unselected look. It sizes itself from constants whatever the parent
 * offers. It adds its own horizontal spacing by editing its layout params while being measured.
 */
package com.meldelix.wfframework.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.general.UIUtils;

public class EmoticonPaginationIndicator extends View {
	private static final int PAGINATION_INDICATOR_RADIUS 		= 6;
	private static final int PAGINATION_INDICATOR_LEFT_MARGIN 	= 2;
	private static final int PAGINATION_INDICATOR_RIGHT_MARGIN 	= 2;
	
	public EmoticonPaginationIndicator(Context context) {
		super(context);
	}
	
	public EmoticonPaginationIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EmoticonPaginationIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width and height both come from the same 6 dp constant converted to pixels, and the
		// incoming measure specs are ignored.
		setMeasuredDimension(UIUtils.convertDpToPx(getContext(), PAGINATION_INDICATOR_RADIUS), UIUtils.convertDpToPx(getContext(), PAGINATION_INDICATOR_RADIUS));
		
		// Add a horizontal margin
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
		// The params are cast to LinearLayout.LayoutParams just above, so the parent must be a
		// LinearLayout or measuring throws ClassCastException.
		lp.setMargins(UIUtils.convertDpToPx(getContext(), PAGINATION_INDICATOR_LEFT_MARGIN), 0, UIUtils.convertDpToPx(getContext(), PAGINATION_INDICATOR_RIGHT_MARGIN), 0);
	}
	
	/**
	 * Sets whether this page is selected or not
	 * @param selected
	 */
	public void setIsPageSelected(boolean selected) {
		if(selected) {
			setBackgroundResource(R.drawable.chat_emoticon_pagination_indicator_selected);		
		}
		else {
			setBackgroundResource(R.drawable.chat_emoticon_pagination_indicator_unselected);
		}
	}
}
