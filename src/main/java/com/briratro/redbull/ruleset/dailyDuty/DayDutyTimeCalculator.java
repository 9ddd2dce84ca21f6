/*
 * Marker extending WorkshiftDutyTimeCalculator; declares no methods of its own.
 */
package com.briratro.redbull.ruleset.dailyDuty;

public interface DayDutyTimeCalculator extends WorkshiftDutyTimeCalculator {

}
