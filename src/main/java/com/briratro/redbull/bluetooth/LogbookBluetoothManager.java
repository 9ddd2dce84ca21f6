/*
 * Finds the box device over Bluetooth discovery and, when the paired IMEI is seen, hands that
 * device to BoxConnector and queues a driver-vehicle assignment for upload. searchForDevice
 * registers the scan receiver on the application context, clears earlier results and starts
 * discovery. The receiver collects devices named GENX_ followed by a number into a table keyed by
 * that number. On the first discovery-finished broadcast it matches the paired IMEI against stored
 * vehicles. The static isConnectionInProgress flag is shared with callers and is cleared when
 * discovery finishes, is cancelled or the receiver is unregistered.
 */
package com.briratro.redbull.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class LogbookBluetoothManager {

	public static final String BOX_CONNECTION_SUCCESS = "box_connection_success";
	private static LogbookBluetoothManager instance = null;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	private BluetoothDevice selectedBluetoothDevice;
	private Vehicle connectedVehicle;
	public static boolean isConnectionInProgress = false;
	/**
	 * Devices seen in the current scan, keyed by the number after GENX_; a later broadcast for the
	 * same number replaces the entry. Cleared by searchForDevice.
	 */
	private Hashtable<Long, BluetoothDevice> bluetoothDevices = new Hashtable<Long, BluetoothDevice>();
	/**
	 * Guards against processing a second discovery-finished broadcast for one search; reset by
	 * searchForDevice.
	 */
	private boolean discoveryComplete = false;
	private Enumeration<Long> keys;
	private ArrayList<Long> vehicleKeys = new ArrayList<Long>();

	/**
	 * Create a BroadcastReceiver for ACTION_FOUND.
	 */
	private final BroadcastReceiver deviceScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)
					|| BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {

				// A Bluetooth device was found or the remote device changed
				// name
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// See if it's a GENX device
				String name = null;

				if (device != null)
					name = device.getName();

				if (name != null) {
					// Upper-casing with the default locale makes the prefix match
					// case-insensitive; e.g. genx_123456 yields key 123456, while GENX_ABC throws
					// NumberFormatException, is logged and skipped.
					if (name.toUpperCase(Locale.getDefault()).startsWith(
							"GENX_")) {

						// It is. 
						try {
							long imei = Long.parseLong(name.toUpperCase(Locale
									.getDefault()).replace("GENX_", ""));
							boolean excludeImei = false;

							// We save the device unless it has been specified
							// that it needs to be excluded
							if (!excludeImei) {
								bluetoothDevices.put(imei, device);
								FMLogger.getInstance().info(
										"Dashboard found device " + imei);
							}
						} catch (NumberFormatException nfe) {
							FMLogger.getInstance().error(
									"NumberFormatException while parsing imei",
									nfe);
						} catch (NullPointerException npe) {
							FMLogger.getInstance().error(
									"NullPointerException while parsing imei",
									npe);
						}
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Only the first discovery-finished broadcast is processed.
				if (!discoveryComplete) {
				discoveryComplete = true;

				boolean vehicleFound = false;

				FMLogger.getInstance().info(
						"Dashboard bluetooth vehicle search finished ");
				keys = bluetoothDevices.keys();

				// The keys are copied to a list so contains can test the paired value; contains
				// compares with equals against the Long keys.
				vehicleKeys = Collections.list(keys);

				// the configured pairedVehicle exists
				if (vehicleKeys != null
						&& vehicleKeys.contains(VehicleManager.getInstance()
								.getPairedVehicle())) {

					ArrayList<Vehicle> vehicles = VehicleDbService
							.getInstance().getVehicles();

					// The first stored vehicle whose IMEI equals the paired one becomes the
					// connected vehicle. Its device goes to BoxConnector, the connection service
					// starts, and the loop stops after queuing the assignment.
					for (Vehicle vehicle : vehicles) {

						if (vehicle.getImei().equals(
								VehicleManager.getInstance().getPairedVehicle())) {
							vehicleFound = true;
							BluetoothDevice btd = bluetoothDevices.get(vehicle
									.getImei());
							setSelectedBluetoothDevice(btd);
							setConnectedVehicle(vehicle);

							VehicleManager.getInstance().setVehicle(vehicle);
							BoxConnector.getInstance().setBoxDevice(
									getSelectedBluetoothDevice());
							ServiceManager.startBluetoothConnectionService(context);

							Assignment assignment = new Assignment();

							// The assignment carries the vehicle id and IMEI only when the vehicle
							// has a non-zero id; otherwise both are null.
							if ( VehicleManager.getInstance().getVehicle()!=null && 
									VehicleManager.getInstance().getVehicle().getVehicleId()!=null &&
									VehicleManager.getInstance().getVehicle().getVehicleId()!=0  
									) {
								assignment.setVehicleId(VehicleManager.getInstance().getVehicle().getVehicleId());
								assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
							} else {
								assignment.setBoxImei(null);
								assignment.setVehicleId(null);
							}
							assignment
									.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
							assignment.setAccountId(ActiveDrivers
									.getInstance().getDriverInfo()
									.getAccountId());
							assignment.setDriverId(ActiveDrivers.getInstance()
									.getDriverInfo().getDriverId());

							assignment.setAssignmentDateUtc(TimeProvider
									.getInstance().getCurrentDeviceDateTime());
							AssignmentQueueManager.addAssignmentForUpload(
									assignment, context);

							break;
						}
						
						
					}
					
					
						// The paired device was found but no stored vehicle has its IMEI. A
						// minimal vehicle with only IMEI, empty label and box type is built, and
						// the same connect-and-assign steps follow.
						if(!vehicleFound){
							Vehicle vehicle = new Vehicle();
							vehicle.setImei(VehicleManager.getInstance()
									.getPairedVehicle());
							vehicle.setLabel("");
							vehicle.setBoxType(ClassConstants.CALAMP_BOX_TYPE);

							 BluetoothDevice btd = bluetoothDevices.get(vehicle.getImei());
							setSelectedBluetoothDevice(btd);
							setConnectedVehicle(vehicle);
							VehicleManager.getInstance().setVehicle(vehicle);
							BoxConnector.getInstance().setBoxDevice(getSelectedBluetoothDevice());
							ServiceManager.startBluetoothConnectionService(context);
							Assignment assignment = new Assignment();

							if (VehicleManager.getInstance().getVehicle() != null
									&& VehicleManager.getInstance()
											.getVehicle().getVehicleId() != null
									&& VehicleManager.getInstance()
											.getVehicle().getVehicleId() != 0) {
								assignment.setVehicleId(VehicleManager.getInstance()
										.getVehicle().getVehicleId());
								assignment.setBoxImei(VehicleManager.getInstance()
										.getVehicle().getImei());
							} else {
								// Unlike the stored-vehicle branch, here the IMEI is still sent
								// when there is no vehicle id.
								assignment.setBoxImei(vehicle.getImei());
								assignment.setVehicleId(null);
							}
							assignment
									.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
							assignment.setAccountId(ActiveDrivers
									.getInstance().getDriverInfo()
									.getAccountId());
							assignment.setDriverId(ActiveDrivers.getInstance()
									.getDriverInfo().getDriverId());

							assignment.setAssignmentDateUtc(TimeProvider
									.getInstance().getCurrentDeviceDateTime());
							AssignmentQueueManager.addAssignmentForUpload(
									assignment, context);
						}
							
						

				}
				}

				// Runs for every discovery-finished broadcast, including ones skipped above, so
				// the flag clears and the receiver is removed after each scan.
				isConnectionInProgress = false;

				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, e.g. after an earlier unregister.
				try {
					unRegisterDeviceScanReceiver();
				} catch (IllegalArgumentException e) {
					// receiver was not registered
				}

			}
		}
	};

	@SuppressLint("NewApi")
	private LogbookBluetoothManager(Context context) {

		Log.v("LogbookBluetoothManager", "initialsed");

		this.context = context;

		if (android.os.Build.VERSION.SDK_INT < 18) {
			// pre JellyBean MR2 this is the only call that works
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else // JellyBean MR2 (ver. 4.3) and above will use BluetoothManager to
				// get adapter
		{
			// The adapter stays null on a device without Bluetooth; isBluetoothSupported and the
			// discovery methods check for that.
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	/**
	 * Not synchronized. The context from the first call is kept for all later receiver
	 * registration and service calls.
	 */
	public static LogbookBluetoothManager getInstance(Context context) {

		if (instance == null) {
			instance = new LogbookBluetoothManager(context);
		}

		return instance;
	}

	/**
	 * Does nothing while the adapter is already discovering. A connection still marked in progress
	 * is torn down first, which stops connection services and disconnects BoxConnector, before
	 * discovery restarts. The flag is set even when there is no adapter and startDiscovery does
	 * nothing.
	 */
	public void startConnectionProcess() {
		if (!isDiscovering()) {
			if (isConnectionInProgress)
				stopConnectionProcess();

			isConnectionInProgress = true;

			startDiscovery();
		}
	}

	public void stopConnectionProcess() {
		if (isConnectionInProgress) {
			isConnectionInProgress = false;
		}
		// Runs on every call, whether or not the flag was set.
		ServiceManager.stopConnectionServices(context);
		BoxConnector.getInstance().disconnect();

	}

	public boolean isConnectionInProgress() {
		return isConnectionInProgress;
	}

	/**
	 * @return true if bluetooth is supported by device (may be disabled though)
	 */
	public boolean isBluetoothSupported() {
		return bluetoothAdapter != null;
	}

	/**
	 * @return true if bluetooth is enabled.
	 */
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public boolean isDiscovering() {
		return bluetoothAdapter != null ? bluetoothAdapter.isDiscovering()
				: false;
	}

	public void cancelDiscovery() {
		// Clears the in-progress flag only when a running discovery was actually cancelled.
		if (isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
			isConnectionInProgress = false;
		}
	}

	private void startDiscovery() {
		if (bluetoothAdapter != null)
			bluetoothAdapter.startDiscovery();
	}

	public BluetoothDevice getSelectedBluetoothDevice() {
		return selectedBluetoothDevice;
	}

	public void setSelectedBluetoothDevice(
			BluetoothDevice selectedBluetoothDevice) {
		this.selectedBluetoothDevice = selectedBluetoothDevice;
	}

	public Vehicle getConnectedVehicle() {
		return connectedVehicle;
	}

	public void setConnectedVehicle(Vehicle selectedVehicle) {
		this.connectedVehicle = selectedVehicle;
	}

	public void searchForDevice() {
		Log.v("LogbookBluetoothManager", "searchForDevice");

		// Removing the receiver first keeps repeated calls from stacking registrations. The
		// application context is used so the registration is not tied to the calling component's
		// lifetime.
		try {
			context.getApplicationContext().unregisterReceiver(deviceScanReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}

		// Register the devices to be listening for.
		context.getApplicationContext().registerReceiver(deviceScanReceiver,
				new IntentFilter(BluetoothDevice.ACTION_FOUND));
		context.getApplicationContext().registerReceiver(deviceScanReceiver,
				new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
		context.getApplicationContext().registerReceiver(
				deviceScanReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Reset the device list...
		bluetoothDevices.clear();

		// Allow the next discovery-finished broadcast to be processed.
		discoveryComplete = false;

		// Receivers and cleared state are set up before discovery starts, so no early broadcast is
		// missed or mixed with old results. If discovery is already running, no new scan starts
		// and that scan's results feed this search.
		startConnectionProcess();
	}

	public void unRegisterDeviceScanReceiver() throws IllegalArgumentException {

		// Throws IllegalArgumentException when the receiver is not registered; the flag is cleared
		// only after a successful unregister.
		context.getApplicationContext().unregisterReceiver(deviceScanReceiver);
		isConnectionInProgress = false;

	}
}
