/*
 * Builds the Canadian oilwell regulation. Its limits match the Canada North mapper: 20 h window,
 * 18 h duty, 15 h driving, 2 h extension and 8 h reset, all in milliseconds. It differs in three
 * ways: a waiting-time split duty type, the CANADA_OILWELL weekly off-duty calculator, and no
 * weekly cycle options. The ruleCycle argument is stored as passed, and each call builds new
 * objects.
 */
package com.briratro.redbull.ruleset.mappers.canada;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class CanadaOilwellMapper {
    public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle){
        // Add ruletype info
        RuleSetInitialiser ruleSetInitialiser = new RuleSetInitialiser();

        // This waiting-time variant of the Canadian split duty type is the first difference from
        // the North mapper.
        ruleSetInitialiser.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.CANADA_SPLIT_WAITING_TIME);

        ruleSetInitialiser.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.STANDARD);

        ruleSetInitialiser.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);

        ruleSetInitialiser.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);

        ruleSetInitialiser.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);

        ruleSetInitialiser.setDailyResetRuleType(RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT_CANADA);

        ruleSetInitialiser.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.CANADA);

        // CANADA_OILWELL replaces the STANDARD weekly off-duty calculator that the other mappers
        // select.
        ruleSetInitialiser.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.CANADA_OILWELL);

        ruleSetInitialiser.setRuleCountry(RuleTypes.RuleCountry.CANADA);



        // Add ruleset info
        RegulationInitialiser regulationInitialiser = new RegulationInitialiser();
        regulationInitialiser.setRuleSetInitialiser(ruleSetInitialiser);
        regulationInitialiser.setTitle("Canada Oilwell");
        // 20 hrs
        regulationInitialiser.setDailyDutyWindowLimit(20L * 60L * 60L * 1000L);
        // 18 hrs
        regulationInitialiser.setDailyDutyLimit(18L * 60L * 60L * 1000L);
        // 8 hrs
        regulationInitialiser.setDailyOffDutyCompulsory(8L * 60L * 60L * 1000L);
        // no daily off duty non-compulsory
        regulationInitialiser.setDailyOffDutyNonCompulsory(0L);
        // 15 hrs
        regulationInitialiser.setDrivingLimit(15L * 60L * 60L * 1000L);
        // no mandatory on duty
        regulationInitialiser.setMandatoryOnDutyLimit(0L);
        // no mandatory break
        regulationInitialiser.setMandatoryBreakTime(0L);
        // 2 hr driving extension
        regulationInitialiser.setDrivingExtensionTime(2L * 60L * 60L * 1000L);
        // 8 hrs
        regulationInitialiser.setDailyResetTime(8L * 60L * 60L * 1000L);
        // 30m warning threshold
        final long warningThreshold = 30 * 60 * 1000;
        // The threshold is 30 × 60 × 1000 = 1,800,000 ms, computed as int and widened to long.
        regulationInitialiser.setWarningThreshold(warningThreshold);
        // mandatory break, no
        regulationInitialiser.setMinimumBreakTime(0L);
        regulationInitialiser.setRuleCycle(ruleCycle);

        List<WeeklyParams> weeklyParams = new ArrayList<>();
        // The list stays empty, so the regulation gets a non-null list with no cycle entries.
        regulationInitialiser.setWeeklyParams(weeklyParams);
        return regulationInitialiser;
    }
}
