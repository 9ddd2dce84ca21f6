/*
 * Counts workshift window use as the sum of on-duty and driving intervals only, so off-duty and
 * sleeper-berth periods neither use nor restart the window. Each status lasts until the next one,
 * and an on-duty or driving final status runs to the current device time. The remaining value is
 * the window limit minus usage, clamped at zero. Example: ON 08:00, OFF 12:00, ON 13:00 with the
 * time now 15:00 gives 4 h + 2 h = 6 h used, so a 10 h limit leaves 4 h.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

public class PauseODSBWorkshiftDutyTimeCalculator implements WorkshiftDutyTimeCalculator {

    @Override
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {
        
        StatusChange scCur = null;
        StatusChange scPrev = null;
        
        long tempDutyTime = 0;
        long workshiftWindowTimeUsed = 0;  
        
        ArrayList<StatusChange> statusList = (ArrayList<StatusChange>) params.getStatusesForWorkshift();
        
        for (int i = 0; i < statusList.size(); i++) {
            scCur = statusList.get(i);
            
            if (scPrev != null) {
                if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
                    tempDutyTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                }
            }
            
            // Last in the list (and status is on duty or driving)
            if (i == statusList.size() - 1 && RegulationUtils.isOnDutyOrDriving(scCur)) {
                tempDutyTime += TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis();
            }
            
            scPrev = scCur;
        }
        
        workshiftWindowTimeUsed = tempDutyTime;
        
        long dailyDutyWindowTimeRemaining = params.getDailyDutyWindowTimeLimit() - workshiftWindowTimeUsed;
        if (dailyDutyWindowTimeRemaining < 0) {
            dailyDutyWindowTimeRemaining = 0;
        }
        
        DailyDutyResult result = new DailyDutyResult.Builder().workshiftWindowTimeLimit(params.getDailyDutyWindowTimeLimit()).workshiftWindowTimeRemaining(dailyDutyWindowTimeRemaining).workshiftWindowTimeUsed(workshiftWindowTimeUsed).build();
        
        return result;
    }
}
