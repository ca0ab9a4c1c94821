package com.meldelix.toybox.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Tallies CPU time and frame counts per module and mode.
 */
public class CPUCountDetail extends CountDetail {
    public static final String MODULE_NAME = "CIPRO-Module-1";

    private String mode;
    private String module;
    private static final long serialVersionUID = 1L;

    private int bucket1_count;
    private int bucket1_frame_count;
    private int bucket1_time_count;
    private int bucket2_count;
    private int bucket2_frame_count;
    private int bucket2_time_count;
    private int bucket3_count;
    private int bucket3_frame_count;
    private int bucket3_time_count;

    private static CPUCountDetail getDetail(String module,
                                            String mode)
    {
        // The "C" prefix and "#" separator keep CPU keys apart from other counters sharing
        // sRunningBests. A module "a#b" with mode "c" and module "a" with mode "b#c" both give
        // "Ca#b#c" and share one tally.
        String key = "C" + module + "#" + mode;

        // The cast holds only while every entry stored under a "C" key is a CPUCountDetail. The
        // map is read and written here without taking sLock.
        CPUCountDetail detail = (CPUCountDetail)sRunningBests.get(key);

        if (detail == null) {
            // Argument order is (mode, module), matching the constructor, not this method's
            // parameter order.
            detail = new CPUCountDetail(mode, module);
            sRunningBests.put(key, detail);
        }

        return detail;
    }

    /**
     * Basic constructor
     * @param renderMode mode
     * @param module {@link com.meldelix.toybox.analytics.CPUCountDetail#MODULE_NAME}
     */
    public CPUCountDetail(String renderMode, String module) {
        this.mode = renderMode;
        this.module = module;
    }

    /**
     * Adds one operation to the tallies for the given module and mode: the count,
     * the number of frames and the time taken.
     * @param module {@link com.meldelix.toybox.analytics.CPUCountDetail#MODULE_NAME}
     * @param renderMode mode
     * @param framesPerRender the number of frames for this operation.
     * @param timeTaken time spent.
     */
    public static void updateDetail(String module,
                                    String renderMode,
                                    int framesPerRender,
                                    int timeTaken)
    {
        CPUCountDetail detail = CPUCountDetail.getDetail(module, renderMode);

        // getBucketNumber always returns 1, so buckets 2 and 3 stay at zero. Any other value would
        // match no case and the operation would not be tallied.
        switch (CPUCountDetail.getBucketNumber(timeTaken))
        {
            case 1:
                detail.bucket1_count++;
                // The int sums can overflow and wrap negative over a long session.
                detail.bucket1_frame_count += framesPerRender;
                detail.bucket1_time_count += timeTaken;
                break;

            case 2:
                detail.bucket2_count++;
                detail.bucket2_frame_count += framesPerRender;
                detail.bucket2_time_count += timeTaken;
                break;

            case 3:
                detail.bucket3_count++;
                detail.bucket3_frame_count += framesPerRender;
                detail.bucket3_time_count += timeTaken;
                break;
        }
    }


    /**
     * Picks the bucket (1, 2, or 3) that the time is tallied in.
     * @param timeInMS
     * @return the bucket number.
     */
    private static int getBucketNumber(long timeInMS) {
        // Because this always returns 1, timeInMS has no effect on which bucket is chosen.
        return 1;    // Only one bucket is used for now.
    }

    @Override
    public Map<String, String> toEvent(String sessionId, String timestamp)
    {

        Map<String, String> event = new HashMap<String, String>();

        // Each bucket's frame count goes in the string slots (string_5 to string_7), while its
        // time and count go in number pairs (number_1 and number_2 for bucket 1). Keep this slot
        // order in step with what reads the events.
        event.put("string_1", MODULE_NAME);
        event.put("string_2", sessionId);
        event.put("string_3", mode);
        event.put("string_4", module);
        event.put("string_5", String.valueOf(bucket1_frame_count));
        event.put("string_6", String.valueOf(bucket2_frame_count));
        event.put("string_7", String.valueOf(bucket3_frame_count));
        event.put("string_8", UNUSED_FIELD);
        event.put("number_1", String.valueOf(bucket1_time_count));
        event.put("number_2", String.valueOf(bucket1_count));
        event.put("number_3", String.valueOf(bucket2_time_count));
        event.put("number_4", String.valueOf(bucket2_count));
        event.put("number_5", String.valueOf(bucket3_time_count));
        event.put("number_6", String.valueOf(bucket3_count));
        event.put("number_7", UNUSED_FIELD);
        event.put("number_8", UNUSED_FIELD);
        event.put("client_device_ts", timestamp);

        return event;
    }

}
