/*
 * Scans a status list, expected in ascending time order, for the latest daily-reset checkpoint. A
 * checkpoint comes from either one rest of at least the total break time, or a pair made of a
 * short rest and a long sleeper-berth period. Off-duty and sleeper-berth intervals add to a
 * running breakTime that a duty or driving interval clears. A short rest (off duty, or sleeper
 * berth under maximumSplitBreak) is held in checkpointPart1Candidate and a long sleeper-berth
 * period in checkpointPart2Candidate. Once one of each exists, the earlier becomes the checkpoint
 * and both are cleared.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;

import java.util.ArrayList;

public class TenHourSplitCheckpointFinder implements DailyCheckpointFinder {

	@Override
	public DailyResetResult getDailyResetTimes(DailyCheckpointFinderParams params) {
		StatusChange scCur = null;
		StatusChange scPrev = null;
        
        StatusChange checkpoint = null;
        StatusChange checkpointPart1Candidate = null;
        StatusChange checkpointPart2Candidate = null;
        long breakTime = 0;
        // Only a starting value; a null checkpoint is what shows that no reset was found.
        RegulationUtils.RestType lastRestType = RegulationUtils.RestType.FULL_BREAK;
        long mostRecentSleeperBerthTime = 0;
        long mostRecentBreakTime = 0;
        
        
        ArrayList<StatusChange> statusChangeList = (ArrayList<StatusChange>) params.getStatusList();
        long resetTotalMillis = params.getTotalBreakTime();
        long minimumSplitBreak = params.getMinimumSplitBreakDuration();
        long maximumSplitBreak = params.getMaximumSplitBreakDuration();
        
        for (int i = 0; i < statusChangeList.size(); i++) {
            scCur = statusChangeList.get(i);
            
            if (scPrev != null){
                
                // If prev is off duty
                if (RegulationUtils.isOffDuty(scPrev)) {
                    breakTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                    
                    // If curr is on duty or driving, check to see if this counts as a full or split break.
                    if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                        if (breakTime >= resetTotalMillis) {
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            checkpoint = scCur;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            breakTime = 0;
                            
                            scPrev = scCur; 
                            continue; // **** CONTINUE ****
                        }
                        else if (breakTime >= minimumSplitBreak && breakTime < maximumSplitBreak) {
                            lastRestType = RegulationUtils.RestType.OFF_DUTY;
                            checkpointPart1Candidate = scCur;
                            if (checkpointPart2Candidate != null) {
                                // Whichever half ended first becomes the checkpoint. Example with
                                // min 2 h, max 7 h and total 10 h: 8 h of sleeper berth ended by
                                // going on duty is the long half. After more duty, 3 h off duty
                                // ended by duty is the short half, so the checkpoint is the end of
                                // the 8 h period.
                                if (checkpointPart1Candidate.getTimeMillis() > checkpointPart2Candidate.getTimeMillis()) {
                                    checkpoint = checkpointPart2Candidate;
                                }
                                else {
                                    checkpoint = checkpointPart1Candidate;
                                }
                                checkpointPart1Candidate = null;
                                checkpointPart2Candidate = null;
                                breakTime = 0;
                                
                                // The continue skips the scPrev update at the end of the loop, so
                                // that update is repeated before each continue.
                                scPrev = scCur;
                                continue; // **** CONTINUE ****
                            }
                        }

                    }
                    else if (RegulationUtils.isSleeperBerth(scCur)) {
                        mostRecentSleeperBerthTime = scCur.getTimeMillis();
                    }
                }
                // If prev is sleeper berth
                else if (RegulationUtils.isSleeperBerth(scPrev)) {
                    long currentSleeperBerthTime = scCur.getTimeMillis() - scPrev.getTimeMillis();
                    breakTime += currentSleeperBerthTime;
                    
                    // If curr is no longer sleeper berth check for a checkpoint
                    if (!RegulationUtils.isSleeperBerth(scCur)) {
                        if (breakTime >= resetTotalMillis) {
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            checkpoint = scCur;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            breakTime = 0;
                            
                            scPrev = scCur;
                            continue; // **** CONTINUE ****
                        }
                        else if (breakTime >= minimumSplitBreak && currentSleeperBerthTime < maximumSplitBreak) {
                            lastRestType = RegulationUtils.RestType.SLEEPER_BERTH_10_SHORT;
                            checkpointPart1Candidate = scCur;
                            if (checkpointPart2Candidate != null) {
                                if (checkpointPart1Candidate.getTimeMillis() > checkpointPart2Candidate.getTimeMillis()) {
                                    checkpoint = checkpointPart2Candidate;
                                }
                                else {
                                    checkpoint = checkpointPart1Candidate;
                                }
                                checkpointPart1Candidate = null;
                                checkpointPart2Candidate = null;
                                // breakTime is kept when the sleeper berth ends in off duty, so
                                // the continuing rest can still add toward a full break; only a
                                // move to duty or driving clears it.
                                if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                                    breakTime = 0;
                                }
                                
                                scPrev = scCur;
                                continue; // **** CONTINUE ****
                            }
                        }
                        else if (currentSleeperBerthTime >= maximumSplitBreak) {
                            lastRestType = RegulationUtils.RestType.SLEEPER_BERTH_10_LONG;
                            checkpointPart2Candidate = scCur;
                            if (checkpointPart1Candidate != null) {
                                if (checkpointPart1Candidate.getTimeMillis() > checkpointPart2Candidate.getTimeMillis()) {
                                    checkpoint = checkpointPart2Candidate;
                                }
                                else {
                                    checkpoint = checkpointPart1Candidate;
                                }
                                checkpointPart1Candidate = null;
                                checkpointPart2Candidate = null;
                                if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                                    breakTime = 0;
                                }
                                scPrev = scCur;
                                continue; // **** CONTINUE ****
                            }
                        }
                    } 
                }
                // If prev is on duty or driving
                else if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
                    // Any duty or driving interval ends the run of rest; mostRecentBreakTime
                    // records only rests that start straight after duty.
                    breakTime = 0;
                    if (RegulationUtils.isOffDutyOrSB(scCur)) {
                        mostRecentBreakTime = scCur.getTimeMillis();
                    }
                    if (RegulationUtils.isSleeperBerth(scCur)) {
                        mostRecentSleeperBerthTime = scCur.getTimeMillis();
                    }
                }
            }
            
            scPrev = scCur;
        }
        
        // timeInFirstSleeperSplit and isTimeSplit are not set, so they come back as 0 and false.
        return new DailyResetResult.Builder().lastBreakTime(mostRecentBreakTime).lastSleeperBerthTime(mostRecentSleeperBerthTime).checkpoint(checkpoint).lastRestType(lastRestType).build();
	}

}
