/*
 * Wraps the status-change table that forms a driver's duty timeline: range, prior, following and
 * first or last lookups, saves, dropped-item resets and counts, each delegating to DatabaseHelper.
 * Most read methods catch SQLException, log it through FMLogger and return a default: an empty
 * list, null, or the off-duty code. Methods that declare SQLException pass it to the caller. Both
 * save methods call clipTable after writing, so the helper trims the table once new rows land. The
 * mileage range method chains several helper queries to extend a range with the driving that
 * crosses either edge.
 */
package com.briratro.redbull.database;

import android.support.annotation.Nullable;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.StatusChange;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class StatusChangeDBService extends BaseDbService {

    public static StatusChangeDBService getInstance() {
        return instance == null ? new StatusChangeDBService() : (StatusChangeDBService) instance;
    }

    /**
     * Returns an empty list, not null, when the query fails. isForMileage is passed straight
     * through to the helper query.
     */
    public ArrayList<StatusChange> getStatusChangesInTimeRange(final long startTime, final long stopTime,
                                                               final long driverId, final boolean isForMileage) {
        databaseHelper = getHelper();
        ArrayList<StatusChange> statuses = new ArrayList<>();
        try {
            statuses = databaseHelper.getStatusChangesInTimeRange(startTime, stopTime, driverId, isForMileage);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getStatusChangesInTimeRange: "
                    + startTime + " " + stopTime + " " + driverId + " | ", e);
        }
        return statuses;
    }

    /**
     * Same empty-list fallback as the method above, but uses the helper query that also includes
     * hourly records.
     */
    public ArrayList<StatusChange> getStatusChangesInTimeRangeIncludingHourly(final long startTime, final long stopTime,
                                                               final long driverId) {
        databaseHelper = getHelper();
        ArrayList<StatusChange> statuses = new ArrayList<>();
        try {
            statuses = databaseHelper.getStatusChangesInTimeRangeIncludingHourly(startTime, stopTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getStatusChangesInTimeRange: "
                    + startTime + " " + stopTime + " " + driverId + " | ", e);
        }
        return statuses;
    }

    /**
     * Widens a range so driving that crosses either edge is covered. Example: the range holds
     * OnDuty at 10:00 then Driving at 11:00. If the status before 10:00 is Driving, it is inserted
     * at index 0. Because the last entry is Driving, the status following 11:00 is appended. An
     * empty range is returned unchanged.
     */
    public ArrayList<StatusChange> getStatusChangesInTimeRangeForMileage(final long startTime, final long stopTime,
                                                               final long driverId) {
        databaseHelper = getHelper();
        ArrayList<StatusChange> statuses = getStatusChangesInTimeRangeIncludingHourly(startTime, stopTime, driverId);

        // Status code 2 is driving
        if(!statuses.isEmpty()) {
            // Index 0 of the helper result is treated as the earliest status in the range.
            StatusChange firstStatusInMonthCycle = statuses.get(0);
            // Only a non-driving first status triggers the backward lookup. If the range already
            // starts with driving, nothing is prepended.
            if(firstStatusInMonthCycle != null && firstStatusInMonthCycle.getStatusCode() != ClassConstants.STATUS_CODE_DRIVING) {
                try {
                    // Looks before the first status's UTC millis, hourly records included, to
                    // catch driving already under way when the range begins.
                    StatusChange priorStatusChange = databaseHelper.getPriorStatusChangeIncludingHourly(firstStatusInMonthCycle.getStatusDateTimeUtc().getMillis(), driverId);
                    if(priorStatusChange != null && priorStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING) {
                        statuses.add(0, priorStatusChange);
                    }
                } catch (SQLException e) {
                    FMLogger.getInstance().error("Error getting mileage statuses", e);
                }
            }
            // The range is fetched again, so the last entry comes from the unextended query result
            // and not from the list that may have had a status prepended.
            ArrayList<StatusChange> statusesInRange = getStatusChangesInTimeRangeIncludingHourly(startTime, stopTime, driverId);

            StatusChange lastStatusInMonthCycle = statusesInRange.get(statusesInRange.size() - 1);
            // A trailing driving entry is closed off by appending the next status after it.
            if(lastStatusInMonthCycle != null && lastStatusInMonthCycle.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING) {
                try {
                    StatusChange followingStatusChange = databaseHelper.getFollowingStatusChangeIncludingHourly(lastStatusInMonthCycle.getStatusDateTimeUtc().getMillis(), driverId);
                    if(followingStatusChange != null) {
                        statuses.add(followingStatusChange);
                    }
                } catch (SQLException e) {
                    FMLogger.getInstance().error("Error getting mileage statuses", e);
                }
            }
        }

        return statuses;
    }

    /**
     * Null when no earlier status exists or the query fails.
     */
    public StatusChange getPriorStatusChange(final long dateTime, long driverId) {
        databaseHelper = getHelper();
        StatusChange status = null;
        try {
            status = databaseHelper.getPriorStatusChange(dateTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getPriorStatusChange: " + dateTime + " " + driverId + " | ", e);
        }
        return status;
    }

    /**
     * Null when no non-driving status follows dateTime or the query throws. A failure is logged.
     */
    @Nullable
    public StatusChange getNonDrivingStatusChangeAfterTime(final long dateTime, long driverId) {
        databaseHelper = getHelper();
        StatusChange statusChange = null;
        try {
            statusChange = databaseHelper.getNonDrivingStatusChangeAfterTime(dateTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getNonDrivingStatusChangeAfterTime: " + dateTime +
                    " " + driverId + " | ", e);
        }
        return statusChange;
    }

    /**
     * Null when no driving status follows dateTime or the query throws.
     */
    @Nullable
    public StatusChange getDrivingStatusChangeAfterTime(final long dateTime, long driverId) {
        databaseHelper = getHelper();
        StatusChange statusChange = null;
        try {
            statusChange = databaseHelper.getDrivingStatusChangeAfterTime(dateTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getDrivingStatusChangeAfterTime: " + dateTime +
                    " " + driverId + " | ", e);
        }
        return statusChange;
    }

    /**
     * Returns the status after dateTime regardless of its code. Null when there is none or on
     * failure.
     */
    @Nullable
    public StatusChange getStatusChangeAfterTime(final long dateTime, long driverId) {
        databaseHelper = getHelper();
        StatusChange statusChange = null;
        try {
            statusChange = databaseHelper.getStatusChangeAfterTime(dateTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getStatusChangeAfterTime: " + dateTime +
                    " " + driverId + " | ", e);
        }
        return statusChange;
    }

    /**
     * Unlike the list methods above, this returns null rather than an empty list when the query
     * fails.
     */
    public ArrayList<StatusChange> getAllStatusesAfterTime(final DateTime changeDate, final long driverId) {
        ArrayList<StatusChange> statusChanges = null;
        databaseHelper = getHelper();
        try {
            statusChanges = databaseHelper.getAllStatusesAfterTime(changeDate, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getDroppedItems", e);
        }

        return statusChanges;
    }

    /**
     * Mileage variant of getPriorStatusChange, also null on failure.
     */
    public StatusChange getPriorStatusChangeForMileage(final long dateTime, long driverId) {
        databaseHelper = getHelper();
        StatusChange status = null;
        try {
            status = databaseHelper.getPriorStatusChangeForMileage(dateTime, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getPriorStatusChange: " + dateTime + " " + driverId + " | ", e);
        }
        return status;
    }

    /**
     * Shared by getFirstStatusChange and getLastStatusChange: first=true asks the helper for the
     * earliest status, false for the latest. Null on failure.
     */
    private StatusChange getFirstOrLastStatusChange(boolean first, long driverId) {
        StatusChange change = null;
        databaseHelper = getHelper();
        try {
            change = databaseHelper.getFirstOrLastStatusChange(first, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getLastStatusChange: " + driverId + " | ", e);
        }

        return change;
    }

    /**
     * Returns null on a query failure, whereas the no-argument overload below throws the
     * SQLException.
     */
    public ArrayList<StatusChange> getDroppedStatusChanges(int driverId) {
        ArrayList<StatusChange> droppedStatusChanges = null;
        databaseHelper = getHelper();

        try {
            droppedStatusChanges = databaseHelper.getDroppedStatusChanges(driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("StatusChangeDBService: getDroppedItems", e);
        }

        return droppedStatusChanges;
    }

    public ArrayList<StatusChange> getDroppedStatusChanges() throws SQLException {
        databaseHelper = getHelper();
        return databaseHelper.getDroppedStatusChanges();
    }

    public StatusChange getLastStatusChange(final long driverId) {
        return getFirstOrLastStatusChange(false, driverId);
    }

    public StatusChange getFirstStatusChange(final long driverId) {
        return getFirstOrLastStatusChange(true, driverId);
    }

    /**
     * Null when the driver has no status changes or the lookup failed, since getLastStatusChange
     * returns null in both cases.
     */
    public DateTime getLastStatusDate(final long driverId) {
        StatusChange lastStatusChange = getLastStatusChange(driverId);
        return lastStatusChange == null ? null : lastStatusChange.getStatusDateTimeUtc();
    }

    public DateTime getFirstStatusDate(final long driverId) {
        StatusChange firstStatusChange = getFirstStatusChange(driverId);
        return firstStatusChange == null ? null : firstStatusChange.getStatusDateTimeUtc();
    }

    /**
     * A null list is ignored. Flags are cleared in memory first and then written in one
     * saveStatusChanges call, which does not clip the table.
     */
    public void resetDroppedItems(ArrayList<StatusChange> droppedStatusChanges) {
        if (droppedStatusChanges != null) {
            DatabaseHelper databaseHelper = getHelper();
            for (StatusChange statusChange : droppedStatusChanges) {
                statusChange.setDropped(false);
            }
            databaseHelper.saveStatusChanges(droppedStatusChanges);
        }
    }

    /**
     * A null list skips both the save and the clip.
     */
    public void saveStatusChanges(ArrayList<StatusChange> statusChanges) {
        if (statusChanges != null) {
            databaseHelper = getHelper();
            databaseHelper.saveStatusChanges(statusChanges);
            clipTable();
        }
    }

    /**
     * Returns the id given back by the helper save and clips the table afterwards, as the batch
     * save does.
     */
    public Integer saveStatusChange(StatusChange statusChange) {
        databaseHelper = getHelper();
        Integer savedStatusChangeId = databaseHelper.saveStatusChange(statusChange);
        clipTable();
        return savedStatusChangeId;
    }

    /**
     * Called after every save so the helper can trim the status-change table.
     */
    private void clipTable() {
        databaseHelper = getHelper();
        databaseHelper.clipStatusChangeTable();
    }

    /**
     * Unlike the save methods, an update does not clip the table.
     */
    public void updateStatusChange(StatusChange statusChange) {
        databaseHelper = getHelper();
        databaseHelper.updateStatusChange(statusChange);
    }

    /**
     * SQLException reaches the caller.
     */
    public StatusChange getStatusChange(int primaryKey) throws SQLException {
        databaseHelper = getHelper();
        return databaseHelper.getStatusChange(primaryKey);
    }

    public int count() {
        databaseHelper = getHelper();
        return databaseHelper.countStatusChanges();
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        TableUtils.clearTable(databaseHelper.getConnectionSource(), StatusChange.class);
    }

    /**
     * Falls back to STATUS_CODE_OFF_DUTY when no status covers the time or the query fails, so a
     * code is always returned.
     */
    public int getStatusCodeAtTime(DateTime timeForCode, long driverId) {
        StatusChange statusChange = null;
        databaseHelper = getHelper();
        try {
            statusChange = databaseHelper.getStatusChangeAtTime(timeForCode, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("Cannot retrieve status change for " + driverId + " | ", e);
        }
        return statusChange == null ? ClassConstants.STATUS_CODE_OFF_DUTY : statusChange.getStatusCode();
    }
}
