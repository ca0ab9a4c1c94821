/*
 * Counts instructions and method invocations run in each interval between collections, using one
 * Debug.InstructionCount. start() resets it and begins counting, each collection reads the totals
 * and then restarts, and stop() takes a final reading.
 */
package com.meldelix.toybox.benchmark.metric;

import android.os.Debug;

/**
 * Collects the instruction count and method invocations between periods of times. 
 */
public class InstructionCountMetric extends AbstractCollectableMetric {
    public static final String NAME = "InstructionCount";

    public static final int INSTRUCTION_COUNT = 0;
    public static final int METHOD_INVOCATIONS = 1;

    private static final String[] KEYS = new String[] {
        "Instruction Count",
        "Method Invocations",
    };

    private Debug.InstructionCount mInstructionCount = new Debug.InstructionCount(); 

    public InstructionCountMetric() {
        super(InstructionCountMetric.NAME, KEYS);
    }
    
    @Override
    protected void start() throws Exception {
        mInstructionCount.resetAndStart();
    }

    @Override
    protected void stop() throws Exception {
        mInstructionCount.collect();
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        mInstructionCount.collect();

        mValues[INSTRUCTION_COUNT] = Integer.toString(mInstructionCount.globalTotal());
        mValues[METHOD_INVOCATIONS] = Integer.toString(mInstructionCount.globalMethodInvocations());
        
        // Restarting after the read makes the next values cover only the time since this
        // collection, rather than accumulating from start().
        mInstructionCount.resetAndStart();
    }
}
