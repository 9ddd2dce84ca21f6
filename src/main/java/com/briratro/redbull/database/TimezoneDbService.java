/*
 * Looks up, resolves and counts driver timezone records through the database helper, refreshing
 * the inherited helper reference before each call. Only getTimezone catches SQLException, logging
 * it and returning null. clearTable empties the DriverTimezone table and passes SQLException on to
 * the caller.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverTimezone;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class TimezoneDbService extends BaseDbService {

  private TimezoneDbService() {

  }

  /**
   * When the inherited instance field is null, each call builds a new service; otherwise that
   * field is cast to this type.
   */
  public static TimezoneDbService getInstance() {
    return instance == null ? new TimezoneDbService() : (TimezoneDbService) instance;
  }

  public DriverTimezone getTimezone(int timezoneID, long driverId) {
    // Stays null if the helper throws, so callers must handle a null timezone.
    DriverTimezone timezone = null;
    databaseHelper = this.getHelper();
    try {
      timezone = databaseHelper.getTimezone(timezoneID, driverId);
    } catch (SQLException e) {
      FMLogger.getInstance().error("TimezoneDBService: getTimezone: " + timezoneID + " " + driverId + " | ", e);
    }
    return timezone;
  }

  /**
   * The name-to-id mapping happens entirely inside the helper.
   */
  public int getTimezoneId(String timezoneName) {
    databaseHelper = this.getHelper();
    return databaseHelper.resolveTimeZoneId(timezoneName);
  }
  
  public DriverTimezone getOneTimeZoneObject(long driverId) {
    databaseHelper = this.getHelper();
    return databaseHelper.getATimeZoneObject(driverId);
  }
  
  public int getOneTimezoneId(long driverId) {
    databaseHelper = this.getHelper();
    return databaseHelper.getATimeZoneId(driverId);
  }

  public int count() {
    databaseHelper = this.getHelper();
    return databaseHelper.countDriverTimezone();
  }

  public void clearTable() throws SQLException {
    databaseHelper = this.getHelper();
    TableUtils.clearTable(databaseHelper.getConnectionSource(), DriverTimezone.class);

  }
}
