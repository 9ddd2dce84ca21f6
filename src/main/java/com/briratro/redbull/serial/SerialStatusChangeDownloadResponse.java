/*
 * Carries a status change download reply: status code, last update ticks, the downloaded status
 * changes and a requestMore flag. SerialManager sends it to the main-driver or co-driver handler
 * in SerialQueueManager.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

public class SerialStatusChangeDownloadResponse {
    private short statusCode;
    private long lastUpdateTimeTicks;
    private List<StatusChange> statusChanges;
    /**
     * Defaults to false; this class only stores it and leaves any follow-up request to the code
     * that reads it.
     */
    private boolean requestMore;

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
    public List<StatusChange> getStatusChanges() {
        return statusChanges;
    }
    public void setStatusChanges(List<StatusChange> statusChanges) {
        this.statusChanges = statusChanges;
    }
    public boolean isRequestMore() {
        return requestMore;
    }
    public void setRequestMore(boolean requestMore) {
        this.requestMore = requestMore;
    }
}
