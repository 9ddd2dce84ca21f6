/*
 * Read-only view of an off-duty calculation: the time used, the limit, the time remaining, and
 * whether a reset is allowed and from which status.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;

public interface CycleOffDutyResult {

	long getOffDutyTimeUsed();

	long getOffDutyTimeLimit();

	long getOffDutyTimeRemaining();
	
	boolean isShouldAllowReset();
	
	StatusChange getStatusForReset();
	
}
