/*
 * Distinct int codes that identify hours-of-service notifications, each a warning or violation of
 * one limit.
 */
package com.briratro.redbull.ruleset;

public interface HosNotificationType {

    /**
     * Each warning code is exactly 100 below its matching violation, for example 100 and 200, or
     * 1500 and 1600. Codes are plain ints, so nothing checks that they stay unique.
     */
    public final static int WORKSHIFT_DUTY_WARNING = 100;
    public final static int WORKSHIFT_DUTY_VIOLATION = 200;
    public final static int WORKSHIFT_WINDOW_WARNING = 300;
    public final static int WORKSHIFT_WINDOW_VIOLATION = 400;
    public final static int DAY_DUTY_WARNING = 500;
    public final static int DAY_DUTY_VIOLATION = 600;
    public final static int DAILY_DRIVING_WARNING = 700;
    public final static int DAILY_DRIVING_VIOLATION = 800;
    public final static int CYCLE_DUTY_WARNING = 900;
    public final static int CYCLE_DUTY_VIOLATION = 1000;

    public final static int MANDATORY_DUTY_WARNING = 1100;
    public final static int MANDATORY_DUTY_VIOLATION = 1200;

    public final static int CANADA_14_DAY_WARNING = 1300;
    public final static int CANADA_14_DAY_VIOLATION = 1400;

    public final static int CANADA_DUTY_SINCE_BREAK_WARNING = 1500;
    public final static int CANADA_DUTY_SINCE_BREAK_VIOLATION = 1600;
}
