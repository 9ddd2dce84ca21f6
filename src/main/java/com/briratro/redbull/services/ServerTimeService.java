/*
 * Started service that fetches the server time on a new background thread and hands it to the time
 * provider. Each start creates its own thread, and the service stops itself after a fetch attempt.
 */
package com.briratro.redbull.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.TimeProvider;

import org.joda.time.DateTime;

public class ServerTimeService extends Service {

    private Thread thread = null;

    private Runnable runner = new Runnable() {
        @Override
        public void run() {

            // When the device is offline the runnable returns at once without contacting the
            // server.
            if (!NetworkUtils.isDeviceOnline()) {
                return;
            }

            DateTime dateTime = RestService.getInstance().getServerTimeRestService().getServerTimeAsDate();

            if (dateTime != null) {
                FMLogger.getInstance().info("Server time is " + dateTime.toString());
                TimeProvider.getInstance().setServerTime(dateTime);
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        thread = new Thread(runner);
        thread.start();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this start.
        return START_NOT_STICKY;
    }
}
