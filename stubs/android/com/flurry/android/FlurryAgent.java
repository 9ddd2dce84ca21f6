/*
 * Stand-in for the Flurry analytics agent: the served versions lack the init(Context, String)
 * that the app calls. It holds only the members the app calls and records nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId) {
    }

    /**
     * Empty, unlike Flurry, which records the event.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
