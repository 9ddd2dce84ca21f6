/*
 * Computes daily figures for the Canadian split rules: the work-shift window used, and on-duty
 * plus driving time in the day and in the work shift, each with its remainder against a limit.
 * calculateTimes runs the window pass and the two duty sums over the params' day and work-shift
 * status lists, then merges them into one result with the day's first status time as the daily
 * checkpoint. Each pass walks time-ordered status changes, charging each interval to the status
 * that opened it, and may extend the last status up to the current device time.
 */
package com.briratro.redbull.ruleset.dailyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyResult;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyTimeParams;
import com.briratro.redbull.ruleset.dailyDuty.DayDutyTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.WorkshiftDutyTimeCalculator;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

public class CanadaEightHourSplitWorkshiftTimeCalculator implements DayDutyTimeCalculator,WorkshiftDutyTimeCalculator{

    @Override
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {
        // The window pass supplies only the window fields and carries the checkpoint; every other
        // field is rebuilt below.
        DailyDutyResult result=calculateWorkshiftTime(params);
        long dayDutyTimeUsed=getDayDutyTime(params);
        // Remainders clamp at zero, so going past the limit shows 0 remaining rather than a
        // negative value.
        long dayDutyTimeRemaining= params.getDailyDutyTimeLimit() -dayDutyTimeUsed;
        if(dayDutyTimeRemaining<0)
            dayDutyTimeRemaining=0;
        // The daily checkpoint is the time of the first status in the day list; with an empty list
        // none is set here.
        if(params.getStatusesForDay().size() > 0 && params.getStatusesForDay().get(0)!=null){
            result.setDailyCheckpoint(params.getStatusesForDay().get(0).getTimeMillis());
        }
        long workshiftDutyTimeUsed=getWorkshiftDutyTime(params);
        // Work-shift duty is measured against the same daily duty limit as the day total.
        long workshiftDutyTimeRemaining= params.getDailyDutyTimeLimit() -workshiftDutyTimeUsed;
        if(workshiftDutyTimeRemaining<0)
            workshiftDutyTimeRemaining=0;
        return new DailyDutyResult.Builder()
                .workshiftWindowTimeLimit(result.getWorkshiftWindowTimeLimit())
                .workshiftWindowTimeRemaining(result.getWorkshiftWindowTimeRemaining())
                .workshiftWindowTimeUsed(result.getWorkshiftWindowTimeUsed())
                .workshiftDutyTimeLimit(params.getDailyDutyTimeLimit())
                .workshiftDutyTimeUsed(workshiftDutyTimeUsed)
                .workshiftDutyTimeRemaining(workshiftDutyTimeRemaining)
                .dailyDutyTimeLimit(params.getDailyDutyTimeLimit())
                .dailyDutyTimeUsed(dayDutyTimeUsed)
                .dailyDutyTimeRemaining(dayDutyTimeRemaining)
                .dailyCheckpoint(result.getDailyCheckpoint()).build();
    }

    public DailyDutyResult calculateWorkshiftTime(DailyDutyTimeParams params){
        StatusChange scPrev=null;
        long dutyTime=0;
        boolean dayHasBegun=false;
        ArrayList<StatusChange> statusList=(ArrayList<StatusChange>) params.getStatusesForWorkshift();
        for(int i = 0; i < statusList.size(); i++){
            StatusChange scCur=statusList.get(i);
            // check if the day had begun, so if it should continue counting the time on
            if(RegulationUtils.isOnDutyOrDriving(scCur))
                dayHasBegun=true;
            long timeDiff;
            if(scPrev!=null) {
                timeDiff = scCur.getTimeMillis() - scPrev.getTimeMillis();
                // OFF-duty time counts toward the window only after some time has already been
                // counted, so OFF time before the first on-duty or driving interval is left out;
                // an interval opened by a status matching none of the three checks adds nothing.
                if (RegulationUtils.isOffDutyNotWaiting(scPrev)) {
                    //do not count OFF duty time until the duty day begins
                    if (dutyTime != 0)
                        dutyTime += timeDiff;
                }
                else if (RegulationUtils.isSleeperBerth(scPrev)) {  //don't add the time of an SB break that counts as a split break
                    // Only on a split day is an SB stretch longer than 2 h left out of the window;
                    // e.g. split: 3 h SB skipped, 1.5 h added; not split: even 10 h SB is added.
                    if(shouldAddSleeperTime(timeDiff, params.isTimeSplit()))
                        dutyTime += timeDiff;
                }
                else if (RegulationUtils.isOnDutyOrDriving(scPrev)) //never start counting on-duty time until the first on duty status change.
                    dutyTime += timeDiff;
            }
            //still on or off duty (or SB) but not waiting, add current time-status change time
            if(i==statusList.size()-1&&dayHasBegun&&!RegulationUtils.isOffDutyWaitingTime(scCur)) {
                // The open last status runs to now in full whatever its kind, so an SB stretch
                // still in progress is charged even if it would later count as a split.
                timeDiff=TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
                dutyTime += timeDiff;
            }
            scPrev=scCur;

        }
        long remainingTime=params.getDailyDutyWindowTimeLimit() -dutyTime;
        if(remainingTime<0)
            remainingTime=0;
        return new DailyDutyResult.Builder()
                .workshiftWindowTimeLimit(params.getDailyDutyWindowTimeLimit())
                .workshiftWindowTimeRemaining(remainingTime)
                .workshiftWindowTimeUsed(dutyTime).build();
    }

    /**
     * Sums time opened by on-duty or driving statuses in the day list, plus the time from a last
     * such status to now; an empty list gives 0.
     */
    public long getDayDutyTime(DailyDutyTimeParams params) {
        ArrayList<StatusChange> statusListForDay = (ArrayList<StatusChange>) params.getStatusesForDay();
        long dayDutyTime = 0;
        StatusChange scPrev = null;
        for (int i = 0; i < statusListForDay.size(); i++) {
            StatusChange scCur = statusListForDay.get(i);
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

    /**
     * Same sum as getDayDutyTime, taken over the work-shift list instead of the day list.
     */
    public long getWorkshiftDutyTime(DailyDutyTimeParams params){

            //sums the on duty and driving time of the workshift
            ArrayList<StatusChange> statusListForDay = (ArrayList<StatusChange>) params.getStatusesForWorkshift();
        long dayDutyTime = 0;
            StatusChange scPrev = null;
            for (int i = 0; i < statusListForDay.size(); i++) {
                StatusChange scCur = statusListForDay.get(i);
                if (scPrev != null && RegulationUtils.isOnDutyOrDriving(scPrev)) {
                    dayDutyTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                }
                if (i == statusListForDay.size() - 1 && RegulationUtils.isOnDutyOrDriving(scCur)) {
                    //still on duty or driving, add current time-status change time
                    dayDutyTime += TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
                }
                scPrev = scCur;
            }
            return dayDutyTime;
    }

    /**
     * Keeps SB time unless the day is split and the stretch is longer than 2 h (7,200,000 ms); a
     * stretch of exactly 2 h is still kept.
     */
    private boolean shouldAddSleeperTime(long timeDiff, boolean isSplit) {
        final long MINIMUM_SPLIT_BREAK_TIME = 2 * 60 * 60 * 1000;
        return (timeDiff <= MINIMUM_SPLIT_BREAK_TIME || !isSplit);
    }
}
