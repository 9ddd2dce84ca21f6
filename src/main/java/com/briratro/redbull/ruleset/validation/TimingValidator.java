/*
 * Contract for timing checks that process a RegulationTimingsEvent, apply off-duty rules under the
 * given flags, fire a daily off-duty violation and reset checkpoints.
 */
package com.briratro.redbull.ruleset.validation;

import com.briratro.redbull.eventbus.RegulationTimingsEvent;

public interface TimingValidator {
	public void check24DayOffDutyRule(RegulationTimingsEvent rte, boolean activeWorkshift);

	public void checkDailyOffDutyTime(RegulationTimingsEvent rte, boolean firstActiveDotRule, boolean isRestBreak,
			boolean nextDotIsRestBreak);

	public void processRTE(RegulationTimingsEvent rte);

	public void fireDailyOffDutyViolation();

	public void resetCheckpoints();
}
