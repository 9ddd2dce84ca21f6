/*
 * Measures workshift window use from the workshift status list. Duty and driving intervals always
 * count and intervals starting in off-duty waiting time never do. A sleeper-berth interval counts
 * only while it stays below DAILY_SLEEPER_BERTH_BIG_BREAK, and other off-duty intervals count only
 * once some time has been counted. The final status runs to the current device time under the same
 * rules, but only after an on-duty or driving status has appeared. Remaining time is the limit
 * minus usage, clamped at zero.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

public class WaitingTimeWorkshiftDutyTimeCalculator implements
		WaitingTimeCalculator {

	/**
	 * Threshold in milliseconds, compared with each sleeper-berth interval; it is protected and
	 * non-final, so a subclass can replace it.
	 */
	protected long DAILY_SLEEPER_BERTH_BIG_BREAK = 28800000;

	@Override
	public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {
		StatusChange scCur = null;
        StatusChange scPrev = null;
        
        long dailyLimitMillis = params.getDailyDutyWindowTimeLimit();
        
        long tempDutyTime = 0;
        
        ArrayList<StatusChange> statusList = (ArrayList<StatusChange>) params.getStatusesForWorkshift();
        
        boolean dayHasBegun = false;
        
        for (int i = 0; i < statusList.size(); i++) {
            scCur = statusList.get(i);
            long timeDiff;
            
            // Check to see if the day has begun
            if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                dayHasBegun = true;
            }
            
            if (scPrev != null) {
                timeDiff = scCur.getTimeMillis() - scPrev.getTimeMillis();
                if (RegulationUtils.isOffDutyOrSB(scPrev)) {
                	// Off duty waiting time is never counted
                	if (!RegulationUtils.isOffDutyWaitingTime(scPrev)) {
                		// Plain off-duty time counts only after something has been counted, so
                		// rest before the first duty is left out.
                		if (tempDutyTime != 0 && !RegulationUtils.isSleeperBerth(scPrev)) {
                			tempDutyTime += timeDiff;
                		}
                		else if (RegulationUtils.isSleeperBerth(scPrev) && timeDiff < DAILY_SLEEPER_BERTH_BIG_BREAK) {
                			tempDutyTime += timeDiff;
                		}
                	}
                } else if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
                	tempDutyTime += timeDiff;
                }
                
            }
            
            // Last in the list (and day has begun)
            if (i == statusList.size() - 1 && dayHasBegun) {
                timeDiff = TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
                if (RegulationUtils.isSleeperBerth(scCur)) {
                	if (timeDiff < DAILY_SLEEPER_BERTH_BIG_BREAK) {
            			tempDutyTime += timeDiff;
            		}
                } else if (!RegulationUtils.isOffDutyWaitingTime(scCur)) {
                    tempDutyTime += timeDiff;
                }
            }
            
            scPrev = scCur;
        }
        
        long workshiftWindowTimeUsed = tempDutyTime;
        
        long workshiftWindowTimeRemaining = dailyLimitMillis - workshiftWindowTimeUsed;
        if (workshiftWindowTimeRemaining < 0) {
            workshiftWindowTimeRemaining = 0;
        }
        
        DailyDutyResult result = new DailyDutyResult.Builder().workshiftWindowTimeLimit(dailyLimitMillis).workshiftWindowTimeRemaining(workshiftWindowTimeRemaining).workshiftWindowTimeUsed(workshiftWindowTimeUsed).build();
        
        return result;
	}

}
