/*
 * Saves, reads and counts driver configurations through the database helper. Saving does nothing
 * when either the configuration or its inner configuration is null. clearTable empties the
 * DriverConfigurationDetail table and lets SQLException propagate.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class UserConfigurationDbService extends BaseDbService {

  private UserConfigurationDbService() {

  }

  public static UserConfigurationDbService getInstance() {
    return instance == null ? new UserConfigurationDbService() : (UserConfigurationDbService) instance;
  }

  public void saveUserConfiguration(DriverConfiguration userConfiguration) throws SQLException {
    // Both checks run before the helper is fetched, and a null at either level returns without
    // writing or signalling.
    if(userConfiguration != null && userConfiguration.getConfiguration() != null) {
      databaseHelper = this.getHelper();
      databaseHelper.saveUserConfiguration(userConfiguration);
    }
  }

  public DriverConfiguration getDriverConfiguration(long driverId) {
    databaseHelper = this.getHelper();
    return databaseHelper.getDriverConfiguration(driverId);
  }
  
  public int count() {
    databaseHelper = this.getHelper();
    return databaseHelper.countUserConfiguration();
  }
  
  public void clearTable() throws SQLException {
    databaseHelper = this.getHelper();
    TableUtils.clearTable(databaseHelper.getConnectionSource(), DriverConfigurationDetail.class);
  }

}
