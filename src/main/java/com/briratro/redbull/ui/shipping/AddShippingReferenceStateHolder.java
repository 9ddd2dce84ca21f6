/*
 * Carries the start and end dates of the add shipping reference screen through an Android Parcel,
 * so they survive the activity being recreated. The screen sets and reads the dates through the
 * accessors. Android writes the holder with writeToParcel and rebuilds it through CREATOR, which
 * calls the Parcel constructor.
 */
package com.briratro.redbull.ui.shipping;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

/**
 * Keeps the start and end dates picked on the add shipping reference screen across recreation.
 * The dates travel as Serializable DateTimes, so their zones are kept.
 */
public class AddShippingReferenceStateHolder implements Parcelable {

    private DateTime startDate;
    private DateTime endDate;

    public AddShippingReferenceStateHolder() {
    }

    /**
     * A date left null by the no-argument constructor is written as null and read back as null, so
     * either field may be null after a round trip.
     */
    public AddShippingReferenceStateHolder(Parcel in) {
        // Read in the order writeToParcel writes.
        this.startDate = (DateTime) in.readSerializable();
        this.endDate = (DateTime) in.readSerializable();
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
    }

    /**
     * Android finds this public static field by name when it rebuilds the holder. newArray returns
     * an array of nulls for the framework to fill.
     */
    public static final Creator<AddShippingReferenceStateHolder> CREATOR = new Creator<AddShippingReferenceStateHolder>() {
        public AddShippingReferenceStateHolder createFromParcel(Parcel in) {
            return new AddShippingReferenceStateHolder(in);
        }

        public AddShippingReferenceStateHolder[] newArray(int size) {
            return new AddShippingReferenceStateHolder[size];
        }
    };
}
