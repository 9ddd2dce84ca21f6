/*
 * Schedules the app's periodic background work with AlarmManager, each alarm firing a broadcast
 * with one of the action strings below. A start...Cycle method runs the work once now and then
 * schedules its alarm; a set...Alarm method only schedules. Before KitKat an alarm is registered
 * as repeating. From KitKat on it is a single exact alarm, so each further run needs another call
 * to the matching set method. cancelAlarms rebuilds every PendingIntent with the same action and
 * request code to remove them.
 */
package com.briratro.redbull.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.briratro.redbull.Constants;
import com.briratro.redbull.services.DataSyncService;
import com.briratro.redbull.services.RegulationService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.services.StatusGeneratorService;

public class AlarmScheduler {

	private AlarmScheduler() {
		// utility class
	}
	
	/**
	 * Broadcast actions fired by the alarms. A receiver must listen for these exact strings, and
	 * cancelAlarms relies on them to match the scheduled PendingIntents.
	 */
	public static final String INTENT_EXECUTE_REGULATION_ALARM = "com.briratro.redbull.RegulationAlarm";
	public static final String INTENT_DATA_SYNC_ALARM = "com.briratro.redbull.services.DataSyncAlarm";
	public static final String INTENT_LOG_UPLOAD_ALARM = "com.briratro.redbull.services.LogUploadAlarm";
	public static final String INTENT_RECONNECTION_ALARM = "com.briratro.redbull.services.ReconnectionAlarm";
	public static final String INTENT_ECM_DATA_ALARM = "com.briratro.redbull.services.EcmDataService";
	public static final String INTENT_HOURLY_STATUS_ALARM = "com.briratro.redbull.services.HourlyStatusAlarm";
	public static final String INTENT_STATUS_GENERATOR_ALARM = "com.briratro.redbull.services.StatusGeneratorAlarm";
	
	/**
	 * Starts RegulationService now, then schedules the next regulation broadcast.
	 */
	public static void startRegulationAlarmCycle(Context context) {
		Intent runRegulationIntent = new Intent(context, RegulationService.class);
		context.startService(runRegulationIntent);
		setRegulationAlarm(context);
	}
	
	public static void startDataSyncAlarmCycle(Context context) {
		Intent runDataSyncIntent = new Intent(context, DataSyncService.class);
		context.startService(runDataSyncIntent);
		setDataSyncAlarm(context);
	}
	
	/**
	 * Starts the log upload through ServiceManager, then schedules the hourly upload alarm.
	 */
	public static void startLogUploadAlarmCycle(Context context){
		ServiceManager.startLogUploadService(context);
		setLogUploadAlarm(context);
	}
	
	/**
	 * Sends the reconnection broadcast immediately and then sets the next alarm.
	 */
	public static void startReconnectionAlarmCycle(Context context){
		Intent reconnectIntent = new Intent(AlarmScheduler.INTENT_RECONNECTION_ALARM);
		context.sendBroadcast(reconnectIntent);
		setReconnectionAlarm(context);
	}
	
	/**
	 * Unlike the other cycles, nothing runs now; only the alarm for the next whole hour is set.
	 */
	public static void startHourlyStatusAlarmCycle(Context context) {
		setHourlyStatusAlarm(context);
	}
	
	public static void startStatusGeneratorAlarmCycle(Context context) {
		Intent runGeneratorStatusIntent = new Intent(context, StatusGeneratorService.class);
		context.startService(runGeneratorStatusIntent);
		setStatusGeneratorAlarm(context);
	}
	
	/**
	 * The PendingIntent is identified by its action and request code, and FLAG_UPDATE_CURRENT
	 * reuses an existing one. Calling this again therefore replaces the pending regulation alarm
	 * instead of adding a second.
	 */
	public static void setRegulationAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent RegIntent = new Intent(INTENT_EXECUTE_REGULATION_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, RegIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every 10 seconds
	    	long alarmInterval = 10 * 1000;
		    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
		    // device. Using now as the start time makes the first broadcast fire immediately.
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() , alarmInterval, pi);
		} else {
			// Set the alarm to start at approximately 10 seconds from now
			long alarmInterval = SystemClock.elapsedRealtime() + (10 * 1000);
			// setExact fires once, about 10 000 ms after now; the next run needs another call to
			// this method.
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval , pi);
		}
	}
	
	public static void setDataSyncAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent syncIntent = new Intent(INTENT_DATA_SYNC_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every 15 minutes
	    	long syncInterval = Constants.sync_minutes * 60 * 1000;
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), syncInterval, pi);
	    } else {
	    	// Set the alarm to start at approximately 15 minute from now
			long alarmInterval = SystemClock.elapsedRealtime() + (Constants.sync_minutes * 60 * 1000);
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval , pi);
	    }
	}
	
	public static void setLogUploadAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent logUploadIntent = new Intent(INTENT_LOG_UPLOAD_ALARM);
	    // Request code 1 is used here, so cancelAlarms must also build the log upload
	    // PendingIntent with 1 or it will not match.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 1, logUploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every hour
	    	long alarmInterval = 60 * 60 * 1000;
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmInterval, pi);
	    } else {
	    	// Set the alarm to start at approximately 60 minutes from now
			long alarmInterval = SystemClock.elapsedRealtime() + (60 * 60 * 1000);
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval, pi);
	    }
	}
	
	public static void setReconnectionAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent ReconnIntent = new Intent(INTENT_RECONNECTION_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, ReconnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every 2 minutes
		    long alarmInterval = 120 * 1000;
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmInterval, pi);
	    } else {
	    	// Set the alarm to start at approximately 2 minute from now
			long alarmInterval = SystemClock.elapsedRealtime() + (120 * 1000);
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval, pi);
	    }
	}
	
	/**
	 * Schedules the ECM data broadcast every 10 000 ms before KitKat, or once 10 000 ms from now
	 * afterwards.
	 */
	public static void setECMDataAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent ecmDataIntent = new Intent(INTENT_ECM_DATA_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, ecmDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every 10 seconds
	    	long alarmInterval = 1 * 10 * 1000;
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmInterval, pi);
	    } else {
	    	// Set the alarm to start at approximately 10 seconds from now
			long alarmInterval = SystemClock.elapsedRealtime() + (1 * 10 * 1000);
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval, pi);
	    }
	}
	
	/**
	 * Uses RTC_WAKEUP because the trigger is a wall-clock time from DateUtils.getNextExactHour,
	 * not time since boot. For example, a call at 14:20 targets 15:00.
	 */
	public static void setHourlyStatusAlarm(Context context){
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent allInOneStatusIntent = new Intent(INTENT_HOURLY_STATUS_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, allInOneStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm at the next exact hour and repeat it every hour
	    	long alarmInterval = 60 * 60 * 1000;
		    am.setRepeating(AlarmManager.RTC_WAKEUP, DateUtils.getNextExactHour().getMillis(), alarmInterval , pi);
	    } else {
	    	// From KitKat the alarm fires once at that hour, so the following hour needs another
	    	// call.
	    	am.setExact(AlarmManager.RTC_WAKEUP, DateUtils.getNextExactHour().getMillis(), pi);
	    }
	}
	
	/**
	 * Uses the same 10-second timing as the regulation alarm but its own action, so the two alarms
	 * are scheduled and replaced independently.
	 */
	public static void setStatusGeneratorAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent statusGeneratorIntent = new Intent(INTENT_STATUS_GENERATOR_ALARM);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, statusGeneratorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    // Start the alarm now and repeat it every 10 seconds
	    	long alarmInterval = 1 * 10 * 1000;
		    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmInterval, pi);
	    } else {
	    	// Set the alarm to start at approximately 10 seconds from now
			long alarmInterval = SystemClock.elapsedRealtime() + (1 * 10 * 1000);
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmInterval, pi);
	    }
	}
	
	/**
	 * Each PendingIntent built here must equal the one that scheduled the alarm, with the same
	 * action and request code, for cancel to remove it. FLAG_UPDATE_CURRENT creates one if none
	 * exists, so cancelling an alarm that was never set has no effect. Only pending alarms are
	 * removed; running services are not stopped.
	 */
	public static void cancelAlarms(Context context){
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // Regulation intent
	    Intent regulationIntent = new Intent(AlarmScheduler.INTENT_EXECUTE_REGULATION_ALARM);
	    PendingIntent regulationIntentPI = PendingIntent.getBroadcast(context, 0, regulationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(regulationIntentPI);
	    // LogUpload intent (scheduled with request code 1)
	    Intent logUploadIntent = new Intent(AlarmScheduler.INTENT_LOG_UPLOAD_ALARM);
	    PendingIntent logUploadPendingIntent = PendingIntent.getBroadcast(context, 1, logUploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(logUploadPendingIntent);		
	    // ECMData intent
	    Intent ecmDataIntent = new Intent(AlarmScheduler.INTENT_ECM_DATA_ALARM);
	    PendingIntent ecmDataUploadPendingIntent = PendingIntent.getBroadcast(context, 0, ecmDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(ecmDataUploadPendingIntent);	
	    // DataSync intent
	    Intent dataSyncIntent = new Intent(AlarmScheduler.INTENT_DATA_SYNC_ALARM);
	    PendingIntent dataSyncPendingIntent = PendingIntent.getBroadcast(context, 0, dataSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(dataSyncPendingIntent);	
	    // Reconnection intent
	    Intent reconnectionIntent = new Intent(AlarmScheduler.INTENT_RECONNECTION_ALARM);
	    PendingIntent reconnectionPendingIntent = PendingIntent.getBroadcast(context, 0, reconnectionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(reconnectionPendingIntent);		
	    // All in one Status intent
	    Intent allInOneStatusIntent = new Intent(AlarmScheduler.INTENT_HOURLY_STATUS_ALARM);
	    PendingIntent allInoneStatusPendingIntent = PendingIntent.getBroadcast(context, 0, allInOneStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(allInoneStatusPendingIntent);	
	    // Status generator intent
	    Intent statusGeneratorIntent = new Intent(AlarmScheduler.INTENT_STATUS_GENERATOR_ALARM);
	    PendingIntent statusGeneratorPendingIntent = PendingIntent.getBroadcast(context, 0, statusGeneratorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(statusGeneratorPendingIntent);
	}
}
