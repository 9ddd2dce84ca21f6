/*
 * Builds a Canadian split-duty regulation with a driving extension. A RuleSetInitialiser chooses
 * the rule implementations, and a RegulationInitialiser then holds that choice with the title, the
 * limits in milliseconds and two weekly cycle options. The ruleCycle argument is stored unchecked.
 * Each call returns new objects, so repeated calls never share a list or initialiser.
 */
package com.briratro.redbull.ruleset.mappers.canada;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class CanadaNorthMapper {
    public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle){

        // Add ruletype info
        RuleSetInitialiser ruleSetInitialiser = new RuleSetInitialiser();

        // CANADA_SPLIT is paired with the 18 h duty limit inside a 20 h window, set below.
        ruleSetInitialiser.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.CANADA_SPLIT);

        ruleSetInitialiser.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.STANDARD);

        // The EXTENSION driving type is paired with the non-zero 2 h extension (7,200,000 ms) set
        // below. In the Texas mapper the extension is zero.
        ruleSetInitialiser.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);

        ruleSetInitialiser.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);

        ruleSetInitialiser.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);

        // The Canadian eight-hour split reset uses the same 8 h reset time as the US mappers,
        // 28,800,000 ms.
        ruleSetInitialiser.setDailyResetRuleType(RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT_CANADA);

        ruleSetInitialiser.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.CANADA);

        ruleSetInitialiser.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);

        ruleSetInitialiser.setRuleCountry(RuleTypes.RuleCountry.CANADA);



        // Add ruleset info
        RegulationInitialiser regulationInitialiser = new RegulationInitialiser();
        regulationInitialiser.setRuleSetInitialiser(ruleSetInitialiser);
        regulationInitialiser.setTitle("Canada North");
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
        // The int product 1,800,000 fits easily in int before it is widened to long.
        regulationInitialiser.setWarningThreshold(warningThreshold);
        // mandatory break, no
        regulationInitialiser.setMinimumBreakTime(0L);
        regulationInitialiser.setRuleCycle(ruleCycle);

        List<WeeklyParams> weeklyParams = new ArrayList<>();
        // The list keeps two cycle options in insertion order. Cycle 1 passes 129,600,000 ms (36
        // h) and 288,000,000 ms (80 h) with 7 and 1. Cycle 2 passes 259,200,000 ms (72 h) and
        // 432,000,000 ms (120 h) with 14 and 2.
        weeklyParams.add(new WeeklyParams("Cycle 1", 36L * 60L * 60L * 1000L, 80L * 60L * 60L * 1000L, 7, 1));
        weeklyParams.add(new WeeklyParams("Cycle 2", 72L * 60L * 60L * 1000L, 120L * 60L * 60L * 1000L, 14, 2));
        regulationInitialiser.setWeeklyParams(weeklyParams);

        return regulationInitialiser;
    }
}
