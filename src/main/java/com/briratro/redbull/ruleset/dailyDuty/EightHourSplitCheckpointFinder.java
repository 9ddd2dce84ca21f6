/*
 * Scans a status list, expected in ascending time order, for the latest daily-reset checkpoint. A
 * checkpoint comes from either one unbroken rest of at least the total break time, or two
 * sleeper-berth periods whose lengths together reach it. Off-duty and sleeper-berth intervals add
 * to a running breakTime that any duty or driving interval clears. Sleeper-berth periods long
 * enough to be splits become first and second candidates, and when two candidates pair, the
 * earlier one becomes the checkpoint. The result also reports the latest break and sleeper-berth
 * start times and the length of the pending first split.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;

import java.util.ArrayList;

public class EightHourSplitCheckpointFinder implements DailyCheckpointFinder {

	@Override
	public DailyResetResult getDailyResetTimes(DailyCheckpointFinderParams params) {
		StatusChange scCur = null;
		StatusChange scPrev = null;
        
        StatusChange checkpoint = null;
        StatusChange checkpointPart1Candidate = null;
        StatusChange checkpointPart2Candidate = null;
        long breakTime = 0;
        // Only a starting value; if no rest is found it stays FULL_BREAK, so callers must test the
        // checkpoint for null rather than rely on this type.
        RegulationUtils.RestType lastRestType = RegulationUtils.RestType.FULL_BREAK;
        long mostRecentSleeperBerthTime = 0;
        long mostRecentBreakTime = 0;
        long timeInFirstSleeperSplit = 0;
        long timeInSecondSleeperSplit = 0;
        long checkPointCandidate1BreakLength = 0;
        long checkPointCandidate2BreakLength = 0;
        
        
        ArrayList<StatusChange> statusChangeList = (ArrayList<StatusChange>) params.getStatusList();
        long resetTotalMillis = params.getTotalBreakTime();
        long minimumSplitBreak = params.getMinimumSplitBreakDuration();
        
        for (int i = 0; i < statusChangeList.size(); i++) {
            scCur = statusChangeList.get(i);
            
            if (scPrev != null){
                
                // If prev is off duty
                if (RegulationUtils.isOffDuty(scPrev)) {
                    breakTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                    
                    // If curr is on duty or driving, check to see if this counts as a full break.
                    if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                        // The checkpoint is the duty or driving status that ends the rest.
                        if (breakTime >= resetTotalMillis) {
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            checkpoint = scCur;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            breakTime = 0;
                            
                            // The continue skips the scPrev update at the end of the loop, so it
                            // is done here first; otherwise the next interval would be measured
                            // from the older status.
                            scPrev = scCur; 
                            continue; // **** CONTINUE ****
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
                        // breakTime holds the whole run of rest, so off-duty time followed by
                        // sleeper berth can together form a full break.
                        if (breakTime >= resetTotalMillis) {
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            checkpoint = scCur;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            breakTime = 0;
                            
                            scPrev = scCur;
                            continue; // **** CONTINUE ****
                        }
                        else if (currentSleeperBerthTime >= minimumSplitBreak && currentSleeperBerthTime < resetTotalMillis){
                        	lastRestType = RegulationUtils.RestType.SLEEPER_BERTH_PART;
                        	if(checkpointPart1Candidate == null) {
                        		checkpointPart1Candidate = scCur;
                        		timeInFirstSleeperSplit = scCur.getTimeMillis() - scPrev.getTimeMillis();
                                checkPointCandidate1BreakLength = timeInFirstSleeperSplit;
                        	}
                        	else if(checkPointCandidate2BreakLength == 0 || scCur.getTimeMillis() - scPrev.getTimeMillis() + checkPointCandidate1BreakLength >= resetTotalMillis || currentSleeperBerthTime + checkPointCandidate2BreakLength >= resetTotalMillis) {
                        		// This runs when the new period pairs only with the second
                        		// candidate, which then moves to first place. With 2 h and 3 h
                        		// candidates, a new 7 h period gives 7+2 < 10 but 7+3 = 10, so the
                        		// pair becomes 3 h then 7 h.
                        		if(checkPointCandidate2BreakLength != 0 && currentSleeperBerthTime + checkPointCandidate1BreakLength < resetTotalMillis) {
                        			checkpointPart1Candidate = checkpointPart2Candidate;
                        			checkPointCandidate1BreakLength = checkPointCandidate2BreakLength;
                        			timeInFirstSleeperSplit = timeInSecondSleeperSplit;
                        		}
                        		timeInSecondSleeperSplit = scCur.getTimeMillis() - scPrev.getTimeMillis();
                        		checkpointPart2Candidate = scCur;
                        		checkPointCandidate2BreakLength = timeInSecondSleeperSplit;
                        	}
                        	
                        	// Example with a 10 h total: a 7 h split ended by going on duty
                        	// becomes the first candidate, and a later 3 h split becomes the
                        	// second. Since 3+7 reaches 10, the checkpoint is the end of the 7 h
                        	// period, and the 3 h split stays as the first candidate for the next
                        	// pair.
                        	if(checkpointPart1Candidate != null && checkpointPart2Candidate != null && currentSleeperBerthTime + timeInFirstSleeperSplit >= resetTotalMillis){
                        		if(checkpointPart1Candidate.getTimeMillis() > checkpointPart2Candidate.getTimeMillis()) {
                        			checkpoint = checkpointPart2Candidate;
                        			checkpointPart1Candidate = checkpointPart2Candidate;
                        			timeInFirstSleeperSplit = timeInSecondSleeperSplit;
                        		}
                        		else {
                        			checkpoint = checkpointPart1Candidate;
                        			checkpointPart1Candidate = checkpointPart2Candidate;
                        			checkPointCandidate1BreakLength = checkPointCandidate2BreakLength;
                        			timeInFirstSleeperSplit = checkPointCandidate2BreakLength;
                        		}
                        		checkpointPart2Candidate = null;
                                checkPointCandidate2BreakLength = 0;
                                timeInSecondSleeperSplit = 0;
                        		breakTime = 0;
                        		scPrev = scCur;
                                continue;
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
        
        return new DailyResetResult.Builder().lastBreakTime(mostRecentBreakTime).lastSleeperBerthTime(mostRecentSleeperBerthTime).timeInFirstSleeperSplit(timeInFirstSleeperSplit).checkpoint(checkpoint).lastRestType(lastRestType).build();
	}

}
