/*
 * Stands in for a live box by serving HosData from static state: either records replayed from a
 * parsed log list, or a single manually set record that starts as a stopped, idling default.
 * getHosData is the read path. While playback is on it returns list entries in order, and once
 * past the end it switches playback off and falls back to the manual record. setHosData stages a
 * replacement that getHosData picks up one call later. sendHosData publishes a record as a sticky
 * EventBus event.
 */
package com.briratro.redbull.bluetooth;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.HOSPackageArrivedEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.status.HosData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BoxConnectorSimulator {
	
	private static BoxConnectorSimulator instance = null;
	public static  String LOG_FILE_NAME = "No Log File"; 
	
	private static ArrayList<HosData> 	hosDataList;			//From logs file.
	private static int 					hosDataListIndex = 0;
	private static boolean 				useLogs = false;
	
	private static HosData hosData; 
	private static HosData newHosData = null;
	private static boolean holdData = false;
	
	private FMLogger logger = null;
	private Context context;
	
	private BoxConnectorSimulator(Context context) {
		logger = FMLogger.getInstance();
		this.context= context;
	}
	
	/**
	 * Only the first call creates the instance and seeds the static default record; its context is
	 * kept for toasts, and contexts passed on later calls are ignored.
	 */
	public synchronized static BoxConnectorSimulator getInstance(Context context) {
		if (instance == null) {
			instance = new BoxConnectorSimulator(context);
			FMLogger.getInstance().info("BoxConnectorSimulator initialised...");
			hosData = new HosData();
			hosData.setEcmState("0");
			hosData.setSpeed("STOPPED");
			hosData.setEcmOdometer(0f);
			hosData.setDerivedOdometer(0f);
			hosData.setIsIgnitionOn(true);
			hosData.setGpsState("GOOD");
			hosData.setLatitude(42.61779f);
			hosData.setLongitude(-88.06641f);
			hosData.setVehicleState(HosData.VEHICLE_IDLING);
		
		}
		return instance;
	}

	public static HosData getHosData(){
		if (useLogs){
			// When the index passes the end, playback turns itself off and this same call falls
			// through to the manual record.
			if (hosDataListIndex < hosDataList.size()){
				Log.v("BoxConnectorSimulator","hosDataList:" + hosDataListIndex+ "= " + hosDataList.get(hosDataListIndex).getCreatedOn());
				return  hosDataList.get(hosDataListIndex++);
			}else{
				
				useLogs = false;
				hosDataListIndex = 0;
			}
		}
		// After setHosData(x), the next call still returns the old record and clears holdData; the
		// call after that swaps in x. E.g. set, get gives old, get gives x.
		if (newHosData != null && !holdData){
			hosData = newHosData; 
			newHosData = null;
		}
		 holdData = false;
		return hosData;
	}

	//Get HOS data ignoring the log playback switch above.
	public static HosData currentHosData(){
		return hosData;
	}
	
	public void 	setHosData(HosData newHosData){
		// Writes the shared static field through the instance, so the staged record is seen by
		// every caller of the static getHosData.
		this.newHosData = newHosData;
		holdData = true;
	}
	
	public void  	setLogData(ArrayList<HosData> hosDataList){
		Log.v("BoxConnectorSimulator","Saving hosDataList");
		// A null or empty list is ignored and playback state is left unchanged; otherwise playback
		// restarts from index 0.
		if (hosDataList != null && hosDataList.size()!=0){
			this.hosDataList = hosDataList;
			startUsingLogs();
			Log.v("BoxConnectorSimulator","hosDataList is set");
		}
	}
	
	public boolean 	isUsingLogs(){
		return useLogs;
	}
	private void startUsingLogs(){
		useLogs = true;
		hosDataListIndex = 0;
		Toast.makeText(context, R.string.log_file_reader_log_started, Toast.LENGTH_SHORT).show();

	}
	public void stopUsingLogs(){
		useLogs = false;
		hosDataListIndex = 0;
		Toast.makeText(context, R.string.log_file_reader_log_stopped, Toast.LENGTH_SHORT).show();

	}
	
	
	
	public void sendHosData(HosData hosData){
		hosDataArrived(hosData);
	}
	
	
	private void hosDataArrived(HosData hosData){
		// Sticky posting keeps the last event in EventBus, so subscribers that register later
		// still receive it.
		EventBus.getDefault().postSticky(new HOSPackageArrivedEvent(hosData));
	}
	
	
	
}
