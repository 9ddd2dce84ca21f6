/*
 * Scans a time-ordered list of duty status changes to find the latest daily reset checkpoint,
 * allowing a reset to come either from one long rest or from two sleeper berth parts. Each
 * adjacent pair of statuses forms a segment whose length is the difference of their timestamps.
 * Off-duty and sleeper segments build up a running rest total, while driving segments build up
 * driving totals measured around up to two sleeper split candidates. A long enough rest, or two
 * sleeper parts that together reach the split requirement, moves the checkpoint and clears
 * candidate state. The result also carries the start of the last break, the last sleeper start and
 * the length of the first split part.
 */
package com.briratro.redbull.ruleset.dailyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.RegulationUtils.RestType;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinder;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinderParams;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetResult;

import java.util.ArrayList;

public class CanadaTenHourSplitCheckpointFinder implements DailyCheckpointFinder {

	/**
	 * Thirty minutes in milliseconds; a rest segment must be strictly longer than this to count
	 * toward the non-compulsory total.
	 */
	public final static long MINIMUM_BREAK = 1800000L;
	
	@Override
	public DailyResetResult getDailyResetTimes(DailyCheckpointFinderParams params) {
		StatusChange lastDailyReset = null;
		StatusChange lastSleeperBreakCandidate1 = null;
		StatusChange lastSleeperBreakCandidate2 = null;
		long fullBreakDuration = params.getTotalBreakTime();
		long splitBreakDuration = params.getTotalSplitBreakDurationRequirement();
		// The cast throws ClassCastException if the params hold any other List type. With fewer
		// than two statuses no segment is formed, so the checkpoint stays null and both times stay
		// zero.
		ArrayList<StatusChange> statuses = (ArrayList<StatusChange>) params.getStatusList();
		long compulsoryBreakTimeRequired = params.getCompulsoryBreakTime();
		long nonCompulsoryBreakTimeRequired = params.getNonCompulsoryBreakTime();
		// 13 hours
		long maxDrivingTime = 46800000L;
		// Length of the current unbroken run of off-duty and sleeper segments; any on-duty or
		// driving segment sets it back to zero.
		long statusDuration = 0;
		// Despite the name, this holds the end timestamp of the latest driving segment, not a
		// duration, and stays zero until driving is seen.
		long continuousDrivingHours = 0;
		StatusChange prevStatus = null;
		RestType restType = RestType.FULL_BREAK;
		long lastSleeperBerthTime = 0L;
		long lastBreakTime = 0L;
		long timeInFirstSleeperSplit = 0L;
		long candidate1Part = 0L;
		long candidate2Part = 0L;
		// Sum of rest segments longer than 30 minutes but shorter than the compulsory break; only
		// a full reset clears it, so short breaks from across the day count.
		long noncompulsoryBreakTime = 0L;
		long totalDrivingHoursBeforeCandidate = 0;
		long totalDrivingHoursAfterCandidate = 0;
		long drivingHours = 0L;
		
		for (int x = 0; x < statuses.size(); x++) {
			StatusChange status = statuses.get(x);
			
			// The first status only seeds prevStatus, since a segment needs two timestamps.
			if (prevStatus == null) {
				prevStatus = status;
				continue;
			}
			
			if (RegulationUtils.isOffDuty(prevStatus)) {
				long offDutyDuration = status.getTimeMillis() - prevStatus.getTimeMillis();
				
				if (offDutyDuration > MINIMUM_BREAK && offDutyDuration < compulsoryBreakTimeRequired) {
					noncompulsoryBreakTime += offDutyDuration;
				}
				
				statusDuration += offDutyDuration;
				
				// A full reset is recognized here only when the rest run ends at an on-duty or
				// driving status, which becomes the checkpoint. For example, with an 8 hour
				// compulsory and 2 hour non-compulsory requirement, an 8 hour rest before driving
				// falls short of a full break unless 2 hours of earlier 30-minute-plus breaks were
				// banked, because the 8 hour segment itself is not below the compulsory limit.
				if (RegulationUtils.isOnDutyOrDriving(status) && 
						(statusDuration >= fullBreakDuration 
								|| (noncompulsoryBreakTime >= nonCompulsoryBreakTimeRequired 
								&& statusDuration >= compulsoryBreakTimeRequired) ))
				{
					restType = RestType.FULL_BREAK;
					lastDailyReset = status;
					lastSleeperBreakCandidate1 = null;
					lastSleeperBreakCandidate2 = null;
					candidate1Part = 0L;
					candidate2Part = 0L;
					statusDuration = 0L;
					noncompulsoryBreakTime = 0L;
					totalDrivingHoursBeforeCandidate = 0L;
					totalDrivingHoursAfterCandidate = 0L;
					timeInFirstSleeperSplit = 0L;
				} else if (RegulationUtils.isSleeperBerth(status)) {
					lastSleeperBerthTime = status.getTimeMillis();
				}
			} else if (RegulationUtils.isSleeperBerth(prevStatus)) {
				long sleeperBerthDuration = status.getTimeMillis() - prevStatus.getTimeMillis();
				statusDuration += sleeperBerthDuration;
				if (sleeperBerthDuration > MINIMUM_BREAK 
						&& sleeperBerthDuration < compulsoryBreakTimeRequired) {
					noncompulsoryBreakTime += sleeperBerthDuration;
				}
				
				// Evaluate once the sleeper berth period ends, or when the compulsory and
				// non-compulsory break requirements are already met
				if (!RegulationUtils.isSleeperBerth(status) || 
						noncompulsoryBreakTime >= nonCompulsoryBreakTimeRequired && 
						statusDuration >= compulsoryBreakTimeRequired) {
					// Unlike the off-duty case, the checkpoint here can itself be a sleeper status
					// when the requirements are met mid-run.
					if (statusDuration >= fullBreakDuration 
							|| (noncompulsoryBreakTime >= nonCompulsoryBreakTimeRequired 
									&& statusDuration >= compulsoryBreakTimeRequired)) {
						restType = RestType.FULL_BREAK;
						lastDailyReset = status;
						candidate1Part = 0L;
						candidate2Part = 0L;
						lastSleeperBreakCandidate1 = null;
						lastSleeperBreakCandidate2 = null;
						totalDrivingHoursBeforeCandidate = 0L;
						totalDrivingHoursAfterCandidate = 0L;
						timeInFirstSleeperSplit = 0L;
						statusDuration = 0L;
						noncompulsoryBreakTime = 0L;
					} else if (sleeperBerthDuration >= nonCompulsoryBreakTimeRequired && sleeperBerthDuration < fullBreakDuration 
							&& !RegulationUtils.hasDeferment(statuses)) { 
		
						if (lastSleeperBreakCandidate1 == null){ 
							// driving after the candidate must not exceed 13 hours and the last driving
							// must lie within 18 hours of the last reset
							if (totalDrivingHoursAfterCandidate <= maxDrivingTime
								&& (continuousDrivingHours == 0L || (continuousDrivingHours != 0L 
								&& continuousDrivingHours - (lastDailyReset != null ? lastDailyReset.getTimeMillis() : continuousDrivingHours) <= 64800000L))) {
								
								restType = RestType.SLEEPER_BERTH_PART;
								lastSleeperBreakCandidate1 = status;
								candidate1Part = status.getTimeMillis() - prevStatus.getTimeMillis();
								timeInFirstSleeperSplit = candidate1Part;
							} 
						} else { // two sleeper berths to consider - see if we have met our split requirements                        
							// driving after the first candidate must not exceed 13 hours and the last driving
							// must lie within 16 hours of the last reset
							if ((candidate2Part == 0L 
									|| status.getTimeMillis() - prevStatus.getTimeMillis() + candidate1Part >= splitBreakDuration
									|| sleeperBerthDuration + candidate2Part >= splitBreakDuration)
									&& totalDrivingHoursAfterCandidate <= maxDrivingTime && (continuousDrivingHours == 0L || (continuousDrivingHours != 0L 
									&& continuousDrivingHours - (lastDailyReset != null ? lastDailyReset.getTimeMillis() : continuousDrivingHours) <= 57600000L))) {
									// The new part does not pair with the first, so the older
									// second candidate moves into the first slot to pair with the
									// new one.
									if (candidate2Part != 0L && sleeperBerthDuration + candidate1Part < splitBreakDuration) {
										lastSleeperBreakCandidate1 = lastSleeperBreakCandidate2;
										candidate1Part = candidate2Part;
										timeInFirstSleeperSplit = candidate2Part;
										totalDrivingHoursBeforeCandidate = totalDrivingHoursAfterCandidate;
										totalDrivingHoursAfterCandidate = 0L;
									}
									lastSleeperBreakCandidate2 = status;
									candidate2Part = status.getTimeMillis() - prevStatus.getTimeMillis();
							} 
							
							// drop the current first break if cumulative driving time exceeds 13 hours
							if (totalDrivingHoursAfterCandidate + totalDrivingHoursBeforeCandidate > maxDrivingTime) {
								// The second candidate becomes the first, and the driving totals
								// shift with it.
								lastSleeperBreakCandidate1 = lastSleeperBreakCandidate2;
								lastSleeperBreakCandidate2 = null;
								candidate1Part = candidate2Part;
								timeInFirstSleeperSplit = candidate2Part;
								totalDrivingHoursBeforeCandidate = totalDrivingHoursAfterCandidate;
								totalDrivingHoursAfterCandidate = 0L;
								// the previous status is advanced before moving on
								prevStatus = status;
								continue;
							} else if (lastSleeperBreakCandidate1 != null && lastSleeperBreakCandidate2 != null && (sleeperBerthDuration + timeInFirstSleeperSplit >= splitBreakDuration)) {                            
								lastDailyReset = lastSleeperBreakCandidate1;
								lastSleeperBreakCandidate1 = lastSleeperBreakCandidate2;
								totalDrivingHoursBeforeCandidate = totalDrivingHoursAfterCandidate;
								candidate1Part = candidate2Part;
								timeInFirstSleeperSplit = sleeperBerthDuration;
								
								totalDrivingHoursAfterCandidate = 0L;
								lastSleeperBreakCandidate2 = null;
								candidate2Part = 0L;
								statusDuration = 0L;
							}
						}
					}
				}
			} else if (RegulationUtils.isOnDutyOrDriving(prevStatus)) {
				statusDuration = 0L;
				if (RegulationUtils.isOffDutyOrSB(status)) {
					lastBreakTime = status.getTimeMillis();
				}
				if (RegulationUtils.isSleeperBerth(status)) {
					lastSleeperBerthTime = status.getTimeMillis();
				}
				if (RegulationUtils.isDriving(prevStatus)) {
					drivingHours = status.getTimeMillis() - prevStatus.getTimeMillis();
					continuousDrivingHours = status.getTimeMillis();
					
					// Driving before any candidate adds to the before total; driving after only
					// the first candidate adds to the after total; once both candidates are set,
					// neither total grows.
					if (lastSleeperBreakCandidate1 == null) {
						totalDrivingHoursBeforeCandidate += drivingHours;
					} else if (lastSleeperBreakCandidate1 != null && lastSleeperBreakCandidate2 == null) {
						totalDrivingHoursAfterCandidate += drivingHours;
						
						// If the sleeper break is dropped, reset the timeInFirstSleeperSplit to 0
						if (totalDrivingHoursAfterCandidate > maxDrivingTime
								|| continuousDrivingHours == 0L
								|| (continuousDrivingHours != 0L 
								&& (continuousDrivingHours -  (lastDailyReset != null ? lastDailyReset.getTimeMillis() : continuousDrivingHours) > 57600000L))) {
							// drop the current first break if any of these conditions are hit
							lastSleeperBreakCandidate1 = null;
							candidate1Part = 0L;
							timeInFirstSleeperSplit = 0L;
							restType = RestType.FULL_BREAK;
						}
					} 
				}
			}
			
			prevStatus = status;
		}
		
		// lastBreakTime and lastSleeperBerthTime stay zero when no such transition occurred, and
		// restType stays FULL_BREAK unless a candidate was taken.
		return new DailyResetResult.Builder().lastBreakTime(lastBreakTime)
				.lastSleeperBerthTime(lastSleeperBerthTime)
				.timeInFirstSleeperSplit(timeInFirstSleeperSplit)
				.checkpoint(lastDailyReset).lastRestType(restType).build();
	}
}
