/*
 * Lists the duty status codes a driver may switch to from a given current code, with one table for
 * demo mode and one for normal use. Both methods switch over the same five ClassConstants codes,
 * add the off-duty waiting time code only when isExempt is set, and return a fresh ArrayList. An
 * unlisted current code gives an empty list. The two tables differ only in driving: demo mode
 * offers DRIVING from every non-driving state, while the normal table never offers it.
 */
package com.briratro.redbull.status;

import com.briratro.redbull.ClassConstants;

import java.util.ArrayList;
import java.util.List;

public class DutyStatusProvider {

	// Returns the duty status codes that may follow the given status code
	public static List<Integer> getStatusesForDemoMode(int currentStatusCode, boolean isExempt) {
		// For example, OFF_DUTY with isExempt false gives [ON_DUTY_NOT_DRIVING, SLEEPER_BERTH,
		// DRIVING]; with isExempt true, OFF_DUTY_WAITING_TIME is appended last. In both tables the
		// current code never appears in its own list.
		List<Integer> availableDutyStatuses = new ArrayList<Integer>();
		switch (currentStatusCode) {
		case ClassConstants.STATUS_CODE_OFF_DUTY:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_DRIVING);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		case ClassConstants.STATUS_CODE_DRIVING:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		case ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_DRIVING);
			
			if (isExempt) {
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			}
			break;
		case ClassConstants.STATUS_CODE_SLEEPER_BERTH:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_DRIVING);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		// From waiting time, isExempt is ignored and the list always has these four codes, since
		// waiting time is not offered again.
		case ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			break;
		}
		
		return availableDutyStatuses;
	}
	
	/**
	 * Uses the demo table minus DRIVING, and is identical to it only for the DRIVING case. For
	 * example, ON_DUTY_NOT_DRIVING with isExempt false gives [SLEEPER_BERTH, OFF_DUTY], and
	 * DRIVING with isExempt true gives four codes ending in OFF_DUTY_WAITING_TIME.
	 */
	public static List<Integer> getAvailableDutyStatuses(int currentStatusCode, boolean isExempt) {
		List<Integer> availableDutyStatuses = new ArrayList<Integer>();
		switch (currentStatusCode) {
		case ClassConstants.STATUS_CODE_OFF_DUTY:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		case ClassConstants.STATUS_CODE_DRIVING:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		case ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			
			if (isExempt) {
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			}
			break;
		case ClassConstants.STATUS_CODE_SLEEPER_BERTH:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			
			if (isExempt)
				availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
			break;
		// Here the list has three codes whatever isExempt is.
		case ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME:
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_SLEEPER_BERTH);
			availableDutyStatuses.add(ClassConstants.STATUS_CODE_OFF_DUTY);
			break;
		}
		
		return availableDutyStatuses;
	}
}
