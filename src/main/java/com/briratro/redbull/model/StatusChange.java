/*
 * Stores one driver duty-status record as an ORMLite row in the status_changes table, and every
 * field also carries Gson's Expose annotation. Most members are plain accessors, but a few derive
 * values: null defaults in some getters, and setters that also raise the remark and defer flags.
 * Value equality and hashing run over the stored fields. generateStatusChange fills a
 * caller-supplied record from several singletons: TimeProvider, ActiveDrivers, VehicleManager,
 * StatusMachine, DriverManager, StatusChangeDBService, application SharedPreferences and the
 * driver's configuration. It then stamps fixed creation flags, so its result depends on whichever
 * driver and vehicle those singletons currently hold.
 */
package com.briratro.redbull.model;

import android.content.SharedPreferences;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.utilities.TimeProvider;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * ORMLite maps each DatabaseField here to a column named after the Java field, because no
 * columnName is given. Renaming a field therefore renames its column.
 */
@DatabaseTable(tableName = "status_changes")
public class StatusChange {

    /**
     * These strings match the Java field names, so they match the default ORMLite column names and
     * can name columns in queries. Each must be changed together with the field it mirrors.
     */
    public static final String DRIVERID = "driverId";
    public static final String PRIMARYKEY = "primaryKey";
    public static final String STATUSDATETIME = "statusDateTimeUtc";
    public static final String HISTORYFLAG = "historyFlag";
    public static final String GUID = "guid";
    public static final String ISHOURLY = "isHourly";
    public static final String ISVIOLATION = "isViolation";
    public static final String STATUSCODE = "statusCode";
    public static final String ISDROPPED = "isDropped";

    /**
     * Values for deferEnum; only NO_DEFER is compared against in this class, and any larger value
     * counts as deferred.
     */
    public static final short NO_DEFER = 0;
    public static final short DEFER_DAY_1 = 1;
    public static final short DEFER_DAY_2 = 2;

    /**
     * ORMLite assigns this key when the row is created, so it stays 0 on an object that has never
     * been saved.
     */
    @DatabaseField(generatedId = true)
    @Expose
    private int primaryKey;

    @DatabaseField
    @Expose
    private int accountId;

    @DatabaseField
    @Expose
    private int driverId;

    /**
     * Nullable: generateStatusChange sets it only for a main driver with an active co-driver, and
     * otherwise keeps whatever value the passed object already had.
     */
    @DatabaseField
    @Expose
    private Integer coDriverId;

    @DatabaseField
    @Expose
    private boolean coDriver;

    /**
     * Null when no vehicle with an IMEI is available at generation time.
     */
    @DatabaseField
    @Expose
    private Integer vehicleId;

    /**
     * Set to -1 by generateStatusChange when no vehicle or IMEI is available, so -1 means no box.
     */
    @DatabaseField
    @Expose
    private long boxImei;

    /**
     * Nullable coordinates; generateStatusChange never sets them, so they keep the values the
     * caller provided.
     */
    @DatabaseField
    @Expose
    private Float latitude;

    @DatabaseField
    @Expose
    private Float longitude;

    /**
     * A byte, so generateStatusChange narrows its int status id with a cast; waiting time is
     * stored as the off-duty code plus the waitingTime flag rather than as its own code.
     */
    @DatabaseField
    @Expose
    private byte statusCode;

    /**
     * True only for records that generateStatusChange created from the off-duty waiting-time
     * status id.
     */
    @DatabaseField
    @Expose
    private boolean waitingTime;

    @DatabaseField
    @Expose
    private DateTime statusDateTimeUtc;

    @DatabaseField
    @Expose
    private String truckNumber;

    @DatabaseField
    @Expose
    private String trailerNumber;

    @DatabaseField
    @Expose
    private String commodity;

    @DatabaseField
    @Expose
    private String shippingDocumentNumber;

    /**
     * Nullable in storage, but getjOdometer reports null as 0.0f, so callers cannot tell a missing
     * reading from zero.
     */
    @DatabaseField
    @Expose
    private Float jOdometer;

    /**
     * Unlike jOdometer, the getter returns null as is, so generateStatusChange checks for both
     * null and 0.0f.
     */
    @DatabaseField
    @Expose
    private Float derivedOdometer;

    /**
     * generateStatusChange sets this to the driver-creation constant from ClassConstants.
     */
    @DatabaseField
    @Expose
    private byte modifiedFlag;

    @DatabaseField
    @Expose
    private boolean isHourly;

    @DatabaseField
    @Expose
    private String remark;

    @DatabaseField
    @Expose
    private boolean isViolation;

    @DatabaseField
    @Expose
    private short violationCode;

    @DatabaseField
    @Expose
    private boolean isRemark;

    @DatabaseField
    @Expose
    private boolean isUserGenerated;

    /**
     * generateStatusChange writes 'C' here for every record it creates.
     */
    @DatabaseField
    @Expose
    private char historyFlag;

    /**
     * Reset to null by generateStatusChange; toString prints "None" in that case.
     */
    @DatabaseField
    @Expose
    private String guid;

    @DatabaseField
    @Expose
    private String address;

    @DatabaseField
    @Expose
    private boolean confirmed;

    @DatabaseField
    @Expose
    private boolean isDropped;

    /**
     * The six minute counters below are not touched by generateStatusChange and keep the values of
     * the object passed in.
     */
    @DatabaseField
    @Expose
    private int dailyDrivingMinutesRemaining;

    @DatabaseField
    @Expose
    private int dailyDrivingMinutesUsed;

    @DatabaseField
    @Expose
    private int dailyOnDutyMinutesRemaining;

    @DatabaseField
    @Expose
    private int dailyOnDutyMinutesUsed;

    @DatabaseField
    @Expose
    private int weeklyOnDutyMinutesRemaining;

    @DatabaseField
    @Expose
    private int weeklyOnDutyMinutesUsed;

    /**
     * Written through setDiagnosticCodeBit, which replaces the whole value rather than combining
     * bits.
     */
    @DatabaseField
    @Expose
    private short diagnosticCode;

    /**
     * Read together with deferEnum by isDefer; setDeferEnum can raise this flag but never clears
     * it.
     */
    @DatabaseField
    @Expose
    private boolean defer;

    @DatabaseField
    @Expose
    private DateTime lastWeeklyResetDateTimeUtc;

    /**
     * Filled from the driver configuration's resolved timezone id when a configuration exists.
     */
    @DatabaseField
    @Expose
    private int timeZone;

    @DatabaseField
    @Expose
    private byte startHour;

    @DatabaseField
    @Expose
    private byte startMin;

    @DatabaseField
    @Expose
    private byte ruleCycle;

    @DatabaseField
    @Expose
    private byte boxType;

    @DatabaseField
    @Expose
    private DateTime gpsDateTimeUtc;

    @DatabaseField
    @Expose
    private DateTime serverDateTimeUtc;

    @DatabaseField
    @Expose
    private boolean isDrivingTimeExtended;

    /**
     * Defaults to NO_DEFER; equals does not compare this field, although it does compare defer.
     */
    @DatabaseField
    @Expose
    private short deferEnum = NO_DEFER;

    @DatabaseField
    @Expose
    private String businessName;

    /**
     * The getter returns null as is, unlike getBusinessName, which turns null into "".
     */
    @DatabaseField
    @Expose
    private String businessAddress;

    public int getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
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

    public Integer getCoDriverId() {
        return coDriverId;
    }

    public void setCoDriverId(Integer coDriverId) {
        this.coDriverId = coDriverId;
    }

    public boolean isCoDriver() {
        return coDriver;
    }

    public void setCoDriver(boolean coDriver) {
        this.coDriver = coDriver;
    }

    /**
     * Accessor names say IMEI while the field is boxImei, which is also the column name.
     */
    public long getBoxIMEI() {
        return boxImei;
    }

    public void setBoxIMEI(long boxIMEI) {
        this.boxImei = boxIMEI;
    }

    public byte getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(byte statusCode) {
        this.statusCode = statusCode;
    }

    public DateTime getStatusDateTimeUtc() {
        return statusDateTimeUtc;
    }

    public void setStatusDateTimeUtc(DateTime statusDateTimeUtc) {
        this.statusDateTimeUtc = statusDateTimeUtc;
    }

    public String getTrailerNumber() {
        return trailerNumber;
    }

    public void setTrailerNumber(String trailerNumber) {
        this.trailerNumber = trailerNumber;
    }

    public String getTruckNumber() {
        return truckNumber;
    }

    public void setTruckNumber(String truckNumber) {
        this.truckNumber = truckNumber;
    }

    /**
     * The getter name is shortened while the setter keeps the full field name.
     */
    public String getShippingDocNumber() {
        return shippingDocumentNumber;
    }

    public void setShippingDocumentNumber(String shippingDocumentNumber) {
        this.shippingDocumentNumber = shippingDocumentNumber;
    }

    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    /**
     * Turns a null reading into 0.0f, which the odometer back-fill in generateStatusChange relies
     * on: a null and a zero reading both trigger the lookup.
     */
    public Float getjOdometer() {
        return jOdometer == null ? 0.0f : jOdometer;
    }

    public void setjOdometer(Float odometer) {
        this.jOdometer = odometer;
    }

    public Float getDerivedOdometer() {
        return derivedOdometer;
    }

    public void setDerivedOdometer(Float derivedOdometer) {
        this.derivedOdometer = derivedOdometer;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * This String overload also drives the boolean remark flag through the boolean overload of
     * setRemark.
     */
    public void setRemark(String remark) {

        // Any value except the empty string, including null, sets isRemark to true; an empty
        // string leaves the flag as it was rather than clearing it. For example, after
        // setRemark("note") and then setRemark(""), isRemark stays true.
        if (!"".equals(remark)) {
            setRemark(true);
        }

        this.remark = remark;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public byte getStartHour() {
        return startHour;
    }

    public void setStartHour(byte startHour) {
        this.startHour = startHour;
    }

    public byte getStartMin() {
        return startMin;
    }

    public void setStartMin(byte startMin) {
        this.startMin = startMin;
    }

    public byte getRuleCycle() {
        return ruleCycle;
    }

    public void setRuleCycle(byte ruleCycle) {
        this.ruleCycle = ruleCycle;
    }

    public boolean isWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(boolean waitingTime) {
        this.waitingTime = waitingTime;
    }

    public char getHistoryFlag() {
        return historyFlag;
    }

    public void setHistoryFlag(char historyFlag) {
        this.historyFlag = historyFlag;
    }

    public int getDailyDrivingMinutesRemaining() {
        return dailyDrivingMinutesRemaining;
    }

    public void setDailyDrivingMinutesRemaining(
            int dailyDrivingMinutesRemaining) {
        this.dailyDrivingMinutesRemaining = dailyDrivingMinutesRemaining;
    }

    public int getDailyDrivingMinutesUsed() {
        return dailyDrivingMinutesUsed;
    }

    public void setDailyDrivingMinutesUsed(int dailyDrivingMinutesUsed) {
        this.dailyDrivingMinutesUsed = dailyDrivingMinutesUsed;
    }

    public int getDailyOnDutyMinutesRemaining() {
        return dailyOnDutyMinutesRemaining;
    }

    public void setDailyOnDutyMinutesRemaining(int dailyOnDutyMinutesRemaining) {
        this.dailyOnDutyMinutesRemaining = dailyOnDutyMinutesRemaining;
    }

    public int getDailyOnDutyMinutesUsed() {
        return dailyOnDutyMinutesUsed;
    }

    public void setDailyOnDutyMinutesUsed(int dailyOnDutyMinutesUsed) {
        this.dailyOnDutyMinutesUsed = dailyOnDutyMinutesUsed;
    }

    public int getWeeklyOnDutyMinutesRemaining() {
        return weeklyOnDutyMinutesRemaining;
    }

    public void setWeeklyOnDutyMinutesRemaining(
            int weeklyOnDutyMinutesRemaining) {
        this.weeklyOnDutyMinutesRemaining = weeklyOnDutyMinutesRemaining;
    }

    public int getWeeklyOnDutyMinutesUsed() {
        return weeklyOnDutyMinutesUsed;
    }

    public void setWeeklyOnDutyMinutesUsed(int weeklyOnDutyMinutesUsed) {
        this.weeklyOnDutyMinutesUsed = weeklyOnDutyMinutesUsed;
    }

    public short getViolationCode() {
        return violationCode;
    }

    public void setViolationCode(short violationCode) {
        this.violationCode = violationCode;
    }

    public short getDiagnosticCode() {
        return diagnosticCode;
    }

    /**
     * Stores the given value whole; generateStatusChange passes 0.
     */
    public void setDiagnosticCodeBit(short diagnosticCode) {
        this.diagnosticCode = diagnosticCode;
    }

    public byte getModifiedFlag() {
        return modifiedFlag;
    }

    public void setModifiedFlag(byte modifiedFlag) {
        this.modifiedFlag = modifiedFlag;
    }

    public boolean isHourly() {
        return isHourly;
    }

    public void setHourly(boolean isHourly) {
        this.isHourly = isHourly;
    }

    public boolean isViolation() {
        return isViolation;
    }

    public void setViolation(boolean isViolation) {
        this.isViolation = isViolation;
    }

    public boolean isRemark() {
        return isRemark;
    }

    public void setRemark(boolean isRemark) {
        this.isRemark = isRemark;
    }

    public boolean isUserGenerated() {
        return isUserGenerated;
    }

    public void setUserGenerated(boolean isUserGenerated) {
        this.isUserGenerated = isUserGenerated;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * A missing address reads as the empty string, so callers never receive null here.
     */
    public String getAddress() {
        return address != null ? address : "";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isDropped() {
        return isDropped;
    }

    public void setDropped(boolean isDropped) {
        this.isDropped = isDropped;
    }

    /**
     * True when either the boolean flag or the enum says deferred. For example, defer false with
     * deferEnum DEFER_DAY_2 gives 2 > 0, so it returns true.
     */
    public boolean isDefer() {
        return defer || deferEnum > NO_DEFER;
    }

    public void setDefer(boolean defer) {
        this.defer = defer;
    }

    public DateTime getLastWeeklyResetDateTimeUtc() {
        return lastWeeklyResetDateTimeUtc;
    }

    public void setLastWeeklyResetDateTimeUtc(DateTime lastWeeklyResetDateTimeUtc) {
        this.lastWeeklyResetDateTimeUtc = lastWeeklyResetDateTimeUtc;
    }

    public byte getBoxType() {
        return boxType;
    }

    public void setBoxType(byte boxType) {
        this.boxType = boxType;
    }

    public DateTime getGpsDateTimeUtc() {
        return gpsDateTimeUtc;
    }

    public void setGpsDateTimeUtc(DateTime gpsDateTimeUtc) {
        this.gpsDateTimeUtc = gpsDateTimeUtc;
    }

    public DateTime getServerDateTimeUtc() {
        return serverDateTimeUtc;
    }

    public void setServerDateTimeUtc(DateTime serverDateTimeUtc) {
        this.serverDateTimeUtc = serverDateTimeUtc;
    }

    public boolean isDrivingTimeExtended() {
        return isDrivingTimeExtended;
    }

    public void setDrivingTimeExtended(boolean isDrivingTimeExtended) {
        this.isDrivingTimeExtended = isDrivingTimeExtended;
    }

    /**
     * Needs statusDateTimeUtc to be set; a null time makes this call throw.
     */
    public long getTimeMillis() {
        return statusDateTimeUtc.getMillis();
    }

    public short getDeferEnum() {
        return deferEnum;
    }

    /**
     * Setting a value above NO_DEFER also sets defer to true. Setting NO_DEFER afterwards does not
     * clear defer, so isDefer keeps returning true.
     */
    public void setDeferEnum(short deferEnum) {
        if (deferEnum > NO_DEFER) {
            defer = true;
        }

        this.deferEnum = deferEnum;
    }

    /**
     * Null becomes the empty string for display and serialization callers.
     */
    public String getBusinessName() {return (businessName == null) ? "" : businessName;}

    public void setBusinessName(String businessName) {this.businessName = businessName;}

    public String getBusinessAddress() {return businessAddress;}

    public void setBusinessAddress(String businessAddress) {this.businessAddress = businessAddress;}

    /**
     * Combines the same fields as equals, except defer, in the usual multiply-by-31 chain; int
     * overflow simply wraps. deferEnum, businessName and businessAddress do not contribute.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + accountId;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        // Folds the long into an int the way Long.hashCode does. For boxImei -1, -1 >>> 32 is
        // 0x00000000FFFFFFFF, and the XOR gives 0xFFFFFFFF00000000, which casts to 0.
        result = prime * result + (int) (boxImei ^ (boxImei >>> 32));
        result = prime * result + boxType;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (coDriver ? 1231 : 1237);
        result = prime * result
                + ((coDriverId == null) ? 0 : coDriverId.hashCode());
        result = prime * result
                + ((commodity == null) ? 0 : commodity.hashCode());
        result = prime * result + (confirmed ? 1231 : 1237);
        result = prime * result + dailyDrivingMinutesRemaining;
        result = prime * result + dailyDrivingMinutesUsed;
        result = prime * result + dailyOnDutyMinutesRemaining;
        result = prime * result + dailyOnDutyMinutesUsed;
        result = prime * result
                + ((derivedOdometer == null) ? 0 : derivedOdometer.hashCode());
        result = prime * result + diagnosticCode;
        result = prime * result + driverId;
        result = prime * result
                + ((gpsDateTimeUtc == null) ? 0 : gpsDateTimeUtc.hashCode());
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + historyFlag;
        result = prime * result + (isDrivingTimeExtended ? 1231 : 1237);
        result = prime * result + (isDropped ? 1231 : 1237);
        result = prime * result + (isHourly ? 1231 : 1237);
        result = prime * result + (isRemark ? 1231 : 1237);
        result = prime * result + (isUserGenerated ? 1231 : 1237);
        result = prime * result + (isViolation ? 1231 : 1237);
        result = prime * result
                + ((jOdometer == null) ? 0 : jOdometer.hashCode());
        result = prime
                * result
                + ((lastWeeklyResetDateTimeUtc == null) ? 0
                : lastWeeklyResetDateTimeUtc.hashCode());
        result = prime * result
                + ((latitude == null) ? 0 : latitude.hashCode());
        result = prime * result
                + ((longitude == null) ? 0 : longitude.hashCode());
        result = prime * result + modifiedFlag;
        // Including the generated key means an unsaved copy (key 0) and its saved row hash
        // differently even when every other field matches.
        result = prime * result + primaryKey;
        result = prime * result + ((remark == null) ? 0 : remark.hashCode());
        result = prime * result + ruleCycle;
        result = prime
                * result
                + ((serverDateTimeUtc == null) ? 0 : serverDateTimeUtc
                .hashCode());
        result = prime
                * result
                + ((shippingDocumentNumber == null) ? 0
                : shippingDocumentNumber.hashCode());
        result = prime * result + startHour;
        result = prime * result + startMin;
        result = prime * result + statusCode;
        result = prime
                * result
                + ((statusDateTimeUtc == null) ? 0 : statusDateTimeUtc
                .hashCode());
        result = prime * result + timeZone;
        result = prime * result
                + ((trailerNumber == null) ? 0 : trailerNumber.hashCode());
        result = prime * result
                + ((truckNumber == null) ? 0 : truckNumber.hashCode());
        result = prime * result
                + ((vehicleId != null) ? vehicleId.hashCode() : 0);
        result = prime * result + violationCode;
        result = prime * result + (waitingTime ? 1231 : 1237);
        result = prime * result + weeklyOnDutyMinutesRemaining;
        result = prime * result + weeklyOnDutyMinutesUsed;
        return result;
    }

    /**
     * Compares field by field and returns false at the first difference; nullable fields count as
     * equal when both sides are null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a StatusChange.
        if (getClass() != obj.getClass())
            return false;
        StatusChange other = (StatusChange) obj;
        if (accountId != other.accountId)
            return false;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (boxImei != other.boxImei)
            return false;
        if (boxType != other.boxType)
            return false;
        if (coDriver != other.coDriver)
            return false;
        if (coDriverId == null) {
            if (other.coDriverId != null)
                return false;
        } else if (!coDriverId.equals(other.coDriverId))
            return false;
        if (commodity == null) {
            if (other.commodity != null)
                return false;
        } else if (!commodity.equals(other.commodity))
            return false;
        if (confirmed != other.confirmed)
            return false;
        if (dailyDrivingMinutesRemaining != other.dailyDrivingMinutesRemaining)
            return false;
        if (dailyDrivingMinutesUsed != other.dailyDrivingMinutesUsed)
            return false;
        if (dailyOnDutyMinutesRemaining != other.dailyOnDutyMinutesRemaining)
            return false;
        if (dailyOnDutyMinutesUsed != other.dailyOnDutyMinutesUsed)
            return false;
        if (derivedOdometer == null) {
            if (other.derivedOdometer != null)
                return false;
        } else if (!derivedOdometer.equals(other.derivedOdometer))
            return false;
        if (diagnosticCode != other.diagnosticCode)
            return false;
        if (driverId != other.driverId)
            return false;
        if (gpsDateTimeUtc == null) {
            if (other.gpsDateTimeUtc != null)
                return false;
        } else if (!gpsDateTimeUtc.equals(other.gpsDateTimeUtc))
            return false;
        if (guid == null) {
            if (other.guid != null)
                return false;
        } else if (!guid.equals(other.guid))
            return false;
        if (historyFlag != other.historyFlag)
            return false;
        if (isDrivingTimeExtended != other.isDrivingTimeExtended)
            return false;
        if (isDropped != other.isDropped)
            return false;
        if (isHourly != other.isHourly)
            return false;
        if (isRemark != other.isRemark)
            return false;
        if (isUserGenerated != other.isUserGenerated)
            return false;
        if (isViolation != other.isViolation)
            return false;
        if (jOdometer == null) {
            if (other.jOdometer != null)
                return false;
        } else if (!jOdometer.equals(other.jOdometer))
            return false;
        if (lastWeeklyResetDateTimeUtc == null) {
            if (other.lastWeeklyResetDateTimeUtc != null)
                return false;
        } else if (!lastWeeklyResetDateTimeUtc
                .equals(other.lastWeeklyResetDateTimeUtc))
            return false;
        if (latitude == null) {
            if (other.latitude != null)
                return false;
        } else if (!latitude.equals(other.latitude))
            return false;
        if (longitude == null) {
            if (other.longitude != null)
                return false;
        } else if (!longitude.equals(other.longitude))
            return false;
        if (modifiedFlag != other.modifiedFlag)
            return false;
        // A record compares unequal to its own saved copy until both carry the same generated key.
        if (primaryKey != other.primaryKey)
            return false;
        if (remark == null) {
            if (other.remark != null)
                return false;
        } else if (!remark.equals(other.remark))
            return false;
        if (ruleCycle != other.ruleCycle)
            return false;
        if (serverDateTimeUtc == null) {
            if (other.serverDateTimeUtc != null)
                return false;
        } else if (!serverDateTimeUtc.equals(other.serverDateTimeUtc))
            return false;
        if (shippingDocumentNumber == null) {
            if (other.shippingDocumentNumber != null)
                return false;
        } else if (!shippingDocumentNumber.equals(other.shippingDocumentNumber))
            return false;
        if (startHour != other.startHour)
            return false;
        if (startMin != other.startMin)
            return false;
        if (statusCode != other.statusCode)
            return false;
        if (statusDateTimeUtc == null) {
            if (other.statusDateTimeUtc != null)
                return false;
        } else if (!statusDateTimeUtc.equals(other.statusDateTimeUtc))
            return false;
        if (timeZone != other.timeZone)
            return false;
        if (trailerNumber == null) {
            if (other.trailerNumber != null)
                return false;
        } else if (!trailerNumber.equals(other.trailerNumber))
            return false;
        if (truckNumber == null) {
            if (other.truckNumber != null)
                return false;
        } else if (!truckNumber.equals(other.truckNumber))
            return false;
        if (vehicleId == null) {
            if (other.vehicleId != null)
                return false;
        } else if (!vehicleId.equals(other.vehicleId))
            return false;
        if (violationCode != other.violationCode)
            return false;
        if (waitingTime != other.waitingTime)
            return false;
        if (weeklyOnDutyMinutesRemaining != other.weeklyOnDutyMinutesRemaining)
            return false;
        if (weeklyOnDutyMinutesUsed != other.weeklyOnDutyMinutesUsed)
            return false;
        // defer is compared here but left out of hashCode. That still keeps equal objects hashing
        // alike, because hashCode only uses fields that equals also checks.
        if (defer != other.defer)
            return false;
        return true;
    }

    /**
     * Needs statusDateTimeUtc to be set, because it calls toString on it directly.
     */
    @Override
    public String toString() {
        return " StatusCode: "
                + statusCode
                + " Time: "
                + statusDateTimeUtc.toString()
                + " Guid: "
                + (guid == null ? "None" : guid);
    }

    /**
     * Generates a status change object based on State
     *
     * @param statusChange the statuschange object to set up
     * @param driverUser   the driver the status change belongs to
     * @param statusId     the status code to apply
     * @return the set up status change, or null if either argument is null
     */
    public StatusChange generateStatusChange(StatusChange statusChange, DriverUser driverUser, int statusId) {

        // if driver or status change does not exist return null
        if (statusChange == null || driverUser == null) {
            // Reassigning the parameter does not affect the caller; the method simply returns
            // null. This method reads no fields of the instance it is called on, only its
            // arguments and the singletons.
            statusChange = null;
            return statusChange;
        }

        // Three separate clocks fill the three timestamps: device time for the status time,
        // getGenxTimeForStatus for the GPS time, and the server time provider for the server time.
        statusChange.setStatusDateTimeUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
        statusChange.setGpsDateTimeUtc(TimeProvider.getInstance().getGenxTimeForStatus());
        statusChange.setServerDateTimeUtc(TimeProvider.getInstance().getServerTimeForStatus());

        // A record belongs to the co-driver whenever ActiveDrivers does not report this user as
        // the main driver.
        statusChange.setCoDriver(!ActiveDrivers.getInstance().isMainDriver(driverUser));
        statusChange.setAccountId(driverUser.getDriverInfo().getAccountId());

        // set up status change based on coDriver status
        boolean isMainDriver = ActiveDrivers.getInstance().isMainDriver(driverUser);
        // A team operation needs both conditions: this user is the main driver and a co-driver is
        // currently active. Only then is coDriverId written.
        boolean isTeamOperation = isMainDriver && ActiveDrivers.getInstance().getCoDriver() != null;

        if (isTeamOperation) {
            statusChange.setCoDriverId(ActiveDrivers.getInstance().getCoDriver().getId());
        }

        // set up vehicle, box and truck details
        if (VehicleManager.getInstance().getVehicle() != null && VehicleManager.getInstance().getVehicle().getImei() != null) {
            // The IMEI is assigned to a long field, so this branch relies on the null check above
            // before unboxing.
            statusChange.setBoxIMEI(VehicleManager.getInstance().getVehicle().getImei());
            statusChange.setVehicleId(VehicleManager.getInstance().getVehicle().getVehicleId());
            statusChange.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            statusChange.setTruckNumber(VehicleManager.getInstance().getVehicle().getVehicleName());
        } else {
            // Without a vehicle or IMEI, all four vehicle fields are set explicitly, so values
            // from a reused object do not survive.
            statusChange.setBoxIMEI(-1);
            statusChange.setVehicleId(null);
            statusChange.setBoxType((byte) 0);
            statusChange.setTruckNumber("");
        }

        // status 11 (waiting time) is stored as status code 1 with the waiting flag set
        if (statusId != ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME) {
            // The cast keeps the low 8 bits of the id. For example, statusId 2 stores statusCode 2
            // with waitingTime false.
            statusChange.setStatusCode((byte) statusId);
            statusChange.setWaitingTime(false);
        } else {
            statusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
            statusChange.setWaitingTime(true);
        }

        // Trailer and commodity come from StatusMachine's static resolvers, not from the driver
        // object.
        statusChange.setTrailerNumber(StatusMachine.resolveTrailerNumber());
        statusChange.setCommodity(StatusMachine.resolveCommodity());

        // The shipping document is looked up for this driver's id, whether they are the main
        // driver or the co-driver.
        statusChange.setShippingDocumentNumber(DriverManager.getInstance()
                .getActiveShippingDoc(driverUser.getId()));

        // Driving-time extension is always written as false for generated records.
        boolean isExtended = false;

        statusChange.setDrivingTimeExtended(isExtended);

        // for the main driver, fill missing odometer values from the stored ones when the last status code is 2
        if (ActiveDrivers.getInstance().isMainDriver(driverUser)
                && (statusChange.getjOdometer() == 0.0f || statusChange.getDerivedOdometer() == null
                || statusChange.getDerivedOdometer() == 0.0f)) {
            // The back-fill applies only to the main driver and only when an odometer is missing
            // or zero. The previous record comes from the database for the driver ActiveDrivers
            // holds as current.
            StatusChange prevStatusChange = StatusChangeDBService
                    .getInstance().getLastStatusChange(
                            ActiveDrivers.getInstance().getDriver().getId());

            if (prevStatusChange != null) {
                // Reads the preferences file named after StatusMachine, where the last odometer
                // readings are kept under the keys used below.
                SharedPreferences pref = RedbullApplication.getAppContext()
                        .getSharedPreferences("com.briratro.redbull.status.StatusMachine",
                                0);
                // Values are copied only when the previous record was a driving status. For
                // example, with a previous code of driving and jOdometer null, the getter gives
                // 0.0f and the stored ODOMETER value is copied in. If that key is absent, the
                // default 0.0f is written.
                if (prevStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING) {
                    if (statusChange.getjOdometer() == 0.0f) {
                        statusChange.setjOdometer(pref.getFloat(
                                "ODOMETER_PREFERENCE_KEY",
                                0.0f));
                    }
                    // The derived odometer is filled independently, so one reading can be copied
                    // while the other keeps its own non-zero value.
                    if (statusChange.getDerivedOdometer() == null || statusChange.getDerivedOdometer() == 0.0f) {
                        statusChange.setDerivedOdometer(pref.getFloat(
                                "DERIVED_ODOMETER_PREFERENCE_KEY",
                                0.0f));
                    }
                }
            } else {
                // With no previous record, an error is logged and both odometers keep the values
                // they had.
                FMLogger.getInstance().error("Last status change is null");
            }
        }

        // Address, confirmation and guid are reset so that a reused object starts as a new,
        // unconfirmed record with no identifier.
        statusChange.setAddress("");
        statusChange.setConfirmed(false);

        statusChange.setGuid(null);

        // Needs getDriverConfiguration() to be non-null; the configuration itself may be null. In
        // that case the schedule, timezone, rule cycle and business fields keep their previous
        // values.
        DriverConfigurationDetail configuration = driverUser.getDriverConfiguration().getConfiguration();

        // get this from the configuration
        if (driverUser.getDriverConfiguration().getConfiguration() != null) {

            // Start hour, start minute and rule cycle are narrowed to byte by the casts.
            statusChange.setStartHour((byte) configuration.getStartHour());
            statusChange.setStartMin((byte) configuration.getStartMin());
            statusChange.setTimeZone(configuration.resolveTimezoneId());
            statusChange.setRuleCycle((byte) configuration.getRuleCycle());
            statusChange.setBusinessAddress(configuration.getBusinessAddress());
            statusChange.setBusinessName(configuration.getBusinessName());
        }

        // These fixed values overwrite any flags the passed object carried, marking every
        // generated record as user-generated, non-hourly, non-violation, without remark and not
        // dropped.
        statusChange.setModifiedFlag((byte) ClassConstants.MODIFY_FLAG_CREATION_DRIVER);
        statusChange.setHourly(false);
        statusChange.setViolation(false);
        statusChange.setRemark(false);
        statusChange.setDropped(false);
        statusChange.setUserGenerated(true);
        statusChange.setDiagnosticCodeBit((short) 0);
        statusChange.setHistoryFlag('C');

        // The same object the caller passed in is returned, changed in place, so the caller's
        // reference sees every change above.
        return statusChange;
    }

}
