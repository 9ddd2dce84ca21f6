/*
 * Plain mutable bean naming one driver by account and driver id, together with the credentials and
 * an optional last-update marker. Nothing here checks or fills defaults, so unset strings stay
 * null and unset ids stay 0.
 */
package com.briratro.redbull.serial;

/**
 * Body of a serial status change download request. The last update tick count is written as a
 * nullable long, so null asks for everything.
 */
public class SerialStatusChangeDownloadRequest {
    private String token;
    private String deviceInfo;
    /**
     * Ints, so an unset id reads as 0 and can never be null.
     */
    private int accountId;
    private int driverId;
    /**
     * Boxed, unlike the ids, which is what lets it be left null.
     */
    private Long lastUpdateTimeTicks;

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
    public Long getLastUpdateTimeTicks() {
        return lastUpdateTimeTicks;
    }
    public void setLastUpdateTimeTicks(Long lastUpdateTimeTicks) {
        this.lastUpdateTimeTicks = lastUpdateTimeTicks;
    }
}
