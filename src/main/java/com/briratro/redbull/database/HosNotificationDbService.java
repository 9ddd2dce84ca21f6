/*
 * Stores and queries HOS notification records per driver and notification type through the shared
 * DatabaseHelper. Each save is logged before it is written. Lookups and deletes catch
 * SQLException, log it via FMLogger and return null where a value is expected. That lets
 * getLatestNotificationCheckpointTime map both a missing record and a failed query to 0.
 * clearTable lets SQLException escape.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.HosNotification;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class HosNotificationDbService extends BaseDbService {

    public static HosNotificationDbService getInstance() {
        return instance == null ? new HosNotificationDbService() : (HosNotificationDbService)instance;
    }

    private HosNotificationDbService() {}

    /**
     * A null notification is neither logged nor saved.
     */
    public void saveNotification(HosNotification hosNotification) {
        if(hosNotification != null) {
            databaseHelper = getHelper();
            FMLogger.getInstance().info("Saving: " + hosNotification);
            databaseHelper.saveLatestHosNotification(hosNotification);
        }
    }

    /**
     * Example: with no stored notification for driver 7 and type 1, getLatestNotification returns
     * null and this returns 0.
     */
    public long getLatestNotificationCheckpointTime(int driverId, int notificationType) {
        HosNotification hosNotification = getLatestNotification(driverId, notificationType);
        return hosNotification == null ? 0 : hosNotification.getCheckpointTime();
    }

    /**
     * Null when no notification matches the driver and type, or when the query fails.
     */
    public HosNotification getLatestNotification(int driverId, int notificationType) {
        HosNotification hosStatus = null;
        databaseHelper = getHelper();
        try {
            hosStatus = databaseHelper.getLatestNotification(driverId, notificationType);
        } catch (SQLException e) {
            FMLogger.getInstance().error("Exception getting latest notification: " + driverId +
                    " with notificationType " + notificationType + " | ", e);
        }
        return hosStatus;
    }

    /**
     * Removes every notification for the driver. Failures are logged and not rethrown.
     */
    public void deleteAllNotificationsForDriver(int driverId) {
        databaseHelper = getHelper();
        try {
            databaseHelper.deleteAllNotificationsForDriver(driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("Could not delete notifications from local db for " + driverId, e);
        }
    }

    /**
     * Removes the one notification matched by both its id and the driver id. Failures are logged
     * and ignored.
     */
    public void deleteNotificationForDriver(int notificationId, int driverId) {
        databaseHelper = getHelper();
        try {
            databaseHelper.deleteNotificationForDriver(notificationId, driverId);
        } catch (SQLException e) {
            FMLogger.getInstance().error("Could not delete notification from local db for " + driverId, e);
        }
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        TableUtils.clearTable(databaseHelper.getConnectionSource(), HosNotification.class);
    }

    /**
     * Row count as reported by the helper.
     */
    public int count() {
        databaseHelper = getHelper();
        return databaseHelper.countHosNotificationRecords();
    }
}
