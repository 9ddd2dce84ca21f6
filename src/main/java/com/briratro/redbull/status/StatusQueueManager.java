/*
 * Runs an Android service that works through a saved queue of status changes, sending them one at
 * a time over the network or, when offline, through a connected serial box, and then starts
 * downloads of main-driver and co-driver status changes. Callers add items with
 * addStatusChangeForUpload, which saves the queue to file and starts the service. onStartCommand
 * starts one worker thread that runs runner: it loops while the queue has items, sleeps a back-off
 * time between attempts, then runs any required downloads and stops the service. Static flags
 * record which downloads are required and which are in progress, and both the worker and the
 * serial listeners below read and change them, along with the queue and retryCount.
 */
package com.briratro.redbull.status;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.StatusChangeService;
import com.briratro.redbull.serial.SerialStatusChangeDownloadResponse;
import com.briratro.redbull.serial.SerialStatusChangeInsertResponse;
import com.briratro.redbull.serial.SerialUtils;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.WakeLockManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class StatusQueueManager extends Service {
	
	/**
	 * Callbacks registered with SerialQueueManager for serial download results; the two
	 * implementations below clear or reset the main-driver and co-driver download flags.
	 */
	public interface StatusChangeDownloadResponseListener{
		public void onStatusChangeDownloadResponseArrived(SerialStatusChangeDownloadResponse response);
		public void onStatusChangeDownloadResponseFailure(SerialStatusChangeDownloadResponse response);
	}

	/**
	 * Callbacks registered with SerialQueueManager for a serial upload result; in the
	 * implementation below, drop set to true removes the item at once and saves it as dropped,
	 * with no further retries.
	 */
	public interface StatusChangeUploadResponseListener{
		public void onStatusChangeUploadResponseArrived(SerialStatusChangeInsertResponse response, StatusChange statusChange);
		public void onStatusChangeUploadResponseFailure(StatusChange sc, boolean drop);
	}	
	
	/**
	 * Set after each successful upload and by the setters below; cleared only when a network
	 * download succeeds or a serial response reports no more data.
	 */
	public static boolean mainDriverStatusChangeDownloadRequired = false;
	public static boolean coDriverStatusChangeDownloadRequired = false;
	
	/**
	 * Keeps a second download from starting while a serial download still waits for its listener;
	 * cleared when a network download ends or when a serial response finishes or fails.
	 */
	private static boolean mainDriverstatusChangeDownloadInProgress =  false;
	private static boolean coDriverstatusChangeDownloadInProgress =  false;
	
	/**
	 * Process-wide singleton used by the static helpers, so items added from any context are seen
	 * by the worker thread.
	 */
	protected static StatusSyncQueue syncQueue = StatusSyncQueue.getInstance();	
	
	private StatusChangeService statusChangeService = null;
	/**
	 * Consecutive failed attempts for statusChangeForUpload; it sets the back-off sleep, and when
	 * it reaches RETRY_LIMIT the item is dropped.
	 */
	private int retryCount;
	private DriverManager driverManager;
	private FMLogger logger;
	private Thread thread = null;
	/**
	 * Item being retried; it is kept across loop passes while retryCount is at least 1, so the
	 * same entry is resent instead of taking the head of the queue again.
	 */
	private StatusChange statusChangeForUpload;	
	
	/**
	 * Without a network or box link the loop only sleeps and checks again, so it runs until the
	 * queue empties or the thread is interrupted. Downloads run once after the loop, and finally
	 * always calls stopSelf, so the next addStatusChangeForUpload must start the service again.
	 */
	private Runnable runner = new Runnable() {		
		@Override
		public void run() {
			try
			{
				WakeLockManager.getInstance(getApplicationContext()).aquireLock(WakeLockManager.LockType.GENERIC_LOCK);
				
				// The interrupt check lets stopThread or an unauthorized response end the loop.
				while(!Thread.currentThread().isInterrupted() && !syncQueue.isEmpty())
				{
					if(NetworkUtils.isDeviceOnline() || BoxConnector.getInstance().isBoxConnected())
						uploadOneStatusChange();
					
					// Skipping the sleep after an interrupt avoids an InterruptedException, which
					// would jump to the catch and skip the downloads.
					if(!Thread.currentThread().isInterrupted())
						Thread.sleep(ClassConstants.getBEBOTime(retryCount));
				}
				
				// The main-driver download also runs when only the co-driver flag is set, as long
				// as no main-driver download is already in progress.
				if(mainDriverStatusChangeDownloadRequired ||
					(coDriverStatusChangeDownloadRequired && !mainDriverstatusChangeDownloadInProgress))
				{
					mainDriverstatusChangeDownloadInProgress = true;
					downloadMainDriverStatusChanges();
				}
				
				if(coDriverStatusChangeDownloadRequired && !coDriverstatusChangeDownloadInProgress)
				{
					coDriverstatusChangeDownloadInProgress = true;
					downloadCoDriverStatusChanges();
				}				
				
				WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
				
			}catch(Exception e){
				// An exception that reaches here skips the wake lock release above; onDestroy,
				// which follows stopSelf, releases it.
				logger.error("Thread Exception : ", e);
			}finally{
				stopSelf();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}

	@Override
	public void onCreate() 
	{		
		super.onCreate();
		
		statusChangeService = RestService.getInstance().getStatusChangeService();	
		retryCount = 0;

		logger = FMLogger.getInstance();
		driverManager = DriverManager.getInstance();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// startThread does nothing while a worker exists, so repeated start commands during a
		// drain do not create extra threads.
		startThread();
		// If the process is killed the service is not restarted; the queue stays on file and is
		// reloaded when StatusSyncQueue is next created.
		return START_NOT_STICKY;
	}
	
	/**
	 * Synchronized with stopThread, so the null check and the assignment of thread cannot
	 * interleave.
	 */
	protected synchronized void startThread(){
		if (thread == null) 
		{
			thread = new Thread(runner);		
			thread.start();			
		}
	}
	
	@Override
	public void onDestroy() {		
		
		try{
			// A NullPointerException here is logged and not rethrown, so stopThread and
			// super.onDestroy still run.
			WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
		}catch(NullPointerException ex){
			logger.error("NPE releasing generic wake lock");
		}		
		stopThread();		
		super.onDestroy();
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
		stopThread();
		stopSelf();	
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * The field is cleared before the interrupt so a later startThread can create a new worker;
	 * the old thread sees the interrupt at its loop check or in sleep.
	 */
	private synchronized void stopThread(){	
		if (thread != null) 
		{
			Thread moribund = thread;
			thread = null;
			moribund.interrupt();
		}
	}
	
	/**
	 * The queue is saved before the service starts, so the new entry survives if the process dies
	 * before the upload.
	 */
	public static void addStatusChangeForUpload(StatusChange sc, Context context)
	{
		FMLogger.getInstance().info("StatusChange added for upload. "+sc.toString());
		syncQueue.addItem(sc);
		syncQueue.saveToFile(context);
		ServiceManager.startStatusSyncQueueManager(context);
	}
	
	public static int getStatusSyncQueueCount(){
		return syncQueue.getCount();
	}
	
	public static int getStatusSyncQueueNonDiagnosticCount(){
		return syncQueue.getPriorityItemsCount();
	}
	
	public static int getStatusSyncQueueDiagnosticCount(){
		// Priority items exclude both diagnostic and hourly entries, so hourly items count here
		// too; with 5 queued items of which 2 are priority, the result is 3.
		return (getStatusSyncQueueCount()-getStatusSyncQueueNonDiagnosticCount());
	}
	
	private void uploadOneStatusChange()
	{
		// A new item is taken when nothing is pending or the last attempt ended in success or a
		// drop (retryCount 0). With retryCount 2 the same item is sent again. getFirstItem gives
		// priority items first.
		if(statusChangeForUpload == null || retryCount < 1)
		{
			retryCount = 0;
			statusChangeForUpload = syncQueue.getFirstItem();
		}
		
		if(NetworkUtils.isDeviceOnline())
		{
			int response = statusChangeService.uploadStatusChange(statusChangeForUpload);
			
			switch(response)
			{
			// The GUID is copied to queued entries with the same primary key before removal. The
			// item is also taken off the serial queue so the box does not send it again, and a
			// main-driver download is requested.
			case RestService.REST_CALL_SUCCESS:
				updateStatusesInQueue(statusChangeForUpload);
				syncQueue.removeItem(statusChangeForUpload);
				syncQueue.saveToFile(getApplicationContext());
				SerialQueueManager.removeStatusForUpload(statusChangeForUpload);
				mainDriverStatusChangeDownloadRequired = true;
				logger.info("RestApi StatusChange upload success. "+"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
				retryCount = 0;
				break;
			// A bad request is not retried: the item leaves the queue and is saved to the database
			// marked as dropped.
			case RestService.REST_CALL_BAD_REQUEST:
				syncQueue.removeItem(statusChangeForUpload);
				syncQueue.saveToFile(getApplicationContext());
				logger.error("StatusChange upload bad request. Status Change Dropped."+
						" Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
				retryCount = 0;		
				statusChangeForUpload.setDropped(true);
				StatusChangeDBService.getInstance().saveStatusChange(statusChangeForUpload);
				break;
			// The item stays queued. Interrupting the worker ends runner's loop after this method
			// returns, since the sleep is skipped, and all services are stopped.
			case RestService.REST_CALL_UNAUTHORIZED:
				retryCount = 0;
				logger.error("StatusChange upload unauthorized API call. Forcing Logout and stopping future uploads.");
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
				Thread.currentThread().interrupt();
				ServiceManager.stopAllServices(getApplicationContext());
				break;
			case RestService.REST_CALL_ERROR:
				// Each error makes the next back-off sleep depend on a higher retryCount; if
				// RETRY_LIMIT were 3, the third error in a row for one item would drop it.
				retryCount++;
				if(retryCount >= ClassConstants.RETRY_LIMIT)
				{
					syncQueue.removeItem(statusChangeForUpload);
					syncQueue.saveToFile(getApplicationContext());
					logger.error("StatusChange upload final failure. Status Change Dropped. "+
							"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
					retryCount = 0;	
					statusChangeForUpload.setDropped(true);
					StatusChangeDBService.getInstance().saveStatusChange(statusChangeForUpload);
				}else
				{
					logger.error("StatusChange upload failure #"+ retryCount+". "+
							"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
				}
				break;
			// Token-inactive and upgrade-required are handled as successful uploads followed by an
			// event; unlike REST_CALL_SUCCESS they do not remove the item from the serial queue.
			case RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE:
				updateStatusesInQueue(statusChangeForUpload);
				syncQueue.removeItem(statusChangeForUpload);
				syncQueue.saveToFile(getApplicationContext());
				mainDriverStatusChangeDownloadRequired = true;
				logger.info("RestApi StatusChange upload success. "+"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
				retryCount = 0;
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
				break;
			case RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED:			
				updateStatusesInQueue(statusChangeForUpload);
				syncQueue.removeItem(statusChangeForUpload);
				syncQueue.saveToFile(getApplicationContext());
				mainDriverStatusChangeDownloadRequired = true;
				logger.info("RestApi StatusChange upload success. "+"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+statusChangeForUpload.toString()));
				retryCount = 0;
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
				break;				
			default:
				// The item stays queued and retryCount is unchanged, so the next pass picks again
				// from the same state.
				logger.error("StatusChange upload unknown API response: "+response);
				break;
			}
		}else
		{
			//attempt upload via serial box
			if(BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext()) && SerialQueueManager.getStatusChangeQueueCount() == 0){
				SerialQueueManager.addStatusForUpload(statusChangeForUpload, getApplicationContext());
				SerialQueueManager.setStatusChangeUploadResponseListener(statusChangeUploadResponseListener);
			}
		}
	}
	
	/**
	 * Matches by primary key, so other queued entries for the same record get the server-assigned
	 * GUID; changes apply to the live queue list.
	 */
	private void updateStatusesInQueue(StatusChange successfullyUploadedStatusChange)
	{
		ArrayList<StatusChange> items = syncQueue.getQueueItems();
		for(StatusChange sc:items){
			if(sc.getPrimaryKey() == successfullyUploadedStatusChange.getPrimaryKey())
				sc.setGuid(successfullyUploadedStatusChange.getGuid());
		}
	}
	
	/**
	 * Online, the in-progress flag is cleared whether or not the download succeeds, while the
	 * required flag stays set on failure for a later run. Offline with a box, SerialQueueManager
	 * gets the request and in-progress stays set until the co-driver listener clears it.
	 */
	private void downloadCoDriverStatusChanges()
	{
		if(NetworkUtils.isDeviceOnline())
		{
			if(coDriverStatusChangeDownloadRequired && ActiveDrivers.getInstance().getCoDriver() != null){					
				boolean success = statusChangeService.getStatusChanges(true);												
				
				if(success)
					coDriverStatusChangeDownloadRequired = false;
			}
			
			coDriverstatusChangeDownloadInProgress = false;
		}else
		{
			//attempt download via serial box
			if(BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext())){
				if(coDriverStatusChangeDownloadRequired && ActiveDrivers.getInstance().getCoDriver() != null){
					SerialQueueManager.coDriverStatusDownloadRequired = true;
					SerialQueueManager.setCoDriverStatusChangeDownloadResponseListener(coDriverStatusChangeDownloadResponseListener);
					ServiceManager.startSerialDispatchService(getApplicationContext());
				}
			}
		}
	}
	
	/**
	 * Same flow as the co-driver download, using getStatusChanges(false) and the main-driver
	 * flags; the serial path also starts SerialUtils' timer, which the main-driver listener ends.
	 */
	private void downloadMainDriverStatusChanges()
	{
		if(NetworkUtils.isDeviceOnline())
		{
			if(mainDriverStatusChangeDownloadRequired && ActiveDrivers.getInstance().getDriverInfo() != null){					
				boolean success = statusChangeService.getStatusChanges(false);												
				
				if(success)
					mainDriverStatusChangeDownloadRequired = false;
			}
			
			mainDriverstatusChangeDownloadInProgress = false;
		}else
		{
			//attempt download via serial box
			if(BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext())){
				if(mainDriverStatusChangeDownloadRequired && ActiveDrivers.getInstance().getDriverInfo() != null){
					SerialQueueManager.mainDriverStatusDownloadRequired = true;
					SerialQueueManager.setMainDriverStatusChangeDownloadResponseListener(mainDriverStatusChangeDownloadResponseListener);
					ServiceManager.startSerialDispatchService(getApplicationContext());
					SerialUtils.startTimer();
				}								
			}
		}
	}
	
	/**
	 * Each flag is set only when the matching driver is present, so a missing co-driver leaves its
	 * flag unchanged.
	 */
	public static void setDownloadRequired()
	{
		setDriverStatusDownloadRequired();
		setCoDriverStatusDownloadRequired();
	}
	
	public static void setDriverStatusDownloadRequired(){
		if(ActiveDrivers.getInstance().getDriverInfo() != null){
			mainDriverStatusChangeDownloadRequired = true;
		}
	}
	
	public static void setCoDriverStatusDownloadRequired(){
		if(ActiveDrivers.getInstance().getCoDriver() != null){
			coDriverStatusChangeDownloadRequired = true;
		}
	}
	
	/**
	 * The sync time is saved and the changes applied for every response; the flags are cleared
	 * only when isRequestMore is false, so a paged download stays in progress across several
	 * responses.
	 */
	private StatusChangeDownloadResponseListener mainDriverStatusChangeDownloadResponseListener = new StatusChangeDownloadResponseListener() 
	{		
		@Override
		public void onStatusChangeDownloadResponseArrived(SerialStatusChangeDownloadResponse response) 
		{
			//sync time updated in response
			long lastUpdateTimeTicks = response.getLastUpdateTimeTicks();			
			SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SYNC_TIME_STATUS, ActiveDrivers.getInstance().getDriver().getId(), lastUpdateTimeTicks);			
			
			ArrayList<StatusChange> changes = (ArrayList<StatusChange>) response.getStatusChanges();
			SerialUtils.endTimer("Serial StatusChange Download :: Total execution time for "+changes.size()+" statues");
			logger.info("Serial statusChange download response arrived with "+changes.size()+" statuses.");
			
			if(changes.size() > 0)
				driverManager.updateStatusChanges(changes,ActiveDrivers.getInstance().getDriver().getId());
			if(!response.isRequestMore()){
				logger.info("There is no more driver statuses to download");
				mainDriverStatusChangeDownloadRequired = false;
				mainDriverstatusChangeDownloadInProgress = false;
			}else
				logger.info("There is more driver statuses to download");
		}

		@Override
		public void onStatusChangeDownloadResponseFailure(SerialStatusChangeDownloadResponse response) {
			// Setting required lets the next worker run retry the download.
			mainDriverStatusChangeDownloadRequired = true;
			mainDriverstatusChangeDownloadInProgress = false;
		}			
	};
	
	/**
	 * If the co-driver has gone, the response is ignored and both co-driver flags keep their
	 * values.
	 */
	private StatusChangeDownloadResponseListener coDriverStatusChangeDownloadResponseListener = new StatusChangeDownloadResponseListener()
	{
		@Override
		public void onStatusChangeDownloadResponseArrived(SerialStatusChangeDownloadResponse response) 
		{	
			long lastUpdateTimeTicks = response.getLastUpdateTimeTicks();
			DriverUser coDriver = ActiveDrivers.getInstance().getCoDriver();
			
			if(coDriver != null)
			{
				SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SYNC_TIME_STATUS, coDriver.getId(), lastUpdateTimeTicks);				
				
				ArrayList<StatusChange> changes = (ArrayList<StatusChange>) response.getStatusChanges();
				logger.info("CoDriver Serial statusChange download response arrived with "+changes.size()+" statuses.");
				
				if(changes.size() > 0)
					driverManager.updateStatusChanges(changes,coDriver.getId());
				
				if(!response.isRequestMore()){
					logger.info("There is no more co-driver statuses to download");
					coDriverStatusChangeDownloadRequired = false;
					coDriverstatusChangeDownloadInProgress = false;
				}else
					logger.info("There is more co-driver statuses to download");			
			}
		}

		@Override
		public void onStatusChangeDownloadResponseFailure(SerialStatusChangeDownloadResponse response) {
			coDriverStatusChangeDownloadRequired = true;
			coDriverstatusChangeDownloadInProgress = false;
		}
	};
	
	private StatusChangeUploadResponseListener statusChangeUploadResponseListener = new StatusChangeUploadResponseListener() {
		
		@Override
		public void onStatusChangeUploadResponseArrived(SerialStatusChangeInsertResponse response, StatusChange sc) {
				
			// Diagnostic entries get no GUID or address update; they are only removed from the
			// queue.
			if(sc.getStatusCode() != ClassConstants.STATUS_CODE_DIAGNOSTIC)
			{
				sc.setGuid(response.getGuid());
				sc.setAddress(response.getAddress());
				StatusChangeDBService.getInstance().updateStatusChange(sc);
				updateStatusesInQueue(sc);
			}
			
			syncQueue.removeItem(sc);
			syncQueue.saveToFile(getApplicationContext());
			logger.info("Serial status change upload success. Queue Count : "+syncQueue.getCount());
			retryCount = 0;
			// Resetting retryCount lets the next pass take a new head item, and a main-driver
			// download is requested, as after a network upload.
			mainDriverStatusChangeDownloadRequired = true;
		}
		
		@Override
		public void onStatusChangeUploadResponseFailure(StatusChange sc, boolean forceDrop) 
		{	
			// A non-forced failure counts toward RETRY_LIMIT using the same retryCount as the
			// network path; at the limit forceDrop is set so the block below marks the item
			// dropped.
			if(!forceDrop)
			{
				retryCount++;
				if(retryCount >= ClassConstants.RETRY_LIMIT){				
					syncQueue.removeItem(sc);
					syncQueue.saveToFile(getApplicationContext());
					forceDrop = true;
				}else{
					logger.error("StatusChange upload failure #"+ retryCount+". "+
							"Queue Count : "+String.valueOf(syncQueue.getCount()+". "+sc.toString()));
				}
			} else {
				syncQueue.removeItem(sc);
				syncQueue.saveToFile(getApplicationContext());
			}
			
			if(forceDrop){
				sc.setDropped(true);
				StatusChangeDBService.getInstance().saveStatusChange(sc);
				retryCount = 0;
				logger.info("Serial statusChange upload status change dropped. Queue Count : "+
			            String.valueOf(syncQueue.getCount()+". "+sc.toString()));
			}
		}
	};

}
