/*
 * Computes how much of the workshift window and of the daily duty limit has been used, from the
 * timestamped status lists in DailyDutyTimeParams. calculateTimes first runs
 * calculateWorkshiftTime over the workshift statuses, then getDayDutyTime over the day statuses,
 * and merges both into a new DailyDutyResult with each remaining value clamped at zero. Both walks
 * treat each status as lasting until the next one and run an open final status up to
 * TimeProvider's current device time, so repeated calls give growing results.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

public class DayAndWorkshiftDutyTimeCalculator implements DayDutyTimeCalculator, WorkshiftDutyTimeCalculator {

    @Override
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {
        
        DailyDutyResult result = calculateWorkshiftTime(params);
        
        long dayDutyTimeUsed = getDayDutyTime(params);
        long dayDutyTimeRemaining = params.getDailyDutyTimeLimit() - dayDutyTimeUsed;
        // Overuse reports 0 remaining: a 10 h limit with 11 h used gives 0, not -1 h.
        if (dayDutyTimeRemaining < 0) {
            dayDutyTimeRemaining = 0;
        }
        
        DailyDutyResult result2 = new DailyDutyResult.Builder().workshiftWindowTimeRemaining(result.getWorkshiftWindowTimeRemaining()).workshiftWindowTimeLimit(result.getWorkshiftWindowTimeLimit()).workshiftWindowTimeUsed(result.getWorkshiftWindowTimeUsed()).dailyDutyTimeLimit(params.getDailyDutyTimeLimit()).dailyDutyTimeUsed(dayDutyTimeUsed).dailyDutyTimeRemaining(dayDutyTimeRemaining).build();
        
        return result2;
    }

    public DailyDutyResult calculateWorkshiftTime(DailyDutyTimeParams params) {
        
        StatusChange scCur = null;
        StatusChange scPrev = null;
        
        long workshiftDutyTimeUsed = 0;
        
        // The cast requires the params to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<StatusChange> statusList = (ArrayList<StatusChange>) params.getStatusesForWorkshift();
        
        // Becomes true at the first on-duty or driving status and is never cleared; it only
        // decides whether the open final status counts.
        boolean dayHasBegun = false;
        
        for (int i = 0; i < statusList.size(); i++) {
            scCur = statusList.get(i);
            
            if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                dayHasBegun = true;
            }
            
            if (scPrev != null) {    
                if (RegulationUtils.isOffDutyOrSB(scPrev)) {
                	// Rest counts only after some duty time has been counted, so rest before the
                	// first duty is left out while breaks inside the shift use up the window.
                	// Example: OFF 06:00, ON 08:00, OFF 12:00, ON 13:00 adds nothing for 06–08, 4
                	// h for 08–12, 1 h for 12–13, then 13:00 to now.
                	if(workshiftDutyTimeUsed != 0) {
                		workshiftDutyTimeUsed += scCur.getTimeMillis() - scPrev.getTimeMillis();
                	}
                }
                else {
                	workshiftDutyTimeUsed += scCur.getTimeMillis() - scPrev.getTimeMillis();
                }
            }
            
            // Last in the list and day has begun
            if (i == statusList.size() - 1 && dayHasBegun) {
                // Counts whatever type the last status is, so an ongoing rest after duty keeps
                // using the window. An empty list skips the loop and leaves the full limit
                // remaining.
                workshiftDutyTimeUsed += TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
            }
            
            scPrev = scCur;
        }
        
        long workshiftDutyTimeRemaining = params.getDailyDutyWindowTimeLimit() - workshiftDutyTimeUsed;
        if (workshiftDutyTimeRemaining < 0) {
            workshiftDutyTimeRemaining = 0;
        }
        
        DailyDutyResult result = new DailyDutyResult.Builder().workshiftWindowTimeLimit(params.getDailyDutyWindowTimeLimit()).workshiftWindowTimeRemaining(workshiftDutyTimeRemaining).workshiftWindowTimeUsed(workshiftDutyTimeUsed).build();
        
        return result;
        
    }

    /**
     * Sums only the intervals that start on duty or driving; a last status on duty or driving
     * runs to the current device time.
     */
    public long getDayDutyTime(DailyDutyTimeParams params) {
        
        // Reads the day list, not the workshift list; an empty list yields 0.
        ArrayList<StatusChange> statusListForDay = (ArrayList<StatusChange>) params.getStatusesForDay();
        
        long dayDutyTime = 0;
        
        StatusChange scCur = null;
        StatusChange scPrev = null;
        
        for (int i = 0; i < statusListForDay.size(); i++) {
            scCur = statusListForDay.get(i);
            
            if (scPrev != null && RegulationUtils.isOnDutyOrDriving(scPrev)) {
                dayDutyTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
            }
            
            if (i == statusListForDay.size() - 1 && RegulationUtils.isOnDutyOrDriving(scCur)) {
                dayDutyTime += TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
            }
            
            scPrev = scCur;
        }
        
        return dayDutyTime;
    }

}
