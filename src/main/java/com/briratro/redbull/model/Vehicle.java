/*
 * Maps a vehicle for both ORMLite and Gson, with the server's vehicleId as the primary key. The
 * fields are wrappers but the setters take primitives. A vehicle parsed from JSON can therefore
 * keep a null id or IMEI, while one built locally gets non-null values once they are set.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A vehicle of the account with the IMEI of the box fitted to it, as the vehicles endpoints
 * return it. Stored in the vehicles table by vehicleId.
 */
@DatabaseTable(tableName = "vehicles")
public class Vehicle {

    /**
     * The key comes from the server and is not generated. As an Integer it is null on a new
     * Vehicle until setVehicleId runs.
     */
    @Expose
    @DatabaseField(id = true)
    private Integer vehicleId;

    @Expose
    @DatabaseField
    private Long imei;

    @Expose
    @DatabaseField
    private int boxType;

    @Expose
    @DatabaseField
    private String label;

    public Vehicle() {
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getBoxType() {
        return boxType;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The label is the vehicle's display name; "" when none is set.
     */
    public String getVehicleName() {
        // Never returns null, so callers can show or compare the name directly.
        return label != null ? label : "";
    }

    @Override
    public String toString() {
        return "Vehicle{vehicleId=" + vehicleId + ", imei=" + imei + ", boxType=" + boxType + ", label=" + label + '}';
    }
}
