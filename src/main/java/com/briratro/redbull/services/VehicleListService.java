/*
 * Fetches the vehicle list from the REST vehicle service on a background thread and stores any
 * vehicles it gets in the local vehicle database. onCreate caches the application context and the
 * vehicle service. Each start reads the optional DRIVER_IDENTIFIER extra into isCoDriver and then
 * launches a new thread running runner. runner calls stopSelf when it finishes, so each start is
 * one request followed by shutdown.
 */
package com.briratro.redbull.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.VehicleService;

import java.util.ArrayList;

public class VehicleListService extends Service {

	private Thread thread = null;
	private Context context;
	private VehicleService vehicleService;
	
	public static final String DRIVER_IDENTIFIER = "DRIVER_IDENTIFIER";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so callers must use startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		vehicleService = RestService.getInstance().getVehicleService();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onStartCommand(intent, flags, startId);
		Bundle bundle = intent.getExtras();
		
		// With no extras, isCoDriver keeps its last value, which starts as false.
		if (bundle != null) {
			isCoDriver = bundle.getBoolean(DRIVER_IDENTIFIER);
		}
		
		thread = new Thread(runner);
		thread.start();
		
		// START_NOT_STICKY: if the process is killed, the service is not recreated until it is
		// started again.
		return Service.START_NOT_STICKY;
	}
	
	private boolean isCoDriver = false;
	private Runnable runner = new Runnable() {

		@Override
		public void run() {
			FMLogger.getInstance().info("Making request for vehicle list for " + (isCoDriver ? " codriver" : " main driver"));
			ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
			vehicles = vehicleService.getVehicleList(isCoDriver);
			
			// A null list is logged as an error. An empty list is logged but skips the database
			// write.
			if (vehicles != null) {
				FMLogger.getInstance().info("Returned " + vehicles.size() + " vehicles");
				if (vehicles.size() > 0) {
					VehicleDbService.getInstance().saveVehicles(vehicles);
				}
			} else {
				FMLogger.getInstance().error("Vehicle list is null");
			}

			// Runs on both the success path and the null path.
			stopSelf();
		}
		
	};
}
