/*
 * Holds one status-change record together with the caller's authentication token and device
 * description, as a mutable bean with a getter and setter per field. It is built either empty, for
 * code that fills it through setters, or by copying every value from a StatusChange in one
 * constructor. Nothing here validates, converts or derives values; each getter returns exactly
 * what was last stored. Several values are renamed on the way in: the StatusChange shipping-doc
 * number, time zone, modified flag and defer enum land in shippingDocumentNumber, timeZoneId,
 * modificationFlag and defer.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.StatusChange;

import org.joda.time.DateTime;

public class SerialStatusChangeInsertRequest {

	/**
	 * Supplied separately from the StatusChange, together with deviceInfo, so the same record can
	 * be wrapped with different credentials.
	 */
	private String token;
	private String deviceInfo;
	private int accountId;
	private int driverId;
	/**
	 * Integer rather than int, so a missing co-driver can be held as null, while driverId, an int,
	 * always has a value and defaults to 0.
	 */
	private Integer coDriverId;
	private boolean isCoDriver;
	/**
	 * A long because a 15-digit IMEI exceeds the int maximum of 2,147,483,647.
	 */
	private long boxImei;
	private byte boxType;
	/**
	 * Nullable, like coDriverId, so a status with no vehicle can be represented.
	 */
	private Integer vehicleId;
	private byte statusCode;
	private DateTime statusDateTimeUtc;
	private String trailerNumber;
	private String truckNumber;
	private String shippingDocumentNumber;
	private String commodity;
	/**
	 * Latitude, longitude and both odometer readings are Float wrappers, so an absent reading
	 * stays null instead of turning into 0.0.
	 */
	private Float latitude;
	private Float longitude;
	private Float jOdometer;
	private Float derivedOdometer;
	private String remark;
	private String guid;
	private boolean isConfirmed;
	private int timeZoneId;
	/**
	 * Bytes hold values from -128 to 127, which covers hour and minute numbers without widening.
	 */
	private byte startHour;
	private byte startMin;
	private byte ruleCycle;
	private boolean isWaitingTime;
	/**
	 * Used and remaining minutes are stored independently; nothing here keeps them consistent, so
	 * a record with 300 used and 360 remaining carries exactly those two numbers.
	 */
	private int dailyDrivingMinutesRemaining;
	private int dailyDrivingMinutesUsed;
	private int dailyOnDutyMinutesRemaining;
	private int dailyOnDutyMinutesUsed;
	private int weeklyOnDutyMinutesRemaining;
	private int weeklyOnDutyMinutesUsed;
	/**
	 * Both codes are shorts copied as given; their meaning is defined outside this class.
	 */
	private short violationCode;
	private short diagnosticCode;
	private byte modificationFlag;
	private boolean isHourly;
	private boolean isViolation;
	private boolean isRemark;
	private boolean isUserGenerated;
	/**
	 * All four timestamps are Joda DateTime objects, which are immutable, so sharing them with the
	 * source StatusChange cannot let one side change the other.
	 */
	private DateTime lastWeeklyResetDateTimeUtc;
	private DateTime gpsDateTimeUtc;
	private DateTime serverDateTimeUtc;
	private boolean isDrivingTimeExtended;
	/**
	 * Filled from StatusChange.getDeferEnum(), so it carries that getter's short value rather than
	 * an enum.
	 */
	private short defer;
	private String businessName;
	private String businessAddress;

	/**
	 * Leaves every primitive at its default (0 or false) and every reference at null until setters
	 * run.
	 */
	public SerialStatusChangeInsertRequest() {

	}

	/**
	 * statusChange must not be null, since its first getter call would throw a
	 * NullPointerException; the token and device info are stored as passed, null included.
	 */
	public SerialStatusChangeInsertRequest(StatusChange statusChange,
			String authenticationToken, String deviceInfo) {
		this.token = authenticationToken;
		this.deviceInfo = deviceInfo;
		this.accountId = statusChange.getAccountId();
		this.driverId = statusChange.getDriverId();
		this.coDriverId = statusChange.getCoDriverId();
		this.isCoDriver = statusChange.isCoDriver();
		this.boxImei = statusChange.getBoxIMEI();
		this.boxType = statusChange.getBoxType();
		this.vehicleId = statusChange.getVehicleId();
		this.statusCode = statusChange.getStatusCode();
		this.statusDateTimeUtc = statusChange.getStatusDateTimeUtc();
		this.trailerNumber = statusChange.getTrailerNumber();
		this.truckNumber = statusChange.getTruckNumber();
		this.shippingDocumentNumber = statusChange.getShippingDocNumber();
		this.commodity = statusChange.getCommodity();
		this.latitude = statusChange.getLatitude();
		this.longitude = statusChange.getLongitude();
		this.jOdometer = statusChange.getjOdometer();
		this.derivedOdometer = statusChange.getDerivedOdometer();
		this.remark = statusChange.getRemark();
		this.guid = statusChange.getGuid();
		this.isConfirmed = statusChange.isConfirmed();
		// The source value comes from getTimeZone() and is stored under the name timeZoneId.
		this.timeZoneId = statusChange.getTimeZone();
		this.startHour = statusChange.getStartHour();
		this.startMin = statusChange.getStartMin();
		this.ruleCycle = statusChange.getRuleCycle();
		this.isWaitingTime = statusChange.isWaitingTime();
		this.dailyDrivingMinutesRemaining = statusChange
				.getDailyDrivingMinutesRemaining();
		this.dailyDrivingMinutesUsed = statusChange
				.getDailyDrivingMinutesUsed();
		this.dailyOnDutyMinutesRemaining = statusChange
				.getDailyOnDutyMinutesRemaining();
		this.dailyOnDutyMinutesUsed = statusChange.getDailyOnDutyMinutesUsed();
		this.weeklyOnDutyMinutesRemaining = statusChange
				.getWeeklyOnDutyMinutesRemaining();
		this.weeklyOnDutyMinutesUsed = statusChange
				.getWeeklyOnDutyMinutesUsed();
		this.violationCode = statusChange.getViolationCode();
		this.diagnosticCode = statusChange.getDiagnosticCode();
		// The source getter is named getModifiedFlag(); the value is copied unchanged.
		this.modificationFlag = statusChange.getModifiedFlag();
		this.isHourly = statusChange.isHourly();
		this.isViolation = statusChange.isViolation();
		this.isRemark = statusChange.isRemark();
		this.isUserGenerated = statusChange.isUserGenerated();
		this.lastWeeklyResetDateTimeUtc = statusChange
				.getLastWeeklyResetDateTimeUtc();
		this.gpsDateTimeUtc = statusChange.getGpsDateTimeUtc();
		this.serverDateTimeUtc = statusChange.getServerDateTimeUtc();
		this.isDrivingTimeExtended = statusChange.isDrivingTimeExtended();
		this.defer = statusChange.getDeferEnum();
		this.businessName = statusChange.getBusinessName();
		this.businessAddress = statusChange.getBusinessAddress();
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceInfo() {
		return this.deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getAccountId() {
		return this.accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getDriverId() {
		return this.driverId;
	}

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	public Integer getCoDriverId() {
		return this.coDriverId;
	}

	public void setCoDriverId(Integer coDriverId) {
		this.coDriverId = coDriverId;
	}

	/**
	 * Boolean accessors drop the "is" prefix from the field name, so by JavaBeans naming this
	 * property is coDriver, read with isCoDriver() and written with setCoDriver().
	 */
	public boolean isCoDriver() {
		return this.isCoDriver;
	}

	public void setCoDriver(boolean isCoDriver) {
		this.isCoDriver = isCoDriver;
	}

	/**
	 * Returns the long as stored; callers that need text must format it themselves.
	 */
	public long getBoxImei() {
		return this.boxImei;
	}

	public void setBoxImei(long boxImei) {
		this.boxImei = boxImei;
	}

	public byte getBoxType() {
		return this.boxType;
	}

	public void setBoxType(byte boxType) {
		this.boxType = boxType;
	}

	/**
	 * May return null, so unboxing the result into an int without a check would throw.
	 */
	public Integer getVehicleId() {
		return this.vehicleId;
	}

	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	public byte getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(byte statusCode) {
		this.statusCode = statusCode;
	}

	public DateTime getStatusDateTimeUtc() {
		return this.statusDateTimeUtc;
	}

	public void setStatusDateTimeUtc(DateTime statusDateTimeUtc) {
		this.statusDateTimeUtc = statusDateTimeUtc;
	}

	public String getTrailerNumber() {
		return this.trailerNumber;
	}

	public void setTrailerNumber(String trailerNumber) {
		this.trailerNumber = trailerNumber;
	}

	public String getTruckNumber() {
		return this.truckNumber;
	}

	public void setTruckNumber(String truckNumber) {
		this.truckNumber = truckNumber;
	}

	public String getShippingDocumentNumber() {
		return this.shippingDocumentNumber;
	}

	public void setShippingDocumentNumber(String shippingDocumentNumber) {
		this.shippingDocumentNumber = shippingDocumentNumber;
	}

	public String getCommodity() {
		return this.commodity;
	}

	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}

	/**
	 * May return null when no position was recorded; callers should check before unboxing.
	 */
	public Float getLatitude() {
		return this.latitude;
	}

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public Float getLongitude() {
		return this.longitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	/**
	 * Accessor keeps the lowercase j from the field name, matching the getjOdometer() getter it is
	 * copied from.
	 */
	public Float getjOdometer() {
		return this.jOdometer;
	}

	public void setjOdometer(Float jOdometer) {
		this.jOdometer = jOdometer;
	}

	public Float getDerivedOdometer() {
		return this.derivedOdometer;
	}

	public void setDerivedOdometer(Float derivedOdometer) {
		this.derivedOdometer = derivedOdometer;
	}

	public String getRemark() {
		return this.remark;
	}

	/**
	 * Sets the remark text; a different overload with a boolean parameter sets the isRemark flag,
	 * so the argument type decides which field changes.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * Like the other boolean accessors, reads a flag copied straight from the StatusChange or set
	 * by setConfirmed.
	 */
	public boolean isConfirmed() {
		return this.isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public int getTimeZoneId() {
		return this.timeZoneId;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public byte getStartHour() {
		return this.startHour;
	}

	public void setStartHour(byte startHour) {
		this.startHour = startHour;
	}

	public byte getStartMin() {
		return this.startMin;
	}

	public void setStartMin(byte startMin) {
		this.startMin = startMin;
	}

	public byte getRuleCycle() {
		return this.ruleCycle;
	}

	public void setRuleCycle(byte ruleCycle) {
		this.ruleCycle = ruleCycle;
	}

	public boolean isWaitingTime() {
		return this.isWaitingTime;
	}

	public void setWaitingTime(boolean isWaitingTime) {
		this.isWaitingTime = isWaitingTime;
	}

	/**
	 * Holds the number as given; negative values are not rejected.
	 */
	public int getDailyDrivingMinutesRemaining() {
		return this.dailyDrivingMinutesRemaining;
	}

	public void setDailyDrivingMinutesRemaining(
			int dailyDrivingMinutesRemaining) {
		this.dailyDrivingMinutesRemaining = dailyDrivingMinutesRemaining;
	}

	public int getDailyDrivingMinutesUsed() {
		return this.dailyDrivingMinutesUsed;
	}

	public void setDailyDrivingMinutesUsed(int dailyDrivingMinutesUsed) {
		this.dailyDrivingMinutesUsed = dailyDrivingMinutesUsed;
	}

	public int getDailyOnDutyMinutesRemaining() {
		return this.dailyOnDutyMinutesRemaining;
	}

	public void setDailyOnDutyMinutesRemaining(int dailyOnDutyMinutesRemaining) {
		this.dailyOnDutyMinutesRemaining = dailyOnDutyMinutesRemaining;
	}

	public int getDailyOnDutyMinutesUsed() {
		return this.dailyOnDutyMinutesUsed;
	}

	public void setDailyOnDutyMinutesUsed(int dailyOnDutyMinutesUsed) {
		this.dailyOnDutyMinutesUsed = dailyOnDutyMinutesUsed;
	}

	public int getWeeklyOnDutyMinutesRemaining() {
		return this.weeklyOnDutyMinutesRemaining;
	}

	public void setWeeklyOnDutyMinutesRemaining(
			int weeklyOnDutyMinutesRemaining) {
		this.weeklyOnDutyMinutesRemaining = weeklyOnDutyMinutesRemaining;
	}

	public int getWeeklyOnDutyMinutesUsed() {
		return this.weeklyOnDutyMinutesUsed;
	}

	public void setWeeklyOnDutyMinutesUsed(int weeklyOnDutyMinutesUsed) {
		this.weeklyOnDutyMinutesUsed = weeklyOnDutyMinutesUsed;
	}

	public short getViolationCode() {
		return this.violationCode;
	}

	public void setViolationCode(short violationCode) {
		this.violationCode = violationCode;
	}

	public short getDiagnosticCode() {
		return this.diagnosticCode;
	}

	public void setDiagnosticCode(short diagnosticCode) {
		this.diagnosticCode = diagnosticCode;
	}

	/**
	 * Returns the value that the constructor read from getModifiedFlag().
	 */
	public byte getModificationFlag() {
		return this.modificationFlag;
	}

	public void setModificationFlag(byte modificationFlag) {
		this.modificationFlag = modificationFlag;
	}

	public boolean isHourly() {
		return this.isHourly;
	}

	public void setHourly(boolean isHourly) {
		this.isHourly = isHourly;
	}

	public boolean isViolation() {
		return this.isViolation;
	}

	public void setViolation(boolean isViolation) {
		this.isViolation = isViolation;
	}

	public boolean isRemark() {
		return this.isRemark;
	}

	/**
	 * Overloads setRemark(String): passing true or false changes only the flag, never the remark
	 * text.
	 */
	public void setRemark(boolean isRemark) {
		this.isRemark = isRemark;
	}

	public boolean isUserGenerated() {
		return this.isUserGenerated;
	}

	public void setUserGenerated(boolean isUserGenerated) {
		this.isUserGenerated = isUserGenerated;
	}

	/**
	 * May be null, as may the GPS and server timestamps, when the source carries none.
	 */
	public DateTime getLastWeeklyResetDateTimeUtc() {
		return this.lastWeeklyResetDateTimeUtc;
	}

	public void setLastWeeklyResetDateTimeUtc(
			DateTime lastWeeklyResetDateTimeUtc) {
		this.lastWeeklyResetDateTimeUtc = lastWeeklyResetDateTimeUtc;
	}

	public DateTime getGpsDateTimeUtc() {
		return this.gpsDateTimeUtc;
	}

	public void setGpsDateTimeUtc(DateTime gpsDateTimeUtc) {
		this.gpsDateTimeUtc = gpsDateTimeUtc;
	}

	public DateTime getServerDateTimeUtc() {
		return this.serverDateTimeUtc;
	}

	public void setServerDateTimeUtc(DateTime serverDateTimeUtc) {
		this.serverDateTimeUtc = serverDateTimeUtc;
	}

	public boolean isDrivingTimeExtended() {
		return this.isDrivingTimeExtended;
	}

	public void setDrivingTimeExtended(boolean isDrivingTimeExtended) {
		this.isDrivingTimeExtended = isDrivingTimeExtended;
	}

	/**
	 * Returns the short copied from getDeferEnum() or set by setDefer.
	 */
	public short getDefer() {
		return this.defer;
	}

	public void setDefer(short defer) {
		this.defer = defer;
	}

	public String getBusinessName() {
		return this.businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	/**
	 * Last field copied by the constructor; like businessName, it is stored as given and may be
	 * null.
	 */
	public String getBusinessAddress() {
		return this.businessAddress;
	}

	public void setBusinessAddress(String businessAddress) {
		this.businessAddress = businessAddress;
	}

}
