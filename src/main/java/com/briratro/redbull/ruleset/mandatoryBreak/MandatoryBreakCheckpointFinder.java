package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

/**
 * Finds the status from which on-duty time toward the next mandatory break is measured.
 */
public interface MandatoryBreakCheckpointFinder {

    /**
     * Get the check point for mandatory break. This is the latest on duty or driving status
     * that directly follows an off duty break of at least the required break time.
     */
    public StatusChange getCheckPoint(List<StatusChange> statusChangeList, long breakTimeRequirement);

}
