/*
 * Bundles one logged-in driver's info record, configuration and regulation with a status code that
 * starts as off duty. The constructor and all three setters reject null, so once built none of
 * these three fields is ever null, and getId, equals and hashCode can dereference them without
 * checks. The id lives in the Driver record itself: getId reads it and setId writes into that same
 * object.
 */
package com.briratro.redbull.model.roles;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.Constants;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.ruleset.Regulation;

/**
 * Driver class. Can contain driver info, driver configuration and driver regulation.
 */

public class DriverUser implements IUser {


    private Driver driverInfo = null;
    private DriverConfiguration driverConfiguration = null;
    private Regulation driverRegulation = null;
    /**
     * Starts at the off-duty code; only setCurrentStatusCode changes it afterwards.
     */
    private int currentStatusCode = ClassConstants.STATUS_CODE_OFF_DUTY;

    public DriverUser(Driver driverInfo, DriverConfiguration driverConfiguration, Regulation driverRegulation) {

        if (driverInfo == null)
            throw new IllegalArgumentException("DriverInfo can't be null");
        if (driverConfiguration == null)
            throw new IllegalArgumentException("DriverConfiguration can't be null");
        if (driverRegulation == null)
            throw new IllegalArgumentException("DriverRegulation can't be null");


        setDriverInfo(driverInfo);
        setDriverConfiguration(driverConfiguration);
        setDriverRegulation(driverRegulation);
    }

    /**
     * Writes into the held Driver object, so any other code holding that same Driver instance sees
     * the new id as well, and ActiveDrivers lookups by id follow it.
     */
    public void setId(int id) {
        driverInfo.setDriverId(id);
    }

    public Driver getDriverInfo() {
        return driverInfo;
    }

    public void setDriverInfo(Driver driverInfo) {
        if (driverInfo == null)
            throw new IllegalArgumentException("Driver can't be null");
        this.driverInfo = driverInfo;
    }

    public DriverConfiguration getDriverConfiguration() {
        return driverConfiguration;
    }

    public void setDriverConfiguration(DriverConfiguration driverConfiguration) {
        if (driverConfiguration == null)
            throw new IllegalArgumentException("Driver Configuration can't be null");
        this.driverConfiguration = driverConfiguration;
    }

    public Regulation getDriverRegulation() {
        return driverRegulation;
    }

    public void setDriverRegulation(Regulation driverRegulation) {
        if (driverRegulation == null)
            throw new IllegalArgumentException("Driver Regulation Configuration can't be null");
        this.driverRegulation = driverRegulation;
    }

    public int getCurrentStatusCode() {
        return currentStatusCode;
    }

    public void setCurrentStatusCode(int currentStatusCode) {
        this.currentStatusCode = currentStatusCode;
    }

    @Override
    public int getId() {
        return driverInfo.getDriverId();
    }

    @Override
    public Constants.UserRoles getRole() {
        return Constants.UserRoles.DRIVER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DriverUser that = (DriverUser) o;

        // Equality covers all four fields, including the mutable status code, while ActiveDrivers
        // finds drivers by id rather than by equals, so two users with the same id but different
        // status are unequal here.
        return currentStatusCode == that.currentStatusCode && driverInfo.equals(that.driverInfo)
                && driverConfiguration.equals(that.driverConfiguration) && driverRegulation.equals(that.driverRegulation);

    }

    @Override
    public int hashCode() {
        // The hash mixes the same four fields with the usual 31 multiplier, so changing the status
        // code after storing the user as a hash-set element or map key leaves it under a stale
        // hash.
        int result = driverInfo.hashCode();
        result = 31 * result + driverConfiguration.hashCode();
        result = 31 * result + driverRegulation.hashCode();
        result = 31 * result + currentStatusCode;
        return result;
    }
}
