/*
 * Walks the status changes in list order, summing unbroken off-duty or sleeper time, and returns
 * the last on-duty or driving status that ends a run meeting the requirement, or null if none
 * does.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;

import java.util.List;

public class SimpleMandatoryBreakCheckpointFinder implements MandatoryBreakCheckpointFinder {

    @Override
    public StatusChange getCheckPoint(List<StatusChange> statusChangeList, long breakTimeRequirement) {

        StatusChange checkpoint = null;
        long breakTime = 0;
        StatusChange scPrev = null, scCur;
        for(int i = 0; i < statusChangeList.size(); i++){
            scCur = statusChangeList.get(i);
            if(scPrev != null){
                if(RegulationUtils.isOffDutyOrSB(scPrev)){
                    breakTime += scCur.getTimeMillis() - scPrev.getTimeMillis();
                }
                if(RegulationUtils.isOnDutyOrDriving(scCur)){
                    if(breakTime >= breakTimeRequirement && RegulationUtils.isOffDutyOrSB(scPrev))
                    {
                        checkpoint = scCur;
                    }
                    // Any on-duty or driving status resets the sum, so only unbroken stretches
                    // count. For example, off duty at 0, sleeper at 4h and driving at 10h sum 4h
                    // plus 6h to 10h; against a 10h requirement, the driving status becomes the
                    // checkpoint.
                    breakTime = 0;
                }
            }
            scPrev = scCur;
        }

        return checkpoint;
    }


}
