/*
 * Loads the session's authenticated driver and, only when one exists, that driver's stored
 * configuration. It then opens the EULA on first login, the navigation drawer when a cached user
 * can be assigned as the active driver, and the login screen otherwise. Each route finishes this
 * activity, and only the drawer route starts background services first.
 */
package com.briratro.redbull.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.eula.EULAActivity;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.UIUtils;

/**
 * Entry activity of the app. Redirects the user to the EULA, login or navigation drawer activity based on
 * various state checks.
 */
public class LaunchActivity extends Activity {

    public final static String LAUNCH_ACTIVITY = "LAUNCH_ACTIVITY";
    private Driver driver;
    private DriverConfiguration driverConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notifications are switched off before any routing decision is made.
        RegulationAlertNotificationManager.setReadyToFireNotifications(false);
        this.driver = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
        if (driver != null){
            this.driverConfiguration = UserConfigurationDbService.getInstance().getDriverConfiguration(driver.getDriverId());
        }
        if (UIUtils.isFirstTimeLogin(this)) {
            launchActivity(EULAActivity.class);
        } else if (userIsCached() && ActiveDrivers.getInstance().assignDriver(false)) {

            if(NetworkUtils.isDeviceOnline()){
                ServiceManager.startServerTimeService(getApplicationContext());
            }

            // In simulator mode a simulated vehicle is assigned before the ECM data service
            // starts, and both happen before the launch services.
            if (ActiveDrivers.getInstance().isInSimulatorMode()) {
                VehicleManager.getInstance().assignSimulatedVehicle();
                ServiceManager.startEcmDataService(getApplicationContext());
            }
            // The download flag is set before the launch services start.
            StatusQueueManager.setDownloadRequired();
            ServiceManager.startServicesOnAppLaunch(getApplicationContext());
            launchActivity(NavigationDrawerActivity.class);
        } else {
            launchActivity(LoginActivity.class);
        }
    }

    /**
     * Every target gets the LAUNCH_ACTIVITY extra set to true, and finish() removes this activity
     * so that back does not return to it.
     */
    private void launchActivity(final Class<?> launchActivity) {
        Intent launchIntent = new Intent(this, launchActivity);
        launchIntent.putExtra(LAUNCH_ACTIVITY, true);
        startActivity(launchIntent);
        finish();
    }

    /**
     * True only when a driver was found, it holds an auth token and its configuration loaded; a
     * null driver never loads a configuration and so fails the first check.
     */
    private boolean userIsCached(){
        boolean userIsCached = false;
        if(this.driver != null && this.driver.hasAuthToken() && this.driverConfiguration != null){
            userIsCached = true;
        }
        return userIsCached;
    }
}
