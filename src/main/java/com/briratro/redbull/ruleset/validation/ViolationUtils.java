/*
 * Defines the numeric codes for duty-time warnings and violations and converts between them.
 * isWarning classifies a code, getCorrespondingWarning and getCorrespondingImminentWarning go from
 * a violation to its warning, and getCorrespondingViolation goes back. Each lookup returns -1 for
 * a code it doesn't handle.
 */
package com.briratro.redbull.ruleset.validation;

public abstract class ViolationUtils {

	/**
	 * Within one rule the three codes are not in a fixed order: driving is 700 low, 701 violation
	 * and 702 imminent, but mandatory break is 716 low, 715 violation and 717 imminent. So a
	 * partner code can't be found by adding an offset, and the switch tables below hold each pair.
	 */
	public static final int WORKSHIFT_DRIVING_WARNING_LOW = 700;
	public static final int WORKSHIFT_DRIVING_WARNING_IMMINENT = 702;
	public static final int WORKSHIFT_DRIVING_VIOLATION = 701;
	public static final int DAY_DUTY_WARNING_LOW = 703;
	public static final int DAY_DUTY_WARNING_IMMINENT = 705;
	public static final int DAY_DUTY_VIOLATION = 704;
	public static final int WORKSHIFT_WINDOW_WARNING_LOW = 706;
	public static final int WORKSHIFT_WINDOW_WARNING_IMMINENT = 708;
	public static final int WORKSHIFT_WINDOW_VIOLATION = 707;
	public static final int WORKSHIFT_DUTY_WARNING_LOW = 709;
	public static final int WORKSHIFT_DUTY_WARNING_IMMINENT = 711;
	public static final int WORKSHIFT_DUTY_VIOLATION = 710;
	public static final int CYCLE_DUTY_WARNING_LOW = 712;
	public static final int CYCLE_DUTY_WARNING_IMMINENT = 714;
	public static final int CYCLE_DUTY_VIOLATION = 713;
	public static final int MANDATORY_BREAK_WARNING_LOW = 716;
	public static final int MANDATORY_BREAK_WARNING_IMMINENT = 717;
	public static final int MANDATORY_BREAK_VIOLATION = 715;
	public static final int CYCLE_OFF_DUTY_WARNING = 718;
	public static final int CYCLE_OFF_DUTY_VIOLATION = 719;
	public static final int CYCLE_NO_BREAK_7_DAY_WARNING = 720;
	public static final int CYCLE_NO_BREAK_14_DAY_WARNING = 721;
	public static final int CYCLE_NO_BREAK_21_DAY_WARNING = 722;
	public static final int CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING = 723;
	public static final int CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION = 724;
	public static final int CANADA_CYCLE_DUTY_SINCE_BREAK_IMMINENT = 725;
	public static final int CANADA_NEEDS_24_HOUR_BREAK_WARNING = 726;
	public static final int CANADA_NEEDS_24_HOUR_BREAK_VIOLATION = 727;
	public static final int DAILY_OFF_DUTY_WARNING = 728;
	public static final int DAILY_OFF_DUTY_VIOLATION = 729;
	
	/**
	 * Returns true only for the fifteen codes tested here, which are exactly the keys
	 * getCorrespondingViolation maps. For example, 702 gives true and 701 gives false.
	 */
	public static boolean isWarning(int violationCode) {
		return violationCode == WORKSHIFT_DRIVING_WARNING_LOW  
				|| violationCode == DAY_DUTY_WARNING_LOW
				|| violationCode == WORKSHIFT_WINDOW_WARNING_LOW
				|| violationCode == CYCLE_DUTY_WARNING_LOW 
				|| violationCode == MANDATORY_BREAK_WARNING_LOW
				|| violationCode == WORKSHIFT_DRIVING_WARNING_IMMINENT 
				|| violationCode == DAY_DUTY_WARNING_IMMINENT
				|| violationCode == WORKSHIFT_WINDOW_WARNING_IMMINENT
				|| violationCode == CYCLE_DUTY_WARNING_IMMINENT 
				|| violationCode == MANDATORY_BREAK_WARNING_IMMINENT
				|| violationCode == CYCLE_OFF_DUTY_WARNING 
				|| violationCode == CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING 
				|| violationCode == CANADA_NEEDS_24_HOUR_BREAK_WARNING
				|| violationCode == WORKSHIFT_DUTY_WARNING_LOW 
				|| violationCode == WORKSHIFT_DUTY_WARNING_IMMINENT;
	}
	
	/**
	 * Maps a violation to its low warning, for example 701 to 700 and 715 to 716. A warning code
	 * or an unknown value falls through the switch.
	 */
	public static int getCorrespondingWarning(int violationCode) {
		switch (violationCode) {
			case WORKSHIFT_DRIVING_VIOLATION: return WORKSHIFT_DRIVING_WARNING_LOW;
			case DAY_DUTY_VIOLATION: return DAY_DUTY_WARNING_LOW;
			case WORKSHIFT_WINDOW_VIOLATION: return WORKSHIFT_WINDOW_WARNING_LOW;
			case WORKSHIFT_DUTY_VIOLATION: return WORKSHIFT_DUTY_WARNING_LOW;
			case CYCLE_DUTY_VIOLATION: return CYCLE_DUTY_WARNING_LOW;
			case MANDATORY_BREAK_VIOLATION: return MANDATORY_BREAK_WARNING_LOW;
			case CYCLE_OFF_DUTY_VIOLATION: return CYCLE_OFF_DUTY_WARNING;
			case CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION: return CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING;
			case CANADA_NEEDS_24_HOUR_BREAK_VIOLATION: return CANADA_NEEDS_24_HOUR_BREAK_WARNING;
		}

		// -1 is not a valid code, so callers must check for it before using the result.
		return -1;
	}
	
	/**
	 * Takes the same keys as getCorrespondingWarning but returns the imminent warning, for example
	 * 701 to 702 and 704 to 705.
	 */
	public static int getCorrespondingImminentWarning(int violationCode) {
		switch (violationCode) {
			case WORKSHIFT_DRIVING_VIOLATION: return WORKSHIFT_DRIVING_WARNING_IMMINENT;
			case DAY_DUTY_VIOLATION: return DAY_DUTY_WARNING_IMMINENT;
			case WORKSHIFT_WINDOW_VIOLATION: return WORKSHIFT_WINDOW_WARNING_IMMINENT;
			case WORKSHIFT_DUTY_VIOLATION: return WORKSHIFT_DUTY_WARNING_IMMINENT;
			case CYCLE_DUTY_VIOLATION: return CYCLE_DUTY_WARNING_IMMINENT;
			case MANDATORY_BREAK_VIOLATION: return MANDATORY_BREAK_WARNING_IMMINENT;
			// The off-duty and both Canada violations have no imminent code here, so they return
			// the same warning as getCorrespondingWarning, for example 719 to 718.
			case CYCLE_OFF_DUTY_VIOLATION: return CYCLE_OFF_DUTY_WARNING;
			case CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION: return CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING;
			case CANADA_NEEDS_24_HOUR_BREAK_VIOLATION: return CANADA_NEEDS_24_HOUR_BREAK_WARNING;
		}

		return -1;
	}
	
	/**
	 * Reverses both lookups above, so a rule's low and imminent warnings map to the same
	 * violation. For example, 700 and 702 both give 701.
	 */
	public static int getCorrespondingViolation(int warningCode) {
		switch (warningCode) {
			case WORKSHIFT_DRIVING_WARNING_LOW: return WORKSHIFT_DRIVING_VIOLATION;
			case DAY_DUTY_WARNING_LOW: return DAY_DUTY_VIOLATION;
			case WORKSHIFT_WINDOW_WARNING_LOW: return WORKSHIFT_WINDOW_VIOLATION;
			case WORKSHIFT_DUTY_WARNING_LOW: return WORKSHIFT_DUTY_VIOLATION;
			case CYCLE_DUTY_WARNING_LOW: return CYCLE_DUTY_VIOLATION;
			case MANDATORY_BREAK_WARNING_LOW: return MANDATORY_BREAK_VIOLATION;
			case CYCLE_OFF_DUTY_WARNING: return CYCLE_OFF_DUTY_VIOLATION;
			case CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING: return CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION;
			case CANADA_NEEDS_24_HOUR_BREAK_WARNING: return CANADA_NEEDS_24_HOUR_BREAK_VIOLATION;
			
			case WORKSHIFT_DRIVING_WARNING_IMMINENT: return WORKSHIFT_DRIVING_VIOLATION;
			case DAY_DUTY_WARNING_IMMINENT: return DAY_DUTY_VIOLATION;
			case WORKSHIFT_WINDOW_WARNING_IMMINENT: return WORKSHIFT_WINDOW_VIOLATION;
			case WORKSHIFT_DUTY_WARNING_IMMINENT: return WORKSHIFT_DUTY_VIOLATION;
			case CYCLE_DUTY_WARNING_IMMINENT: return CYCLE_DUTY_VIOLATION;
			case MANDATORY_BREAK_WARNING_IMMINENT: return MANDATORY_BREAK_VIOLATION;
		}

		// A violation code or any code not listed gives -1.
		return -1;
	}

}
