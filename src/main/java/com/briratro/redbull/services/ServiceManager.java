/*
 * Static helpers that start and stop the app's background services and alarm cycles. Most start
 * methods first ask the ActivityManager whether a service with that class name is already running,
 * and call startService only if it is not; the stop methods check the same way before calling
 * stopService. startServicesOnAppLaunch schedules the recurring alarms, starts the three sync
 * queue managers and, when online, the server time service. The ECM data source is an alarm that
 * is set and cancelled rather than a running service.
 */
package com.briratro.redbull.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.briratro.redbull.Constants;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.utilities.AlarmScheduler;
import com.briratro.redbull.utilities.NetworkUtils;

public class ServiceManager {

    /**
     * Alarm cycles are scheduled first, then services are started. The status generator alarm
     * depends on a flag in Constants, the ECM data alarm is set only in simulator mode, and the
     * server time fetch is skipped when the device is offline.
     */
    public static void startServicesOnAppLaunch(Context context) {
        AlarmScheduler.startRegulationAlarmCycle(context);
        AlarmScheduler.startDataSyncAlarmCycle(context);
        AlarmScheduler.startLogUploadAlarmCycle(context);
        AlarmScheduler.startReconnectionAlarmCycle(context);
        AlarmScheduler.startHourlyStatusAlarmCycle(context);
        if (Constants.ENABLE_STATUS_GENERTOR) {
            AlarmScheduler.startStatusGeneratorAlarmCycle(context);
        }
        if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            startEcmDataService(context);
        }

        startInspectionSyncQueueManager(context);
        startStatusSyncQueueManager(context);
        startAssignmentSyncQueueManager(context);
        if (NetworkUtils.isDeviceOnline()) {
            startServerTimeService(context);
        }
    }

    /**
     * Starts the log upload service unless one is already running; whether anything is uploaded
     * still depends on the checks inside that service.
     */
    public static void startLogUploadService(Context context) {
        if (!isServiceRunning(LogUploadService.class.getName(), context)) {
            Intent logUploadServiceIntent = new Intent(context, LogUploadService.class);
            context.startService(logUploadServiceIntent);
        }
    }

    /**
     * Starts only when the device is online and the service is not already running. The co-driver
     * flag travels as the boolean extra "DRIVER_IDENTIFIER".
     */
    public static void startVehicleListService(Context context, boolean isCoDriver) {
        if (!isServiceRunning(VehicleListService.class.getName(), context) && NetworkUtils.isDeviceOnline()){
            Intent vehicleListServiceIntent = new Intent(context, VehicleListService.class);
            vehicleListServiceIntent.putExtra("DRIVER_IDENTIFIER", isCoDriver);
            context.startService(vehicleListServiceIntent);
        }
    }

    public static void startInspectionSyncQueueManager(Context context) {
        if (!isServiceRunning(InspectionQueueManager.class.getName(), context)) {
            Intent inspectionQueueManagerIntent = new Intent(context, InspectionQueueManager.class);
            context.startService(inspectionQueueManagerIntent);
        }
    }

    public static void startStatusSyncQueueManager(Context context) {
        if (!isServiceRunning(StatusQueueManager.class.getName(), context)) {
            Intent statusQueueManagerIntent = new Intent(context, StatusQueueManager.class);
            context.startService(statusQueueManagerIntent);
        }
    }

    public static void startAssignmentSyncQueueManager(Context context) {
        if (!isServiceRunning(AssignmentQueueManager.class.getName(), context)) {
            Intent assignmentQueueManagerIntent = new Intent(context, AssignmentQueueManager.class);
            context.startService(assignmentQueueManagerIntent);
        }
    }

    public static void startServerTimeService(Context context) {
        if (!isServiceRunning(ServerTimeService.class.getName(), context)) {
            Intent serverTimeServiceIntent = new Intent(context, ServerTimeService.class);
            context.startService(serverTimeServiceIntent);
        }
    }

    public static void startBluetoothConnectionService(Context context) {
        if (!isServiceRunning(BluetoothConnectionService.class.getName(), context)) {
            Intent bluetoothConnectionServiceIntent = new Intent(context, BluetoothConnectionService.class);
            context.startService(bluetoothConnectionServiceIntent);
        }
    }

    /**
     * Sets an alarm rather than starting a service; stopEcmDataService cancels it.
     */
    public static void startEcmDataService(Context context) {
        AlarmScheduler.setECMDataAlarm(context);
    }

    /**
     * AlarmManager.cancel removes alarms whose PendingIntent matches this one, so the action
     * string and request code 0 must match the intent used when the alarm was set.
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent.
     */
    public static void stopEcmDataService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.briratro.redbull.services.EcmDataService");
        PendingIntent mPollWorkerIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(mPollWorkerIntent);
    }

    public static boolean isBluetoothConnectionServiceRunning(Context context) {
        return isServiceRunning(BluetoothConnectionService.class.getName(), context);
    }

    public static boolean isSerialDispatchServiceRunning(Context context) {
        return isServiceRunning(SerialDispatchService.class.getName(), context);
    }

    private static boolean isStatusQueueManagerRunning(Context context){
        return isServiceRunning(StatusQueueManager.class.getName(), context);
    }
    private static boolean isInspectionQueueManagerRunning(Context context){
        return isServiceRunning(InspectionQueueManager.class.getName(), context);
    }
    private static boolean isAssignmentQueueManagerRunning(Context context){
        return isServiceRunning(AssignmentQueueManager.class.getName(), context);
    }

    /**
     * Returns true when any running service reported by the ActivityManager has exactly this fully
     * qualified class name; Integer.MAX_VALUE asks for the whole list.
     */
    private static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startSerialDispatchService(Context context) {
        if (!isServiceRunning(SerialDispatchService.class.getName(), context) ) {
            Intent serialDispatchServiceIntent = new Intent(context, SerialDispatchService.class);
            context.startService(serialDispatchServiceIntent);
        }
    }

    /**
     * Stops the serial dispatch service if it is running, and logs only when stopService reports
     * that a service was actually stopped.
     */
    public static void stopSerialDispatchService(Context context) {
        if (isSerialDispatchServiceRunning(context)) {
            Intent serialDispatchServiceIntent = new Intent(context, SerialDispatchService.class);
            if (context.stopService(serialDispatchServiceIntent)) {
                FMLogger.getInstance().info("Stopping SerialDispatchService");
            }
        }
    }

    /**
     * Only cancels the ECM data alarm; the queue managers and connection services keep running.
     */
    public static void stopNonUploadServices(Context context) {
        stopEcmDataService(context);
    }

    /**
     * Cancels the ECM alarm and stops the three sync queue managers; the Bluetooth connection and
     * serial dispatch services are not stopped here.
     */
    public static void stopAllServices(Context context) {
        stopEcmDataService(context);
        stopQueueServices(context);
    }

    /**
     * Each queue manager is checked and stopped on its own, so one that is not running does not
     * keep the others from being stopped.
     */
    private static void stopQueueServices(Context context) {
        if(isStatusQueueManagerRunning(context)){
            Intent statusQueueManegerServiceIntent = new Intent(context, StatusQueueManager.class);
            context.stopService(statusQueueManegerServiceIntent);
        }
        if(isInspectionQueueManagerRunning(context)){
            Intent inspectionQueueManegerServiceIntent = new Intent(context, InspectionQueueManager.class);
            context.stopService(inspectionQueueManegerServiceIntent);
        }
        if(isAssignmentQueueManagerRunning(context)){
            Intent assignmentQueueManegerServiceIntent = new Intent(context, AssignmentQueueManager.class);
            context.stopService(assignmentQueueManegerServiceIntent);
        }
    }

    /**
     * Cancels the ECM alarm, then stops the Bluetooth connection service if it is running, logging
     * only when stopService confirms that it stopped.
     */
    public static void stopConnectionServices(Context context) {
        stopEcmDataService(context);
        if (isBluetoothConnectionServiceRunning(context)) {
            Intent bluetoothServiceIntent = new Intent(context, BluetoothConnectionService.class);
            if(context.stopService(bluetoothServiceIntent)) {
                FMLogger.getInstance().info("Stopping Bluetooth Connection Service");
            }
        }
    }
}
