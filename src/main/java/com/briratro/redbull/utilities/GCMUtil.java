/*
 * Checks whether Google Play services is installed and enabled on the device, and writes byte
 * arrays as lower-case hex text.
 */
package com.briratro.redbull.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.briratro.redbull.logging.FMLogger;

/**
 * Helpers for push registration.
 */
public class GCMUtil {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * True when Google Play services is installed and enabled on the device, which push
     * registration needs.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // Flags 0 asks only for the basic application info. A missing package throws
            // NameNotFoundException, which is logged and then treated like a disabled one.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            if (info.enabled) {
                return true;
            }
            FMLogger.getInstance().info("GCMUtil: Google Play services is disabled");
        } catch (PackageManager.NameNotFoundException e) {
            FMLogger.getInstance().info("GCMUtil: Google Play services is not installed");
        }
        return false;
    }

    /**
     * Lower-case hex of the bytes, two characters per byte; null for a null array.
     */
    public static String convertToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        // Two hex digits per byte, so this capacity is exact.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift sign-extends a negative byte, and the mask keeps only the high nibble. For
            // 0xAA (-86), b >> 4 is -6 and & 0xF gives 10, written 'a'. A byte of 0x0A gives "0a",
            // so the leading zero is kept.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
