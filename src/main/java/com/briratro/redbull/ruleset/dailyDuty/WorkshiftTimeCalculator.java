package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * Sums the workshift window time used from the workshift status list in order, then reports
 * remaining time against the daily duty window limit.
 */
public class WorkshiftTimeCalculator implements WorkshiftDutyTimeCalculator{

    /**
     * 480 minutes in milliseconds: 480 * 60 * 1000 = 28,800,000. A sleeper berth stretch of this
     * length or more is left out of the window.
     */
    protected long DAILY_SLEEPER_BERTH_BIG_BREAK= 480 * 60 * 1000;  //8 hours

    @Override
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {

        StatusChange scPrev=null;
        long dutyTime=0;
        boolean dayHasBegun=false;
        // The cast requires the list to be an ArrayList; any other List implementation throws
        // ClassCastException here.
        ArrayList<StatusChange> statusList=(ArrayList<StatusChange>) params.getStatusesForWorkshift();
        for(int i = 0; i < statusList.size(); i++){
            StatusChange scCur=statusList.get(i);
            // check if the day had begun, so if it should continue counting the time on
            if(RegulationUtils.isOnDutyOrDriving(scCur))
                dayHasBegun=true;
            long timeDiff;
            if(scPrev!=null) {
                timeDiff = scCur.getTimeMillis() - scPrev.getTimeMillis();
                // Off duty time before the first counted interval is skipped because dutyTime is
                // still zero, so leading off duty periods never start the window.
                if (RegulationUtils.isOffDuty(scPrev)) {
                    //do not count OFF duty time until the duty day begins
                    if (dutyTime != 0)
                        dutyTime += timeDiff;
                }
                else if (RegulationUtils.isSleeperBerth(scPrev)) {  //don't add the time if the break in SB is too long. i.e. resets the day
                    if (timeDiff < DAILY_SLEEPER_BERTH_BIG_BREAK)
                        dutyTime += timeDiff;
                }
                else if (RegulationUtils.isOnDutyOrDriving(scPrev)) //never start counting on-duty time until the first on duty status change.
                        dutyTime += timeDiff;
            }
            //still on on or off duty (or SB), add current time-status change time
            if(i==statusList.size()-1&&dayHasBegun) {
                // The last status runs up to the device's current time, and only once an on duty
                // or driving status has been seen.
                timeDiff=TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
                if (RegulationUtils.isSleeperBerth(scCur)) //don't add the time if the break in SB is too long. i.e. resets the day
                {
                    if (timeDiff < DAILY_SLEEPER_BERTH_BIG_BREAK)
                        dutyTime += timeDiff;
                }
                else
                    dutyTime += timeDiff ;
            }
            scPrev=scCur;

        }
        // Clamped at zero so an overrun never reports negative remaining time.
        long remainingTime=params.getDailyDutyWindowTimeLimit() -dutyTime;
        if(remainingTime<0)
            remainingTime=0;
        return new DailyDutyResult.Builder()
                .workshiftWindowTimeLimit(params.getDailyDutyWindowTimeLimit())
                .workshiftWindowTimeRemaining(remainingTime)
                .workshiftWindowTimeUsed(dutyTime).build();
    }


}
