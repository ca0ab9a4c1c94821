/*
 * Registers an experiment with the framework config when the class loads; isMoPubEnabled returns a
 * constant false.
 */
package com.meldelix.gswf.appmodel;

import com.meldelix.wfframework.datamodel.WFAppConfig;

public class GameshowAppConfig extends WFAppConfig {
    private static final Experiment MOPUB_ENABLED_EXPERIMENT = new Experiment("example_mopub", 3);

    static {
        putExperiment(MOPUB_ENABLED_EXPERIMENT);
    }

    public static boolean isMoPubEnabled() {
        return false;
    }
}
