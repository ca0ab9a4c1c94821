/*
 * Times nested tasks through one shared instance. Each start pushes a named entry stamped with the
 * current time. Each end pops the most recent open entry, stamps its end and moves it to the
 * finished list. Printing logs every finished duration in milliseconds and then empties that list.
 */
package com.meldelix.gswf.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StopWatch {
  protected static StopWatch instance = new StopWatch();

  class StopWatchEntry {
    String name;
    long start;
    long end;
  };

  protected List<StopWatchEntry> stopWatchList = new ArrayList<StopWatchEntry>();

  protected List<StopWatchEntry> endtimeList = new ArrayList<StopWatchEntry>();

  public static StopWatch getInstance() {
    return instance;
  }

  public static void start(String taskName) {

    StopWatch.getInstance().startTimer(taskName);

  }

  public static void end() {

    StopWatch.getInstance().endTimer();

  }

  public void startTimer(String taskName) {

    StopWatchEntry lStopWatchEntry = new StopWatchEntry();

    lStopWatchEntry.name = taskName;

    lStopWatchEntry.start = System.currentTimeMillis();

    stopWatchList.add(lStopWatchEntry);

  }

  /**
   * Closes the most recently started timer. For example, start("load") at 1000 ms, start("parse")
   * at 1200, end at 1500 and end at 2000 give parse 300 and load 1000. With no open timer it does
   * nothing.
   */
  public void endTimer() {

    int pos = stopWatchList.size() - 1;

    if (pos >= 0) {

      StopWatchEntry lStopWatchEntry = stopWatchList.get(pos);

      stopWatchList.remove(pos);

      lStopWatchEntry.end = System.currentTimeMillis();

      endtimeList.add(lStopWatchEntry);

    }

  }

  public static void printAll() {

    StopWatch.getInstance().printAllData();
  }

  public void printAllData() {
    for(StopWatchEntry entry: endtimeList) {
      Log.d("StopWatch", "Task [" + entry.name + "]" + (entry.end - entry.start));
    }

    endtimeList.clear();
  }
}
