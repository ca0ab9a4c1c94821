/*
 * Reports CPU load as the busy share, in percent, of the ticks counted on the first /proc/stat
 * line between two reads. The previous counters stay in cpu1 and idle1, so start() primes them and
 * each collection covers only the interval since the last read.
 */
package com.meldelix.toybox.benchmark.metric;

import java.io.RandomAccessFile;

/**
 * This gives you the average CPU load for this device, computed from /proc/stat
 * between two successive reads.
 */
public class AverageCpuMetric extends AbstractCollectableMetric {
    private static final String NAME = "Average CPU Load";

    public static final int CPU_LOAD = 0;

    private static final String[] KEYS = new String[] {
            "Average CPU Load",
    };

    /**
     * Counters from the previous read. They are zero until the first read, so a read made without
     * start() covers everything since boot.
     */
    private long cpu1 = 0;
    private long idle1 = 0;

    public AverageCpuMetric() {
        super(AverageCpuMetric.NAME, KEYS);
    }

    private int readProcStat() throws Exception {
        long cpu2, idle2;
        
        RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
        String load = null;
        try {
            load = reader.readLine();
        } finally {
            reader.close();
        }
        
        String[] toks = load.split(" ");
        
        idle2 = Long.parseLong(toks[5]);               
        cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
             + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
        
        long cpu = cpu2 - cpu1;
        long total = cpu + (idle2 - idle1);
        cpu1 = cpu2;
        idle1 = idle2;
        
        // Example: cpu1=1000 and idle1=4000, then cpu2=1300 and idle2=4700, gives 300 busy of 1000
        // ticks, or 30. If no ticks elapsed between reads it yields -1.
        return (total > 0) ? (int)(100 * cpu / total) : -1;
    }

    protected void start() throws Exception {
        readProcStat();
    }

    protected void updateValues(long timeSinceLastCollection) throws Exception {
        mValues[CPU_LOAD] = Integer.toString(readProcStat());
    }
}
