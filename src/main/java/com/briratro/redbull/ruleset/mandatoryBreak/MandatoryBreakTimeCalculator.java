/*
 * Turns a status history, plus the maximum break and on-duty times, into a MandatoryBreakResult.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

public interface MandatoryBreakTimeCalculator {
    public MandatoryBreakResult calculateTimes(List<StatusChange> statusList, long mandatoryBreakMaxBreakTime, long mandatoryBreakMaxOnDutyTime);    
}
