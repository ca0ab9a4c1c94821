package com.meldelix.toybox.benchmark.writer;

import android.content.Context;
import android.os.Environment;

import com.meldelix.toybox.benchmark.BenchmarkResultSet;
import com.meldelix.toybox.benchmark.metric.IMetric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * This benchmark writer writes to a file.
 * 
 * This writer can receive a full path or a context and filename. If it only receives a filename and context it will write to the external directory for the software.
 * If it can not write to the external directory this writer will be disabled. See {@link BenchmarkFileWriter#setEnabled(boolean)}.
 * 
 * Thread Safe: <code>UNKNOWN</code>
 */
public class BenchmarkFileWriter extends AbstractBenchmarkWriter<FileOutputStream> {

	/**
	 * Rows are comma separated: a Time column, then one column per key of each metric that was
	 * enabled at the first write.
	 */
	private static final byte[] COMMA_BYTES = ",".getBytes();
	private static final byte[] TIME_BYTES = "Time".getBytes();

	/**
	 * True until the header row is written. It also makes the first stream truncate the file, so
	 * each writer instance starts with a fresh file.
	 */
	private boolean
	mFirstWrite = true;

	private File
	mFile;

	/**
	 * Creates the writer using a context and filename. The writer will place the file in the software's external directory.
	 * 
	 * The file will be placed in the following system path: "Android/data/" + context.getPackageName() + "/files/" + fileName.
	 * 
	 * If the external directory is unavailable this writer will be disabled. See {@link BenchmarkFileWriter#setEnabled(boolean)}.
	 * 
	 * @param context
	 *            The context of the software.
	 * @param fileName
	 *            The name of the file.
	 */
	public BenchmarkFileWriter(Context context, String fileName) {
		// getExternalFilesDir returns null when external storage is unavailable. The fallback
		// builds the same Android/data/<package>/files path under the storage root.
		File externalDirectory = context.getExternalFilesDir(null);
		if (externalDirectory == null) {
			externalDirectory = Environment.getExternalStorageDirectory();
			if (externalDirectory != null) {
				externalDirectory = new File(externalDirectory, File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "files" + File.separator);
			}
		}

		if (externalDirectory != null) {
			mFile = new File(externalDirectory, fileName);
		} else {
			// mFile stays null. Disabling keeps recordMetrics from ever calling setup.
			setEnabled(false);
		}
	}

	/**
	 * Creates the writer using a full path to a file.
	 * 
	 * @param fullPath
	 *            The full path to the file. This path must not be a directory.
	 */
	public BenchmarkFileWriter(File fullPath) {
		mFile = fullPath;
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#setup()
	 */
	@Override
	protected FileOutputStream setup() throws Exception {
		// Missing parent directories are created before the file; either failure aborts this
		// write.
		if (!mFile.exists()) {
			File directory = mFile.getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				throw new IllegalStateException("Failed to make parent directories");
			}
			if (!mFile.createNewFile()) {
				throw new IllegalStateException("Failed to make file");
			}
		}

		// The append flag is false only for the first write, which overwrites any existing file.
		return new FileOutputStream(mFile, !mFirstWrite);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#recordHeader(java.lang.Object, com.meldelix.toybox.benchmark.BenchmarkResultSet, long)
	 */
	@Override
	protected void recordHeader(FileOutputStream output, BenchmarkResultSet resultSet, long systemNanotime) throws Exception {
		if (mFirstWrite) {
			mFirstWrite = false;
			output.write(TIME_BYTES);
			// The header is written once. Later changes in which metrics are enabled, or in their
			// counts, are not reflected in it.
			for (int x = 0; x < resultSet.getSize(); x++) {
				IMetric metric = resultSet.getMetric(x);
				if (metric.isEnabled()) {
					int metricCount = metric.getCount();
					for (int y = 0; y < metricCount; y++) {
						output.write(COMMA_BYTES);
						output.write(metric.getKey(y).getBytes());
					}
				}
			}
			output.write(NEWLINE_BYTES);
		}
		// Each row starts with the timestamp. recordKeyValue appends ",value" and recordFooter
		// ends the row, giving for example "123456,12,40".
		output.write(Long.toString(systemNanotime).getBytes());
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#recordKeyValue(java.lang.Object, java.lang.String, java.lang.String, long)
	 */
	@Override
	protected void recordKeyValue(FileOutputStream output, String key, String value, long systemNanotime) throws Exception {
		// The key is not written; only column position ties a value to its header.
		output.write(COMMA_BYTES);
		output.write(value.getBytes());
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#recordFooter(java.lang.Object, long)
	 */
	@Override
	protected void recordFooter(FileOutputStream output, long systemNanotime) throws Exception {
		output.write(NEWLINE_BYTES);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.benchmark.writer.AbstractBenchmarkWriter#close(java.lang.Object)
	 */
	@Override
	protected void close(FileOutputStream output) throws Exception {
		if (output != null) {
			output.close();
		}
	}
}
