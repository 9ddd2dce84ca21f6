package com.briratro.redbull.services;

import android.app.IntentService;
import android.content.Intent;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.status.IStatusMachine;
import com.briratro.redbull.status.StatusMachine;

import java.util.List;
import java.util.Random;

public class StatusGeneratorService extends IntentService {

    private DriverManager driverManager;
    private DriverUser driver;
    private IStatusMachine statusMachine;

    public StatusGeneratorService() {
        super("StatusGeneratorService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        driverManager = DriverManager.getInstance();
        // The driver is read when the service is created and read again for each intent.
        driver = ActiveDrivers.getInstance().getDriver();
        statusMachine = StatusMachine.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        driver = ActiveDrivers.getInstance().getDriver();
        if (driverManager != null && driver != null && statusMachine != null) {
            generateStatus(getRandomStatusId());
        }
    }

    private void generateStatus(int newStatusId) {
        synchronized (this) {
            StatusChange statusChange = StatusChangeDBService.getInstance().getLastStatusChange(driver.getId());
            if (statusChange != null) {
                // The new change is derived from the last one using the chosen status id, and the
                // remark marks it as generated by the app.
                statusChange.generateStatusChange(statusChange, driver, newStatusId);
                statusChange.setRemark("[App Auto Generated]");
                // Uses the id of the same driver whose last status change was read.
                driverManager.changeDriverStatus(statusChange, driver.getId(), true, false, null);
                FMLogger.getInstance().info("Status Change has been generated: " + statusChange);
            }
        }
    }

    private int getRandomStatusId() {
        synchronized (this) {
            List<Integer> availableStatusList = statusMachine.getAvailableStatusCodes(driver.getId());
            // The index is uniform over the list, so three codes give each one a one-in-three
            // chance; an empty list makes nextInt(0) throw IllegalArgumentException.
            return availableStatusList.get(new Random().nextInt(availableStatusList.size()));
        }
    }
}
