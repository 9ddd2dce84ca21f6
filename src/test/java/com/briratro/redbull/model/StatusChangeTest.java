/*
 * Checks that generating a status change fills in the business name and address from the logged-in
 * driver's configuration. A driver is logged in under a frozen clock with those two values, one
 * OFF status is stored, and the stored row is read back and passed to generateStatusChange as both
 * receiver and argument.
 */
package com.briratro.redbull.model;

import static com.briratro.redbull.ruleset.RegulationTestSupport.FEDERAL;
import static com.briratro.redbull.ruleset.RegulationTestSupport.HOUR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.NOW;
import static com.briratro.redbull.ruleset.RegulationTestSupport.OFF;
import static org.junit.Assert.assertEquals;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.ruleset.RegulationTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusChangeTest {

    @Before
    public void setUp() {
        // With the clock frozen, the stored status lies exactly 5 h before NOW.
        RegulationTestSupport.freezeClock();
    }

    @After
    public void tearDown() {
        RegulationTestSupport.logout();
        RegulationTestSupport.releaseClock();
    }

    /** A generated status takes the business name and address from the configuration. */
    @Test
    public void generatedStatusCarriesBusinessNameAndAddress() {
        int id = 301;
        // The day start of NOW - 13 h only sets the configured time of day; the last two arguments
        // are the values under test.
        DriverUser driver = RegulationTestSupport.login(id, FEDERAL, 8,
                NOW - 13 * HOUR, "Acme Haulage", "1 Main St, Springfield");
        RegulationTestSupport.save(id, OFF, 5);

        // As StatusGeneratorService does it: the last stored status is set up as the new one.
        StatusChange statusChange = StatusChangeDBService.getInstance().getLastStatusChange(id);
        // The values are checked on the same object that was passed in, so they must have been
        // written into it.
        statusChange.generateStatusChange(statusChange, driver, 3);

        assertEquals("Acme Haulage", statusChange.getBusinessName());
        assertEquals("1 Main St, Springfield", statusChange.getBusinessAddress());
    }
}
