/*
 * A mutable holder for the reply's five fields. Each field is set and read only through its own
 * setter and getter, which apply no checks, so a new instance holds 0, false and null until it is
 * filled in.
 */
package com.briratro.redbull.serial;

/**
 * Reply to a serial status change upload, carrying the server's address and guid for the change.
 */
public class SerialStatusChangeInsertResponse {
    /**
     * This is a signed 16-bit Java short, so it spans -32768 to 32767, and the setter stores
     * whatever it is given.
     */
    private short statusCode;
    private boolean upgradeRequired;
    private boolean active;
    private String address;
    private String guid;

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
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
}
