package com.meldelix.toybox.benchmark.util;

import android.content.Context;

import com.meldelix.toybox.benchmark.Benchmark;
import com.meldelix.toybox.benchmark.metric.AverageCpuMetric;
import com.meldelix.toybox.benchmark.metric.ICollectableMetric;
import com.meldelix.toybox.benchmark.metric.RuntimeMemoryMetric;
import com.meldelix.toybox.benchmark.ui.BenchmarkLayout;
import com.meldelix.toybox.benchmark.writer.BenchmarkFileWriter;
import com.meldelix.toybox.benchmark.writer.BenchmarkLogWriter;
import com.meldelix.toybox.benchmark.writer.IBenchmarkWriter;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Builds Benchmark instances with a fixed metric list and only the writers that the given
 * arguments allow.
 */
public class BenchmarkFactory {

	/**
	 * Creates a full benchmark.
	 * 
	 * @param context  The context. See {@link BenchmarkFileWriter}. Required to record to a file.
	 * @param fullPath The name of the file. See {@link BenchmarkFileWriter}. Required to record to a file.
	 * @param tag  The tag used in logging. Required to record to the log.
	 * @param logLevel  The log level for log records. Required to record to the log.
	 * @param layout The layout. See {@link BenchmarkLayout}. Required to display to a layout.
	 * @param pollingRate The polling interval of the benchmark.
	 * @return Returns the benchmark.
	 */
	public static Benchmark createFullBenchmark(Context context, String fullPath, String tag, Level logLevel, BenchmarkLayout layout, long pollingRate) {

		// This order is the order the metrics reach Benchmark, and with it the column order in a
		// file writer's rows.
		ArrayList<ICollectableMetric> metrics = new ArrayList<ICollectableMetric>();
		// Add CPU Metric
		metrics.add(new AverageCpuMetric());
		// Add Memory Metric
		metrics.add(new RuntimeMemoryMetric());

		ArrayList<IBenchmarkWriter> writers = new ArrayList<IBenchmarkWriter>();
		// Add file writer
		if (fullPath != null && context != null) {
			// fullPath goes to the Context/String constructor, so it is resolved as a file name
			// under the app's external files directory. A file writer needs both context and
			// fullPath to be non-null.
			writers.add(new BenchmarkFileWriter(context, fullPath));
		}
		// Add log writer
		if (tag != null) {
			// Only tag is checked. logLevel is passed through as given.
			writers.add(new BenchmarkLogWriter(tag, logLevel));
		}

		// Arrays are sized exactly so toArray fills them in place. With no usable writers the
		// Benchmark gets an empty writer array.
		ICollectableMetric[] metricsArray = new ICollectableMetric[metrics.size()];
		IBenchmarkWriter[] writtersArray = new IBenchmarkWriter[writers.size()];

		return new Benchmark(metrics.toArray(metricsArray), writers.toArray(writtersArray), layout, pollingRate);
	}

	/**
	 * Creates a minimal benchmark for FPS.
	 * 
	 * @param context  The context. See {@link BenchmarkFileWriter}. Required to record to a file.
	 * @param fullPath The name of the file. See {@link BenchmarkFileWriter}. Required to record to a file.
	 * @param tag  The tag used in logging. Required to record to the log.
	 * @param logLevel  The log level for log records. Required to record to the log.
	 * @param layout The layout. See {@link BenchmarkLayout}. Required to display to a layout.
	 * @param pollingRate The polling interval of the benchmark.
	 * @return Returns the benchmark.
	 */
	public static Benchmark createFpsBenchmark(Context context, String fullPath, String tag, Level logLevel, BenchmarkLayout layout, long pollingRate) {

		// The FPS variant carries only the memory metric; no CPU metric is added.
		ArrayList<ICollectableMetric> metrics = new ArrayList<ICollectableMetric>();
		// Add Memory Metric
		metrics.add(new RuntimeMemoryMetric());

		ArrayList<IBenchmarkWriter> writers = new ArrayList<IBenchmarkWriter>();
		// Add file writer
		if (fullPath != null && context != null) {
			writers.add(new BenchmarkFileWriter(context, fullPath));
		}
		// Add log writer
		if (tag != null) {
			writers.add(new BenchmarkLogWriter(tag, logLevel));
		}

		ICollectableMetric[] metricsArray = new ICollectableMetric[metrics.size()];
		IBenchmarkWriter[] writtersArray = new IBenchmarkWriter[writers.size()];

		return new Benchmark(metrics.toArray(metricsArray), writers.toArray(writtersArray), layout, pollingRate);
	}
}
