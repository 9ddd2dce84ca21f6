package com.briratro.redbull.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists which duty status codes may follow the current one; unknown codes give an empty list.
 */
public class DutyStatusProvider {

	// Returns the duty status codes that may follow the given status code
	public static List<Integer> getStatusesForDemoMode(int currentStatusCode, boolean isExempt) {
		List<Integer> availableDutyStatuses = new ArrayList<Integer>();
		switch (currentStatusCode) {
		case 1:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(2);
			
			// Code 11 is offered only to exempt drivers, and is never offered from 11 itself.
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 2:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(1);
			
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 3:
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(1);
			availableDutyStatuses.add(2);
			
			if (isExempt) {
				availableDutyStatuses.add(11);
			}
			break;
		case 4:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(1);
			availableDutyStatuses.add(2);
			
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 11:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(2);
			availableDutyStatuses.add(1);
			break;
		}
		
		return availableDutyStatuses;
	}
	
	/**
	 * The current code never appears in its own list, and 2 is never offered, so no code leads
	 * back to it; from 1 the list is 3, 4 (plus 11 if exempt).
	 */
	public static List<Integer> getAvailableDutyStatuses(int currentStatusCode, boolean isExempt) {
		List<Integer> availableDutyStatuses = new ArrayList<Integer>();
		switch (currentStatusCode) {
		case 1:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 2:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(1);
			
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 3:
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(1);
			
			if (isExempt) {
				availableDutyStatuses.add(11);
			}
			break;
		case 4:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(1);
			
			if (isExempt)
				availableDutyStatuses.add(11);
			break;
		case 11:
			availableDutyStatuses.add(3);
			availableDutyStatuses.add(4);
			availableDutyStatuses.add(1);
			break;
		}
		
		return availableDutyStatuses;
	}
}
