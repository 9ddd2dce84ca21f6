/*
 * Saves, deletes, lists and counts shipping references, and selects those that fall on the
 * driver's current local day. The daily query turns a moment into a start-of-day window in the
 * driver's timezone through DateUtils and passes both bounds to DatabaseHelper.
 * addShippingReference ignores null, while deleteShippingReference and clearTable pass
 * SQLException on.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.ShippingReference;
import com.briratro.redbull.utilities.DateUtils;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class ShippingReferenceDbService extends BaseDbService {

    public static ShippingReferenceDbService getInstance() {
        return instance == null ? new ShippingReferenceDbService() : (ShippingReferenceDbService) instance;
    }

    public void addShippingReference(ShippingReference shippingReference) {
        if (shippingReference != null) {
            databaseHelper = getHelper();
            databaseHelper.saveShippingReference(shippingReference);
        }
    }

    /**
     * Deletes by id. SQLException reaches the caller.
     */
    public void deleteShippingReference(final int shippingReferenceId) throws SQLException {
        databaseHelper = getHelper();
        databaseHelper.deleteShippingReference(shippingReferenceId);
    }

    public ArrayList<ShippingReference> getShippingReferences() {
        databaseHelper = getHelper();
        return databaseHelper.getShippingReferences();
    }

    public ArrayList<ShippingReference> getShippingReferencesForToday(final DateTime time,
                                                                      final DriverTimezone driverTimezone) {
        // Define the time range
        DateTime start = DateUtils.getStartOfDay(time, driverTimezone.getTimezoneName());
        // The stop bound is the start of the next local day, so the window covers one whole local
        // day. Example: a time of 15:00 local gives a start of 00:00 that day and a stop of 00:00
        // the next day. driverTimezone must be non-null.
        DateTime stop = DateUtils.getStartOfDay(time.plusDays(1), driverTimezone.getTimezoneName());

        // Get the shipping references
        databaseHelper = getHelper();
        // Both bounds are handed over as they are; how their edges are compared is up to the
        // helper query.
        return databaseHelper.getShippingReferencesForToday(start, stop);
    }

    public int count() {
        databaseHelper = getHelper();
        return databaseHelper.countShippingReferences();
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        TableUtils.clearTable(databaseHelper.getConnectionSource(), ShippingReference.class);
    }
}
