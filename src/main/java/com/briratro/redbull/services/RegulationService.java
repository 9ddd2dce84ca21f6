/*
 * Re-evaluates driving regulation through the shared status machine each time an intent arrives,
 * but only while active driver info is present.
 */
package com.briratro.redbull.services;

import android.app.IntentService;
import android.content.Intent;

import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.status.IStatusMachine;
import com.briratro.redbull.status.StatusMachine;

public class RegulationService extends IntentService {

    private IStatusMachine statusMachine;

    public RegulationService() {
        super("RegulationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        statusMachine = StatusMachine.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that arrive with no active driver info do nothing.
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            statusMachine.evaluateDrivingRegulation();
        }
    }
}
