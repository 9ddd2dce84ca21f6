/*
 * Android service that opens an RFCOMM Bluetooth socket to the box device returned by BoxConnector
 * and hands it over on success. Each start command launches at most one worker thread, chosen by
 * platform level, and the thread is held in a static field shared across service instances. The
 * worker retries up to CONNECTION_RETRIES times with a pause between attempts. It moves the
 * connector's box state to 1 during an attempt, 0 on failure and 2 on success, and posts a
 * completion or failure event on the EventBus. It ends by calling stopSelf, whose onDestroy clears
 * and interrupts the thread.
 */
package com.briratro.redbull.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.IBoxConnector;
import com.briratro.redbull.bluetooth.InsecureBluetooth;
import com.briratro.redbull.bluetooth.LogbookBluetoothManager;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class BluetoothConnectionService extends Service {
  /**
   * Static, so a later service instance also sees a running worker and will not start a second
   * one.
   */
  private static Thread thread = null;
  private static final java.util.UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private IBoxConnector boxConnector = null;
  private FMLogger logger = null;
  /**
   * With 6 retries and a 10-second pause after each failure, a fully failed run waits about 60
   * seconds before posting failure.
   */
  private final int SECONDS_TO_SLEEP = 10;
  private final int CONNECTION_RETRIES = 6;
  
  public BluetoothConnectionService() { }

  @Override
  public void onCreate() {
    super.onCreate();
    this.boxConnector = BoxConnector.getInstance();
    this.logger = FMLogger.getInstance();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    
    // Below API 18 the legacy runner uses InsecureBluetooth helpers; otherwise the platform's
    // createInsecureRfcommSocketToServiceRecord is used.
    if (Build.VERSION.SDK_INT < 18) {
      startLegacyThread();
    } else {
      startThread();
    }

    // Asks the system to restart the service and resend the last intent if the process is killed.
    return Service.START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopThread();    
  }
  
  /**
   * Does nothing while a worker exists, so repeated start commands do not stack connection
   * attempts.
   */
  private synchronized void startLegacyThread() {
    if ( this.thread == null ) {
      this.thread = new Thread(this.legacyRunner);
      this.thread.start();
    }
  }

  private synchronized void startThread() {
    if ( this.thread == null ) {
      this.thread = new Thread(this.runner);
      this.thread.start();
    }
  }
  
  /**
   * Clears the field before interrupting, so a later start can create a fresh thread. The
   * interrupt stops the retry loop at its next condition check or during its sleep.
   */
  private synchronized void stopThread() {
    if ( this.thread != null ) {
      Thread moribund = this.thread;
      this.thread = null;
      
      moribund.interrupt();
    }
  }
  
  /**
   * Legacy connection loop used below API 18.
   */
  private Runnable legacyRunner = new Runnable() {
    @Override
    public void run() {
      BluetoothSocket socket = null;
      boolean isConnected = false;
      int count = 0;
      int failedConnectionCount = 0;

      // Cancel any bluetooth discovery in progress before connecting.
      try {
        LogbookBluetoothManager.getInstance(getApplicationContext()).cancelDiscovery();
      } catch (Exception e) {
        logger.error("Exception caught cancelling bluetooth discovery: \n\t" + e.getMessage());
      }

      // Stops on interruption from stopThread or after CONNECTION_RETRIES failed attempts.
      while (!Thread.currentThread().isInterrupted() && failedConnectionCount < CONNECTION_RETRIES) {
        boxConnector.setBoxState(1);
        socket = null;
        
        BluetoothDevice device = boxConnector.getBoxDevice();

        if (device != null) {
          // Alternate between the UUID lookup and a fixed channel on each attempt.
          try {
            // count starts at 0, so attempts 1, 3 and 5 use fixed channel 1 with no UUID, and
            // attempts 2, 4 and 6 use the service UUID with channel -1.
            if ((count % 2) == 1) {
              socket = InsecureBluetooth.createRfcommSocketToServiceRecord(device, -1, SerialPortServiceClass_UUID, false);
            } else {
              socket = InsecureBluetooth.createRfcommSocketToServiceRecord(device, 1, null, false);
            }
          } catch (Exception e) {
            logger.error("Exception caught creating socket connection: \n\t" + e.getMessage());
            isConnected = false;
            socket = null;
            boxConnector.setBoxSocket(null);
            boxConnector.setBoxState(0);
          }

          try {
            if (socket != null) {
              socket.connect();
              isConnected = true;
            }
          } catch (Exception e) {
            logger.error("Exception caught connecting to socket: \n\t" + e.getMessage());
            try {
              socket.close();
              socket = null;
              isConnected = false;
              boxConnector.setBoxState(0);
            } catch (Exception ex) {
              socket = null;
              isConnected = false;
              boxConnector.setBoxState(0);
              logger.error("Exception caught closing socket after connecting to socket: \n\t" + ex.getMessage());
            }
          }
        } else {
          boxConnector.setBoxSocket(null);
          boxConnector.setBoxState(0);
          isConnected = false;
        }

        // On success the socket is handed to the connector and the loop exits, so the failure
        // counter and sleep are skipped.
        if (isConnected) {
          boxConnector.setBoxSocket(socket);
          boxConnector.setBoxState(2);
          EventBus.getDefault().post(new EventBusCodes(EventBusCodes.BLUETOOTH_CONNECTION_COMPLETE));
          break;
        }

        failedConnectionCount++;
        
        try {
          Thread.sleep((SECONDS_TO_SLEEP * 1000));
        } catch (InterruptedException e) {
          logger.error("Exception caught pausing during socket connection: \n\t" + e.getMessage());
          Thread.currentThread().interrupt();
        }

        count++;
      }

      // Failure is posted both after exhausted retries and after an interrupt before connecting.
      // Clearing isConnectionInProgress lets another connection attempt be requested.
      if (!isConnected) {
        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.BLUETOOTH_CONNECTION_FAILED));
        LogbookBluetoothManager.isConnectionInProgress = false;
      }

      // Stopping the service triggers onDestroy, which clears the static thread field so the next
      // start can spawn a new worker.
      stopSelf();
    }
  };

  /**
   * Connection loop for API 18 and above; the same retry rules as the legacy runner, but with one
   * socket kind per attempt.
   */
  private Runnable runner = new Runnable() {
    @Override
    public void run() {
      BluetoothSocket socket = null;
      boolean isConnected = false;

      // Cancel any bluetooth discovery in progress before connecting.
      try {
        LogbookBluetoothManager.getInstance(getApplicationContext()).cancelDiscovery();
      } catch (Exception e) {
        logger.error("Exception caught cancelling bluetooth discovery: \n\t" + e.getMessage());
      }

      int failedConnectionCount = 0;
      
      while (!Thread.currentThread().isInterrupted() && failedConnectionCount < CONNECTION_RETRIES) {
        boxConnector.setBoxState(1);
        socket = null;
        
        BluetoothDevice device = boxConnector.getBoxDevice();

        if (device != null) {
          try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
          } catch (Exception e) {
            logger.error("Exception caught creating socket connection: \n\t" + e.getMessage());
            isConnected = false;
            socket = null;
            boxConnector.setBoxSocket(null);
            boxConnector.setBoxState(0);
          }

          try {
            if (socket != null) {
              socket.connect();
              isConnected = true;
            }
          } catch (Exception e) {
            try {
              logger.error("Exception caught connecting to socket: \n\t" + e.getMessage());
              socket.close();
              socket = null;
              isConnected = false;
              boxConnector.setBoxState(0);
            } catch (Exception ex) {
              socket = null;
              isConnected = false;
              boxConnector.setBoxState(0);
              logger.error("Exception caught closing socket after connecting to scoket: \n\t" + ex.getMessage());
            }
          }
        } else {
          boxConnector.setBoxSocket(null);
          boxConnector.setBoxState(0);
          isConnected = false;
        }

        // Only failures count toward the retry limit and cause the 10-second pause.
        if (!isConnected) {
          failedConnectionCount++;
          
          try {
            Thread.sleep((SECONDS_TO_SLEEP * 1000));
          } catch (InterruptedException e) {
            logger.error("Exception caught pausing during socket connection: \n\t" + e.getMessage());
            Thread.currentThread().interrupt();
          }
        } else {
          boxConnector.setBoxSocket(socket);
          boxConnector.setBoxState(2);
          EventBus.getDefault().post(new EventBusCodes(EventBusCodes.BLUETOOTH_CONNECTION_COMPLETE));

          break;
        }
      }

      if (!isConnected) {
        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.BLUETOOTH_CONNECTION_FAILED));
        LogbookBluetoothManager.isConnectionInProgress = false;
      }

      stopSelf();
    }
  };
}
