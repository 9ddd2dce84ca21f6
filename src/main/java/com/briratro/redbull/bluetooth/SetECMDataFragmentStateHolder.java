/*
 * Holds the set-ECM screen's field text and spinner positions, built either from a HosData
 * snapshot or read back from a Parcel. The HosData constructor turns each value into the text or
 * list index that the fragment displays. Parcel values are read back by position, so the Parcel
 * constructor and writeToParcel must handle the same fields in the same order and with the same
 * types.
 */
package com.briratro.redbull.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import com.briratro.redbull.status.HosData;

public class SetECMDataFragmentStateHolder implements Parcelable {

    private String ecmOdometerValue;
    private String derivedOdometerValue;
    private String latitudeValue;
    private String longitudeValue;
    private int ecmStateSpinnerSelectedIndex;
    private int speedSpinnerSelectedIndex;
    private int ignitionOnSpinnerSelectedIndex;
    private int gpsStateSpinnerSelectedIndex;
    private int vehicleStateSpinnerSelectedIndex;
    private int logFileSpinnerSelectedIndex;
    private boolean showProgressDialogFragment;

    /**
     * Odometer and coordinate values become Float.toString text, so 1234.5f becomes "1234.5". Each
     * spinner index must line up with the order of the matching list in SetECMDataFragment.
     */
    public SetECMDataFragmentStateHolder(HosData hosData) {
        this.ecmOdometerValue = Float.toString(hosData.getEcmOdometer());
        this.derivedOdometerValue = Float.toString(hosData.getDerivedOdometer());
        this.latitudeValue = Float.toString(hosData.getLatitude());
        this.longitudeValue = Float.toString(hosData.getLongitude());
        try {
            // The ECM state is kept as numeric text, which is used directly as a position in the
            // ECM state list; "2", for example, selects the third entry.
            int state = Integer.parseInt(hosData.getEcmState());
            this.ecmStateSpinnerSelectedIndex = state;
        } catch (Exception e) {
            // Any ECM state that isn't a whole number, including null, falls back to 5, the sixth
            // entry in the fragment's ECM list.
            this.ecmStateSpinnerSelectedIndex = 5;
        }
        // Any speed text other than "MOVING", in any letter case, maps to 1, the "STOPPED"
        // position.
        this.speedSpinnerSelectedIndex = (hosData.getSpeed().equalsIgnoreCase("MOVING") ? 0 : 1);
        this.ignitionOnSpinnerSelectedIndex = (hosData.IsIgnitionOn() ? 0 : 1);
        // GPS_BAD maps to 0, and every other GPS state maps to 1, the GPS_GOOD position.
        this.gpsStateSpinnerSelectedIndex = (hosData.getGpsState().equalsIgnoreCase(HosData.GPS_BAD) ? 0 : 1);
        // The vehicle state is used unchanged as a spinner position, so it has to fall within the
        // four entries of the fragment's list.
        this.vehicleStateSpinnerSelectedIndex = hosData.getVehicleState();
        this.logFileSpinnerSelectedIndex = 0;
        this.showProgressDialogFragment = false;
    }

    /**
     * Reads in exactly the order that writeToParcel writes: four strings, then six ints, then one
     * byte.
     */
    public SetECMDataFragmentStateHolder(Parcel in) {
        this.ecmOdometerValue = in.readString();
        this.derivedOdometerValue = in.readString();
        this.latitudeValue = in.readString();
        this.longitudeValue = in.readString();

        this.ecmStateSpinnerSelectedIndex = in.readInt();
        this.speedSpinnerSelectedIndex = in.readInt();
        this.ignitionOnSpinnerSelectedIndex = in.readInt();
        this.gpsStateSpinnerSelectedIndex = in.readInt();
        this.vehicleStateSpinnerSelectedIndex = in.readInt();
        this.logFileSpinnerSelectedIndex = in.readInt();

        // A boolean travels as a byte; any non-zero byte is read back as true.
        this.showProgressDialogFragment = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLongitudeValue() {
        return longitudeValue;
    }

    public void setLongitudeValue(String longitudeValue) {
        this.longitudeValue = longitudeValue;
    }

    public String getEcmOdometerValue() {
        return ecmOdometerValue;
    }

    public void setEcmOdometerValue(String ecmOdometerValue) {
        this.ecmOdometerValue = ecmOdometerValue;
    }

    public String getDerivedOdometerValue() {
        return derivedOdometerValue;
    }

    public void setDerivedOdometerValue(String derivedOdometerValue) {
        this.derivedOdometerValue = derivedOdometerValue;
    }

    public String getLatitudeValue() {
        return latitudeValue;
    }

    public void setLatitudeValue(String latitudeValue) {
        this.latitudeValue = latitudeValue;
    }

    public int getLogFileSpinnerSelectedIndex() {
        return logFileSpinnerSelectedIndex;
    }

    public void setLogFileSpinnerSelectedIndex(int logFileSpinnerSelectedIndex) {
        this.logFileSpinnerSelectedIndex = logFileSpinnerSelectedIndex;
    }

    public int getVehicleStateSpinnerSelectedIndex() {
        return vehicleStateSpinnerSelectedIndex;
    }

    public void setVehicleStateSpinnerSelectedIndex(int vehicleStateSpinnerSelectedIndex) {
        this.vehicleStateSpinnerSelectedIndex = vehicleStateSpinnerSelectedIndex;
    }

    public int getGpsStateSpinnerSelectedIndex() {
        return gpsStateSpinnerSelectedIndex;
    }

    public void setGpsStateSpinnerSelectedIndex(int gpsStateSpinnerSelectedIndex) {
        this.gpsStateSpinnerSelectedIndex = gpsStateSpinnerSelectedIndex;
    }

    public int getIgnitionOnSpinnerSelectedIndex() {
        return ignitionOnSpinnerSelectedIndex;
    }

    public void setIgnitionOnSpinnerSelectedIndex(int ignitionOnSpinnerSelectedIndex) {
        this.ignitionOnSpinnerSelectedIndex = ignitionOnSpinnerSelectedIndex;
    }

    public int getSpeedSpinnerSelectedIndex() {
        return speedSpinnerSelectedIndex;
    }

    public void setSpeedSpinnerSelectedIndex(int speedSpinnerSelectedIndex) {
        this.speedSpinnerSelectedIndex = speedSpinnerSelectedIndex;
    }

    public int getEcmStateSpinnerSelectedIndex() {
        return ecmStateSpinnerSelectedIndex;
    }

    public void setEcmStateSpinnerSelectedIndex(int ecmStateSpinnerSelectedIndex) {
        this.ecmStateSpinnerSelectedIndex = ecmStateSpinnerSelectedIndex;
    }

    public boolean isShowProgressDialogFragment() {
        return showProgressDialogFragment;
    }

    public void setShowProgressDialogFragment(boolean showProgressDialogFragment) {
        this.showProgressDialogFragment = showProgressDialogFragment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.ecmOdometerValue);
        dest.writeString(this.derivedOdometerValue);
        dest.writeString(this.latitudeValue);
        dest.writeString(this.longitudeValue);

        dest.writeInt(this.ecmStateSpinnerSelectedIndex);
        dest.writeInt(this.speedSpinnerSelectedIndex);
        dest.writeInt(this.ignitionOnSpinnerSelectedIndex);
        dest.writeInt(this.gpsStateSpinnerSelectedIndex);
        dest.writeInt(this.vehicleStateSpinnerSelectedIndex);
        dest.writeInt(this.logFileSpinnerSelectedIndex);
        dest.writeByte((byte) (this.showProgressDialogFragment ? 1 : 0));

    }

    /**
     * Parcelable requires this static CREATOR so that Android can rebuild the holder, and arrays
     * of it, from a Parcel.
     */
    public static final Parcelable.Creator<SetECMDataFragmentStateHolder> CREATOR = new Parcelable.Creator<SetECMDataFragmentStateHolder>() {
        public SetECMDataFragmentStateHolder createFromParcel(Parcel in) {
            return new SetECMDataFragmentStateHolder(in);
        }

        public SetECMDataFragmentStateHolder[] newArray(int size) {
            return new SetECMDataFragmentStateHolder[size];
        }
    };

}
