package com.briratro.redbull.ruleset;

import static com.briratro.redbull.ruleset.RegulationTestSupport.CANADA_NORTH;
import static com.briratro.redbull.ruleset.RegulationTestSupport.CANADA_SOUTH;
import static com.briratro.redbull.ruleset.RegulationTestSupport.DAY;
import static com.briratro.redbull.ruleset.RegulationTestSupport.DR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.FEDERAL;
import static com.briratro.redbull.ruleset.RegulationTestSupport.HOUR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.NOW;
import static com.briratro.redbull.ruleset.RegulationTestSupport.OFF;
import static com.briratro.redbull.ruleset.RegulationTestSupport.ON;
import static com.briratro.redbull.ruleset.RegulationTestSupport.SB;
import static com.briratro.redbull.ruleset.RegulationTestSupport.login;
import static com.briratro.redbull.ruleset.RegulationTestSupport.save;
import static com.briratro.redbull.ruleset.RegulationTestSupport.status;
import static com.briratro.redbull.ruleset.RegulationTestSupport.TEXAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scenarios of notes/regulation.md section 4, evaluated by the regulation that ActiveDrivers builds
 * at login, over status changes stored in the database. Each test uses its own driver ids.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverRegulationTest {

    @Before
    public void setUp() {
        RegulationTestSupport.freezeClock();
    }

    @After
    public void tearDown() {
        RegulationTestSupport.logout();
        RegulationTestSupport.releaseClock();
    }

    /** Scenario A (Federal, cycle 8): OFF T-40h, ON T-12h, DR T-11h, still driving. */
    @Test
    public void federalDrivingWindowAndCycle() {
        RegulationTimingsEvent rte = scenarioA(101, false);
        assertEquals(NOW - 12 * HOUR, rte.getWorkshiftCheckpointTime());
        assertEquals(11 * HOUR, rte.getDailyDrivingUsedMillis());
        assertEquals(0, rte.getDailyDrivingRemainingMillis());
        assertEquals(12 * HOUR, rte.getWorkshiftWindowUsedMillis());
        assertEquals(2 * HOUR, rte.getWorkshiftWindowRemainingMillis());
        assertEquals(58 * HOUR, rte.getWeeklyOnDutyRemainingMillis());
        assertEquals(12 * HOUR, rte.getMandatoryRuleDutyMillis());
    }

    /** Scenario B: the same with the driving status marked as extended gives 13 h of driving. */
    @Test
    public void federalDrivingExtension() {
        RegulationTimingsEvent rte = scenarioA(102, true);
        assertTrue(rte.isDrivingTimeExtended());
        assertEquals(13 * HOUR, rte.getDailyDrivingLimitMillis());
        assertEquals(2 * HOUR, rte.getDailyDrivingRemainingMillis());
    }

    /** Mend 1, scenario H: the Canada day-duty checkpoint is the day start, not 0. */
    @Test
    public void canadaDayCheckpointIsDayStart() {
        long dayStart = NOW - 16 * HOUR;
        assertEquals(dayStart, scenarioH(111, CANADA_SOUTH, 1).getDayCheckpointTime());
        assertEquals(dayStart, scenarioH(112, CANADA_NORTH, 2).getDayCheckpointTime());
    }

    /** Mend 3, scenario H: the Canada cycle-duty checkpoint is the cycle window start, not 0. */
    @Test
    public void canadaCycleCheckpointIsWindowStart() {
        long dayStart = NOW - 16 * HOUR;
        // South cycle 1 looks back 7 days, North cycle 2 looks back 14 days (counting today).
        assertEquals(dayStart - 6 * DAY,
                scenarioH(121, CANADA_SOUTH, 1).getWeeklyDutyCheckpointTime());
        assertEquals(dayStart - 13 * DAY,
                scenarioH(122, CANADA_NORTH, 2).getWeeklyDutyCheckpointTime());
    }

    /** Mend 2, scenario I: a 4 h + 4 h sleeper split is left out of the Canada North window. */
    @Test
    public void canadaSplitSleeperLeftOutOfWindow() {
        int id = 131;
        login(id, CANADA_NORTH, 1, NOW - 21 * HOUR);
        save(id, OFF, 30);
        save(id, DR, 20);
        save(id, SB, 16);
        save(id, DR, 12);
        save(id, SB, 6);
        save(id, DR, 2);
        RegulationTimingsEvent rte = evaluate();
        assertEquals(NOW - 12 * HOUR, rte.getWorkshiftCheckpointTime());
        assertEquals(RegulationUtils.RestType.SLEEPER_BERTH_PART, rte.getLastRestType());
        assertEquals(8 * HOUR, rte.getWorkshiftWindowUsedMillis());
        assertEquals(12 * HOUR, rte.getWorkshiftWindowRemainingMillis());
    }

    /** Mend 4, scenario J: sleeper parts of 3 h, 5 h and 3 h pair as 5 h + 3 h under Texas rules. */
    @Test
    public void texasSplitCheckpointPairsLastTwoParts() {
        int id = 141;
        login(id, TEXAS, 7, NOW - 13 * HOUR);
        save(id, OFF, 60);
        save(id, DR, 40);
        save(id, SB, 35);
        save(id, DR, 32);
        save(id, SB, 25);
        save(id, DR, 20);
        save(id, SB, 14);
        save(id, DR, 11);
        assertEquals(NOW - 20 * HOUR, evaluate().getWorkshiftCheckpointTime());
    }

    private RegulationTimingsEvent scenarioA(int id, boolean extended) {
        login(id, FEDERAL, 8, NOW - 13 * HOUR);
        save(id, OFF, 40);
        save(id, ON, 12);
        StatusChange driving = status(id, DR, 11);
        driving.setDrivingTimeExtended(extended);
        StatusChangeDBService.getInstance().saveStatusChange(driving);
        return evaluate();
    }

    /** Scenario H: OFF T-30h, ON T-15h, DR T-14h, day start T-16h. */
    private RegulationTimingsEvent scenarioH(int id, int ruleSet, int ruleCycle) {
        login(id, ruleSet, ruleCycle, NOW - 16 * HOUR);
        save(id, OFF, 30);
        save(id, ON, 15);
        save(id, DR, 14);
        return evaluate();
    }

    private static RegulationTimingsEvent evaluate() {
        return ActiveDrivers.getInstance().getDriverRegulation().evaluateAndReturn();
    }
}
