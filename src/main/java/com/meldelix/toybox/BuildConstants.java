package com.meldelix.toybox;

/**
 * Compile-time flags for benchmarking, profiling, database debugging
 * and the paid build.
 */
public interface BuildConstants {

    /**
     * These are compile-time constants, so code guarded by them is dropped from the build when
     * they are false.
     */
    public static final boolean BENCHMARK_MODE = false;
    public static final boolean PROFILER_MODE = false;
	public static final boolean DATABASE_DEBUG_MODE = false;
	public static final boolean PAID_VERSION=true;
}
