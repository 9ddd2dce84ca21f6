/*
 * Shared helpers for the regulation tests: constants for time units, status codes and rule set
 * ids, a NOW fixed on a whole minute, a login that saves the session driver and configuration and
 * then assigns the driver, and builders for status changes a given number of hours before NOW.
 * Callers freeze the clock in setUp and call logout, then releaseClock, in tearDown. All stored
 * times are relative to NOW, so they agree with the frozen clock.
 */
package com.briratro.redbull.ruleset;

import static org.junit.Assert.assertTrue;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.rest.service.SessionDriverPersistence;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

/**
 * Logs a driver in and stores status changes the way the app does, so a test sees the regulation
 * that ActiveDrivers and RegulationUtils.createRegulation build, reading its statuses from the
 * database through StatusProvider.
 */
public final class RegulationTestSupport {

    /**
     * 3,600,000 ms; DAY is 86,400,000 ms.
     */
    public static final long HOUR = 60L * 60L * 1000L;
    public static final long DAY = 24L * HOUR;
    /**
     * These codes are stored as the StatusChange status byte.
     */
    public static final int OFF = 1, DR = 2, ON = 3, SB = 4;
    /** Rule set ids as the configuration carries them. */
    public static final int FEDERAL = 1, TEXAS = 4, FEDERAL_WITHOUT_MANDATORY = 7, CANADA_SOUTH = 10,
            CANADA_NORTH = 11;

    /** Now, on a whole minute; Joda's clock is held here so that open statuses end exactly now. */
    public static final long NOW = System.currentTimeMillis() / 60000L * 60000L;

    private RegulationTestSupport() {
    }

    public static void freezeClock() {
        // Joda's DateTimeUtils.currentTimeMillis returns NOW until releaseClock;
        // System.currentTimeMillis is unaffected.
        DateTimeUtils.setCurrentMillisFixed(NOW);
    }

    public static void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Login as the app does it: the session driver, its configuration (UTC zone, day start at the
     * time of day of dayStartMillis) and ActiveDrivers.assignDriver. Any driver logged in before
     * is logged out first, so the new one is the only (main) driver.
     */
    public static DriverUser login(int driverId, int ruleSet, int ruleCycle, long dayStartMillis,
                                   String businessName, String businessAddress) {
        // Logging out first clears any driver and session left by an earlier login in the same
        // test, as the tests with two scenarios need.
        logout();
        Driver driver = new Driver();
        driver.setDriverId(driverId);
        driver.setAccountId(1);
        // The token is built from the id, so each driver has its own token.
        driver.setAuthToken("token-" + driverId);
        SessionDriverPersistence.getInstance().saveAuthenticatedDriver(driver, false);

        // Only the UTC hour and minute are kept; for example, NOW at 10:00 UTC with NOW - 13 *
        // HOUR gives a 21:00 day start.
        DateTime dayStart = new DateTime(dayStartMillis, DateTimeZone.UTC);
        DriverConfigurationDetail detail = new DriverConfigurationDetail();
        detail.setDriverId(driverId);
        detail.setRuleSet(ruleSet);
        detail.setRuleCycle(ruleCycle);
        // Timezone id 1 links the detail to the UTC entry added below.
        detail.setTimezoneId(1);
        detail.setStartHour(dayStart.getHourOfDay());
        detail.setStartMin(dayStart.getMinuteOfHour());
        detail.setBusinessName(businessName);
        detail.setBusinessAddress(businessAddress);
        DriverTimezone utc = new DriverTimezone();
        utc.setDriverId(driverId);
        utc.setTimezoneId(1);
        utc.setTimezoneName("UTC");
        ArrayList<DriverTimezone> timezones = new ArrayList<>();
        timezones.add(utc);
        DriverConfiguration configuration = new DriverConfiguration();
        configuration.setConfiguration(detail);
        configuration.setTimezones(timezones);
        ActiveDrivers.getInstance().saveDriverConfiguration(configuration, false, true);

        // If assignment fails, the helper stops the test here.
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
        return ActiveDrivers.getInstance().getDriver();
    }

    public static DriverUser login(int driverId, int ruleSet, int ruleCycle, long dayStartMillis) {
        return login(driverId, ruleSet, ruleCycle, dayStartMillis, null, null);
    }

    public static void logout() {
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
    }

    /** Saves a current ('C') status change with the given code, hoursAgo hours before NOW. */
    public static StatusChange save(int driverId, int statusCode, double hoursAgo) {
        // Builds the row with status and stores it; the returned object is the one that was saved.
        StatusChange statusChange = status(driverId, statusCode, hoursAgo);
        StatusChangeDBService.getInstance().saveStatusChange(statusChange);
        return statusChange;
    }

    /**
     * Builds the row without storing it, for callers that change it before saving or pass it to a
     * calculator.
     */
    public static StatusChange status(int driverId, int statusCode, double hoursAgo) {
        StatusChange statusChange = new StatusChange();
        statusChange.setDriverId(driverId);
        statusChange.setStatusCode((byte) statusCode);
        statusChange.setStatusDateTimeUtc(at(hoursAgo));
        // Each row is current ('C') and user generated, and gets a random GUID so every row is
        // distinct.
        statusChange.setHistoryFlag('C');
        statusChange.setUserGenerated(true);
        statusChange.setGuid(UUID.randomUUID().toString());
        return statusChange;
    }

    public static DateTime at(double hoursAgo) {
        // Fractional hours are allowed: 12.5 gives NOW - 45,000,000 ms, and the cast drops any
        // fraction of a millisecond.
        return new DateTime(NOW - (long) (hoursAgo * HOUR), DateTimeZone.UTC);
    }
}
