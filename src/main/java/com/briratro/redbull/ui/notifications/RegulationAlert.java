/*
 * Turns a regulation warning or violation type code, a driver name and a RegulationTimingsEvent
 * into text that can be shown to the user. The constructor takes an id from a counter shared by
 * the whole process and then runs processRegulationAlert. That method sets the warning flag
 * through ViolationUtils.isWarning and picks the title, short message and long message from string
 * resources according to the type. Most messages are formatted with the driver name and an hour
 * limit read from the event. Types the switch does not list leave all three texts null.
 * generateKey joins the driver name and the type, so the same kind of alert for the same driver
 * always gives the same key.
 */
package com.briratro.redbull.ui.notifications;

import android.content.Context;
import android.text.format.DateUtils;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.ruleset.validation.ViolationUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class RegulationAlert {

    /**
     * Set from the shared counter at construction, but setId can replace it later.
     */
    private int id;
	private int type;
	private boolean warning;
	private Context context;
	private String title;
	private String message;
    private String longMessage;
	private String driverName;

    /**
     * Because the counter is static and atomic, ids stay unique across all instances even when
     * alerts are built on different threads. It restarts at 0 whenever the class is loaded again
     * in a new process.
     */
    private static AtomicInteger nextId = new AtomicInteger( 0 );

	public RegulationAlert(Context context, int type, String driverName,
			RegulationTimingsEvent rte) {

		this.context = context;
		this.type = type;
        this.driverName = driverName;

        // incrementAndGet advances the counter and returns the new value in one step, so the first
        // alert gets 1 and the second gets 2.
        this.id = nextId.incrementAndGet();

		// This call must come after context, type and driverName are assigned, because the switch
		// reads all three. It sets title, message, longMessage and warning.
		this.processRegulationAlert(rte);
	}

	private void processRegulationAlert(RegulationTimingsEvent rte) {

		// The warning flag comes from the type alone, independently of the switch, so it is set
		// even for types the switch does not list.
		this.warning = ViolationUtils.isWarning(type);

		// Each case sets the title to the generic warning or violation word, then fills the short
		// and long messages from a pair of resources: one name and the same name ending in _long.
		// The format arguments must match the placeholders in those resources.
		switch (this.type) {

        // Driving Regulation
		case ViolationUtils.WORKSHIFT_DRIVING_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			// The arguments are the driver name, then the daily driving limit in hours from the
			// event. The event must not be null in any case that reads it.
			this.message = context.getString(R.string.warning_dialog_dr_low,
					driverName, rte.getDailyDrivingLimitHours());

            longMessage = context.getString(R.string.warning_dialog_dr_low_long,
					driverName, rte.getDailyDrivingLimitHours());
			
			break;

		case ViolationUtils.WORKSHIFT_DRIVING_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.warning_dialog_dr_violation, driverName,
					rte.getDailyDrivingLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_dr_violation_long, driverName,
					rte.getDailyDrivingLimitHours());

			
			break;

		case ViolationUtils.WORKSHIFT_DRIVING_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_dr_imminent, driverName,
					rte.getDailyDrivingLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_dr_imminent_long, driverName,
					rte.getDailyDrivingLimitHours());

			break;

        // Daily on-duty
		case ViolationUtils.DAY_DUTY_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			// The daily on-duty cases take their hour value from getDailyDutyLimitHours.
			this.message = context.getString(
					R.string.warning_dialog_daily_on_duty_low, driverName,
					rte.getDailyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_daily_on_duty_low_long, driverName,
					rte.getDailyDutyLimitHours());

			break;

		case ViolationUtils.DAY_DUTY_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.warning_dialog_daily_on_duty_violation,
					driverName, rte.getDailyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_daily_on_duty_violation_long,
					driverName, rte.getDailyDutyLimitHours());

			break;

		case ViolationUtils.DAY_DUTY_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_daily_on_duty_imminent, driverName,
					rte.getDailyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_daily_on_duty_imminent_long, driverName,
					rte.getDailyDutyLimitHours());

			break;

        // Workshift (On-duty)
		case ViolationUtils.WORKSHIFT_WINDOW_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			// The workshift window cases take their hour value from getWorkshiftDutyLimitHours.
			this.message = context.getString(R.string.warning_dialog_on_low,
					driverName, rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(R.string.warning_dialog_on_low_long,
					driverName, rte.getWorkshiftDutyLimitHours());

			break;

		case ViolationUtils.WORKSHIFT_WINDOW_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.warning_dialog_on_violation, driverName,
					rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_on_violation_long, driverName,
					rte.getWorkshiftDutyLimitHours());

			break;

		case ViolationUtils.WORKSHIFT_WINDOW_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_on_imminent, driverName,
					rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_on_imminent_long, driverName,
					rte.getWorkshiftDutyLimitHours());

			break;

		case ViolationUtils.WORKSHIFT_DUTY_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_on_duty_low, driverName,
					rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_on_duty_low_long, driverName,
					rte.getDailyDutyLimitHours());

			break;

		case ViolationUtils.WORKSHIFT_DUTY_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.warning_dialog_on_duty_violation, driverName,
					rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_on_duty_violation_long, driverName,
					rte.getDailyDutyLimitHours());

			break;

		case ViolationUtils.WORKSHIFT_DUTY_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_on_duty_imminent, driverName,
					rte.getWorkshiftDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_on_duty_imminent_long, driverName,
					rte.getDailyDutyLimitHours());

			break;

        // Cycling period (Driver on-duty and on-duty)
		case ViolationUtils.CYCLE_DUTY_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			// The cycle duty cases take their hour value from getWeeklyDutyLimitHours.
			this.message = context.getString(
					R.string.warning_dialog_cycle_on_low, driverName,
					rte.getWeeklyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_cycle_on_low_long, driverName,
					rte.getWeeklyDutyLimitHours());

			break;

		case ViolationUtils.CYCLE_DUTY_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.warning_dialog_cycle_on_violation, driverName,
					rte.getWeeklyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_cycle_on_violation_long, driverName,
					rte.getWeeklyDutyLimitHours());

			break;

		case ViolationUtils.CYCLE_DUTY_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_cycle_on_imminent, driverName,
					rte.getWeeklyDutyLimitHours());

            longMessage = context.getString(
					R.string.warning_dialog_cycle_on_imminent_long, driverName,
					rte.getWeeklyDutyLimitHours());

			break;

		// Break regulation
		case ViolationUtils.MANDATORY_BREAK_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			// The mandatory-break and cycle-off cases format only the driver name and never read
			// the event.
			this.message = context.getString(
					R.string.warning_dialog_mandatory_break_violation,
					driverName);

            longMessage = context.getString(
					R.string.warning_dialog_mandatory_break_violation_long,
					driverName);

			break;

		case ViolationUtils.MANDATORY_BREAK_WARNING_LOW:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_mandatory_break_violation_low,
					driverName);

            longMessage = context.getString(
					R.string.warning_dialog_mandatory_break_violation_low_long,
					driverName);

			break;

		case ViolationUtils.MANDATORY_BREAK_WARNING_IMMINENT:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_mandatory_break_violation_imminent,
					driverName);

            longMessage = context.getString(
					R.string.warning_dialog_mandatory_break_violation_imminent_long,
					driverName);

			break;

		case ViolationUtils.CYCLE_OFF_DUTY_WARNING:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_cycle_off, driverName);

            longMessage = context.getString(
					R.string.warning_dialog_cycle_off_long, driverName);

			break;

		case ViolationUtils.CYCLE_OFF_DUTY_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.violation_dialog_cycle_off, driverName);

            longMessage = context.getString(
					R.string.violation_dialog_cycle_off_long, driverName);

			break;

		case ViolationUtils.CYCLE_NO_BREAK_7_DAY_WARNING:
			this.title = context.getString(R.string.word_warning);

			// The three no-break cycle warnings share one resource and pass only the day count (7,
			// 14 or 21), not the driver name. The short and long messages are identical.
			this.message = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 7);

            longMessage = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 7);

			break;

		case ViolationUtils.CYCLE_NO_BREAK_14_DAY_WARNING:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 14);

            longMessage = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 14);

			break;

		case ViolationUtils.CYCLE_NO_BREAK_21_DAY_WARNING:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 21);

            longMessage = context.getString(
					R.string.warning_dialog_oilwell_cycle_24, 21);

			break;

		case ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING:
			this.title = context.getString(R.string.word_warning);

			// Converts the millisecond limit to whole hours using integer division, which
			// truncates. For example, 252,000,000 ms / 3,600,000 gives 70, and 255,000,000 ms also
			// gives 70 rather than 70.83.
			int warningTime = (int)(rte.getDutyTimeSince24HourBreakLimit() / DateUtils.HOUR_IN_MILLIS);
			
			this.message = context.getString(
					R.string.warning_dialog_cycle_duty_since_break, driverName,
					warningTime);

            // In the Canadian duty-since-break and 24-hour-break cases, as well as the daily
            // off-duty case, the long message reuses the short message's resource, so both texts
            // are the same.
            longMessage = context.getString(
					R.string.warning_dialog_cycle_duty_since_break, driverName,
					warningTime);

			break;

		case ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			int time = (int)(rte.getDutyTimeSince24HourBreakLimit() / DateUtils.HOUR_IN_MILLIS);

			this.message = context.getString(
					R.string.violation_dialog_cycle_duty_since_break,
					driverName, time);

            longMessage = context.getString(
					R.string.violation_dialog_cycle_duty_since_break,
					driverName, time);

			break;
		case ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_IMMINENT:
			this.title = context.getString(R.string.word_warning);
			
			// Calculated the same way as in the two cases above: the same event limit, truncated
			// to whole hours.
			int timeRemaining = (int)(rte.getDutyTimeSince24HourBreakLimit() / DateUtils.HOUR_IN_MILLIS);
			
			this.message = context.getString(
					R.string.imminent_dialog_cycle_duty_since_break,
					driverName, timeRemaining);

            longMessage = context.getString(
					R.string.imminent_dialog_cycle_duty_since_break,
					driverName, timeRemaining);
			
			break;
		case ViolationUtils.CANADA_NEEDS_24_HOUR_BREAK_WARNING:
			this.title = context.getString(R.string.word_warning);

			this.message = context.getString(
					R.string.warning_dialog_cycle_24_break,
					driverName);

            longMessage = context.getString(
					R.string.warning_dialog_cycle_24_break,
					driverName);
			
			break;
		case ViolationUtils.CANADA_NEEDS_24_HOUR_BREAK_VIOLATION:

			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.violation_dialog_cycle_24_break,
					driverName);

            longMessage = context.getString(
					R.string.violation_dialog_cycle_24_break,
					driverName);

			break;
		case ViolationUtils.DAILY_OFF_DUTY_VIOLATION:
			this.title = context.getString(R.string.word_violation);

			this.message = context.getString(
					R.string.deferral_regulation_warning_violation,
					driverName);

            longMessage = context.getString(
					R.string.deferral_regulation_warning_violation,
					driverName);
			
			break;
		// For an unlisted type, title, message and longMessage stay null, while the warning flag
		// is still set from the type.
		default:

			break;
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Changes only the stored type. The title, messages and warning flag stay as they were
	 * computed from the constructor's type and are not recomputed, while getType and generateKey
	 * reflect the new value.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Uses string concatenation: for example, driver name "A" and type 12 give "A12". A null
	 * driver name becomes the text "null" followed by the type.
	 */
	public String generateKey() {
		return this.driverName + this.type;
	}
	
	/**
	 * Returns the short message unchanged, which is the same text getMessage returns.
	 */
	public String inboxStyleLine() {
		return this.message;
	}

	public boolean isWarning(){
		return this.warning;
	}

	public String getDriverName() {
		return driverName;
	}

    public String getLongMessage() {
        return longMessage;
    }

    public int getId() {
        return id;
    }

    /**
     * Replaces the id taken at construction; the shared counter is not changed by this call.
     */
    public void setId( int id ) {
        this.id = id;
    }
}
