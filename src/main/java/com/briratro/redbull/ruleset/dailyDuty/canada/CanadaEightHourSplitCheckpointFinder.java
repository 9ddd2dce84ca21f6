/*
 * Scans a time-ordered list of status changes to find the latest daily reset point. That point is
 * either one unbroken OFF-duty or sleeper stretch reaching the total break time, or two
 * sleeper-berth splits that together reach it. One pass pairs each status with the one before it,
 * so each interval is judged by the status that opened it. Rest accumulates across back-to-back
 * rest intervals and is zeroed by any on-duty or driving interval. Split candidates sit in two
 * slots with their break lengths and the driving time before and after the first, and are dropped
 * or shifted as driving limits are passed. The result reports the checkpoint, the last break and
 * sleeper starts, the first split length and whether the reset came from a split.
 */
package com.briratro.redbull.ruleset.dailyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinder;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinderParams;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetResult;

import java.util.ArrayList;

public class CanadaEightHourSplitCheckpointFinder implements DailyCheckpointFinder {

    @Override
    public DailyResetResult getDailyResetTimes(DailyCheckpointFinderParams params) {

        // The list must be in time order and be an ArrayList for the cast to succeed; each loop
        // step measures the interval from scPrev to scCur.
        ArrayList<StatusChange> statusChangeList = (ArrayList<StatusChange>) params.getStatusList();
        long resetTotalMillis = params.getTotalBreakTime();
        long minimumSplitBreak = params.getMinimumSplitBreakDuration();
        StatusChange checkpoint = null;
        StatusChange checkpointPart1Candidate = null;
        StatusChange checkpointPart2Candidate = null;
        // Cap on driving time before the first split candidate, after it, and before plus after
        // together; 15 h is 54,000,000 ms.
        final long MAX_DRIVING_TIME = 15 * 60 * 60 * 1000;         //15 hours
        // Becomes SLEEPER_BERTH_PART only when a first split candidate is accepted; a full reset
        // or a dropped candidate sets it back to FULL_BREAK.
        RegulationUtils.RestType lastRestType = RegulationUtils.RestType.FULL_BREAK;
        // breakTime is the rest accumulated since the last on-duty or driving interval, while the
        // three mostRecent values are timestamps, not durations.
        long breakTime = 0,mostRecentSleeperBerthTime = 0,mostRecentBreakTime = 0,mostRecentDrivingTime = 0;
        long timeInFirstSleeperSplit = 0, checkPointCandidate1BreakLength = 0, checkPointCandidate2BreakLength = 0;
        long drivingTimeBeforeCandidate1 = 0, drivingTimeAfterCandidate1 = 0;

        StatusChange scPrev = null;
        for (int i = 0; i < statusChangeList.size(); i++) {
            StatusChange scCur = statusChangeList.get(i);
            // The first status only seeds scPrev, and an interval whose opening status matches
            // none of the three branches below adds nothing and leaves breakTime as it was.
            if (scPrev != null) {
                // Keep track of the most recent time we've spent in OFF Duty and SB.
                if (RegulationUtils.isOffDutyNotWaiting(scPrev)) {
                    // OFF-duty time feeds the same running total as sleeper time, so 4 h OFF
                    // followed directly by 6 h SB counts as 10 h of rest.
                    breakTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                    if (RegulationUtils.isOnDutyOrDriving(scCur)) {
                        // A full reset from OFF duty is recognized only when the rest ends in
                        // on-duty or driving; OFF duty followed by SB keeps accumulating instead.
                        if (breakTime >= resetTotalMillis) {
                            // We found a checkpoint, will have to keep track of the new total in OFF Duty from now on
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            // The checkpoint is the status that ends the rest, the start of the
                            // new day, and all split candidates and driving counters are cleared
                            // because splits before a full reset no longer matter.
                            checkpoint = scCur;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            checkPointCandidate2BreakLength = checkPointCandidate1BreakLength = 0;
                            breakTime = 0;
                            drivingTimeBeforeCandidate1 = drivingTimeAfterCandidate1 = 0;
                            timeInFirstSleeperSplit = 0;
                            // continue skips the scPrev update at the bottom of the loop, so it is
                            // done here; the same holds for every continue below.
                            scPrev = scCur;
                            continue;
                        }
                    }
                    // Records when the driver moved from OFF duty into sleeper berth.
                    if (RegulationUtils.isSleeperBerth(scCur)) {
                        mostRecentSleeperBerthTime = scCur.getTimeMillis();
                    }
                } else if (RegulationUtils.isSleeperBerth(scPrev)) {
                    // Length of this one sleeper stretch alone, unlike breakTime, which may
                    // include OFF duty just before it; split candidates are judged on this
                    // single-stretch length.
                    long currentSleeperBerthTime = scCur.getTimeMillis() - scPrev.getTimeMillis();
                    breakTime += currentSleeperBerthTime;

                    if (!RegulationUtils.isSleeperBerth(scCur)) {
                        // Here the rest may end in OFF duty too, so SB followed by OFF duty yields
                        // a checkpoint only if the combined total already reaches the reset length
                        // when SB ends.
                        if (breakTime >= resetTotalMillis) {
                            // We found a checkpoint, will have to keep track of the new total in OFF Duty or SB from now on
                            lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            checkpoint = scCur;
                            checkPointCandidate2BreakLength = checkPointCandidate1BreakLength = 0;
                            checkpointPart1Candidate = null;
                            checkpointPart2Candidate = null;
                            drivingTimeBeforeCandidate1 = drivingTimeAfterCandidate1 = 0;
                            timeInFirstSleeperSplit = 0;
                            breakTime = 0;
                            scPrev = scCur;
                            continue;
                        } else if (currentSleeperBerthTime >= minimumSplitBreak && currentSleeperBerthTime < resetTotalMillis) {
                            // We found a valid split time, but not complete daily reset, so it could be one of the split times
                                if(checkpointPart1Candidate == null){
                                    // A first candidate needs at most 15 h of driving so far and
                                    // the last driving to end within 18 h (64,800,000 ms) of the
                                    // checkpoint; with no checkpoint the difference is zero, and
                                    // with no driving yet the check passes.
                                    if ((drivingTimeBeforeCandidate1 <= MAX_DRIVING_TIME )
                                        && (mostRecentDrivingTime == 0 || (mostRecentDrivingTime != 0 && (mostRecentDrivingTime
                                        - (checkpoint != null ? checkpoint.getTimeMillis() : mostRecentDrivingTime)) <= 18 * 60 * 60 * 1000))) {
                                        lastRestType = RegulationUtils.RestType.SLEEPER_BERTH_PART;
                                        checkpointPart1Candidate = scCur;
                                        timeInFirstSleeperSplit = scCur.getTimeMillis() - scPrev.getTimeMillis();
                                        checkPointCandidate1BreakLength = timeInFirstSleeperSplit;
                                    }
                                }
                                else {
                                    // A second candidate is replaced only if, together with the
                                    // first or the second (which then becomes the first), it reaches
                                    // the full reset length. The first second candidate is always taken.
                                    if ((checkPointCandidate2BreakLength == 0
                                            || (scCur.getTimeMillis() - scPrev.getTimeMillis() + checkPointCandidate1BreakLength >= resetTotalMillis)
                                            || currentSleeperBerthTime + checkPointCandidate2BreakLength >= resetTotalMillis)
                                            && (drivingTimeAfterCandidate1 <= MAX_DRIVING_TIME)
                                            && (mostRecentDrivingTime == 0 || (mostRecentDrivingTime != 0 && (mostRecentDrivingTime
                                            - (checkpoint != null ? checkpoint.getTimeMillis() : mostRecentDrivingTime)) <= 18 * 60 * 60 * 1000))) {
                                        // When this stretch pairs with the second candidate rather
                                        // than the first, the second moves into the first slot
                                        // with its length and driving time. E.g. reset 10 h: first
                                        // 2 h, second 8 h, current 3 h; 3+2 < 10 but 3+8 >= 10, so
                                        // the 8 h becomes the first.
                                        if (checkPointCandidate2BreakLength != 0 && currentSleeperBerthTime + checkPointCandidate1BreakLength < resetTotalMillis) {
                                            checkpointPart1Candidate = checkpointPart2Candidate;
                                            checkPointCandidate1BreakLength = checkPointCandidate2BreakLength;
                                            timeInFirstSleeperSplit = checkPointCandidate2BreakLength;
                                            drivingTimeBeforeCandidate1 = drivingTimeAfterCandidate1;
                                            drivingTimeAfterCandidate1 = 0;
                                        }
                                        //Here we only keep the last sleeper berth split, as we don't care about any others after that
                                        checkpointPart2Candidate = scCur;
                                        // The second slot always holds the latest accepted split
                                        // with its own single-stretch length.
                                        checkPointCandidate2BreakLength = scCur.getTimeMillis() - scPrev.getTimeMillis();
                                    }
                                    // If the driving time on both candidates is over the maximum, it means we can't use the first one anymore.
                                    // In this case we "throw it out" and use the second one as the first (lasting one)
                                    if(drivingTimeAfterCandidate1 + drivingTimeBeforeCandidate1 > MAX_DRIVING_TIME) {
                                        checkpointPart1Candidate = checkpointPart2Candidate;
                                        checkpointPart2Candidate=null;
                                        checkPointCandidate1BreakLength=checkPointCandidate2BreakLength;
                                        timeInFirstSleeperSplit = checkPointCandidate2BreakLength;
                                        drivingTimeBeforeCandidate1 = drivingTimeAfterCandidate1;
                                        drivingTimeAfterCandidate1 = 0;
                                        scPrev = scCur;
                                        continue;
                                    }
                                }

                                // A pair completes when this stretch plus the first split reaches
                                // the reset length. With a 10 h reset, an 8 h SB then a 2 h SB:
                                // the checkpoint becomes the end of the 8 h stretch and the 2 h
                                // stretch becomes the new first candidate with
                                // timeInFirstSleeperSplit 2 h, so it can pair with a later split;
                                // lastRestType stays SLEEPER_BERTH_PART.
                                if (checkpointPart1Candidate != null && checkpointPart2Candidate != null
                                        && currentSleeperBerthTime + timeInFirstSleeperSplit >= resetTotalMillis) {
                                    // If that's the case, we found our new candidates, we'll keep track of them
                                    checkpoint = checkpointPart1Candidate;
                                    checkpointPart1Candidate = checkpointPart2Candidate;
                                    checkPointCandidate1BreakLength = checkPointCandidate2BreakLength;
                                    timeInFirstSleeperSplit = currentSleeperBerthTime;

                                    drivingTimeBeforeCandidate1 = drivingTimeAfterCandidate1;
                                    drivingTimeAfterCandidate1 = 0;

                                    checkpointPart2Candidate = null;
                                    checkPointCandidate2BreakLength = 0;
                                    breakTime = 0;
                                    scPrev = scCur;
                                    continue;
                                }
                            }
                    }
                } else if (RegulationUtils.isOnDutyOrDriving(scPrev)) {
                    // Any on-duty or driving interval breaks the chain of rest, so rest before and
                    // after it never adds up.
                    breakTime = 0;
                    if (RegulationUtils.isOffDutyOrSB(scCur)) {
                        // Marks the start of a rest period, set only on the switch from work to
                        // OFF duty or SB.
                        mostRecentBreakTime = scCur.getTimeMillis();
                    }
                    if (RegulationUtils.isSleeperBerth(scCur)) {
                        mostRecentSleeperBerthTime = scCur.getTimeMillis();
                    }
                    // Driving is charged before the first candidate while none exists and after it
                    // while only the first exists; once both slots are filled it is not added to
                    // either counter.
                    if (RegulationUtils.isDriving(scPrev)) {
                        long drivingTime = scCur.getTimeMillis() - scPrev.getTimeMillis();
                        mostRecentDrivingTime = scCur.getTimeMillis();
                        if (checkpointPart1Candidate == null) {
                            drivingTimeBeforeCandidate1 += drivingTime;
                        } else if (checkpointPart1Candidate != null && checkpointPart2Candidate == null) {
                            drivingTimeAfterCandidate1 += drivingTime;
                            // While only a first candidate exists, it is dropped once driving
                            // after it passes 15 h or the latest driving ends more than 18 h after
                            // the checkpoint, and lastRestType reverts to FULL_BREAK.
                            if (drivingTimeAfterCandidate1 > MAX_DRIVING_TIME || (  mostRecentDrivingTime == 0
                                    || (mostRecentDrivingTime != 0 && (mostRecentDrivingTime
                                    - (checkpoint != null ? checkpoint.getTimeMillis() : mostRecentDrivingTime)) > 64800000))) {
                                checkpointPart1Candidate = null;
                                timeInFirstSleeperSplit = checkPointCandidate1BreakLength = 0;
                                lastRestType = RegulationUtils.RestType.FULL_BREAK;
                            }
                        }
                    }
                }
            }
            scPrev = scCur;
        }
        boolean isSplitTime=false;
        // A split result needs both the split rest type and a checkpoint, so a first candidate
        // with no checkpoint yet reports false.
        if(lastRestType == RegulationUtils.RestType.SLEEPER_BERTH_PART && checkpoint!=null)
            isSplitTime=true;
        return new DailyResetResult.Builder()
                .lastBreakTime(mostRecentBreakTime)
                .lastSleeperBerthTime(mostRecentSleeperBerthTime)
                .timeInFirstSleeperSplit(timeInFirstSleeperSplit)
                .checkpoint(checkpoint).lastRestType(lastRestType)
                .isTimeSplit(isSplitTime).build();

    }

}
