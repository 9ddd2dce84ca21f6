/*
 * On each broadcast, writes one info log line pairing device uptime with the current wall-clock
 * time; the intent's contents are ignored.
 */
package com.briratro.redbull.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.briratro.redbull.logging.FMLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Uptime in milliseconds is treated as an instant after the epoch and printed as
        // hour:minute in the default zone. For example, 90 minutes of uptime prints 01:30 when
        // that zone is UTC.
        Date deviceBootDate = new Date(SystemClock.elapsedRealtime());
        DateFormat timeSinceBootSDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DateFormat timeNowFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        String message = String.format("System clock changed. Time since device boot: %s. Current time: %s", timeSinceBootSDF.format(deviceBootDate), timeNowFormat.format(new Date(System.currentTimeMillis())));

        FMLogger.getInstance().info(message);
    }
}
