/*
 * Holds the state of a dashboard detail screen so it can survive being saved and restored through
 * an Android Parcel. For each of seven counters it keeps an int value, the text shown and a
 * display color; only two counters also keep a title. It also keeps visibility flags, a
 * used/remaining toggle, a reset permission with its StatusChange, a selected status code and a
 * remark. writeToParcel and the Parcel constructor must read and write the same fields in the same
 * order, and CREATOR is what Android uses to rebuild an instance from the parcel.
 */
package com.briratro.redbull.ui.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.briratro.redbull.model.StatusChange;

public class DashboardDetailFragmentStateHolder implements Parcelable {

    /**
     * The int values start at 0 and the four texts below start at "00:00", so a fresh holder shows
     * zeros before any setter runs.
     */
    private int dailyDrivingValue = 0;
    private int dailyOnDutyValue = 0;
    private int mandatoryBreakValue = 0;
    private int tenHourValue = 0;
    private int tenHourSecondValue = 0;
    private String dailyDrivingText = "00:00";
    private String dailyOnDutyText = "00:00";
    private String mandatoryBreakText = "00:00";
    private String tenHourText = "00:00";
    /**
     * This counter and the weekly one start with an empty text instead of "00:00".
     */
    private int mandatoryThirtyMinuteBreakValue = 0;
    private String mandatoryThirtyMinuteBreakText = "";
    private int weeklyOnDutyValue = 0;
    private String weeklyOnDutyText = "";
    /**
     * Only the mandatory break starts visible; the thirty-minute break starts hidden until
     * setMandatoryThirtyMinuteVisible(true) is called.
     */
    private boolean mandatoryBreakVisible = true;
    private boolean mandatoryThirtyMinuteVisible = false;
    /**
     * Neither writeToParcel nor the Parcel constructor touches this field, so a restored holder
     * always reads false here until setCoDriverDashboard is called again.
     */
    private boolean coDriverDashboard = false;
    /**
     * Starts true and is flipped by toggleShowUsed; unlike coDriverDashboard it is written to and
     * read back from the parcel.
     */
    private boolean showUsed = true;
    /**
     * The seven colors have no initializer; the int constructor fills every one with the same
     * value, and the Parcel constructor reads them back.
     */
    private int tenHourSecondColor;
    private int tenHourColor;
    private int mandatoryBreakColor;
    private int dailyOnDutyColor;
    private int dailyDrivingColor;
    private int weeklyOnDutyColor;
    private int mandatoryThirtyMinuteBreakColor;
    /**
     * The two titles stay null until set, are parceled with writeString, and come back null if
     * they were null when written.
     */
    private String tenHourTitle;
    private String dailyDrivingTitle;
    private int selectedStatusCode = 0;
    private boolean resetAllowed = false;
    /**
     * Can be null internally; getRemark turns null into an empty string for callers.
     */
    private String remark;
    /**
     * Not written to the parcel, so after a restore this is null until setResetStatus runs again.
     */
    private StatusChange resetStatus;

    /**
     * Gives every color the one passed value, for example a "good" color of 0xFF00FF00 lands in
     * all seven fields, while the rest keep the field defaults above.
     */
    public DashboardDetailFragmentStateHolder(int colorGood) {
        this.tenHourSecondColor = colorGood;
        this.tenHourColor = colorGood;
        this.mandatoryBreakColor = colorGood;
        this.dailyOnDutyColor = colorGood;
        this.dailyDrivingColor = colorGood;
        this.weeklyOnDutyColor = colorGood;
        this.mandatoryThirtyMinuteBreakColor = colorGood;
    }

    /**
     * Reads the 28 entries in exactly the order writeToParcel writes them: seven value ints, six
     * texts, seven colors, two titles, four flag bytes, the status code and the remark. Any read
     * out of step shifts every later field onto the wrong data.
     */
    public DashboardDetailFragmentStateHolder(Parcel in) {
        this.dailyDrivingValue = in.readInt();
        this.dailyOnDutyValue = in.readInt();
        this.mandatoryBreakValue = in.readInt();
        this.tenHourValue = in.readInt();
        this.tenHourSecondValue = in.readInt();
        this.mandatoryThirtyMinuteBreakValue = in.readInt();
        this.weeklyOnDutyValue = in.readInt();
        // Whatever was written replaces the "00:00" and empty-string defaults, including null if a
        // text was set to null before writing.
        this.dailyDrivingText = in.readString();
        this.dailyOnDutyText = in.readString();
        this.mandatoryBreakText = in.readString();
        this.tenHourText = in.readString();
        this.mandatoryThirtyMinuteBreakText = in.readString();
        this.weeklyOnDutyText = in.readString();
        this.dailyDrivingColor = in.readInt();
        this.dailyOnDutyColor = in.readInt();
        this.mandatoryBreakColor = in.readInt();
        this.tenHourColor = in.readInt();
        this.tenHourSecondColor= in.readInt();
        this.mandatoryThirtyMinuteBreakColor= in.readInt();
        this.weeklyOnDutyColor = in.readInt();
        this.tenHourTitle = in.readString();
        this.dailyDrivingTitle = in.readString();
        // A flag is true only when its byte is exactly 1; writeToParcel writes 1 or 0, so any
        // other byte would read as false.
        this.mandatoryBreakVisible = in.readByte() == 1;
        this.mandatoryThirtyMinuteVisible = in.readByte() == 1;
        this.showUsed = in.readByte() == 1;
        this.resetAllowed = in.readByte() == 1;
        this.selectedStatusCode = in.readInt();
        // The remark is read last because it is written last; coDriverDashboard and resetStatus
        // are never read, so they keep their field defaults.
        this.remark = in.readString();
    }

    public boolean isMandatoryThirtyMinuteVisible() {
        return mandatoryThirtyMinuteVisible;
    }

    public void setMandatoryThirtyMinuteVisible(boolean mandatoryThirtyMinuteVisible) {
        this.mandatoryThirtyMinuteVisible = mandatoryThirtyMinuteVisible;
    }

    public int getDailyDrivingValue() {
        return dailyDrivingValue;
    }

    public void setDailyDrivingTitle(String dailyDrivingTitle) {
        this.dailyDrivingTitle = dailyDrivingTitle;
    }

    public String getDailyDrivingTitle() {
        return dailyDrivingTitle;
    }

    public void setDailyDrivingValue(int dailyDrivingValue) {
        this.dailyDrivingValue = dailyDrivingValue;
    }

    public String getDailyDrivingText() {
        return dailyDrivingText;
    }

    public void setDailyDrivingText(String dailyDrivingText) {
        this.dailyDrivingText = dailyDrivingText;
    }

    public int getDailyDrivingColor() {
        return dailyDrivingColor;
    }

    public void setDailyDrivingColor(int dailyDrivingColor) {
        this.dailyDrivingColor = dailyDrivingColor;
    }

    public int getDailyOnDutyValue() {
        return dailyOnDutyValue;
    }

    public void setDailyOnDutyValue(int dailyOnDutyValue) {
        this.dailyOnDutyValue = dailyOnDutyValue;
    }

    public String getDailyOnDutyText() {
        return dailyOnDutyText;
    }

    public void setDailyOnDutyText(String dailyOnDutyText) {
        this.dailyOnDutyText = dailyOnDutyText;
    }

    public int getDailyOnDutyColor() {
        return dailyOnDutyColor;
    }

    public void setDailyOnDutyColor(int dailyOnDutyColor) {
        this.dailyOnDutyColor = dailyOnDutyColor;
    }

    public int getMandatoryBreakValue() {
        return mandatoryBreakValue;
    }

    public void setMandatoryBreakValue(int mandatoryBreakValue) {
        this.mandatoryBreakValue = mandatoryBreakValue;
    }

    public String getMandatoryBreakText() {
        return mandatoryBreakText;
    }

    public void setMandatoryBreakText(String mandatoryBreakText) {
        this.mandatoryBreakText = mandatoryBreakText;
    }

    public int getMandatoryBreakColor() {
        return mandatoryBreakColor;
    }

    public void setMandatoryBreakColor(int mandatoryBreakColor) {
        this.mandatoryBreakColor = mandatoryBreakColor;
    }

    public int getTenHourValue() {
        return tenHourValue;
    }

    public void setTenHourValue(int tenHourValue) {
        this.tenHourValue = tenHourValue;
    }

    public String getTenHourText() {
        return tenHourText;
    }

    public void setTenHourText(String tenHourText) {
        this.tenHourText = tenHourText;
    }

    public int getTenHourColor() {
        return tenHourColor;
    }

    public void setTenHourColor(int tenHourColor) {
        this.tenHourColor = tenHourColor;
    }

    public int getTenHourSecondValue() {
        return tenHourSecondValue;
    }

    public void setTenHourSecondValue(int tenHourSecondValue) {
        this.tenHourSecondValue = tenHourSecondValue;
    }

    public int getTenHourSecondColor() {
        return tenHourSecondColor;
    }

    public void setTenHourSecondColor(int tenHourSecondColor) {
        this.tenHourSecondColor = tenHourSecondColor;
    }

    public String getTenHourTitle() {
        return tenHourTitle;
    }

    public void setTenHourTitle(String tenHourTitle) {
        this.tenHourTitle = tenHourTitle;
    }

    public int getMandatoryThirtyMinuteBreakValue() {
        return mandatoryThirtyMinuteBreakValue;
    }

    public void setMandatoryThirtyMinuteBreakValue(int mandatoryThirtyMinuteBreakValue) {
        this.mandatoryThirtyMinuteBreakValue = mandatoryThirtyMinuteBreakValue;
    }

    public String getMandatoryThirtyMinuteBreakText() {
        return mandatoryThirtyMinuteBreakText;
    }

    public void setMandatoryThirtyMinuteBreakText(String mandatoryThirtyMinuteBreakText) {
        this.mandatoryThirtyMinuteBreakText = mandatoryThirtyMinuteBreakText;
    }

    public int getMandatoryThirtyMinuteBreakColor() {
        return mandatoryThirtyMinuteBreakColor;
    }

    public void setMandatoryThirtyMinuteBreakColor(int mandatoryThirtyMinuteBreakColor) {
        this.mandatoryThirtyMinuteBreakColor = mandatoryThirtyMinuteBreakColor;
    }

    public boolean isMandatoryBreakVisible() {
        return mandatoryBreakVisible;
    }

    public void setMandatoryBreakVisible(boolean mandatoryBreakVisible) {
        this.mandatoryBreakVisible = mandatoryBreakVisible;
    }

    public int getWeeklyOnDutyValue() {
        return weeklyOnDutyValue;
    }

    public void setWeeklyOnDutyValue(int weeklyOnDutyValue) {
        this.weeklyOnDutyValue = weeklyOnDutyValue;
    }

    public String getWeeklyOnDutyText() {
        return weeklyOnDutyText;
    }

    public void setWeeklyOnDutyText(String weeklyOnDutyText) {
        this.weeklyOnDutyText = weeklyOnDutyText;
    }

    public int getWeeklyOnDutyColor() {
        return weeklyOnDutyColor;
    }

    public void setWeeklyOnDutyColor(int weeklyOnDutyColor) {
        this.weeklyOnDutyColor = weeklyOnDutyColor;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getSelectedStatusCode() {
        return selectedStatusCode;
    }

    public void setSelectedStatusCode(int selectedStatusCode) {
        this.selectedStatusCode = selectedStatusCode;
    }

    public boolean isResetAllowed() {
        return resetAllowed;
    }

    public void setResetAllowed(boolean resetAllowed) {
        this.resetAllowed = resetAllowed;
    }

    /**
     * Fields are written in four groups, then the flags, the status code and the remark. Adding a
     * field means adding it at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.dailyDrivingValue);
        dest.writeInt(this.dailyOnDutyValue);
        dest.writeInt(this.mandatoryBreakValue);
        dest.writeInt(this.tenHourValue);
        dest.writeInt(this.tenHourSecondValue);
        dest.writeInt(this.mandatoryThirtyMinuteBreakValue);
        dest.writeInt(this.weeklyOnDutyValue);
        dest.writeString(this.dailyDrivingText);
        dest.writeString(this.dailyOnDutyText);
        dest.writeString(this.mandatoryBreakText);
        dest.writeString(this.tenHourText);
        dest.writeString(this.mandatoryThirtyMinuteBreakText);
        dest.writeString(this.weeklyOnDutyText);
        dest.writeInt(this.dailyDrivingColor);
        dest.writeInt(this.dailyOnDutyColor);
        dest.writeInt(this.mandatoryBreakColor);
        dest.writeInt(this.tenHourColor);
        dest.writeInt(this.tenHourSecondColor);
        dest.writeInt(this.mandatoryThirtyMinuteBreakColor);
        dest.writeInt(this.weeklyOnDutyColor);
        dest.writeString(this.tenHourTitle);
        dest.writeString(this.dailyDrivingTitle);
        // Each boolean is stored as one byte, 1 for true and 0 for false, which is the form the
        // Parcel constructor checks against 1.
        dest.writeByte(this.mandatoryBreakVisible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mandatoryThirtyMinuteVisible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showUsed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.resetAllowed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.selectedStatusCode);
        dest.writeString(this.remark);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<DashboardDetailFragmentStateHolder> CREATOR = new Creator<DashboardDetailFragmentStateHolder>() {
        @Override
        public DashboardDetailFragmentStateHolder createFromParcel(Parcel in) {
            return new DashboardDetailFragmentStateHolder(in);
        }

        // Sizes arrays of this type when Android unparcels a list or array of holders.
        @Override
        public DashboardDetailFragmentStateHolder[] newArray(int size) {
            return new DashboardDetailFragmentStateHolder[size];
        }
    };

    /**
     * Each call inverts the flag, so two calls return it to where it started; setShowUsed sets it
     * outright instead.
     */
    public void toggleShowUsed() {
        showUsed = !showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean showUsed() {
        return showUsed;
    }

    public void setCoDriverDashboard(boolean coDriverDashboard) {
        this.coDriverDashboard = coDriverDashboard;
    }

    public boolean isCoDriverDashboard() {
        return coDriverDashboard;
    }

    /**
     * Never returns null: a null or never-set remark comes back as "", which also happens after a
     * restore where null was written.
     */
    public String getRemark() {
        return remark != null ? remark : "";
    }

    /**
     * May return null, both before any setter runs and after the holder is rebuilt from a parcel.
     */
    public StatusChange getResetStatus() {
        return resetStatus;
    }

    public void setResetStatus(StatusChange resetStatus) {
        this.resetStatus = resetStatus;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
