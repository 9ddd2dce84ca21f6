/*
 * A plain mutable holder for one zone's id, name, display text and daylight-saving flag. The
 * fields start as 0, null, null and false and change only through the setters, which store values
 * unchecked.
 */
package com.briratro.redbull.serial;

/**
 * One time zone entry of a serial configuration response.
 */
public class SerialTimeZone {
    private int timeZoneId;
    private String timeZoneName;
    private String timeZoneDisplay;
    /**
     * Read through isUseDst and written through setUseDst, following the bean naming for a boolean
     * property.
     */
    private boolean useDst;

    public int getTimeZoneId() {
        return timeZoneId;
    }
    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
    public String getTimeZoneName() {
        return timeZoneName;
    }
    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }
    public String getTimeZoneDisplay() {
        return timeZoneDisplay;
    }
    public void setTimeZoneDisplay(String timeZoneDisplay) {
        this.timeZoneDisplay = timeZoneDisplay;
    }
    public boolean isUseDst() {
        return useDst;
    }
    public void setUseDst(boolean useDst) {
        this.useDst = useDst;
    }
}
