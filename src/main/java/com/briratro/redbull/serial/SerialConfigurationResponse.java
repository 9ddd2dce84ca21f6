/*
 * Holds one configuration reply as plain get/set properties with no logic or validation.
 * SerialManager takes it from a configuration response packet and hands it, with the co-driver
 * flag, to ConfigItemQueue.processConfigResponse. Each getter returns its field as stored,
 * including the TimeZones list reference, so callers share that list with this object.
 */
package com.briratro.redbull.serial;

import java.util.List;

public class SerialConfigurationResponse{
    /**
     * Primitive fields such as this one read as 0, or false for the booleans, when never set, so
     * an unset value cannot be told apart from a real zero.
     */
    private short statusCode;
    private String s3Bucket;
    private short countryCode;
    private byte distanceUnits;
    private boolean demoMode;
    private boolean disableHosWarnings;
    private byte RuleSet;
    /**
     * Wrapper types here and on startHour, startMin and timezoneId can hold null, which lets an
     * absent value differ from 0; unboxing one of them into a primitive while it is null throws
     * NullPointerException.
     */
    private Integer usDotNumber;
    private String carrierName;
    private String carrierHomeTerminal;
    private byte ruleCycle;
    private Byte startHour;
    private Byte startMin;
    private String commodity;
    private Integer timezoneId;
    /**
     * Upper-case field names like this one and RuleSet still pair with the lower-case getTimeZones
     * and setTimeZones accessors.
     */
    private List<SerialTimeZone> TimeZones;
    private String businessName;
    private String businessAddress;

    public short getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
    public String getS3Bucket() {
        return s3Bucket;
    }
    public void setS3Bucket(String s3Bucket) {
        this.s3Bucket = s3Bucket;
    }
    public short getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(short countryCode) {
        this.countryCode = countryCode;
    }
    public byte getDistanceUnits() {
        return distanceUnits;
    }
    public void setDistanceUnits(byte distanceUnits) {
        this.distanceUnits = distanceUnits;
    }
    public boolean isDemoMode() {
        return demoMode;
    }
    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
    public boolean isDisableHosWarnings() {
        return disableHosWarnings;
    }
    public void setDisableHosWarnings(boolean disableHosWarnings) {
        this.disableHosWarnings = disableHosWarnings;
    }
    public byte getRuleSet() {
        return RuleSet;
    }
    public void setRuleSet(byte ruleSet) {
        // No this. prefix is needed here: the field is RuleSet with a capital R, so the parameter
        // ruleSet does not shadow it.
        RuleSet = ruleSet;
    }
    public Integer getUsDotNumber() {
        return usDotNumber;
    }
    public void setUsDotNumber(Integer usDotNumber) {
        this.usDotNumber = usDotNumber;
    }
    public String getCarrierName() {
        return carrierName;
    }
    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
    public String getCarrierHomeTerminal() {
        return carrierHomeTerminal;
    }
    public void setCarrierHomeTerminal(String carrierHomeTerminal) {
        this.carrierHomeTerminal = carrierHomeTerminal;
    }
    public byte getRuleCycle() {
        return ruleCycle;
    }
    public void setRuleCycle(byte ruleCycle) {
        this.ruleCycle = ruleCycle;
    }
    public Byte getStartHour() {
        return startHour;
    }
    public void setStartHour(Byte startHour) {
        this.startHour = startHour;
    }
    public Byte getStartMin() {
        return startMin;
    }
    public void setStartMin(Byte startMin) {
        this.startMin = startMin;
    }
    public String getCommodity() {
        return commodity;
    }
    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }
    public Integer getTimezoneId() {
        return timezoneId;
    }
    public void setTimezoneId(Integer timezoneId) {
        this.timezoneId = timezoneId;
    }
    public List<SerialTimeZone> getTimeZones() {
        // Returns the held list itself, not a copy, so changes made through the returned list show
        // here too.
        return TimeZones;
    }
    public void setTimeZones(List<SerialTimeZone> timeZones) {
        TimeZones = timeZones;
    }
    public String getBusinessName() {
        return businessName;
    }
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }
    public String getBusinessAddress() {
        return businessAddress;
    }
    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }
}
