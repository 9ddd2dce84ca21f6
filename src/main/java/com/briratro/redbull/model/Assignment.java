/*
 * Holds one driver-to-vehicle assignment as both an ORMLite row and a Gson body. Only the @Expose
 * fields reach the JSON, so the generated id and the dropped flag stay out of the upload. The
 * setters fill the object before it is saved, and toString prints every field for logging.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * Assigns a driver to a vehicle (vehicleId 0 unassigns). Queued for upload as the body of
 * POST /v1/assignments and kept in the assignments table while it waits or after it is dropped.
 */
@DatabaseTable(tableName = "assignments")
public class Assignment {

    @DatabaseField(generatedId = true)
    private int id;

    @Expose
    @DatabaseField
    private int accountId;

    @Expose
    @DatabaseField
    private int driverId;

    /**
     * Long and Integer here let both the column and the JSON hold null. The primitive fields
     * cannot be null and default to 0 when unset.
     */
    @Expose
    @DatabaseField
    private Long boxImei;

    @Expose
    @DatabaseField
    private byte boxType;

    @Expose
    @DatabaseField
    private Integer vehicleId;

    @Expose
    @DatabaseField
    private DateTime assignmentDateUtc;

    /**
     * Written only through setDropped and read only by toString in this class. It is not exposed,
     * so it never reaches the server body.
     */
    @DatabaseField
    private boolean isDropped;

    public Assignment() {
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

    public Long getBoxImei() {
        return boxImei;
    }

    public void setBoxImei(Long boxImei) {
        this.boxImei = boxImei;
    }

    public byte getBoxType() {
        return boxType;
    }

    public void setBoxType(byte boxType) {
        this.boxType = boxType;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    public DateTime getAssignmentDateUtc() {
        return assignmentDateUtc;
    }

    public void setAssignmentDateUtc(DateTime assignmentDateUtc) {
        this.assignmentDateUtc = assignmentDateUtc;
    }

    public void setDropped(boolean dropped) {
        this.isDropped = dropped;
    }

    @Override
    public String toString() {
        return "Assignment{id=" + id + ", accountId=" + accountId + ", driverId=" + driverId + ", boxImei=" + boxImei
                + ", boxType=" + boxType + ", vehicleId=" + vehicleId + ", assignmentDateUtc=" + assignmentDateUtc
                + ", isDropped=" + isDropped + '}';
    }
}
