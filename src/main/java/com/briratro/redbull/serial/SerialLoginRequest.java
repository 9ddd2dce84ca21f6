/*
 * Plain mutable bean holding the four login fields. Nothing is derived here: the caller builds the
 * authorization string and picks the device type before the request is sent.
 */
package com.briratro.redbull.serial;

/**
 * Body of a serial login request: the "Basic ..." authorization header, the device id, a 1-byte
 * device type and the device info string.
 */
public class SerialLoginRequest {
    private String authorization;
    private String deviceId;
    /**
     * A byte, so the type code must fit in -128 to 127. It is 0 if never set.
     */
    private byte deviceType;
    private String deviceInfo;

    public String getAuthorization() {
        return authorization;
    }
    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public byte getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }
    public String getDeviceInfo() {
        return deviceInfo;
    }
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
