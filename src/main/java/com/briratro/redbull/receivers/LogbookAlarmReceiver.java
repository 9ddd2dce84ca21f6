/*
 * Handles alarm broadcasts by matching the intent's action string. Each recognised action either
 * starts a background service or runs a check. On API 19 and later, the action then re-arms its
 * own alarm through AlarmScheduler. The reconnection alarm runs checkServices, and
 * reviveKilledServices then restarts the Bluetooth search together with the ECM service, or
 * restarts the serial dispatch service, depending on the box state. The context of the latest
 * broadcast is kept in a field because those two helpers read it instead of taking a parameter.
 */
package com.briratro.redbull.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.LogbookBluetoothManager;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.DataSyncService;
import com.briratro.redbull.services.RegulationService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.services.StatusGeneratorService;
import com.briratro.redbull.utilities.AlarmScheduler;

public class LogbookAlarmReceiver extends BroadcastReceiver {

	/**
	 * The action strings matched in onReceive. An incoming action that equals none of them matches
	 * no case, so it is silently ignored.
	 */
	private static final String REGULATION_ALARM = "com.briratro.redbull.RegulationAlarm";
	private static final String LOG_UPLOAD_ALARM = "com.briratro.redbull.services.LogUploadAlarm";
	private static final String DATA_SYNC_ALARM = "com.briratro.redbull.services.DataSyncAlarm";
	private static final String RECONNECTION_ALARM = "com.briratro.redbull.services.ReconnectionAlarm";
	private static final String HOURLY_STATUS_ALARM = "com.briratro.redbull.services.HourlyStatusAlarm";
	private static final String STATUS_GENERATOR_ALARM = "com.briratro.redbull.services.StatusGeneratorAlarm";

	/**
	 * Set at the start of every onReceive and read by checkServices and reviveKilledServices, so
	 * it always holds the context of the latest broadcast.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// A switch on a String calls hashCode, so a broadcast with no action throws here. An
		// action matching no case does nothing and re-arms nothing.
		switch(intent.getAction()){
		case REGULATION_ALARM:
			sendRegulationEvaluationIntent(context);
			// Re-arming happens only on API 19 and later, and the same holds for every case below.
			// On older releases this receiver schedules nothing after handling an alarm.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				AlarmScheduler.setRegulationAlarm(context);
			}
			break;
		case LOG_UPLOAD_ALARM:
			// When no log upload is required, neither the upload nor the re-arm happens. On API 19
			// and later this alarm then stays unset until setLogUploadAlarm is called again.
			if(DriverManager.getInstance().isLogUploadRequired()){
				sendLogUploadIntent(context);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					AlarmScheduler.setLogUploadAlarm(context);
				}
			}
			break;
		case DATA_SYNC_ALARM:
			sendDataSyncIntent(context);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				AlarmScheduler.setDataSyncAlarm(context);
			}
			break;
		case RECONNECTION_ALARM:		
			checkServices();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				AlarmScheduler.setReconnectionAlarm(context);
			}
			break;
		case HOURLY_STATUS_ALARM:
			// The singleton may be null here. In that case the hourly status is skipped, but the
			// alarm below is still re-armed.
			if (ActiveDrivers.getInstance()!=null){
				ActiveDrivers.getInstance().sendHourlyStatus();
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				AlarmScheduler.setHourlyStatusAlarm(context);
			}
		break;
		case STATUS_GENERATOR_ALARM:
			sendStatusGeneratorIntent(context);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				AlarmScheduler.setStatusGeneratorAlarm(context);
			}
			break;
		}
	}

	/**
	 * Sends the DataSyncService intent
	 * @param context
	 */
	private void sendDataSyncIntent(Context context) {
		// Explicit component intent with no extras. startService on a service that is already
		// running just delivers another start command to it.
		Intent runDataSyncIntent = new Intent(context, DataSyncService.class);
		context.startService(runDataSyncIntent);
	}

	/**
	 * Sends the LogUploadService intent
	 * @param context
	 */
	private void sendLogUploadIntent(Context context) {
		// Intent construction for the upload service is left to ServiceManager, unlike the other
		// three helpers.
		ServiceManager.startLogUploadService(context);
	}

	/**
	 * Sends the RegulationService intent
	 * @param context
	 */
	private void sendRegulationEvaluationIntent(Context context) {

		Intent runRegulationIntent = new Intent(context, RegulationService.class);
		context.startService(runRegulationIntent);
	}
	
	/**
	 * Sends the StatusGeneratorService intent
	 * @param context
	 */
	private void sendStatusGeneratorIntent(Context context) {

		Intent runStatusGeneratorIntent = new Intent(context, StatusGeneratorService.class);
		context.startService(runStatusGeneratorIntent);
	}

	/**
	 * Checks whether killed services need to be revived
	 */
	private void checkServices(){

		// All three conditions must hold: Bluetooth is on, the serial dispatch service is not
		// running, and getPairedVehicle is non-zero. For example, with getPairedVehicle returning
		// 0 nothing is revived, even with Bluetooth on.
		if(LogbookBluetoothManager.getInstance(context).isBluetoothEnabled() && !ServiceManager.isSerialDispatchServiceRunning(context) && VehicleManager.getInstance().getPairedVehicle() !=0 ){

			reviveKilledServices();
		}
	}

	/**
	 * Attempts to revive any services that have been killed by the OS
	 */
	private void reviveKilledServices() {

		// box state 2: box connected
		if(BoxConnector.getInstance().getBoxState() != 2){

			// if a Bluetooth connection is not currently being established
			if(!LogbookBluetoothManager.getInstance(context).isConnectionInProgress()){

				// search for a new Bluetooth device
				LogbookBluetoothManager.getInstance(context).searchForDevice();
			}

			// revive the ECM data service in case it was killed
			ServiceManager.startEcmDataService(context);
		}
		else{
			// The box is already connected, so only the serial dispatch service is restarted; no
			// device search and no ECM restart happen in this branch.
			ServiceManager.startSerialDispatchService(context);
		}
	}
}
