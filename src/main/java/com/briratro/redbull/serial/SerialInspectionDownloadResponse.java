/*
 * Carries an inspection download reply: a status code, a tick value for the last update and the
 * inspections list, which SerialManager passes to
 * SerialQueueManager.processInspectionDownloadResponse.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.Inspection;

import java.util.List;

public class SerialInspectionDownloadResponse {
    private short statusCode;
    private long lastUpdateTimeTicks;
    /**
     * Stays null until setInspections runs; the getter returns this same reference.
     */
    private List<Inspection> inspections;

    public short getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
    public long getLastUpdateTimeTicks() {
        return lastUpdateTimeTicks;
    }
    public void setLastUpdateTimeTicks(long lastUpdateTimeTicks) {
        this.lastUpdateTimeTicks = lastUpdateTimeTicks;
    }
    public List<Inspection> getInspections() {
        return inspections;
    }
    public void setInspections(List<Inspection> inspections) {
        this.inspections = inspections;
    }
}
