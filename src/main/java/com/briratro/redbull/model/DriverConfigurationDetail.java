/*
 * Holds one driver's settings as a row of the ORMLite table "configuration", keyed by driverId,
 * with every field marked @Expose so Gson includes it when serializing only exposed fields. Most
 * members are plain accessors; the String getters turn a null field into "". Two methods go to
 * TimezoneDbService: resolveTimezoneId picks a zone id through a chain of fallbacks, and
 * getDayStartTimeInUtc calls it first, then builds today's start instant from startHour and
 * startMin. equals and hashCode cover every persisted field, so two instances loaded for the same
 * driver match only if all settings agree.
 */
package com.briratro.redbull.model;

import com.briratro.redbull.database.TimezoneDbService;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@DatabaseTable(tableName = "configuration")
public class DriverConfigurationDetail {

	/**
	 * Same text as the driverId field name, which ORMLite uses as the column name when none is
	 * given, so it can name the key column in queries.
	 */
	public static final String DRIVERID = "driverId";
	
	/**
	 * Primary key of the table (id = true), so each driver has at most one configuration row.
	 */
	@Expose
	@DatabaseField( id = true )
    private long driverId;
	
	/**
	 * Zero means no zone is set; resolveTimezoneId then falls back to TimezoneDbService lookups.
	 */
	@Expose
	@DatabaseField
	private int timezoneId;
	
	@Expose
	@DatabaseField
	private int countryCode;

	@Expose
	@DatabaseField
	private int distanceUnits;

	@Expose
	@DatabaseField
	private int ruleSet;

	@Expose
	@DatabaseField
	private int usDotNumber;

	@Expose
	@DatabaseField
	private String carrierName;

	@Expose
	@DatabaseField
	private int ruleCycle;

	@Expose
	@DatabaseField
	private String s3Bucket;

	/**
	 * Read by getDayStartTimeInUtc as the hour of the day start; Joda's withTime rejects values
	 * outside 0 to 23.
	 */
	@Expose
	@DatabaseField
	private int startHour;
	
	/**
	 * Minute of the day start, used together with startHour; Joda's withTime rejects values
	 * outside 0 to 59.
	 */
	@Expose
	@DatabaseField
	private int startMin;
	
	@Expose
	@DatabaseField
	private String commodity;
	
	@Expose
	@DatabaseField
	private boolean demoMode;
	
	@Expose
	@DatabaseField
	private String carrierHomeTerminal;

	@Expose
	@DatabaseField
	private boolean disableHosWarnings;

    @Expose
    @DatabaseField
    private String trailerNumber;

    /**
     * Kept as a long; equals and hashCode fold it the same way they fold driverId.
     */
    @Expose
    @DatabaseField
    private long pairedIMEI;

	
	@Expose
	@DatabaseField
	private String businessName;
	@Expose
	@DatabaseField
	private String businessAddress;
	

	public void setDriverId(long driverId){
		this.driverId = driverId;
	}
	
	public long getDriverId(){
		return this.driverId;
	}

	/**
	 * @return the s3Bucket
	 */
	public String getS3Bucket() {
		// The empty-string default lets callers skip a null check, but the field itself can still
		// be null, and equals treats null and "" as different.
		return (s3Bucket == null) ? "" : s3Bucket;
	}

	/**
	 * @param s3Bucket the s3Bucket to set
	 */
	public void setS3Bucket(String s3Bucket) {
		this.s3Bucket = s3Bucket;
	}

	/**
	 * @return the ruleSet
	 */
	public int getRuleSet() {
		return ruleSet;
	}

	/**
	 * @param ruleSet the ruleSet to set
	 */
	public void setRuleSet(int ruleSet) {
		this.ruleSet = ruleSet;
	}

	/**
	 * @return the timezoneId
	 */
	public int getTimezoneId() {
		return timezoneId;
	}

	/**
	 * A timezoneId of 0 means no zone is configured. The fallback first tries the device default
	 * zone's ID, then any zone id stored for this driver, so the result can still be 0
	 * if both lookups find nothing.
	 */
	public int resolveTimezoneId() {
		int returnId;
		// Example: a stored timezoneId of 5 returns 5 at once, with no service call.
		if (timezoneId != 0){
			returnId = timezoneId;
		}else{
			// getID() gives the zone ID, the same form as the stored timezone names that
			// getDayStartTimeInUtc passes to DateTimeZone.forID.
			String defaultTimezone = TimeZone.getDefault().getID();
			// A result of 0 means the service found no id for this zone name, so the code goes on
			// to the next fallback.
			int id = TimezoneDbService.getInstance().getTimezoneId(defaultTimezone);
			if (id != 0){
				returnId = id;
			}else{
				// Last resort, looked up by driver; whatever this returns, 0 included, becomes the
				// result.
				returnId = TimezoneDbService.getInstance().getOneTimezoneId(driverId);
			}
		}
		
		return returnId;
	}
	
	/**
	 * @param timezoneId the timezoneId to set
	 */
	public void setTimezoneId(int timezoneId) {
		this.timezoneId = timezoneId;
	}

	/**
	 * @return the countryCode
	 */
	public int getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return the distanceUnits
	 */
	public int getDistanceUnits() {
		return distanceUnits;
	}

	/**
	 * @param distanceUnits the distanceUnits to set
	 */
	public void setDistanceUnits(int distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	/**
	 * @return the usDotNumber
	 */
	public int getUsDotNumber() {
		return usDotNumber;
	}

	/**
	 * @param usDotNumber the usDotNumber to set
	 */
	public void setUsDotNumber(int usDotNumber) {
		this.usDotNumber = usDotNumber;
	}

	/**
	 * @return the carrierName
	 */
	public String getCarrierName() {
		return (carrierName == null) ? "" : carrierName;
	}

	/**
	 * @param carrierName the carrierName to set
	 */
	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	/**
	 * @return the ruleCycle
	 */
	public int getRuleCycle() {
		return ruleCycle;
	}

	/**
	 * @param ruleCycle the ruleCycle to set
	 */
	public void setRuleCycle(int ruleCycle) {
		this.ruleCycle = ruleCycle;
	}
	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}
	public String getCommodity() {
		return (commodity == null) ? "" : commodity;
	}

	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}
	
	public boolean isDemoMode() {
		return demoMode;
	}
	
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	
	/**
	 * Static accessor for the DRIVERID constant; it does not read any instance's driverId.
	 */
	public static String getDriverid() {
		return DRIVERID;
	}

	public String getCarrierHomeTerminal() {
		return (carrierHomeTerminal == null) ? "" : carrierHomeTerminal;
	}

	public void setCarrierHomeTerminal(String carrierHomeTerminal) {
		this.carrierHomeTerminal = carrierHomeTerminal;
	}

    public boolean isDisableHosWarnings() {
        return disableHosWarnings;
    }

    public void setDisableHosWarnings(boolean disableHosWarnings) {
        this.disableHosWarnings = disableHosWarnings;
    }

    public String getTrailerNumber() {
        return (trailerNumber != null) ? trailerNumber : "";
    }

    public void setTrailerNumber(String trailerNumber) {
        this.trailerNumber = trailerNumber;
    }

    public long getPairedIMEI() {
        return pairedIMEI;
    }

    public void setPairedIMEI(long pairedIMEI) {
        this.pairedIMEI = pairedIMEI;
    }

	//Today's day start time in the driver's resolved timezone, using the configured start hour and minute
	public DateTime getDayStartTimeInUtc(){
		// resolveTimezoneId may already have queried the service up to twice before this lookup
		// runs.
		DriverTimezone selectedTimezone = TimezoneDbService.getInstance().getTimezone(resolveTimezoneId(), driverId);
		if (selectedTimezone == null){
			// Falls back to a zone found for the driver alone when the resolved id has no matching
			// entry.
			selectedTimezone = TimezoneDbService.getInstance().getOneTimeZoneObject(driverId);
		}
		if (selectedTimezone == null){
			// Final fallback so the calls below always have a non-null object.
			selectedTimezone = new DriverTimezone();
		}
		// Joda's DateTimeZone.forID throws IllegalArgumentException for a name it does not
		// recognise and returns the default zone for null.
		DateTimeZone zoneTZ = DateTimeZone.forID(selectedTimezone.getTimezoneName());
		// Takes the current date in zoneTZ and replaces the time; with startHour 6 and startMin 30
		// the result is today at 06:30:00.000 in that zone. The returned DateTime keeps zoneTZ as
		// its zone. withTime throws if the time is out of range or falls in a daylight-saving gap.
		DateTime dr = new DateTime(zoneTZ).withTime(startHour, startMin, 0, 0);
		return dr;
	}

	public String getBusinessName() {
		return (businessName == null) ? "" : businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getBusinessAddress() {
		return (businessAddress == null) ? "" : businessAddress;
	}

	public void setBusinessAddress(String businessAddress) {
		this.businessAddress = businessAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DriverConfigurationDetail that = (DriverConfigurationDetail) o;

		// Primitive fields are compared directly; the String fields below use a null-safe check
		// where two nulls count as equal.
		if (driverId != that.driverId) return false;
		if (timezoneId != that.timezoneId) return false;
		if (countryCode != that.countryCode) return false;
		if (distanceUnits != that.distanceUnits) return false;
		if (ruleSet != that.ruleSet) return false;
		if (usDotNumber != that.usDotNumber) return false;
		if (ruleCycle != that.ruleCycle) return false;
		if (startHour != that.startHour) return false;
		if (startMin != that.startMin) return false;
		if (demoMode != that.demoMode) return false;
		if (disableHosWarnings != that.disableHosWarnings) return false;
		if (pairedIMEI != that.pairedIMEI) return false;
		if (s3Bucket != null ? !s3Bucket.equals(that.s3Bucket) : that.s3Bucket != null) return false;
		if (carrierName != null ? !carrierName.equals(that.carrierName) : that.carrierName != null)
			return false;
		if (commodity != null ? !commodity.equals(that.commodity) : that.commodity != null)
			return false;
		if (carrierHomeTerminal != null ? !carrierHomeTerminal.equals(that.carrierHomeTerminal) : that.carrierHomeTerminal != null)
			return false;
		if (trailerNumber != null ? !trailerNumber.equals(that.trailerNumber) : that.trailerNumber != null)
			return false;
		if (businessName != null ? !businessName.equals(that.businessName) : that.businessName != null)
			return false;
		// The last String comparison is negated so that matching businessAddress values return
		// true.
		return !(businessAddress != null ? !businessAddress.equals(that.businessAddress) : that.businessAddress != null);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR-ing its high and low halves, the same fold
		// Long.hashCode uses.
		int result = (int) (driverId ^ (driverId >>> 32));
		// Each step multiplies by 31 and adds the next field, drawing on the same fields equals
		// compares, so equal objects always get equal hashes.
		result = 31 * result + timezoneId;
		result = 31 * result + (s3Bucket != null ? s3Bucket.hashCode() : 0);
		result = 31 * result + countryCode;
		result = 31 * result + distanceUnits;
		result = 31 * result + ruleSet;
		result = 31 * result + usDotNumber;
		result = 31 * result + (carrierName != null ? carrierName.hashCode() : 0);
		result = 31 * result + ruleCycle;
		result = 31 * result + startHour;
		result = 31 * result + startMin;
		result = 31 * result + (commodity != null ? commodity.hashCode() : 0);
		result = 31 * result + (demoMode ? 1 : 0);
		result = 31 * result + (carrierHomeTerminal != null ? carrierHomeTerminal.hashCode() : 0);
		result = 31 * result + (disableHosWarnings ? 1 : 0);
		result = 31 * result + (trailerNumber != null ? trailerNumber.hashCode() : 0);
		result = 31 * result + (int) (pairedIMEI ^ (pairedIMEI >>> 32));
		result = 31 * result + (businessName != null ? businessName.hashCode() : 0);
		result = 31 * result + (businessAddress != null ? businessAddress.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Prints the raw fields, so a null String shows as "null" rather than the "" the getters
		// return; s3Bucket, disableHosWarnings, trailerNumber and pairedIMEI are not included.
		return "DriverConfigurationDetail [driverId=" + driverId
				+ ", timezoneId=" + timezoneId + ", countryCode="
				+ countryCode + ", distanceUnits=" + distanceUnits
				+ ", ruleSet=" + ruleSet + ", usDotNumber="
				+ usDotNumber + ", carrierName=" + carrierName + ", ruleCycle="
				+ ruleCycle + ", startHour=" + startHour + ", startMin="
				+ startMin + ", commodity=" + commodity + ", demoMode="
				+ demoMode + ", carrierHomeTerminal=" + carrierHomeTerminal
				+ ", businessName=" + businessName
				+ ", businessAddress=" + businessAddress
				+ "]";
	}

}
