package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * Sums on-duty time across the cycle window without ever restarting the tally for weekly resets,
 * and reports a checkpoint of 0.
 */
public class NoResetWeeklyOnDutyTimeCalculator implements WeeklyOnDutyTimeCalculator {

	public WeeklyOnDutyResult calculateTimes(CycleOnDutyTimeParams params) {
		
		long currentDeviceTimeMillis = 0; 
		long checkpointTime = 0;
		long cycleOnDuty = 0;
		long cycleOnDutyRemaining = 0;
		
		// The cast requires the list to be an ArrayList; any other List implementation throws
		// ClassCastException here.
		ArrayList<StatusChange> statusChanges = (ArrayList)params.getStatusesForCycleWindow();
		
		if ((statusChanges != null) && (statusChanges.size() > 0)) {
			StatusChange scPrev = null, scCur;
			
			for (int i = 0; i < statusChanges.size(); i++) {
				scCur = statusChanges.get(i);

				// use the "current" and "previous" status change pair to calculate the duration between them
				if (scPrev != null) {
					// calculate the duration for the status we are advancing so we can build the running totals
					if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
						// if the prev status is ON duty, add the duration to our total
						cycleOnDuty += scCur.getTimeMillis() - scPrev.getTimeMillis();
					}
					
					// see if the most recent status change is the last one in the log.  if so, we are in-progress and need to simply get the
					// status duration as it runs up until now.
					if (i == (statusChanges.size() - 1)) {						
						// Only the last status runs on to the current device time, so a window
						// holding a single status adds nothing, because this branch needs a
						// previous status.
						if (RegulationUtils.isOnDutyOrDriving(scCur)) {
							// if the in-progress status that we're currently on is ON duty, then add the duration to our 
							// cycle total
							currentDeviceTimeMillis = TimeProvider.getInstance().getCurrentDeviceTimeMillis();
							cycleOnDuty += currentDeviceTimeMillis - scCur.getTimeMillis();
						}
					}
				}					
				scPrev = scCur;
			}

			// Clamped at 0; used time can exceed the limit, but remaining time is never negative.
			// With a null or empty window both stay 0.
			cycleOnDutyRemaining = params.getCycleOnDutyTimeLimit() - cycleOnDuty;
			if (cycleOnDutyRemaining < 0) {
				cycleOnDutyRemaining = 0;
			}			
		}
		
		WeeklyOnDutyResult result = new WeeklyOnDutyResult(params.getCycleOnDutyTimeLimit(), cycleOnDuty, cycleOnDutyRemaining, checkpointTime);
		return result;
	}

}
