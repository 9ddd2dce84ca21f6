/*
 * Mutable holder for an upload reply, with no persistence or Gson annotations. The status code and
 * both flags are set through the setters and read back unchanged; until set they are 0 and false.
 */
package com.briratro.redbull.serial;

/**
 * Reply to a serial inspection upload: the HTTP-like status code and the token-active and
 * upgrade-required flags.
 */
public class SerialInspectionInsertResponse {
    /**
     * Stored as a short, so status codes up to 32767 fit.
     */
    private short statusCode;
    private boolean upgradeRequired;
    private boolean active;

    public short getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }
    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
}
