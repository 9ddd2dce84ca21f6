/*
 * Plain mutable bean whose four fields are set one by one before the request goes out. Nothing
 * checks them.
 */
package com.briratro.redbull.serial;

/**
 * Body of a serial configuration request for one driver.
 */
public class SerialConfigurationRequest {
    private String token;
    private String deviceInfo;
    /**
     * The ids are ints, so an unset account or driver is 0, not null, and an unset token or device
     * info stays null.
     */
    private int accountId;
    private int driverId;

    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getDeviceInfo() {
        return deviceInfo;
    }
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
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
}
