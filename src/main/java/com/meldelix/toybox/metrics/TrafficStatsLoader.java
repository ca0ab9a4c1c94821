/*
 * Reads the bytes sent and received by a given UID from Android's TrafficStats. Each static getter
 * first checks the API level and returns -1 below level 8. Otherwise it creates the private
 * subclass and calls its support method, which forwards to TrafficStats.
 */
package com.meldelix.toybox.metrics;

import android.net.TrafficStats;
import android.os.Build;

/**
 * 
 * Loader for per-UID traffic statistics; returns {@link #NOT_SUPPORTED} on platforms without {@link TrafficStats}.
 * 
 */
public abstract class TrafficStatsLoader {
  public static final int NOT_SUPPORTED = -1;
  /**
   * API level 8 is the first level on which these getters call TrafficStats. On lower levels they
   * return NOT_SUPPORTED.
   */
  private static final int FROYO_VERSION_CODE = 8;

  protected TrafficStatsLoader() {}

  public static long getUidTxBytes(int uid) {
    if (Build.VERSION.SDK_INT < FROYO_VERSION_CODE) {
      return NOT_SUPPORTED;
    }
    // A fresh instance is made on each call only after the version check passes, so TrafficStats
    // is never called on levels below 8.
    TrafficStatsLoader lTrafficStatsLoaderSupport = new TrafficStatsLoaderSupport();
    return lTrafficStatsLoaderSupport.getUidTxBytesSupport(uid);
  }

  public static long getUidRxBytes(int uid) {
    if (Build.VERSION.SDK_INT < FROYO_VERSION_CODE) {
      return NOT_SUPPORTED;
    }
    TrafficStatsLoader lTrafficStatsLoaderSupport = new TrafficStatsLoaderSupport();
    return lTrafficStatsLoaderSupport.getUidRxBytesSupport(uid);
  }

  protected abstract long getUidTxBytesSupport(int uid);

  protected abstract long getUidRxBytesSupport(int uid);

  private static class TrafficStatsLoaderSupport extends TrafficStatsLoader {

    private TrafficStatsLoaderSupport() {
      super();
    }

    @Override
    protected long getUidTxBytesSupport(int uid) {
      return TrafficStats.getUidTxBytes(uid);
    }

    @Override
    protected long getUidRxBytesSupport(int uid) {
      return TrafficStats.getUidRxBytes(uid);
    }
  }
}
