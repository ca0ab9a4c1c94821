package com.meldelix.toybox.benchmark.writer;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.benchmark.BenchmarkResultSet;
import com.meldelix.toybox.benchmark.metric.IMetric;

/**
 * This abstract class provides a framework or writing results to outside media.
 * 
 * Implementers need to implement methods for readying a destination medium for writing, writing to it and closing it when finished.
 * Optionally writers can provide a header and footer for the result set.
 */
public abstract class AbstractBenchmarkWriter<T> implements IBenchmarkWriter {

	protected static final String SEPARATOR = ": ";
	protected static final String NEWLINE = "\n";

	/**
	 * Encoded with the platform default charset, like the other getBytes calls in the writers.
	 */
	protected static final byte[] SEPARATOR_BYTES = SEPARATOR.getBytes();
	protected static final byte[] NEWLINE_BYTES = NEWLINE.getBytes();

	private boolean
	mEnabled = true;

	/**
	 * Handles any work required to setup to write the benchmark.
	 * 
	 * @return Returns the writer handle.
	 * @throws Exception
	 */
	protected abstract T setup() throws Exception;

	/**
	 * Used when implementing to record the header of the result set before any first metric or key/value pair is written.
	 * 
	 * @param output
	 *            The output handler for the destination medium.
	 * @param resultSet
	 *            The result set being recorded.
	 * @param systemNanotime
	 *            The time at which the result set was recorded.
	 */
	protected void recordHeader(T output, BenchmarkResultSet resultSet, long systemNanotime) throws Exception {
	}

	/**
	 * Used when implementing to record the footer of the result set after all metrics and key/value pairs are written.
	 * 
	 * @param output
	 *            The output handler for the destination medium.
	 * @param systemNanotime
	 *            The time at which the result set was recorded.
	 */
	protected void recordFooter(T output, long systemNanotime) throws Exception {
	}

	/**
	 * Used when implementing to record a key/value pair.
	 * 
	 * @param output
	 *            The output handler for the destination medium.
	 * @param key
	 *            The key to record.
	 * @param value
	 *            The value to record.
	 * @param systemNanotime
	 *            The time at which the result set was recorded.
	 */
	protected abstract void recordKeyValue(T output, String key, String value, long systemNanotime) throws Exception;

	/**
	 * Records a metric.
	 * 
	 * @param output
	 *            The output handler for the destination medium.
	 * @param metric
	 *            The metric to record.
	 * @param systemNanotime
	 *            The time at which the result set was recorded.
	 */
	protected void recordMetric(T output, IMetric metric, long systemNanotime) throws Exception {
		// Pairs are written in index order, 0 to getCount() - 1.
		int metricCount = metric.getCount();

		for (int x = 0; x < metricCount; x++) {
			recordKeyValue(output, metric.getKey(x), metric.getValue(x), systemNanotime);
		}
	}

	/**
	 * Closes the output handler. Useful for closing a resources such as open files.
	 * 
	 * @param output
	 *            The output handler for the destination medium.
	 * 
	 * @throws Exception
	 */
	protected abstract void close(T output) throws Exception;

	/**
	 * {@inheritDoc}
	 * 
	 * This method will check if the writer is enabled. See {@link AbstractBenchmarkWriter#isEnabled()} and
	 * {@link AbstractBenchmarkWriter#setEnabled(boolean)}.
	 */
	@Override
	public void recordMetrics(BenchmarkResultSet resultSet, long systemNanotime) {

		// While disabled, setup is never called, so nothing is opened or written.
		if (mEnabled) {
			T output = null;
			try {
				// A fresh handle is opened for every result set and closed at the end of this
				// call.
				output = setup();
				recordHeader(output, resultSet, systemNanotime);

				int size = resultSet.getSize();
				for (int x = 0; x < size; x++) {
					IMetric metric = resultSet.getMetric(x);
					// Disabled metrics are skipped. The events metric below is always recorded,
					// whatever its isEnabled says.
					if (metric.isEnabled()) {
						recordMetric(output, metric, systemNanotime);
					}
				}

				recordMetric(output, resultSet.getEventsMetric(), systemNanotime);

				recordFooter(output, systemNanotime);
			} catch (Throwable t) {
				// A failure while closing replaces the original error
				try {
					// output is still null if setup threw, so close must accept null.
					close(output);
				} catch (Throwable er) {
					t = er;
				}
				Log.w(getClass().getSimpleName(), "An error occured recording the benchmark result set." , t);
				// Returning here keeps close from running a second time on the same handle.
				return;
			}
			try {
				close(output);
			} catch (Throwable er) {
				Log.w(getClass().getSimpleName(), "An error occured recording the benchmark result set." , er);
			}
		}
	}

	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
