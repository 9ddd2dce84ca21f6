/*
 * Stand-in for Crashlytics crash reporting, which no registry here serves. It holds only the
 * members the app calls and records and sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Empty here, while the real Crashlytics.setString attaches the key to crash reports.
     */
    public static void setString(String key, String value) {
    }
}
