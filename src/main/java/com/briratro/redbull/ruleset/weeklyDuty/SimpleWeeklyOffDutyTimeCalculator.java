package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * Decides whether the driver has been off duty longer than the weekly limit and may take a cycle
 * reset, measured either up to the first automated status or up to now.
 */
public class SimpleWeeklyOffDutyTimeCalculator implements WeeklyOffDutyTimeCalculator {

	public WeeklyOffDutyResult calculateTimes(WeeklyOffDutyTimeParams params) {
		
		long offDutyTimeUsed = 0;
		long offDutyTimeRemaining = 0;
		StatusChange statusForReset = null;
		boolean shouldAllowReset = false;
		boolean foundNonOffStatus = false;
		
		if (params.getStatusesForResetCheck() != null) {
			// The cast requires an ArrayList; a different List implementation throws
			// ClassCastException.
			ArrayList<StatusChange> statuses = (ArrayList)params.getStatusesForResetCheck();
			
			// find the first automated status in the reset check span, and whether any manual status is not off-duty
			
			for(StatusChange s : statuses) {
				if (!s.isUserGenerated()) {
					// automated
					if (statusForReset == null) {
						// Keeps only the first automated status in list order; later automated
						// ones are ignored.
						statusForReset = s;
					}
				}
				else {
					// manual
					
					if (!RegulationUtils.isOffDutyOrSB(s)) {
						// A single manual status that is not off duty or sleeper is enough to
						// block the reset for the whole span.
						foundNonOffStatus = true;
					}
				}
			}
		}

		// if we found a manual non off-duty status change in the reset check span, then
		// we cannot allow a reset
		if (foundNonOffStatus == true) {

			// On a blocked reset the full limit is reported as remaining and no reset status is
			// returned.
			offDutyTimeUsed = 0;
			offDutyTimeRemaining = params.getWeeklyOffDutyLimit();
			shouldAllowReset = false;
			statusForReset = null;
			
			return new WeeklyOffDutyResult.Builder()
			.isShouldAllowReset(shouldAllowReset)
			.offDutyTimeLimit(params.getWeeklyOffDutyLimit())
			.offDutyTimeUsed(offDutyTimeUsed)
			.offDutyTimeRemaining(offDutyTimeRemaining)
			.statusForReset(statusForReset)
			.build();
		}

		// at this point, the manual statuses in the reset check span are all off-duty/sleeper
		// (or there were no records at all)
		
		if (statusForReset != null) {
			
			// an automated status was found, so off-duty time is measured up to when it started

			if (params.getMostRecentOffDutyStatus() != null) {

				StatusChange mostRecentOffDutyStatus = params.getMostRecentOffDutyStatus();
				// Example: off duty starting at 1,000 and an automated status at 4,000 gives 3,000
				// used. A negative result is possible if the off-duty status comes after it, and
				// the clamp below then reports the full limit exceeded as 0 remaining.
				offDutyTimeUsed = statusForReset.getTimeMillis() - mostRecentOffDutyStatus.getTimeMillis();

				// if that time exceeds the weekly off-duty limit, then we are in a position to reset
				if (offDutyTimeUsed > params.getWeeklyOffDutyLimit()) {
					// but make sure we have not already had a reset in the stretch of time we are calculating off-duty time for
					if (!RegulationUtils.hasCycleReset(params.getStatusesForResetCheck())) {
						// The comparison is strict; off-duty time exactly equal to the limit does
						// not allow a reset.
						shouldAllowReset = true;
					}
				}
				
				offDutyTimeRemaining = params.getWeeklyOffDutyLimit() - offDutyTimeUsed;
				if (offDutyTimeRemaining < 0) {
					offDutyTimeRemaining = 0;
				}
			}
			else {
				// no off duty status, so the full off duty limit remains
				offDutyTimeRemaining = params.getWeeklyOffDutyLimit();
				// Without an off-duty start, the automated status is not returned as a reset
				// point.
				statusForReset = null;
			}
		}
		else {
			// no automated status to build off of to calculate our off-duty time

			// we need to see whether their most recent off duty status has been "on" long enough to
			// allow them to take the reset right now, as of the current device time
			if (params.getMostRecentOffDutyStatus() != null) {
				StatusChange mostRecentOffDutyStatus = params.getMostRecentOffDutyStatus();
				// Measured to the current device time, so the result changes between calls. Unlike
				// the automated branch, no check is made here for an earlier reset.
				offDutyTimeUsed = TimeProvider.getInstance().getCurrentDeviceDateTime().getMillis() - mostRecentOffDutyStatus.getTimeMillis();

				if (offDutyTimeUsed > params.getWeeklyOffDutyLimit()) {
					// if that time exceeds the weekly off-duty limit, then we are in a position to reset
					shouldAllowReset = true;
				}

				offDutyTimeRemaining = params.getWeeklyOffDutyLimit() - offDutyTimeUsed;
				if (offDutyTimeRemaining < 0) {
					offDutyTimeRemaining = 0;
				}
			}
			else {
				// no off duty status, so the full off duty limit remains
				offDutyTimeRemaining = params.getWeeklyOffDutyLimit();
			}
				
		}

		
		WeeklyOffDutyResult result = new WeeklyOffDutyResult.Builder()
			.isShouldAllowReset(shouldAllowReset)
			.offDutyTimeLimit(params.getWeeklyOffDutyLimit())
			.offDutyTimeUsed(offDutyTimeUsed)
			.offDutyTimeRemaining(offDutyTimeRemaining)
			.statusForReset(statusForReset)
			.build();
		
		return result;
	}

}
