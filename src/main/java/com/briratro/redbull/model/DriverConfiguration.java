/*
 * Wraps a driver's configuration detail and timezone list as one Gson object with two exposed
 * fields. The wrapper has no id of its own, so setDriverId stamps the owner into each part after
 * parsing. equals and hashCode are null-aware over both fields and rely on the parts' own
 * equality.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A driver's configuration as GET /v1/configuration returns it: the configuration row plus the
 * driver's timezones. Not a table itself; DatabaseHelper stores the two parts separately.
 */
public class DriverConfiguration {

    @Expose
    private DriverConfigurationDetail configuration;

    @Expose
    private ArrayList<DriverTimezone> timezones;

    public DriverConfiguration() {
    }

    public DriverConfigurationDetail getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DriverConfigurationDetail configuration) {
        this.configuration = configuration;
    }

    public ArrayList<DriverTimezone> getTimezones() {
        return timezones;
    }

    public void setTimezones(ArrayList<DriverTimezone> timezones) {
        this.timezones = timezones;
    }

    /**
     * Tags the configuration and every timezone with the driver's id, so they are stored and read
     * back under that driver.
     */
    public void setDriverId(int driverId) {
        // Either part may be missing from a response; a null part is skipped and does not throw.
        if (configuration != null) {
            configuration.setDriverId(driverId);
        }
        if (timezones != null) {
            for (DriverTimezone timezone : timezones) {
                timezone.setDriverId(driverId);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DriverConfiguration that = (DriverConfiguration) o;
        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null)
            return false;
        // ArrayList equality depends on order, so the same timezones in a different order make two
        // configurations unequal.
        return timezones != null ? timezones.equals(that.timezones) : that.timezones == null;
    }

    @Override
    public int hashCode() {
        int result = configuration != null ? configuration.hashCode() : 0;
        result = 31 * result + (timezones != null ? timezones.hashCode() : 0);
        return result;
    }
}
