/*
 * Maps one shipping reference row for ORMLite. It has no @Expose fields, so it is not set up as a
 * Gson body. Nothing here derives one date form from the other, so callers must set the text and
 * DateTime forms together through the setters.
 */
package com.briratro.redbull.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * A shipping document reference the driver entered for a period. The dates are kept twice: as
 * ISO-8601 UTC text for display and as DateTime columns for the range query of the day.
 */
@DatabaseTable(tableName = "shipping_references")
public class ShippingReference {

    /**
     * Generated on insert and read back through getid.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String referenceName;

    /**
     * Has a setter but no getter, yet it is still stored as a column that identifies the owning
     * driver.
     */
    @DatabaseField
    private int driverId;

    @DatabaseField
    private String startDate;

    @DatabaseField
    private String endDate;

    /**
     * The DateTime copies can be set but not read through this class. Keeping them in step with
     * startDate and endDate is left to whoever fills the object.
     */
    @DatabaseField
    private DateTime startDateDate;

    @DatabaseField
    private DateTime endDateDate;

    public ShippingReference() {
    }

    public int getid() {
        return id;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStartDateDate(DateTime startDateDate) {
        this.startDateDate = startDateDate;
    }

    public void setEndDateDate(DateTime endDateDate) {
        this.endDateDate = endDateDate;
    }
}
