/*
 * Decides whether a driver is on a break or on duty, and how long that has lasted against the
 * matching limit. It compares the most recent off-duty and on-duty statuses from RegulationUtils.
 * Break time runs from the latest off-duty status to the device clock, and on-duty time runs from
 * the list's first status. When neither timer can be set, it reports the break as already at its
 * maximum. A final check marks the result INVALID unless exactly one of the two times is nonzero.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakResult.MandatoryBreakResultType;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.List;

public class SimpleMandatoryBreakTimeCalculator implements MandatoryBreakTimeCalculator {

    @Override
    public MandatoryBreakResult calculateTimes(List<StatusChange> statusList, long maxBreakTime, long maxDutyTime) {

    	// Every elapsed time is measured against this device clock reading, so repeated calls give
    	// growing values.
    	long timeNow = TimeProvider.getInstance().getCurrentDeviceTimeMillis();
        MandatoryBreakResultType mandatoryBreakResultType = MandatoryBreakResult.MandatoryBreakResultType.BREAK_TIME_MAX;
        long breakTime = 0;
        long onDutyTime = 0;
        StatusChange mostRecentOffDutyStatus = null, mostRecentOnDutyStatus = null, checkpoint = null;
        MandatoryBreakResult mandatoryBreakResult;

        if (statusList != null && statusList.size()> 0){
            mostRecentOffDutyStatus = RegulationUtils.getMostRecentOffDuty(statusList);
            mostRecentOnDutyStatus = RegulationUtils.getMostRecentOnDuty(statusList);
        
            // get the first status change
            if (statusList.get(0) != null) {
                // The first status, not the latest on-duty one, is where on-duty time starts in
                // both on-duty branches below; a null first element leaves it null and skips them.
                checkpoint = statusList.get(0);	
            }
        }
        
        if(mostRecentOffDutyStatus != null && mostRecentOnDutyStatus !=null){
            // Ties go to the break branch: off-duty and on-duty statuses at the same millisecond
            // count as being on break.
            if(mostRecentOffDutyStatus.getTimeMillis() >= mostRecentOnDutyStatus.getTimeMillis()){
                onDutyTime = 0;
                breakTime = timeNow - mostRecentOffDutyStatus.getTimeMillis();
                if(breakTime >= maxBreakTime){
                    mandatoryBreakResultType = MandatoryBreakResultType.BREAK_TIME_MAX;
                } else {
                    mandatoryBreakResultType = MandatoryBreakResultType.BREAK_TIME;
                }
            } else {
                // With a null checkpoint both times stay zero, so the check below turns the
                // default BREAK_TIME_MAX into INVALID.
                if(checkpoint != null){
                    breakTime = 0;
                    onDutyTime = timeNow - checkpoint.getTimeMillis();
                    // For example, a maxDutyTime of 8h with the first status 9h before now gives
                    // an onDutyTime of 9h, which is at least 8h, so ON_DUTY_TIME_MAX.
                    if(onDutyTime >= maxDutyTime){
                        mandatoryBreakResultType = MandatoryBreakResultType.ON_DUTY_TIME_MAX;
                    } else {
                        mandatoryBreakResultType = MandatoryBreakResultType.ON_DUTY_TIME;
                    }
                }
            }
        } else if(mostRecentOffDutyStatus != null){
            onDutyTime = 0;
            breakTime = timeNow - mostRecentOffDutyStatus.getTimeMillis();
            if(breakTime >= maxBreakTime){
                mandatoryBreakResultType = MandatoryBreakResultType.BREAK_TIME_MAX;
            } else {
                mandatoryBreakResultType = MandatoryBreakResultType.BREAK_TIME;
            }
        } else if(mostRecentOnDutyStatus != null && checkpoint != null){
            breakTime =0;
            onDutyTime = timeNow - checkpoint.getTimeMillis();
            if(onDutyTime >= maxDutyTime){
                mandatoryBreakResultType = MandatoryBreakResultType.ON_DUTY_TIME_MAX;
            } else {
                mandatoryBreakResultType = MandatoryBreakResultType.ON_DUTY_TIME;
            }
        } else {
            // Reached for a null or empty list, or when no off-duty status exists and either no
            // on-duty status or no checkpoint is found; the break is reported as full.
            mandatoryBreakResultType = MandatoryBreakResultType.BREAK_TIME_MAX;
            breakTime = maxBreakTime;
            onDutyTime = 0;
        }

        // exactly one of break time and on duty time must be set
        if(!((breakTime != 0) ^ (onDutyTime != 0))){
            mandatoryBreakResultType = MandatoryBreakResultType.INVALID;
        }
        // checkpointTime is left at zero here; this constructor also sets hasRule to true.
        mandatoryBreakResult = new MandatoryBreakResult(mandatoryBreakResultType, breakTime, maxBreakTime, onDutyTime, maxDutyTime);


        return mandatoryBreakResult;
    }


}
