/*
 * Holds a decoded login reply in mutable fields and turns it into the session's Driver through
 * toDriver. toDriver copies the ids, names and token whatever the status code says, so checking
 * the code first is up to the caller.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.Driver;

/**
 * Reply to a serial login. The guid is only carried by data type version 1.
 */
public class SerialLoginResponse {
    private short statusCode;
    private int accountId;
    private int driverId;
    private String driverFirstname;
    private String driverLastname;
    private String authToken;
    /**
     * Stays null when the reply carries no guid.
     */
    private String guid;

    public short getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
    public int getAccountId() {
        return accountId;
    }
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    public int getDriverId() {
        return driverId;
    }
    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }
    public String getDriverFirstname() {
        return driverFirstname;
    }
    public void setDriverFirstname(String driverFirstname) {
        this.driverFirstname = driverFirstname;
    }
    public String getDriverLastname() {
        return driverLastname;
    }
    public void setDriverLastname(String driverLastname) {
        this.driverLastname = driverLastname;
    }
    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Builds the driver the session keeps. User name and auth header are set by the caller.
     */
    public Driver toDriver() {
        // Each call builds a new Driver. The guid and statusCode are not copied, so they stay only
        // on this response.
        Driver driver = new Driver();
        driver.setDriverId(driverId);
        driver.setAccountId(accountId);
        driver.setDriverFirstname(driverFirstname);
        driver.setDriverLastname(driverLastname);
        driver.setAuthToken(authToken);
        return driver;
    }
}
