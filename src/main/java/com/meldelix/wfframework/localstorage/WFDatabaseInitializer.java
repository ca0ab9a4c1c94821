/*
 * Supplies the schema callbacks that DatabaseManager runs for one database handle. It forwards
 * create, drop and upgrade work to whatever WFFramework.getLocalStorage() returns, so table
 * definitions live in the storage class and not here.
 */
package com.meldelix.wfframework.localstorage;

import com.meldelix.toybox.utils.DatabaseManager;
import com.meldelix.wfframework.WFFramework;

public class WFDatabaseInitializer implements DatabaseManager.DatabaseManagerInitializer {

    private String mDatabaseHandle;

    public WFDatabaseInitializer(String databaseHandle) {
        mDatabaseHandle = databaseHandle;
    }

    @Override
    public void onCreate() {
        createAllTables();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Upgrading to version 100 rebuilds every table from scratch
        if (oldVersion < newVersion && newVersion == 100) {
            dropAllTables();
            createAllTables();
        } else {
            // Any other version change, including a downgrade, goes to the per-table upgrade path.
            // For example, 5 to 6 upgrades in place, while 99 to 100 drops and recreates every
            // table.
            upgradeDatabase(oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen() {

    }

    protected DatabaseManager getDbManager() {
        return DatabaseManager.getInstance(mDatabaseHandle);
    }

    protected void upgradeDatabase(int oldVersion, int newVersion) {
        WFFramework.getLocalStorage().upgradeDatabase(oldVersion, newVersion);
    }

    protected void createAllTables() {
        WFFramework.getLocalStorage().createDatabase();
    }

    protected void dropAllTables() {
        WFFramework.getLocalStorage().dropDatabase();
    }

}
