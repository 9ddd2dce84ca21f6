/*
 * Builds the Canadian south regulation. It has a tighter window (16 h), duty (14 h) and driving
 * (13 h) than the north mapper, and it sets both compulsory and non-compulsory daily off-duty
 * time. It adds a total split-break requirement and a 30-minute minimum break. All durations are
 * in milliseconds, ruleCycle is stored unchecked, and each call creates new objects.
 */
package com.briratro.redbull.ruleset.mappers.canada;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class CanadaSouthMapper {
    public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle){
        // Add ruletype info
        RuleSetInitialiser ruleSetInitialiser = new RuleSetInitialiser();

        ruleSetInitialiser.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.CANADA_SPLIT);

        // The SPLIT off-duty type is paired with 8 h compulsory plus 2 h non-compulsory off-duty.
        // This is the only mapper here with a non-zero non-compulsory value.
        ruleSetInitialiser.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.SPLIT);

        // This driving type combines day and workshift limits with the 2 h extension. It is set
        // against a 13 h driving limit (46,800,000 ms).
        ruleSetInitialiser.setDrivingRuleType(RuleTypes.DrivingRuleType.DAY_AND_WORKSHIFT_WITH_EXTENSION);

        ruleSetInitialiser.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);

        ruleSetInitialiser.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);

        // The ten-hour split reset sits beside a total split-break requirement of 10 h (36,000,000
        // ms), set below. dailyResetTime itself stays at 8 h.
        ruleSetInitialiser.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT_CANADA);

        ruleSetInitialiser.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.CANADA);

        ruleSetInitialiser.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);

        ruleSetInitialiser.setRuleCountry(RuleTypes.RuleCountry.CANADA);



        // Add ruleset info
        RegulationInitialiser regulationInitialiser = new RegulationInitialiser();
        regulationInitialiser.setRuleSetInitialiser(ruleSetInitialiser);
        regulationInitialiser.setTitle("Canada South");
        // 16 hrs
        regulationInitialiser.setDailyDutyWindowLimit(16L * 60L * 60L * 1000L);
        // 14 hrs
        regulationInitialiser.setDailyDutyLimit(14L * 60L * 60L * 1000L);
        // 13 hrs
        regulationInitialiser.setDrivingLimit(13L * 60L * 60L * 1000L);
        // 8 hrs
        regulationInitialiser.setDailyOffDutyCompulsory(8L * 60L * 60L * 1000L);
        // 2 hrs
        regulationInitialiser.setDailyOffDutyNonCompulsory(2L * 60L * 60L * 1000L);
        // no mandatory on duty
        regulationInitialiser.setMandatoryOnDutyLimit(0L);
        // no mandatory break
        regulationInitialiser.setMandatoryBreakTime(0L);
        // 2 hr driving extension
        regulationInitialiser.setDrivingExtensionTime(2L * 60L * 60L * 1000L);
        // 10 hrs
        regulationInitialiser.setTotalSplitBreakRequirement(10L * 60L * 60L * 1000L);
        // 8 hrs
        regulationInitialiser.setDailyResetTime(8L * 60L * 60L * 1000L);
        // 30m warning threshold
        final long warningThreshold = 30 * 60 * 1000;
        // 30 × 60 × 1000 = 1,800,000 ms, computed as int and widened to long. The minimum break
        // set next uses the same 30-minute value.
        regulationInitialiser.setWarningThreshold(warningThreshold);
        // 30m minimum break
        regulationInitialiser.setMinimumBreakTime(30L * 60L * 1000L);
        regulationInitialiser.setRuleCycle(ruleCycle);

        List<WeeklyParams> weeklyParams = new ArrayList<>();
        // Cycle 1 passes 70 h (252,000,000 ms) rather than the north mapper's 80 h. Cycle 2's
        // arguments match the north mapper exactly.
        weeklyParams.add(new WeeklyParams("Cycle 1", 36L * 60L * 60L * 1000L, 70L * 60L * 60L * 1000L, 7, 1));
        weeklyParams.add(new WeeklyParams("Cycle 2", 72L * 60L * 60L * 1000L, 120L * 60L * 60L * 1000L, 14, 2));
        regulationInitialiser.setWeeklyParams(weeklyParams);

        return regulationInitialiser;
    }
}
