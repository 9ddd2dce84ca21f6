/*
 * Holds at most one pending login per seat, main driver and co-driver, in static fields until the
 * serial link answers. login stores the credentials and sets the seat's flag.
 * getOneApplciationPacket then encodes a login packet from them on every poll, serving the main
 * driver first. processLoginResponse or processLoginFailure blanks the stored credentials, clears
 * the flag and hands the result to the registered listener.
 */
package com.briratro.redbull.serial;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;

public class LoginItemQueue {

	private static boolean mainDriverLoginRequest = false;
	private static String mainDriverUsername = "";
	private static String mainDriverPassword = "";
	private static boolean coDriverLoginRequest = false;
	private static String coDriverUsername = "";
	private static String coDriverPassword = "";	
	private static LoginResponseListener loginResponseListener = null;
	
	/**
	 * A later call for the same seat before an answer replaces the stored credentials.
	 */
	public static void login(String username, String password, boolean isCoDriver){
		if(isCoDriver == false){
			mainDriverUsername = username;
			mainDriverPassword = password;	
			mainDriverLoginRequest = true;
		} else{
			coDriverUsername = username;
			coDriverPassword = password;
			coDriverLoginRequest = true;
		}
	}

	/**
	 * The flag stays set, so the same credentials are encoded again on each call until a response
	 * or failure is processed. Returns null when neither seat has a login pending.
	 */
	public static SerialManager.SerialApplicationPacket getOneApplciationPacket(Context context){
		if (mainDriverLoginRequest == true) {
			SerialManager.SerialApplicationPacket applicationPacket = 
					new SerialManager.SerialApplicationPacket(createLoginRequest(mainDriverUsername, mainDriverPassword, context), false);
			return applicationPacket;			
		} else if(coDriverLoginRequest == true){
			SerialManager.SerialApplicationPacket applicationPacket = 
					new SerialManager.SerialApplicationPacket(createLoginRequest(coDriverUsername, coDriverPassword, context), true);
			return applicationPacket;			
		} else{
			return null;
		}
	}
	
	private static ApplicationPacket createLoginRequest(String username, String password, Context context){
		String deviceInfoString = RedbullApplication.getDeviceInfoString();
		// Besides the credentials, the packet carries the device serial number, the Android device
		// type constant and the device info string.
		return ApplicationCoder.encode(username, password, RedbullApplication.getDeviceSerialNumber(), ClassConstants.DEVICE_TYPE_ANDROID, deviceInfoString);
	}
	
	/**
	 * The username and password are blanked as soon as the answer arrives, before the listener is
	 * notified.
	 */
	public static void processLoginResponse(SerialLoginResponse serialLoginResponse, Context context, boolean isCoDriver){
		if(isCoDriver == false){
			mainDriverUsername = "";
			mainDriverPassword = "";
			mainDriverLoginRequest = false;
			loginResponseArrived(serialLoginResponse, false);
		} else{
			coDriverUsername = "";
			coDriverPassword = "";
			coDriverLoginRequest = false;
			loginResponseArrived(serialLoginResponse, true);
		}
	}
	
	public static void processLoginFailure(boolean isCoDriver){
		if(loginResponseListener != null){
			if(isCoDriver == false){
				mainDriverUsername = "";
				mainDriverPassword = "";
				mainDriverLoginRequest = false;
			} else{
				coDriverUsername = "";
				coDriverPassword = "";
				coDriverLoginRequest = false;
			}			
			loginResponseListener.onLoginResponseFailure(isCoDriver);
		}		
	}
	
	public static void setLoginResponseListener(LoginResponseListener listener){
		loginResponseListener = listener;
	}
	
	/**
	 * The boolean tells the listener which seat the response belongs to. Without a listener,
	 * nothing further happens.
	 */
	private static void loginResponseArrived(SerialLoginResponse serialLoginResponse, boolean isCoDriver){
		if(loginResponseListener != null){
			loginResponseListener.onLoginResonseArrived(serialLoginResponse, isCoDriver);
		}
	}
	
	public interface LoginResponseListener{
		void onLoginResonseArrived(SerialLoginResponse serialLoginResponse, boolean isCoDriver);
		void onLoginResponseFailure(boolean isCoDriver);
	}	
	
}
