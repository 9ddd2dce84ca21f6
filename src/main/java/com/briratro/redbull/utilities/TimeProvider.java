/*
 * Keeps one shared clock that holds the most recent Genx and server time readings and moves each
 * forward by the time elapsed since it was taken. Each reading is stored with
 * SystemClock.elapsedRealtime, a monotonic count, so later changes to the device wall clock do not
 * shift the estimates. checkForTimeDiscrepancy compares both estimates with device time to decide
 * whether the device clock looks wrong.
 */
package com.briratro.redbull.utilities;

import android.os.SystemClock;

import com.briratro.redbull.Constants;
import com.briratro.redbull.logging.FMLogger;

import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

public class TimeProvider {

	private static TimeProvider instance = null;
	
	/**
	 * The threshold is in minutes and checked with a strict greater-than, so a 16-minute
	 * difference counts as suspect and 15 minutes does not.
	 */
	private static int TIME_DIFFERENCE_THRESHOLD = 15;

	/**
	 * Each reading is paired with the elapsedRealtime value at the moment it was stored; the
	 * getters add the difference to the reading.
	 */
	private DateTime genxUtc = null;
	private long timeElapsedSinceGenxReading = 0;
	private DateTime serverUtc = null;
	private long timeElapsedSinceServerTimeReading = 0;

	private boolean timeWarpEnabled = false;
	private DateTime timeWarpBaseDateTime = null;
	private int warpFactor = 1;

	private TimeProvider() {
		timeWarpEnabled = false;
		warpFactor = Constants.WARP_FACTOR;
		if (timeWarpEnabled) {
			timeWarpBaseDateTime = new DateTime(DateTimeZone.UTC);
		}
	}

	public static TimeProvider getInstance() {
		if (instance == null) {
			instance = new TimeProvider();
		}

		return instance;
	}

	/**
	 * With warping on, the time elapsed since the base is multiplied and added to the device time,
	 * so the clock runs warpFactor+1 times as fast. With factor 2 and 10 s since the base, it
	 * returns base plus 30 s. Warping needs timeWarpBaseDateTime to be set.
	 */
	public DateTime getCurrentDeviceDateTime() {		
		DateTime returnTime = new DateTime(DateTimeZone.UTC);
		if (timeWarpEnabled) {
			DateTime deviceTime = new DateTime(DateTimeZone.UTC);
			long diff = deviceTime.getMillis() - timeWarpBaseDateTime.getMillis();
			diff = diff * warpFactor;
			returnTime = new DateTime(deviceTime.getMillis() + diff, DateTimeZone.UTC);
		}

		return returnTime;
	}

	public long getCurrentDeviceTimeMillis() {
		return getCurrentDeviceDateTime().getMillis();
	}

	/**
	 *
	 * @param strTime string representation of time provided by Genx. expects format of MM/dd/yyyy HH:mm:ss
	 */
	public synchronized void setGenxTime(String strTime) {
		try {
			String regex = "\\d\\d/\\d\\d/\\d\\d\\d\\d\\s\\d\\d:\\d\\d:\\d\\d";
			
			// Strings that do not match the expected shape are ignored without logging, and the
			// previous Genx reading stays in place.
			if (Pattern.matches(regex, strTime)) {
				// Turning every separator into | gives six parts in the order month, day, year,
				// hour, minute, second.
				String[] sDtData = strTime.replace("/", "|").replace(" ","|").replace(":", "|").split("\\|");
	
				DateTime dateTime = new DateTime(DateTimeZone.UTC);
				// Fields are applied to the current UTC time, with month and year set before day,
				// so the day is checked against the target month and year. An invalid day throws,
				// the exception is logged below, and genxUtc is not changed; the current
				// milliseconds are kept.
				dateTime = dateTime.withMonthOfYear(Integer.valueOf(sDtData[0]));
				dateTime = dateTime.withYear(Integer.valueOf(sDtData[2]));
				dateTime = dateTime.withDayOfMonth(Integer.valueOf(sDtData[1]));
				dateTime = dateTime.withHourOfDay(Integer.valueOf(sDtData[3]));
				dateTime = dateTime.withMinuteOfHour(Integer.valueOf(sDtData[4]));
				dateTime = dateTime.withSecondOfMinute(Integer.valueOf(sDtData[5]));
	
				this.genxUtc = dateTime;
				timeElapsedSinceGenxReading = SystemClock.elapsedRealtime();
			}
		}
		catch (Exception e) {
			FMLogger.getInstance().error("TimeProvider: Could not set genx time: ", e);
		}
	}

	/**
	 * Returns null until a Genx reading is stored. If 90000 ms have passed since a 12:00:00
	 * reading, the result is 12:01:30 in UTC.
	 */
	public synchronized DateTime getGenxTimeForStatus() {
		DateTime genxAsDate = null;
		if (genxUtc != null) {
			DateTime genxNow = new DateTime(DateTimeZone.UTC);
			long currentET = SystemClock.elapsedRealtime();
			genxAsDate = genxNow.withMillis(genxUtc.getMillis() + (currentET - timeElapsedSinceGenxReading));
		}

		return genxAsDate;
	}

	public synchronized void setServerTime(DateTime time) {
		// Passing null clears the server reading, so getServerTimeForStatus returns null again.
		this.serverUtc = time;
		timeElapsedSinceServerTimeReading = SystemClock.elapsedRealtime();
	}

	public synchronized DateTime getServerTimeForStatus() {	
		DateTime serverTime = null;
		if (serverUtc != null) {
			DateTime serverNow = new DateTime(DateTimeZone.UTC);
			long currentET = SystemClock.elapsedRealtime();
			serverTime = serverNow.withMillis(serverUtc.getMillis() + (currentET - timeElapsedSinceServerTimeReading));
		}

		return serverTime;
	}

	public boolean checkForTimeDiscrepancy() {
		DateTime serverTime = getServerTimeForStatus();
		DateTime genxTime = getGenxTimeForStatus();
		DateTime deviceTime = getCurrentDeviceDateTime();

		// A missing source leaves its difference at 0, so it can never pass the threshold on its
		// own account.
		int deviceGenxDiffMinutes = 0;
		int deviceServerDiffMinutes = 0;
		boolean timeIsSuspect = false;
		
		if (genxTime != null && deviceTime != null) {
			// minutesBetween counts whole minutes only, so a gap of 15 min 59 s counts as 15 and
			// is not flagged.
			Minutes deviceGenxDiff = Minutes.minutesBetween(deviceTime, genxTime);
			deviceGenxDiffMinutes = Math.abs(deviceGenxDiff.getMinutes());
		}
		
		if (serverTime != null && deviceTime != null) {
			Minutes deviceServerDiff = Minutes.minutesBetween(deviceTime, serverTime);
			deviceServerDiffMinutes = Math.abs(deviceServerDiff.getMinutes());
		}
		
		if (serverTime != null && genxTime != null) {
			Minutes genxServerDiff = Minutes.minutesBetween(genxTime, serverTime);
			int genxServerDiffMinutes = Math.abs(genxServerDiff.getMinutes());
		}

		// With both sources present, the time is suspect only when the device differs from each of
		// them by more than the threshold.
		if (deviceServerDiffMinutes > TIME_DIFFERENCE_THRESHOLD && deviceGenxDiffMinutes > TIME_DIFFERENCE_THRESHOLD) {
			
			FMLogger
				.getInstance()
				.info("Showing device time alert dialog - Device Time: " + deviceTime + " Server Time: " + 
						serverTime + " Genx Time: " + genxTime);
			timeIsSuspect = true;
		}
	
		// The three checks each require a different set of sources, so at most one of them logs on
		// any call; with neither source present, the result is false.
		if (deviceServerDiffMinutes > TIME_DIFFERENCE_THRESHOLD && genxTime == null) {
			FMLogger
				.getInstance()
				.info("Showing device time alert dialog - Device Time: " + deviceTime + " Server Time: " + serverTime);
			timeIsSuspect = true;
		}

		if (deviceGenxDiffMinutes > TIME_DIFFERENCE_THRESHOLD && serverTime == null) {
			FMLogger
					.getInstance()
					.info("Showing device time alert dialog - Device Time: " + deviceTime + " Genx Time: " + genxTime);
			timeIsSuspect = true;
		}
		return timeIsSuspect;
	}
}
