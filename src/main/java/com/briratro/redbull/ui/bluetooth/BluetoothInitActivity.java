/*
 * Drives one pass from Bluetooth off to a connected box. onCreate checks support, restores any
 * saved failure state, then either asks to enable Bluetooth or starts a search. During a search
 * the screen's own receiver collects boxes named with the prefix, keyed by IMEI, until discovery
 * ends. The found boxes are then matched to vehicles, after an online look-up when possible, and
 * shown in a list. A tap hands the device and vehicle to the manager and the connector and starts
 * the connection service, whose result returns as a bus event. The flags searching,
 * waitingForVehicles and connectingVehicle decide whether late broadcasts, look-up events and
 * connection events are acted on or ignored.
 */
package com.briratro.redbull.ui.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.LogbookBluetoothManager;
import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivityStateHolder.BluetoothInitCurrentState;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Connects the device to a vehicle's box. It turns Bluetooth on, searches for boxes (named
 * GENX_&lt;imei&gt;), looks their vehicles up, lets the driver pick one and connects to it through
 * the Bluetooth connection service.
 *
 * The caller names itself with the extra "calling_activity_code": 404 the login screens (connect
 * to log in through the box), 101 the dashboard, 102 a drawer item that needs a vehicle, 505 the
 * post-login flow (nothing waits for a result; the app is entered from here). Results: RESULT_OK
 * once connected (708 instead for 102, so the caller opens the inspection screen), 707 when the
 * driver chooses to work away from the vehicle, RESULT_CANCELED on back.
 */
public class BluetoothInitActivity extends RedbullActivity {

    /**
     * This extra is read in onCreate. A missing extra gives 0, which matches no caller code, so
     * the screen behaves as it does for the dashboard: the away button is shown and a connection
     * returns RESULT_OK.
     */
    private static final String CALLING_ACTIVITY_CODE = "calling_activity_code";
    private static final int CALLER_LOGIN = 404;
    private static final int CALLER_VEHICLE_INSPECTION = 102;
    private static final int CALLER_POST_LOGIN = 505;

    private static final int RESULT_AWAY_FROM_VEHICLE = 707;
    private static final int RESULT_OPEN_VEHICLE_INSPECTION = 708;

    /**
     * This request code is matched in onActivityResult to the system's enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 100;
    private static final String STATE_HOLDER_KEY = "BluetoothInitActivity.STATE_HOLDER_KEY";
    private static final String BOX_NAME_PREFIX = "GENX_";

    private int callingActivityCode;
    private BluetoothInitActivityStateHolder stateHolder;
    private LogbookBluetoothManager bluetoothManager;

    private TextView statusTextView;
    private ProgressBar progressBar;
    private ListView vehicleListView;
    private Button retryButton;

    /** Boxes found by the current search, by IMEI, in the order found. */
    private final LinkedHashMap<Long, BluetoothDevice> foundDevices = new LinkedHashMap<Long, BluetoothDevice>();
    /** The vehicles shown in the list, position for position. */
    private final List<Vehicle> listedVehicles = new ArrayList<Vehicle>();

    /**
     * This flag guards unregisterReceiver, which throws for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * True from startSearch until discovery finishes or stopSearch runs. A finish broadcast
     * arriving while it is false does not run onSearchFinished.
     */
    private boolean searching = false;
    /**
     * True only while GetVehiclesTask runs, so only the first look-up result after a search
     * rebuilds the list, and look-up events at other times are ignored.
     */
    private boolean waitingForVehicles = false;
    /**
     * Non-null only while a connection is under way. It blocks a second selection and decides
     * whether onResume and the connection events act.
     */
    private Vehicle connectingVehicle = null;

    private final BroadcastReceiver deviceScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A box whose name was unknown when it was found is caught again when its name
            // arrives. Putting it under the same IMEI replaces the entry instead of adding a
            // duplicate.
            if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device != null ? device.getName() : null;
                if (name != null && name.toUpperCase(Locale.getDefault()).startsWith(BOX_NAME_PREFIX)) {
                    try {
                        // For example, "genx_123456789012345" upper-cases, loses the prefix and
                        // parses to 123456789012345. A suffix that is not a number throws, and
                        // that device is skipped.
                        long imei = Long.parseLong(name.toUpperCase(Locale.getDefault()).replace(BOX_NAME_PREFIX, ""));
                        foundDevices.put(imei, device);
                        logger.info("Bluetooth init found device " + imei);
                    } catch (NumberFormatException nfe) {
                        logger.error("NumberFormatException while parsing imei", nfe);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (searching) {
                    onSearchFinished();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_init_activity);
        actionBar.hide();
        // A recreation would lose the search and the connection under way, so the screen keeps
        // its orientation.
        UIUtils.lockScreenOrientation(this);

        callingActivityCode = getIntent().getIntExtra(CALLING_ACTIVITY_CODE, 0);
        bluetoothManager = LogbookBluetoothManager.getInstance(getApplicationContext());

        setupViews();

        // A recreation restores the state saved in onSaveInstanceState. Found boxes, the list and
        // the flags are not saved.
        if (savedInstanceState == null) {
            stateHolder = new BluetoothInitActivityStateHolder();
        } else {
            stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
        }

        // With no Bluetooth support there is nothing to retry, so the screen can be left only
        // through back or the away button, where it is shown.
        if (!bluetoothManager.isBluetoothSupported()) {
            showMessage(getString(R.string.bluetooth_initialization_bluetooth_not_available), false);
            retryButton.setVisibility(View.GONE);
            return;
        }

        // Only the two failure states are shown again as they were. Any other state begins a new
        // search, because the earlier results were not saved.
        switch (stateHolder.getBluetoothInitCurrentState()) {
            case ENABLE_BLUETOOTH_FAILED:
                showEnableBluetoothFailed();
                break;
            case SEARCHING_VEHICLES_FAILED:
                showNoVehiclesFound();
                break;
            default:
                if (bluetoothManager.isBluetoothEnabled()) {
                    startSearch();
                } else if (savedInstanceState == null) {
                    requestEnableBluetooth();
                } else {
                    // The request made before the recreation answers in onActivityResult.
                    showMessage(getString(R.string.bluetooth_initialization_enabling), true);
                }
                break;
        }
    }

    private void setupViews() {
        TextView titleTextView = (TextView) findViewById(R.id.bluetoothInitTitleTextView);
        titleTextView.setTypeface(RedbullApplication.getRobotoLight());
        statusTextView = (TextView) findViewById(R.id.bluetoothInitStatusTextView);
        statusTextView.setTypeface(RedbullApplication.getRobotoLight());
        progressBar = (ProgressBar) findViewById(R.id.bluetoothInitProgressBar);

        vehicleListView = (ListView) findViewById(R.id.bluetoothInitVehicleListView);
        // The position indexes listedVehicles, which showVehicleList fills in the same order as
        // the adapter's names.
        vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connectToVehicle(listedVehicles.get(position));
            }
        });

        retryButton = (Button) findViewById(R.id.bluetoothInitRetryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry serves both failure cases: it asks again to enable Bluetooth while it is
                // still off, and otherwise searches anew.
                if (bluetoothManager.isBluetoothEnabled()) {
                    startSearch();
                } else {
                    requestEnableBluetooth();
                }
            }
        });

        Button awayButton = (Button) findViewById(R.id.bluetoothInitAwayButton);
        // Logging in through the box needs the box; there is no working away from it there.
        if (callingActivityCode == CALLER_LOGIN) {
            awayButton.setVisibility(View.GONE);
        } else {
            awayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workAwayFromVehicle();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection may have completed while the screen was paused and off the bus.
        if (connectingVehicle != null && BoxConnector.getInstance().isBoxConnected()) {
            onConnected();
        }
    }

    @Override
    protected void onDestroy() {
        // This cancels a running discovery and unregisters the receiver, so neither outlives the
        // activity.
        stopSearch();
        super.onDestroy();
    }

    /**
     * After login there is no screen behind this one, so going back enters the app away from the
     * vehicle; otherwise back cancels.
     */
    @Override
    public void onBackPressed() {
        if (callingActivityCode == CALLER_POST_LOGIN) {
            workAwayFromVehicle();
        } else {
            // The search is stopped before leaving so that discovery does not go on after the
            // screen is cancelled.
            stopSearch();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // RESULT_OK is the prompt's answer when the driver turned Bluetooth on; any other
            // answer counts as a refusal.
            if (resultCode == RESULT_OK) {
                logger.info("Bluetooth init: Bluetooth enabled");
                startSearch();
            } else {
                logger.info("Bluetooth init: driver did not enable Bluetooth");
                // The state is stored so that a recreation shows this failure again instead of
                // asking once more.
                stateHolder.setBluetoothInitCurrentState(BluetoothInitCurrentState.ENABLE_BLUETOOTH_FAILED);
                showEnableBluetoothFailed();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Results of the vehicle look-up (12 found, 13 failed) and of the connection service (10
     * connected, 11 failed). The service posts from its own thread.
     */
    public void onEventMainThread(EventBusCodes event) {
        switch (event.getTaskIdentifier()) {
            case EventBusCodes.ASYNC_VEHICLE_DOWNLOAD_SUCCESS:
            case EventBusCodes.ASYNC_VEHICLE_DOWNLOAD_FAIL:
                if (waitingForVehicles) {
                    waitingForVehicles = false;
                    // On failure the vehicles stored earlier still name the boxes they know.
                    showVehicleList();
                }
                break;
            case EventBusCodes.BLUETOOTH_CONNECTION_COMPLETE:
                // Events with no connection under way are ignored, such as one arriving after
                // onResume has already finished the screen.
                if (connectingVehicle != null) {
                    onConnected();
                }
                break;
            case EventBusCodes.BLUETOOTH_CONNECTION_FAILED:
                if (connectingVehicle != null) {
                    onConnectionFailed();
                }
                break;
        }
    }

    private void requestEnableBluetooth() {
        showMessage(getString(R.string.bluetooth_initialization_enabling), true);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    /**
     * Starts a discovery through LogbookBluetoothManager and collects the boxes with this screen's
     * own receiver, so that the manager does not connect to a box by itself.
     */
    private void startSearch() {
        // Any saved failure state is cleared, so a recreation during this search starts a fresh
        // search rather than a failure message.
        stateHolder.setBluetoothInitCurrentState(BluetoothInitCurrentState.NORMAL);
        // Results of the earlier search are dropped, and the list is emptied at once so a tap
        // cannot pick a stale vehicle.
        foundDevices.clear();
        listedVehicles.clear();
        vehicleListView.setAdapter(null);
        showMessage(getString(R.string.bluetooth_initialization_searching), true);
        // Retry stays disabled until onSearchFinished, a failure or a connection result enables it
        // again.
        retryButton.setEnabled(false);

        // A retry while the receiver is still registered reuses it rather than registering it
        // twice.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(deviceScanReceiver, filter);
            receiverRegistered = true;
        }
        searching = true;
        logger.info("Bluetooth init: searching for vehicles");
        bluetoothManager.startConnectionProcess();
    }

    private void stopSearch() {
        if (searching) {
            searching = false;
            bluetoothManager.cancelDiscovery();
        }
        if (receiverRegistered) {
            unregisterReceiver(deviceScanReceiver);
            receiverRegistered = false;
        }
    }

    private void onSearchFinished() {
        searching = false;
        // The discovery started through startConnectionProcess is over.
        LogbookBluetoothManager.isConnectionInProgress = false;
        retryButton.setText(R.string.bluetooth_initialization_search_again);
        retryButton.setEnabled(true);
        logger.info("Bluetooth init: search finished, " + foundDevices.size() + " vehicles found");

        // No boxes saves the failure state. Online, the found IMEIs are looked up first and the
        // list follows the bus event. Offline, the list is built from stored vehicles at once.
        if (foundDevices.isEmpty()) {
            stateHolder.setBluetoothInitCurrentState(BluetoothInitCurrentState.SEARCHING_VEHICLES_FAILED);
            showNoVehiclesFound();
        } else if (NetworkUtils.isDeviceOnline()) {
            waitingForVehicles = true;
            showMessage(getString(R.string.bluetooth_initialization_loading_vehicles), true);
            // A copy of the IMEIs is passed, so later changes to foundDevices do not reach the
            // task.
            new GetVehiclesTask(new ArrayList<Long>(foundDevices.keySet())).execute();
        } else {
            showVehicleList();
        }
    }

    /**
     * One row per box found: the stored vehicle with that IMEI, or a vehicle known only by its
     * IMEI and box type 17.
     */
    private void showVehicleList() {
        // Every found box is compared with every stored vehicle, so n boxes and m vehicles take up
        // to n×m comparisons.
        ArrayList<Vehicle> storedVehicles = VehicleDbService.getInstance().getVehicles();
        List<String> names = new ArrayList<String>();
        listedVehicles.clear();

        for (Long imei : foundDevices.keySet()) {
            Vehicle vehicle = null;
            for (Vehicle storedVehicle : storedVehicles) {
                if (imei.equals(storedVehicle.getImei())) {
                    vehicle = storedVehicle;
                    break;
                }
            }
            // A box with no stored vehicle still gets a row, with an empty label and the box type
            // constant.
            if (vehicle == null) {
                vehicle = new Vehicle();
                vehicle.setImei(imei);
                vehicle.setLabel("");
                vehicle.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            }
            listedVehicles.add(vehicle);
            names.add(getVehicleDisplayName(vehicle));
        }

        vehicleListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        // The list may have been disabled by an earlier connection attempt, so it is enabled again
        // here.
        vehicleListView.setEnabled(true);
        showMessage(getString(R.string.bluetooth_initialization_select_vehicle), false);
    }

    private void connectToVehicle(Vehicle vehicle) {
        // A vehicle whose IMEI is not among the found boxes gets null here, and then the tap does
        // nothing. A tap while a connection is under way does nothing either.
        BluetoothDevice device = foundDevices.get(vehicle.getImei());
        if (device == null || connectingVehicle != null) {
            return;
        }
        logger.infoUI("Bluetooth init: driver has selected vehicle " + vehicle.getImei());
        connectingVehicle = vehicle;
        vehicleListView.setEnabled(false);
        retryButton.setEnabled(false);
        showMessage(getString(R.string.bluetooth_initialization_connecting, getVehicleDisplayName(vehicle)), true);

        // Discovery and the receiver are stopped before connecting, so no boxes are added while
        // the connection runs.
        stopSearch();
        VehicleManager.getInstance().setPairedVehicle(vehicle.getImei());
        // BoxConnector takes the vehicle from the manager once the box is connected.
        bluetoothManager.setSelectedBluetoothDevice(device);
        bluetoothManager.setConnectedVehicle(vehicle);
        BoxConnector.getInstance().setBoxDevice(device);
        // The service is started last, once the device and vehicle are in place, and its result
        // comes back as event 10 or 11.
        ServiceManager.startBluetoothConnectionService(getApplicationContext());
    }

    private void onConnected() {
        Vehicle vehicle = connectingVehicle;
        // The field is cleared first so that a later event or onResume does not handle the same
        // connection twice.
        connectingVehicle = null;
        logger.info("Bluetooth init: connected to vehicle " + vehicle.getImei());
        // queueAssignment returns without doing anything when no driver is logged in yet.
        queueAssignment(vehicle);
        // As the dashboard does on a connection, the vehicle's data is read; a logged-in driver
        // also gets the vehicle's inspections (a login through the box asks for them itself).
        ServiceManager.startEcmDataService(getApplicationContext());
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            InspectionQueueManager.setDownloadRequired(true);
            ServiceManager.startInspectionSyncQueueManager(getApplicationContext());
        }

        // After login the app is entered directly, a drawer caller gets 708, and every other
        // caller gets RESULT_OK.
        if (callingActivityCode == CALLER_POST_LOGIN) {
            startActivity(new Intent(this, NavigationDrawerActivity.class));
        } else if (callingActivityCode == CALLER_VEHICLE_INSPECTION) {
            setResult(RESULT_OPEN_VEHICLE_INSPECTION);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void onConnectionFailed() {
        Vehicle vehicle = connectingVehicle;
        // The field is cleared so the driver can pick the same vehicle or another one again.
        connectingVehicle = null;
        logger.info("Bluetooth init: connection to vehicle " + vehicle.getImei() + " failed");
        vehicleListView.setEnabled(true);
        retryButton.setEnabled(true);
        showMessage(getString(R.string.bluetooth_initialization_connection_failed, getVehicleDisplayName(vehicle)), false);
    }

    private void workAwayFromVehicle() {
        logger.infoUI("Bluetooth init: driver has chosen to work away from the vehicle");
        stopSearch();
        // After login the app is entered directly, and every other caller gets result 707.
        if (callingActivityCode == CALLER_POST_LOGIN) {
            startActivity(new Intent(this, NavigationDrawerActivity.class));
        } else {
            setResult(RESULT_AWAY_FROM_VEHICLE);
        }
        finish();
    }

    /**
     * Records the driver's assignment to the vehicle for upload. Before a login there is no driver
     * yet; the login flow then queues the assignment itself.
     */
    private void queueAssignment(Vehicle vehicle) {
        Driver driver = ActiveDrivers.getInstance().getDriverInfo();
        if (driver == null) {
            return;
        }
        Assignment assignment = new Assignment();
        // A vehicle unknown to the server (no id, or id 0) is named by its box IMEI alone.
        if (vehicle.getVehicleId() != null && vehicle.getVehicleId() != 0) {
            assignment.setVehicleId(vehicle.getVehicleId());
        } else {
            assignment.setVehicleId(null);
        }
        assignment.setBoxImei(vehicle.getImei());
        // The box type is always the constant, whatever box type a stored vehicle records.
        assignment.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
        assignment.setAccountId(driver.getAccountId());
        assignment.setDriverId(driver.getDriverId());
        assignment.setAssignmentDateUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
        AssignmentQueueManager.addAssignmentForUpload(assignment, getApplicationContext());
    }

    private void showEnableBluetoothFailed() {
        showMessage(getString(R.string.bluetooth_initialization_enable_failed), false);
        // The retry button now offers to turn Bluetooth on, and its listener asks to enable it
        // while Bluetooth is still off.
        retryButton.setText(R.string.bluetooth_initialization_turn_on);
        retryButton.setEnabled(true);
    }

    private void showNoVehiclesFound() {
        showMessage(getString(R.string.bluetooth_initialization_no_vehicles), false);
        retryButton.setText(R.string.bluetooth_initialization_search_again);
        retryButton.setEnabled(true);
    }

    private void showMessage(String message, boolean inProgress) {
        statusTextView.setText(message);
        // INVISIBLE rather than GONE keeps the bar's space, so the message does not shift when
        // progress stops.
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
    }

    private String getVehicleDisplayName(Vehicle vehicle) {
        String name = vehicle.getVehicleName();
        // A non-empty vehicle name is used as is. Otherwise the unnamed-vehicle text is formatted
        // with the IMEI as a string.
        return name.length() > 0 ? name : getString(R.string.bluetooth_initialization_unnamed_vehicle,
                String.valueOf(vehicle.getImei()));
    }
}
