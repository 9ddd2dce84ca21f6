/*
 * Runs what follows a successful login, with a separate flow for each connection medium. Both
 * flows start background services. When a box is connected they build an Assignment from the
 * current vehicle and driver, queue it for upload and open the navigation drawer screen; otherwise
 * they open the Bluetooth setup screen so a vehicle can be connected. The fast-connection flow
 * also handles simulator mode and a paired vehicle that has no loaded vehicle object. The context
 * given to the constructor starts every service and activity.
 */
package com.briratro.redbull.auth;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.ui.login.RegisterGCMTask;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.TimeProvider;

/**
 * Encapsulates flow for what happens after a user logs into Redbull
 */
public class LoginDispatcher {

    private Context appContext;

    public LoginDispatcher(@NonNull final Context appContext){
        if(appContext == null){
            throw new IllegalArgumentException("Can't instantiate LoginDispatcher with null Context");
        }
        this.appContext = appContext;
    }

    public void performPostLoginFlow(@NonNull final AuthManager.ConnectionMedium medium) {
        // A null medium does nothing at all.
        if(medium != null){
            switch (medium) {
                case WIFI_OR_CELLULAR:
                    performPostLoginFastConnFlow();
                    break;
                case SERIAL_BLUETOOTH:
                    performPostLoginSerialFlow();
                    break;
            }
        }
    }

    private void performPostLoginFastConnFlow(){

        ServiceManager.startVehicleListService(appContext, false);

        // The server time service is started only when the device is online; the other services
        // start regardless.
        if (NetworkUtils.isDeviceOnline()) {
            ServiceManager.startServerTimeService(appContext);
        }

        StatusQueueManager.setDriverStatusDownloadRequired();
        InspectionQueueManager.setDownloadRequired(true);
        ServiceManager.startServicesOnAppLaunch(appContext);
        new RegisterGCMTask(appContext).execute();

        // Build the assignment object and queue it for upload
        if (BoxConnector.getInstance().isBoxConnected()) {
            VehicleManager.getInstance().assignVehicleAfterSerialLogin();

            Assignment assignment = new Assignment();
            // The vehicle id is used only when it is non-null and non-zero. For example, a vehicle
            // with id 0 yields a null id but keeps its IMEI, and no vehicle at all yields a null
            // id and a null IMEI.
            if (VehicleManager.getInstance().getVehicle() != null && VehicleManager.getInstance().getVehicle().getVehicleId() != null
                    && VehicleManager.getInstance().getVehicle().getVehicleId() != 0) {
                assignment.setVehicleId(VehicleManager.getInstance().getVehicle().getVehicleId());
                assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
            } else {
                if (VehicleManager.getInstance().getVehicle() != null) {
                    assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
                } else {
                    assignment.setBoxImei(null);
                }
                assignment.setVehicleId(null);

            }
            assignment.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            // Relies on the driver assigned by validateLoginArtifacts, which ran before this flow.
            assignment.setAccountId(ActiveDrivers.getInstance().getDriverInfo().getAccountId());
            assignment.setDriverId(ActiveDrivers.getInstance().getDriverInfo().getDriverId());

            // The assignment date comes from the device clock through TimeProvider.
            assignment.setAssignmentDateUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
            AssignmentQueueManager.addAssignmentForUpload(assignment, appContext);

            Intent enterAppIntent = new Intent(appContext, NavigationDrawerActivity.class);
            appContext.startActivity(enterAppIntent);

        } else if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            ServiceManager.startEcmDataService(appContext);
            // set vehicle to be a simulator vehicle
            VehicleManager.getInstance().assignSimulatedVehicle();

            Intent enterAppIntent = new Intent(appContext, NavigationDrawerActivity.class);
            appContext.startActivity(enterAppIntent);
        } else if (VehicleManager.getInstance().getPairedVehicle() != 0 && VehicleManager.getInstance().getVehicle() == null) {
            Intent enterAppIntent = new Intent(appContext, NavigationDrawerActivity.class);
            appContext.startActivity(enterAppIntent);
        } else {
            makeVehicleConnection();
        }

    }

    private void performPostLoginSerialFlow() {

        // Sync is enabled before startServicesOnAppLaunch runs.
        BoxConnector.setVTUSyncEnabled(true, appContext);
        ServiceManager.startServicesOnAppLaunch(appContext);

        // Build the assignment object and queue it for upload
        if (BoxConnector.getInstance().isBoxConnected()) {
            VehicleManager.getInstance().assignVehicleAfterSerialLogin();

            // The intent is built here but started only after the assignment is queued for upload.
            Intent enterAppIntent = new Intent(appContext, NavigationDrawerActivity.class);

            Assignment assignment = new Assignment();
            if (VehicleManager.getInstance().getVehicle() != null && VehicleManager.getInstance().getVehicle().getVehicleId() != null
                    && VehicleManager.getInstance().getVehicle().getVehicleId() != 0) {
                assignment.setVehicleId(VehicleManager.getInstance().getVehicle().getVehicleId());
                assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
            } else {
                if (VehicleManager.getInstance().getVehicle() != null) {
                    assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
                } else {
                    assignment.setBoxImei(null);
                }
                assignment.setVehicleId(null);

            }
            assignment.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            assignment.setAccountId(ActiveDrivers.getInstance().getDriverInfo().getAccountId());
            assignment.setDriverId(ActiveDrivers.getInstance().getDriverInfo().getDriverId());

            assignment.setAssignmentDateUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
            AssignmentQueueManager.addAssignmentForUpload(assignment, appContext);
            appContext.startActivity(enterAppIntent);


        } else {
            makeVehicleConnection();
        }

        // These two steps run after either branch. In the fast-connection flow, by contrast, the
        // ECM data service starts only in simulator mode.
        ServiceManager.startEcmDataService(appContext);

        InspectionQueueManager.setDownloadRequired(true);

    }

    private void makeVehicleConnection() {
        Intent bluetoothIntent = new Intent(appContext, BluetoothInitActivity.class);
        // Passes a fixed code under the "calling_activity_code" extra to BluetoothInitActivity.
        bluetoothIntent.putExtra("calling_activity_code", 505);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the stored context is not an
        // activity.
        bluetoothIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        appContext.startActivity(bluetoothIntent);
    }
}
