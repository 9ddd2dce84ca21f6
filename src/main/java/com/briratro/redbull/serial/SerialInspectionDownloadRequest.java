/*
 * Plain mutable bean that names one box by IMEI and type, together with the credentials and an
 * optional last-update marker. Nothing is validated or derived here; the fields hold whatever the
 * setters were given.
 */
package com.briratro.redbull.serial;

/**
 * Body of a serial inspection download request for one box.
 */
public class SerialInspectionDownloadRequest {
    private String token;
    private String deviceInfo;
    /**
     * The IMEI is a long and the type a byte, so neither can be null. Unset, they read as 0.
     */
    private long boxImei;
    private byte boxType;
    /**
     * Boxed, unlike the other numbers, so it can be null when no last-update marker is known yet.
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
    public long getBoxImei() {
        return boxImei;
    }
    public void setBoxImei(long boxImei) {
        this.boxImei = boxImei;
    }
    public byte getBoxType() {
        return boxType;
    }
    public void setBoxType(byte boxType) {
        this.boxType = boxType;
    }
    public Long getLastUpdateTimeTicks() {
        return lastUpdateTimeTicks;
    }
    public void setLastUpdateTimeTicks(Long lastUpdateTimeTicks) {
        this.lastUpdateTimeTicks = lastUpdateTimeTicks;
    }
}
