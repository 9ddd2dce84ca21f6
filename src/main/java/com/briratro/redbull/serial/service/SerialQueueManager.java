/*
 * Hands out one request at a time for the serial link and routes each reply back to the code that
 * asked for it. getApplicationPacket picks the next request in a fixed order: a pending login,
 * then a configuration request, then the head of the status-change, inspection and assignment
 * upload queues, then one deferred download. When it returns a packet it sets
 * isWaitingForSerialResponse, so later calls return nothing until a response handler, a login or
 * configuration callback, a timeout handler or setWaitingForSerialResponse clears the flag. An
 * uploaded item stays at the head of its queue and is also kept in currentSyncItem, so its
 * response or timeout can dequeue it and notify the registered listener. Failed downloads set
 * their required flag again and are retried until RETRY_LIMIT is passed; all of this state is
 * static and shared by every caller.
 */
package com.briratro.redbull.serial.service;

import android.content.Context;
import android.content.Intent;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.serial.ConfigItemQueue;
import com.briratro.redbull.serial.LoginItemQueue;
import com.briratro.redbull.serial.SerialAssignmentInsertResponse;
import com.briratro.redbull.serial.SerialConfigurationResponse;
import com.briratro.redbull.serial.SerialInspectionDownloadResponse;
import com.briratro.redbull.serial.SerialInspectionInsertResponse;
import com.briratro.redbull.serial.SerialLoginResponse;
import com.briratro.redbull.serial.SerialManager;
import com.briratro.redbull.serial.SerialStatusChangeDownloadResponse;
import com.briratro.redbull.serial.SerialStatusChangeInsertResponse;
import com.briratro.redbull.serial.SerialTimeZone;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.utilities.security.SecurityManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SerialQueueManager
{
	/**
	 * Intent actions sent through Context.sendBroadcast by the login and configuration callbacks
	 * and by cancelLogin. SERIAL_LOGIN_SUCCESS is sent only after the main driver's configuration
	 * has been saved during login, not when the login response itself succeeds.
	 * SERIAL_LOGIN_FAILURE covers both a rejected login and a failed configuration fetch during
	 * login. Receivers match on these exact strings.
	 */
	public final static String SERIAL_LOGIN_ERROR = "SERIAL_LOGIN_ERROR";
	public final static String SERIAL_LOGIN_FAILURE = "SERIAL_LOGIN_FAILURE";
	public final static String SERIAL_LOGIN_LOCKED = "SERIAL_LOGIN_LOCKED";
	public final static String SERIAL_LOGIN_SUCCESS = "SERIAL_LOGIN_SUCCESS";
	public final static String SERIAL_LOGIN_UPGRADE = "SERIAL_LOGIN_UPGRADE";
	public final static String SERIAL_CONFIG_NO_TIMEZONE = "SERIAL_CONFIG_NO_TIMEZONE";
	
	/**
	 * Download handlers increment their counter before comparing it with a strict greater-than, so
	 * with 5 the failures numbered 1 to 5 each set the download flag again, and the sixth failure
	 * in a row reaches the listener's failure callback and resets the counter to 0. That allows
	 * six requests in all: the first one plus five retries.
	 */
	protected final static int RETRY_LIMIT = 5;
	
	/**
	 * Holds the StatusChange, Inspection or Assignment whose upload packet was handed out last, or
	 * null. Login, configuration and download packets leave it unchanged. Upload handlers and
	 * timeouts test its runtime type to decide whether a response belongs to them, and they set it
	 * back to null once the item is resolved.
	 */
	private static Object currentSyncItem = null;
	
	/**
	 * Gate for getApplicationPacket: while true, that method returns null, so only one request is
	 * outstanding at a time. It is set each time a packet is returned. It is cleared by the login
	 * and configuration callbacks, the download handlers, the upload handlers whose item type
	 * matches currentSyncItem, the timeout handlers and setWaitingForSerialResponse.
	 */
	private static boolean isWaitingForSerialResponse = false;
	
	/**
	 * The three upload queues are drained from index 0, and an item leaves its queue only through
	 * its response, its timeout or an explicit remove, so the head item is the one in flight.
	 * contains, which uses equals, keeps duplicates out. The status-change queue must be empty
	 * before any inspection is sent, and the inspection queue must be empty before any assignment
	 * is sent.
	 */
	private static ArrayList<StatusChange> statusChangeQueue = new ArrayList<StatusChange>();
	private static ArrayList<Inspection> inspectionQueue = new ArrayList<Inspection>();
    private static ArrayList<Assignment> assignmentQueue = new ArrayList<Assignment>();
	
	//These flag that hos status and inspection data need to be downloaded.  If there is nothing in the queue to upload,
	//this class will request the hos status/inspection download when it is still needed.
	public static boolean inspectionDownloadRequired = false;
	/**
	 * getApplicationPacket clears each flag when it builds the matching request and serves at most
	 * one per call, checking the main driver first, then the co-driver, then inspections. Each
	 * download handler sets its flag again on a retryable failure, so the retry waits until the
	 * upload queues are empty and any earlier flag in that order has been served.
	 */
	public static boolean mainDriverStatusDownloadRequired = false;
	public static boolean coDriverStatusDownloadRequired = false;
	
	/**
	 * Each listener slot holds one listener, and a setter replaces the previous one. The download
	 * handlers check their listener for null before each call. The upload handlers call theirs
	 * through currentSyncItem only when the item type matches.
	 */
	private static InspectionQueueManager.InspectionDownloadResponseListener inspectionDownloadListener = null;
	private static InspectionQueueManager.InspectionUploadResponseListener inspectionUploadListener = null;
	
	private static StatusQueueManager.StatusChangeDownloadResponseListener mainDriverStatusChangeDownloadListener = null;
	private static StatusQueueManager.StatusChangeDownloadResponseListener coDriverStatusChangeDownloadListener = null;
	private static StatusQueueManager.StatusChangeUploadResponseListener statusChangeUploadListener = null;

    private static AssignmentQueueManager.AssignmentUploadResponseListener assignmentUploadListener = null;
	
	/**
	 * Count consecutive failed attempts for each download kind separately. Each counter goes back
	 * to 0 on success and once the limit is passed; the unauthorized cases reset it too, and so do
	 * the upgrade cases for the main driver and inspection downloads. The co-driver upgrade case
	 * leaves its counter unchanged.
	 */
	private static int driverStatusDownloadRetryCount = 0;
	private static int codriverStatusDownloadRetryCount = 0;
	private static int inspectionDownloadRetryCount = 0;
	
	/**
	 * The counts include the item in flight, because it is removed only when its response or
	 * timeout arrives. For example, with one status change sent and its reply still pending, this
	 * returns 1. The methods are synchronized so that they read the queues under the same class
	 * lock as the synchronized add, remove and process methods.
	 */
	public synchronized static int getStatusChangeQueueCount()
	{
		return statusChangeQueue.size();
	}
	
	public synchronized static int getInspectionQueueCount()
	{
		return inspectionQueue.size();
	}

    public synchronized static int getAssignmentQueueCount()
    {
        return assignmentQueue.size();
    }
	
	/*
	 * This method will look to see if there is any data that needs to be sent and if so then create a data packet and return it
	 */
	public synchronized static SerialManager.SerialApplicationPacket getApplicationPacket(Context context)
	{
		// The whole selection is skipped while waiting, so none of the queues, download flags or
		// retry counters are touched until the outstanding request is resolved.
		if(!isWaitingForSerialResponse)
		{
			com.briratro.redbull.serial.application.ApplicationPacket serialString = null;
			SerialManager.SerialApplicationPacket applicationPacket;
			
			//first create a packet for login request
			applicationPacket = LoginItemQueue.getOneApplciationPacket(context);
			if(applicationPacket != null)
			{
				FMLogger.getInstance().info("Return serial login request.");
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
			// A configuration request comes second, so it goes out before any upload. Its wait
			// flag is cleared by the callbacks installed in getSerialConfiguration.
			applicationPacket = ConfigItemQueue.getOneApplicationPacket(context);
			if(applicationPacket != null)
			{
				FMLogger.getInstance().info("Return serial config request.");

				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
			// The head item is read, not removed. Keeping it in the queue and in currentSyncItem
			// lets processStatusChangeUploadResponse or the timeout path remove that same object
			// later.
			if(statusChangeQueue.size()>0)
			{
				currentSyncItem = statusChangeQueue.get(0);
				String deviceInfo = RedbullApplication.getDeviceInfoString();
				String authToken = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getAuthToken();
				// The cast is needed because currentSyncItem is an Object, and the static type
				// selects the ApplicationCoder.encode overload for status changes. The auth token
				// comes from the driver saved with the false flag, which the login path uses for
				// the main driver.
				serialString = ApplicationCoder.encode((StatusChange)currentSyncItem, authToken, deviceInfo);
				
				// The second constructor argument is false in every branch except the co-driver
				// status download, which passes true.
				applicationPacket = new SerialManager.SerialApplicationPacket(serialString, false);
				FMLogger.getInstance().info("Return serial statusChange upload request: "+currentSyncItem);
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
			// Reached only when the status-change queue is empty, so a steady stream of status
			// changes holds back inspection uploads.
			if(inspectionQueue.size()>0)
			{
				currentSyncItem = inspectionQueue.get(0);
				String deviceInfo = RedbullApplication.getDeviceInfoString();
				String authToken = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getAuthToken();
				serialString = ApplicationCoder.encode((Inspection)currentSyncItem, authToken, deviceInfo);
				
				applicationPacket = new SerialManager.SerialApplicationPacket(serialString, false);
				FMLogger.getInstance().info("Return serial inspection upload request "+currentSyncItem);
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}

            // Checked last among the uploads: assignments wait until both the status-change and
            // inspection queues are empty.
            if(assignmentQueue.size() > 0)
            {
                currentSyncItem = assignmentQueue.get(0);
                String deviceInfo = RedbullApplication.getDeviceInfoString();
                String authToken = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getAuthToken();
                serialString = ApplicationCoder.encode((Assignment)currentSyncItem, authToken, deviceInfo);

                applicationPacket = new SerialManager.SerialApplicationPacket(serialString, false);
                FMLogger.getInstance().info("Return serial assignment upload request "+currentSyncItem);

                isWaitingForSerialResponse = true;
                return applicationPacket;
            }
			
			//This statement represents the case where there is nothing in the queue to upload, but there is also a deferred download request
			if(mainDriverStatusDownloadRequired)
			{
				mainDriverStatusDownloadRequired = false;
				
				String device = RedbullApplication.getDeviceInfoString();
				Driver d = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
				String authToken = d.getAuthToken();
				int accountId = d.getAccountId();
				int driverId = d.getDriverId();
				// The sync time is read per driver, keyed by the status sync kind and this
				// driver's id, so the main driver and the co-driver each send their own last
				// recorded time.
				long lastSyncTimeTicks = SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SYNC_TIME_STATUS, driverId);
				
				// This encode overload takes an int account id and an int driver id; the
				// inspection download below passes a long as its third argument, which selects a
				// different overload.
				serialString = ApplicationCoder.encode(authToken, device, accountId, driverId, lastSyncTimeTicks);
				
				applicationPacket = new SerialManager.SerialApplicationPacket(serialString, false);
				FMLogger.getInstance().info("Return serial main driver statusChange download request.");
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
			else if(coDriverStatusDownloadRequired)
			{
				coDriverStatusDownloadRequired = false;
				
				String device = RedbullApplication.getDeviceInfoString();
				// The true flag reads the driver saved as co-driver during login, so this request
				// carries the co-driver's token, account and driver id.
				Driver d = SessionDriverPersistence.getInstance().getAuthenticatedDriver(true);
				String authToken = d.getAuthToken();
				int accountId = d.getAccountId();
				int driverId = d.getDriverId();
				long lastSyncTimeTicks = SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SYNC_TIME_STATUS, driverId);
				
				serialString = ApplicationCoder.encode(authToken, device, accountId, driverId, lastSyncTimeTicks);
				
				// This is the only branch that passes true as the packet's second argument.
				// processCoDriverStatusChangeDownloadResponse handles the reply.
				applicationPacket = new SerialManager.SerialApplicationPacket(serialString, true);
				FMLogger.getInstance().info("Return serial codriver statusChange download request.");
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
			else if(inspectionDownloadRequired)
			{
				// Inspection downloads are keyed by the vehicle rather than a driver: the IMEI and
				// box type come from VehicleManager's current vehicle.
				inspectionDownloadRequired = false;
				
				Long imei = VehicleManager.getInstance().getVehicle().getImei();
				int boxType = VehicleManager.getInstance().getVehicle().getBoxType();
				//fall back to box type 17 when the box reports none
				if(boxType == 0)
				{
					// ClassConstants.CALAMP_BOX_TYPE replaces a box type of 0 before encoding; any
					// nonzero box type is sent as reported.
					boxType = ClassConstants.CALAMP_BOX_TYPE;
				}
				
				String device = RedbullApplication.getDeviceInfoString();
				Driver d = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
				String authToken = d.getAuthToken();
				
				// The inspection sync time is looked up by IMEI, so it is recorded per vehicle,
				// not per driver as the status sync times are.
				long lastSyncTimeTicks = SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SYNC_TIME_INSPECTION, imei);

				// longValue unboxes the Long IMEI into the long parameter that selects the
				// inspection-download overload of encode.
				serialString = ApplicationCoder.encode(authToken, device, imei.longValue(), boxType, lastSyncTimeTicks);
			
				applicationPacket = new SerialManager.SerialApplicationPacket(serialString, false);
				FMLogger.getInstance().info("Return serial inspection download request");
				
				isWaitingForSerialResponse = true;
				return applicationPacket;
			}
		}
		
		// Reached while waiting, or when no login, configuration, upload or download is pending; a
		// null return means there is nothing to send now.
		return null;
	}
	
	/**
	 * Queues the login request with LoginItemQueue, and the request goes out when
	 * getApplicationPacket next pulls it. It then installs a listener that captures user, password
	 * and context as finals, so the success path can store the user name and a hashed
	 * authorization header, and the failure paths can broadcast.
	 */
	public static void doSerialLogin(final String user,final String password, final boolean isCodriver, final Context context)
	{
		LoginItemQueue.login(user, password, isCodriver);
		
		LoginItemQueue.setLoginResponseListener(new LoginItemQueue.LoginResponseListener()
		{
			
			// Clears the wait flag first, whatever the status code, so the dispatch loop can send
			// the next request even when the code is not one of the cases below.
			@Override
			public void onLoginResonseArrived(SerialLoginResponse response, boolean isCodriver)
			{
				FMLogger.getInstance().info("Login Response Arrived");

                isWaitingForSerialResponse = false;
				
				//return results
				switch(response.getStatusCode())
				{
					// On success the driver is built from the response and saved as main or
					// co-driver according to the callback's isCodriver. The configuration fetch is
					// then chained with isLogin set to true, and its outcome, not this one, sends
					// SERIAL_LOGIN_SUCCESS. The int account and driver ids widen to the long
					// parameters of getSerialConfiguration.
					case RestService.REST_CALL_SUCCESS: //ok
						
						Driver driver;
						
						if(!isCodriver)
						{
							driver = response.toDriver();
							driver.setUserName(user);
							// The stored authorization header is derived from the plain user name
							// and password passed to doSerialLogin, not from anything in the
							// response.
							driver.setAuthHeader(SecurityManager.createHashedAuthorizationHeader(user, password));
							
							SessionDriverPersistence.getInstance().saveAuthenticatedDriver(driver, false);
							
						}
						else
						{
							driver = response.toDriver();
							driver.setUserName(user);
							driver.setAuthHeader(SecurityManager.createHashedAuthorizationHeader(user, password));
							
							// Both branches set the same fields; the only difference is the flag
							// passed to saveAuthenticatedDriver, which decides which session slot
							// the driver occupies.
							SessionDriverPersistence.getInstance().saveAuthenticatedDriver(driver, true);
						}
						
						//if no timezones then setserial configuration will fail 
						SerialQueueManager.getSerialConfiguration(driver.getAuthToken(), driver.getAccountId(), driver.getDriverId(),isCodriver,true,context);
						
						break;
					// In the failure cases for a main driver, the box is disconnected and the
					// serial dispatch service is stopped. A co-driver failure leaves the main
					// driver's connection running and only broadcasts. Bad request and internal
					// server error both send SERIAL_LOGIN_ERROR.
					case RestService.REST_CALL_BAD_REQUEST: //bad request
						if(!isCodriver)
						{
							BoxConnector.getInstance().disconnect();
							ServiceManager.stopSerialDispatchService(context);
						}
						
						FMLogger.getInstance().info("Serial login bad request");
						
						Intent badRequestIntent = new Intent();
						badRequestIntent.setAction(SERIAL_LOGIN_ERROR);
						context.sendBroadcast(badRequestIntent);
						
						break;
					// An unauthorized login sends SERIAL_LOGIN_FAILURE, which the configuration
					// handlers also use for failures during login.
					case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
						
						if(!isCodriver)
						{
							BoxConnector.getInstance().disconnect();
							ServiceManager.stopSerialDispatchService(context);
						}
						
						FMLogger.getInstance().info("Unauthorized serial login");
						
						Intent unAuthIntent = new Intent();
						unAuthIntent.setAction(SERIAL_LOGIN_FAILURE);
						context.sendBroadcast(unAuthIntent);
						
						break;
					// Locked and upgrade-required get their own broadcast actions,
					// SERIAL_LOGIN_LOCKED and SERIAL_LOGIN_UPGRADE, after the same main-driver
					// teardown.
					case RestService.REST_CALL_LOCKED: //locked
						
						if(!isCodriver)
						{
							BoxConnector.getInstance().disconnect();
							ServiceManager.stopSerialDispatchService(context);
						}
						
						FMLogger.getInstance().info("Serial login account locked");
						
						Intent lockedIntent = new Intent();
						lockedIntent.setAction(SERIAL_LOGIN_LOCKED);
						context.sendBroadcast(lockedIntent);
						
						break;
					case RestService.REST_CALL_UPGRADE:
						
						if(!isCodriver)
						{
							BoxConnector.getInstance().disconnect();
							ServiceManager.stopSerialDispatchService(context);
						}
						
						FMLogger.getInstance().info("Serial login upgrade required");
						
						Intent updateIntent = new Intent();
						updateIntent.setAction(SERIAL_LOGIN_UPGRADE);
						context.sendBroadcast(updateIntent);
						
						break;
					case RestService.REST_CALL_ERROR: //Internal Server Error
						
						if(!isCodriver)
						{
							BoxConnector.getInstance().disconnect();
							ServiceManager.stopSerialDispatchService(context);
						}
						
						FMLogger.getInstance().info("Serial login internal server error");
						
						Intent serverErrorIntent = new Intent();
						serverErrorIntent.setAction(SERIAL_LOGIN_ERROR);
						context.sendBroadcast(serverErrorIntent);
						
						break;
					// An unlisted status code sends no broadcast and stops nothing; the only
					// effect of the callback is the cleared wait flag.
					default:
						
						break;
						
				}
			}
			
			// Called when no usable login response arrives. For a main driver it also calls
			// stopConnectionServices before disconnecting, which none of the status-code failures
			// do. It then clears the wait flag and sends SERIAL_LOGIN_ERROR.
			@Override
			public void onLoginResponseFailure(boolean isCodriver)
			{
				//reset serial connecting flag and stop service if main driver
				if(!isCodriver)
				{
					ServiceManager.stopConnectionServices(context);
					BoxConnector.getInstance().disconnect();
					ServiceManager.stopSerialDispatchService(context);
				}
				FMLogger.getInstance().info("Serial login failure");
                isWaitingForSerialResponse = false;
				Intent intent = new Intent();
				intent.setAction(SERIAL_LOGIN_ERROR);
				context.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Queues a configuration request and installs the listener that turns the response into a
	 * saved DriverConfiguration. isLogin decides how results are reported: during login by Context
	 * broadcasts, and otherwise by EventBus posts. The co-driver success path posts
	 * SERIAL_CODRIVER_LOGIN_SUCCESS in both cases.
	 */
	public static void getSerialConfiguration(String authToken, final long accountId, final long driverId, boolean isCodriver,final boolean isLogin, final Context context)
	{
		// The long ids are narrowed to int for ConfigItemQueue. Values that came from Driver's int
		// getters round-trip unchanged; for example, account 42 stays 42. A long above
		// Integer.MAX_VALUE would wrap to a different number.
		ConfigItemQueue.getConfig(isCodriver, authToken, (int)accountId, (int)driverId);
		
		ConfigItemQueue.setConfigurationResponseListener(new ConfigItemQueue.ConfigurationResponseListener()
		{
			
			// The whole handler is inside one try, so any exception, including a null timezone
			// list making the for-each throw, is reported as a configuration failure by the catch
			// block.
			@Override
			public void onConfigurationResponseArrived(SerialConfigurationResponse response, boolean isCodriver)
			{
				try
				{
					FMLogger.getInstance().info("Configuration response arrived");
					
					isWaitingForSerialResponse = false;
					
					switch(response.getStatusCode())
					{
					
						case RestService.REST_CALL_SUCCESS: //ok
							
							// The main-driver and co-driver branches build the same
							// DriverConfiguration. The co-driver branch does not copy business
							// address or name, saves with its first flag set to true, and never
							// broadcasts or starts inspection sync.
							if(!isCodriver)
							{
								DriverConfiguration driverConfig = new DriverConfiguration();
								
								//timezones
								DriverTimezone tz;
								ArrayList<DriverTimezone> timezones = new ArrayList<DriverTimezone>();
								
								// Each server timezone becomes a DriverTimezone tagged with the
								// driverId captured from the request, not an id from the response.
								for(SerialTimeZone stz : response.getTimeZones())
								{
									tz = new DriverTimezone();
									tz.setDriverId(driverId);
									tz.setTimezoneId(stz.getTimeZoneId());
									tz.setTimezoneName(stz.getTimeZoneName());
									tz.setTimezoneDisplay(stz.getTimeZoneDisplay());
									tz.setDst(stz.isUseDst());
									timezones.add(tz);
								}
								
								driverConfig.setTimezones(timezones);
								
								//check timezones exist
								if(!verifyIfTimezoneExists(driverConfig.getTimezones()))
								{
									// With an empty timezone list nothing is saved. cancelLogin
									// sends SERIAL_CONFIG_NO_TIMEZONE as a broadcast during login,
									// or posts it on EventBus otherwise.
									cancelLogin(context, isLogin, isCodriver);
								} else
								{
									// The detail object's driver id comes from the request
									// parameter, because the response is not used for it.
									DriverConfigurationDetail config = new DriverConfigurationDetail();
									
									//we will manually fill in the driver id
									config.setDriverId(driverId);
									
									//then fill in config values
									//required fields
									config.setCountryCode(response.getCountryCode());
									// Country code, distance units, rule set and rule cycle are
									// copied unconditionally. The fields below are copied only
									// when non-null, so a null value leaves whatever
									// DriverConfigurationDetail holds by default.
									config.setDistanceUnits(response.getDistanceUnits());
									config.setRuleSet(response.getRuleSet());
									config.setRuleCycle(response.getRuleCycle());
									
									//nullable, but we should still check
									if(response.getTimezoneId()!= null)
									{
										config.setTimezoneId(response.getTimezoneId());
									}
									if(response.getS3Bucket() != null)
									{
										config.setS3Bucket(response.getS3Bucket());
									}
									if(response.getUsDotNumber()!= null)
									{
										config.setUsDotNumber(response.getUsDotNumber());
									}
									if(response.getCarrierName() != null)
									{
										config.setCarrierName(response.getCarrierName());
									}
									if(response.getCarrierHomeTerminal() != null)
									{
										config.setCarrierHomeTerminal(response.getCarrierHomeTerminal());
									}
									if(response.getStartHour() != null)
									{
										// byteValue narrows the start hour and minute to a signed
										// byte. Hours 0 to 23 and minutes 0 to 59 fit; a value
										// such as 200 would become -56.
										config.setStartHour(response.getStartHour().byteValue());
									}
									if(response.getStartMin() != null)
									{
										config.setStartMin(response.getStartMin().byteValue());
									}
									if(response.getCommodity() != null)
									{
										config.setCommodity(response.getCommodity());
									}
									if(response.getBusinessAddress() != null)
									{
										config.setBusinessAddress(response.getBusinessAddress());
									}
									if(response.getBusinessName() != null)
									{
										config.setBusinessName(response.getBusinessName());
									}
									// The demo-mode and HOS-warning flags are copied as given,
									// with no null check.
									config.setDemoMode(response.isDemoMode());
									config.setDisableHosWarnings(response.isDisableHosWarnings());
									
									driverConfig.setConfiguration(config);
									
									// During login the configuration is saved with both flags
									// false, then SERIAL_LOGIN_SUCCESS is broadcast, then
									// inspection sync is started. Outside login it is saved with
									// the third flag true, and only an EventBus event is posted.
									if(isLogin)
									{
										//save this driver config in the database
										ActiveDrivers.getInstance().saveDriverConfiguration(driverConfig, false,false);
										
										FMLogger.getInstance().info("Saving driver configuration: "+driverConfig.toString());
										
										//create broadcast message to complete login process
										Intent intent = new Intent();
										intent.setAction(SERIAL_LOGIN_SUCCESS);
										context.sendBroadcast(intent);
										
										//now that we have a config on the driver, we can start syncing inspections
										InspectionQueueManager.setDownloadRequired(true);
										// setDownloadRequired is called before the sync manager
										// starts, so the download flag is already raised when the
										// sync manager starts.
										ServiceManager.startInspectionSyncQueueManager(context);
										
									} else
									{
										//save this driver config in the database
										ActiveDrivers.getInstance().saveDriverConfiguration(driverConfig, false,true);
										
										// On a refresh outside login, GET_DRIVER_CONFIG_SUCCESS is
										// posted instead of a broadcast, and inspection sync is
										// not restarted.
										FMLogger.getInstance().info("Saving driver configuration: "+driverConfig.toString());
										
										//post a message to update the interface
										EventBus.getDefault().post(new EventBusCodes(EventBusCodes.GET_DRIVER_CONFIG_SUCCESS));
									}
								}
								
							} else
							{
								// The co-driver branch repeats the timezone conversion and check.
								// A co-driver with no timezones goes through cancelLogin as well,
								// which never disconnects the box because isCodriver is true.
								DriverConfiguration driverConfig = new DriverConfiguration();
								
								//timezones
								DriverTimezone tz;
								ArrayList<DriverTimezone> timezones = new ArrayList<DriverTimezone>();
								
								for(SerialTimeZone stz : response.getTimeZones())
								{
									tz = new DriverTimezone();
									tz.setDriverId(driverId);
									tz.setTimezoneId(stz.getTimeZoneId());
									tz.setTimezoneName(stz.getTimeZoneName());
									tz.setTimezoneDisplay(stz.getTimeZoneDisplay());
									tz.setDst(stz.isUseDst());
									timezones.add(tz);
								}
								
								driverConfig.setTimezones(timezones);
								
								//check timezones exist
								if(!verifyIfTimezoneExists(driverConfig.getTimezones()))
								{
									cancelLogin(context, isLogin, isCodriver);
								} else
								{
								
									DriverConfigurationDetail config = new DriverConfigurationDetail();
									
									//we will manually fill in the driver id
									config.setDriverId(driverId);
									
									//then fill in config values
									//required fields
									config.setCountryCode(response.getCountryCode());
									config.setDistanceUnits(response.getDistanceUnits());
									config.setRuleSet(response.getRuleSet());
									config.setRuleCycle(response.getRuleCycle());
									
									//nullable, but we should still check
									if(response.getTimezoneId()!= null)
									{
										config.setTimezoneId(response.getTimezoneId());
									}
									if(response.getS3Bucket() != null)
									{
										config.setS3Bucket(response.getS3Bucket());
									}
									if(response.getUsDotNumber()!= null)
									{
										config.setUsDotNumber(response.getUsDotNumber());
									}
									if(response.getCarrierName() != null)
									{
										config.setCarrierName(response.getCarrierName());
									}
									if(response.getCarrierHomeTerminal() != null)
									{
										config.setCarrierHomeTerminal(response.getCarrierHomeTerminal());
									}
									if(response.getStartHour() != null)
									{
										config.setStartHour(response.getStartHour().byteValue());
									}
									if(response.getStartMin() != null)
									{
										config.setStartMin(response.getStartMin().byteValue());
									}
									if(response.getCommodity() != null)
									{
										config.setCommodity(response.getCommodity());
									}
									config.setDemoMode(response.isDemoMode());
									config.setDisableHosWarnings(response.isDisableHosWarnings());
									
									driverConfig.setConfiguration(config);
									
		
									//save this driver config in the database
									ActiveDrivers.getInstance().saveDriverConfiguration(driverConfig, true,false);
									// The co-driver configuration is logged and then
									// SERIAL_CODRIVER_LOGIN_SUCCESS is posted, whether or not
									// isLogin is set.
									FMLogger.getInstance().info("Saving coDriver configuration: "+driverConfig.toString());
									
									//post a message to update the driver rule view
									EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CODRIVER_LOGIN_SUCCESS));
								}
							}
							
							break;
						// During login a main driver's box is disconnected, but the serial
						// dispatch service is not stopped, unlike the login-response failures.
						// Outside login only SERIAL_CONFIG_FAILURE is posted.
						case RestService.REST_CALL_BAD_REQUEST: //bad request
							FMLogger.getInstance().info("Error parsing serial configuration response: bad request");
							
							if(isLogin)
							{
								if(!isCodriver)
								{
									BoxConnector.getInstance().disconnect();
								}
								
								Intent intent = new Intent();
								intent.setAction(SERIAL_LOGIN_FAILURE);
								context.sendBroadcast(intent);
								
							} else
							{
								EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
							}
							
							break;
						// Same outcome as bad request, except that the broadcast is sent before
						// the box is disconnected.
						case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
							FMLogger.getInstance().info("Error parsing serial configuration response: unauthorized");
							
							if(isLogin)
							{
								Intent intent = new Intent();
								intent.setAction(SERIAL_LOGIN_FAILURE);
								context.sendBroadcast(intent);
								
								if(!isCodriver)
								{
									BoxConnector.getInstance().disconnect();
								}
							} else
							{
								EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
							}
							
							break;
						// SERIAL_LOGIN_UPGRADE is broadcast whether or not this is a login. The
						// box is disconnected only for a main driver during login.
						case RestService.REST_CALL_UPGRADE: //upgrade required
							
							FMLogger.getInstance().info("Error parsing serial configuration response: upgrade required");
							
							if(!isCodriver && isLogin)
							{
								BoxConnector.getInstance().disconnect();
							}
							
							Intent updateIntent = new Intent();
							updateIntent.setAction(SERIAL_LOGIN_UPGRADE);
							context.sendBroadcast(updateIntent);
							
							break;
						// An internal server error is reported exactly as a bad request is.
						case RestService.REST_CALL_ERROR: //Internal Server Error
							FMLogger.getInstance().info("Error parsing serial configuration response: unspecified error");
							
							if(isLogin)
							{
								if(!isCodriver)
								{
									BoxConnector.getInstance().disconnect();
								}
								
								Intent intent = new Intent();
								intent.setAction(SERIAL_LOGIN_FAILURE);
								context.sendBroadcast(intent);
							} else
							{
								EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
							}
		
							break;
						// Unlisted codes leave the configuration unsaved and report nothing.
						default:
							
							break;
					}
				} catch (Exception e)
				{
					// Unlike the status-code failures, the catch block disconnects nothing; it
					// only reports SERIAL_LOGIN_FAILURE or SERIAL_CONFIG_FAILURE according to
					// isLogin.
					FMLogger.getInstance().info("Exception parsing serial configuration response: ",e);
					
					if(isLogin)
					{
						Intent intent = new Intent();
						intent.setAction(SERIAL_LOGIN_FAILURE);
						context.sendBroadcast(intent);
					} else
					{
						EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
					}
				}
			}
			
			// Called when no usable configuration response arrives. It clears the wait flag and
			// reports failure the same way the catch block does, without disconnecting the box.
			@Override
			public void onConfigurationResponseFailure( boolean isCodriver)
			{
				FMLogger.getInstance().info("Serial config failure");

                isWaitingForSerialResponse = false;
				
				if(isLogin)
				{
					Intent intent = new Intent();
					intent.setAction(SERIAL_LOGIN_FAILURE);
					context.sendBroadcast(intent);
				} else
				{
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_FAILURE));
				}
			}
		});
	}
	
	/**
	 * This would handle edge case where login occurs, but this 
	 * driver has no timezones and not possible to sync configuration
	 * @param zones timezone list
	 */
	private static boolean verifyIfTimezoneExists(ArrayList<DriverTimezone> zones)
	{
		// Both null and an empty list count as missing and are logged; a list with one or more
		// entries passes, whatever the entries contain.
		if (zones == null || zones.size() == 0)
        { 
        	FMLogger.getInstance().info("Timezone has not been set");
			return false;
        }
		else
		{
			return true;
		}
	}
			
	/**
	 * Cancel the login process if goes wrong
	 * @param context activity in use
	 * @param isLogin is in login process or not
	 * @param isCodriver driver or codriver
	 */
	private static void cancelLogin(Context context, boolean isLogin, boolean isCodriver)
	{
		// During login the box is disconnected only for a main driver, and the dispatch service is
		// left running; outside login nothing is disconnected.
		if(isLogin)
		{	
			if(!isCodriver)
			{
				BoxConnector.getInstance().disconnect();
			}

			Intent intent = new Intent();
			intent.setAction(SERIAL_CONFIG_NO_TIMEZONE);
			context.sendBroadcast(intent);
			
		}
		else
		{
			//post message to cancel login process
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CONFIG_NO_TIMEZONE));
		}
		
	}
	
	/**
	 * Duplicates, judged by equals, are not added again. Because the queue is non-empty after
	 * either branch, the dispatch service is started on every call.
	 */
	public synchronized static void addStatusForUpload(StatusChange statusChangeToUpload , Context context)
	{
		if(!statusChangeQueue.contains(statusChangeToUpload))
		{
			FMLogger.getInstance().info("Adding status change to queue "+statusChangeToUpload);
			statusChangeQueue.add(statusChangeToUpload);
		}
		
		// The size check holds whether the item was just added or was already present.
		if(statusChangeQueue.size()>0)
		{
			ServiceManager.startSerialDispatchService(context);
		}
	}
	
	/**
	 * Removing the item that is in flight does not clear currentSyncItem, so its response is still
	 * handled and passed to the listener; the remove in the handler then finds nothing.
	 */
	public synchronized static void removeStatusForUpload(StatusChange statusChangeToRemove)
	{
		
		if(statusChangeQueue.contains(statusChangeToRemove))
		{
			FMLogger.getInstance().info("Removing status from queue "+statusChangeToRemove);
			statusChangeQueue.remove(statusChangeToRemove);
		}
	}
	
	/**
	 * Clears the wait flag, then sorts the outcome into three kinds. Success resets the counter
	 * and passes the response to the listener. Bad request, server error, unknown codes and
	 * exceptions are retryable: the counter is increased and the download flag is set again.
	 * Unauthorized and upgrade are terminal: the listener is told of the failure at once and an
	 * EventBus event is posted.
	 */
	public static void processMainDriverStatusChangeDownloadResponse(SerialStatusChangeDownloadResponse serialStatusResponse)
	{
		try
		{
			// The flag is cleared before getStatusCode is read, so even a null response, which
			// throws there and falls into the catch, releases the gate.
			isWaitingForSerialResponse = false;
			
			switch(serialStatusResponse.getStatusCode())
			{
				case RestService.REST_CALL_SUCCESS:
					driverStatusDownloadRetryCount = 0;
					
					if(mainDriverStatusChangeDownloadListener !=null)
					{
						mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseArrived(serialStatusResponse);
						FMLogger.getInstance().info("Main driver status download success");
					}
					break;
					
				case RestService.REST_CALL_BAD_REQUEST:
					driverStatusDownloadRetryCount++;
					
					// Trace with RETRY_LIMIT 5: failures 1 to 5 each set
					// mainDriverStatusDownloadRequired again, the sixth calls
					// onStatusChangeDownloadResponseFailure, and the counter starts over at 0.
					if(driverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Bad request for main driver status change download. No more retries.");
	
						driverStatusDownloadRetryCount = 0;
						if(mainDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						mainDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Bad request for serial status change: # "+driverStatusDownloadRetryCount);
					}
					break;
					
				// No retry here: the failure callback, the counter reset and API_CALL_UNAUTHORIZED
				// all happen on the first unauthorized reply.
				case RestService.REST_CALL_UNAUTHORIZED:
	
					if(mainDriverStatusChangeDownloadListener !=null)
					{
						//now the status change has failed entirely, and as a result the entire hos sync has failed
						mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
					}
					
					driverStatusDownloadRetryCount = 0;
					FMLogger.getInstance().info("Error in main driver status change download response: unauthorized");
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
					break;
					
				case RestService.REST_CALL_UPGRADE:
					if(mainDriverStatusChangeDownloadListener !=null)
					{
						//now the status change has failed entirely, and as a result the entire hos sync has failed
						mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
					}
					
					driverStatusDownloadRetryCount = 0;
					FMLogger.getInstance().info("Error in status change download response: upgrade required");
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
					break;
					
				case RestService.REST_CALL_ERROR:
					driverStatusDownloadRetryCount++;
					
					if(driverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Internal server error for main driver status change download. No more retries.");
	
						driverStatusDownloadRetryCount = 0;
						if(mainDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						mainDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Internal server error for serial status change: # " +driverStatusDownloadRetryCount);
					}
					break;
					
				// Any code not listed above counts toward the same retry limit as bad request and
				// server error.
				default:
					driverStatusDownloadRetryCount++;
					
					if(driverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) serialStatusResponse.getStatusCode()+") for serial main driver status change download. No more retries.");
	
						driverStatusDownloadRetryCount = 0;
						if(mainDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						mainDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) serialStatusResponse.getStatusCode()+") for serial main driver status change download: # "+driverStatusDownloadRetryCount);
					}
					break;
			}
		} catch (Exception e)
		{
			// An exception counts as one more failed attempt. On the final attempt the listener
			// receives the same response object, which may be the one that caused the exception.
			driverStatusDownloadRetryCount++;
			
			if(driverStatusDownloadRetryCount > RETRY_LIMIT)
			{
				FMLogger.getInstance().info("Exception for main driver status change download. No more retries.",e);
	
				driverStatusDownloadRetryCount = 0;
				if(mainDriverStatusChangeDownloadListener !=null)
				{
					//now the status change has failed entirely, and as a result the entire hos sync has failed
					mainDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
				}
			} else
			{
				mainDriverStatusDownloadRequired = true;
				FMLogger.getInstance().info("Exception for serial status change: # " +driverStatusDownloadRetryCount,e);
			}
		}
	}
	
	/**
	 * Mirrors the main-driver handler with its own counter, flag and listener. Unauthorized and
	 * upgrade post the co-driver events SERIAL_CALL_UNAUTHORIZED_CODRIVER and
	 * SERIAL_CALL_UPGRADE_CODRIVER instead of the main-driver ones.
	 */
	public static void processCoDriverStatusChangeDownloadResponse(SerialStatusChangeDownloadResponse serialStatusResponse)
	{
		try
		{
			isWaitingForSerialResponse = false;
	
			switch(serialStatusResponse.getStatusCode())
			{
				case RestService.REST_CALL_SUCCESS:
					codriverStatusDownloadRetryCount = 0;
					
					if(coDriverStatusChangeDownloadListener !=null)
					{
						coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseArrived(serialStatusResponse);
						FMLogger.getInstance().info("Codriver status download success");
					}
					break;
					
				case RestService.REST_CALL_BAD_REQUEST:
					codriverStatusDownloadRetryCount++;
					
					if(codriverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Bad request for codriver status change download. No more retries.");
	
						codriverStatusDownloadRetryCount = 0;
						if(coDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						coDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Bad request for serial status change: # "+codriverStatusDownloadRetryCount);
					}
					break;
					
				case RestService.REST_CALL_UNAUTHORIZED:
					if(coDriverStatusChangeDownloadListener !=null)
					{
						//now the status change has failed entirely, and as a result the entire hos sync has failed
						coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
					}
					
					codriverStatusDownloadRetryCount = 0;
					FMLogger.getInstance().info("Error in codriver status change download response: unauthorized");
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CALL_UNAUTHORIZED_CODRIVER));
	
					break;
					
				// This case does not reset codriverStatusDownloadRetryCount, so earlier failures
				// still count toward the limit on the next download.
				case RestService.REST_CALL_UPGRADE:
					if(coDriverStatusChangeDownloadListener !=null)
					{
						//now the status change has failed entirely, and as a result the entire hos sync has failed
						coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
					}
					
					FMLogger.getInstance().info("Codriverstatus change download response: upgrade required");
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.SERIAL_CALL_UPGRADE_CODRIVER));
	
					break;
					
				case RestService.REST_CALL_ERROR:
					codriverStatusDownloadRetryCount++;
					
					if(codriverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Internal Server Error for codriver status change download. No more retries.");
	
						codriverStatusDownloadRetryCount = 0;
						if(coDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						coDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Internal Server Error for serial status change: # " +codriverStatusDownloadRetryCount);
					}
					break;
					
				default:
					codriverStatusDownloadRetryCount++;
					
					if(codriverStatusDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) serialStatusResponse.getStatusCode()+") for codriver status change download. No more retries.");
	
						codriverStatusDownloadRetryCount = 0;
						if(coDriverStatusChangeDownloadListener !=null)
						{
							//now the status change has failed entirely, and as a result the entire hos sync has failed
							coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
						}
					} else
					{
						coDriverStatusDownloadRequired = true;
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) serialStatusResponse.getStatusCode()+") for serial codriver status change download: # "+codriverStatusDownloadRetryCount);
					}
					break;
			}
			
		} catch (Exception e)
		{
			codriverStatusDownloadRetryCount++;
			
			if(codriverStatusDownloadRetryCount > RETRY_LIMIT)
			{
				FMLogger.getInstance().info("Exception for codriver status change download. No more retries.",e);
	
				codriverStatusDownloadRetryCount = 0;
				if(coDriverStatusChangeDownloadListener !=null)
				{
					//now the status change has failed entirely, and as a result the entire hos sync has failed
					coDriverStatusChangeDownloadListener.onStatusChangeDownloadResponseFailure(serialStatusResponse);
				}
			} else
			{
				coDriverStatusDownloadRequired = true;
				FMLogger.getInstance().info("Exception for serial codriver status change download: # " +codriverStatusDownloadRetryCount,e);				
			}
		}
	}


	/**
	 * Handles a response only while the current sync item is a StatusChange. Any other current
	 * item is treated as no pending status upload.
	 */
	public synchronized static void processStatusChangeUploadResponse(SerialStatusChangeInsertResponse serialStatusResponse)
	{
		// When currentSyncItem is null or of another type, the response is ignored entirely, and
		// the wait flag is not cleared here either.
		StatusChange statusToUpload = (currentSyncItem instanceof StatusChange) ? (StatusChange) currentSyncItem : null;
		
		if(statusToUpload != null)
		{
			try
			{
				isWaitingForSerialResponse = false;
				
				//return results
				switch(serialStatusResponse.getStatusCode())
				{
					// The listener sees the item while it is still queued and set as current; it
					// is dequeued only afterwards. An inactive token or upgrade flag on a
					// successful reply still posts its event after the item is removed.
					case RestService.REST_CALL_SUCCESS: //ok
						
						statusChangeUploadListener.onStatusChangeUploadResponseArrived(serialStatusResponse,(StatusChange)currentSyncItem);
						
						statusChangeQueue.remove(currentSyncItem);
						currentSyncItem = null;
						FMLogger.getInstance().info("Serial statusChange upload success. Queue Count : "+String.valueOf(statusChangeQueue.size()));
						
						if(!serialStatusResponse.isActive())
						{
							FMLogger.getInstance().info("StatusChange upload response: token inactive");
							//do inactive handling
							EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
						}
						if(serialStatusResponse.isUpgradeRequired())
						{
							FMLogger.getInstance().info("StatusChange upload response: upgrade required");
							EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
						}
						
						break;
						
					// Uploads are not retried: every non-success code and every exception removes
					// the item and reports failure. Bad request is the only case that passes true
					// as the listener's second argument; the others pass false.
					case RestService.REST_CALL_BAD_REQUEST: //bad request
	
						statusChangeQueue.remove(currentSyncItem);
						statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem, true);
						
						FMLogger.getInstance().info("Error in statusChange upload response: bad request");
						currentSyncItem = null;
						
						break;
						
					case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
						FMLogger.getInstance().info("Error in statusChange upload response: unauthorized");
						
						statusChangeQueue.remove(currentSyncItem);
						statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem,false);
						
						EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
						currentSyncItem = null;
						
						break;
						
					// Not found is handled separately for uploads only; in the download handlers
					// it falls to the default retry branch.
					case RestService.REST_CALL_NOT_FOUND: //not found
						
						statusChangeQueue.remove(currentSyncItem);
						statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem, false);
						
						FMLogger.getInstance().info("Error in statusChange upload response: endpoint not found");
						currentSyncItem = null;
						
						break;
						
					case RestService.REST_CALL_ERROR: //internal server error
						
						statusChangeQueue.remove(currentSyncItem);
						statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem,false);
						
						FMLogger.getInstance().info("Error in statusChange upload response: Internal Server Error");
						currentSyncItem = null;
						
						break;
						
					default:
						
						statusChangeQueue.remove(currentSyncItem);
						statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem,false);
						
						FMLogger.getInstance().info("StatusChange upload unknown response");
						currentSyncItem = null;
	
						break;
				}
			} catch (Exception e)
			{
				// An exception drops the item the same way a failure code does; the wait flag was
				// already cleared at the top of the try.
				FMLogger.getInstance().info("Exception in statusChange upload response: ",e);
	
				statusChangeQueue.remove(currentSyncItem);
				statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem,false);
				
				currentSyncItem = null;
			}
		}
	}
	
	/**
	 * The download listeners set here are checked for null before each call, so passing null
	 * silently drops download results.
	 */
	public static void setMainDriverStatusChangeDownloadResponseListener ( StatusQueueManager.StatusChangeDownloadResponseListener listener)
	{
		mainDriverStatusChangeDownloadListener = listener;
	}
	
	public static void setCoDriverStatusChangeDownloadResponseListener ( StatusQueueManager.StatusChangeDownloadResponseListener listener)
	{
		coDriverStatusChangeDownloadListener = listener;
	}
	
	public static void setStatusChangeUploadResponseListener (StatusQueueManager.StatusChangeUploadResponseListener listener)
	{
		statusChangeUploadListener = listener;
	}
	
	/**
	 * Same rule as addStatusForUpload: duplicates are skipped and the dispatch service is started
	 * on every call.
	 */
	public synchronized static void addInspectionForUpload(Inspection inspectionToUpload , Context context)
	{
		if(!inspectionQueue.contains(inspectionToUpload))
		{
			FMLogger.getInstance().info("Adding inspection change to queue "+inspectionToUpload);
			inspectionQueue.add(inspectionToUpload);
		}
		
		if(inspectionQueue.size()>0)
		{
			ServiceManager.startSerialDispatchService(context);
		}
	}
	
	/**
	 * As with status changes, removing the in-flight inspection leaves currentSyncItem set until
	 * its response or timeout.
	 */
	public synchronized static void removeInspectionForUpload(Inspection inspectionToRemove)
	{
		if(inspectionQueue.contains(inspectionToRemove))
		{
			FMLogger.getInstance().info("Removing inspection  from queue "+inspectionToRemove);
			inspectionQueue.remove(inspectionToRemove);
		}
	}
	
	public synchronized static void processInspectionUploadResponse(SerialInspectionInsertResponse serialInspectionResponse)
	{
		// The same type test as for status changes: a response that arrives while a different item
		// is current is ignored.
		Inspection inspectionToUpload = (currentSyncItem instanceof Inspection) ? (Inspection) currentSyncItem : null;
		
		if(inspectionToUpload != null)
		{
			try
			{	
				isWaitingForSerialResponse = false;
				
				//return results
				switch(serialInspectionResponse.getStatusCode())
				{
					case RestService.REST_CALL_SUCCESS: //ok
						
						// Dequeueing happens only when a listener is registered. Without one, the
						// item stays at the head and remains current, and the next
						// getApplicationPacket call sends the same inspection again once the
						// status-change queue is empty.
						if(inspectionUploadListener != null)
						{
							inspectionUploadListener.onInspectionUploadResponseArrived(serialInspectionResponse,(Inspection) currentSyncItem);
							
							inspectionQueue.remove(currentSyncItem);
							currentSyncItem = null;
							
							FMLogger.getInstance().info("Inspection upload success. Queue Count : "+String.valueOf(inspectionQueue.size()));
							
							if(!serialInspectionResponse.isActive())
							{
								FMLogger.getInstance().info("Inspection upload response: unauthorized");
								//do unauthorized handling
								EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
							}
							if(serialInspectionResponse.isUpgradeRequired())
							{
								FMLogger.getInstance().info("Inspection upload response: upgrade required");
								EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
							}
						}
						
						break;
						
					case RestService.REST_CALL_BAD_REQUEST: //bad request

						inspectionQueue.remove(currentSyncItem);
						inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, true);
						
						FMLogger.getInstance().info("Error in inspection upload response: bad request");
						currentSyncItem = null;

						break;
						
					case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
						FMLogger.getInstance().info("Error in inspection upload response: unauthorized");

						inspectionQueue.remove(currentSyncItem);
						inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, false);
						
						EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
						currentSyncItem = null;

						break;
						
					case RestService.REST_CALL_NOT_FOUND: //not found
						
						inspectionQueue.remove(currentSyncItem);
						inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, false);
						
						FMLogger.getInstance().info("Error in inspection upload response: endpoint not found");
						currentSyncItem = null;

						break;
						
					case RestService.REST_CALL_ERROR: //internal server error
						
						inspectionQueue.remove(currentSyncItem);
						inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, false);
						
						FMLogger.getInstance().info("Error in inspection upload response: Internal Server Error");
						currentSyncItem = null;

						break;
						
					default:
						
						inspectionQueue.remove(currentSyncItem);
						inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, false);
						
						FMLogger.getInstance().info("Inspection upload unknown response");
						currentSyncItem = null;

						break;
				}
			} catch (Exception e)
			{
				FMLogger.getInstance().info("Exception in inspection upload response: ",e);
				
				inspectionQueue.remove(currentSyncItem);
				inspectionUploadListener.onInspectionUploadResponseFailure((Inspection) currentSyncItem, false);
				
				currentSyncItem = null;
			}
		}
	}

	/**
	 * Same retry scheme as the status downloads, driven by inspectionDownloadRetryCount and
	 * inspectionDownloadRequired: bad request, server error, unknown codes and exceptions are
	 * retried up to RETRY_LIMIT, while unauthorized and upgrade fail at once.
	 */
	public static void processInspectionDownloadResponse(SerialInspectionDownloadResponse inspectionDownloadResponse)
	{
		try
		{	
			isWaitingForSerialResponse = false;
			
			switch(inspectionDownloadResponse.getStatusCode())
			{
				case RestService.REST_CALL_SUCCESS:
					inspectionDownloadRetryCount = 0;
					
					if(inspectionDownloadListener != null)
					{
						inspectionDownloadListener.onInspectionDownloadResponseArrived(inspectionDownloadResponse);
						FMLogger.getInstance().info("Inspection report download success");
					}
	
					break;
					
				case RestService.REST_CALL_BAD_REQUEST: //bad request

					inspectionDownloadRetryCount++;
					
					if(inspectionDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Bad request for serial inspection download. No more retries.");
						
						inspectionDownloadRetryCount = 0;
						if(inspectionDownloadListener != null)
						{
							inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
						}
					} else
					{
						inspectionDownloadRequired = true;
						FMLogger.getInstance().info("Bad request for serial inspection download:  #"+inspectionDownloadRetryCount);
					}			
					break;
					
				// Terminal: the listener is told of the failure, the counter resets and
				// API_CALL_UNAUTHORIZED is posted, with no retry.
				case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
					if(inspectionDownloadListener != null)
					{
						inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
					}

					inspectionDownloadRetryCount = 0;
					FMLogger.getInstance().info("Error in inspection download response: unauthorized");
					
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
					break;
					
				case RestService.REST_CALL_UPGRADE: //update required
					if(inspectionDownloadListener != null)
					{
						inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
					}
					
					inspectionDownloadRetryCount = 0;
					FMLogger.getInstance().info("Error in inspection download response: upgrade required");
					
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
					break;
					
				case RestService.REST_CALL_ERROR: //internal server error
					
					inspectionDownloadRetryCount++;
					
					if(inspectionDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Internal server error for inspection download response. No more retries.");
						
						inspectionDownloadRetryCount = 0;
						if(inspectionDownloadListener != null)
						{
							inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
						}
					} else
					{
						inspectionDownloadRequired = true;
						FMLogger.getInstance().info("Internal server error for inspection download response:  #"+inspectionDownloadRetryCount);
					}
					break;
					
				default:
					
					inspectionDownloadRetryCount++;
					
					if(inspectionDownloadRetryCount > RETRY_LIMIT)
					{
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) inspectionDownloadResponse.getStatusCode()+") for for inspection download response. No more retries.");
						
						inspectionDownloadRetryCount = 0;
						if(inspectionDownloadListener != null)
						{
							inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
						}
					} else
					{
						inspectionDownloadRequired = true;
						FMLogger.getInstance().info("Unknown response code ( + "+ (int) inspectionDownloadResponse.getStatusCode()+") for for inspection download response:  #"+inspectionDownloadRetryCount);
					}

					break;
			}
		} catch (Exception e)
		{	
			// The exception path uses the same counter as the status-code failures, so mixed kinds
			// of failure add up toward one limit.
			inspectionDownloadRetryCount++;
			
			if(inspectionDownloadRetryCount > RETRY_LIMIT)
			{
				FMLogger.getInstance().info("Exception for serial inspection download. No more retries.",e);
				
				inspectionDownloadRetryCount = 0;
				if(inspectionDownloadListener != null)
				{
					inspectionDownloadListener.onInspectionDownloadFailure(inspectionDownloadResponse);
				}
			} else
			{
				inspectionDownloadRequired = true;
				FMLogger.getInstance().info("Exception for serial inspection download:  #"+inspectionDownloadRetryCount,e);
			}
		}
	}

	public static void setInspectionDownloadResponseListener(InspectionQueueManager.InspectionDownloadResponseListener listener)
	{
		inspectionDownloadListener = listener;
	}
	
	public static void setInspectionUploadResponseListener(InspectionQueueManager.InspectionUploadResponseListener listener)
	{
		inspectionUploadListener = listener;
	}

    /**
     * Same queueing rule as the other upload kinds: equals-based duplicate check, then the
     * dispatch service is started.
     */
    public synchronized static void addAssignmentForUpload(Assignment assignment, Context context)
    {
        if(!assignmentQueue.contains(assignment))
        {
            FMLogger.getInstance().info("Adding assignment for upload "+assignment);
            assignmentQueue.add(assignment);
        }

        if(assignmentQueue.size()>0)
        {
            ServiceManager.startSerialDispatchService(context);
        }
    }

    public synchronized static void removeAssignmentForUpload(Assignment assignment)
    {
        if(assignmentQueue.contains(assignment))
        {
            FMLogger.getInstance().info("Removing assignment from queue "+assignment);
            assignmentQueue.remove(assignment);
        }
    }

    public static void setAssignmentUploadResponseListener(AssignmentQueueManager.AssignmentUploadResponseListener listener)
    {
        assignmentUploadListener = listener;
    }

    /**
     * Handles an assignment upload response. After receiving the response, will notify the listener then remove
     * the assignment from the assignment queue.
     */
    public synchronized static void processAssignmentUploadResponse(SerialAssignmentInsertResponse serialAssignmentResponse)
    {
        // The same type test as the other upload handlers: a response that arrives while
        // currentSyncItem is not an Assignment changes nothing.
        Assignment assToUpload = (currentSyncItem instanceof Assignment) ? (Assignment) currentSyncItem : null;

        if(assToUpload != null)
        {
            try
            {
                isWaitingForSerialResponse = false;

                //return results
                switch(serialAssignmentResponse.getStatusCode())
                {
                    case RestService.REST_CALL_SUCCESS: //ok

                        // As with inspections, a missing listener leaves the assignment queued and
                        // current, so it is sent again on a later call.
                        if(assignmentUploadListener != null)
                        {
                            assignmentUploadListener.onAssignmentUploadResponseArrived(serialAssignmentResponse,
                                    (Assignment) currentSyncItem);

                            assignmentQueue.remove(currentSyncItem);
                            currentSyncItem = null;

                            FMLogger.getInstance().info("Serial assignment upload success. Queue Count : "+String.valueOf(assignmentQueue.size()));

                            if(!serialAssignmentResponse.isActive())
                            {
                                FMLogger.getInstance().info("Assignment upload response: unauthorized");
                                //do unauthorized handling
                                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
                            }
                            if(serialAssignmentResponse.isUpgradeRequired())
                            {
                                FMLogger.getInstance().info("Assignment upload response: upgrade required");
                                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
                            }
                        }

                        break;

                    case RestService.REST_CALL_BAD_REQUEST: //bad request

                        assignmentQueue.remove(currentSyncItem);
                        assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, true);

                        FMLogger.getInstance().info("Error in assignment upload response: bad request");
                        currentSyncItem = null;

                        break;

                    case RestService.REST_CALL_UNAUTHORIZED: //unauthorized
                        FMLogger.getInstance().info("Error in assignment upload response: unauthorized");

                        assignmentQueue.remove(currentSyncItem);
                        assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);

                        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
                        currentSyncItem = null;

                        break;

                    case RestService.REST_CALL_NOT_FOUND: //not found

                        assignmentQueue.remove(currentSyncItem);
                        assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);

                        FMLogger.getInstance().info("Error in assignment upload response: endpoint not found");
                        currentSyncItem = null;

                        break;

                    case RestService.REST_CALL_ERROR: //internal server error

                        assignmentQueue.remove(currentSyncItem);
                        assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);

                        FMLogger.getInstance().info("Error in assignment upload response: Internal Server Error");
                        currentSyncItem = null;

                        break;

                    default:

                        assignmentQueue.remove(currentSyncItem);
                        assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);

                        FMLogger.getInstance().info("Assignment upload unknown response");
                        currentSyncItem = null;

                        break;
                }
            } catch (Exception e)
            {
                FMLogger.getInstance().info("Exception in assignment upload response: ",e);

                assignmentQueue.remove(currentSyncItem);
                assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);

                currentSyncItem = null;
            }
        }
    }
	
	public static void processApplicationPacketSendingTimeout()
	{
		// Dispatches only on upload items. When a login, configuration or download packet times
		// out, currentSyncItem is null or unrelated to it, so nothing here changes, including the
		// wait flag.
		if (currentSyncItem != null)
		{
			if (currentSyncItem instanceof StatusChange)
			{
				processStatusApplicationPacketSendingTimeout();
			} else if (currentSyncItem instanceof Inspection)
			{
				processInspectionApplicationPacketSendingTimeout();
			}
            else if (currentSyncItem instanceof Assignment)
            {
                processAssignmentApplicationPacketSendingTimeout();
            }
		}
	}
	
	private synchronized static void processStatusApplicationPacketSendingTimeout()
	{
		// The type is checked again after taking the class lock, because currentSyncItem may have
		// been resolved by a response handler between the unsynchronized dispatch and this call.
		if(currentSyncItem !=null && currentSyncItem instanceof StatusChange)
		{
			FMLogger.getInstance().info("StatusChange application packet sending timeout");

            isWaitingForSerialResponse = false;

            // A timed-out upload is dropped from its queue rather than resent, and the listener is
            // told with false as the second argument.
            statusChangeQueue.remove(currentSyncItem);
			if(statusChangeUploadListener != null)
			{
				statusChangeUploadListener.onStatusChangeUploadResponseFailure((StatusChange)currentSyncItem, false);
			}
			currentSyncItem = null;
		}
	}
	
	private synchronized static void processInspectionApplicationPacketSendingTimeout()
	{
		if(currentSyncItem !=null && currentSyncItem instanceof Inspection)
		{
			FMLogger.getInstance().info("Inspection application packet sending timeout");

            isWaitingForSerialResponse = false;

            inspectionQueue.remove(currentSyncItem);
			if(inspectionUploadListener != null)
			{
				inspectionUploadListener.onInspectionUploadResponseFailure((Inspection)currentSyncItem, false);
			}
			
			currentSyncItem = null;
		}
	}

    private synchronized static void processAssignmentApplicationPacketSendingTimeout()
    {
        if(currentSyncItem !=null && currentSyncItem instanceof Assignment)
        {
            FMLogger.getInstance().info("Assignment application packet sending timeout");

            isWaitingForSerialResponse = false;

            assignmentQueue.remove(currentSyncItem);
            if(assignmentUploadListener != null)
            {
                assignmentUploadListener.onAssignmentUploadResponseFailure((Assignment) currentSyncItem, false);
            }

            currentSyncItem = null;
        }
    }

	/**
	 * The wait flag can be forced here from outside, the only way to release the gate apart from a
	 * response handler, a login or configuration callback, or a timeout that matches
	 * currentSyncItem.
	 */
	public static void setWaitingForSerialResponse(boolean isWaiting)
	{
		isWaitingForSerialResponse = isWaiting;
	}
}
