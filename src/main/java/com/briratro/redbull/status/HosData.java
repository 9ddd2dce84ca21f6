/*
 * Holds one snapshot of vehicle telemetry (ignition, motion state, ECM and derived odometers,
 * position, GPS and ECM link states, speed text, vehicle type, creation time) and passes it
 * between Android components as a Parcelable. Fields start at fixed defaults: ignition on, idling,
 * GPS bad, ECM disconnected. Setters change them, except createdOn, which is fixed when the object
 * is built or read from a parcel. The Parcel constructor and writeToParcel must handle fields in
 * the same order. The ECM and vehicle-state labels come from app string resources through a
 * Context.
 */
package com.briratro.redbull.status;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.briratro.redbull.R;

import org.joda.time.DateTime;

public class HosData implements Parcelable{
	
	/**
	 * Vehicle states are ints compared with ==. getVehicleStateString names only 1 to 3, so
	 * VEHICLE_GSPBAD and any other value get the unknown label.
	 */
	public static int VEHICLE_GSPBAD = 0;
	public static int VEHICLE_PARKED = 1;
	public static int VEHICLE_MOVING = 2;
	public static int VEHICLE_IDLING = 3;
	public static final String HOS_SPEED_STATE_MOVING = "MOVING";
	public static final String HOS_SPEED_STATE_STOPPED = "STOPPED";
	
	/**
	 * ECM codes are compared with equals. ECM_NO_DATA counts as connected in IsEcmConnected, but
	 * it matches no branch in getECMStateString, which then returns an empty string.
	 */
	public static String ECM_CONNECTED = "0";
	public static String ECM_DISCONNECTED = "1";
	public static String ECM_ERROR_UNKNOWN = "2";
	public static String ECM_ERROR_J1708_NOT_ENABLED = "3";
	public static String ECM_ERROR_J1708_NO_SUPPORT = "4";
	public static String ECM_NO_DATA = "";
	
	public static String GPS_GOOD = "GOOD";
	public static String GPS_OPEN = "OPEN";
	public static String GPS_BAD = "BAD";
	
	private boolean isIgnitionOn = true;
	private int vehicleState = VEHICLE_IDLING;
	private float ecmOdometer = 0;
	private float latitude = 0;
	private float longitude = 0;
	private String gpsState = GPS_BAD;
	private String ecmState = ECM_DISCONNECTED;
	/**
	 * speed stays null until setSpeed is called. equals and hashCode accept a null speed.
	 */
	private String speed;
	private float derivedOdometer = 0;
	/**
	 * Defaults to the moment of construction and has no setter, so only the Parcel constructor
	 * replaces it.
	 */
	private DateTime createdOn = new DateTime();
	/**
	 * vehicleType is neither written to the parcel nor used in equals or hashCode, so it comes
	 * back null after parceling.
	 */
	private String vehicleType;

	public HosData() {
		
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; a mismatch would shift every later field.
	 * The ignition byte 1 means on, and createdOn comes back through Java serialization.
	 */
	public HosData(Parcel p) {
		this.isIgnitionOn = p.readByte() == 1;
		this.vehicleState = p.readInt();
		this.ecmOdometer = p.readFloat();
		this.latitude = p.readFloat();
		this.longitude = p.readFloat();
		this.gpsState = p.readString();
		this.ecmState = p.readString();
		this.speed = p.readString();
		this.derivedOdometer = p.readFloat();
		this.createdOn = (DateTime)p.readSerializable();
	}
	
	public boolean IsIgnitionOn() {
		return isIgnitionOn;
	}
	
	public void setIsIgnitionOn(boolean ignition) {
		this.isIgnitionOn = ignition;
	}
	
	public int getVehicleState() {
		return vehicleState;
	}

	public void setVehicleState(int vehicleState) {
		this.vehicleState = vehicleState;
	}

	public float getEcmOdometer() {
		return ecmOdometer;
	}

	/**
	 * Takes a boxed Float, so passing null throws NullPointerException on unboxing.
	 */
	public void setEcmOdometer(Float mileage) {
		this.ecmOdometer = mileage;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getGpsState() {
		return gpsState;
	}

	public void setGpsState(String gpsState) {
		this.gpsState = gpsState;
	}

	public String getEcmState() {
		return ecmState;
	}

	public void setEcmState(String ecmState) {
		this.ecmState = ecmState;
	}
	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}
	
	/**
	 * Returns whether the GPS state is "GOOD".
	 */
	public boolean IsGPSGood() {
		// gpsState must be non-null here, or the equals call throws.
		return gpsState.equals(GPS_GOOD);
	}
	
	public boolean IsEcmConnected() {
		// Only ECM_CONNECTED and ECM_NO_DATA give true. Disconnected and the three error codes
		// give false. Like IsGPSGood, this needs a non-null state.
		return ecmState.equals(ECM_CONNECTED) || ecmState.equals(ECM_NO_DATA);
	}
	
	public float getDerivedOdometer() {
		return derivedOdometer;
	}

	public void setDerivedOdometer(float odometer) {
		this.derivedOdometer = odometer;
	}

	public DateTime getCreatedOn() {
		return createdOn;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	
	public void setVehicleType(String type) {
		this.vehicleType = type;
	}
	
	public String getECMStateString(Context context) {
		
		// Without a Context no string resource can be loaded, so both label methods return an
		// empty string.
		if (context == null) {
			return "";
		}
		
		if (ecmState.equals(ECM_CONNECTED)) {
			return context.getString(R.string.hos_data_ecm_connected);
			
		} else if(ecmState.equals(ECM_DISCONNECTED)) {
			return context.getString(R.string.hos_data_ecm_disconnected);
			
		} else if(ecmState.equals(ECM_ERROR_UNKNOWN)) {
			return context.getString(R.string.hos_data_ecm_error_unknown);
			
		} else if(ecmState.equals(ECM_ERROR_J1708_NOT_ENABLED)) {
			return context.getString(R.string.hos_data_ecm_error__j1708_not_enabled);
			
		} else if(ecmState.equals(ECM_ERROR_J1708_NO_SUPPORT)) {
			return context.getString(R.string.hos_data_ecm_error__j1708_not_supported);
		}
		
		return "";
	}
	
	public String getVehicleStateString(Context context) {
		if (context == null) {
			return "";
		}
		
		// For example, vehicleState 2 gives the moving label, while 0 falls through to unknown.
		if (vehicleState == VEHICLE_IDLING) {
			return context.getString(R.string.hos_data_vehicle_idled);
		} else if(vehicleState == VEHICLE_MOVING) {
			return context.getString(R.string.hos_data_vehicle_moving);
		} else if (vehicleState == VEHICLE_PARKED) {
			return context.getString(R.string.hos_data_vehicle_parked);
		} else {
			return context.getString(R.string.hos_data_vehicle_unknown);
		}
	}
	
	@Override
	public String toString() {
		
		// Leaves out gpsState, createdOn and vehicleType. vehicleState prints as its int through
		// %s, and each %f prints six decimals, so a latitude of 0 shows as 0.000000.
		return String.format("IsIgnitionOn: %s, ECM State: %s, VehicleState: %s, Speed: %s, ECMOdometer: %f, DerivedOdometer: %f, Latitude: %f, Longitude: %f",
				(isIgnitionOn ? "on" : "off"),
				ecmState, 
				vehicleState, 
				speed, 
				ecmOdometer,
				derivedOdometer,
				latitude,
				longitude);
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must mirror the reads in the Parcel constructor.
		dest.writeByte((byte) (isIgnitionOn ? 1 : 0));
		dest.writeInt(vehicleState);
		dest.writeFloat(ecmOdometer);
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeString(gpsState);
		dest.writeString(ecmState);
		dest.writeString(speed);
		dest.writeFloat(derivedOdometer);
		dest.writeSerializable(createdOn);
	}
	
	/**
	 * Android looks up this static CREATOR to rebuild HosData from a parcel and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<HosData> CREATOR = new Parcelable.Creator<HosData>()
	{

		@Override
		public HosData createFromParcel(Parcel source) {
			return new HosData(source);
		}

		@Override
		public HosData[] newArray(int size) {
			return new HosData[size];
		}
		
	};
	
	@Override
	public int hashCode() {
		// Mixes the same ten fields that equals compares, so equal objects hash alike. Floats go
		// through floatToIntBits as in equals, and 1231 and 1237 are the values Boolean.hashCode
		// uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((createdOn == null) ? 0 : createdOn.hashCode());
		result = prime * result + Float.floatToIntBits(derivedOdometer);
		result = prime * result + Float.floatToIntBits(ecmOdometer);
		result = prime * result
				+ ((ecmState == null) ? 0 : ecmState.hashCode());
		result = prime * result
				+ ((gpsState == null) ? 0 : gpsState.hashCode());
		result = prime * result + (isIgnitionOn ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(latitude);
		result = prime * result + Float.floatToIntBits(longitude);
		result = prime * result + ((speed != null) ? speed.hashCode() : 0);
		result = prime * result + vehicleState;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		// Compares in this order: createdOn, derived odometer, ECM odometer, ecmState, gpsState,
		// ignition, latitude, longitude, speed, vehicleState. The first difference decides the
		// result. Floats are compared by bits, so NaN equals NaN while 0.0f and -0.0f differ.
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			HosData other = (HosData) obj;
			if (createdOn == null) {
				if (other.createdOn != null) {
					return false;
				}
			} else if (!createdOn.equals(other.createdOn)) {
				return false;
			}
			
			if (Float.floatToIntBits(derivedOdometer) != Float
					.floatToIntBits(other.derivedOdometer)) {
				result = false;
			} else if (Float.floatToIntBits(ecmOdometer) != Float
					.floatToIntBits(other.ecmOdometer)) {
				result = false;
			} else {
				if (ecmState == null) {
					if (other.ecmState != null) {
						return false;
					}
				} else if (!ecmState.equals(other.ecmState)) {
					return false;
				}		
				if (gpsState == null) {
					if (other.gpsState != null) {
						return false;
					}
				} else if (!gpsState.equals(other.gpsState)) {
					return false;
				}			
				if (isIgnitionOn != other.isIgnitionOn) {
					result = false;
				} else if (Float.floatToIntBits(latitude) != Float
						.floatToIntBits(other.latitude)) {
					result = false;
				} else if (Float.floatToIntBits(longitude) != Float
						.floatToIntBits(other.longitude)) {
					result = false;
				} else {			
					if (speed == null) {
						if (other.speed != null) {
							return false;
						}
					} else if (!speed.equals(other.speed)) {
						return false;
					}			
					if (vehicleState != other.vehicleState) {
						result = false;
					}
				}
			}			
		}
		return result;
	}
}
