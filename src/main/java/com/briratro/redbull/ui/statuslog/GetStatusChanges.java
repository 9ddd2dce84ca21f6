/*
 * Builds one driver's log summary for the range from startTime to endTime: how long the driver
 * spent in each status, distance driven, rolling on-duty totals, a filtered list of changes for
 * display, and segments for the 24 hour graph. process() loads the status changes, fills the
 * instance fields through updateTodayMiles, updateTodayStatus and one days-total method chosen by
 * rule country and cycle, then copies those fields into a GetStatusChangesResult. Each duration
 * walks consecutive changes and gives each gap to the earlier change's status. The status still
 * open at the end is closed at startTime, endTime or the driver's current time. Durations are in
 * milliseconds.
 */
package com.briratro.redbull.ui.statuslog;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.ui.control.CtrlHosGraph;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

public class GetStatusChanges
{
	/**
	 * Range bounds in epoch milliseconds, passed to the database queries and to new
	 * DateTime(long).
	 */
	private long startTime;
	private long endTime;
	/**
	 * Per-status durations for the range in milliseconds, reset and filled by updateTodayStatus
	 * and read by process.
	 */
	private long onDutyToday;
	private long drivingToday;
	private long offDutyToday;
	private long sleeperBerthToday;
	/**
	 * Sum of odometer differences over driving intervals, reset and filled by updateTodayMiles.
	 */
	private double mileageToday;
	/**
	 * Rolling on-duty total for the last 7 days; under Canada cycle 2 it instead holds the time
	 * remaining out of 120 hours.
	 */
	private long sevenDaysTotal;
	/**
	 * Rolling on-duty total for 8 days, or for 14 days under either Canada cycle.
	 */
	private long eightDaysTotal;
	
	private DriverManager driverManager;
	private int driverId;
	private RuleTypes.RuleCountry ruleCountry;
	
	public GetStatusChanges(long startTime, long endTime, int driverId, RuleTypes.RuleCountry ruleCountry)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		// The shared DriverManager supplies the status at a past instant and the driver's selected
		// timezone to the days-total and today methods.
		driverManager = DriverManager.getInstance();
		this.driverId = driverId;
		this.ruleCountry = ruleCountry;
	}
	
	/**
	 * This is main processing method that processes data and returns some data and data for UI
	 */
	public GetStatusChangesResult process()
	{
		// When this query returns null, nothing is computed and process returns null, so callers
		// must handle a null result.
		ArrayList<StatusChange> statusChanges = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(startTime, endTime, driverId, false);		
		
		// Mileage uses its own query, so its list can differ from the status list used for
		// durations.
		List<StatusChange> statusChangesForTodayMiles = StatusChangeDBService.getInstance().
				getStatusChangesInTimeRangeForMileage(startTime, endTime, driverId);
		
		GetStatusChangesResult result = null;
		
		if(statusChanges != null)
		{
			// Hourly lines are dropped so only real status changes split the day into intervals.
			List<StatusChange> statusChangesForTodayStatus = tidyForToday(statusChanges);
			
			updateTodayMiles(statusChangesForTodayMiles);
			updateTodayStatus(statusChangesForTodayStatus);
			
			if (ruleCountry == RuleTypes.RuleCountry.CANADA)
			{
				// Any cycle value other than 1 takes the cycle 2 calculation.
				if (ActiveDrivers.getInstance().getDriverRegulation().getRuleCycle() == 1)
				{
					updateDaysTotalForCanadaCycle1();
				}
				else
				{
					updateDaysTotalForCanadaCycle2();
				}
			}
			else
			{
				updateDaysTotal();
			}
			
			result = new GetStatusChangesResult();
			
			// The list view keeps remark lines and collapses repeated statuses; see
			// tidyForListView.
			List<StatusChange> statusChangesTidyList = tidyForListView(statusChanges);
			result.setStatusChanges(statusChangesTidyList);
			
			// A fresh filtered copy is built because getGraphDataFromStatus inserts a baseline
			// entry at index 0 of the list it receives.
			List<StatusChange> hosStatusChangesForGraph = tidyForToday(statusChanges);
			result.setGraphDatas(getGraphDataFromStatus(startTime, endTime, hosStatusChangesForGraph));
			
			result.setOnDutyToday(onDutyToday);
			result.setDrivingToday(drivingToday);
			result.setOffDutyToday(offDutyToday);
			result.setSleeperBerthToday(sleeperBerthToday);
			result.setDistanceToday(mileageToday);
			
			result.setEightDaysTotal(eightDaysTotal);
			result.setSevenDaysTotal(sevenDaysTotal);
		}

		return result;
	}
		
	/**
	 * Calculates the totals used on the bottom of the summary screen.  There are
	 * 7 day and 8 day totals displayed.
	 */
	public void updateDaysTotal()
	{
		// The window starts exactly 7 × 24 h before endTime, not at a local midnight.
		DateTime sevenDaysAgo = new DateTime(endTime).minusDays(7);
		// The status in force at the window start becomes a synthetic first entry, so a shift
		// already running then is counted from the window start. Example: on duty since 8 days ago
		// and off duty 6 days ago gives a synthetic on-duty entry at 7 days ago and adds 1 day.
		int startingStatusCode7Day = driverManager.getStatusCodeAtTime(sevenDaysAgo);
		
		StatusChange startingStatusChange7Day = new StatusChange();
		startingStatusChange7Day.setStatusCode((byte) startingStatusCode7Day);
		startingStatusChange7Day.setStatusDateTimeUtc(sevenDaysAgo);
		ArrayList<StatusChange> statusChanges7Day = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(sevenDaysAgo.getMillis(), endTime, driverId, false);	
		// Inserting at index 0 keeps the list in time order, since every fetched change is later
		// than the window start.
		statusChanges7Day.add(0, startingStatusChange7Day);
		sevenDaysTotal = getDaysTotal(statusChanges7Day);
				
		// Same steps as the 7 day total, starting one day earlier.
		DateTime eightDaysAgo = sevenDaysAgo.minusDays(1);
		int startingStatusCode8Day = driverManager.getStatusCodeAtTime(eightDaysAgo);
		
		StatusChange startingStatusChange8Day = new StatusChange();
		startingStatusChange8Day.setStatusCode((byte) startingStatusCode8Day);
		startingStatusChange8Day.setStatusDateTimeUtc(eightDaysAgo);
		ArrayList<StatusChange> statusChanges8Day = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(eightDaysAgo.getMillis(), endTime, driverId, false);	
		statusChanges8Day.add(0, startingStatusChange8Day);
		eightDaysTotal = getDaysTotal(statusChanges8Day);
	}
	
	/**
	 * Calculate and update 7 days and 8 days for Canada Cycle 1.
	 * Note that the 8 days total here covers 14 days.
	 */
	public void updateDaysTotalForCanadaCycle1()
	{
		DateTime sevenDaysAgo = new DateTime(endTime).minusDays(7);
		int startingStatusCode7Day = driverManager.getStatusCodeAtTime(sevenDaysAgo);
		
		StatusChange startingStatusChange7Day = new StatusChange();
		startingStatusChange7Day.setStatusCode((byte) startingStatusCode7Day);
		startingStatusChange7Day.setStatusDateTimeUtc(sevenDaysAgo);
		
		ArrayList<StatusChange> statusChanges7Day = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(sevenDaysAgo.getMillis(), endTime, driverId, false);	
		statusChanges7Day.add(0, startingStatusChange7Day);
		sevenDaysTotal = getDaysTotal(statusChanges7Day);
		
		//For Canada only: get the total driving time within 14 days, (referencing as 8 days as the code is been used as such).
		DateTime fourteenDaysAgo = sevenDaysAgo.minusDays(7);
		
		// The 14 day window is built the same way as the 7 day one, and its total is stored in
		// eightDaysTotal.
		int startingStatusCode8Day = driverManager.getStatusCodeAtTime(fourteenDaysAgo);
		
		StatusChange startingStatusChange8Day = new StatusChange();
		startingStatusChange8Day.setStatusCode((byte) startingStatusCode8Day);
		startingStatusChange8Day.setStatusDateTimeUtc(fourteenDaysAgo);
		
		ArrayList<StatusChange> statusChanges8Day = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(fourteenDaysAgo.getMillis(), endTime, driverId, false);	
		statusChanges8Day.add(0, startingStatusChange8Day);
		eightDaysTotal = getDaysTotal(statusChanges8Day);
	}
	
	/**
	 * Calculate and update 7 days and 8 days for Canada Cycle 2.
	 */
	public void updateDaysTotalForCanadaCycle2()
	{
		// Cycle 2 looks back 14 days from endTime; this one total drives both fields.
		DateTime startOfCycle = new DateTime(endTime).minusDays(14);
		int startingStatusCode = driverManager.getStatusCodeAtTime(startOfCycle);
		
		StatusChange startingStatusChange = new StatusChange();
		startingStatusChange.setStatusCode((byte) startingStatusCode);
		startingStatusChange.setStatusDateTimeUtc(startOfCycle);
		
		ArrayList<StatusChange> statusChangesForCycle = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(startOfCycle.getMillis(), endTime, driverId, false);	
		statusChangesForCycle.add(0, startingStatusChange);
		eightDaysTotal = getDaysTotal(statusChangesForCycle);
		// time remaining out of 120 hours
		sevenDaysTotal = 432000000L - eightDaysTotal;
		// Clamped at zero: 130 h on duty gives 432,000,000 − 468,000,000 = −36,000,000 ms, shown
		// as 0. With 100 h on duty the result is 72,000,000 ms, which is 20 h left.
		if(sevenDaysTotal < 0)
			sevenDaysTotal = 0;
	}
	
	/**
	 * Calculates the odometer miles used on the today status area for summary screen.
	 */
	public void updateTodayMiles(List<StatusChange> hosStatusChangesForTodayMiles)
	{
		// Reset first, so an empty or null list yields 0.0 rather than a value from an earlier
		// call.
		mileageToday = 0.0;	
		
		if(hosStatusChangesForTodayMiles == null || hosStatusChangesForTodayMiles.size() == 0)
			return;
		
		// The last mileage change before startTime gives the status and odometer in force when the
		// range opens. If there is none, a NO_STATUS baseline is used, and it never counts
		// distance because it is not driving.
		StatusChange statusChange = StatusChangeDBService.getInstance().getPriorStatusChangeForMileage(startTime, driverId);
		if(statusChange == null)
		{
			statusChange = new StatusChange();
			statusChange.setStatusCode((byte)ClassConstants.STATUS_CODE_NO_STATUS);
		}
		DateTime startTimeUtc = new DateTime(startTime);

		// The baseline is moved to startTime so it marks the start of the range.
		statusChange.setStatusDateTimeUtc(startTimeUtc);
		
		StatusChange scLast = statusChange;							
		
		if(hosStatusChangesForTodayMiles.isEmpty() 
				|| hosStatusChangesForTodayMiles.get(0) == null)
		{
			scLast = statusChange;
		}
		else
		{
			// The baseline built above starts as the previous element, so the first loop pass
			// counts the distance up to the first change in the range.
			scLast = statusChange;
		}
					
		// Distance is added only for intervals that start while driving. jOdometer is preferred,
		// and the derived odometer is used when jOdometer is missing, zero or not increasing. Both
		// readings must be positive and rising. Example: driving at jOdometer 1000, next change at
		// 1042, adds 42.
		for(int i = 0 ; i < hosStatusChangesForTodayMiles.size() ; i++)
		{
			StatusChange scNext = hosStatusChangesForTodayMiles.get(i);					
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING)
			{
				if(scLast.getjOdometer() != null && scNext.getjOdometer() != null &&
						scNext.getjOdometer() > scLast.getjOdometer() &&
						scNext.getjOdometer() > 0 && scLast.getjOdometer() > 0)
				{										
					mileageToday += (scNext.getjOdometer() - scLast.getjOdometer());
				}
				else if(scNext.getDerivedOdometer() != null && scLast.getDerivedOdometer() != null &&
						scNext.getDerivedOdometer() > scLast.getDerivedOdometer() &&
						scNext.getDerivedOdometer() > 0 && scLast.getDerivedOdometer() > 0)
				{										
					mileageToday += (scNext.getDerivedOdometer() - scLast.getDerivedOdometer());
				}
			}					
			scLast = scNext;
		}	
				
		// The driver's current local time is converted to UTC milliseconds so it can be compared
		// with the UTC range bounds.
		DriverTimezone hosTimeZone = driverManager.getSelectedTimezone(driverId);
		Calendar driverLocalNow = DateUtils.getDriverLocalCalendarNow(hosTimeZone);
		Calendar utcCalendar = DateUtils.driverLocalCalendarToUtcCalendar(driverLocalNow, hosTimeZone);
		long driverLocalNowInUtcMillis = utcCalendar.getTimeInMillis();
		
		// Current day summary screen
		if (startTime <= driverLocalNowInUtcMillis && endTime >= driverLocalNowInUtcMillis)
		{
			// process the odometer
			if (scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING) {
				// Only when the range contains now and the driver is still driving, the distance
				// from the last change to the live odometer reading is added.
				if (scLast.getjOdometer() != null && StatusMachine.getInstance().getCurrentOdometer() > scLast.getjOdometer() && scLast.getjOdometer() > 0) {
					mileageToday += (StatusMachine.getInstance().getCurrentOdometer() - scLast.getjOdometer());
				} else if (scLast.getDerivedOdometer() != null && StatusMachine.getInstance().getCurrentDerivedOdometer() > scLast.getDerivedOdometer() && scLast.getDerivedOdometer() > 0) {
					mileageToday += (StatusMachine.getInstance().getCurrentDerivedOdometer() - scLast.getDerivedOdometer());
				}
			}
		}
	}

	/**
	 * Calculates totals used at the bottom of the summary screen for 7 days and 8 days.
	 * This handles driving and on duty times.
	 * (Won't handle neither OFF-duty nor SBx for 7/8 totals).
	 */
	public long getDaysTotal(List<StatusChange> statusChangesForSeveralDays)
	{
		// A null or empty list gives 0.
		if(statusChangesForSeveralDays == null || statusChangesForSeveralDays.size() == 0)
			return 0;
		
		long daysTotal = 0;
		
		// Starting scLast at the first entry makes the first pass add zero; later passes add the
		// gap from each change to the next.
		StatusChange scLast = statusChangesForSeveralDays.get(0);							
									
		for(int i = 0 ; i < statusChangesForSeveralDays.size() ; i++)
		{
			StatusChange scNext = statusChangesForSeveralDays.get(i);					
			// Only driving and on-duty-not-driving time count; off duty, sleeper berth and other
			// codes add nothing.
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING || 
					scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			{
				// An entry that carries a weekly reset time clears the sum before its own interval
				// is added, so only time since the latest reset remains.
				if(scLast.getLastWeeklyResetDateTimeUtc() != null)
					daysTotal = 0;
									
				daysTotal += scNext.getStatusDateTimeUtc().getMillis() - scLast.getStatusDateTimeUtc().getMillis();
			}	
			
			scLast = scNext;
		}	
		
		// The status that is still open is closed below at one of three points, depending on where
		// the range lies relative to now.
		DriverTimezone driverTimezone = driverManager.getSelectedTimezone(driverId);
		Calendar driverLocalNow = DateUtils.getDriverLocalCalendarNow(driverTimezone);
		Calendar utcCalendar = DateUtils.driverLocalCalendarToUtcCalendar(driverLocalNow, driverTimezone);
		long driverLocalNowInUtcMillis = utcCalendar.getTimeInMillis();
		
		// Range in the future: the open interval is closed at startTime.
		if (startTime > driverLocalNowInUtcMillis)
		{
			//For Future Day
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING || 
					scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING){
								
				if(scLast.getLastWeeklyResetDateTimeUtc() != null){
					daysTotal = 0;
				}
				
				// Uses the same reset rule as inside the loop.
				daysTotal += startTime - scLast.getStatusDateTimeUtc().getMillis();
			}

		}
		else if (endTime < driverLocalNowInUtcMillis)
		 {
			 // Range already over: the open interval is closed at endTime. Example: on duty from 2
			 // h before endTime adds 7,200,000 ms.
			 if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING || 
						scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING){			
									
					if(scLast.getLastWeeklyResetDateTimeUtc() != null){
						daysTotal = 0;
					}
					
					daysTotal += endTime - scLast.getStatusDateTimeUtc().getMillis();
				}	
		 }
		
		else
		{
			// Range contains now: the open interval runs up to the driver's current time in UTC.
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING || 
					scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING){
								
				if(scLast.getLastWeeklyResetDateTimeUtc() != null){
					daysTotal = 0;
				}
				
				daysTotal += driverLocalNowInUtcMillis - scLast.getStatusDateTimeUtc().getMillis();
			}	
		}

		return daysTotal;
	}
	
	/**
	 * Calculates the today status totals on the summary screen.
	 */
	private void updateTodayStatus(List<StatusChange> hosStatusChangesForTodayStatus)
	{
		// All four totals are reset so repeated calls do not accumulate.
		onDutyToday = 0;
		drivingToday = 0;
		offDutyToday = 0;
		sleeperBerthToday = 0;
		// The status in force before startTime opens the range. With no prior record the driver is
		// taken as off duty.
		StatusChange hosStatusChange = StatusChangeDBService.getInstance().getPriorStatusChange(startTime, driverId);
		if(hosStatusChange == null)
		{
			hosStatusChange = new StatusChange();
			hosStatusChange.setStatusCode((byte)ClassConstants.STATUS_CODE_OFF_DUTY);
		}
		DateTime startTimeUtc = new DateTime(startTime);

		// The baseline is moved to startTime so time before the range is never counted.
		hosStatusChange.setStatusDateTimeUtc(startTimeUtc);
		
		StatusChange scLast = hosStatusChange;			
								
		// Each gap goes to the earlier change's status. Codes outside the four statuses add to no
		// total.
		for(int i = 0 ; i < hosStatusChangesForTodayStatus.size() ; i++)
		{
			StatusChange scNext = hosStatusChangesForTodayStatus.get(i);					
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING)
			{
				drivingToday += scNext.getStatusDateTimeUtc().getMillis() - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
			{
				offDutyToday += scNext.getStatusDateTimeUtc().getMillis() - scLast.getStatusDateTimeUtc().getMillis();
			}
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			{
				onDutyToday += scNext.getStatusDateTimeUtc().getMillis() - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH)
			{
				sleeperBerthToday += scNext.getStatusDateTimeUtc().getMillis() - scLast.getStatusDateTimeUtc().getMillis();
			}	
			
			scLast = scNext;
		}	
		
		// The open status is closed with the same three-way rule as getDaysTotal, using the
		// driver's current time converted to UTC.
		DriverTimezone driverTimezone = driverManager.getSelectedTimezone(driverId);
		Calendar driverLocalNow = DateUtils.getDriverLocalCalendarNow(driverTimezone);
		Calendar utcCalendar = DateUtils.driverLocalCalendarToUtcCalendar(driverLocalNow, driverTimezone);
		long driverLocalNowInUtcMillis = utcCalendar.getTimeInMillis();
		// Future range: the close point is startTime, so a baseline with no later changes adds 0.
		if (startTime > driverLocalNowInUtcMillis)
		{
			//For Future Day
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING)
			{
				drivingToday += startTime - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
			{
				offDutyToday += startTime - scLast.getStatusDateTimeUtc().getMillis();
			}
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			{
				onDutyToday += startTime - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH)
			{
				sleeperBerthToday += startTime - scLast.getStatusDateTimeUtc().getMillis();
			}
		}
		else if (endTime < driverLocalNowInUtcMillis)
		 {
			//For Previous Day
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING)
			{
				// Past range: for example, off duty 2 h before endTime adds 7,200,000 ms to
				// offDutyToday.
				drivingToday += endTime - scLast.getStatusDateTimeUtc().getMillis();
			}
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
			{
				offDutyToday += endTime - scLast.getStatusDateTimeUtc().getMillis();
			}
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			{
				onDutyToday += endTime - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH)
			{
				sleeperBerthToday += endTime - scLast.getStatusDateTimeUtc().getMillis();
			}
			
		 }
		else
		{
			// Range contains now: the last status is counted up to the current moment.
			if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING)
			{
				drivingToday += driverLocalNowInUtcMillis - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
			{
				offDutyToday += driverLocalNowInUtcMillis - scLast.getStatusDateTimeUtc().getMillis();
			}
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			{
				onDutyToday += driverLocalNowInUtcMillis - scLast.getStatusDateTimeUtc().getMillis();
			}	
			else if(scLast.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH)
			{
				sleeperBerthToday += driverLocalNowInUtcMillis - scLast.getStatusDateTimeUtc().getMillis();
			}	
		}
	}
	
	/**
	 * Makes a new list that contains only the detail lines (no hourly lines).
	 */
	private List<StatusChange> tidyForToday(List<StatusChange> hosStatusChanges)
	{
		// A new list is returned, and the input is never modified.
		List<StatusChange> hosStatusChangesForTodayMiles = new ArrayList<StatusChange>();
		for (StatusChange statusChange : hosStatusChanges)
		{
			if (!statusChange.isHourly())
				hosStatusChangesForTodayMiles.add(statusChange);
		}
		return hosStatusChangesForTodayMiles;
	}
	
	/**
	 * Makes a new list that contains remark lines and 
	 * excludes status change lines with the same status as the previous line (except OFF with Waiting time vs. OFF without Waiting time).
	 */
	private List<StatusChange> tidyForListView(List<StatusChange> hosStatusChanges)
	{
		List<StatusChange> hosStatusChangesForListView = new ArrayList<StatusChange>();
		StatusChange lastStatusChange = null;
		for (StatusChange statusChange : hosStatusChanges)
		{
			// Hourly lines are skipped unless they carry a remark.
			if (statusChange.isHourly() && !statusChange.isRemark())
				continue;
			
			// A line is kept if it is the first one, if its status differs from the previous line,
			// if it is OFF after OFF with a different waiting-time flag, or if it adds a remark
			// after a line with a blank or null remark.
			if (lastStatusChange == null || lastStatusChange.getStatusCode() != statusChange.getStatusCode() ||
					(lastStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY && statusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY 
					&& lastStatusChange.isWaitingTime() != statusChange.isWaitingTime()) ||
					((lastStatusChange.getRemark() == null || lastStatusChange.getRemark().equals("")) && 
							statusChange.getRemark() != null && !statusChange.getRemark().equals("")))
				hosStatusChangesForListView.add(statusChange);
			
			// Updated for every line that passed the hourly filter, including dropped repeats, so
			// a run of the same status is compared line by line and keeps only its first line.
			lastStatusChange = statusChange;
		}
		return hosStatusChangesForListView;
	}
	
	/**
	 * Returns the data in a form needed to update the 24 hour status graph.  0 onduty, 1 driving, 2 sleeper, 3 offduty
	 */
	private List<CtrlHosGraph.GraphData> getGraphDataFromStatus(long startTime, long endTime, List<StatusChange> statusChanges)
	{
		// Opens the graph at startTime with the prior status, or with off duty if there is none,
		// matching updateTodayStatus.
		StatusChange lastStatusChange = StatusChangeDBService.getInstance().getPriorStatusChange(startTime, driverId);
		if(lastStatusChange == null)
		{
			lastStatusChange = new StatusChange();
			lastStatusChange.setStatusCode((byte)ClassConstants.STATUS_CODE_OFF_DUTY);
		}
		DateTime startTimeUtc = new DateTime(startTime);

		lastStatusChange.setStatusDateTimeUtc(startTimeUtc);

	
		// This changes the caller's list; process passes a fresh copy for this reason.
		statusChanges.add(0, lastStatusChange); 
		
		List<CtrlHosGraph.GraphData> graphDatas = new ArrayList<CtrlHosGraph.GraphData>();
		StatusChange prevHosStatusChange = null;
		// Each entry after the first emits a segment for the previous status, with a length equal
		// to the gap between the two. Orange is used only for off duty with waiting time.
		for (int i = 0 ; i < statusChanges.size() ; i++)
		{
			StatusChange hosStatusChange = statusChanges.get(i);
			
			if (prevHosStatusChange != null)
			{
				CtrlHosGraph.GraphData graphData = new CtrlHosGraph.GraphData();
				graphData.setStatusDY(statusCodeToGraphData(prevHosStatusChange.getStatusCode()));
				graphData.setTimeInMillis(hosStatusChange.getStatusDateTimeUtc().getMillis() - prevHosStatusChange.getStatusDateTimeUtc().getMillis());
				if (prevHosStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
					graphData.setUseOrangeColor(prevHosStatusChange.isWaitingTime());
				else
					graphData.setUseOrangeColor(false);
				graphDatas.add(graphData);
			}
			
			prevHosStatusChange = hosStatusChange;
			
			// The last status lasts until now, or until the end of the range if that is earlier
			if (i == statusChanges.size() - 1)
			{
				// The final segment is dropped when its status maps to −1.
				int statusDY = statusCodeToGraphData(hosStatusChange.getStatusCode());
				if (statusDY < 0)
					break;
				CtrlHosGraph.GraphData graphData = new CtrlHosGraph.GraphData();
				graphData.setStatusDY(statusDY);
				
				// The final segment runs to the device's current time, or stops at endTime when
				// that is earlier. Example: status set 3 h before endTime on a past day gives
				// 10,800,000 ms.
				long currentTime = TimeProvider.getInstance().getCurrentDeviceTimeMillis();
				if ( currentTime > endTime)
					graphData.setTimeInMillis(endTime - hosStatusChange.getStatusDateTimeUtc().getMillis());
				else
					graphData.setTimeInMillis(currentTime - hosStatusChange.getStatusDateTimeUtc().getMillis());
				if (hosStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY)
					graphData.setUseOrangeColor(hosStatusChange.isWaitingTime());
				else
					graphData.setUseOrangeColor(false);
				graphDatas.add(graphData);
				break;
			}
		}
		
		return graphDatas;
	}
	
	/**
	 * Returns the y value for the 24 hour status graph data
	 */
	private int statusCodeToGraphData(int statusCode)
	{
		// Codes other than the four statuses stay −1, which getGraphDataFromStatus uses to skip
		// the final segment.
		int graphData = -1;
		if (statusCode == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING)
			graphData = 0;
		if (statusCode == ClassConstants.STATUS_CODE_DRIVING)
			graphData = 1;
		if (statusCode == ClassConstants.STATUS_CODE_SLEEPER_BERTH)
			graphData = 2;
		if (statusCode == ClassConstants.STATUS_CODE_OFF_DUTY)
			graphData = 3;	
		
		return graphData;
	}
}
