package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * Like the no-reset calculator, but a status carrying a weekly reset time clears the tally and
 * moves the checkpoint to that status.
 */
public class SimpleWeeklyOnDutyTimeCalculator implements WeeklyOnDutyTimeCalculator {

	public WeeklyOnDutyResult calculateTimes(CycleOnDutyTimeParams params) {
		
		long currentDeviceTimeMillis = 0, 
			checkpointTime = 0, 
			cycleOnDuty = 0, 
			cycleOnDutyRemaining = 0;
		
		ArrayList<StatusChange> statusChanges = (ArrayList)params.getStatusesForCycleWindow();
		
		if ((statusChanges != null) && (statusChanges.size() > 0)) {
			StatusChange scPrev = null, scCur;
			// The checkpoint starts at the first status in the window and stays there unless a
			// later reset is found.
			checkpointTime = statusChanges.get(0).getTimeMillis();
			
			for (int i = 0; i < statusChanges.size(); i++) {
				scCur = statusChanges.get(i);

				// use the "current" and "previous" status change pair to calculate the duration between them
				if (scPrev != null) {
					// calculate the duration for the status we are advancing so we can build the running totals
					if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
						// if the prev status is ON duty, add the duration to our total
						cycleOnDuty += scCur.getTimeMillis() - scPrev.getTimeMillis();
					}
					
					// check to see if the status change we're looking at is a weekly reset
					if (scCur.getLastWeeklyResetDateTimeUtc() != null) {
						// the reset means the cycle hours were 0 at this time, so restart the tally and
						// move the checkpoint to this status change
						cycleOnDuty = 0;
						// The reset is checked after adding the preceding on-duty span, so time
						// before the reset is discarded. The first status is never examined for a
						// reset, because it has no predecessor.
						checkpointTime = scCur.getTimeMillis();
					}
					
					// see if the most recent status change is the last one in the log.  if so, we are in-progress and need to simply get the
					// status duration as it runs up until now.
					if (i == (statusChanges.size() - 1)) {						
						if (RegulationUtils.isOnDutyOrDriving(scCur)) {
							// if the in-progress status that we're currently on is ON duty, then add the duration to our 
							// cycle total
							currentDeviceTimeMillis = TimeProvider.getInstance().getCurrentDeviceTimeMillis();
							// Added after the reset check, so on-duty time that runs on from a
							// reset status still counts toward the new cycle.
							cycleOnDuty += currentDeviceTimeMillis - scCur.getTimeMillis();
						}
					}
				}					
				scPrev = scCur;
			}

			// Clamped at 0. Example: a limit of 70 and 72 used report 0 remaining, while used time
			// stays 72.
			cycleOnDutyRemaining = params.getCycleOnDutyTimeLimit() - cycleOnDuty;
			if (cycleOnDutyRemaining < 0) {
				cycleOnDutyRemaining = 0;
			}			
		}
		
		WeeklyOnDutyResult result = new WeeklyOnDutyResult(params.getCycleOnDutyTimeLimit(), cycleOnDuty, cycleOnDutyRemaining, checkpointTime);
		return result;
	}

}
