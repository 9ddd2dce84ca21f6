/*
 * Shows a debug screen of sync-queue counts, connection and driver status, dropped-item totals,
 * corrupt-packet figures and a running list of HOS data packets. onCreate binds the views and
 * restores the packet list from the saved state holder. It hands that same list to the adapter, so
 * the holder and the adapter share one list object. Between onResume and onPause the activity is
 * registered for sticky EventBus events, and each HOSPackageArrivedEvent adds its data to the list
 * on the UI thread and refreshes every label. The dropped-items button posts an EventBus code that
 * returns to onEventMainThread, which starts the upload task; the task's callbacks show a result
 * dialog.
 */
package com.briratro.redbull.ui.settings.diagnostic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnectorSimulator;
import com.briratro.redbull.bluetooth.IBoxConnector;
import com.briratro.redbull.bluetooth.SetECMDataActivity;
import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.HOSPackageArrivedEvent;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.IAsyncTaskCallback;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.status.HosData;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.UIUtils;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The {@link com.briratro.redbull.ui.settings.diagnostic.DiagnosticActivity} class is
 * responsible to display the data for debug purposes.
 */
public class DiagnosticActivity extends RedbullActivity
  implements IAsyncTaskCallback
{
  /**
   * Distinct ids passed to dialogHelper for the offline alert, the upload-success alert and the
   * upload-failure alert.
   */
  private final int NO_CONNECTION_DIALOG_ID = 1;
  private final int DROPPED_ITEMS_UPLOAD_SUCCESS_DIALOG_ID = 2;
  private final int DROPPED_ITEMS_UPLOAD_FAILTURE_DIALOG_ID = 3;

  private IBoxConnector boxConnector = null;
  private BoxConnectorSimulator boxConnectorSimulator = null;

  /**
   * Carries the packet list across activity recreation; after onCreate its list is the same object
   * the adapter displays.
   */
  private DiagnosticActivityStateHolder stateHolder;
  /**
   * Bundle key under which onSaveInstanceState stores the holder and onCreate reads it back.
   */
  private final String STATE_HOLDER_KEY = "DiagnosticActivity.STATE_HOLDER_KEY";

  private TextView diagnosticPendingStatusTextView;
  private TextView diagnosticPendingInspectionsTextView;
  private TextView diagnosticPendingAssignmentsTextView;
  private TextView diagnosticConnectionStatusTextView;
  private TextView diagnosticVehicleTypeTextView;
  private TextView diagnosticCurrentStatusTextView;
  private TextView diagnosticPendingDiagnosticsTextView;
  private TextView corruptPacketCountTextView;
  private TextView corruptPacketPercentageTextView;
  private TextView diagnosticEmptyTextView;
  private TextView diagnosticDroppedItemsTextView;
  private Button diagnosticDroppedItemsButton;
  private Button modifyECMButton;
  private ListView diagnosticLatestDataListView;

  private DiagnosticAdapter adapter;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.diagnostic_activity);

    // Configure action bar
    getSupportActionBar().setTitle(getString(R.string.diagnostic_title));

    diagnosticConnectionStatusTextView =
      (TextView) findViewById(R.id.diagnosticConnectionStatusTextView);

    diagnosticVehicleTypeTextView =
      (TextView) findViewById(R.id.diagnosticVehicleTypeTextView);

    // Hidden until a packet with a non-null vehicle type arrives; updateVehicleTypeTextView shows
    // it, and nothing here hides it again.
    diagnosticVehicleTypeTextView.setVisibility(View.GONE);

    diagnosticCurrentStatusTextView =
      (TextView) findViewById(R.id.diagnosticCurrentStatusTextView);

    diagnosticPendingStatusTextView =
      (TextView) findViewById(R.id.diagnosticPendingStatusTextView);

    diagnosticPendingInspectionsTextView =
      (TextView) findViewById(R.id.diagnosticPendingInspectionsTextView);

    // The pending-inspections line is hidden for drivers under Canadian rules, but updateTextViews
    // still sets its text.
    if(ActiveDrivers.getInstance().getDriverRegulation().getRuleCountry()  ==  RuleTypes.RuleCountry.CANADA)
    {
      diagnosticPendingInspectionsTextView.setVisibility(View.GONE);
    }

    diagnosticPendingAssignmentsTextView =
      (TextView) findViewById(R.id.diagnosticPendingAssignmentsTextView);

    diagnosticPendingDiagnosticsTextView =
      (TextView) findViewById(R.id.diagnosticPendingDiagnosticsTextView);

    corruptPacketCountTextView = (TextView) findViewById(R.id.corruptPacketCountTextView);
    corruptPacketPercentageTextView = (TextView) findViewById(R.id.corruptPacketPercentageTextView);

    diagnosticEmptyTextView = (TextView) findViewById(R.id.diagnosticEmptyTextView);
    diagnosticDroppedItemsTextView =
      (TextView) findViewById(R.id.diagnosticDroppedItemsTextView);

    diagnosticDroppedItemsButton = (Button) findViewById(R.id.diagnosticDroppedItemsButton);
    // Starts hidden; updateDiagnosticDroppedItemsTextView shows and enables it only while at least
    // one dropped item exists.
    diagnosticDroppedItemsButton.setVisibility(View.GONE);
    diagnosticDroppedItemsButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The click does not upload directly. It posts START_DROPPED_ITEMS_UPLOAD_TASK, which
        // onEventMainThread receives while the activity is registered and turns into
        // runUploadTask. When the device is offline, only an alert is shown.
        if(NetworkUtils.isDeviceOnline())
        {
          EventBus.getDefault().post(new EventBusCodes(EventBusCodes.START_DROPPED_ITEMS_UPLOAD_TASK));
        }
        else
        {
          dialogHelper.showAlertDialog(NO_CONNECTION_DIALOG_ID,
            R.string.uploading_dropped_items_not_online);
        }
      }
    });

    if(savedInstanceState == null)
    {
      stateHolder = new DiagnosticActivityStateHolder();
    }
    else
    {
      // Restores the holder written by onSaveInstanceState, so packets collected before the
      // recreate are shown again.
      stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
    }

    // The adapter gets the holder's list itself, not a copy, so packets the adapter prepends are
    // also in the holder.
    adapter = new DiagnosticAdapter(this, stateHolder.getDataList());
    diagnosticLatestDataListView = (ListView) findViewById(R.id.diagnosticLatestDataListView);
    diagnosticLatestDataListView.setAdapter(adapter);

    // The ECM editing button is made visible only when driver info exists and the current driver
    // is in dev mode; with no driver info, an error is logged instead.
    if(ActiveDrivers.getInstance().getDriverInfo() != null)
    {
      if((ActiveDrivers.getInstance().isInDevMode(ActiveDrivers.getInstance().getDriver().getId())))
      {
        modifyECMButton = (Button) findViewById(R.id.diagnosticModifyECMButton);
        modifyECMButton.setVisibility(View.VISIBLE);
        modifyECMButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            final Intent modifyECMIntent = new Intent(getApplicationContext(), SetECMDataActivity.class);
            startActivity(modifyECMIntent);
          }
        });
      }
    }
    else
    {
      logger.error("DriverManager has no driver");
    }


    // Fills every label once, so the screen shows values before any event arrives.
    updateTextViews();
  }


  public void onResume()
  {
    super.onResume();

    // registerSticky also delivers the last posted sticky event right away, so the newest HOS
    // packet can appear as soon as the screen resumes; the isRegistered check keeps a second
    // registration from being attempted.
    if(!EventBus.getDefault().isRegistered(this))
    {
      EventBus.getDefault().registerSticky(this);
    }

    // With no vehicle connected, UIUtils.resetCount runs before the labels are refreshed, so the
    // counts shown below reflect that reset.
    if(VehicleManager.getInstance().isConnectedToVehicle() == false)
    {
      UIUtils.resetCount(RedbullApplication.getAppContext());
    }

    updateTextViews();
  }

  protected void onStop()
  {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  protected void onPause()
  {
    super.onPause();
    // Stops event delivery while the screen is not in front; onResume registers again.
    EventBus.getDefault().unregister(this);
  }

  private void runUploadTask()
  {
    // The activity is passed as the context and as the IAsyncTaskCallback, so the task's result
    // comes back through onAsyncTaskSuccess or onAsyncTaskError.
    UploadDroppedItemsTask task = new UploadDroppedItemsTask(this,
      R.string.uploading_dropped_items, this);
    task.execute();
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    // Puts the adapter's current list into the holder before parceling, so the packets shown now
    // are the ones written to the bundle.
    stateHolder.setDataList(adapter.getList());
    outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
    super.onSaveInstanceState(outState);
  }

  private void updateTextViews()
  {
    updateDiagnosticPendingStatusTextView();
    updateDiagnosticPendingInspectionsTextView();
    updateDiagnosticPendingAssignmentTextView();
    updateDiagnosticConnectionStatusTextView();
    updateDiagnosticCurrentStatusTextView();
    updateDiagnosticDroppedItemsTextView();
    updateDiagnosticPendingDiagnosticsTextView();
    updateCorruptPacketCountTextView();
    updateCorruptPacketPercentageTextView();

    int visibility = View.VISIBLE;
    // The empty-state text shows only while the adapter holds no packets.
    if(adapter.getCount() > 0)
    {
      visibility = View.GONE;
    }
    diagnosticEmptyTextView.setVisibility(visibility);
  }

  private void updateDiagnosticDroppedItemsTextView()
  {
    InspectionDbService inspectionService = InspectionDbService.getInstance();
    StatusChangeDBService statusChangeService = StatusChangeDBService.getInstance();
    AssignmentDbService assignmentService = AssignmentDbService.getInstance();
    // Stays 0 if a query throws, which hides the button and reports zero dropped items.
    int totalDroppedItems = 0;

    try
    {
      ArrayList<Inspection> droppedInspections = inspectionService.getDroppedInspections(ActiveDrivers.getInstance().getDriverId(false));
      ArrayList<StatusChange> droppedStatuses = statusChangeService.getDroppedStatusChanges(ActiveDrivers.getInstance().getDriverId(false));
      ArrayList<Assignment> droppedAssignments = assignmentService.getDroppedAssignments();

      // Adds the current driver's dropped inspections and status changes to the dropped
      // assignments, which are queried without a driver id. For example, 2 + 1 + 0 gives 3, which
      // shows the button.
      totalDroppedItems = droppedInspections.size() + droppedStatuses.size() + droppedAssignments.size();
    }
    catch(SQLException e)
    {
      e.printStackTrace();
    }

    if(totalDroppedItems > 0)
    {
      diagnosticDroppedItemsButton.setVisibility(View.VISIBLE);
      diagnosticDroppedItemsButton.setEnabled(true);
    }
    else if(totalDroppedItems <= 0)
    {
      diagnosticDroppedItemsButton.setVisibility(View.GONE);
      diagnosticDroppedItemsButton.setEnabled(false);
    }

    diagnosticDroppedItemsTextView.setText(getString(R.string.diagnostic_dropped_items, totalDroppedItems));
  }

  private void updateDiagnosticPendingInspectionsTextView()
  {
    diagnosticPendingInspectionsTextView.setText(getString(R.string.diagnostic_pending_inspections,
      InspectionQueueManager.getInspectionSyncQueueCount()));
  }

  private void updateDiagnosticPendingStatusTextView()
  {
    // Counts only the non-diagnostic entries of the status sync queue; diagnostic entries are
    // shown separately by updateDiagnosticPendingDiagnosticsTextView.
    diagnosticPendingStatusTextView.setText(getString(R.string.diagnostic_pending_status,
      StatusQueueManager.getStatusSyncQueueNonDiagnosticCount()));
  }

  private void updateDiagnosticPendingAssignmentTextView()
  {
    diagnosticPendingAssignmentsTextView.setText(
      getString(R.string.diagnostic_pending_assignment, AssignmentQueueManager.getAssignmentSyncQueueCount()));
  }

  private void updateVehicleTypeTextView(HosData hosData)
  {
    // Null data or a null vehicle type leaves the label untouched, so a type shown earlier stays
    // visible.
    if(hosData != null && hosData.getVehicleType() != null)
    {
      diagnosticVehicleTypeTextView.setVisibility(View.VISIBLE);
      diagnosticVehicleTypeTextView.setText(
        getString(R.string.diagnostic_vehicle_type, hosData.getVehicleType()));
    }
  }

  private void updateDiagnosticPendingDiagnosticsTextView()
  {
    diagnosticPendingDiagnosticsTextView.setText(
      getString(R.string.diagnostic_pending_diagnostics,
        StatusQueueManager.getStatusSyncQueueDiagnosticCount()));
  }

  private void updateCorruptPacketCountTextView()
  {
    // Shows the adjusted count from GetCorruptPacketPercentageUseCase (one lower than the stored
    // value when that value is positive), not the raw count.
    corruptPacketCountTextView.setText(getString(R.string.diagnostic_corrupted_packet_count,
      GetCorruptPacketPercentageUseCase.getCorruptCount()));
  }

  private void updateCorruptPacketPercentageTextView()
  {
    corruptPacketPercentageTextView.setText(
      getString(R.string.diagnostic_corrupted_packet_percentage,
        GetCorruptPacketPercentageUseCase.getPercentage()));
  }

  private void updateDiagnosticCurrentStatusTextView()
  {
    // The status string comes from driverManager for the active driver's id.
    diagnosticCurrentStatusTextView.setText(getString(R.string.diagnostic_current_status,
      driverManager.getCurrentStatusString(ActiveDrivers.getInstance().getDriver().getId())));
  }

  private void updateDiagnosticConnectionStatusTextView()
  {
    // In simulator mode a demo-mode label replaces the connection state. Otherwise a null vehicle
    // reads as disconnected, and a present vehicle is shown with its name.
    if(!ActiveDrivers.getInstance().isInSimulatorMode())
    {
      diagnosticConnectionStatusTextView.setText(VehicleManager.getInstance().getVehicle() == null
        ? getString(R.string.dashboard_fragment_bluetooth_status_disconnected)
        : getString(R.string.dashboard_fragment_bluetooth_status_connected,
          VehicleManager.getInstance().getVehicleName()));
    }
    else
    {
      diagnosticConnectionStatusTextView.setText(getString(R.string.dashboard_fragment_demo_mode));
    }
  }

  @Override
  public void onAsyncTaskSuccess(String taskId)
  {
    // Only the dropped-items task id is handled. After the success dialog the count is recomputed,
    // so the button hides once nothing dropped remains.
    if(taskId.equals("DROPPED_ITEMS_TASK"))
    {
      if(taskId.equals("DROPPED_ITEMS_TASK"))
      {
        dialogHelper.showAlertDialogAllowingStateLoss(DROPPED_ITEMS_UPLOAD_SUCCESS_DIALOG_ID,
          R.string.uploading_dropped_items_complete);
      }
      updateDiagnosticDroppedItemsTextView();
    }
  }

  @Override
  public void onAsyncTaskError(String taskId, int errorCode)
  {
    if(taskId.equals("DROPPED_ITEMS_TASK"))
    {
      dialogHelper.showAlertDialog(DROPPED_ITEMS_UPLOAD_FAILTURE_DIALOG_ID,
        R.string.uploading_dropped_items_fail);
    }
  }

  public void onEvent(HOSPackageArrivedEvent event)
  {
    // EventBus calls this on the posting thread, so the adapter and views are touched only inside
    // runOnUiThread; events without data are ignored.
    if(event.getHosData() != null)
    {
      HosData hosData = event.getHosData();
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          // addHosData skips a packet equal to the newest entry, such as the same sticky event
          // delivered again after a resume.
          adapter.addHosData(hosData);
          updateTextViews();
          updateVehicleTypeTextView(hosData);
        }
      });
    }
  }

  /**
   * Delivered on the main thread, so the upload task can be started and the labels changed
   * directly.
   */
  public void onEventMainThread(EventBusCodes event)
  {
    switch(event.getTaskIdentifier())
    {
      // dropped items upload requested
      case EventBusCodes.START_DROPPED_ITEMS_UPLOAD_TASK:
        runUploadTask();
        break;
      // corrupt packet count changed
      case EventBusCodes.UPDATE_CORRUPTED_PACKET_COUNT:
        // Both labels are refreshed together because the percentage is computed from the same
        // corrupt count.
        updateCorruptPacketCountTextView();
        updateCorruptPacketPercentageTextView();
        break;
      default:
        break;
    }
  }
}
