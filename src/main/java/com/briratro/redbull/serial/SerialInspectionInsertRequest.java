/*
 * Builds the request body for uploading one inspection. The three-argument constructor copies the
 * driver, box, vehicle and inspection fields from an Inspection and adds the authentication token
 * and device information passed in; the getters and setters then let each value be read or changed
 * on its own.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.Inspection;

import org.joda.time.DateTime;

public class SerialInspectionInsertRequest {
    private String token;
    private String deviceInfo;
    private int accountId;
    private int driverId;
    private String driverFirstname;
    private String driverLastname;
    private long boxImei;
    private byte boxType;
    /**
     * Integer rather than int, so it may be null where the other ids are primitive ints.
     */
    private Integer vehicleId;
    private String truck;
    private String trailer;
    /**
     * Joda-Time DateTime, copied by reference from the Inspection in the constructor.
     */
    private DateTime inspectionDateUtc;
    private boolean isDefect;
    private String notes;


    /**
     * Leaves every field at its default: strings, vehicleId and inspectionDateUtc null, numbers 0
     * and isDefect false.
     */
    public SerialInspectionInsertRequest() { }

    /**
     * The token and device information come from the arguments and are set before the Inspection
     * is read, so a null iInspection throws NullPointerException at getAccountId after those two
     * are already assigned, and no object is returned.
     */
    public SerialInspectionInsertRequest(Inspection iInspection, String authenticationToken, String deviceInformationDTJson) {
        token = authenticationToken;
        deviceInfo = deviceInformationDTJson;
        accountId = iInspection.getAccountId();
        driverId = iInspection.getDriverId();
        driverFirstname = iInspection.getDriverFirstname();
        driverLastname = iInspection.getDriverLastname();
        boxImei = iInspection.getBoxIMEI();
        boxType = iInspection.getBoxType();
        vehicleId = iInspection.getVehicleId();
        trailer = iInspection.getTrailer();
        truck = iInspection.getTruck();
        inspectionDateUtc = iInspection.getInspectionDateUtc();
        isDefect = iInspection.isDefect();
        notes = iInspection.getNotes();
    }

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
    public String getDriverFirstname() {
        return driverFirstname;
    }
    public void setDriverFirstname(String driverFirstname) {
        this.driverFirstname = driverFirstname;
    }
    public String getDriverLastname() {
        return driverLastname;
    }
    public void setDriverLastname(String driverLastname) {
        this.driverLastname = driverLastname;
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
    public Integer getVehicleId() {
        return vehicleId;
    }
    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }
    public String getTruck() {
        return truck;
    }
    public void setTruck(String truck) {
        this.truck = truck;
    }
    public String getTrailer() {
        return trailer;
    }
    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }
    public DateTime getInspectionDateUtc() {
        return inspectionDateUtc;
    }
    public void setInspectionDateUtc(DateTime inspectionDateUtc) {
        this.inspectionDateUtc = inspectionDateUtc;
    }
    /**
     * The accessors are named isDefect and setDefect while the field is also isDefect, so anything
     * that maps properties by JavaBeans accessor names sees a property called defect.
     */
    public boolean isDefect() {
        return isDefect;
    }
    public void setDefect(boolean isDefect) {
        this.isDefect = isDefect;
    }
    public String getNotes() {
        return notes;
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }
}
