/*
 * Parcelable holder for the id of the shipping reference awaiting delete confirmation, which lets
 * ShippingReferenceFragment save it in its instance state and get it back after recreation. The
 * value is written and read as a single int, and -1 means no delete is pending.
 */
package com.briratro.redbull.ui.shipping;

import android.os.Parcel;
import android.os.Parcelable;

public class ShippingReferenceStateHolder implements Parcelable {

    /**
     * -1 marks that no reference has been chosen for deletion.
     */
    private int shippingReferenceToDeleteId = -1;

    public int getShippingReferenceToDeleteId() {
        return shippingReferenceToDeleteId;
    }

    public void setShippingReferenceToDeleteId(int shippingReferenceToDeleteId) {
        this.shippingReferenceToDeleteId = shippingReferenceToDeleteId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads this single int back.
        dest.writeInt(this.shippingReferenceToDeleteId);
    }

    public static final Creator<ShippingReferenceStateHolder> CREATOR = new Creator<ShippingReferenceStateHolder>() {
        public ShippingReferenceStateHolder createFromParcel(Parcel in) {
            return new ShippingReferenceStateHolder(in);
        }

        public ShippingReferenceStateHolder[] newArray(int size) {
            return new ShippingReferenceStateHolder[size];
        }
    };

    public ShippingReferenceStateHolder(){
    }

    public ShippingReferenceStateHolder(Parcel in) {
        this.shippingReferenceToDeleteId = in.readInt();
    }
}
