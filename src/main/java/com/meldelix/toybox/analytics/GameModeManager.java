/*
 * Tracks named game modes as they start and finish, keyed by name with their start time in
 * milliseconds, and reports each finished mode's duration to CPUCountDetail under "Frame". One
 * eagerly created instance is shared through getInstance, and its constructor starts ALL and
 * LOADING. A mode stays running until finishMode, which never stops ALL, while every name ever
 * started stays in the all-time set.
 */
package com.meldelix.toybox.analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class GameModeManager {
    private static GameModeManager sSingleton = new GameModeManager();
    /**
     * Only running modes are keys here; a name is removed when it finishes, so it can be started
     * again later.
     */
    private HashMap<String, Long> currentModesWithStartTimes = new HashMap<String, Long>();
    private HashSet<String> allTimeModes = new HashSet<String>();

    private GameModeManager() {
        startMode(GameMode.ALL);
        startMode(GameMode.LOADING);
    }

    public static GameModeManager getInstance() {
        return sSingleton;
    }

    public HashSet<String> getRunningModes() {
        return new HashSet<String>(currentModesWithStartTimes.keySet());
    }

    public ArrayList<String> getAllTimeModes() {
        return new ArrayList<String>(allTimeModes);
    }

    /**
     * 
     * @param modeName
     * @return True iff mode successfully started
     */
    public boolean startMode(String modeName) {
        boolean startedMode = false;
        Long modeStartTime = currentModesWithStartTimes.get(modeName);
        // A mode that is already running keeps its first start time, and the call returns false.
        if (modeStartTime == null) {
            currentModesWithStartTimes.put(modeName, Calendar.getInstance().getTimeInMillis());
            allTimeModes.add(modeName);
            startedMode = true;
        }
        return startedMode;
    }

    /**
     * 
     * @param modeName
     * @return True iff current instance of mode successfully finished
     */
    public boolean finishMode(String modeName) {
        boolean finishedMode = false;
        // ALL is never finished, so it stays running for the life of the instance; a null name
        // throws NullPointerException here.
        if (!modeName.equals(GameMode.ALL)) {
            Long modeStartTime = currentModesWithStartTimes.get(modeName);
            if (modeStartTime != null) {
                // Wall-clock milliseconds: a mode started at 1000 and finished at 3500 gives 2500,
                // which is cast to int for the report.
                long duration = (Calendar.getInstance().getTimeInMillis() - modeStartTime);
                CPUCountDetail.updateDetail("Frame", modeName, 1, (int) duration);
                currentModesWithStartTimes.remove(modeName);
                finishedMode = true;
            }
        }
        return finishedMode;
    }

    public interface GameMode {
        public static final String ALL = "All";
        public static final String INVALID = "Invalid";
        public static final String FIRST_TIME = "FirstTime";
        public static final String WARM_START = "WarmStart";
        public static final String COLD_START = "ColdStart";
        public static final String LOGIN = "Login";
        public static final String LOGIN_FACEBOOK = "LoginFb";
        public static final String LOGIN_GWF = "LoginGwf";
        public static final String LOBBY = "Lobby";
        public static final String INGAME = "InGame";
        public static final String LOADING = "Loading";
    }
}
