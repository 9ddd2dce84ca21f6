/*
 * Stores and reads the vehicle list through the database helper. saveVehicles skips null or empty
 * lists, so the helper is only reached with at least one vehicle. clearTable empties the Vehicle
 * table and propagates SQLException.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.model.Vehicle;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class VehicleDbService extends BaseDbService {

  private VehicleDbService() {

  }

  /**
   * Builds a new service whenever the inherited instance is null; otherwise it casts that
   * instance.
   */
  public static VehicleDbService getInstance() {
    return instance == null ? new VehicleDbService() : (VehicleDbService) instance;
  }

  public ArrayList<Vehicle> getVehicles() {
    databaseHelper = this.getHelper();
    return databaseHelper.getVehicles();
  }

  public void saveVehicles(ArrayList<Vehicle> vehicles) {
    if (vehicles != null && vehicles.size() != 0) {

      databaseHelper = this.getHelper();
      databaseHelper.saveVehicles(vehicles);
    }
  }
  
  public int count() {
    databaseHelper = this.getHelper();
    return databaseHelper.countVehicles();
  }
  
  public void clearTable() throws SQLException {
    databaseHelper = this.getHelper();
    TableUtils.clearTable(databaseHelper.getConnectionSource(), Vehicle.class);

  }

}
