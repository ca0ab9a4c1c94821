package com.meldelix.toybox.benchmark.writer;

import com.meldelix.toybox.benchmark.BenchmarkResultSet;

/**
 * This interface provides a method for writers to write to outside media.
 * 
 * Thread Safe: <code>UNKNOWN</code>
 */
public interface IBenchmarkWriter {

	/**
	 * Record the metrics in a result set. See {@link BenchmarkResultSet}.
	 * 
	 * @param resultSet
	 *            The result set to record.
	 * @param systemNanotime
	 *            The time at which the result set was recorded.
	 */
	public void recordMetrics(BenchmarkResultSet resultSet, long systemNanotime);
}
