/*
 * Splits the emoticons held by EmoticonsManager into ViewPager pages, each a table of mNumRows
 * rows by mNumCols cells, 2 by 4 by default. getCount and instantiateItem both read the current
 * emoticon count, and every cell gets the same delegate so taps are reported through it.
 */
package com.meldelix.wfframework.ui.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldelix.wfframework.R;

public class EmoticonAdapter extends PagerAdapter {

  private static final int DEFAULT_ROWS_PER_PAGE = 2;
  private static final int DEFAULT_COLS_PER_PAGE = 4;

  private EmoticonDelegate mDelegate;
  private int mNumRows = DEFAULT_ROWS_PER_PAGE;
  private int mNumCols = DEFAULT_COLS_PER_PAGE;

  public EmoticonAdapter(EmoticonDelegate delegate) {
    mDelegate = delegate;
  }

  public EmoticonAdapter(EmoticonDelegate delegate, int rowsPerPage, int colsPerPage) {
    mDelegate = delegate;
    mNumRows = rowsPerPage;
    mNumCols = colsPerPage;
  }

  @Override
  public int getCount() {
    int numEmoticons = EmoticonsManager.getInstance().getEmoticonsCount();
    // Ceiling division: 10 emoticons at 8 per page give 2 pages, and none gives 0.
    return (int) Math.ceil(numEmoticons / ((double) mNumRows * mNumCols));
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    int numEmoticons = EmoticonsManager.getInstance().getEmoticonsCount();
    TableLayout tableLayout = (TableLayout) View.inflate(container.getContext(), R.layout.emoticons_popup, null);
    // With 2 by 4 and 10 emoticons, page 1 starts at 8 and the end is capped at 9.
    int emoticonStartIndex = mNumRows * position * mNumCols;
    int emoticonEndIndex = Math.min(emoticonStartIndex - 1 + mNumRows * mNumCols, numEmoticons - 1);

    TableRow tableRow = (TableRow) View.inflate(container.getContext(), R.layout.emoticon_row, null);
    for (int i = emoticonStartIndex; i <= emoticonEndIndex; i++) {
      // The start index is a multiple of mNumCols, so a new row begins every mNumCols cells after
      // the first.
      if (i > emoticonStartIndex && i % mNumCols == 0) {
        tableLayout.addView(tableRow);
        tableRow = (TableRow) View.inflate(container.getContext(), R.layout.emoticon_row, null);
      }

      EmoticonImageView gridImageView = (EmoticonImageView) View.inflate(container.getContext(), R.layout.emoticon_image_view, null);
      gridImageView.setDelegate(mDelegate);
      gridImageView.setEmotipoke(EmoticonsManager.getInstance().getEmoticon(i));
      tableRow.addView(gridImageView);
    }

    // Adds the last row, which may be partial.
    tableLayout.addView(tableRow);
    container.addView(tableLayout, 0);

    // The table is its own key, matched by identity in isViewFromObject.
    return tableLayout;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == (View) object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((View) object);
  }
}
