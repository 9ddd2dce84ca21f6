/*
 * Shared time constants in milliseconds, all built from SECOND_IN_MILLISECONDS, plus int day
 * counts. The DAYS_n ints are counts, while the DAYS_n_MS and HOURS_n values are millisecond
 * spans. Each constant may refer only to constants declared above it, because Java rejects forward
 * references in these initializers.
 */
package com.briratro.redbull.ruleset;

/**
 * An interface for duration amounts
 */
public interface Durations {
    public final static  long NO_DURATION = 0;
    /**
     * Every millisecond value derives from this one, so changing it rescales them all; for example
     * HALF_SECOND_IN_MILLISECONDS becomes 500.
     */
    public final static long SECOND_IN_MILLISECONDS = 1000;
    public final static long HALF_SECOND_IN_MILLISECONDS = SECOND_IN_MILLISECONDS / 2;
    public final static long MINUTE_IN_MILLISECONDS = SECOND_IN_MILLISECONDS * 60;

    /**
     * These are plain day counts, not durations; DAYS_24 is 24, whereas HOURS_24 is 86,400,000 ms.
     */
    public final static int DAYS_7 = 7;
    public final static int DAYS_8 = 8;
    public final static int DAYS_14 = 14;
    public final static int DAYS_15 = 15;
    public final static int DAYS_21 = 21;
    public final static int DAYS_22 = 22;
    public final static int DAYS_25 = 25;
    public final static int DAYS_24 = 24;

    public final static long MINUTES_1 = MINUTE_IN_MILLISECONDS;
    public final static long MINUTES_30 = MINUTES_1 * 30;

    /**
     * 60 × 60,000 = 3,600,000 ms. Because this is a long, every product below stays in long
     * arithmetic.
     */
    public final static long HOURS_1 = MINUTES_1 * 60;
    public final static long HOURS_2 = HOURS_1 * 2;
    public final static long HOURS_3 = HOURS_1 * 3;
    /**
     * 10,800,000 + 1,800,000 = 12,600,000 ms.
     */
    public final static long HOURS_3_HALF = (HOURS_1 * 3) + MINUTES_30;
    public final static long HOURS_4 = HOURS_1 * 4;
    public final static long HOURS_4_HALF = (HOURS_1 * 4) + MINUTES_30;
    public final static long HOURS_5 = HOURS_1 * 5;
    public final static long HOURS_6 = HOURS_1 * 6;
    public final static long HOURS_6_HALF = (HOURS_1 * 6) + MINUTES_30;
    public final static long HOURS_7 = HOURS_1 * 7;
    public final static long HOURS_8 = HOURS_1 * 8;
    public final static long HOURS_9 = HOURS_1 * 9;
    public final static long HOURS_10 = HOURS_1 * 10;
    public final static long HOURS_11 = HOURS_1 * 11;
    public final static long HOURS_12 = HOURS_1 * 12;
    public final static long HOURS_13 = HOURS_1 * 13;
    public final static long HOURS_14 = HOURS_1 * 14;
    public final static long HOURS_15 = HOURS_1 * 15;
    public final static long HOURS_16 = HOURS_1 * 16;
    public final static long HOURS_17 = HOURS_1 * 17;
    public final static long HOURS_18 = HOURS_1 * 18;
    public final static long HOURS_20 = HOURS_1 * 20;
    public final static long HOURS_24 = HOURS_1 * 24;
    public final static long HOURS_26 = HOURS_1 * 26;
    public final static long HOURS_31 = HOURS_1 * 31;
    public final static long HOURS_33 = HOURS_1 * 33;
    public final static long HOURS_34 = HOURS_1 * 34;
    public final static long HOURS_36 = HOURS_1 * 36;
    public final static long HOURS_44 = HOURS_1 * 44;
    public final static long HOURS_47 = HOURS_1 * 47;
    public final static long HOURS_48 = HOURS_1 * 48;
    /**
     * Written as a sum: 118,800,000 + 86,400,000 = 205,200,000 ms, the same as 57 hours.
     */
    public final static long HOURS_57 = HOURS_33 + HOURS_24;
    public final static long HOURS_60 = HOURS_1 * 60;
    public final static long HOURS_70 = HOURS_1 * 70;
    public final static long HOURS_72 = HOURS_1 * 72;
    public final static long HOURS_80 = HOURS_1 * 80;
    public final static long HOURS_96 = HOURS_1 * 96;
    public final static long HOURS_120 = HOURS_1 * 120;
    public final static long HOURS_340 = HOURS_1 * 340;
    /**
     * 3,564,000,000 ms is above the int maximum of 2,147,483,647, so these constants must stay
     * long.
     */
    public final static long HOURS_990 = HOURS_1 * 990;

    /**
     * The int day count is widened to long by multiplication with HOURS_1: 3,600,000 × 24 × 7 =
     * 604,800,000 ms.
     */
    public final static long DAYS_7_MS = HOURS_1 * 24 * DAYS_7;
    public final static long DAYS_8_MS = HOURS_1 * 24 * DAYS_8;
    public final static long DAYS_14_MS = HOURS_1 * 24 * DAYS_14;
    public final static long DAYS_15_MS = HOURS_1 * 24 * DAYS_15;
    public final static long DAYS_21_MS = HOURS_1 * 24 * DAYS_21;
    public final static long DAYS_22_MS = HOURS_1 * 24 * DAYS_22;
}
