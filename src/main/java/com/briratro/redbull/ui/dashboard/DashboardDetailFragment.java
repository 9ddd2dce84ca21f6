package com.briratro.redbull.ui.dashboard;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.LogbookBluetoothManager;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.eventbus.AlertDialogFragmentButtonTappedEvent;
import com.briratro.redbull.eventbus.DialogFragmentItemClickedEvent;
import com.briratro.redbull.eventbus.EditTextDialogFragmentButtonTappedEvent;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.eventbus.RemarkChangedEvent;
import com.briratro.redbull.eventbus.SettingsChangedEvent;
import com.briratro.redbull.eventbus.SettingsTextDialogEvent;
import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.flurry.FlurryUtils;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.PromptsListItem;
import com.briratro.redbull.model.SettingsItem;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.services.RestartBluetoothService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.IStatusMachine;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.ui.AlertDialogFragment.DialogType;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.ui.TimePickerFragment;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.ui.statuslog.RemarkDialogFragment;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.ProgressWheel;
import com.briratro.redbull.utilities.SoundUtils;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.EditTextDialogFragment;
import com.briratro.redbull.utilities.ui.EditTextDialogFragment.EditTextDialogFragmentParams;
import com.briratro.redbull.utilities.ui.SettingsPromptsDialogFragment;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Every dialog is opened through the inherited dialogHelper, and its answer is matched back by
 * dialog id in onEvent(AlertDialogFragmentButtonTappedEvent); menu refreshes go through the
 * inherited invalidateOptionsMenu, which leads to onPrepareOptionsMenu.
 */
public class DashboardDetailFragment extends RedbullFragment {

    public static final String DASHBOARD_DRIVER_DETAIL_FRAGMENT_TAG = "DashboardDetailFragment.DASHBOARD_DRIVER_DETAIL_FRAGMENT_TAG";
    public static final String DASHBOARD_CODRIVER_DETAIL_FRAGMENT_TAG = "DashboardDetailFragment.DASHBOARD_CODRIVER_DETAIL_FRAGMENT_TAG";
    /**
     * Dialog ids travel with each dialog and come back on its button event; those listed as case
     * labels in the button switch must differ from each other and from the RedbullActivity and
     * ClassConstants ids in the same switch, or the switch will not compile.
     */
    public static final int CELLULAR_DATA_CONNECTION_DIALOG_ID = 3016;
    public static final int SHIPPING_TRAILER_PROMPT_DIALOG_ID = 3015;
    public static final int STATUS_CHANGE_PROMPT_DIALOG_ID = 3018;
    public static final int VIDEO_TUTORIAL_PROMPT_DIALOG_ID = 3017;
    public static final int TURBO_REASON_DIALOG_ID = 3013;
    public static final int LOCATION_DATA_NOT_AVAILABLE_DIALOG_ID =3011;
    public static final int DISCONNECT_FROM_VEHICLE_DIALOG_ID =3014;
    public static final int MINIMUM_BREAK_PROMPT_DIALOG_ID = 3019;
    public static final int DEFER_OFF_DUTY_DIALOG_ID = 3020;
    public static final int CHANGE_CYCLE_DIALOG_ID = 3021;
    public static final int SEARCH_VEHICLES_DIALOG_ID = 2011;
    /**
     * The error, turbo-enabled and vehicle-in-motion dialogs have no case in the button switch, so
     * tapping their buttons only closes them.
     */
    private static final int ERROR_DIALOG_ID = 1;
    public static final int WEEKLY_RESET_DIALOG_ID = 3012;
    private static final int TURBO_ENABLED_DIALOG_ID = 401;
    private static final int VEHICLE_IN_MOTION = 301;
    private static final int SIMULATOR_SEARCH_INFO = 201;

    /**
     * The time picker is added under this tag so that onCreate can find a picker restored by the
     * fragment manager and attach the listeners again, since those listeners are fields of this
     * instance and are not restored with it.
     */
    private final String TIME_PICKER_FRAGMENT_TAG = "TimePickerFragmentTag";

    private View rootView;
    private ProgressWheel smallDial;
    private TextView smallDialTitleTextView;
    private TextView smallDialTextView;
    private TextView statusChangeSpinnerTextView;
    private View smallDialView;
    private TextView dashboardBluetoothConnectionTextView;
    private ImageButton searchVehiclesButton;
    private ImageView gpsStatusImageView;
    private ImageView bluetoothStatusImageView;
    private ImageView ecmStatusImageView;
    private LogbookBluetoothManager bluetoothManager;
    private IStatusMachine statusMachine;
    private DriverManager driverManager;
    private FMLogger logger;
    /**
     * Starts empty and is filled at the end of onCreate; it only appears in log lines.
     */
    private String driverName = "";
    /**
     * Holds everything the multi-step status change needs between dialogs (selected code, remark,
     * reset flag and status) plus the dial values and the used/remaining mode; it is parcelled in
     * onSaveInstanceState.
     */
    private DashboardDetailFragmentStateHolder stateHolder;
    private View drivingDialView;
    private View onDutyDialView;
    private View weeklyDialView;
    private View tenHourDialView;
    /**
     * Writes dial values, colours and texts into stateHolder from each RegulationTimingsEvent;
     * updateDials then reads them back out of stateHolder.
     */
    private RegulationTimingController regulationTimingController;

    /**
     * One worker thread runs both the repeating vehicle search and the delayed cancel task, so a
     * cancel waits behind a search that is already running.
     */
    private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Non-null once the repeating search has been scheduled; onResume checks it so a second
     * repeating task is not added while one handle exists.
     */
    private ScheduledFuture<?> vehicleConnectionHandle = null;
    private View driverNetworkLayout;
    private TextView networkConnectionTextView;
    private final String STATE_HOLDER_KEY = "DashboardDetailFragment.STATE_HOLDER_KEY";
    /**
     * Combined with the co-driver flag, e.g. the key ending in "true" for the co-driver dashboard
     * and "false" for the driver one, so each dashboard keeps its own used/remaining choice.
     */
    private final String USED_OR_REMAINING_KEY = "DashboardDetailFragment.USED_OR_REMAINING_KEY";

    /**
     * Create a new instance of DashboardDetailFragment, providing "coDriverDashboard"
     * as an argument.
     */
    public static DashboardDetailFragment newInstance(boolean coDriverDashboard) {
        // The flag goes into the arguments bundle so it survives recreation; setupArguments copies
        // it into stateHolder during onCreate.
        DashboardDetailFragment fragment = new DashboardDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("coDriverDashboard", coDriverDashboard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = FMLogger.getInstance();
        driverManager = DriverManager.getInstance();
        // Runs before the Bluetooth and state setup; it needs driverManager, assigned just above,
        // and shows the time warning at most once because checkForTimeDiscrepancy clears the
        // prompt flag.
        checkForTimeDiscrepancy();
        bluetoothManager = LogbookBluetoothManager.getInstance(getActivity());
        statusMachine = StatusMachine.getInstance();
        RegulationAlertNotificationManager.setReadyToFireNotifications(true);

        // A fresh holder starts with the normal dial colour; a recreated fragment takes the holder
        // it parcelled, keeping any status change that was midway through its dialogs.
        if (savedInstanceState == null) {
            stateHolder = new DashboardDetailFragmentStateHolder(getResources().getColor(R.color.dialNormal));
        } else {
            stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
            TimePickerFragment timePickerFragment = ((TimePickerFragment) getFragmentManager().findFragmentByTag(TIME_PICKER_FRAGMENT_TAG));
            if (timePickerFragment != null) {
                // Reattaching both listeners lets a picker that outlived the old instance still
                // continue the status change through checkIfLocationAvailable.
                timePickerFragment.setListener(timePickerFragmentListener);
                timePickerFragment.setCancelListener(timePickerFragmentCancelListener);
            }
        }
        // Must come after stateHolder is set, because the controller is built around that same
        // holder object.
        initRegulationTimingController();
        setHasOptionsMenu(true);
        // setupArguments must run before loadUsedOrRemainingOption, whose preference key includes
        // the co-driver flag; in the other order the co-driver dashboard would read the driver's
        // key.
        setupArguments();
        loadUsedOrRemainingOption();
        if (this.getActivity() != null) {
            // Registered here and unregistered in onDestroy, both only when an activity is
            // attached; every connectivity broadcast just refreshes the network label.
            getActivity().registerReceiver(connectionStatusBroadcastReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The Bluetooth prompt is shown once per driver-manager flag: unsupported hardware gets an
        // error dialog, a disabled adapter gets the system enable request, and the flag is cleared
        // either way.
        if (driverManager.isDashboardBluetoothPromptShown()) {
            if (!bluetoothManager.isBluetoothSupported()) {
                dialogHelper.showAlertDialog(ERROR_DIALOG_ID, R.string.bluetooth_initialization_bluetooth_not_available);
            } else if (!bluetoothManager.isBluetoothEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 100 is matched in onActivityResult, where a successful enable
                // starts a device search.
                startActivityForResult(enableBTIntent, 100);
            }
            driverManager.setShowDashboardBluetoothPrompt(false);
        }

        // Read after setupArguments so the name belongs to the right role.
        driverName = ActiveDrivers.getInstance().getDriverName(stateHolder.isCoDriverDashboard());
    }

    /**
     * Dial colours are resolved from resources once here and handed to the controller, which keeps
     * writing its results into the shared stateHolder.
     */
    private void initRegulationTimingController() {
        regulationTimingController = new RegulationTimingController(stateHolder, getResources().getColor(R.color.dialViolation),
                getResources().getColor(R.color.dialWarning), getResources().getColor(R.color.dialCompleted), getResources().getColor(R.color.dialCompleted));
        regulationTimingController.setSleeperBerthSplitCompleteColor(getResources().getColor(R.color.sleeperSplitComplete));
    }

    private void setupArguments() {
        Bundle args = getArguments();
        // Without this argument the holder keeps its default role; newInstance always supplies it.
        if (args != null && args.containsKey("coDriverDashboard")) {
            stateHolder.setCoDriverDashboard(args.getBoolean("coDriverDashboard"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the whole holder so an unfinished dialog chain and the current dial mode survive
        // rotation.
        outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before setupStatusChangeSpinnerTextView, which looks the
        // status view up through it.
        rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);
        setupStatusChangeSpinnerTextView();

        bluetoothStatusImageView = (ImageView) rootView.findViewById(R.id.bluetoothStatusImageView);
        ecmStatusImageView = (ImageView) rootView.findViewById(R.id.ecmStatusImageView);
        gpsStatusImageView = (ImageView) rootView.findViewById(R.id.gpsStatusImageView);

        driverNetworkLayout = rootView.findViewById(R.id.driverNetworkLayout);

        networkConnectionTextView = (TextView) rootView.findViewById(R.id.networkConnectionTextView);
        networkConnectionTextView.setTypeface(RedbullApplication.getRobotoLight());

        setupSearchButton(rootView);
        setupDriverNameTextView(rootView);

        dashboardBluetoothConnectionTextView = (TextView) rootView.findViewById(R.id.driverConnectionStatusTextView);
        dashboardBluetoothConnectionTextView.setTypeface(RedbullApplication.getRobotoLight());

        drivingDialView = rootView.findViewById(R.id.dashboardDriveDialView);
        onDutyDialView = rootView.findViewById(R.id.dashboardOnDutyDialView);
        weeklyDialView = rootView.findViewById(R.id.dashboardWeeklyDialView);
        tenHourDialView = rootView.findViewById(R.id.dashboard10HourDialView);
        smallDialView = rootView.findViewById(R.id.dashboardSmallDialLayout);

        // The ten-hour dial starts with an empty title; updateBreakDialTitle sets it when the
        // first regulation event for this role arrives.
        setupDialTitle(drivingDialView, getString(R.string.dashboard_fragment_driving_dial));
        setupDialTitle(onDutyDialView, getString(R.string.dashboard_fragment_on_duty_dial));
        setupDialTitle(tenHourDialView, "");
        setupDialTitle(weeklyDialView, getString(R.string.dashboard_fragment_cycle_dial));

        // The small dial is shared by the thirty-minute break and the mandatory break displays;
        // updateSmallDial chooses which one fills it.
        smallDial = (ProgressWheel) rootView.findViewById(R.id.dashboardSmallDial);
        smallDialTextView = (TextView) rootView.findViewById(R.id.dashboardSmallDialTextView);
        smallDialTextView.setTypeface(RedbullApplication.getRobotoLight());
        smallDialTitleTextView = (TextView) rootView.findViewById(R.id.dashboardSmallDialTitleTextView);
        smallDialTitleTextView.setTypeface(RedbullApplication.getRobotoLight());

        return rootView;
    }

    private void setupStatusChangeSpinnerTextView() {
        statusChangeSpinnerTextView = (TextView) rootView.findViewById(R.id.statusTextView);
        statusChangeSpinnerTextView.setTypeface(RedbullApplication.getRobotoLight());
        // Shows the status for this dashboard's driver id; clicks open the status chooser through
        // statusOnClickListener.
        statusChangeSpinnerTextView.setText(driverManager.getCurrentStatusString(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())));
        statusChangeSpinnerTextView.setOnClickListener(statusOnClickListener);
    }

    private void setupSearchButton(View rootView) {
        searchVehiclesButton = (ImageButton) rootView.findViewById(R.id.searchVehiclesButton);
        // The co-driver dashboard hides the search button but keeps its space in the layout; only
        // the driver dashboard can start a vehicle search from here.
        if (stateHolder.isCoDriverDashboard()) {
            searchVehiclesButton.setVisibility(View.INVISIBLE);
        } else {
            searchVehiclesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DashboardDetailFragment.this.getActivity() != null) {
                        // In simulator mode only an info dialog is shown; a driving status blocks
                        // the search with the in-motion dialog; otherwise the driver must confirm
                        // the search in a yes/no dialog.
                        if (ActiveDrivers.getInstance().isInSimulatorMode()) {
                            dialogHelper.showAlertDialog(SIMULATOR_SEARCH_INFO, R.string.dashboard_fragment_demo_mode_warning, DialogType.ONE_OK_BUTTON);
						} else if (driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) == ClassConstants.STATUS_CODE_DRIVING) {
							logger.infoUI("'Showing Dialog: " + R.string.dashboard_fragment_vehicle_in_motion);
							dialogHelper.showAlertDialog(VEHICLE_IN_MOTION, R.string.dashboard_fragment_vehicle_in_motion, DialogType.ONE_OK_BUTTON);
						} else {
							dialogHelper.showAlertDialog(SEARCH_VEHICLES_DIALOG_ID, R.string.dashboard_search_confirm_dialog_message, R.string.dashboard_search_confirm_dialog_title, DialogType.YES_NO_BUTTONS);
                        }
					}
                }
            });
        }
    }


    private void setupDriverNameTextView(View rootView) {
        TextView driverNameTextView = (TextView) rootView.findViewById(R.id.driverNameTextView);
        driverNameTextView.setTypeface(RedbullApplication.getRobotoLight());
        driverNameTextView.setText(ActiveDrivers.getInstance().getDriverName(stateHolder.isCoDriverDashboard()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on only while the dashboard is resumed; onPause turns this off again.
        rootView.setKeepScreenOn(true);
        UIUtils.unlockScreenOrientation(getActivity());
        // Resumes repeat, so registration is done only when this instance is not already a
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Each resume repaints all lights and labels from current manager state rather than
        // waiting for the next event.
        updateBluetoothStatusImageView();
        updateECMStatusImageView();
        updateNetworkConnectionTextView();
        updateGPSStatusImageView();
        updateStatusView();
        // Requests a fresh regulation evaluation so the dials can be redrawn through
        // onEventMainThread(RegulationTimingsEvent).
        ActiveDrivers.getInstance().evaluateDriverRegulations();
        // The repeating search is scheduled only when a vehicle id is paired, no vehicle object is
        // connected yet and no handle exists; it first runs at once, then every two minutes.
        if ((VehicleManager.getInstance().getPairedVehicle() != 0) && (VehicleManager.getInstance().getVehicle() == null) && (vehicleConnectionHandle == null)) {
            logger.info("Scheduling task to search for vehicle " + VehicleManager.getInstance().getPairedVehicle());
            vehicleConnectionHandle = scheduleTaskExecutor.scheduleAtFixedRate(tryVehicleConnectionRunnable, 0, 2, TimeUnit.MINUTES);
        }

        invalidateOptionsMenu();
    }

    /**
     * Demo mode always shows the demo label; otherwise the label shows the vehicle name only while
     * the ECM link is up, and the disconnected text in every other case.
     */
    private void updateVehicleNameText() {
        if (dashboardBluetoothConnectionTextView != null) {
            if (!ActiveDrivers.getInstance().isInSimulatorMode()) {
                dashboardBluetoothConnectionTextView.setText(!isECMConnected() ? getString(R.string.dashboard_fragment_bluetooth_status_disconnected)
                        : getString(R.string.dashboard_fragment_bluetooth_status_connected, VehicleManager.getInstance().getVehicleName()));
            } else {
                dashboardBluetoothConnectionTextView.setText(getString(R.string.dashboard_fragment_demo_mode));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        rootView.setKeepScreenOn(false);

        try {
            // An IllegalArgumentException from unregistering is ignored, so pausing goes on when
            // the scan receiver was not registered.
            bluetoothManager.unRegisterDeviceScanReceiver();
        } catch (IllegalArgumentException e) {
            // Nothing to do
        }
    }

    public void onStop() {
        // A running Bluetooth discovery is stopped whenever the dashboard stops.
        if (bluetoothManager.isDiscovering()) {
            bluetoothManager.cancelDiscovery();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the search scheduler and interrupts any running task; the connectivity receiver is
        // then unregistered only if an activity is still attached.
        scheduleTaskExecutor.shutdownNow();
        if (this.getActivity() != null) {
            getActivity().unregisterReceiver(connectionStatusBroadcastReceiver);
        }
    }

    /**
     * Sets the title text and font; only on tablets below Honeycomb MR1 does it force a size, 22
     * in portrait and 20 in landscape.
     */
    private void setupDialTitle(View parentDialView, String title) {
        TextView dialTitleTextView = (TextView) parentDialView.findViewById(R.id.dialTitleTextView);
        dialTitleTextView.setText(title);
        dialTitleTextView.setTypeface(RedbullApplication.getRobotoLight());
        if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && UIUtils.isTablet(getActivity()))) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialTitleTextView.setTextSize(22);
            } else {
                dialTitleTextView.setTextSize(20);
            }
        }
    }

    /**
     * Sizes a main dial to half of the shorter screen side minus the dial margin, then scales its
     * text to fit that size.
     */
    private void updateProgressWheelLayoutParameters(ProgressWheel progressWheel) {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            int width = display.getWidth();
            int height = display.getHeight();

            Resources resources = getResources();
            // For example, an 800 by 1280 display with a 40-pixel margin gives 800 / 2 - 40 = 360
            // pixels for both width and height.
            int progressWheelSize = (width > height ? height / 2 : width / 2) - (int) resources.getDimension(R.dimen.dial_margins);

            int rimWidth = (int) resources.getDimension(R.dimen.dial_rim_width);
            progressWheel.setRimWidth(rimWidth);
            int barWidth = (int) resources.getDimension(R.dimen.dial_bar_width);
            progressWheel.setBarWidth(barWidth);

            progressWheel.fitTextToSize(progressWheelSize, resources.getBoolean(R.bool.isTablet));
            // The title size is computed from the word shown for remaining time and then applied,
            // so every dial title uses one size that fits that word.
            float smallerTitleTextSize = progressWheel.calculateTitleTextSizeToFit(getString(R.string.word_remaining), resources.getBoolean(R.bool.isTablet));
            progressWheel.setTitleTextSize(smallerTitleTextSize);

            // The wheel is square, centred and placed under its title, with a 2 dp top margin
            // converted to pixels for the current density.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(progressWheelSize, progressWheelSize);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.dialTitleTextView);

            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
            params.setMargins(0, marginTop, 0, 0);

            progressWheel.setLayoutParams(params);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInfater) {
        super.onCreateOptionsMenu(menu, menuInfater);
        // The co-driver gets its own menu without the vehicle connection item; the used/remaining
        // item is set up for both.
        if (stateHolder.isCoDriverDashboard()) {
            menuInfater.inflate(R.menu.menu_dashboard_codriver, menu);
        } else {
            menuInfater.inflate(R.menu.menu_dashboard, menu);
            createVehicleConnectionMenuItem(menu);
        }
        createUsedRemainingMenuItem(menu);
    }

    /**
     * The title names the mode the item switches to: while used time is shown, the item reads
     * remaining, and the other way round.
     */
    private void createUsedRemainingMenuItem(Menu menu) {
        MenuItem usedRemainingMenuItem = menu.findItem(R.id.usedRemainingMenuItem);

        if (stateHolder.showUsed()) {
            usedRemainingMenuItem.setTitle(R.string.menu_remaining);
        } else {
            usedRemainingMenuItem.setTitle(R.string.menu_used);
        }
    }

    /**
     * The item is absent from the co-driver menu, so the null check lets this run for both
     * dashboards; its title depends on whether the ECM link is up.
     */
    private void createVehicleConnectionMenuItem(Menu menu) {
        MenuItem vehicleConnectionMenuItem = menu.findItem(R.id.vehicleConnectionMenuItem);
        if (vehicleConnectionMenuItem != null) {
            if (isECMConnected()) {
                vehicleConnectionMenuItem.setTitle(R.string.menu_disconnect_from_vehicle);
            } else {
                vehicleConnectionMenuItem.setTitle(R.string.menu_connect_to_vehicle);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        /*
         * driving extension and off-duty menu items
         */
        // Vehicle connection/disconnection
        createVehicleConnectionMenuItem(menu);
        // Turbo Code menu
        MenuItem turboMenuItem = menu.findItem(R.id.turboMenuItem);

        // A driving extension can be requested only while turbo is not already enabled for this
        // dashboard's driver.
        boolean isDrivingExtensionAllowed = ActiveDrivers.getInstance().isTurboEnabled(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) ? false : true;

        DriverUser driver;
        if (stateHolder.isCoDriverDashboard()) {
            driver = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driver = ActiveDrivers.getInstance().getDriver();
        }
        // Deferral availability comes from this dashboard's driver regulation; with no such driver
        // it is treated as unavailable.
        boolean isDeferralAllowed;
        if (driver != null) {
            isDeferralAllowed = driver.getDriverRegulation().isDeferralAvailable();
        } else {
            isDeferralAllowed = false;
        }

        // show driving extension menu
        if (turboMenuItem != null && ActiveDrivers.getInstance().getDriver() != null) {
            // Visibility comes from ActiveDrivers.getDriverRegulation() rather than from the
            // per-dashboard driver chosen above.
            turboMenuItem.setVisible(ActiveDrivers.getInstance().getDriverRegulation().hasDrivingExtensionAvailability());

            // When deferral is still available, the extension is enabled exactly when turbo is
            // off; otherwise it is enabled only if a day-one deferral happened yesterday or a
            // day-two deferral is today, and again only while turbo is off.
            if (isDeferralAllowed) {
                turboMenuItem.setEnabled(isDrivingExtensionAllowed);
            } else {
                if (driver.getDriverRegulation().day1DeferralYesterday() || driver.getDriverRegulation().day2DeferralToday()) {
                    turboMenuItem.setEnabled(isDrivingExtensionAllowed);
                } else {
                    turboMenuItem.setEnabled(false);
                }
            }
        }

        // show deferral menu
        MenuItem deferralMenuItem = menu.findItem(R.id.deferMenuItem);
        if (deferralMenuItem != null) {
            // Deferral shows only when the driver's regulation offers it, and is enabled only
            // while turbo is off and deferral is available, so turning turbo on disables it.
            deferralMenuItem.setVisible(driver != null ? driver.getDriverRegulation().hasOffDutyDeferralOption() : false);
            if (isDrivingExtensionAllowed) {
                deferralMenuItem.setEnabled(isDeferralAllowed);
            } else {
                deferralMenuItem.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the used/remaining toggle forces a true result; the other cases pass back what the
        // superclass returned.
        boolean returnVal = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.trailerMenuItem:
                logger.infoUI("Trailer menu item selected");
                // Opens a text dialog preloaded with the current trailer number from
                // StatusMachine; its value is applied in onEvent(SettingsTextDialogEvent).
                String trailerNumber = StatusMachine.resolveTrailerNumber();
                UIUtils.showEditTextDialogFragment(getFragmentManager(), getString(R.string.dashboard_trailer_title), trailerNumber, getString(R.string.dashboard_trailer_placeholder));

                break;
            case R.id.usedRemainingMenuItem:
                logger.infoUI(driverName + " has toggled used/remaining time");
                // Flips the mode, stores it, retitles the menu, and re-evaluates regulations so
                // the dials redraw in the new mode.
                stateHolder.toggleShowUsed();
                persistUsedOrRemainingOption();
                invalidateOptionsMenu();
                ActiveDrivers.getInstance().evaluateDriverRegulations();
                returnVal = true;
                break;
            case R.id.addRemark:
                showAddRemarkFragment();
                break;
            case R.id.turboMenuItem:
                logger.infoUI(driverName + "selected driving extension menu item");
                // When turbo is already on, only an info dialog is shown; otherwise a reason must
                // be entered, handled in processTurboDialogFragmentPressedEvent.
                if (ActiveDrivers.getInstance().isTurboEnabled(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()))) {
                    dialogHelper.showAlertDialog(TURBO_ENABLED_DIALOG_ID, R.string.dashboard_turbo_enabled_message, DialogType.ONE_OK_BUTTON);
                } else {
                    showTurboDialogFragment();
                }
                break;
            case R.id.promptsMenuItem:
                showPromptsMenu();
                break;
            case R.id.vehicleConnectionMenuItem:
                vehicleConnectionMenuItemClicked();
                break;
            case R.id.deferMenuItem:
                showDeferDialogFragment();
                break;
            case R.id.restartBluetoothMenuItem:
                // Bluetooth restart is delegated to RestartBluetoothService started from the host
                // activity.
                Intent restartBluetoothIntent = new Intent(getActivity(), RestartBluetoothService.class);
                getActivity().startService(restartBluetoothIntent);
                break;
            default:
                break;
        }
        return returnVal;
    }

    /**
     * Simulator mode only informs; a connected vehicle offers a disconnect confirmation naming the
     * vehicle; with no connection a search confirmation is offered; in both real cases a driving
     * status shows the in-motion dialog instead.
     */
    private void vehicleConnectionMenuItemClicked() {
        if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            dialogHelper.showAlertDialog(SIMULATOR_SEARCH_INFO, R.string.dashboard_fragment_demo_mode_warning, DialogType.ONE_OK_BUTTON);
        } else if (VehicleManager.getInstance().isConnectedToVehicle()) {
            if (driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) == ClassConstants.STATUS_CODE_DRIVING) {
                logger.infoUI("Showing Dialog: " + R.string.dashboard_fragment_vehicle_in_motion);
                dialogHelper.showAlertDialog(VEHICLE_IN_MOTION, R.string.dashboard_fragment_vehicle_in_motion, DialogType.ONE_OK_BUTTON);
            } else {
                String disconnectMessage = getString(R.string.dashboard_search_confirm_disconnect_dialog_message, VehicleManager.getInstance().getVehicleName());
                dialogHelper.showAlertDialog(DISCONNECT_FROM_VEHICLE_DIALOG_ID, disconnectMessage, R.string.dashboard_search_confirm_disconnect_title, DialogType.YES_NO_BUTTONS);
            }
        } else {
            if (driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) == ClassConstants.STATUS_CODE_DRIVING) {
                dialogHelper.showAlertDialog(VEHICLE_IN_MOTION, R.string.dashboard_fragment_vehicle_in_motion, DialogType.ONE_OK_BUTTON);
            } else {
                dialogHelper.showAlertDialog(SEARCH_VEHICLES_DIALOG_ID, R.string.dashboard_search_confirm_dialog_message, R.string.dashboard_search_confirm_dialog_title, DialogType.YES_NO_BUTTONS);
            }
        }
    }

    private void showPromptsMenu() {
        logger.infoUI("Prompt settings menu shown");
        FlurryUtils.logEvent(FlurryUtils.Section.CMENU, FlurryUtils.Page.PSETTINGS, FlurryUtils.Area.OPEN);

        // Any earlier prompt-settings dialog under that tag is removed in the same transaction,
        // and the transaction is put on the back stack so back closes the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SettingsPromptsDialogFragment.SETTINGS_PROMPTS_DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        SettingsPromptsDialogFragment.newInstance(createPromptItems()).show(ft, "dialog");
    }

    /**
     * Builds one prompts list holding two toggles, trailer reference and pending data, each with
     * value "1" when its prompt is on for this dashboard's driver and "0" when off.
     */
    public PromptsListItem createPromptItems() {
        String promptsTitle = getString(R.string.menu_prompts);
        String trailerRefTitle = getString(R.string.settings_prompt_trailer_ref);
        String pendingDataTitle = getString(R.string.settings_prompt_pending_data);

        String trailerRefValue;

        if (SessionDriverPersistence.getInstance().isTrailerReferencesPromptShown(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()))) {
            trailerRefValue = "1";
        } else {
            trailerRefValue = "0";
        }
        String pendingDataValue = SessionDriverPersistence.getInstance().isPendingDataPromptShown(
                ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) ? "1" : "0";
        ArrayList<SettingsItem> promptsList = new ArrayList<SettingsItem>();
        // The string form of each resource id is stored as the item's key;
        // onEvent(SettingsChangedEvent) compares item text against the same strings to tell which
        // toggle changed.
        SettingsItem trailerRefItem = new SettingsItem(String.valueOf(R.string.settings_prompt_trailer_ref), trailerRefTitle, trailerRefValue, null, getString(R.string.word_none), true);
        SettingsItem pendingDataItem = new SettingsItem(String.valueOf(R.string.settings_prompt_pending_data), pendingDataTitle, pendingDataValue, null, getString(R.string.word_none), true);

        promptsList.add(trailerRefItem);
        promptsList.add(pendingDataItem);

        PromptsListItem settingsItem = new PromptsListItem("", promptsTitle, "", SettingsItem.PreferenceType.SETTINGS_TYPE_PROMPTS_LIST, "", false, promptsList);

        return settingsItem;
    }

    /**
     * Reads the values that the controller wrote into stateHolder and applies them to the small
     * dial and the four main dials; only the ten-hour dial has a second progress bar.
     */
    private void updateDials(RegulationTimingsEvent rte) {
        int dialBackgroundColor = getResources().getColor(R.color.dialBackground);

        updateSmallDial(dialBackgroundColor, stateHolder.isMandatoryThirtyMinuteVisible());
        updateDial(drivingDialView, stateHolder.getDailyDrivingValue(), stateHolder.getDailyDrivingText(), stateHolder.getDailyDrivingColor(), 0, 0, stateHolder.getDailyDrivingTitle(),
                dialBackgroundColor);
        updateDial(onDutyDialView, stateHolder.getDailyOnDutyValue(), stateHolder.getDailyOnDutyText(), stateHolder.getDailyOnDutyColor(), 0, 0, stateHolder.getDailyDrivingTitle(),
                dialBackgroundColor);
        updateDial(tenHourDialView, stateHolder.getTenHourValue(), stateHolder.getTenHourText(), stateHolder.getTenHourColor(), stateHolder.getTenHourSecondValue(),
                stateHolder.getTenHourSecondColor(), stateHolder.getTenHourTitle(), dialBackgroundColor);
        updateDial(weeklyDialView, stateHolder.getWeeklyOnDutyValue(), stateHolder.getWeeklyOnDutyText(), stateHolder.getWeeklyOnDutyColor(), 0, 0,
                getString(R.string.dial_remaining), dialBackgroundColor);

        // The weekly dial is hidden when the event says not to show it; this method does not make
        // it visible again.
        if (!rte.isShowWeeklyOnDutyDial()) {
            weeklyDialView.setVisibility(View.GONE);
        }

        updateSmallDial(dialBackgroundColor, stateHolder.isMandatoryThirtyMinuteVisible());
    }

    /**
     * When the thirty-minute break is to be shown, that break fills the small dial; otherwise the
     * mandatory break does; each choice also sets the small dial's own visibility.
     */
    private void updateSmallDial(int backgroundColor, boolean show30MinDial) {
        if (show30MinDial) {
            updateBreakDial(backgroundColor);
        } else {
            updateMandatoryBreakDial(backgroundColor);
        }
        update30MinutesProgressWheelLayoutParams();
    }

    /**
     * Fills the small dial with mandatory-break progress, colour and text, visible only when
     * stateHolder marks that break visible.
     */
    private void updateMandatoryBreakDial(int backgroundColor) {
        smallDial.setProgress(stateHolder.getMandatoryBreakValue());
        smallDial.setBarColor(stateHolder.getMandatoryBreakColor());
        smallDial.setCircleColor(backgroundColor);

        smallDialTextView.setText(stateHolder.getMandatoryBreakText());
        smallDialTitleTextView.setText(getString(R.string.dashboard_fragment_mandatory_break));

        smallDialView.setVisibility(stateHolder.isMandatoryBreakVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as the mandatory-break version but fed by the thirty-minute break values and title.
     */
    private void updateBreakDial(int backgroundColor) {
        smallDial.setProgress(stateHolder.getMandatoryThirtyMinuteBreakValue());
        smallDial.setBarColor(stateHolder.getMandatoryThirtyMinuteBreakColor());
        smallDial.setCircleColor(backgroundColor);

        smallDialTextView.setText(stateHolder.getMandatoryThirtyMinuteBreakText());
        smallDialTitleTextView.setText(getString(R.string.dashboard_fragment_mandatory_break_minutes));

        smallDialView.setVisibility(stateHolder.isMandatoryThirtyMinuteVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * The small dial uses a fixed size from dimensions, a 10 dp left margin and vertical centring,
     * since its parent is a LinearLayout rather than the RelativeLayout of the main dials.
     */
    private void update30MinutesProgressWheelLayoutParams() {
        if (getActivity() != null) {
            Resources resources = getResources();
            int progressWheelSize = (int) resources.getDimension(R.dimen.small_dial_size);

            smallDial.setRimWidth((int) resources.getDimension(R.dimen.small_dial_rim_width));
            smallDial.setBarWidth((int) resources.getDimension(R.dimen.small_dial_bar_width));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(progressWheelSize, progressWheelSize);
            params.leftMargin = UIUtils.dpToPx(getActivity(), 10);
            params.gravity = Gravity.CENTER_VERTICAL;

            smallDial.setLayoutParams(params);
        }
    }

    /**
     * Each main dial holds a ProgressWheel with a fixed id; all colours and texts are set before
     * the size is recomputed, and second progress 0 with colour 0 is passed by dials without a
     * second bar.
     */
    private void updateDial(View parentDialView, int progressValue, String time, int progressColor, int secondProgressValue, int secondColor, String textTitle, int backgroundColor) {
        ProgressWheel progressWheel = (ProgressWheel) parentDialView.findViewById(R.id.dialProgressWheel);
        progressWheel.setText(time);
        progressWheel.setTitleText(textTitle);
        progressWheel.setProgress(progressValue);
        progressWheel.setBarColor(progressColor);
        progressWheel.setSecondProgress(secondProgressValue);
        progressWheel.setSecondBarColor(secondColor);
        progressWheel.setCircleColor(backgroundColor);
        progressWheel.setTitleTextColor(getResources().getColor(R.color.dialTitleTextColor));
        progressWheel.setTextColor(getResources().getColor(R.color.dialTextColor));

        updateProgressWheelLayoutParameters(progressWheel);
    }

    /**
     * The clicked index is mapped through a freshly fetched list of available codes, so it matches
     * only if that list is in the same order as the one shown in the chooser.
     */
    public void onEvent(DialogFragmentItemClickedEvent event) {
        List<Integer> availableStatusList = getAvailableStatusCodes();
        int selectedStatusCode = availableStatusList.get(event.getClickedIndex());
        displayStatusChangePrompt(selectedStatusCode);
    }

    public void onEvent(RemarkChangedEvent event) {
        DriverUser driver;
        if (stateHolder.isCoDriverDashboard()) {
            driver = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driver = ActiveDrivers.getInstance().getDriver();
        }
        if (driver != null) {
            // The last status is looked up by the id of this dashboard's driver. A null remark
            // or missing status is ignored.
            StatusChange currentStatus = StatusChangeDBService.getInstance().getLastStatusChange(driver.getId());
            if (event.getChangedRemark() != null && currentStatus != null) {
                currentStatus.setRemark(event.getChangedRemark());
                driverManager.updateStatusChange(currentStatus);
            }
        }
    }

    /**
     * Runs on the scheduler thread; it starts a search only while Bluetooth is enabled, no vehicle
     * object exists and the paired vehicle id is positive, so a run after a connection does
     * nothing.
     */
    final Runnable tryVehicleConnectionRunnable = new Runnable() {
        public void run() {
            if (bluetoothManager.isBluetoothEnabled()) {
                if ((VehicleManager.getInstance().getVehicle() == null) && (VehicleManager.getInstance().getPairedVehicle() > 0)) {
                    logger.info("Beginning search for device " + VehicleManager.getInstance().getPairedVehicle());
                    bluetoothManager.searchForDevice();
                }
            }
        }
    };

    private List<Integer> getAvailableStatusCodes() {
        return statusMachine.getAvailableStatusCodes(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
    }

    /**
     * Stores the chosen code, then decides the next step: a minimum-break warning when moving from
     * a non-on-duty status into on duty or driving too early, the location check for a move into
     * off duty or sleeper from a non-on-duty status, and the weekly reset check otherwise.
     */
    private void processSelectStatusActivityResult(int statusCode) {
        stateHolder.setSelectedStatusCode(statusCode);
        logger.infoUI(driverName + " has changed status to " + UIUtils.statusCodeToString(getActivity(), statusCode));
        /*
         * check for minimum break time and driver is moving back to any on-duty status with a break less than threshold
         */

        boolean isCurrentStatusOnDuty = RegulationUtils.isOnDutyOrDriving(driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())));
        DriverUser driver;
        if (stateHolder.isCoDriverDashboard()) {
            driver = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driver = ActiveDrivers.getInstance().getDriver();
        }
        // The minimum-break branch applies only when the driver's regulation has a minimum break
        // time; without a driver the outer checks alone decide.
        if ((driver != null && driver.getDriverRegulation().hasMinimumBreakTime())) {
            if (RegulationUtils.isOnDutyOrDriving(statusCode) && !isCurrentStatusOnDuty) {
                RegulationTimingsEvent rte = driverManager.getRTE(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
                // Break length is now minus the last rest time; with a 30-minute minimum, a break
                // of 1,200,000 ms is short and triggers the warning, while 1,800,000 ms or more
                // moves on.
                long breakTime = TimeProvider.getInstance().getCurrentDeviceTimeMillis() - rte.getLastRestTimeMillis();
                if (breakTime < rte.getMinimumBreakTime()) {
                    showMinimumBreakTimeDialog(breakTime, rte.getMinimumBreakTime());
                } else if (RegulationUtils.isOffDutyOrSB(statusCode) && !isCurrentStatusOnDuty) {
                    checkIfLocationAvailable();
                } else {
                    checkIfResetAvailable();
                }
            } else if (RegulationUtils.isOffDutyOrSB(statusCode) && !isCurrentStatusOnDuty) {
                checkIfLocationAvailable();
            } else {
                checkIfResetAvailable();
            }
        } else if (RegulationUtils.isOffDutyOrSB(statusCode) && !isCurrentStatusOnDuty) {
            checkIfLocationAvailable();

        } else {
            checkIfResetAvailable();
        }
    }

    /**
     * Evaluates this dashboard driver's regulation and records in stateHolder whether a weekly
     * reset is allowed; a reset offer pauses the flow for the driver's answer, while no reset goes
     * straight to the location check.
     */
    private void checkIfResetAvailable() {
        boolean resetAvailable = false;
        RegulationTimingsEvent rte = null;
        DriverUser driver;
        if (stateHolder.isCoDriverDashboard()) {
            driver = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driver = ActiveDrivers.getInstance().getDriver();
        }
        if (driver != null) {
            rte = driver.getDriverRegulation().evaluateAndReturn();
            if (rte != null) {
                resetAvailable = rte.isAllowWeeklyReset();
            }
        }
        stateHolder.setResetAllowed(resetAvailable);

        if (rte != null && resetAvailable) {
            // The reset status from the evaluation is kept so changeSelectedStatusCode can pass it
            // to the status machine if the driver accepts.
            stateHolder.setResetStatus(rte.getCycleResetStatus());
            dialogHelper.showAlertDialog(WEEKLY_RESET_DIALOG_ID, R.string.dashboard_reset_dialog_text, R.string.dashboard_reset_dialog_title, false,
                    DialogType.YES_NO_BUTTONS);
        } else {
            checkIfLocationAvailable();
        }
    }

    /**
     * Codes of zero or below mean no selection, and then nothing happens; this ends every path of
     * the status-change chain.
     */
    private void checkIfLocationAvailable() {
        boolean hasValidSelectedStatusCode = stateHolder.getSelectedStatusCode() > 0;

        if (hasValidSelectedStatusCode) {
            // Location counts as missing when the device is away from the vehicle or the status
            // machine has no location data; the driver is then asked for a remark before the
            // change.
            boolean hasNoLocationAvailable = VehicleManager.getInstance().isAwayFromVehicle() || !statusMachine.hasLocationData();

            if (hasNoLocationAvailable) {
                showNoLocationDialogFragment();
            } else {
                changeSelectedStatusCode();
            }
        }
    }

    /**
     * Applies the stored selection: the label updates first, then the status machine records the
     * change with the stored remark and reset choice for this dashboard's driver.
     */
    private void changeSelectedStatusCode() {
        if (stateHolder.getSelectedStatusCode() > 0) {
            statusChangeSpinnerTextView.setText(UIUtils.statusCodeToString(getActivity(), stateHolder.getSelectedStatusCode()));
            boolean success = statusMachine
                    .changeDriverStatus(stateHolder.getSelectedStatusCode(), stateHolder.getRemark(), ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()),
                            stateHolder.isResetAllowed(), stateHolder.getResetStatus(), true);
            // On success the one-time reset choice and the remark are cleared so they are not
            // reused by the next change; on failure both stay in stateHolder.
            if (success) {
                if (stateHolder.isResetAllowed()) {
                    stateHolder.setResetAllowed(false);
                    stateHolder.setResetStatus(null);
                }
                stateHolder.setRemark("");
            }

            // The follow-up prompts run whether or not the change succeeded.
            checkPendingDataOffDuty();
            checkShippingAndTrailerReference();
            checkVideoTutorialAndDisplayPrompt();
        }
    }

    /**
     * The chosen code rides along as the dialog's data, so the STATUS_CHANGE_PROMPT case can read
     * it back with getAlertDialogData.
     */
    private void displayStatusChangePrompt(int newStatusCode) {
        logger.infoUI("Status change prompt for status " + UIUtils.statusCodeToString(getActivity(), newStatusCode) + " was displayed for "
                + (stateHolder.isCoDriverDashboard() ? " co-driver." : " main driver."));
        FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.STATUS_CHANGE, FlurryUtils.Area.TRIGGERED);
        dialogHelper.showAlertDialog(STATUS_CHANGE_PROMPT_DIALOG_ID, R.string.dashboard_status_change_prompt_title,
                R.string.dashboard_status_change_prompt_message, DialogType.TWO_CUSTOM_BUTTONS, R.string.word_submit, R.string.word_cancel, newStatusCode);
    }

    private void checkPendingDataOffDuty() {
        // Prompts only for an off-duty change, when this driver's pending-data prompt is on and at
        // least one item waits to sync; the dialog id comes from NavigationDrawerActivity and
        // depends on the role.
        boolean shouldPromptSyncWait = stateHolder.getSelectedStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY && SessionDriverPersistence.init(getActivity()).isPendingDataPromptShown(
                ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())) && getPendingDataCount() > 0;
        if (shouldPromptSyncWait) {
            logger.infoUI("Pending data prompt on 'Off Duty status change' was displayed for "
                    + (stateHolder.isCoDriverDashboard() ? " co-driver." : " main driver."));
            FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.PDATA_OFFDUTY, FlurryUtils.Area.TRIGGERED);
            int dialogId = stateHolder.isCoDriverDashboard() ? NavigationDrawerActivity.OFF_DUTY_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID : NavigationDrawerActivity.OFF_DUTY_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID;
            dialogHelper.showAlertDialog(dialogId, R.string.logout_pending_data_prompt_question, DialogType.ONE_OK_BUTTON_CHECKBOX);
        }
    }

    /**
     * Sums four sync queues: inspections, non-diagnostic and diagnostic status records, and
     * assignments; e.g. 2 + 1 + 0 + 3 gives 6.
     */
    private int getPendingDataCount() {
        return InspectionQueueManager.getInspectionSyncQueueCount() + StatusQueueManager.getStatusSyncQueueNonDiagnosticCount()
                + AssignmentQueueManager.getAssignmentSyncQueueCount() + StatusQueueManager.getStatusSyncQueueDiagnosticCount();
    }

    /**
     * Shown only over Wi-Fi and only until this driver has seen it; any button on it marks it
     * seen.
     */
    private void checkVideoTutorialAndDisplayPrompt() {
        if (NetworkUtils.hasWifiConnection(getActivity()) && !SessionDriverPersistence.init(getActivity()).isVideoTutorialPromptShown(ActiveDrivers
                .getInstance().getDriverId(stateHolder.isCoDriverDashboard()))) {
            dialogHelper.showAlertDialog(VIDEO_TUTORIAL_PROMPT_DIALOG_ID, R.string.dashboard_video_tutorial_prompt_message, DialogType.ONE_CUSTOM_BUTTON);
            logger.infoUI("Video tutorial Prompt shown");
            FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.TUTORIAL, FlurryUtils.Area.TRIGGERED);
        }
    }

    /**
     * Runs at most once per day per driver: the time of the last check is read back, and the
     * prompt logic runs only when that time is not today in the selected timezone.
     */
    private void checkShippingAndTrailerReference() {
        DateTime promptDateTime = new DateTime().withMillis(SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SHIPPING_TRAILER_PROMPT, ActiveDrivers
                .getInstance().getDriverId(stateHolder.isCoDriverDashboard())));
        if (!DateUtils.isToday(promptDateTime, driverManager.getSelectedTimezone(ActiveDrivers.getInstance().getDriver().getId()).getTimezoneName())) {
            int dialogTextId = 0;
            DialogType dialogType = null;
            // No shipping reference for today selects the shipping-only message with a plain OK
            // button.
            if (ShippingReferenceDbService.getInstance().getShippingReferencesForToday(new DateTime(), driverManager.getSelectedTimezone(ActiveDrivers.getInstance().getDriver().getId()))
                    .isEmpty()) {
                dialogTextId = R.string.dashboard_no_shipping_ref_prompt_dialog_message;
                dialogType = DialogType.ONE_OK_BUTTON;
            }
            // When the trailer prompt is on and the configured trailer number is empty, the
            // message becomes trailer-only, or the combined one if shipping references are also
            // missing, and the dialog gets a checkbox.
            if (SessionDriverPersistence.getInstance().isTrailerReferencesPromptShown(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()))) {
                DriverConfiguration driverConfiguration = ActiveDrivers.getInstance().getDriverConfiguration();
                if (driverConfiguration != null && driverConfiguration.getConfiguration() != null) {
                    DriverConfigurationDetail driverConfigurationDetail = driverConfiguration.getConfiguration();
                    if (driverConfigurationDetail.getTrailerNumber().equalsIgnoreCase("")) {
                        if (dialogTextId != 0) {
                            dialogTextId = R.string.dashboard_no_trailer_or_shipping_ref_prompt_dialog_message;
                        } else {
                            dialogTextId = R.string.dashboard_no_trailer_ref_prompt_dialog_message;
                        }
                        dialogType = DialogType.ONE_OK_BUTTON_CHECKBOX;
                    }
                }
            }
            // A text id of zero means nothing is missing, so no dialog is shown.
            if (dialogTextId != 0) {
                dialogHelper.showAlertDialog(SHIPPING_TRAILER_PROMPT_DIALOG_ID, dialogTextId, dialogType);
                logger.infoUI("Shipping and Trailer Prompt shown");
                FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.STREF, FlurryUtils.Area.TRIGGERED);
            }
            TimeProvider.getInstance().getCurrentDeviceDateTime();
            // The current time is saved even when no dialog was shown, which keeps the check from
            // running again until the next day.
            SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SHIPPING_TRAILER_PROMPT,
                    ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()), new DateTime().getMillis());
        }
    }

    /**
     * Opens the remark editor for this dashboard driver's latest status, passing its remark or an
     * empty string and its waiting-time flag; with no status an error dialog is shown instead.
     */
    private void showAddRemarkFragment() {
        StatusChange currentStatus = null;
        DriverUser driver;
        if (stateHolder.isCoDriverDashboard()) {
            driver = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driver = ActiveDrivers.getInstance().getDriver();
        }
        if (driver != null) {
            currentStatus = StatusChangeDBService.getInstance().getLastStatusChange(driver.getId());
        }
        if (currentStatus != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("RemarkDialogFragment.REMARK_DIALOG_FRAGMENT_TAG");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            RemarkDialogFragment.newInstance(currentStatus.getRemark() != null ? currentStatus.getRemark() : "", currentStatus.isWaitingTime()).show(ft, "dialog");
        } else {
            dialogHelper.showAlertDialog(ERROR_DIALOG_ID, R.string.dashboard_no_status_for_remark);
        }
    }

    /**
     * Shown and looked up under the same tag, so an earlier copy is removed first; the turbo
     * reason dialog shares the tag, so opening either replaces the other.
     */
    private void showNoLocationDialogFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("EditTextDialogFragment.EDIT_TEXT_DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EditTextDialogFragmentParams params = createNoLocationDialogFragmentParams();
        EditTextDialogFragment.newInstance(params).show(ft, "EditTextDialogFragment.EDIT_TEXT_DIALOG_FRAGMENT_TAG");
    }

    /**
     * The positive button stands for cycle 2 and the negative for cycle 1, matching how the
     * CHANGE_CYCLE case reads the answer; it is shown allowing state loss.
     */
    private void showCycleChangeDialog() {
        AlertDialogFragment alert = dialogHelper.createAlertDialog(CHANGE_CYCLE_DIALOG_ID, getResources().getString(R.string.dashboard_canada_change_cycle_dialog_question));
        alert.setDialogType(DialogType.TWO_CUSTOM_BUTTONS);
        alert.setPositiveButtonLabel(R.string.dashboard_canada_change_cycle_dialog_cycle2);
        alert.setNegativeButtonLabel(R.string.dashboard_canada_change_cycle_dialog_cycle1);
        dialogHelper.showAlertDialogAllowingStateLoss(alert);
    }

    private void showStartTimeChangeDialog() {
        DriverUser user;
        if (stateHolder.isCoDriverDashboard()) {
            user = ActiveDrivers.getInstance().getCoDriver();
        } else {
            user = ActiveDrivers.getInstance().getDriver();
        }
        // The picker starts at this driver's configured day start hour and minute, passed through
        // the hour and minute arguments.
        DriverConfiguration configuration = ActiveDrivers.getInstance().getDriverConfiguration(user.getId());
        Bundle args = new Bundle();
        args.putInt("hour", configuration.getConfiguration().getStartHour());
        args.putInt("minute", configuration.getConfiguration().getStartMin());
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setArguments(args);
        timePickerFragment.setListener(timePickerFragmentListener);
        timePickerFragment.setCancelListener(timePickerFragmentCancelListener);
        // Adding the picker under the tag lets onCreate reattach listeners after recreation; both
        // the set and cancel paths continue to the location check.
        getFragmentManager().beginTransaction().add(timePickerFragment, TIME_PICKER_FRAGMENT_TAG).commit();
    }

    private void showMinimumBreakTimeDialog(long breakTakenMilliseconds, long minimumBreakTime) {
        // The remaining break is converted to whole minutes, truncated: 600,000 ms left gives 10,
        // and 599,999 ms gives 9; the count also picks the plural form.
        long remaining = minimumBreakTime - breakTakenMilliseconds;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(remaining);
        AlertDialogFragment alert = dialogHelper.createAlertDialog(MINIMUM_BREAK_PROMPT_DIALOG_ID, this.getResources().getQuantityString(R.plurals.dashboard_fragment_warning_minutes,
                minutes, minutes));
        alert.setDialogType(DialogType.TWO_CUSTOM_BUTTONS);
        alert.setPositiveButtonLabel(R.string.minimum_break_prompt_positive_dialog);
        alert.setNegativeButtonLabel(R.string.minimum_break_prompt_negative_dialog);
        dialogHelper.showAlertDialogAllowingStateLoss(alert);
    }

    /**
     * Skip and OK both lead on to the status change; only OK stores the typed text as the remark.
     */
    private EditTextDialogFragmentParams createNoLocationDialogFragmentParams() {
        EditTextDialogFragmentParams params = new EditTextDialogFragmentParams();
        params.setId(LOCATION_DATA_NOT_AVAILABLE_DIALOG_ID);
        params.setMessage(getString(R.string.dashboard_no_location_dialog_text));
        params.setTitle(getString(R.string.dashboard_no_location_dialog_title));
        params.setNegativeButtonStringId(R.string.word_skip);
        params.setPositiveButtonStringId(R.string.word_ok);
        return params;
    }

    /**
     * The turbo reason is typed into this dialog; the answer is handled under
     * TURBO_REASON_DIALOG_ID.
     */
    private void showTurboDialogFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("EditTextDialogFragment.EDIT_TEXT_DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EditTextDialogFragmentParams params = createTurboDialogFragmentParams();
        EditTextDialogFragment.newInstance(params).show(ft, "EditTextDialogFragment.EDIT_TEXT_DIALOG_FRAGMENT_TAG");
    }

    /**
     * Deferral needs at least one status since the driver's day start; without one only an error
     * is shown, otherwise a yes/no dialog that cannot be dismissed by tapping outside.
     */
    private void showDeferDialogFragment() {
        if (!driverManager.hasStatusToday(ActiveDrivers.getInstance().getDriverConfiguration().getConfiguration().getDayStartTimeInUtc()
                .getMillis(), ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()))) {
            logger.infoUI("Showing defer not available dialog fragment");
            showDeferNotAvailableDialogFragment();
        } else {
            logger.infoUI("Showing defer dialog fragment");
            dialogHelper.showNonCancelableAlertDialog(DEFER_OFF_DUTY_DIALOG_ID, R.string.dashboard_defer_dialog_message, R.string.dashboard_defer_dialog_title,
                    DialogType.YES_NO_BUTTONS);
        }
    }

    /**
     * OK passes the typed reason to enableTurbo; Cancel only logs.
     */
    private EditTextDialogFragmentParams createTurboDialogFragmentParams() {
        EditTextDialogFragmentParams params = new EditTextDialogFragmentParams();
        params.setId(TURBO_REASON_DIALOG_ID);
        params.setMessage(getString(R.string.dashboard_enable_turbo_message));
        params.setTitle(getString(R.string.dashboard_enable_turbo_title));
        params.setNegativeButtonStringId(R.string.word_cancel);
        params.setPositiveButtonStringId(R.string.word_ok);
        params.setPlaceholder(getString(R.string.dashboard_enable_turbo_hint));
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request code with an OK result starts a search; every other
        // result, including a refusal, cancels the repeating reconnection task.
        boolean requestEnableBTSuccess = (requestCode == 100 && resultCode == Activity.RESULT_OK);
        if (requestEnableBTSuccess) {
            bluetoothManager.searchForDevice();
        } else {
            cancelConnectionThread();
        }
    }

    /**
     * Cancelling is queued on the same single-thread scheduler one second later, so it runs after
     * any search that is in progress; with no handle nothing happens.
     */
    private void cancelConnectionThread() {
        if (vehicleConnectionHandle != null) {
            scheduleTaskExecutor.schedule(new Runnable() {
                public void run() {
                    logger.info("Cancelling automatic vehicle reconnection thread");
                    vehicleConnectionHandle.cancel(true);
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    private void showDeferNotAvailableDialogFragment() {
        dialogHelper.showAlertDialog(ERROR_DIALOG_ID, R.string.dashboard_defer_not_available_dialog_message);
    }

    /**
     * Routes each dialog answer by the id it was opened with; ids without a case are ignored.
     */
    public void onEvent(AlertDialogFragmentButtonTappedEvent event) {
        switch (event.getAlertDialogId()) {
            // Any button on the simulator info or search confirmation dialog re-enables the search
            // button.
            case SIMULATOR_SEARCH_INFO:
            case DashboardDetailFragment.SEARCH_VEHICLES_DIALOG_ID:
                searchVehiclesButton.setEnabled(true);
                break;
            case LOCATION_DATA_NOT_AVAILABLE_DIALOG_ID:
                // These ids were shown as EditTextDialogFragment, so their events carry the typed
                // text and are cast to the text-event type.
                processLocationDataNotAvailableDialogFragmentPressedEvent((EditTextDialogFragmentButtonTappedEvent) event);
                break;
            case WEEKLY_RESET_DIALOG_ID:
                processWeeklyResetDialogFragmentPressedEvent(event);
                break;
            case TURBO_REASON_DIALOG_ID:
                processTurboDialogFragmentPressedEvent((EditTextDialogFragmentButtonTappedEvent) event);
                break;
            case DISCONNECT_FROM_VEHICLE_DIALOG_ID:
                    if (event.isPositiveButtonTapped()) {
                        logger.infoUI("Driver has chosen to disconnect from vehcile from the dashboard menu");
                        if (getActivity() != null) {
                            // The repeating search is cancelled before the paired vehicle is
                            // cleared; lights turn red and the menu is refreshed to offer
                            // connecting again.
                            cancelConnectionThread();
                            ServiceManager.stopConnectionServices(getActivity());
                            VehicleManager.getInstance().disconnectFromVehicleAndClearPairedIMEI();
                            vehicleHasDisconnected();
                            invalidateOptionsMenu();
                        }
                    }
                    break;
            case SHIPPING_TRAILER_PROMPT_DIALOG_ID:
                // A non-positive answer turns the trailer reference prompt off for this
                // dashboard's driver.
                if (!event.isPositiveButtonTapped()) {
                    SessionDriverPersistence.getInstance().setTrailerReferencesPrompt(
                            false, ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
                }
                break;
            case VIDEO_TUTORIAL_PROMPT_DIALOG_ID:
                // Any answer marks the tutorial prompt as shown, so it does not come back for this
                // driver.
                SessionDriverPersistence.getInstance().setVideoTutorialPrompt(true,
                        ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
                break;
            case STATUS_CHANGE_PROMPT_DIALOG_ID:
                if (event.isPositiveButtonTapped()) {
                    // The status code stored as dialog data is the one the driver picked; only
                    // Submit starts the change chain.
                    int selectedStatusCode = event.getAlertDialogData();
                    processSelectStatusActivityResult(selectedStatusCode);
                    FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.STATUS_CHANGE, FlurryUtils.Area.SUBMIT);
                } else {
                    logger.infoUI("Status change cancelled");
                    FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.STATUS_CHANGE, FlurryUtils.Area.CANCELLED);
                }
                break;
            case MINIMUM_BREAK_PROMPT_DIALOG_ID:
                // Ending the break early reverts the off-duty statuses that made the break, then
                // continues with the weekly reset check; any other button ends the flow with no
                // status change.
                if (event.isPositiveButtonTapped()) {
                    logger.infoUI("User has terminated break early");
                    DriverUser driver;
                    if (stateHolder.isCoDriverDashboard()) {
                        driver = ActiveDrivers.getInstance().getCoDriver();
                    } else {
                        driver = ActiveDrivers.getInstance().getDriver();
                    }
                    if (driver != null) {
                        driverManager.revertInvalidOffDutyStatuses(driver.getId());
                    }
                    checkIfResetAvailable();
                }
                break;
            case DEFER_OFF_DUTY_DIALOG_ID:
                processDeferDialogFragmentPressed(event);
                break;
            // Positive sets cycle 2 and negative cycle 1 on both the regulation and the stored
            // configuration; a database error is only logged, and the start-time picker follows
            // either way.
            case CHANGE_CYCLE_DIALOG_ID:
                DriverUser driver;
                if (stateHolder.isCoDriverDashboard()) {
                    driver = ActiveDrivers.getInstance().getCoDriver();
                } else {
                    driver = ActiveDrivers.getInstance().getDriver();
                }
                    if (event.isPositiveButtonTapped()) {
                        if (driver != null) {
                            driver.getDriverRegulation().setCycle(2);
                            DriverConfiguration configuration = ActiveDrivers.getInstance().getDriverConfiguration(driver.getId());
                            configuration.getConfiguration().setRuleCycle(2);
                            driver.setDriverConfiguration(configuration);
                            try {
                                UserConfigurationDbService.getInstance().saveUserConfiguration(configuration);
                            } catch (SQLException e) {
                                logger.info("Exception saving the configuration to DB");
                            }
                        }
                    } else {
                        if (driver != null) {
                            driver.getDriverRegulation().setCycle(1);
                            DriverConfiguration configuration = ActiveDrivers.getInstance().getDriverConfiguration(driver.getId());
                            configuration.getConfiguration().setRuleCycle(1);
                            driver.setDriverConfiguration(configuration);
                            try {
                                UserConfigurationDbService.getInstance().saveUserConfiguration(configuration);
                            } catch (SQLException e) {
                                logger.info("Exception saving the configuration to DB");
                            }
                        }
                    }
                    showStartTimeChangeDialog();

                break;
            // Positive defers off-duty time with the second argument false, unlike the deferral
            // menu, which passes true; negative fires the daily off-duty violation for this
            // dashboard's driver.
            case RedbullActivity.DAILY_OFF_DUTY_WARNING_DIALOG: {
                DriverUser codriver;
                if (event.isPositiveButtonTapped()) {
                    driverManager.deferOffDutyTime(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()), false);
                } else {
                    if (stateHolder.isCoDriverDashboard()) {
                        codriver = ActiveDrivers.getInstance().getCoDriver();
                    } else {
                        codriver = ActiveDrivers.getInstance().getDriver();
                    }
                    if (codriver != null && codriver.getDriverRegulation() != null) {
                        codriver.getDriverRegulation().fireDailyOffDutyViolation();
                    }
                }
            }
            break;
            case ClassConstants.REGULATION_ALERT_ID: {
                // The dialog data identifies which regulation notification to remove.
                RegulationAlertNotificationManager.getInstance().removeNotification(event.getAlertDialogData());
            }
            break;
        }
    }

    /**
     * Skip keeps the stored remark as it was; either button applies the status change.
     */
    private void processLocationDataNotAvailableDialogFragmentPressedEvent(EditTextDialogFragmentButtonTappedEvent event) {
        if (event.isPositiveButtonTapped()) {
            stateHolder.setRemark(event.getText());
        }
        changeSelectedStatusCode();
    }

    private void processDeferDialogFragmentPressed(AlertDialogFragmentButtonTappedEvent event) {
        if (event.isPositiveButtonTapped()) {
            logger.infoUI(driverName + " is deferring their daily off-duty time.");
            // Deferral is recorded for this dashboard's driver and the menu refreshed, which
            // disables the extension and deferral items according to onPrepareOptionsMenu.
            driverManager.deferOffDutyTime(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()), true);
            this.invalidateOptionsMenu();
        } else {
            logger.infoUI(driverName + " has cancelled deferment request.");
        }
    }

    /**
     * Rejecting clears the reset choice and goes to the location check; accepting keeps it and,
     * for Canadian rules only, first asks for the cycle and start time.
     */
    private void processWeeklyResetDialogFragmentPressedEvent(AlertDialogFragmentButtonTappedEvent event) {
        if (!event.isPositiveButtonTapped()) {
            logger.infoUI(driverName + " has rejected a weekly reset");
            stateHolder.setResetAllowed(false);
            stateHolder.setResetStatus(null);
            checkIfLocationAvailable();
        } else {
            logger.infoUI(driverName + " has accepted a weekly reset");
            DriverUser driver;
            if (stateHolder.isCoDriverDashboard()) {
                driver = ActiveDrivers.getInstance().getCoDriver();
            } else {
                driver = ActiveDrivers.getInstance().getDriver();
            }
            if (driver != null && driver.getDriverRegulation().getRuleCountry().equals(RuleTypes.RuleCountry.CANADA)) {
                showCycleChangeDialog();
            } else {
                checkIfLocationAvailable();
            }
        }
    }

    private void processTurboDialogFragmentPressedEvent(EditTextDialogFragmentButtonTappedEvent event) {
        if (event.isPositiveButtonTapped()) {
            // The reason text enables turbo; re-evaluation redraws the dials and the menu refresh
            // disables the extension item.
            driverManager.enableTurbo(event.getText());
            ActiveDrivers.getInstance().evaluateDriverRegulations();
            invalidateOptionsMenu();
            logger.infoUI(driverName + " entered the following driving extension reason: " + event.getText());
        } else {
            logger.infoUI(driverName + " has cancelled the driving time extension request");
        }
    }

    public void onEvent(SettingsChangedEvent event) {
        // Each prompt toggle is matched by its resource-id string; the new state is "1" for on,
        // and it is stored and logged only when it differs from the stored state.
        if (event.getItem().getText().equals(String.valueOf(R.string.settings_prompt_trailer_ref))) {
            boolean state = event.getItem().getValue().equals("1");
            boolean prevState = SessionDriverPersistence.getInstance().isTrailerReferencesPromptShown(
                    ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
            if (prevState != state) {
                SessionDriverPersistence.getInstance().setTrailerReferencesPrompt(state,
                        ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
                logger.infoUI("Shipping & trailer prompt settings state changed to " + state);
                FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.STREF, state ? FlurryUtils.Area.ON : FlurryUtils.Area.OFF);
            }
        }
        if (event.getItem().getText().equals(String.valueOf(R.string.settings_prompt_pending_data))) {
            boolean state = event.getItem().getValue().equals("1");
            boolean prevState = SessionDriverPersistence.getInstance().isPendingDataPromptShown(
                    ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
            if (prevState != state) {
                SessionDriverPersistence.getInstance().setPendingDataPrompt(state, ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
                logger.infoUI("Pending data prompt settings state changed to " + state);
                FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.PDATA, state ? FlurryUtils.Area.ON : FlurryUtils.Area.OFF);
            }
        }
    }

    /**
     * Sets the trailer number on the active driver configuration and saves it; with no
     * configuration nothing happens, and with no detail the configuration is still saved
     * unchanged.
     */
    public void onEvent(SettingsTextDialogEvent event) {
        DriverConfiguration configuration = ActiveDrivers.getInstance().getDriverConfiguration();
        if (configuration != null) {
            DriverConfigurationDetail configurationDetail = configuration.getConfiguration();
            if (configurationDetail != null) {
                configurationDetail.setTrailerNumber(event.getValue());
            }
            ActiveDrivers.getInstance().saveDriverConfiguration(configuration, false, true);
        }
    }

    /**
     * Dials and the break title change only for events of this dashboard's role, while the status
     * lights refresh for every event because they do not depend on the driver.
     */
    public void onEventMainThread(RegulationTimingsEvent rte) {
        int driverCurrentStatus = driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard()));
        if (rte.isCoDriverEvent() == stateHolder.isCoDriverDashboard()) {
            regulationTimingController.update(getActivity(), rte, driverCurrentStatus, stateHolder.showUsed());
            updateDials(rte);
        }
        updateBluetoothStatusImageView();
        updateECMStatusImageView();
        updateGPSStatusImageView();
        updateBreakDialTitle(rte);
    }

    public void onEventMainThread(EventBusCodes event) {
        switch (event.getTaskIdentifier()) {
            case EventBusCodes.UPDATE_DRIVER_STATUS:
            case EventBusCodes.UPDATE_CODRIVER_STATUS:
                updateStatusView();
                ActiveDrivers.getInstance().evaluateDriverRegulations();
                break;
            // An automatic status change behaves like a manual one but also plays the default
            // notification sound.
            case EventBusCodes.AUTO_UPDATE_DRIVER_STATUS:
                updateStatusView();
                SoundUtils.playDefaultNotificationSound();
                ActiveDrivers.getInstance().evaluateDriverRegulations();
                break;
            // A finished Bluetooth connection marks the device as near the vehicle, stores the
            // connected vehicle, stops the reconnection task and starts the ECM data service.
            case EventBusCodes.BLUETOOTH_CONNECTION_COMPLETE:
                logger.info("Dashboard device connection complete " + VehicleManager.getInstance().getPairedVehicle());
                VehicleManager.getInstance().setAwayFromVehicle(false);
                VehicleManager.getInstance().setVehicle(bluetoothManager.getConnectedVehicle());
                cancelConnectionThread();
                ServiceManager.startEcmDataService(getActivity());
                invalidateOptionsMenu();
                break;
            // There is no break after this case, so an ECM change also runs the Bluetooth-state
            // refreshes below.
            case EventBusCodes.ECM_STATE_CHANGE:
                invalidateOptionsMenu();
                updateECMStatusImageView();
                checkForTimeDiscrepancy();
            case EventBusCodes.BLUETOOTH_STATE_CHANGE:
                invalidateOptionsMenu();
                updateBluetoothStatusImageView();
                updateECMStatusImageView();
                updateGPSStatusImageView();
                break;
            case EventBusCodes.GPS_STATE_CHANGE:
                updateGPSStatusImageView();
                break;
            // Leaving the vehicle turns all three lights red and clears HOS data from the status
            // machine.
            case EventBusCodes.AWAY_FROM_VEHICLE_CHANGE:
                vehicleHasDisconnected();
                break;
            case EventBusCodes.CANCEL_AUTOMATIC_RECONNECTION:
                // Stops the Bluetooth manager's connection process as well as the repeating search
                // task.
                bluetoothManager.stopConnectionProcess();
                cancelConnectionThread();
                break;
        }
    }

    public void persistUsedOrRemainingOption() {
        if (getActivity() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // commit writes synchronously, so the choice is stored before the menu refresh that
            // follows in the toggle case.
            preferences.edit().putBoolean(USED_OR_REMAINING_KEY + stateHolder.isCoDriverDashboard(), stateHolder.showUsed()).commit();
        }
    }

    public void loadUsedOrRemainingOption() {
        if (getActivity() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The stored value is used only if the key exists; otherwise the holder keeps its own
            // default and the fallback argument is never read.
            if (preferences.contains(USED_OR_REMAINING_KEY + stateHolder.isCoDriverDashboard())) {
                stateHolder.setShowUsed(preferences.getBoolean(USED_OR_REMAINING_KEY + stateHolder.isCoDriverDashboard(), true));
            }
        }
    }

    /**
     * Sets all three lights red without checking the box state, clears HOS data, then refreshes
     * the vehicle label and network label.
     */
    private void vehicleHasDisconnected() {
        gpsStatusImageView.setImageResource(R.drawable.ico_light_red_dark);
        bluetoothStatusImageView.setImageResource(R.drawable.ico_light_red_dark);
        ecmStatusImageView.setImageResource(R.drawable.ico_light_red_dark);
        statusMachine.clearHosData();
        updateVehicleNameText();
        updateNetworkConnectionTextView();

    }

    private void updateBreakDialTitle(RegulationTimingsEvent rte) {
        if (stateHolder.isCoDriverDashboard() == rte.isCoDriverEvent()) {
            // Converts the daily reset limit to whole hours with truncating division: 36,000,000
            // ms gives 10, and 37,800,000 ms (10.5 hours) also gives 10.
            int totalBreak = (int) (rte.getDailyResetTimeLimitMillis() / 1000 / 60 / 60);
            // When the split-break requirement equals the reset limit, the title shows that hour
            // count; otherwise the variant reset-time title is used.
            if (rte.getTotalSplitBreakRequirement() == rte.getDailyResetTimeLimitMillis()) {
                setupDialTitle(tenHourDialView, getString(R.string.dashboard_fragment_break_dial, totalBreak));
            } else {
                setupDialTitle(tenHourDialView, getString(R.string.dashboard_fragment_10_hour_dial_variant_reset_time));
            }
        }
    }

    /**
     * Demo mode is always green; otherwise green needs the device near the vehicle, location data
     * present and the box connected.
     */
    private void updateGPSStatusImageView() {
        if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            gpsStatusImageView.setImageResource(R.drawable.ico_light_green_dark);
        } else if (VehicleManager.getInstance().isAwayFromVehicle() || !statusMachine.hasLocationData() || !isBluetoothConnected()) {
            gpsStatusImageView.setImageResource(R.drawable.ico_light_red_dark);
        } else {
            gpsStatusImageView.setImageResource(R.drawable.ico_light_green_dark);
        }
    }

    private boolean isBluetoothConnected() {
        // Compares the box state with 2; the connecting check compares it with 1.
        return BoxConnector.getInstance().getBoxState() == 2;
    }

    private boolean isBluetoothConnecting() {
        return BoxConnector.getInstance().getBoxState() == 1;
    }

    private boolean isECMConnected() {
        // ECM counts as connected only when the box state is 2 and the status machine reports ECM
        // as the source.
        return BoxConnector.getInstance().getBoxState() == 2 && StatusMachine.getInstance().isECM();
    }

    /**
     * Refreshes the vehicle name label first, then shows green in demo mode or when the box is
     * connected, and red otherwise.
     */
    private void updateBluetoothStatusImageView() {
        updateVehicleNameText();
        if (ActiveDrivers.getInstance().isInSimulatorMode()) {
            bluetoothStatusImageView.setImageResource(R.drawable.ico_light_green_dark);
        } else {
            int imageId = !isBluetoothConnected() ? R.drawable.ico_light_red_dark : R.drawable.ico_light_green_dark;
            bluetoothStatusImageView.setImageResource(imageId);
        }
    }

    private void updateStatusView() {
        statusChangeSpinnerTextView.setText(driverManager.getCurrentStatusString(ActiveDrivers.getInstance().getDriverId(stateHolder.isCoDriverDashboard())));
    }

    /**
     * Also refreshes the vehicle name; outside demo mode it updates the network label too, because
     * the VTU label depends on the ECM link.
     */
    private void updateECMStatusImageView()
    {
        updateVehicleNameText();
        if (ActiveDrivers.getInstance().isInSimulatorMode())
        {
            ecmStatusImageView.setImageResource(R.drawable.ico_light_green_dark);
        }else
        {
            int imageId = !isECMConnected() ? R.drawable.ico_light_red_dark : R.drawable.ico_light_green_dark;
            ecmStatusImageView.setImageResource(imageId);
            updateNetworkConnectionTextView();

        }
    }

    /**
     * Mobile and Wi-Fi networks set their own labels; other network types leave the label as it
     * was; with no network the VTU label is shown only when ECM is connected, and the layout is
     * never hidden here.
     */
    private void updateNetworkConnectionTextView() {
        if (this.getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        networkConnectionTextView.setText(getString(R.string.word_cell));
                        driverNetworkLayout.setVisibility(View.VISIBLE);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networkConnectionTextView.setText(getString(R.string.word_wifi));
                        driverNetworkLayout.setVisibility(View.VISIBLE);
                        break;
                }
            } else if (isECMConnected()) {
                networkConnectionTextView.setText(getString(R.string.word_vtu));
                driverNetworkLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the device time warning only when its prompt flag is set and a discrepancy is found,
     * then clears the flag so it appears once.
     */
    private void checkForTimeDiscrepancy() {
        if (driverManager.isTimeWarningPromptShown() && TimeProvider.getInstance().checkForTimeDiscrepancy()) {
            dialogHelper.showTimeWarningDialog();
            driverManager.setShowTimeWarningPrompt(false);
        }
    }

    /**
     * Only three-button events carrying the disconnect dialog id are passed on; the handler opens
     * the system date settings on a positive click.
     */
    public void onEvent(final ThreeButtonAlertDialogButtonClickedEvent event) {
        if(event.getDialogId() == DISCONNECT_FROM_VEHICLE_DIALOG_ID) {
            handleTimeWarningButtonClickedEvent(event);
        }
    }

    private void handleTimeWarningButtonClickedEvent(ThreeButtonAlertDialogButtonClickedEvent event) {
        if (event.positiveButtonClicked()) {
                logger.infoUI("Device time warning dialog: Driver has chosen to set the time");
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }
    }

    /**
     * Any connectivity broadcast just refreshes the network label.
     */
    private BroadcastReceiver connectionStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkConnectionTextView();
        }
    };

    /**
     * Opens the status chooser with the codes available to this dashboard's driver; its item
     * clicks come back as DialogFragmentItemClickedEvent.
     */
    private View.OnClickListener statusOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(statusChangeSpinnerTextView)) {
                List<Integer> availableStatusList = getAvailableStatusCodes();
                StatusSelectionController statusSelectionController = new StatusSelectionController(getActivity(), getFragmentManager(), availableStatusList);
                statusSelectionController.showStatusDialogFragment();
            }
        }
    };

    /**
     * Stores the picked day start time on this driver's configuration and regulation, saves it,
     * logging any database error, and then resumes the status change at the location check.
     */
    private TimePickerDialog.OnTimeSetListener timePickerFragmentListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            DriverUser driver;
            if (stateHolder.isCoDriverDashboard()) {
                driver = ActiveDrivers.getInstance().getCoDriver();
            } else {
                driver = ActiveDrivers.getInstance().getDriver();
            }
            if (driver != null) {
                DriverConfiguration configuration = ActiveDrivers.getInstance().getDriverConfiguration(driver.getId());
                configuration.getConfiguration().setStartHour(hourOfDay);
                configuration.getConfiguration().setStartMin(minute);
                driver.setDriverConfiguration(configuration);
                // The regulation's day start is taken from the configuration just set on the
                // driver, converted to UTC, so the two stay in step.
                driver.getDriverRegulation().setDayStartTime(driver.getDriverConfiguration().getConfiguration().getDayStartTimeInUtc());
                try {
                    UserConfigurationDbService.getInstance().saveUserConfiguration(configuration);
                } catch (SQLException e) {
                    logger.info("Exception saving the configuration to DB");
                }
            }
            checkIfLocationAvailable();

        }
    };

    /**
     * Cancelling the picker keeps the old start time but still continues the status change.
     */
    private DialogInterface.OnCancelListener timePickerFragmentCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            checkIfLocationAvailable();
        }
    };
}
