/*
 * Shows text with each emoticon token drawn as its small image through ImageSpans. A message made
 * of exactly one emoticon and nothing else gets a space added on each side.
 */
package com.meldelix.wfframework.ui.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

public class EmoticonTextView extends TextView {
	public EmoticonTextView(Context context) {
		super(context);
	}
	
	public EmoticonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EmoticonTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setEmoticonText(String text) {
		List<Emoticon> emoticons = EmoticonsManager.getInstance().getEmoticons();
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		boolean stringIsASingleEmoticon = false;
		// Scans left to right, and at each index the first emoticon whose text matches there gets
		// a span. x then jumps past the match: "(wink)" at index 3 spans 3 to 9, and scanning
		// resumes at 9.
		for(int x = 0; x < ssb.length(); x++) {
			for(Emoticon emoticon : emoticons) {
				// This compares the whole text, so only a message that is exactly one token sets
				// the flag. Empty text skips the loop and leaves the flag false.
				if(ssb.toString().equals(emoticon.getStringRepresentation())) {
					stringIsASingleEmoticon = true;
				}
				
				// Check if the subchain from index x to the length of the emoticon contains the emoticon
				int emoticonLength = emoticon.getStringRepresentation().length();
				if(x + emoticonLength <= ssb.length() && ssb.subSequence(x, x + emoticonLength).toString().equals(emoticon.getStringRepresentation())) {
					ssb.setSpan(new ImageSpan(getContext(), emoticon.getSmallResourceId(), ImageSpan.ALIGN_BOTTOM), x, x + emoticonLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					x += emoticonLength - 1;					
					break;
				}
			}
		}
		
		if(stringIsASingleEmoticon) {
			ssb.insert(0, " ");
			ssb.insert(ssb.length(), " ");
		}
		
		setText(ssb);
	}
}
