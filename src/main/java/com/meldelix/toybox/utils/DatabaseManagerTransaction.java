package com.meldelix.toybox.utils;

/**
 * A unit of work run inside one transaction of a DatabaseManager: subclasses put the work in run(),
 * callers call start(). A run() that throws leaves the transaction unmarked, so it is rolled back.
 */
public abstract class DatabaseManagerTransaction implements Runnable {

    public void start(DatabaseManager databaseManager) {
        // The manager's lock is held for the whole transaction, so every thread takes it before
        // the database connection.
        synchronized (databaseManager) {
            databaseManager.beginTransaction();
            try {
                run();
                // Reached only when run() returns normally. endTransaction always runs, so an
                // exception skips the commit and the work is rolled back.
                databaseManager.commitTransaction();
            } finally {
                databaseManager.endTransaction();
            }
        }
    }
}
