package com.meldelix.toybox.benchmark.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelix.toybox.benchmark.BenchmarkResultSet;
import com.meldelix.toybox.benchmark.metric.IMetric;

import java.util.ArrayList;

/**
 * This class provides a layout to display a result set.
 * 
 * Thread Safe: <code>UNKNOWN</code>
 */
public class BenchmarkLayout extends LinearLayout {

	/**
	 * Reused for every line so building text allocates no new builder each time. It is only
	 * touched from runnables posted to the UI thread.
	 */
	private StringBuilder mMetricBuilder = new StringBuilder(100);
	/**
	 * Rows in display order. Row i is the i-th key/value pair counted across all metrics in result
	 * set order. The list only grows, until reset clears it.
	 */
	private ArrayList<TextView> mTextViews = new ArrayList<TextView>();

	/**
	 * @see {@link LinearLayout#LinearLayout(Context)}
	 */
	public BenchmarkLayout(Context context) {
		super(context);
	}

	/**
	 * @see {@link LinearLayout#LinearLayout(Context, AttributeSet)}
	 */
	public BenchmarkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Resets the display.
	 * 
	 * If the display is not visible this method will do nothing.
	 */
	public void reset() {
		// When detached or hidden nothing is queued. Otherwise the clearing runs later on the UI
		// thread via post, so callers may be on any thread.
		if (getParent() != null && isShown()) {
			post(new Runnable() {
				@Override
				public void run() {
					removeAllViews();
					mTextViews.clear();
				}
			});
		}
	}

	/**
	 * Updates the display from the result set.
	 * 
	 * If the display is not visible this method will do nothing.
	 * 
	 * @param resultSet
	 *            The result set to display.
	 */
	public void updateFromResultSet(BenchmarkResultSet resultSet) {
		if (getParent() != null && isShown()) {
			post(new ResultSetUpdate(resultSet));
		}
	}

	/**
	 * Creates and appends rows until index exists, so later updates reuse the same TextViews. Rows
	 * beyond the current pair count keep their old text.
	 */
	private TextView getTextView(int index) {
		while (index >= mTextViews.size()) {
			TextView textView = new TextView(getContext());
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundColor(Color.WHITE);
			textView.setTypeface(null, Typeface.BOLD);

			mTextViews.add(textView);
			addView(textView);
		}

		return mTextViews.get(index);
	}

	private String buildMetricText(IMetric metric, int index) {
		mMetricBuilder.setLength(0);

		mMetricBuilder.append(metric.getKey(index));
		mMetricBuilder.append(": ");
		mMetricBuilder.append(metric.getValue(index));

		return mMetricBuilder.toString();
	}

	private class ResultSetUpdate implements Runnable {

		private BenchmarkResultSet mResultSet;

		public ResultSetUpdate(BenchmarkResultSet resultSet) {
			mResultSet = resultSet;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			setOrientation(LinearLayout.VERTICAL);

			int index = 0;
			BenchmarkResultSet resultSet = mResultSet;
			int size = resultSet.getSize();

			for (int x = 0; x < size; x++) {
				IMetric metric = resultSet.getMetric(x);
				int metricCount = metric.getCount();
				for (int y = 0; y < metricCount; y++) {
					// index is shared across metrics. With two metrics of 2 and 3 pairs, the
					// second metric fills rows 2 to 4.
					getTextView(index++).setText(buildMetricText(metric, y));
				}
			}
		}
	}
}
