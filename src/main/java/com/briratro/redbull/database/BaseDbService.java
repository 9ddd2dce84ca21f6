/*
 * Common base for the table services. Building any service runs DatabaseHelperManager.init(), and
 * getHelper caches the manager's shared helper on each service object.
 */
package com.briratro.redbull.database;

import android.content.Context;

public class BaseDbService {

    protected static BaseDbService instance;

    public BaseDbService() {
        DatabaseHelperManager.init();
    }

    protected DatabaseHelper databaseHelper;
    protected Context context;

    /**
     * Fetched on first use, then reused. The cache is per service object, while the helper it
     * points to is shared.
     */
    protected DatabaseHelper getHelper() {
        if(this.databaseHelper == null)
            databaseHelper = DatabaseHelperManager.getInstance().getHelper();

        return databaseHelper;
    }
}
