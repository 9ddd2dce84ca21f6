/*
 * Maps an inspection record to the ORMLite inspections table and carries Gson @Expose markers for
 * serialization. The driver's full name is a stored column derived from the first and last names,
 * and each name setter and the full constructor refresh it. There are two equality checks. equals
 * and hashCode cover every persisted field except uploaded. equalsForDownloadComparison ignores
 * the key, notes, vehicle, full name and dropped flag, and it treats inspection times within one
 * second as the same.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.util.StringUtils;

@DatabaseTable(tableName = "inspections")
public class Inspection
{
	/**
	 * Largest gap in milliseconds that equalsForDownloadComparison still accepts between two
	 * inspection times.
	 */
	private static long				DATETIME_DIFFERENCE_THRESHOLD_MILLISECONDS	= 1000L;
	public static final String		ID											= "primaryKey";
	public static final String		IMEI										= "boxIMEI";
	public static final String		DRIVER_ID									= "driverId";
	public static final String		INSPECTION_DATE_UTC							= "inspectionDateUtc";
	public static final String		TRAILER										= "trailer";
	public static final String		NOTES										= "notes";
	public static final String		DRIVER_FIRST_NAME							= "driverFirstname";
	public static final String		DRIVER_LAST_NAME							= "driverLastname";
	public static final String		DRIVER_FULL_NAME							= "driverFullname";
	public static final String		IS_DROPPED									= "isDropped";

	@Expose
	@DatabaseField
	private int						accountId;

	@Expose
	@DatabaseField
	private long					boxIMEI;

	@Expose
	@DatabaseField
	private byte					boxType;

	@Expose
	@DatabaseField
	private boolean					defect;

	@Expose
	@DatabaseField
	private String					driverFirstname;

	@DatabaseField
	private String					driverFullname;

	@Expose
	@DatabaseField
	private int						driverId;

	@Expose
	@DatabaseField
	private String					driverLastname;

	@Expose
	@DatabaseField
	private DateTime				inspectionDateUtc;

	@DatabaseField
	private boolean					isDropped;

	@Expose
	@DatabaseField
	private String					notes;

	@Expose
	@DatabaseField(id = true)
	private long					primaryKey;

	@Expose
	@DatabaseField
	private String					trailer;

	@Expose
	@DatabaseField
	private String					truck;

	@Expose
	@DatabaseField
	private Integer					vehicleId;

	@DatabaseField
	private boolean					uploaded;

	/**
	 * ORMLite needs this no-argument constructor to rebuild rows. It leaves driverFullname null
	 * until a name setter runs or the row is loaded.
	 */
	public Inspection()
	{
	}

	/**
	 * primaryKey, accountId, boxType and vehicleId are not set here. Call setRandomPrimaryKey or
	 * setPrimaryKey before saving, because the key is the id column.
	 */
	public Inspection(int driverId, long boxImei, String truck, String trailer, DateTime inspectionDateUtc, boolean defect, String notes, String driverFirstName, String driverLastName)
	{
		this.driverId = driverId;
		this.boxIMEI = boxImei;
		this.truck = truck;
		this.trailer = trailer;
		this.inspectionDateUtc = inspectionDateUtc;
		this.defect = defect;
		this.notes = notes;
		this.driverFirstname = driverFirstName;
		this.driverLastname = driverLastName;
		updateDriverFullName();
	}

	public String getDriverFullname()
	{
		return this.driverFullname;
	}

	/**
	 * Private so that the full name changes only through updateDriverFullName, which keeps it in
	 * line with the two name fields.
	 */
	private void setDriverFullname(String driverFullname)
	{
		this.driverFullname = driverFullname;
	}

	public long getPrimaryKey()
	{
		return this.primaryKey;
	}

	public void setPrimaryKey(long primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public int getAccountId()
	{
		return this.accountId;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public int getDriverId()
	{
		return this.driverId;
	}

	public void setDriverId(int driverId)
	{
		this.driverId = driverId;
	}

	public long getBoxIMEI()
	{
		return this.boxIMEI;
	}

	public void setBoxIMEI(long boxIMEI)
	{
		this.boxIMEI = boxIMEI;
	}

	public String getTruck()
	{
		return this.truck;
	}

	public void setTruck(String truck)
	{
		this.truck = truck;
	}

	public String getTrailer()
	{
		return this.trailer;
	}

	public void setTrailer(String trailer)
	{
		this.trailer = trailer;
	}

	public DateTime getInspectionDateUtc()
	{
		return this.inspectionDateUtc;
	}

	public void setInspectionDateUtc(DateTime inspectionDateUtc)
	{
		this.inspectionDateUtc = inspectionDateUtc;
	}

	public boolean isDefect()
	{
		return this.defect;
	}

	public void setDefect(boolean defect)
	{
		this.defect = defect;
	}

	public String getNotes()
	{
		return this.notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	/**
	 * Returns "" for a null name, but equals and hashCode still compare the raw field, so a null
	 * name and an empty name are not equal.
	 */
	public String getDriverFirstname()
	{
		return this.driverFirstname != null ? this.driverFirstname : "";
	}

	public void setDriverFirstname(String driverFirstname)
	{
		this.driverFirstname = driverFirstname;
		updateDriverFullName();
	}

	public String getDriverLastname()
	{
		return this.driverLastname != null ? this.driverLastname : "";
	}

	public void setDriverLastname(String driverLastname)
	{
		this.driverLastname = driverLastname;
		updateDriverFullName();
	}

	/**
	 * Builds the same text as updateDriverFullName from the current fields without storing it.
	 * First "Ana" with no last name gives "Ana". A blank first name with last name "Lee" gives "
	 * Lee", with a leading space.
	 */
	public String getDriverName()
	{
		StringBuilder fullNameBuilder = new StringBuilder();
		fullNameBuilder.append(StringUtils.hasText(this.driverFirstname) ? this.driverFirstname : "");
		if (StringUtils.hasText(this.driverLastname))
		{
			fullNameBuilder.append(" ");
			fullNameBuilder.append(this.driverLastname);
		}
		return fullNameBuilder.toString();
	}

	public byte getBoxType()
	{
		return this.boxType;
	}

	public void setBoxType(byte boxType)
	{
		this.boxType = boxType;
	}

	public Integer getVehicleId()
	{
		return this.vehicleId;
	}

	public void setVehicleId(Integer vehicleId)
	{
		this.vehicleId = vehicleId;
	}

	public boolean isDropped()
	{
		return this.isDropped;
	}

	public void setDropped(boolean isDropped)
	{
		this.isDropped = isDropped;
	}

	/**
	 * Whitespace-only names count as absent, because hasText needs at least one non-space
	 * character. First "Ana" and last "Lee" store "Ana Lee".
	 */
	public void updateDriverFullName()
	{
		StringBuilder fullNameBuilder = new StringBuilder();
		fullNameBuilder.append(StringUtils.hasText(this.driverFirstname) ? this.driverFirstname : "");
		if (StringUtils.hasText(this.driverLastname))
		{
			fullNameBuilder.append(" ");
			fullNameBuilder.append(this.driverLastname);
		}
		setDriverFullname(fullNameBuilder.toString());
	}

	public void setUploaded(boolean uploaded)
	{
		this.uploaded = uploaded;
	}

	public boolean isUploaded()
	{
		return this.uploaded;
	}

	/**
	 * Uses the same fields as equals, so equal inspections hash alike. uploaded is left out of
	 * both.
	 */
	public int hashCode()
	{
		int result = 1;
		result = 31 * result + this.accountId;
		// Folds the 64-bit IMEI into 32 bits by XOR-ing its high half into its low half, the same
		// way Long.hashCode does.
		result = 31 * result + (int) (this.boxIMEI ^ this.boxIMEI >>> 32);
		result = 31 * result + this.boxType;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. The isDropped
		// line below has its condition inverted but gives the same values.
		result = 31 * result + (this.defect ? 1231 : 1237);
		result = 31 * result + (this.driverFirstname == null ? 0 : this.driverFirstname.hashCode());
		result = 31 * result + (this.driverFullname == null ? 0 : this.driverFullname.hashCode());
		result = 31 * result + this.driverId;
		result = 31 * result + (this.driverLastname == null ? 0 : this.driverLastname.hashCode());
		result = 31 * result + (this.inspectionDateUtc == null ? 0 : this.inspectionDateUtc.hashCode());
		result = 31 * result + (!this.isDropped ? 1237 : 1231);
		result = 31 * result + (this.notes == null ? 0 : this.notes.hashCode());
		result = 31 * result + (int) (this.primaryKey ^ this.primaryKey >>> 32);
		result = 31 * result + (this.trailer == null ? 0 : this.trailer.hashCode());
		result = 31 * result + (this.truck == null ? 0 : this.truck.hashCode());
		result = 31 * result + (this.vehicleId != null ? this.vehicleId.hashCode() : 0);
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Inspection other = (Inspection) obj;

		if (this.accountId != other.accountId) return false;
		if (this.boxIMEI != other.boxIMEI) return false;
		if (this.boxType != other.boxType) return false;
		if (this.defect != other.defect) return false;
		if (this.driverFirstname == null)
		{
			if (other.driverFirstname != null) return false;
		}
		else if (!this.driverFirstname.equals(other.driverFirstname)) return false;
		if (this.driverFullname == null)
		{
			if (other.driverFullname != null) return false;
		}
		else if (!this.driverFullname.equals(other.driverFullname)) return false;
		if (this.driverId != other.driverId) return false;
		if (this.driverLastname == null)
		{
			if (other.driverLastname != null) return false;
		}
		else if (!this.driverLastname.equals(other.driverLastname)) return false;
		if (this.inspectionDateUtc == null)
		{
			if (other.inspectionDateUtc != null) return false;
		}
		else if (!this.inspectionDateUtc.equals(other.inspectionDateUtc)) return false;
		if (this.isDropped != other.isDropped) return false;
		if (this.notes == null)
		{
			if (other.notes != null) return false;
		}
		else if (!this.notes.equals(other.notes)) return false;
		if (this.primaryKey != other.primaryKey) return false;
		if (this.trailer == null)
		{
			if (other.trailer != null) return false;
		}
		else if (!this.trailer.equals(other.trailer)) return false;
		if (this.truck == null)
		{
			if (other.truck != null) return false;
		}
		else if (!this.truck.equals(other.truck)) return false;
		if (this.vehicleId == null)
		{
			if (other.vehicleId != null) return false;
		}
		else if (!this.vehicleId.equals(other.vehicleId)) return false;
		return true;
	}

	/**
	 * Matches an inspection against another copy of the same data. It skips primaryKey, notes,
	 * vehicleId, driverFullname, isDropped and uploaded, so records with different local keys
	 * still match on content.
	 */
	public boolean equalsForDownloadComparison(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Inspection other = (Inspection) obj;

		if (this.accountId != other.accountId) return false;
		if (this.boxIMEI != other.boxIMEI) return false;
		if (this.boxType != other.boxType) return false;
		if (this.defect != other.defect) return false;
		if (this.driverFirstname == null)
		{
			if (other.driverFirstname != null) return false;
		}
		else if (!this.driverFirstname.equals(other.driverFirstname)) return false;
		if (this.driverId != other.driverId) return false;
		if (this.driverLastname == null)
		{
			if (other.driverLastname != null) return false;
		}
		else if (!this.driverLastname.equals(other.driverLastname)) return false;
		if (this.inspectionDateUtc == null)
		{
			if (other.inspectionDateUtc != null) return false;
		}
		else if (!this.inspectionDateUtc.equals(other.inspectionDateUtc))
		{
			// Moving both values to UTC does not change the instant. The comparison below uses
			// only epoch milliseconds.
			DateTime firstDateTime = this.inspectionDateUtc.toDateTime(DateTimeZone.UTC);
			DateTime secondDateTime = other.inspectionDateUtc.toDateTime(DateTimeZone.UTC);
			long differenceInTimes = Math.abs(firstDateTime.getMillis() - secondDateTime.getMillis());
			// A 12:00:00.000 time against 12:00:00.800 gives 800 ms, which is within the limit and
			// passes. A gap of 1500 ms fails. The limit itself counts as a match.
			if (differenceInTimes > DATETIME_DIFFERENCE_THRESHOLD_MILLISECONDS) return false;
		}
		if (this.trailer == null)
		{
			if (other.trailer != null) return false;
		}
		else if (!this.trailer.equals(other.trailer)) return false;
		if (this.truck == null)
		{
			if (other.truck != null) return false;
		}
		else if (!this.truck.equals(other.truck)) return false;

		return true;
	}

	/**
	 * The generator gets a distinct seed on each call, so calls in the same millisecond do not
	 * share a seed. The key is an int, so it may be negative and never fills the upper bits
	 * of the long.
	 */
	public void setRandomPrimaryKey()
	{
		Random random = new Random();
		int primaryKey = random.nextInt();

		this.primaryKey = primaryKey;
	}

	public String toString()
	{
		return "DriverId: " + this.driverId + " Imei: " + this.boxIMEI + " InspectionDateUtc: " + this.inspectionDateUtc.toString() + " Truck: " + this.truck + " Trailer: "
				+ this.trailer + " FirstName: " + this.driverFirstname + " LastName: " + this.driverLastname + " Notes:" + this.notes;
	}
}
