/*
 * Holds the outcome of a mandatory break calculation: which timer applies, the elapsed break or
 * on-duty time in milliseconds, and the limits each is measured against. The five-argument
 * constructor sets hasRule to true, while the no-argument one leaves every number at zero, hasRule
 * false and the type null. Only the checkpoint time can be changed after construction.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

public class MandatoryBreakResult {

    private long breakTime = 0;
    private long onDutyTime = 0;
    private long onDutyTimeLimit = 0;
    private long breakTimeRequirement = 0;
    private long checkpointTime = 0;
    private boolean hasRule = false;
    private MandatoryBreakResultType resultType;
    
    public MandatoryBreakResult() {
        
    }

    
    public MandatoryBreakResult(MandatoryBreakResultType resultType, long breakTime, long breakTimeRequirement, long onDutyTime, long onDutyTimeLimit) {
        this.resultType = resultType;
        this.breakTime = breakTime;
        this.onDutyTime = onDutyTime;
        this.onDutyTimeLimit = onDutyTimeLimit;
        this.breakTimeRequirement = breakTimeRequirement;
        this.hasRule = true;
    }


    public MandatoryBreakResultType getResultType() {
        return resultType;
    }


    public long getOnDutyTime() {
        return onDutyTime;
    }


    public long getBreakTime() {
        return breakTime;
    }


    public boolean isHasRule() {
        return hasRule;
    }


    public long getOnDutyTimeLimit() {
        return onDutyTimeLimit;
    }


    public long getBreakTimeRequirement() {
        return breakTimeRequirement;
    }



    public long getCheckpointTime() {
        return checkpointTime;
    }



    public void setCheckpointTime(long checkpointTime) {
        this.checkpointTime = checkpointTime;
    }



    /**
     * The plain types mean the limit is not yet reached, and the _MAX types that it has been
     * reached or passed; SimpleMandatoryBreakTimeCalculator sets INVALID when the break and
     * on-duty times are both zero or both nonzero.
     */
    public static enum MandatoryBreakResultType {
        ON_DUTY_TIME, ON_DUTY_TIME_MAX,

        BREAK_TIME, BREAK_TIME_MAX,
        
        INVALID,

    }
}
