package com.meldelix.toybox.benchmark.writer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This benchmark writer writes to the log.
 * 
 * This writer writes to the log with a user defined tag and log level.
 * 
 * Thread Safe: <code>UNKNOWN</code>
 */
public class BenchmarkLogWriter extends AbstractBenchmarkWriter<Logger> {

	private Level mLogLevel;
	private String mTag;
	/**
	 * One buffer is reused for all records and emptied after each one.
	 */
	private StringBuilder mLogBuilder = new StringBuilder(200);

	/**
	 * Creates the writer.
	 * 
	 * @param tag
	 *            The tag for log records.
	 * @param logLevel
	 *            The log level for log records.
	 */
	public BenchmarkLogWriter(String tag, Level logLevel) {
		mTag = tag;
		mLogLevel= logLevel;
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#setup()
	 */
	@Override
	protected Logger setup() throws Exception {
		// getLogger returns the same named logger for the same tag, so there is nothing to release
		// in close.
		return Logger.getLogger(mTag);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#recordKeyValue(java.lang.Object, java.lang.String, java.lang.String, long)
	 */
	@Override
	protected void recordKeyValue(Logger logger, String key, String value, long systemNanotime) throws Exception {
		mLogBuilder.append(key);
		mLogBuilder.append(": ");
		mLogBuilder.append(value);
		// Each pair becomes its own log record, such as "cpu: 12".
		logger.log(mLogLevel, mLogBuilder.toString());
		mLogBuilder.setLength(0);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#close(java.lang.Object)
	 */
	@Override
	protected void close(Logger logger) throws Exception {}
}
