/*
 * Builds a centered horizontal row of EmoticonPaginationIndicator dots that follows a ViewPager.
 * setViewPager creates one dot per adapter page and registers a listener whose onPageSelected
 * moves the highlight. mCurrentlySelectedPage is the state that updatePageSelection compares
 * against each child's index.
 */
package com.meldelix.wfframework.ui.chat;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class EmoticonPaginator extends LinearLayout {
	private int mCurrentlySelectedPage = 0;
	
	public EmoticonPaginator(Context context) {
		super(context);
		initialize();
	}
	
	public EmoticonPaginator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public EmoticonPaginator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * Replaces every child with fresh dots but keeps mCurrentlySelectedPage, so if page 3 was
	 * selected and 2 dots are built, none is highlighted.
	 */
	public void setNumberOfPages(int number) {
		removeAllViews();
		for(int x = 0; x < number; x++) {
			addView(new EmoticonPaginationIndicator(getContext()));
		}
		
		updatePageSelection();
	}
	
	private void setSelectedPage(int page) {
		mCurrentlySelectedPage = page;		
		updatePageSelection();
	}
	
	private void updatePageSelection() {
		// Every child is cast to EmoticonPaginationIndicator, so no other kind of view may be
		// added to this layout.
		for(int x = 0; x < getChildCount(); x++) {
			EmoticonPaginationIndicator paginationIndicator = (EmoticonPaginationIndicator) getChildAt(x);
			paginationIndicator.setIsPageSelected(x == mCurrentlySelectedPage);
		}
	}
	
	public void setViewPager(ViewPager viewPager) {
		mCurrentlySelectedPage = 0;
		// The pager must already have an adapter, since getAdapter() is dereferenced here.
		setNumberOfPages(viewPager.getAdapter().getCount());
		
		// This replaces any page change listener previously set on the pager.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				setSelectedPage(position);
			}
		});
	}
}
