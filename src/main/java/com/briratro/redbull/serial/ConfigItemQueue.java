/*
 * Keeps at most one pending configuration request per seat, main driver and co-driver, in static
 * fields so that a serial sender can poll getOneApplicationPacket for the next packet to send.
 * getConfig records a seat's token and ids and marks it pending. Each poll builds a fresh packet
 * for as long as the flag stays set. processConfigResponse or processConfigResponseFailure then
 * clears the seat's flag and token and passes the outcome to the registered listener. The main
 * driver always takes priority when both seats are pending.
 */
package com.briratro.redbull.serial;

import android.content.Context;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;

import de.greenrobot.event.EventBus;

public class ConfigItemQueue {
	
	/**
	 * Pending flags are set by getConfig and stay true until a response, a failure or a cancel
	 * clears them.
	 */
	public static boolean mainDriverConfigRequest = false;
	public static boolean coDriverConfigRequest = false;
	public static String mainDriverToken = "";
	public static String coDriverToken = "";
	public static int mainDriverAccountId, coDriverAccountId;
	public static int mainDriverDriverId, coDriverDriverId;
	private static ConfigurationResponseListener configurationResponseListener = null; 	
	
	/**
	 * A second call for the same seat before an answer overwrites the earlier token and ids;
	 * requests are not queued.
	 */
	public static void getConfig(boolean isCoDriver, String token, int accountId, int driverId){
		if(isCoDriver == false){
			mainDriverConfigRequest = true;
			mainDriverToken = token;
			mainDriverAccountId = accountId;
			mainDriverDriverId = driverId;
		} else{
			coDriverConfigRequest = true;
			coDriverToken = token;
			coDriverAccountId = accountId;
			coDriverDriverId = driverId;
		}
	}
	
	/**
	 * The flag is not cleared here, so repeated polls keep encoding the same request until its
	 * answer is processed. The packet's boolean marks the seat, with true meaning co-driver.
	 * Returns null when neither seat is pending.
	 */
	public static SerialManager.SerialApplicationPacket getOneApplicationPacket(Context context){
		if (mainDriverConfigRequest == true) {
			SerialManager.SerialApplicationPacket applicationPacket = 
					new SerialManager.SerialApplicationPacket(createConfigRequest(mainDriverToken, mainDriverAccountId, mainDriverDriverId), false);
			return applicationPacket;			
		} else if(coDriverConfigRequest == true){
			SerialManager.SerialApplicationPacket applicationPacket = 
					new SerialManager.SerialApplicationPacket(createConfigRequest(coDriverToken, coDriverAccountId, coDriverDriverId), true);
			return applicationPacket;	
		} else{
			return null;
		}
	}
	
	/**
	 * The flag is cleared before the listener runs, so a listener that calls getConfig again
	 * starts a new request that stays pending.
	 */
	public static void processConfigResponse(SerialConfigurationResponse serialConfigurationResponse, boolean isCoDriver){
		if(isCoDriver == false){
			mainDriverToken = "";
			mainDriverConfigRequest = false;
			configurationResponseArrived(serialConfigurationResponse, false);
		} else{
			coDriverToken = "";
			coDriverConfigRequest = false;
			configurationResponseArrived(serialConfigurationResponse, true);
		}
	}
	
	public static void processConfigResponseFailure(boolean isCoDriver){
		if(isCoDriver == false){
			mainDriverToken = "";
			mainDriverConfigRequest = false;
		} else{
			coDriverToken = "";
			coDriverConfigRequest = false;
		}
		
		// Without a registered listener, the failure ends here once the seat's state has been
		// cleared.
		if(configurationResponseListener != null){
			configurationResponseListener.onConfigurationResponseFailure(isCoDriver);
		}
	}	
	
	private static void configurationResponseArrived(SerialConfigurationResponse serialConfigurationResponse, boolean isCoDriver){
		if(configurationResponseListener != null){
			configurationResponseListener.onConfigurationResponseArrived(serialConfigurationResponse, isCoDriver);
		}
	}	
	
	private static ApplicationPacket createConfigRequest(String token, int accountId, int driverId){
		// The device info is read each time a packet is built, so every poll encodes the current
		// value.
		String deviceInfoString = RedbullApplication.getDeviceInfoString();
		return ApplicationCoder.encode(token, deviceInfoString, accountId, driverId);
	}
	
	public static void setConfigurationResponseListener(ConfigurationResponseListener listener){
		configurationResponseListener = listener;
	}
	
	public static void cancelConfigRequest(){
		mainDriverConfigRequest = false;
		// The failure is announced through the default EventBus, not through the registered
		// listener.
		EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
	}
	
	public interface ConfigurationResponseListener{
		void onConfigurationResponseArrived(SerialConfigurationResponse serialConfigurationResponse, boolean isCoDriver);
		void onConfigurationResponseFailure(boolean isCoDriver);
	}	
	
}
