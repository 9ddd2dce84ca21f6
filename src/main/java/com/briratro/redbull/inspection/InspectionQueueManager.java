/*
 * Uploads queued inspections one at a time from a worker thread, then optionally downloads the
 * current vehicle's inspections. addInspectionForUpload persists the static queue and starts the
 * service, and onStartCommand starts the runner. The runner loops while items remain, sending the
 * head over REST when online or handing it to SerialQueueManager when only the box is connected,
 * and sleeping between passes. Serial results come back through the two listener fields, which
 * update the same queue, retryCount and download flags. Each finished item is marked uploaded or
 * dropped and saved through InspectionDbService.
 */
package com.briratro.redbull.inspection;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.filestorage.SyncQueueFileStorage;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.InspectionService;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.serial.SerialInspectionDownloadResponse;
import com.briratro.redbull.serial.SerialInspectionInsertResponse;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.WakeLockManager;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background service that uploads queued inspections one at a time, over REST when online or
 * through the serial box otherwise, then downloads the connected vehicle's inspections when asked
 * to. The queue is static and persisted to ClassConstants.FILE_INSPECTION. The service stops
 * itself when the worker thread finishes.
 */
public class InspectionQueueManager extends Service {

	/**
	 * Implemented by inspectionDownloadResponseListener and handed to SerialQueueManager; either
	 * callback clears downloadInProgress.
	 */
	public interface InspectionDownloadResponseListener {
		public void onInspectionDownloadResponseArrived(SerialInspectionDownloadResponse response);
		public void onInspectionDownloadFailure(SerialInspectionDownloadResponse response);
	}

	/**
	 * With drop true the failure is final; with false it counts toward RETRY_LIMIT.
	 */
	public interface InspectionUploadResponseListener {
		public void onInspectionUploadResponseArrived(SerialInspectionInsertResponse response, Inspection inspection);
		public void onInspectionUploadResponseFailure(Inspection inspection, boolean drop);
	}

	/**
	 * Set by setDownloadRequired; cleared once a download succeeds.
	 */
	private static boolean downloadRequired = false;
	/**
	 * Set while a serial download waits for its listener callback.
	 */
	private static boolean downloadInProgress = false;

	/**
	 * Null until the first getQueue call loads it; every access goes through static synchronized
	 * methods or a block on the class object, so all use the same lock.
	 */
	private static ArrayList<Inspection> syncQueue = null;

	private InspectionService inspectionService = null;
	/**
	 * Counts consecutive failures of the current item; above zero the same item is retried.
	 */
	private int retryCount;
	private FMLogger logger;
	private Thread thread = null;
	/**
	 * The item the current attempt works on; it is kept across passes while retryCount is above
	 * zero, so retries go to the same item.
	 */
	private Inspection inspectionForUpload;

	private Runnable runner = new Runnable() {
		@Override
		public void run() {
			try
			{
				// Keeps the device awake while the loop sleeps between attempts.
				WakeLockManager.getInstance(getApplicationContext()).aquireLock(WakeLockManager.LockType.GENERIC_LOCK);

				// The queue size is read again on each pass, so items added while the thread runs
				// are picked up without a new thread.
				while(!Thread.currentThread().isInterrupted() && getInspectionSyncQueueCount() > 0)
				{
					// With neither route available nothing is sent, and the loop waits and checks
					// again.
					if(NetworkUtils.isDeviceOnline() || BoxConnector.getInstance().isBoxConnected())
						uploadOneInspection();

					// Thread.sleep throws InterruptedException at once when the flag is already
					// set, so skipping it after an interrupt, such as in the unauthorized case,
					// lets the loop end without landing in the catch.
					if(!Thread.currentThread().isInterrupted())
						Thread.sleep(ClassConstants.getBEBOTime(retryCount));
				}

				// Runs only once the queue is empty; downloadInProgress stops a second download
				// while a serial request still waits for its callback.
				if(!Thread.currentThread().isInterrupted() && downloadRequired && !downloadInProgress)
				{
					downloadInProgress = true;
					downloadInspections();
				}

				// stopSelf in the finally leads to onDestroy, which releases the same lock again,
				// so runs that leave through the catch also let it go.
				WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);

			}catch(Exception e){
				logger.error("Thread Exception : ", e);
			}finally{
				// Stops the service whether the loop ended, was interrupted or threw.
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, never bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		inspectionService = RestService.getInstance().getInspectionService();
		retryCount = 0;

		logger = FMLogger.getInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		startThread();
		// The system does not restart the service after killing it; the queue survives in its
		// file, and the next addInspectionForUpload starts the service again.
		return START_NOT_STICKY;
	}

	/**
	 * Synchronized with stopThread, so repeated start commands never create a second worker while
	 * one is recorded.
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
			// The NullPointerException is caught and logged so that stopThread and super.onDestroy
			// still run.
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
		// Called when the user removes the app's task; the worker is interrupted along with
		// stopping the service.
		WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
		stopThread();
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	private synchronized void stopThread(){
		if (thread != null)
		{
			// The field is cleared before the interrupt, so a later startThread creates a fresh
			// worker instead of seeing the old one.
			Thread moribund = thread;
			thread = null;
			moribund.interrupt();
		}
	}

	/**
	 * The inspection is persisted before the service starts, so it survives process death.
	 */
	public static void addInspectionForUpload(Inspection inspection, Context context)
	{
		FMLogger.getInstance().info("Inspection added for upload. "+inspection.toString());
		synchronized (InspectionQueueManager.class) {
			// Uses the same class lock as the static synchronized methods, so the add never
			// interleaves with a read or removal by the worker.
			getQueue().add(inspection);
		}
		saveToFile(context);
		// If the service is already running, startThread sees its thread and does nothing, and the
		// running loop picks up the new item.
		ServiceManager.startInspectionSyncQueueManager(context);
	}

	public static synchronized int getInspectionSyncQueueCount(){
		return getQueue().size();
	}

	/**
	 * A plain static write with no lock; the runner reads it only after the queue empties.
	 */
	public static void setDownloadRequired(boolean required){
		downloadRequired = required;
	}

	/**
	 * Always the oldest item, so uploads go in the order they were added.
	 */
	private static synchronized Inspection getFirstItem(){
		return getQueue().isEmpty() ? null : getQueue().get(0);
	}

	/**
	 * Removes the first element that Inspection's equals matches; nothing changes if it is no
	 * longer queued.
	 */
	private static synchronized void removeItem(Inspection inspection){
		getQueue().remove(inspection);
	}

	private void uploadOneInspection()
	{
		// retryCount below 1 means the previous item finished, was dropped or was reset, so the
		// head is taken anew. Example: if RETRY_LIMIT were 3, two REST errors leave retryCount at
		// 2 and the same item is tried again, and the third error reaches 3 and drops it.
		if(inspectionForUpload == null || retryCount < 1)
		{
			retryCount = 0;
			inspectionForUpload = getFirstItem();
		}

		if(NetworkUtils.isDeviceOnline())
		{
			// A blocking call on the worker thread; the returned code picks the branch below.
			int response = inspectionService.uploadInspection(inspectionForUpload);

			switch(response)
			{
			case RestService.REST_CALL_SUCCESS:
				uploadSucceeded(inspectionForUpload);
				// Also takes the item out of SerialQueueManager, in case it had been handed to the
				// box on an earlier pass.
				SerialQueueManager.removeInspectionForUpload(inspectionForUpload);
				logger.info("RestApi inspection upload success. Queue Count : "+getInspectionSyncQueueCount()+". "+inspectionForUpload.toString());
				break;
			case RestService.REST_CALL_BAD_REQUEST:
				// A bad request is dropped on the first try, without counting retries.
				logger.error("Inspection upload bad request. Inspection Dropped.");
				dropInspection(inspectionForUpload);
				break;
			case RestService.REST_CALL_UNAUTHORIZED:
				// Resetting the count makes a later run start again at the head; the interrupt
				// ends this worker's loop after the current pass.
				retryCount = 0;
				logger.error("Inspection upload unauthorized API call. Forcing Logout and stopping future uploads.");
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
				Thread.currentThread().interrupt();
				ServiceManager.stopAllServices(getApplicationContext());
				break;
			case RestService.REST_CALL_ERROR:
				// Failures count up for the same item, which stays at the head until RETRY_LIMIT
				// is reached.
				retryCount++;
				if(retryCount >= ClassConstants.RETRY_LIMIT)
				{
					logger.error("Inspection upload final failure. Inspection Dropped.");
					dropInspection(inspectionForUpload);
				}else
				{
					logger.error("Inspection upload failure #"+ retryCount+". "+
							"Queue Count : "+getInspectionSyncQueueCount()+". "+inspectionForUpload.toString());
				}
				break;
			case RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE:
				// Counts as delivered like a plain success; the posted event tells the app that
				// the token is no longer active.
				uploadSucceeded(inspectionForUpload);
				logger.info("RestApi inspection upload success. Queue Count : "+getInspectionSyncQueueCount()+". "+inspectionForUpload.toString());
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
				break;
			case RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED:
				// Also counts as delivered; the event asks the app for an upgrade.
				uploadSucceeded(inspectionForUpload);
				logger.info("RestApi inspection upload success. Queue Count : "+getInspectionSyncQueueCount()+". "+inspectionForUpload.toString());
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
				break;
			default:
				// An unknown code changes nothing, so the head is tried again on the next pass.
				logger.error("Inspection upload unknown API response: "+response);
				break;
			}
		}else
		{
			//attempt upload via serial box, one inspection at a time
			if(BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext()) && SerialQueueManager.getInspectionQueueCount() == 0){
				// The serial queue takes one inspection at a time, so an item is handed over only
				// when it holds none. The outcome then arrives through
				// inspectionUploadResponseListener instead of a return code.
				SerialQueueManager.addInspectionForUpload(inspectionForUpload, getApplicationContext());
				SerialQueueManager.setInspectionUploadResponseListener(inspectionUploadResponseListener);
			}
		}
	}

	/**
	 * Called from the worker thread and from the serial listener; both paths reset retryCount, so
	 * the next pass takes a new head.
	 */
	private void uploadSucceeded(Inspection inspection)
	{
		// The file is rewritten right after removal, so the persisted queue matches the one in
		// memory.
		removeItem(inspection);
		saveToFile(getApplicationContext());
		retryCount = 0;
		inspection.setUploaded(true);
		InspectionDbService.getInstance().saveVehicleInspection(inspection);
	}

	private void dropInspection(Inspection inspection)
	{
		removeItem(inspection);
		saveToFile(getApplicationContext());
		retryCount = 0;
		// Dropped items are not deleted; they are saved to the database with the dropped mark.
		inspection.setDropped(true);
		InspectionDbService.getInstance().saveVehicleInspection(inspection);
		logger.info("Inspection dropped. Queue Count : "+getInspectionSyncQueueCount()+". "+inspection.toString());
	}

	/**
	 * Downloads the inspections of the connected vehicle: synchronously over REST, or by asking
	 * the serial queue, whose listener reports back.
	 */
	private void downloadInspections()
	{
		Vehicle vehicle = VehicleManager.getInstance().getVehicle();
		// Without a vehicle or IMEI only the in-progress flag is cleared; downloadRequired stays
		// set, so the next run tries again.
		if(vehicle == null || vehicle.getImei() == null)
		{
			downloadInProgress = false;
			return;
		}

		if(NetworkUtils.isDeviceOnline())
		{
			int boxType = vehicle.getBoxType();
			//fall back to box type 17 when the box reports none, as the serial request does
			if(boxType == 0)
			{
				boxType = ClassConstants.CALAMP_BOX_TYPE;
			}
			// Only a true result clears downloadRequired; on false, the next run of the worker
			// repeats the download.
			if(inspectionService.getInspections(vehicle.getImei(), boxType))
				downloadRequired = false;

			downloadInProgress = false;
		}else if(BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext()))
		{
			// downloadInProgress stays true here until a listener callback clears it, because the
			// result arrives later.
			SerialQueueManager.inspectionDownloadRequired = true;
			SerialQueueManager.setInspectionDownloadResponseListener(inspectionDownloadResponseListener);
			ServiceManager.startSerialDispatchService(getApplicationContext());
		}else
		{
			// With no route, the flag is cleared and downloadRequired is kept for a later run.
			downloadInProgress = false;
		}
	}

	private InspectionDownloadResponseListener inspectionDownloadResponseListener = new InspectionDownloadResponseListener()
	{
		@Override
		public void onInspectionDownloadResponseArrived(SerialInspectionDownloadResponse response)
		{
			Vehicle vehicle = VehicleManager.getInstance().getVehicle();
			if(vehicle != null && vehicle.getImei() != null)
			{
				// The server's last update time is stored per IMEI, and only while a vehicle is
				// known.
				SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SYNC_TIME_INSPECTION, vehicle.getImei(), response.getLastUpdateTimeTicks());
			}

			List<Inspection> inspections = response.getInspections();
			if(inspections != null && inspections.size() > 0)
			{
				// Inspections from the server are marked as uploaded so they are not sent back.
				for(Inspection inspection : inspections)
				{
					inspection.setUploaded(true);
				}
				// Saved as one batch, in a new ArrayList built from the response list.
				InspectionDbService.getInstance().saveVehicleInspections(new ArrayList<Inspection>(inspections));
			}
			logger.info("Serial inspection download response arrived with "+(inspections == null ? 0 : inspections.size())+" inspections.");

			// Success ends both the pending request and the need for one.
			downloadRequired = false;
			downloadInProgress = false;
		}

		@Override
		public void onInspectionDownloadFailure(SerialInspectionDownloadResponse response)
		{
			// Keeps the download pending, so the next worker run asks again.
			downloadRequired = true;
			downloadInProgress = false;
		}
	};

	private InspectionUploadResponseListener inspectionUploadResponseListener = new InspectionUploadResponseListener()
	{
		@Override
		public void onInspectionUploadResponseArrived(SerialInspectionInsertResponse response, Inspection inspection)
		{
			uploadSucceeded(inspection);
			logger.info("Serial inspection upload success. Queue Count : "+getInspectionSyncQueueCount());
		}

		@Override
		public void onInspectionUploadResponseFailure(Inspection inspection, boolean drop)
		{
			// Shares retryCount with the REST path, so serial and REST failures of the same item
			// add up.
			if(!drop)
			{
				retryCount++;
				if(retryCount >= ClassConstants.RETRY_LIMIT){
					// Reaching the limit turns the failure into a drop, the same as a final REST
					// error.
					drop = true;
				}else{
					logger.error("Inspection upload failure #"+ retryCount+". "+
							"Queue Count : "+getInspectionSyncQueueCount()+". "+inspection.toString());
				}
			}

			if(drop){
				dropInspection(inspection);
			}
		}
	};

	/**
	 * Loaded on first use from ClassConstants.FILE_INSPECTION, or from its backup when the main
	 * file is missing or empty.
	 */
	private static synchronized ArrayList<Inspection> getQueue()
	{
		// Example: a missing or empty main file has length 0, so the backup is read, and if both
		// are empty the queue starts empty. A load failure is logged and also leaves the queue
		// empty, never null.
		if(syncQueue == null)
		{
			syncQueue = new ArrayList<Inspection>();
			Context context = RedbullApplication.getAppContext();
			try
			{
				File file = context.getFileStreamPath(ClassConstants.FILE_INSPECTION);
				if(file.length() <= 0)
					file = context.getFileStreamPath(ClassConstants.FILE_INSPECTION_BACKUP);

				if(file.length() > 0)
				{
					// The backup has the same format, since saveToFile only renames files.
					List<Inspection> loaded = SyncQueueFileStorage.load(context, file.getName(), new TypeToken<ArrayList<Inspection>>(){}.getType());
					if(loaded != null)
						syncQueue.addAll(loaded);
				}
			}catch(Exception e)
			{
				FMLogger.getInstance().error("Exception loading inspection sync queue from file:" + e.getMessage());
			}
		}
		return syncQueue;
	}

	/**
	 * Writes the queue to a temporary file, then keeps the previous file as the backup and moves
	 * the new one in place.
	 */
	private static synchronized void saveToFile(Context context)
	{
		try
		{
			// Writing to the temporary file first means a failed write leaves the current main
			// file and backup untouched.
			SyncQueueFileStorage.save(context, ClassConstants.FILE_INSPECTION_BACKUP_TMP, getQueue());

			File file = context.getFileStreamPath(ClassConstants.FILE_INSPECTION);
			File backup = context.getFileStreamPath(ClassConstants.FILE_INSPECTION_BACKUP);
			// On the first save no main file exists yet, so no backup is made.
			if(file.exists())
			{
				backup.delete();
				file.renameTo(backup);
			}
			// Between the two renames the main file is briefly absent, one case where getQueue
			// falls back to the backup.
			context.getFileStreamPath(ClassConstants.FILE_INSPECTION_BACKUP_TMP).renameTo(file);
		}catch(Exception e)
		{
			FMLogger.getInstance().error("Exception saving inspection sync queue to file:" + e.getMessage());
		}
	}
}
