/*
 * Hosts the drivers' main screen. It is a navigation drawer of sections whose fragments are
 * swapped into one content frame, plus action-bar menu actions, confirmation dialogs and bus
 * events. A drawer click runs setNavigationDrawerSelectedIndex, which either stores the choice in
 * the parcelable state holder or, for the last item, starts the logout prompts. The fragment swap
 * happens in onDrawerClosed, or at once when the drawer is locked open. Dialogs are opened through
 * dialogHelper with an integer ID, and their positive answers come back to
 * onAlertDialogPositiveButtonTapped, which branches on that ID. The state holder survives
 * recreation and carries the selected section, drawer state, progress dialog and status-log tab.
 */
package com.briratro.redbull.ui.navigationdrawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.VehicleStateManager;
import com.briratro.redbull.eventbus.ActionBarNavigationItemSelectedEvent;
import com.briratro.redbull.eventbus.AlertDialogFragmentButtonTappedEvent;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.flurry.FlurryUtils;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;
import com.briratro.redbull.ui.dashboard.DashboardDetailFragment;
import com.briratro.redbull.ui.inspection.InspectionListFragment;
import com.briratro.redbull.ui.login.CoDriverLoginFragment;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.ui.settings.GetConfigurationTask;
import com.briratro.redbull.ui.settings.SettingsListFragment;
import com.briratro.redbull.ui.settings.diagnostic.DiagnosticActivity;
import com.briratro.redbull.ui.settings.diagnostic.GetCorruptPacketPercentageUseCase;
import com.briratro.redbull.ui.shipping.ShippingReferenceFragment;
import com.briratro.redbull.ui.statuslog.StatusLogFragment;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.ui.AboutDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationDrawerActivity extends RedbullActivity {
	
	/**
	 * Bundle key under which onSaveInstanceState stores the state holder and onCreate reads it
	 * back; both must use the same key or a recreated screen loses its selection and dialog state.
	 */
	private static final String STATE_HOLDER_KEY = "NavigationDrawerActivity.STATE_HOLDER_KEY";
	
	/**
	 * Dialog IDs: each dialog shown through dialogHelper carries one, and
	 * onAlertDialogPositiveButtonTapped uses it to choose the action, so every ID must differ from
	 * all other dialog IDs this screen receives, including those from the fragments it hosts.
	 */
	private final int LOGOUT_DIALOG_ID = 1001;
	private final int LOG_UPLOAD_DIALOG_ID = 1002;
	private final int CO_DRIVER_LOGOUT_DIALOG_ID = 1003;
	private final int UNABLE_TO_CHANGE_DRIVER = 1004;
	private final int CANNOT_COMPLETE_SETTINGS_SYNC_NO_CONNECTION = 1005;
	private final int CANNOT_COMPLETE_LOG_UPLOAD_NO_CONNECTION = 1006;
	private final int CONNECTION_TO_VEHICLE_REQUIRED_DIALOG_ID = 1007;
    private final int CO_DRIVER_BECOME_DRIVER_CONFIRMATION_DIALOG_ID = 1008;
    private final int REFRESH_CONFIGURATION_CONFIRMATION_DIALOG_ID = 1009;
    private final int LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID = 1010;
    private final int CODRIVER_LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID = 1011;
    /**
     * Public, and handled in onAlertDialogPositiveButtonTapped: a confirmation with alertData 1
     * turns off the pending-data prompt for the main driver (1018) or the co-driver (1019).
     */
    public static final int OFF_DUTY_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID = 1018;
    public static final int OFF_DUTY_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID = 1019;
    private static final int VTU_VIDEO_DIALOG_ID = 1020;

    /**
     * Seconds to wait for a serial configuration reply before SerialConfigTimeoutTask asks the
     * service to cancel; scheduled as 30 * 1000 = 30000 ms.
     */
    private static final int SERIAL_CONFIG_TIMEOUT_SECONDS = 30;
	
	private final int AWAY_FROM_VEHICLE_WARNING_DIALOG_ID = 1013;
	private final int SETTINGS_REFRESH_FAILURE = 1014;
	private final int HARDWARE_WARNING = 1015;
    private final int LOGOUT_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID = 1016;
    private final int LOGOUT_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID = 1017;
    /**
     * List index of the vehicle inspection item. It matches only when that item is added fourth,
     * after dashboard, status log and co-driver, which setupDrawerListItems does for every rule
     * country except Canada.
     */
    private final int VEHICLE_INSPECTION_NAVIGATION_DRAWER_OPTION_INDEX = 3;
	/**
	 * Request code for BluetoothInitActivity; onActivityResult treats an OK result under this code
	 * as a finished vehicle connection.
	 */
	private final int BLUETOOTH_INIT_ACTIVITY_REQUEST_CODE = 2005;
	
	/**
	 * Selection and dialog state that must outlive recreation; parcelled in onSaveInstanceState
	 * and restored in onCreate.
	 */
	private NavigationDrawerActivityStateHolder stateHolder;
	private DrawerLayout navigationDrawerLayout;
    private ListView navigationDrawerList;
    private ActionBarDrawerToggle navigationDrawerToggle;
    private CharSequence drawerTitle;
    private CharSequence title;
    /**
     * True when the layout reserves the drawer width for the list, so the drawer stays open, has
     * no toggle listener and never fires its open or close callbacks.
     */
    private boolean isNavigationDrawerLocked;
    /**
     * Drawer sections in display order; the last entry is treated as logout by position alone, so
     * it must stay last.
     */
    private ArrayList<NavigationDrawerItem> navDrawerItems;
    private NavigationDrawerListAdapter adapter;
    private DriverManager driverManager;
    private ProgressDialog progressDialog;
    /**
     * Pending timeout for a serial configuration request; null until the serial refresh path
     * starts one, cancelled on GET_DRIVER_CONFIG_SUCCESS.
     */
    private Timer serialConfigTimeout = null;
	private RegulationAlertNotificationManager regulationAlertNotificationManager;
	private TextView driverUsernameTextView;
	private TextView coDriverUsernameTextView;
	private View navigationDrawerListHeader;

    /**
     * Back is swallowed: super is not called, so the back key never finishes this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_drawer_activity_main);

        driverManager = DriverManager.getInstance();
        title = drawerTitle = getTitle();
        
        setupNavigationDrawer();
        progressDialog = new ProgressDialog(this);
        
        NavigationDrawerItem selectedItem;
        // First launch: a fresh state holder and the dashboard, which is always the first list
        // entry.
        if (savedInstanceState == null) {
            stateHolder = new NavigationDrawerActivityStateHolder();
            selectedItem = navDrawerItems.get(0);
        }
        else {
            // Recreation: restore the parcelled state and the section chosen before;
            // getNavigationDrawerSelectedItem falls back to the dashboard if that index no longer
            // exists in the rebuilt list.
            stateHolder = (NavigationDrawerActivityStateHolder) savedInstanceState.getParcelable(STATE_HOLDER_KEY);
            selectedItem = getNavigationDrawerSelectedItem();
        	// A progress dialog that was open before recreation is shown again with its stored
        	// message.
        	if (stateHolder.isProgressDialogVisible()) {
        		showProgressDialog(stateHolder.getProgressDialogMessageId());
            }
        }
        // Selection is applied and the fragment shown directly here because onDrawerClosed does
        // not run on start-up.
        setNavigationDrawerSelectedIndex(navDrawerItems.indexOf(selectedItem));
        switchFragmentsToSelectedNavigationDrawer(selectedItem);
        
        regulationAlertNotificationManager = RegulationAlertNotificationManager.getInstance();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Notification taps carry this boolean extra; regulation alerts are cleared only when it
    	// is present and true.
    	if(intent.getExtras()!=null && intent.getExtras().containsKey("NotificationManager.NOTIFICATION_MANAGER_INTENT_KEY")){
    		boolean notificationManagerIntent = intent.getExtras().getBoolean("NotificationManager.NOTIFICATION_MANAGER_INTENT_KEY");
    		if(notificationManagerIntent){
    			regulationAlertNotificationManager.clearRegulationAlerts();
    		}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
        super.onSaveInstanceState(outState);
    }
   
    @SuppressLint("InflateParams")
	private void setupNavigationDrawer() 
    {
        navigationDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        setupDrawerListItems();
        
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_container);
		// The drawer is locked open only when the content frame's left margin equals the drawer
		// width rounded up to whole pixels, as in a layout where list and content sit side by
		// side; e.g. a 240.5 px drawer needs a 241 px margin. The transparent scrim leaves the
		// content undimmed.
		if (((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).leftMargin == (int) Math.ceil(getResources().getDimension(R.dimen.drawer_size))) {
			navigationDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, navigationDrawerList);
			navigationDrawerLayout.setScrimColor( Color.TRANSPARENT ); 
			isNavigationDrawerLocked = true;
		}
		
        navigationDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		navigationDrawerListHeader = inflater.inflate(R.layout.nav_drawer_list_header_item, null);
		// The header is added before setAdapter and is not selectable, so every position the list
		// reports is one more than the item's index in navDrawerItems.
		navigationDrawerList.addHeaderView(navigationDrawerListHeader, null, false);
		adapter = new NavigationDrawerListAdapter(getApplicationContext(), navDrawerItems);
        navigationDrawerList.setAdapter(adapter);
        navigationDrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
         
        // A locked drawer cannot be toggled, so the home button is enabled only when the drawer
        // can open and close.
        if (!isNavigationDrawerLocked) {
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
        }
        
        navigationDrawerToggle = new ActionBarDrawerToggle(this, navigationDrawerLayout, null,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
            	stateHolder.setNavigationDrawerOpened(false);
                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
                NavigationDrawerItem selectedItem = getNavigationDrawerSelectedItem();
                getSupportActionBar().setSubtitle(selectedItem.getSubtitle());
                switchFragmentsToSelectedNavigationDrawer(selectedItem);
            }

            @Override
			public void onDrawerOpened(View drawerView) {
                stateHolder.setNavigationDrawerOpened(true);
                changeNavigationModeToStandard();
                updateNavigationDrawerListHeader();
                supportInvalidateOptionsMenu();
            }
        };
        
        // Only an unlocked drawer gets the toggle as listener, which is why a locked drawer never
        // triggers the callbacks above.
        if (!isNavigationDrawerLocked) {
        	navigationDrawerLayout.setDrawerListener(navigationDrawerToggle);
        }
        // Needs navigationDrawerListHeader, inflated above, and must run before any header update.
        setupNavigationDrawerListHeader();
    }

    /**
     * Used while the drawer is open: drawer title and no subtitle.
     */
    private void changeNavigationModeToStandard() {
        getSupportActionBar().setTitle(drawerTitle);
    	getSupportActionBar().setSubtitle(null);
	}

	/**
	 * Builds the sections in a fixed order: dashboard, status log and co-driver. When a regulation
	 * exists, inspection follows (except for Canada), then shipping reference, video tutorial,
	 * settings and logout. Video tutorial and logout carry no fragment and are handled as actions
	 * in changeSelectedNavigationDrawerOption.
	 */
	private void setupDrawerListItems() 
    {
    	navDrawerItems = new ArrayList<NavigationDrawerItem>();
        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_dashboard), R.drawable.nav_drawer_dashboard, 
        		new DashboardDetailFragment(), "DashboardDetailFragment.DASHBOARD_DRIVER_DETAIL_FRAGMENT_TAG"));
        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.status_log_title), R.drawable.nav_drawer_status_history, 
        		new StatusLogFragment(), "StatusLogFragment.StatusLogFragment", createStatusLogNavigationItems()));
        // The co-driver slot shows that driver's dashboard when one is signed in, otherwise the
        // co-driver login form; changeCoDriverFragment swaps it later as co-drivers log in and
        // out.
        Fragment coDriverFragment;
        if (ActiveDrivers.getInstance().getCoDriver() != null) {
            coDriverFragment = DashboardDetailFragment.newInstance(true);
        }
        else {
            coDriverFragment = new CoDriverLoginFragment();
        }
        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_co_driver_dashboard), R.drawable.nav_drawer_codriver, 
        		coDriverFragment, ""));
        
        // Without a regulation only the first three items are created and the main driver is
        // logged out.
        if (ActiveDrivers.getInstance().getDriverRegulation() != null) {
        	if (ActiveDrivers.getInstance().getDriverRegulation().getRuleCountry() != RuleTypes.RuleCountry.CANADA) {
        		createInspectionListNavigationDrawerItem();
        	}
        	navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_shipping_reference), R.drawable.nav_drawer_shipping_reference, 
        			ShippingReferenceFragment.newInstance(R.string.shipping_reference_empty_message), "ShippingReferenceFragment.SHIPPING_REFERENCE_FRAGMENT_TAG"));
	        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_video_tutorial), R.drawable.nav_drawer_video));
	        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_settings), R.drawable.nav_drawer_settings, 
	        		new SettingsListFragment(), SettingsListFragment.SETTINGS_LIST_FRAGMENT_TAG));
	        navDrawerItems.add(new NavigationDrawerItem(getString(R.string.main_menu_option_logout), R.drawable.nav_drawer_logout));
        }
        else {
        	logger.error("The driver configuration is null. This should not happen. Logging out user");
        	driverManager.logout(ActiveDrivers.getInstance().getDriverId(false), true, false);
        }
    }

	/**
	 * Inspection item, using the demo-mode empty message in simulator mode and the current vehicle
	 * name as its subtitle.
	 */
	private void createInspectionListNavigationDrawerItem() {
		int emptyListMessageId = R.string.inspection_list_empty_message;
		if (ActiveDrivers.getInstance().isInSimulatorMode())
		{
			emptyListMessageId = R.string.inspection_list_empty_message_demo_mode;
		}
		NavigationDrawerItem inspectionList = new NavigationDrawerItem(getString(R.string.main_menu_option_vehicle_inspection), R.drawable.nav_drawer_vehicle_inspection,
				InspectionListFragment.newInstance(emptyListMessageId , ActiveDrivers.getInstance().isInSimulatorMode()),
				"InspectionListFragment.INSPECTION_LIST_FRAGMENT_TAG", true);
		inspectionList.setSubtitle(VehicleManager.getInstance().getVehicleName());
		navDrawerItems.add(inspectionList);
	}
	
	/**
	 * Falls back to the first item when the stored index is outside the list, e.g. index 6 saved
	 * while the rebuilt list has only 3 items; the failure is logged.
	 */
	private NavigationDrawerItem getNavigationDrawerSelectedItem() {
    	NavigationDrawerItem ndi = navDrawerItems.get(0);
    	try{
    		ndi = navDrawerItems.get(stateHolder.getDrawerSelectedOption());
    	} catch(IndexOutOfBoundsException e){
    		FMLogger.getInstance().error("Cannot get selected drawer");
    	}
		return ndi;
	}
	
    /**
     * Shared entry point for clicks, start-up and jumps from dialogs or results. It updates the
     * items' selected flags and refreshes the inspection subtitle when that index is chosen. Then
     * it performs the section change or the action.
     */
    private void setNavigationDrawerSelectedIndex(int position) {
    	NavigationDrawerItem selectedNavDrawerItem = navDrawerItems.get(position);
    	deselectIfLogoutClicked(position, selectedNavDrawerItem, selectedNavDrawerItem.isVehicleConnectionRequired() && isMissingRequiredConnection());
    	if(position == VEHICLE_INSPECTION_NAVIGATION_DRAWER_OPTION_INDEX){
    		updateVehicleInspectionSubTitle();
    	}
		changeSelectedNavigationDrawerOption(position);
	}

	/**
	 * Marks the given item as the only selected one. Nothing changes for the last (logout) item or
	 * when connectionRequiredCheck is true, so the previous highlight stays.
	 */
	private void deselectIfLogoutClicked(int position, NavigationDrawerItem selectedNavDrawerItem, boolean connectionRequiredCheck) {
		if (position != navDrawerItems.size()-1 && !connectionRequiredCheck) {
	        for (NavigationDrawerItem item : navDrawerItems) {
				item.setSelected( false );
			}
			selectedNavDrawerItem.setSelected( true );
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
	    if (navigationDrawerToggle.onOptionsItemSelected(item)) { 
	    	return true;
	    }
		switch (item.getItemId()) {
			// Refresh only asks for confirmation here; the work happens in
			// onAlertDialogPositiveButtonTapped under
			// REFRESH_CONFIGURATION_CONFIRMATION_DIALOG_ID.
			case R.id.refreshConfigurationButton: 
	            logger.infoUI("Showing Dialog: " + getApplicationContext().getString(R.string.settings_refresh_confirmation_message));
	            dialogHelper.showAlertDialog(REFRESH_CONFIGURATION_CONFIRMATION_DIALOG_ID,
	                    R.string.settings_refresh_confirmation_message,
	                    R.string.settings_refresh_confirmation_title,
	                    AlertDialogFragment.DialogType.YES_NO_BUTTONS);
	            break;
			case R.id.log_upload:
				String dialogString = getApplicationContext().getString(R.string.menu_log_upload_dialog_text);
				// A stored last upload time of 0 means none is recorded, so the time line is
				// appended only when nonzero, formatted in the driver's selected time zone.
				if (driverManager.getLastLogUploadTime() != 0) {
					DriverTimezone driverTimezone = DriverManager.getInstance().
							getSelectedTimezone(ActiveDrivers.getInstance().getDriver().getId());
					dialogString += getApplicationContext().getString(R.string.menu_log_upload_dialog_time_text) + 
							DateUtils.utcMillisToDriverLocalDateTimeString(driverManager.getLastLogUploadTime(), driverTimezone);
				}
				dialogHelper.showAlertDialog(LOG_UPLOAD_DIALOG_ID, dialogString,
						R.string.menu_log_upload, AlertDialogFragment.DialogType.OK_CANCEL_BUTTONS);
				break;
            case R.id.codriver_logout:
            	DriverUser driver = ActiveDrivers.getInstance().getCoDriver();
            	// Nothing happens without a co-driver. An on-duty co-driver gets the on-duty
            	// wording, others the plain question; both IDs lead to the same logout.
            	if (driver != null) {
            		// 3 is the on duty status code
                	if (driverManager.getCurrentStatusCode(driver.getId()) == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING) {
                		logger.infoUI("Showing Dialog: " + getApplicationContext().getString(R.string.logout_on_duty_prompt_question));
                		dialogHelper.showAlertDialog(CODRIVER_LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, 
                                                     R.string.logout_on_duty_prompt_question,
                                                     AlertDialogFragment.DialogType.YES_NO_BUTTONS);
                	} else {
                		logger.infoUI("Showing Dialog: " + getApplicationContext().getString(R.string.logout_codriver_prompt_question));
                		dialogHelper.showAlertDialog(CO_DRIVER_LOGOUT_DIALOG_ID, R.string.logout_codriver_prompt_question,
                				AlertDialogFragment.DialogType.YES_NO_BUTTONS);
                	}
                    // When the co-driver's pending-data prompt is enabled and any sync queue still
                    // holds items, a second dialog with a checkbox is opened after the logout
                    // question.
                    if(SessionDriverPersistence.init(this).isPendingDataPromptShown(ActiveDrivers.getInstance().getDriverId(true))
                            && getPendingDataCount() > 0) {
                        logger.infoUI("Pending data prompt on logout was displayed for co-driver.");
                        FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.PDATA_LOGOUT, FlurryUtils.Area.TRIGGERED);
                        dialogHelper.showAlertDialog(LOGOUT_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID,
                                                     R.string.logout_pending_data_prompt_question,
                                                     AlertDialogFragment.DialogType.ONE_OK_BUTTON_CHECKBOX);
                    }
            	}
                break;
            case R.id.menu_diagnostic:
                startDiagnosticActivity();
                break;
	        case R.id.menu_about:
	        	logger.infoUI("Displaying About dialog");
	            showAboutDialogFragment();
	            break;
			// Switching roles is refused while the vehicle is moving or the main driver is in
			// driving status; otherwise confirmation is asked first.
			case R.id.codriver_become_main_driver:
				// 2 is the driving status code
				if (VehicleStateManager.isVehicleInMotion() ||
						driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriver().getId()) == ClassConstants.STATUS_CODE_DRIVING)
				{
                    logger.infoUI("Displaying dialog: " + getApplicationContext().getString(R.string.menu_co_driver_become_main_driver_fail));
                    dialogHelper.showAlertDialog(UNABLE_TO_CHANGE_DRIVER, R.string
							.menu_co_driver_become_main_driver_fail,
							AlertDialogFragment.DialogType.ONE_OK_BUTTON);
 				}
				else
				{
                    logger.infoUI("Displaying dialog: " + getApplicationContext().getString(R.string.codriver_become_main_driver_confirmation_message));
                    dialogHelper.showAlertDialog(CO_DRIVER_BECOME_DRIVER_CONFIRMATION_DIALOG_ID,
							R.string.codriver_become_main_driver_confirmation_message,
							R.string.codriver_become_main_driver_confirmation_title,
							AlertDialogFragment.DialogType.YES_NO_BUTTONS);
				}
				break;
			default:
				break;
		}

        // Reached after every case except a toggle tap, so the base activity still sees each menu
        // item.
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Does nothing on a locked drawer, which must stay open.
	 */
	public void closeDrawer() {
		if (!isNavigationDrawerLocked) {
			navigationDrawerLayout.closeDrawer(navigationDrawerList);
		}
	}
    
	/**
	 * True when no vehicle is connected or the app runs in simulator mode.
	 */
	private boolean isMissingRequiredConnection() {
		return ((!VehicleManager.getInstance().isConnectedToVehicle()) 
				|| ActiveDrivers.getInstance().isInSimulatorMode());
	}
	
	/**
	 * Keeps the inspection subtitle in step with the vehicle VehicleManager currently reports.
	 */
	private void updateVehicleInspectionSubTitle() {
		NavigationDrawerItem vehicleInspectionItem = navDrawerItems.get(VEHICLE_INSPECTION_NAVIGATION_DRAWER_OPTION_INDEX);
		vehicleInspectionItem.setSubtitle(VehicleManager.getInstance().getVehicleName());
	}
	
    /**
     * Sum of the four sync queues; any value above zero lets the pending-data prompt appear on
     * logout.
     */
    private int getPendingDataCount() {
        int totalPendingItems = InspectionQueueManager.getInspectionSyncQueueCount() +
                StatusQueueManager.getStatusSyncQueueNonDiagnosticCount() +
                AssignmentQueueManager.getAssignmentSyncQueueCount() +
                StatusQueueManager.getStatusSyncQueueDiagnosticCount();
        return totalPendingItems;
    }

    /**
     * The last position is logout and builds the matching confirmation. Other positions either
     * stop on a missing vehicle connection, launch the video tutorial, or record the section as
     * selected. The fragment itself is swapped later by switchFragmentsToSelectedNavigationDrawer.
     */
    private void changeSelectedNavigationDrawerOption(int position) {
		if (position == navDrawerItems.size()-1) {
			closeDrawer();
			int currentStatus;
			// A missing main driver makes getDriver().getId() throw; that case forces a logout
			// with id 0 instead of asking.
			try{
				currentStatus = driverManager.getCurrentStatusCode(ActiveDrivers.getInstance().getDriver().getId());
			} catch(NullPointerException e){
				logger.error("NPE getting current status - cannot get drivers id");
				driverManager.logout(0, true, false);
				return;
			}
			// Without a co-driver, id 0 is used for the status lookups below.
			final int coDriverId = ActiveDrivers.getInstance().getCoDriver() == null ? 0 : ActiveDrivers.getInstance().getCoDriver().getId();
			// Status codes: 3 is on duty, 2 is driving
			if (currentStatus == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING || currentStatus == ClassConstants.STATUS_CODE_DRIVING) {
				// The message depends on both statuses: e.g. main driver driving and co-driver on
				// duty gives the driving-and-co-driver question. Every on-duty or driving variant
				// uses LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID and only the plain case uses
				// LOGOUT_DIALOG_ID; both confirm the same logout.
				if (currentStatus == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING) {
					if (driverManager.getCurrentStatusCode(coDriverId) == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING) {
						dialogHelper.showAlertDialog(LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, R.string.logout_on_duty_prompt_and_codriver_question, 
								R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
					}
					else {
						dialogHelper.showAlertDialog(LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, R.string.logout_on_duty_prompt_question, 
								R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
					}
				}
				else {
					if (driverManager.getCurrentStatusCode(coDriverId) == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING) {
						dialogHelper.showAlertDialog(LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, R.string.logout_driving_prompt_and_codriver_question, 
								R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
					}
					else {
						dialogHelper.showAlertDialog(LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, R.string.logout_driving_prompt_question, 
								R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
					}
				}
			}
			else {
				if (driverManager.getCurrentStatusCode(coDriverId) == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING) {
					dialogHelper.showAlertDialog(LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID, R.string.logout_on_duty_codriver_prompt_question, 
							R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
				}
				else {
					dialogHelper.showAlertDialog(LOGOUT_DIALOG_ID, R.string.logout_prompt_question, 
							R.string.logout_prompt_question_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
				}
			}
			// The pending-data notice is opened after the logout question, under its own ID, and
			// only when that driver's prompt setting is on and data is still queued.
			if(SessionDriverPersistence.init(this).isPendingDataPromptShown(ActiveDrivers.getInstance().getDriverId(false))
                    && getPendingDataCount() > 0) {
                logger.infoUI("Pending data prompt on logout was displayed for main driver.");
                FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.PDATA_LOGOUT, FlurryUtils.Area.TRIGGERED);
                dialogHelper.showAlertDialog(LOGOUT_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID,
                                             R.string.logout_pending_data_prompt_question,
                                             AlertDialogFragment.DialogType.ONE_OK_BUTTON_CHECKBOX);
            }
        }
		else {
			getSupportActionBar().setSubtitle(null);
			NavigationDrawerItem navDrawerItem = navDrawerItems.get(position);
			//When the user has selected Vehicle Inspection drawer option without required connection. (disabled list item)
			if (navDrawerItem.isVehicleConnectionRequired() && isMissingRequiredConnection() && !ActiveDrivers.getInstance().isInSimulatorMode())
			{
				// Reached only when no vehicle is connected and the app is not in simulator mode.
				// isMissingRequiredConnection alone is also true in simulator mode, so simulator
				// users can still open the section.
				closeDrawer();
				dialogHelper.showAlertDialog(CONNECTION_TO_VEHICLE_REQUIRED_DIALOG_ID,
						R.string.vehicle_connection_required,
						R.string.vehicle_connection_required_title, 
						AlertDialogFragment.DialogType.YES_NO_BUTTONS);
			}
			else if (getString(R.string.main_menu_option_video_tutorial).equals(navDrawerItems.get(position).getTitle())) {
				closeDrawer();
                logger.infoUI("Video tutorial menu item selected");
                FlurryUtils.logEvent(FlurryUtils.Section.MMENU, FlurryUtils.Page.TUTORIAL);
                checkWifiAndShowTutorialView();
			}
			else {
				// Only regular sections reach here; the stored index is what onDrawerClosed and
				// recreation read back.
				stateHolder.setDrawerSelectedOption(position);
				navigationDrawerList.setItemChecked(position, true);
				navigationDrawerList.setSelection(position);
				getSupportActionBar().setSubtitle(navDrawerItem.getSubtitle());
				setTitle(navDrawerItem.getTitle());
				closeDrawer();
			}
		}
	}
    
    /**
     * Replaces the content frame only when no fragment with the item's tag is attached. Choosing
     * the section already shown, or one the FragmentManager restored after recreation, therefore
     * keeps that fragment. The bar then shows the drawer title while the drawer is open; otherwise
     * it shows the item's list navigation, which changeNavigationModeToList turns off when the
     * item has none.
     */
    private void switchFragmentsToSelectedNavigationDrawer(NavigationDrawerItem navDrawerItem) {
    	Fragment fragment = navDrawerItem.getFragment();
        if (fragment != null) {
	    	FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.findFragmentByTag(navDrawerItem.getFragmentTag()) == null) {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, navDrawerItem.getFragmentTag()).commit();
	        }
        }
    	if (stateHolder.isNavigationDrawerOpened()) {
    		changeNavigationModeToStandard();
    	}
    	else {
    		changeNavigationModeToList(navDrawerItem.getNavigationItems(), stateHolder.getStatusLogSelectedNavigationItemPosition());
    	}
	}
    
    @Override
	public void setTitle(CharSequence title) {
        // Kept so that onDrawerClosed can restore the section title after the drawer title was
        // shown.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the restored drawer state.
        navigationDrawerToggle.syncState();
        // A sticky EventBusCodes posted before this screen existed is removed and then handled, so
        // it is processed only once.
        EventBusCodes event = EventBus.getDefault().getStickyEvent(EventBusCodes.class);
		if (event != null) {
			EventBus.getDefault().removeStickyEvent(event);
			handleEventBusCodeEvents(event);
		}
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navigationDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Routes positive answers by dialog ID; IDs without a branch do nothing. alertData carries
     * per-dialog data: the notification to remove for a regulation alert, and the value 1 that the
     * pending-data branches require.
     */
    @Override
    public void onAlertDialogPositiveButtonTapped(int alertId, int alertData) {
    	// 2000: delete shipping reference confirmation
    	if (alertId == ShippingReferenceFragment.DELETE_CONFIRMATION_DIALOG_ID) {
    		// Acts only while the shipping fragment is attached under that tag.
    		ShippingReferenceFragment fragment = (ShippingReferenceFragment) getSupportFragmentManager().findFragmentByTag("ShippingReferenceFragment.SHIPPING_REFERENCE_FRAGMENT_TAG");
        	if (fragment != null) {
        		fragment.deleteShippingReference();
        	}
    	}
    	else if (alertId == LOGOUT_DIALOG_ID || alertId == LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID) {
            // Logout runs only while driver info is still present.
            if (ActiveDrivers.getInstance().getDriverInfo() != null) {
                logger.infoUI("Driver confirms logout from dialog");
                driverManager.logout(ActiveDrivers.getInstance().getDriver().getId(), false, false);
            }
        }

		else if (alertId == LOG_UPLOAD_DIALOG_ID) {
			// The upload is flagged as required before the network check, so it stays requested
			// when the device is offline.
			driverManager.setLogUploadRequired(true);
			if (NetworkUtils.isDeviceOnline()) {
				// Corrupt packet figures are logged only while a vehicle is connected, before the
				// upload service starts.
				if (VehicleManager.getInstance().isConnectedToVehicle()) {
					GetCorruptPacketPercentageUseCase.logCorruptPacketInfo(FMLogger.getInstance());
				}
				logger.infoUI("Driver has requested a diagnostic log upload");
				ServiceManager.startLogUploadService(getApplicationContext());
			} else {
				logger.infoUI("Display dialog: cannot upload log immediately");
				dialogHelper.showAlertDialog(CANNOT_COMPLETE_LOG_UPLOAD_NO_CONNECTION,
						R.string.menu_log_upload_no_connection_text,
						AlertDialogFragment.DialogType.ONE_OK_BUTTON);
			}

        }
		else if (alertId == CO_DRIVER_LOGOUT_DIALOG_ID || alertId == CODRIVER_LOGOUT_ON_DUTY_CONFIRMATION_DIALOG_ID){
            if (ActiveDrivers.getInstance().getCoDriver() != null) {
                logger.infoUI("Codriver confirms logout from dialog");
                if (ActiveDrivers.getInstance().getCoDriver() != null) {
                	driverManager.logout(ActiveDrivers.getInstance().getCoDriver().getId(), false, false);
                }
            }
        }
		else if (alertId == CONNECTION_TO_VEHICLE_REQUIRED_DIALOG_ID){
            logger.infoUI("Driver has initiated vechile connection from vehicle inspection screen");
			startBluetoothActivity(102);
		}
		// 2011: prompt for scanner connection from the dashboard
		else if (alertId == DashboardDetailFragment.SEARCH_VEHICLES_DIALOG_ID) {
			logger.infoUI("Driver has navigated to Bluetooth screen from dashboard");
			// Before the Bluetooth screen opens, automatic reconnection is cancelled and the
			// current vehicle and paired IMEI are dropped.
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.CANCEL_AUTOMATIC_RECONNECTION));
			VehicleManager.getInstance().disconnectFromVehicleAndClearPairedIMEI();
			startBluetoothActivity(101);
		}
		else if (alertId == CO_DRIVER_BECOME_DRIVER_CONFIRMATION_DIALOG_ID){
            logger.infoUI("Switching codriver to become main driver");
            // After the roles swap, the header names are refreshed and the dashboard is selected
            // and shown.
            ActiveDrivers.getInstance().switchDrivers();
            updateNavigationDrawerListHeader();
            setNavigationDrawerSelectedIndex(0);
            switchFragmentsToSelectedNavigationDrawer(getNavigationDrawerSelectedItem());
		}
		else if (alertId == REFRESH_CONFIGURATION_CONFIRMATION_DIALOG_ID) {
			// Refresh sources are tried in order: the REST task when online, then the serial path
			// through a connected box with sync enabled, else a no-connection notice. Only the
			// serial path starts a timeout; the progress dialog is closed by the config success or
			// failure events.
			if (NetworkUtils.isDeviceOnline()) {
				logger.infoUI("Requested configuration refresh from REST API");
				showProgressDialog(R.string.settings_refreshing_config);
				new GetConfigurationTask(getApplicationContext(), false).execute();
			}
			else if (BoxConnector.getInstance().isBoxConnected() && BoxConnector.isVtuSyncEnabled(getApplicationContext())) {
				logger.infoUI("Requested configuration refresh from Serial connection");
				Driver driver = ActiveDrivers.getInstance().getDriverInfo();
				if (driver != null) {
					showProgressDialog(R.string.settings_refreshing_config);
					SerialQueueManager.getSerialConfiguration(driver.getAuthToken(), driver.getAccountId(),
							driver.getDriverId(), false, false, getApplicationContext());
					// Started after the request. It is cancelled on success; otherwise, after 30
					// s, SerialConfigTimeoutTask asks the service to cancel the request.
					serialConfigTimeout = new Timer();
					serialConfigTimeout.schedule(new SerialConfigTimeoutTask(), SERIAL_CONFIG_TIMEOUT_SECONDS * 1000);
				} else {
					logger.error("Driver is null - cannot refresh config");
				}

			}
			else {
				logger.infoUI("Showing Dialog: " + R.string.settings_sync_no_connection);
				dialogHelper.showAlertDialog(CANNOT_COMPLETE_SETTINGS_SYNC_NO_CONNECTION,
						R.string.settings_sync_no_connection,
						AlertDialogFragment.DialogType.ONE_OK_BUTTON);
			}
		}
		// 20000: regulation alert dialog
		else if (alertId == ClassConstants.REGULATION_ALERT_ID) {
			// alertData identifies the notification to remove.
			RegulationAlertNotificationManager.getInstance().removeNotification(alertData);
		}
        else if(alertId == LOGOUT_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID && alertData == 1) {
            SessionDriverPersistence.init(getApplicationContext())
                    .setPendingDataPrompt(false, ActiveDrivers.getInstance().getDriverId(false));
        }
        else if(alertId == LOGOUT_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID && alertData == 1) {
            SessionDriverPersistence.init(getApplicationContext())
                    .setPendingDataPrompt(false, ActiveDrivers.getInstance().getDriverId(true));
        }
        else if(alertId == OFF_DUTY_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID && alertData == 1) {
            SessionDriverPersistence.init(getApplicationContext())
                    .setPendingDataPrompt(false, ActiveDrivers.getInstance().getDriverId(false));
        }
        else if(alertId == OFF_DUTY_CO_DRIVER_PENDING_DATA_PROMPT_DIALOG_ID && alertData == 1) {
            SessionDriverPersistence.init(getApplicationContext())
                    .setPendingDataPrompt(false, ActiveDrivers.getInstance().getDriverId(true));
        }
		else if (alertId == InspectionListFragment.DVIR_CHECK_STATUS_DIALOG_ID) {
			setNavigationDrawerSelectedIndex(0);
			switchFragmentsToSelectedNavigationDrawer(getNavigationDrawerSelectedItem());
		}
    }

    private void startDiagnosticActivity() {
        Intent diagnosticIntent = new Intent(this, DiagnosticActivity.class);
        startActivity(diagnosticIntent);
    }

	/**
	 * valueCode travels as the calling_activity_code extra; the result comes back to
	 * onActivityResult under BLUETOOTH_INIT_ACTIVITY_REQUEST_CODE.
	 */
	private void startBluetoothActivity(int valueCode) {
		Intent bluetoothIntent = new Intent(this, BluetoothInitActivity.class);
		bluetoothIntent.putExtra("calling_activity_code", valueCode);
		startActivityForResult(bluetoothIntent, BLUETOOTH_INIT_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Finds the two name views in the inflated header and sets their typeface; these fields must
	 * be set before updateNavigationDrawerListHeader runs.
	 */
	private void setupNavigationDrawerListHeader() {
		driverUsernameTextView = (TextView) navigationDrawerListHeader.findViewById(R.id.headerDriverUsernameTextView);
		driverUsernameTextView.setTypeface(RedbullApplication.getRobotoLight());
		coDriverUsernameTextView = (TextView) navigationDrawerListHeader.findViewById(R.id.headerCoDriverUsernameTextView);
		coDriverUsernameTextView.setTypeface(RedbullApplication.getRobotoLight());
		updateNavigationDrawerListHeader();
	}
	
	/**
	 * The co-driver line shows the not-logged-in text when no co-driver info exists.
	 */
	private void updateNavigationDrawerListHeader() {
		driverUsernameTextView.setText(ActiveDrivers.getInstance().getDriverName(false));
		coDriverUsernameTextView.setText(ActiveDrivers.getInstance().getCoDriverInfo() == null ? getString(R.string.nav_drawer_co_driver_not_logged) : 
			ActiveDrivers.getInstance().getDriverName(true));
	}
	
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The list has a header view at position 0
        	setNavigationDrawerSelectedIndex(position-1);
        	// A locked drawer never closes (no onDrawerClosed), so the chosen section is shown at once.
        	if (isNavigationDrawerLocked) {
        		switchFragmentsToSelectedNavigationDrawer(getNavigationDrawerSelectedItem());
        	}
        }
    }
    
    /**
     * Linear search by exact title; returns the first match, or null when nothing matches.
     */
    public NavigationDrawerItem findNavigationDrawerItem(String title) {
    	for (NavigationDrawerItem item : navDrawerItems) {
			if (item.getTitle().equals(title)) {
				return item;
			}
		}
    	return null;
    }
    
    /**
     * Removes an About fragment found under its tag and records the transaction on the back stack
     * before showing a new instance.
     */
    private void showAboutDialogFragment() {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("AboutDialogFragment.ABOUT_DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        AboutDialogFragment.newInstance().show(ft, "dialog");
    }

	/**
	 * Replaces the co-driver section's fragment and tag, refreshes the header and shows that
	 * fragment at once, whichever section was selected. Does nothing if no item has the co-driver
	 * title.
	 */
	private void changeCoDriverFragment(boolean coDriverLogged) {
		NavigationDrawerItem drawerItem = findNavigationDrawerItem(getString(R.string.main_menu_option_co_driver_dashboard));
		if (drawerItem != null) {
			if (coDriverLogged) {
				DashboardDetailFragment coDriverDashboard = DashboardDetailFragment.newInstance(true);
				drawerItem.setFragment(coDriverDashboard);
				drawerItem.setFragmentTag("DashboardDetailFragment.DASHBOARD_CODRIVER_DETAIL_FRAGMENT_TAG");
			}
			else {
				CoDriverLoginFragment loginFragment = new CoDriverLoginFragment();
				drawerItem.setFragment(loginFragment);
				drawerItem.setFragmentTag("CoDriverLoginFragment.CO_DRIVER_LOGIN_FRAGMENT_TAG");
			}
			updateNavigationDrawerListHeader();
			switchFragmentsToSelectedNavigationDrawer(drawerItem);
		}
	}
	
	/**
	 * Labels for the status log's action-bar list: log first, graph second.
	 */
	private ArrayList<String> createStatusLogNavigationItems() {
		ArrayList<String> navigationItems = new ArrayList<String>();
		navigationItems.add(getString(R.string.status_log_log_tab));
		navigationItems.add(getString(R.string.status_log_graph_tab));
		return navigationItems;
	}
    
    /**
     * Null or empty items, or a negative position, reset the bar to standard mode and clear its
     * callbacks. Otherwise a spinner of the items replaces the title.
     */
    private void changeNavigationModeToList(ArrayList<String> navigationItems, int selectedItemPosition) {
    	if (navigationItems == null || navigationItems.size() == 0 || selectedItemPosition < 0) {
    		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setListNavigationCallbacks(null, null);
    	}
    	else {
    		ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, navigationItems);
    		getSupportActionBar().setTitle(null);
    		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    		getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// 1 is the status log drawer position
					if (stateHolder.getDrawerSelectedOption() == 1) {
						// A tab pick is stored for recreation and posted on the bus only while
						// status log is the selected section; e.g. position 1 is the graph tab.
						stateHolder.setStatusLogSelectedNavigationItemPosition(itemPosition);
						EventBus.getDefault().post(new ActionBarNavigationItemSelectedEvent(itemPosition));
					}
					return true;
				}
			});
    		// A stored position beyond the items is ignored and the spinner keeps its default.
    		if (selectedItemPosition < navigationItems.size()) {
    			getSupportActionBar().setSelectedNavigationItem(selectedItemPosition);
    		}
    	}
    }

    @Override
    public void onEvent(LogoutCompleteEvent event) {
    	if (event.isCoDriver()) {
        	if (event.isUpgradeRequired()) {
                Intent driverLogoutComplete = new Intent(this, LoginActivity.class);
                driverLogoutComplete.putExtra("LOGOUT_FROM_MENU", true);
                driverLogoutComplete.putExtra("UPGRADE_REQUIRED", true);
                startActivity(driverLogoutComplete);
                finish();
        	}
        	else if (event.isForcedLogout()) {
                Intent driverLogoutComplete = new Intent(this, LoginActivity.class);
                driverLogoutComplete.putExtra("LOGOUT_FROM_MENU", true);
                driverLogoutComplete.putExtra("FORCED_LOGOUT", true);
                startActivity(driverLogoutComplete);
                finish();
        	}
        	changeCoDriverFragment(false);
        }
    	else {
        	super.onEvent(event);
        }
    }

    @Override
    public void onEvent(AlertDialogFragmentButtonTappedEvent event) {
        // 3016: cellular data warning dialog
        if(event.getAlertDialogId() == DashboardDetailFragment.CELLULAR_DATA_CONNECTION_DIALOG_ID && event.isPositiveButtonTapped()) {
            // Only the positive button of the cellular warning opens the tutorial; closing it does
            // nothing here.
            logger.infoUI("Going to video tutorial from WIFI alert dialog.");
            FlurryUtils.logEvent(FlurryUtils.Section.WIFI_MSG, FlurryUtils.Page.VTU, FlurryUtils.Area.TUTORIAL_GO);
            showVideoTutorialView();
        }
    }

	/**
	 * greenrobot EventBus calls onEventMainThread on the main thread, so the dialogs below can be
	 * shown directly.
	 */
	public void onEventMainThread(EventBusCodes event) {
		handleEventBusCodeEvents(event);
	}
	
	/**
	 * Config results close the refresh progress dialog. Config failures, serial failures and a
	 * missing time zone also show a SETTINGS_REFRESH_FAILURE notice. Hardware warnings beep, and
	 * API_UPGRADE_REQUIRED only closes the dialog.
	 */
	private void handleEventBusCodeEvents(EventBusCodes event) {
		switch (event.getTaskIdentifier()) {
			case EventBusCodes.GET_DRIVER_CONFIG_FAIL:
	    		dismissProgressDialog(true);
                logger.infoUI("Showing Dialog: " + R.string.settings_refresh_fail);
	    		dialogHelper.showAlertDialog(SETTINGS_REFRESH_FAILURE, R.string.settings_refresh_fail, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
	    		break;
            case EventBusCodes.GET_DRIVER_CONFIG_SUCCESS:
                // Success stops a pending serial timeout so its cancel request is never sent; the
                // check covers REST refreshes, where no timer exists.
                if (serialConfigTimeout != null) 
                {
                    serialConfigTimeout.cancel();
                }
                dismissProgressDialog(true);
                break;
			case EventBusCodes.CO_DRIVER_LOGGED_IN: 
				changeCoDriverFragment(true);
	    		break;
			case EventBusCodes.SERIAL_CONFIG_FAILURE:
	    		dismissProgressDialog(true);
                logger.infoUI("Showing Dialog: " + R.string.settings_refresh_fail);
	    		dialogHelper.showAlertDialog(SETTINGS_REFRESH_FAILURE, R.string.settings_refresh_fail, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
	    		break;
			case EventBusCodes.HARDWARE_ECM_WARNING:
                logger.infoUI("Showing Dialog: " + R.string.warning_dialog_hardware_ecm);
	    		dialogHelper.showAlertDialogWithSystemBeep(HARDWARE_WARNING, R.string.warning_dialog_hardware_ecm, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
	    		break;	
			case EventBusCodes.HARDWARE_BLUETOOTH_WARNING:
                logger.infoUI("Showing Dialog: " + R.string.warning_dialog_hardware_bt);
	    		dialogHelper.showAlertDialogWithSystemBeep(HARDWARE_WARNING, R.string.warning_dialog_hardware_bt, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
	    		break;
			case EventBusCodes.SERIAL_CONFIG_NO_TIMEZONE:
	    		dismissProgressDialog(true);
                logger.infoUI("Showing Dialog: " + R.string.settings_refresh_no_timezone);
				dialogHelper.showAlertDialog(SETTINGS_REFRESH_FAILURE, R.string.settings_refresh_no_timezone, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
				break;
			case EventBusCodes.API_UPGRADE_REQUIRED:
				dismissProgressDialog(true);
				break;
            default:
                break;
		
		}
	}

    /**
     * Visibility and message id go into the state holder first, so onCreate can show the same
     * dialog after recreation. A messageId of 0 keeps whatever message the dialog already has.
     */
    private void showProgressDialog(int messageId) {
    	stateHolder.setProgressDialogVisible(true);
    	stateHolder.setProgressDialogMessageId(messageId);
    	if (messageId != 0) {
    		progressDialog.setMessage(getString(messageId));
    	}
    	progressDialog.show();
    }
    
    /**
     * Acts only on a showing dialog. saveState true also clears the stored flag and message;
     * onDestroy passes false so the flag stays set for reshowing after recreation.
     */
    private void dismissProgressDialog(boolean saveState) {
		if (progressDialog != null && progressDialog.isShowing()) {
	    	if (saveState) {
	            stateHolder.setProgressDialogMessageId(0);
	            stateHolder.setProgressDialogVisible(false);
	    	}
    		progressDialog.dismiss();
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only an OK result for the Bluetooth request is handled here, and everything else goes to
    	// super. The 707 and 708 checks below run for any request code.
    	boolean successfulBluetoothInitActivityResult = (requestCode == BLUETOOTH_INIT_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK);
    	if (successfulBluetoothInitActivityResult) 
    	{
    		handleSuccessfulBluetoothInitActivityResult();
        }
    	else
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
        
        // 707: away from vehicle result
        if (resultCode == 707)
        {
            if (VehicleManager.getInstance().getVehicle() == null) 
            {
                dialogHelper.showAlertDialogAllowingStateLoss(AWAY_FROM_VEHICLE_WARNING_DIALOG_ID,
                        R.string.dashboard_away_from_vehicle_warning);
            }
        }
        // 708: result asking to open the vehicle inspection option
        else if (resultCode == 708)
        {
        	// Jumps to the inspection section by its fixed index and shows its fragment.
        	setNavigationDrawerSelectedIndex(VEHICLE_INSPECTION_NAVIGATION_DRAWER_OPTION_INDEX);
        	switchFragmentsToSelectedNavigationDrawer(navDrawerItems.get(VEHICLE_INSPECTION_NAVIGATION_DRAWER_OPTION_INDEX));
        	//Clear tab list so it will not be showing if the user goes to status log, fix logs drawer option
        	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
	}

	/**
	 * After a connection succeeds, warns if VehicleManager reports being away from the vehicle,
	 * then closes any open vehicle search dialog.
	 */
	private void handleSuccessfulBluetoothInitActivityResult() {
		if (VehicleManager.getInstance().isAwayFromVehicle()) {
			dialogHelper.showAlertDialogAllowingStateLoss(AWAY_FROM_VEHICLE_WARNING_DIALOG_ID,
					R.string.dashboard_away_from_vehicle_warning);
		}
		dismissSearchVehicleDialog();
	}

	private void dismissSearchVehicleDialog() {
		// The search dialog is looked up by the string form of its dialog ID.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(DashboardDetailFragment.SEARCH_VEHICLES_DIALOG_ID));
		if (prev != null) {
			DialogFragment df = (DialogFragment) prev;
			// dismiss throws IllegalStateException once state has been saved; the error is logged
			// and the dialog is left open.
			try {
			df.dismiss();
			} catch (IllegalStateException e) {
			logger.error("Cannot dismiss search vehicle dialog after onSavedInstanceState");
			}
		}
	}

    /**
     * Opens the tutorial page in any app handling ACTION_VIEW; with none installed the user gets a
     * toast and the error is logged.
     */
    private void showVideoTutorialView() {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tutorials.example/help/en-us/index.html#videotutorials"));
        try {
            startActivity(videoIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No web browsers found. Please install one.", Toast.LENGTH_LONG).show();
            logger.error("Found no applications that can open a web link.", e);
        }
    }

    /**
     * Wi-Fi opens the page directly and no data at all shows a notice. Cellular only asks first,
     * and its positive button is handled in onEvent(AlertDialogFragmentButtonTappedEvent).
     */
    private void checkWifiAndShowTutorialView() {
        if(NetworkUtils.hasWifiConnection(this)) {
            showVideoTutorialView();
        } else if(!NetworkUtils.hasDataConnection(this)) {
            showVTUVideoConnWarningDialog();
        } else {
            showCellNetworkConnWarningDialog();
        }
    }

    private void showCellNetworkConnWarningDialog() {
        logger.infoUI("Prompt settings menu shown");
        dialogHelper.showAlertDialog(DashboardDetailFragment.CELLULAR_DATA_CONNECTION_DIALOG_ID, R.string.dashboard_high_traffic_on_cellular_dialog_title,
                R.string.dashboard_high_traffic_on_cellular_dialog_message,
                AlertDialogFragment.DialogType.TWO_CUSTOM_BUTTONS, R.string.dashboard_data_warning_go_video, R.string.word_close);
    }

    private void showVTUVideoConnWarningDialog() {

        dialogHelper.showAlertDialog(VTU_VIDEO_DIALOG_ID, R.string.dashboard_vtu_video_dialog_message,
                AlertDialogFragment.DialogType.ONE_CLOSE_BUTTON);
    }

    @Override
    protected void onDestroy() {
    	// Passes false so the stored dialog state is kept while the dialog window itself is
    	// released before destruction.
    	dismissProgressDialog(false);
    	super.onDestroy();
    };
    
    /**
     * One-shot binding used by the serial timeout: once connected it cancels the pending config
     * request and unbinds itself.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) 
        {
            SerialDispatchService.SerialBinder serialBinder = (SerialDispatchService.SerialBinder) binder;
            serialBinder.cancelConfigRequest();
            getApplicationContext().unbindService(this);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {} // Don't care
        
    };
    
    /**
     * Runs on the Timer's own thread after the serial timeout. It only binds the service; the
     * cancel happens in mServerConn once connected. The application context is used to bind here
     * and to unbind there, and the two must match.
     */
    class SerialConfigTimeoutTask extends TimerTask
    {

        @Override
        public void run() 
        {
            Intent serviceBindIntent = new Intent(getApplicationContext(), 
                    SerialDispatchService.class);
            getApplicationContext().bindService(serviceBindIntent, mServerConn, Context.BIND_AUTO_CREATE);       
        }
    }
}
