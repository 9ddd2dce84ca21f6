/*
 * Reads and writes driver records through the shared DatabaseHelper. The lookup methods absorb
 * SQLException: getDriver yields null, and getAllDrivers logs the error and yields an empty list.
 * saveDriver and clearTable let the exception reach the caller.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class DriverDbService extends BaseDbService {

    public static DriverDbService getInstance() {
        return instance == null ? new DriverDbService() : (DriverDbService) instance;
    }

    private DriverDbService() {
    }

    /**
     * authHeader is passed to the helper as the lookup key. A failed query is not logged and gives
     * null.
     */
    public Driver getDriver(String authHeader) {
        databaseHelper = getHelper();
        Driver driver = null;
        try {
            driver = databaseHelper.getDriver(authHeader);
        } catch (SQLException e) {
        }
        return driver;
    }

    public void saveDriver(Driver driver) throws SQLException {
        databaseHelper = getHelper();
        databaseHelper.saveDriver(driver);
    }

    public ArrayList<Driver> getAllDrivers() {
        // Starts as an empty list, so a failed query returns it instead of null.
        ArrayList<Driver> drivers = new ArrayList<>();
        databaseHelper = getHelper();
        try {
            drivers = databaseHelper.getAllDrivers();
        } catch (SQLException e) {
            FMLogger.getInstance().error("Cannot get all drivers ", e);
        }
        return drivers;
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        TableUtils.clearTable(databaseHelper.getConnectionSource(), Driver.class);
    }
}
