/*
 * Aggregates network transaction statistics per combination of mode, transaction name, signal
 * state and signal strength, with one cached TransactionCountDetail per combination. updateDetail
 * finds or creates the entry through getDetail, then bumps its count, adds to its clamped int
 * totals and raises its long maxima. toEvent flattens one entry into a string map of numbered
 * string and number slots plus the device timestamp.
 */
package com.meldelix.toybox.analytics;

import java.util.HashMap;
import java.util.Map;

public class TransactionCountDetail extends CountDetail {
    private static final long serialVersionUID = 1L;

    public static final String MODULE_NAME = "CIPRO-NetTransaction-1";

    private String mode;
    private String transactionName;
    private String signalState;
    private String signalStrength;
    private int count = 0;
    private long maxDownBandwidth = 0;
    private long maxUpBandwidth = 0;
    private long maxQueueTime = 0;
    private long maxTransmitTime = 0;
    private int totalDownBandwidth = 0;
    private int totalUpBandwidth = 0;
    private int totalQueueTime = 0;
    private int totalTransmitTime = 0;

    public TransactionCountDetail(String mode, String transactionName, String signalState, String signalStrength) {
        this.mode = mode;
        this.transactionName = transactionName;
        this.signalState = signalState;
        this.signalStrength = signalStrength;
    }

    private static TransactionCountDetail getDetail(String mode, String functionName,
            String signalState, String signalStrength) {
        // Each distinct tuple gets its own key, prefixed with "T"; a null part appears in the key
        // as the text "null".
        String key = "T" + mode + "#" + functionName + "#" + signalState + "#" + signalStrength;
        // The cache lives in the inherited sRunningBests map, so later calls with the same tuple
        // update the same object.
        TransactionCountDetail detail = (TransactionCountDetail) sRunningBests.get(key);
        if (detail == null) {
            detail = new TransactionCountDetail(mode, functionName, signalState, signalStrength);
            sRunningBests.put(key, detail);
        }
        return detail;
    }

    public static void updateDetail(String functionName, String mode,
            final String signalState, final String signalStrength,
            long bytesUp, long bytesDown,
            long queueTimeUsec, long transmitTimeUsec) {
        // The argument order is swapped: updateDetail takes the function name first, while
        // getDetail takes the mode first.
        TransactionCountDetail detail = getDetail(mode, functionName, signalState, signalStrength);
        detail.count++;
        // The totals stay ints, the type the stats file stores them in, and stop at
        // Integer.MAX_VALUE rather than wrap.
        detail.totalUpBandwidth = (int) Math.min(Integer.MAX_VALUE, detail.totalUpBandwidth + bytesUp);
        // Adding an int total to a long argument is done in long arithmetic, so the sum cannot
        // wrap before clamping: a total of 2147483000 plus 1000 bytes gives 2147484000, which is
        // stored as 2147483647.
        detail.totalDownBandwidth = (int) Math.min(Integer.MAX_VALUE, detail.totalDownBandwidth + bytesDown);
        detail.totalQueueTime = (int) Math.min(Integer.MAX_VALUE, detail.totalQueueTime + queueTimeUsec);
        detail.totalTransmitTime = (int) Math.min(Integer.MAX_VALUE, detail.totalTransmitTime + transmitTimeUsec);
        // Maxima are kept as longs.
        detail.maxUpBandwidth = Math.max(detail.maxUpBandwidth, bytesUp);
        detail.maxDownBandwidth = Math.max(detail.maxDownBandwidth, bytesDown);
        detail.maxQueueTime = Math.max(detail.maxQueueTime, queueTimeUsec);
        detail.maxTransmitTime = Math.max(detail.maxTransmitTime, transmitTimeUsec);
    }

    @Override
    public Map<String, String> toEvent(String sessionId, String eventTimestamp) {
        // A new map is built on each call, so callers can change the result without touching this
        // detail.
        Map<String, String> eventObject_map = new HashMap<String, String>();
        eventObject_map.put("string_1", MODULE_NAME);
        eventObject_map.put("string_2", sessionId);
        eventObject_map.put("string_3", mode);
        eventObject_map.put("string_4", transactionName);
        eventObject_map.put("string_5", signalState);
        eventObject_map.put("string_6", signalStrength);
        // The bandwidth maxima go into string slots, while the totals and time maxima go into
        // number slots; number_8 is always empty.
        eventObject_map.put("string_7", String.valueOf(maxUpBandwidth));
        eventObject_map.put("string_8", String.valueOf(maxDownBandwidth));

        eventObject_map.put("number_1", String.valueOf(totalQueueTime));
        eventObject_map.put("number_2", String.valueOf(totalTransmitTime));
        eventObject_map.put("number_3", String.valueOf(count));
        eventObject_map.put("number_4", String.valueOf(totalUpBandwidth));
        eventObject_map.put("number_5", String.valueOf(totalDownBandwidth));
        eventObject_map.put("number_6", String.valueOf(maxQueueTime));
        eventObject_map.put("number_7", String.valueOf(maxTransmitTime));
        eventObject_map.put("number_8", "");
        eventObject_map.put("client_device_ts", eventTimestamp);
        return eventObject_map;
    }
}
