/*
 * Runs as an Android service that drains a shared, file-backed queue of assignments, uploading
 * each one through the REST assignment service when the device is online, or else handing it to
 * the serial queue when a box is connected and sync over it is enabled. Callers use the static
 * addAssignmentForUpload, which saves the assignment locally, appends it to the queue, persists
 * the queue and starts this service; onStartCommand then starts at most one worker thread. The
 * worker holds a generic wake lock, uploads the head item, sleeps for a delay derived from
 * retryCount, and repeats until the queue empties, neither link is available, or it is
 * interrupted, then stops the service. retryCount is shared by the REST path and the serial
 * response listener: success resets it, and reaching RETRY_LIMIT drops the item and saves it as
 * dropped in the database.
 */
package com.briratro.redbull.assignment;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.rest.service.AssignmentService;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.serial.SerialAssignmentInsertResponse;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.WakeLockManager;

import de.greenrobot.event.EventBus;

public class AssignmentQueueManager extends Service {
	private Thread thread = null;
	/**
	 * Static so addAssignmentForUpload and getAssignmentSyncQueueCount can reach the queue before
	 * any service instance exists; every instance shares this one singleton.
	 */
	private static AssignmentSyncQueue syncQueue = AssignmentSyncQueue.getInstance();
	private AssignmentService assignmentService;
	private FMLogger logger;
	/**
	 * Consecutive failures of the current head item; it sets the sleep delay and the drop
	 * threshold and goes back to 0 on success or drop.
	 */
	private int retryCount;

	/*************************************************************************************/
	/** Runnable, looping method for uploading saved assignment record to REST API.
	/*************************************************************************************/
	private Runnable runner = new Runnable() {
		public void run() {
			try {
				// The lock is released after the loop, and also in onDestroy and onTaskRemoved.
				WakeLockManager.getInstance(getApplicationContext()).aquireLock(WakeLockManager.LockType.GENERIC_LOCK);
				// if the queue is empty then we can stop
				while ((!Thread.currentThread().isInterrupted()) && (!syncQueue.isEmpty())
						&& (NetworkUtils.isDeviceOnline() || (BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext())))) {
					// The loop condition re-checks both links on every pass, so losing
					// connectivity ends the worker and the service until the next
					// addAssignmentForUpload starts it again.
					uploadOneAssignment();
					if (!Thread.currentThread().isInterrupted()) {
							// An interrupt during the sleep throws InterruptedException, which the
							// catch below logs before the finally stops the service.
							Thread.sleep(ClassConstants.getBEBOTime(retryCount));
					}
				}
				WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
			} catch (Exception e) {
				logger.error("Thread Exception : ", e);
			} finally {
				// In the finally block so the service stops whenever the worker ends, including
				// after an exception.
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		assignmentService = RestService.getInstance().getAssignmentService();
		logger = FMLogger.getInstance();
		retryCount = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent,flags,startId);
		startThread();
		// The system will not restart the service after killing it; pending items stay in the
		// queue file and are reloaded when the queue singleton is created.
		return START_NOT_STICKY;
	}

	/**
	 * Synchronized with a null check so repeated start commands never spawn a second worker.
	 */
	protected synchronized void startThread() {
		if (thread == null) {
			thread = new Thread(runner);
			thread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*************************************************************************************/
	/**
	/* Save off the assignment record and call the WebService Manager
	/*
	/* @param assignment
	/*************************************************************************************/
	public static void addAssignmentForUpload(Assignment assignment, Context context) {
		// Do not attempt to upload, if the assignment was created without a vehicleId or imei.
		if (assignment.getBoxImei() == null && assignment.getVehicleId() == null) {
			// Rejection needs both identifiers to be null; an assignment with only one of them
			// still goes on to upload.
			FMLogger.getInstance().error("Assignment created with null vehicleId and imei - not attempting upload");
		}
		else {
			// Save on the local database
			AssignmentDbService.getInstance().saveAssignment(assignment);
			FMLogger.getInstance().info("Assignment added for upload. " + assignment.toString());
			// Add in the synchronized queue to be posted to the webservice
			syncQueue.addItem(assignment);
			// Persisted before the service starts so the item survives process death.
			syncQueue.saveToFile(context);
			// If the service is already running, startThread does nothing and the running loop
			// picks the item up, because it re-checks isEmpty on each pass.
			ServiceManager.startAssignmentSyncQueueManager(context);
		}
	}

	/**
	 * Includes an item handed to the serial queue whose response has not yet arrived.
	 */
	public static int getAssignmentSyncQueueCount() {
		return syncQueue.getCount();
	}

	/*************************************************************************************/
	/**
	/* Upload one assignment from sync queue file
	/*************************************************************************************/
	private void uploadOneAssignment() {
		int uploadResponse;
		// The head stays in the queue until its outcome is decided, so items go strictly in order
		// and a failing head holds back later ones until it is dropped.
		Assignment assignmentForUpload = syncQueue.getFirstItem();

		// Checked first, so REST takes precedence over serial when both links are available.
		if (NetworkUtils.isDeviceOnline()) {
			// Upload assignment using RestService over Wifi/internet connection
			uploadResponse = assignmentService.uploadAssignment(assignmentForUpload);
			switch (uploadResponse) {
				case RestService.REST_CALL_SUCCESS:
					// Also removed from the serial queue so the same assignment is not sent again
					// over serial.
					syncQueue.removeItem(assignmentForUpload);
					syncQueue.saveToFile(getApplicationContext());
					SerialQueueManager.removeAssignmentForUpload(assignmentForUpload);
					logger.info("RestApi assignment upload success. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
					retryCount = 0;
					break;
				case RestService.REST_CALL_BAD_REQUEST:
					// Dropped at once without counting toward retries, and saved with the dropped
					// flag.
					syncQueue.removeItem(assignmentForUpload);
					syncQueue.saveToFile(getApplicationContext());
					logger.error("Assignment upload bad request. Assignment Dropped. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
					retryCount = 0;
					assignmentForUpload.setDropped(true);
					AssignmentDbService.getInstance().saveAssignment(assignmentForUpload);
					break;
				case RestService.REST_CALL_UNAUTHORIZED:
					logger.error("Assignment upload unauthorized API call. Forcing Logout and stopping future uploads.");
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
					// Sets the worker's interrupt flag so the sleep is skipped and the loop exits;
					// the item stays in the queue file for a later start.
					Thread.currentThread().interrupt();
					ServiceManager.stopAllServices(getApplicationContext());
					break;
				case RestService.REST_CALL_ERROR:
					retryCount++;
					// For example, were RETRY_LIMIT 3, errors on three passes in a row would drop
					// the item and reset the count for the next one.
					if (retryCount >= ClassConstants.RETRY_LIMIT) {
						syncQueue.removeItem(assignmentForUpload);
						syncQueue.saveToFile(getApplicationContext());
						logger.error("Assignment upload final failure. Assignment Dropped. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
						retryCount = 0;
						assignmentForUpload.setDropped(true);
						AssignmentDbService.getInstance().saveAssignment(assignmentForUpload);
					} else {
						// The item stays at the head, and the next pass sleeps for a delay based
						// on the higher retryCount before retrying.
						logger.error("Assignment upload failure #" + retryCount + ". Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
					}
					break;
				case RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE:
					// Token-inactive and upgrade-required both count as delivered: the item is
					// removed, then an event is posted.
					syncQueue.removeItem(assignmentForUpload);
					syncQueue.saveToFile(getApplicationContext());
					logger.info("RestApi Assignment upload success. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
					retryCount = 0;
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD));
					break;
				case RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED:
					syncQueue.removeItem(assignmentForUpload);
					syncQueue.saveToFile(getApplicationContext());
					logger.info("RestApi Assignment upload success. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
					retryCount = 0;
					EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
					break;
				default:
					// The item stays queued with retryCount unchanged, so it is retried after the
					// same delay.
					logger.error("Assignment upload unknown API response: " + uploadResponse);
			}
		}
		else if (BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext())) {
			// Queue assignment for delivery using SerialQueueManager over serial connection with RedBox
			// Only ever allow one assignment in the Serial queue at a time. New assignments are prohibited until the first one has been sent
			if (SerialQueueManager.getAssignmentQueueCount() == 0) {

				// While this serial hand-off is pending, later passes skip both branches and just
				// sleep, waiting for the listener to remove the head; the listener is registered
				// again on each hand-off.
				SerialQueueManager.addAssignmentForUpload(assignmentForUpload, getApplicationContext());
				// Listen for response from SerialQueueManager
				SerialQueueManager.setAssignmentUploadResponseListener(assignmentUploadResponseListener);
			}
		}
	}

	/*************************************************************************************/
	/** InterFace AssignmentUploadResponseListener (implemented in AssignmentQueueManager)
	 * 	will wait for response events from SerialQueueManager
	 *
	/*************************************************************************************/
	public interface AssignmentUploadResponseListener {
		/**
		 * Success callback, carrying the serial insert response together with the assignment it
		 * acknowledges.
		 */
		void onAssignmentUploadResponseArrived(final SerialAssignmentInsertResponse assignmentInsertResponse, final Assignment assignmentForUpload);
		/**
		 * dropAssignment true asks for an immediate drop; false counts as one retryable failure.
		 */
		void onAssignmentUploadResponseFailure(final Assignment assignmentForUpload, boolean dropAssignment);
	}

	/**
	 * Called from SerialQueueManager; shares syncQueue and retryCount with the worker loop.
	 */
	private AssignmentUploadResponseListener assignmentUploadResponseListener = new AssignmentUploadResponseListener() {
		@Override
		public void onAssignmentUploadResponseArrived(final SerialAssignmentInsertResponse assignmentInsertResponse, final Assignment assignmentForUpload) {
			// Remove assignment from SyncQueue
			syncQueue.removeItem(assignmentForUpload);
			syncQueue.saveToFile(getApplicationContext());
			logger.info("Serial assignment upload success. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
			// Resetting here makes the next sleep use the base delay.
			retryCount = 0;
		}

		@Override
		public void onAssignmentUploadResponseFailure(final Assignment assignmentForUpload, boolean dropAssignment) {

			if (!dropAssignment) {
				// A retryable serial failure counts toward RETRY_LIMIT like a REST error; reaching
				// it removes the item and sets dropAssignment so the block below marks it dropped.
				retryCount++;
				if (retryCount >= ClassConstants.RETRY_LIMIT) {
					syncQueue.removeItem(assignmentForUpload);
					syncQueue.saveToFile(getApplicationContext());
					dropAssignment = true;
				} else {
					logger.error("Assignment upload failure #" + retryCount + ". Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
				}
			} else {
				syncQueue.removeItem(assignmentForUpload);
				syncQueue.saveToFile(getApplicationContext());
			}

			// When the caller asks for a drop, the item is removed from the sync queue above and
			// marked dropped here.
			if (dropAssignment) {
				assignmentForUpload.setDropped(true);
				AssignmentDbService.getInstance().saveAssignment(assignmentForUpload);
				retryCount = 0;
				logger.info("Serial assignment upload  dropped. Queue Count : " + String.valueOf(syncQueue.getCount() + ". " + assignmentForUpload.toString()));
			}
		}
	};

	/*************************************************************************************/
	// Close the Assignment Sync Queue Thread
	/*************************************************************************************/
	@Override
	public void onDestroy() {
		try {
			// Covers a stop while the loop still holds the lock; a NullPointerException here is
			// only logged.
			WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
		} catch (NullPointerException npe) {
			logger.error("NPE releasing generic wake lock");
		}
		stopThread();
		super.onDestroy();
	}

	private synchronized void stopThread() {
		if (thread != null) {
			// The field is cleared under the lock before the interrupt, so a later startThread can
			// create a fresh worker.
			Thread moribund = thread;
			thread = null;
			moribund.interrupt();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
		// Runs when the app's task is removed: release the lock, stop the worker, then stop the
		// service.
		WakeLockManager.getInstance(getApplicationContext()).releaseLock(WakeLockManager.LockType.GENERIC_LOCK);
		stopThread();
		this.stopSelf();
		super.onTaskRemoved(rootIntent);
	}
}
