package com.briratro.redbull.ruleset;

import static com.briratro.redbull.ruleset.RegulationTestSupport.CANADA_NORTH;
import static com.briratro.redbull.ruleset.RegulationTestSupport.CANADA_SOUTH;
import static com.briratro.redbull.ruleset.RegulationTestSupport.DAY;
import static com.briratro.redbull.ruleset.RegulationTestSupport.DR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.FEDERAL;
import static com.briratro.redbull.ruleset.RegulationTestSupport.FEDERAL_WITHOUT_MANDATORY;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyTimeParams;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaCycleOffDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaOilCycleOffDutyTimeCalculator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Duty scenarios, evaluated by the regulation that ActiveDrivers builds at login, over status
 * changes stored in the database. Each test uses its own driver ids.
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

    /** Federal, cycle 8: OFF T-40h, ON T-12h, DR T-11h, still driving. */
    @Test
    public void federalDrivingWindowAndCycle() {
        RegulationTimingsEvent rte = drivingAfterLongBreak(101, false);
        assertEquals(NOW - 12 * HOUR, rte.getWorkshiftCheckpointTime());
        assertEquals(11 * HOUR, rte.getDailyDrivingUsedMillis());
        assertEquals(0, rte.getDailyDrivingRemainingMillis());
        assertEquals(12 * HOUR, rte.getWorkshiftWindowUsedMillis());
        assertEquals(2 * HOUR, rte.getWorkshiftWindowRemainingMillis());
        assertEquals(58 * HOUR, rte.getWeeklyOnDutyRemainingMillis());
        assertEquals(12 * HOUR, rte.getMandatoryRuleDutyMillis());
    }

    /** The same with the driving status marked as extended gives 13 h of driving. */
    @Test
    public void federalDrivingExtension() {
        RegulationTimingsEvent rte = drivingAfterLongBreak(102, true);
        assertTrue(rte.isDrivingTimeExtended());
        assertEquals(13 * HOUR, rte.getDailyDrivingLimitMillis());
        assertEquals(2 * HOUR, rte.getDailyDrivingRemainingMillis());
    }

    /** The Canada day-duty checkpoint is the day start, not 0. */
    @Test
    public void canadaDayCheckpointIsDayStart() {
        long dayStart = NOW - 16 * HOUR;
        assertEquals(dayStart, drivingBeforeDayStart(111, CANADA_SOUTH, 1).getDayCheckpointTime());
        assertEquals(dayStart, drivingBeforeDayStart(112, CANADA_NORTH, 2).getDayCheckpointTime());
    }

    /** The Canada cycle-duty checkpoint is the cycle window start, not 0. */
    @Test
    public void canadaCycleCheckpointIsWindowStart() {
        long dayStart = NOW - 16 * HOUR;
        // South cycle 1 looks back 7 days, North cycle 2 looks back 14 days (counting today).
        assertEquals(dayStart - 6 * DAY,
                drivingBeforeDayStart(121, CANADA_SOUTH, 1).getWeeklyDutyCheckpointTime());
        assertEquals(dayStart - 13 * DAY,
                drivingBeforeDayStart(122, CANADA_NORTH, 2).getWeeklyDutyCheckpointTime());
    }

    /** A 4 h + 4 h sleeper split is left out of the Canada North window. */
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

    /** Sleeper parts of 3 h, 5 h and 3 h pair as 5 h + 3 h under Texas rules. */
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

    /**
     * A first sleeper part dropped for too much driving on both sides does not merge with the
     * next part into a full break: the checkpoint stays at the last full break.
     */
    @Test
    public void canadaSplitDroppedFirstPartGivesNoFalseFullBreak() {
        int id = 151;
        login(id, CANADA_NORTH, 1, NOW - 13 * HOUR);
        save(id, OFF, 40);
        save(id, DR, 30);
        save(id, SB, 22);
        save(id, DR, 20);
        save(id, SB, 12.5);
        save(id, DR, 10.5);
        save(id, ON, 4.5);
        assertEquals(NOW - 30 * HOUR, evaluate().getWorkshiftCheckpointTime());

        id = 152;
        login(id, CANADA_SOUTH, 1, NOW - 13 * HOUR);
        save(id, OFF, 40);
        save(id, DR, 30);
        save(id, SB, 23);
        save(id, DR, 21);
        save(id, SB, 14.5);
        save(id, DR, 12.5);
        save(id, ON, 5);
        assertEquals(NOW - 30 * HOUR, evaluate().getWorkshiftCheckpointTime());
    }

    /**
     * Canada North: when the first part (2 h) is dropped, the second (2 h) takes its place with
     * the driving counted from there, so it still pairs with a later 6 h part.
     */
    @Test
    public void canadaSplitPairsAfterDroppedFirstPart() {
        int id = 153;
        login(id, CANADA_NORTH, 1, NOW - 13 * HOUR);
        save(id, OFF, 38.5);
        save(id, DR, 28.5);
        save(id, SB, 21.5);
        save(id, DR, 19.5);
        save(id, SB, 11);
        save(id, ON, 9);
        save(id, SB, 8);
        save(id, ON, 2);
        assertEquals(NOW - 9 * HOUR, evaluate().getWorkshiftCheckpointTime());
    }

    /** Sleeper parts of 2 h, 3 h and 5 h pair as 3 h + 5 h under Texas rules. */
    @Test
    public void texasSplitPairsSecondAndThirdParts() {
        int id = 161;
        login(id, TEXAS, 7, NOW - 13 * HOUR);
        save(id, OFF, 60);
        save(id, DR, 40);
        save(id, SB, 35);
        save(id, DR, 33);
        save(id, SB, 30);
        save(id, DR, 27);
        save(id, SB, 25);
        save(id, DR, 20);
        assertEquals(NOW - 27 * HOUR, evaluate().getWorkshiftCheckpointTime());
    }

    /**
     * Canada North (8 h): parts of 2 h, 3 h and 5 h pair as 3 h + 5 h. Canada South (10 h): parts
     * of 2 h, 4 h and 6 h pair as 4 h + 6 h.
     */
    @Test
    public void canadaSplitPairsSecondAndThirdParts() {
        int id = 162;
        login(id, CANADA_NORTH, 1, NOW - 13 * HOUR);
        save(id, OFF, 24);
        save(id, DR, 14);
        save(id, SB, 13);
        save(id, DR, 11);
        save(id, SB, 10);
        save(id, DR, 7);
        save(id, SB, 6);
        save(id, ON, 1);
        assertEquals(NOW - 7 * HOUR, evaluate().getWorkshiftCheckpointTime());

        id = 163;
        login(id, CANADA_SOUTH, 1, NOW - 13 * HOUR);
        save(id, OFF, 26);
        save(id, DR, 16);
        save(id, SB, 15);
        save(id, DR, 13);
        save(id, SB, 12);
        save(id, DR, 8);
        save(id, SB, 7);
        save(id, ON, 1);
        assertEquals(NOW - 8 * HOUR, evaluate().getWorkshiftCheckpointTime());
    }

    /** Canada South: a short break running into the day start counts as non-compulsory time. */
    @Test
    public void canadaSouthBreakAtDayStartCountsAsNonCompulsory() {
        int id = 171;
        login(id, CANADA_SOUTH, 1, NOW - 2 * HOUR);
        save(id, OFF, 60);
        save(id, ON, 40);
        save(id, OFF, 27);
        save(id, ON, 25);
        save(id, OFF, 16);
        save(id, ON, 7);
        save(id, OFF, 3);
        save(id, ON, 1.5);
        assertEquals(2 * HOUR, evaluate().getDayOffDutyNonCompulsoryTimeUsed());
    }

    /** Extended driving under National without the 30-minute break gives 13 h. */
    @Test
    public void federalWithoutMandatoryBreakDrivingExtension() {
        RegulationTimingsEvent rte = drivingAfterLongBreak(181, FEDERAL_WITHOUT_MANDATORY, true);
        assertEquals(13 * HOUR, rte.getDailyDrivingLimitMillis());
        assertEquals(2 * HOUR, rte.getDailyDrivingRemainingMillis());
    }

    /**
     * Canada oil: a 30 h break of sleeper then off duty is a 24-hour break, and so is an off-duty
     * break still running after 30 h.
     */
    @Test
    public void canadaOilTwentyFourHourBreakWithSleeperOrStillRunning() {
        long dayStart = NOW - 10 * HOUR;
        assertEquals(40 * HOUR, timeSince24HourBreak(dayStart,
                status(191, ON, 100), status(191, SB, 80), status(191, OFF, 70), status(191, ON, 50)));
        assertEquals(dayStart - NOW, timeSince24HourBreak(dayStart,
                status(192, ON, 100), status(192, OFF, 30)));
    }

    /**
     * Canada North cycle 2: off duty through the whole 14-day look-back is a 24-hour break, still
     * running now.
     */
    @Test
    public void canadaOffDutyThroughTheLookBackIsATwentyFourHourBreak() {
        login(201, CANADA_NORTH, 2, NOW - 2 * HOUR);
        save(201, OFF, 20 * 24);
        RegulationTimingsEvent rte = evaluate();
        assertFalse(rte.needs24HourBreak());
        assertEquals(NOW, rte.getDutyTimeSince24HourBreakCheckpointTime());
    }

    private RegulationTimingsEvent drivingAfterLongBreak(int id, boolean extended) {
        return drivingAfterLongBreak(id, FEDERAL, extended);
    }

    private RegulationTimingsEvent drivingAfterLongBreak(int id, int ruleSet, boolean extended) {
        login(id, ruleSet, 8, NOW - 13 * HOUR);
        save(id, OFF, 40);
        save(id, ON, 12);
        StatusChange driving = status(id, DR, 11);
        driving.setDrivingTimeExtended(extended);
        StatusChangeDBService.getInstance().saveStatusChange(driving);
        return evaluate();
    }

    /** OFF T-30h, ON T-15h, DR T-14h, day start T-16h. */
    private RegulationTimingsEvent drivingBeforeDayStart(int id, int ruleSet, int ruleCycle) {
        login(id, ruleSet, ruleCycle, NOW - 16 * HOUR);
        save(id, OFF, 30);
        save(id, ON, 15);
        save(id, DR, 14);
        return evaluate();
    }

    private static RegulationTimingsEvent evaluate() {
        return ActiveDrivers.getInstance().getDriverRegulation().evaluateAndReturn();
    }

    /** The Canada oil cycle's duty time since a 24-hour break, for the given statuses. */
    private static long timeSince24HourBreak(long dayStart, StatusChange... statuses) {
        ArrayList<StatusChange> list = new ArrayList<>(Arrays.asList(statuses));
        WeeklyOffDutyTimeParams params = new WeeklyOffDutyTimeParams.Builder()
                .statusesFor24DayCheck(list).statusesFor23DayCheck(list).dayStartTime(dayStart).build();
        return ((CanadaCycleOffDutyResult) new CanadaOilCycleOffDutyTimeCalculator()
                .calculateTimes(params)).getTimeSince24HourBreak();
    }
}
