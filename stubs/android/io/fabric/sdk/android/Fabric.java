/*
 * Stand-in for Fabric, the kit loader Crashlytics runs under, which no registry here serves.
 * It holds only the members the app calls and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts no kits, unlike the real Fabric.with.
     */
    public static void with(Context context, Object... kits) {
    }
}
