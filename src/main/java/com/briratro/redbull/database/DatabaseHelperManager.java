/*
 * Holds one process-wide DatabaseHelper obtained from ORMLite's OpenHelperManager with the
 * application context. init builds the manager and fetches the helper. getInstance then hands out
 * the manager and throws IllegalStateException if init has not run yet. releaseHelper returns the
 * helper to OpenHelperManager and clears the static field, after which getHelper returns null.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.RedbullApplication;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseHelperManager {

private static volatile DatabaseHelperManager instance = null;
/**
 * Static, so it is shared by every manager object. createHelper reuses it when it is already set.
 */
private static DatabaseHelper databaseHelper = null;

private DatabaseHelperManager() {
        databaseHelper = createHelper();
        }

/**
 * Builds the manager the first time it is called. Later calls return the existing one.
 */
public static DatabaseHelperManager init() {
        if(instance == null) {
        synchronized(DatabaseHelperManager.class) {
        instance = new DatabaseHelperManager();
        }
        }
        return instance;
        }

public static synchronized DatabaseHelperManager getInstance() {
        if(instance == null) {
        throw new IllegalStateException("DatabaseHelperManager: call init() first");
        }
        return instance;
        }

private DatabaseHelper createHelper() {
        if (databaseHelper == null) {
        databaseHelper = OpenHelperManager.getHelper(RedbullApplication.getAppContext(), DatabaseHelper.class);
        }
        return databaseHelper;
        }

public DatabaseHelper getHelper() {
        return databaseHelper;
        }

/**
 * Does nothing when no helper is held.
 */
public void releaseHelper() {
        if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
        }
        }
        }
