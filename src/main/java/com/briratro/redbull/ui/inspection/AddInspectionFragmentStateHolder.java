/*
 * Holds the add-inspection screen's UI state (a spinner index, a toggle option id and two display
 * flags) so it can be written into a Parcel and rebuilt later. writeToParcel writes the four
 * fields in a fixed order: two ints, then one byte per flag. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so changing one side without the other
 * would put values into the wrong fields. The getters and setters let the owning screen read and
 * update the state between saves.
 */
package com.briratro.redbull.ui.inspection;

import android.os.Parcel;
import android.os.Parcelable;

public class AddInspectionFragmentStateHolder implements Parcelable {

    private int spinnerSelectedIndex;
    private int toggleButtonSelectedOptionId;
    private boolean showInspectionGuide;
    private boolean showProgressDialogFragment;

    /**
     * Both flags start false and change only through their setters.
     */
    public AddInspectionFragmentStateHolder(final int spinnerSelectedIndex, final int toggleButtonSelectedOptionId) {
        this.spinnerSelectedIndex = spinnerSelectedIndex;
        this.toggleButtonSelectedOptionId = toggleButtonSelectedOptionId;
        this.showInspectionGuide = false;
        this.showProgressDialogFragment = false;
    }

    /**
     * Reads must mirror writeToParcel exactly: spinner index, option id, guide flag, then progress
     * flag.
     */
    public AddInspectionFragmentStateHolder(final Parcel in){
        this.spinnerSelectedIndex = in.readInt();
        this.toggleButtonSelectedOptionId = in.readInt();
        // Each boolean travels as one byte, and any nonzero byte reads back as true, which matches
        // the 1 or 0 written out.
        this.showInspectionGuide = in.readByte() != 0;
        this.showProgressDialogFragment = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(spinnerSelectedIndex);
        dest.writeInt(toggleButtonSelectedOptionId);
        dest.writeByte((byte) (showInspectionGuide ? 1 : 0));
        dest.writeByte((byte) (showProgressDialogFragment ? 1 : 0));
    }

    /**
     * The Parcelable machinery looks up this static CREATOR to rebuild instances; it only
     * delegates to the Parcel constructor.
     */
    public static final Creator<AddInspectionFragmentStateHolder> CREATOR = new Creator<AddInspectionFragmentStateHolder>() {
        @Override
        public AddInspectionFragmentStateHolder createFromParcel(final Parcel in) {
            return new AddInspectionFragmentStateHolder(in);
        }

        @Override
        public AddInspectionFragmentStateHolder[] newArray(final int size) {
            return new AddInspectionFragmentStateHolder[size];
        }
    };

    public int getSpinnerSelectedIndex() {
        return spinnerSelectedIndex;
    }

    public void setSpinnerSelectedIndex(final int spinnerSelectedIndex) {
        this.spinnerSelectedIndex = spinnerSelectedIndex;
    }

    public int getToggleButtonSelectedOptionId() {
        return toggleButtonSelectedOptionId;
    }

    public void setToggleButtonSelectedOptionId(final int toggleButtonSelectedOptionId) {
        this.toggleButtonSelectedOptionId = toggleButtonSelectedOptionId;
    }

    public boolean isShowInspectionGuide() {
        return showInspectionGuide;
    }

    public void setShowInspectionGuide(final boolean showInspectionGuide) {
        this.showInspectionGuide = showInspectionGuide;
    }

    public boolean isShowProgressDialogFragment() {
        return showProgressDialogFragment;
    }

    public void setShowProgressDialogFragment(final boolean showProgressDialogFragment) {
        this.showProgressDialogFragment = showProgressDialogFragment;
    }
}
