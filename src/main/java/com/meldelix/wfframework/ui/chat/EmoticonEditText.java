package com.meldelix.wfframework.ui.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.List;

public class EmoticonEditText extends EditText {
	public EmoticonEditText(Context context) {
		super(context);
	}
	
	public EmoticonEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EmoticonEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void appendEmoticonText(String text) {
		List<Emoticon> emoticons = EmoticonsManager.getInstance().getEmoticons();
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// Scans left to right; at each index the first emoticon in list order that matches wins,
		// so when one representation starts another, list order decides which gets the image.
		for(int x = 0; x < ssb.length(); x++) {
			for(Emoticon emoticon : emoticons) {
				// Check if the subchain from index x to the length of the emoticon contains the emoticon
				int emoticonLength = emoticon.getStringRepresentation().length();
				if(x + emoticonLength <= ssb.length() && ssb.subSequence(x, x + emoticonLength).toString().equals(emoticon.getStringRepresentation())) {
					ssb.setSpan(new ImageSpan(getContext(), emoticon.getSmallResourceId(), ImageSpan.ALIGN_BOTTOM), x, x + emoticonLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Skips past the matched characters, less one for the loop increment, so spans
					// never overlap. For "(wink)" at index 3, x becomes 8 and the loop resumes at
					// 9.
					x += emoticonLength - 1;					
					break;
				}
			}
		}
		
		// Add a trailing space after an imagespan so we can juxtapose text and emoticons
		ssb.append(" ");
		
		// Appends to the existing content rather than replacing it.
		append(ssb);
	}
}
