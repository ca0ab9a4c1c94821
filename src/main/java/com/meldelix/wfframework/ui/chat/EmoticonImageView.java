/*
 * Shows one emoticon's full-size image and, when tapped, passes that emoticon's text form to a
 * delegate. setEmotipoke stores the emoticon and installs the click listener. The delegate is read
 * only at click time, so setDelegate may be called before or after setEmotipoke.
 */
package com.meldelix.wfframework.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class EmoticonImageView extends ImageView {
	private Emoticon mEmoticon;
	
	private EmoticonDelegate mDelegate;
	
	public EmoticonImageView(Context context) {
		super(context);
	}
	
	public EmoticonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EmoticonImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(EmoticonDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Configures the ImageView with the image and click behaviors for the selected emoticon
	 * @param emoticon
	 */
	public void setEmotipoke(final Emoticon emoticon) {
		mEmoticon = emoticon;
		// The emoticon must not be null, since it is dereferenced here right away.
		setImageResource(mEmoticon.getResourceId());
		 
		setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				// With no delegate set, a tap does nothing.
				if(mDelegate != null) {
					mDelegate.clickedEmoticon(mEmoticon.getStringRepresentation());
				}
			}
		});
	}
}
