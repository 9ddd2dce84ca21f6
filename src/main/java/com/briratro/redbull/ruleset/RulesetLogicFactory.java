/*
 * Assembles a RuleSet of regulation logic. It covers eight concerns: driving, daily duty, daily
 * off-duty, mandatory break time, mandatory break checkpoints, daily reset, weekly on-duty and
 * weekly off-duty. For each concern it reads the chosen rule type from a RuleSetInitialiser and
 * asks that concern's factory for the matching implementation, which it stores on the RuleSet
 * through the matching setter. The factories are built once per instance and reused across calls,
 * while each createRuleSet call returns a new RuleSet.
 */
package com.briratro.redbull.ruleset;

import com.briratro.redbull.ruleset.dailyDriving.DrivingTimeCalculatorFactory;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyTimeCalculatorFactory;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetRuleTypeFactory;
import com.briratro.redbull.ruleset.dailyOffDuty.DayOffDutyTimeCalculatorFactory;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakCheckpointFinderFactory;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakTimeCalculatorFactory;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyCalculatorFactory;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOnDutyTimeCalculatorFactory;

public class RulesetLogicFactory implements AbstractRegulationLogicFactory {

    /**
     * One factory per concern, all created in the constructor and never reassigned, so every field
     * is set before createRuleSet can run.
     */
    private DrivingTimeCalculatorFactory drivingTimeCalculatorFactory;
    private DailyDutyTimeCalculatorFactory dailyDutyTimeCalculatorFactory;
    private DayOffDutyTimeCalculatorFactory dayOffDutyTimeCalculatorFactory;
    private MandatoryBreakTimeCalculatorFactory mandatoryBreakTimeCalculatorFactory;
    private MandatoryBreakCheckpointFinderFactory mandatoryBreakCheckpointFinderFactory;
    private DailyResetRuleTypeFactory dailyResetRuleTypeFactory;
    private WeeklyOnDutyTimeCalculatorFactory weeklyDutyTimeCalculatorFactory;
    private WeeklyOffDutyCalculatorFactory weeklyOffDutyCalculatorFactory;

    public RulesetLogicFactory() {
        drivingTimeCalculatorFactory = new DrivingTimeCalculatorFactory();
        dailyDutyTimeCalculatorFactory = new DailyDutyTimeCalculatorFactory();
        dayOffDutyTimeCalculatorFactory = new DayOffDutyTimeCalculatorFactory();
        mandatoryBreakTimeCalculatorFactory = new MandatoryBreakTimeCalculatorFactory();
        mandatoryBreakCheckpointFinderFactory = new MandatoryBreakCheckpointFinderFactory();
        dailyResetRuleTypeFactory = new DailyResetRuleTypeFactory();
        weeklyDutyTimeCalculatorFactory = new WeeklyOnDutyTimeCalculatorFactory();
        weeklyOffDutyCalculatorFactory = new WeeklyOffDutyCalculatorFactory();
    }

    @Override
    public RuleSet createRuleSet(RuleSetInitialiser ruleSetInitialiser) {

        RuleSet ruleSet = new RuleSet();

        ruleSet.setDrivingTimeCalculator(drivingTimeCalculatorFactory.createDrivingTimeCalculator(ruleSetInitialiser.getDrivingRuleType()));
        ruleSet.setWorkshiftDutyTimeCalculator(dailyDutyTimeCalculatorFactory.createDailyDutyTimeCalculator(ruleSetInitialiser.getDailyDutyRuleType()));
        ruleSet.setDayOffDutyTimeCalculator(dayOffDutyTimeCalculatorFactory.createDailyDutyTimeCalculator(ruleSetInitialiser.getDailyOffDutyRuleType()));
        ruleSet.setMandatoryBreakCalculator(mandatoryBreakTimeCalculatorFactory.createMandatoryBreakTimeCalculator(ruleSetInitialiser.getMandatoryBreakRuleType()));
        ruleSet.setMandatoryBreakCheckpointFinder(mandatoryBreakCheckpointFinderFactory.createMandatoryBreakCheckpointFinder(ruleSetInitialiser.getMandatoryBreakCheckpointFinderType()));
        // The object made from the daily reset rule type is stored as the rule set's daily
        // checkpoint finder.
        ruleSet.setDailyCheckpointFinder(dailyResetRuleTypeFactory.createDailyResetRule(ruleSetInitialiser.getDailyResetRuleType()));
        ruleSet.setWeeklyOnDutyTimeCalculator(weeklyDutyTimeCalculatorFactory.createWeeklyDutyTimeCalculator(ruleSetInitialiser.getWeeklyOnDutyRuleType()));
        ruleSet.setWeeklyOffDutyTimeCalculator(weeklyOffDutyCalculatorFactory.createWeeklyOffDutyTimeCalculator(ruleSetInitialiser.getWeeklyOffDutyCalculatorRuleType()));

        return ruleSet;
    }
}
