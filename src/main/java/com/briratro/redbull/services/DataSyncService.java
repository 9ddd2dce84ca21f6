/*
 * IntentService that decides which sync queue managers to start, running each request on the
 * service's worker thread. Nothing happens unless a driver is signed in. It then marks status
 * downloads as required and starts the inspection, status and assignment sync managers through
 * ServiceManager according to their queue counts.
 */
package com.briratro.redbull.services;

import android.app.IntentService;
import android.content.Intent;

import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.status.StatusQueueManager;

public class DataSyncService extends IntentService {
  private FMLogger logger;

  public DataSyncService() {
    super("DataSyncService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logger = FMLogger.getInstance();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // No sync if the driver is signed out
    if (ActiveDrivers.getInstance().getDriverInfo() != null) {

      // Set on every signed-in run, so the status sync condition below is always true and the
      // status manager always starts.
      StatusQueueManager.mainDriverStatusChangeDownloadRequired = true;
      // The co-driver flag is raised only when a co-driver is present; otherwise it keeps whatever
      // value it had.
      if (ActiveDrivers.getInstance().getCoDriver() != null) {
        StatusQueueManager.coDriverStatusChangeDownloadRequired = true;
      }

      // Inspection and assignment syncs start only when their queues hold at least one item.
      if (InspectionQueueManager.getInspectionSyncQueueCount() > 0) {
        logger.info("Starting inspection sync");
        ServiceManager.startInspectionSyncQueueManager(this.getApplicationContext());
      }

      if (StatusQueueManager.getStatusSyncQueueCount() > 0 || StatusQueueManager.mainDriverStatusChangeDownloadRequired
          || StatusQueueManager.coDriverStatusChangeDownloadRequired) {
        logger.info("Starting status sync");
        ServiceManager.startStatusSyncQueueManager(this.getApplicationContext());
      }

      if (AssignmentQueueManager.getAssignmentSyncQueueCount() > 0) {
        logger.info("Starting assignment sync");
        ServiceManager.startAssignmentSyncQueueManager(this.getApplicationContext());
      }
    }
  }
}
