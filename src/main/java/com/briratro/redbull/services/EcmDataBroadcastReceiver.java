/*
 * Broadcast receiver that collects engine and HOS data each time its alarm action arrives.
 * onReceive caches the context and the connector, status-machine and logger singletons, then
 * starts a worker thread. It reschedules the ECM alarm on KitKat and later. The worker chooses a
 * data source by driver mode: fixed simulated values, the BoxConnectorSimulator, or the real box
 * via setupBoxConnector, which either requests a Bluetooth connection or reads HOS data.
 */
package com.briratro.redbull.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.BoxConnectorSimulator;
import com.briratro.redbull.bluetooth.IBoxConnector;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.status.HosData;
import com.briratro.redbull.status.IStatusMachine;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.utilities.AlarmScheduler;

public class EcmDataBroadcastReceiver extends BroadcastReceiver  {

  private Context context;
  private IBoxConnector boxConnector = null;
  private IStatusMachine statusMachine = null;
  private Thread thread = null;
  private FMLogger logger = null;
  private IntentFilter onAlarmReceiverFilter = new IntentFilter("com.briratro.redbull.services.EcmDataService");

  /**
   * Starts a new thread on every call and replaces the field without checking the previous thread.
   */
  private synchronized void startThread() {
    thread = new Thread(runner);
    thread.start();
  }

  private Runnable runner = new Runnable() {
    @Override
    public void run() {
      // Any exception is caught and logged so a failure cannot escape the worker thread.
      try {
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {

          if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            // Simulator mode feeds a fixed idling snapshot: ignition on, speed STOPPED, zero
            // odometers and a fixed position.
            HosData data = new HosData();
            data.setEcmState( "0");
            data.setSpeed("STOPPED");
            data.setEcmOdometer(0f);
            data.setDerivedOdometer(0);
            data.setIsIgnitionOn(true);
            data.setGpsState("GOOD");
            data.setLatitude(42.61779f);
            data.setLongitude(-88.06641f);
            data.setVehicleState(HosData.VEHICLE_IDLING);
            statusMachine.updateHosData(data);
          } else if (ActiveDrivers.getInstance().isInDevMode(ActiveDrivers.getInstance().getDriver().getId())) {
            // Called first for its side effect of creating the simulator with this context before
            // the static getHosData is used.
            BoxConnectorSimulator.getInstance(context);
            HosData data = BoxConnectorSimulator.getHosData();
            statusMachine.updateHosData(data);
            BoxConnectorSimulator.getInstance(context).sendHosData(data);
          } else {
            setupBoxConnector();
          }
        } else {
          logger.error("DriverManager has no driver");
        }
      } catch (Exception e) {
        logger.error("Exception caught", e);
      }
    }
  };

  /**
   * State 0 starts BluetoothConnectionService. State 1, which that service sets during each
   * attempt, does nothing so an attempt in progress is not disturbed. Any other state reads HOS
   * data.
   */
  private void setupBoxConnector() {
    if (this.boxConnector.getBoxState() == 0) {
      ServiceManager.startBluetoothConnectionService(this.context);
    } else if (this.boxConnector.getBoxState() != 1) {
      // Make sure the reading and writing threads are still alive
      if (!this.boxConnector.IsThreadsAlive()) {
        // Dead reader or writer threads are logged, disconnected and reset to state 0 so the next
        // alarm starts a reconnection. readHOSData is still called on this pass.
        logger.error("Reading or Writing Thread is killed.");
        this.boxConnector.disconnect();
        this.boxConnector.setBoxState(0);
      }
      this.boxConnector.readHOSData();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // Only the action named by onAlarmReceiverFilter is handled; any other broadcast is ignored.
    if (onAlarmReceiverFilter.getAction(0).equalsIgnoreCase(intent.getAction())) {
      this.context = context;
      this.boxConnector = BoxConnector.getInstance();
      this.statusMachine = StatusMachine.getInstance();
      this.logger = FMLogger.getInstance();

      startThread();

      // On KitKat and later the next alarm is set again here on each delivery.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
        AlarmScheduler.setECMDataAlarm(context);
      }
    }
  }
}
