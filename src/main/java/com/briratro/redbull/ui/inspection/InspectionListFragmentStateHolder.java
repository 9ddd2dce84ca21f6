/*
 * Carries the inspection list's search state (whether search is active and the query text), plus a
 * vehicle id and an IMEI, through a Parcel. writeToParcel writes a string, a byte flag, an int and
 * a long, in that order. The Parcel constructor reads them back in the same order. Accessors exist
 * only for the two search fields.
 */
package com.briratro.redbull.ui.inspection;

import android.os.Parcel;
import android.os.Parcelable;

public class InspectionListFragmentStateHolder implements Parcelable {

    private boolean searchOn;
    private String searchString;
    private Integer vehicleId;
    private long imei;
    
    public InspectionListFragmentStateHolder(final boolean searchOn, String searchString, Integer vehicleId, long imei) {
        this.searchOn = searchOn;
        this.searchString = searchString;
        this.vehicleId = vehicleId;
        this.imei = imei;
    }

    /**
     * The read order here must match the write order in writeToParcel, which differs from the
     * constructor's parameter order.
     */
    public InspectionListFragmentStateHolder(final Parcel in) {
        this.searchString = in.readString();
        this.searchOn = in.readByte() != 0;
        // readInt returns a primitive int, which is autoboxed into the Integer field.
        this.vehicleId = in.readInt();
        this.imei = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeString accepts null, and readString returns it as null.
        dest.writeString(searchString);
        dest.writeByte((byte) (searchOn ? 1 : 0));
        // writeInt unboxes vehicleId, so it must be non-null when the holder is saved; the list
        // fragment builds the holder with 0.
        dest.writeInt(vehicleId);
        dest.writeLong(imei);
    }

    public static final Creator<InspectionListFragmentStateHolder> CREATOR = new Creator<InspectionListFragmentStateHolder>() {
        @Override
        public InspectionListFragmentStateHolder createFromParcel(final Parcel in) {
            return new InspectionListFragmentStateHolder(in);
        }

        @Override
        public InspectionListFragmentStateHolder[] newArray(final int size) {
            return new InspectionListFragmentStateHolder[size];
        }
    };

    public boolean isSearchOn() {
        return searchOn;
    }

    public void setSearchOn(final boolean searchOn) {
        this.searchOn = searchOn;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(final String searchString) {
        this.searchString = searchString;
    }

}
