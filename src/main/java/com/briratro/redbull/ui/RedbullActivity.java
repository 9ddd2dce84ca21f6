/*
 * Base activity that, in onCreate, clears the action bar title and gets the logger, the
 * DriverManager and a DialogHelper for subclasses. While resumed it is registered for sticky
 * EventBus events and handles regulation alerts, time anomalies, logout completion and server
 * result codes; it unregisters in onPause, so these events are only acted on in the foreground.
 * Server codes for an unauthorized call or a required upgrade trigger a logout through
 * DriverManager, and the resulting LogoutCompleteEvent for the main driver sends the user to
 * LoginActivity. Each resume also checks permissions and device administrator status, and touches
 * outside a focused EditText hide the keyboard.
 */
package com.briratro.redbull.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.eventbus.AlertDialogFragmentButtonTappedEvent;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.eventbus.RegulationAlertEvent;
import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.eventbus.TimeAnomalyEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.LoginService;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.ruleset.validation.ViolationUtils;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.utilities.PermissionsHelper;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.DialogHelper;

import de.greenrobot.event.EventBus;

/**
 * A fixture for screens in the Redbull app, holds access to essential services for views, like logging, services and authentication.
 */
public abstract class RedbullActivity extends ActionBarActivity implements AlertDialogFragment.Listener {

    /**
     * Alert id passed to DialogHelper for the deferral regulation warning dialog.
     */
    public static final int DAILY_OFF_DUTY_WARNING_DIALOG = 9999;
    public ActionBar actionBar;
    protected FMLogger logger;
    protected DriverManager driverManager;
    protected RestService restService;
    protected LoginService loginService;
    protected Menu menuHandle;

    protected DialogHelper dialogHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle("");

        logger = FMLogger.getInstance();
        driverManager = DriverManager.getInstance();

        dialogHelper = new DialogHelper(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so subclasses can reach the current menu; returning true keeps the menu displayed.
        menuHandle = menu;
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        PermissionsHelper permissionHelper = new PermissionsHelper();
        if (permissionHelper != null) {
            permissionHelper.performPermissionCheck(this);
        }

        // registerSticky also delivers the latest sticky event of each handled type at
        // registration; the isRegistered guard prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }

        // This is checked on every resume, so turning off device administration logs out the
        // active driver the next time any subclass screen comes to the front.
        if(!DeviceAdministrator.isDeviceAdminActive(this)) {
            doDeviceAdminForcedLogout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PermissionsHelper permissionHelper = new PermissionsHelper();
        if ( permissionHelper != null ) {
            permissionHelper.dismissPermissionAlert();
        }
        // Paired with the registration in onResume, so no event handler runs while the activity is
        // paused.
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AlertDialogFragmentButtonTappedEvent event) {
        event.getAlertDialogId();
    }

    // Stub methods (See AlertDialogFragment.Listener)
    @Override
    public void onAlertDialogPositiveButtonTapped(int id, int data) {
        // See AlertDialogFragment.Listener
    }

    @Override
    public void onAlertDialogNegativeButtonTapped(int id, int data) {
        // See AlertDialogFragment.Listener
    }

    /**
     * Forced logout of the active driver when the device admin is not active.
     *
     */
    public void doDeviceAdminForcedLogout() {
        // Acts only when an active driver exists, logging out that driver by its id.
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            logger.info("Forced logout, device admin not active");
            driverManager.logout(ActiveDrivers.getInstance().getDriver().getId(), true, false);
        }
    }

    /**
     * Forced logout of the active driver after an unauthorized upload.
     *
     */
    public void doForcedLogout() {
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            logger.info("Forced logout unauthorized upload");
            driverManager.logout(ActiveDrivers.getInstance().getDriver().getId(), true, false);
        }
    }

    /**
     * Reached from API_CALL_UNAUTHORIZED; it makes the same logout call as the two forced variants
     * above, and only the log text differs.
     */
    public void doForcedLogoutStopServices() {
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            logger.info("Forced logout unauthorized user");
            driverManager.logout(ActiveDrivers.getInstance().getDriver().getId(), true, false);
        }
    }

    /**
     * Passes false, true where the forced variants pass true, false.
     */
    public void doUpgradeLogout() {
        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
            logger.info("Forced logout for upgrade");
            driverManager.logout(ActiveDrivers.getInstance().getDriver().getId(), false, true);
        }
    }

    public void onEvent(final RegulationAlertEvent event) {
        // Only the deferral warning gets a yes/no dialog under DAILY_OFF_DUTY_WARNING_DIALOG;
        // every other regulation alert is shown non-cancelable under REGULATION_ALERT_ID with the
        // event id as its data.
        if (event.getType() == ViolationUtils.DAILY_OFF_DUTY_WARNING) { // deferral regulation warning
            dialogHelper.showAlertDialog(DAILY_OFF_DUTY_WARNING_DIALOG, R.string.deferral_regulation_warning_message,
                                         R.string.deferral_regulation_warning_title, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
        } else {
            AlertDialogFragment.newInstance(ClassConstants.REGULATION_ALERT_ID);
            dialogHelper.showNonCancelableAlertDialog(ClassConstants.REGULATION_ALERT_ID,
                                                  event.getMessage(), event.getTitle(), event.getId());
        }
    }

    /**
     * Dialog ids other than 3014 are ignored here.
     */
    public void onEvent(ThreeButtonAlertDialogButtonClickedEvent event){
        if (event.getDialogId() == 3014) { // time warning dialog
            handleTimeWarningButtonClickedEvent(event);
        }
    }

    public void onEvent(TimeAnomalyEvent event) {
        dialogHelper.showTimeWarningDialog();
    }

    public void onEvent(LogoutCompleteEvent event) {
        final boolean isMainDriver = ActiveDrivers.getInstance().isMainDriver(event.getDriverId());
        // A secondary driver's logout leaves this screen alone; only the main driver's logout
        // returns to login.
        if (isMainDriver) {
            final Intent driverLogoutComplete = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP and SINGLE_TOP together, an existing LoginActivity in the task is
            // reused and the activities above it are closed.
            driverLogoutComplete.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            driverLogoutComplete.putExtra("LOGOUT_FROM_MENU", true);
            // The checks are exclusive: a forced logout never also gets UPGRADE_REQUIRED, even if
            // the event reports both.
            if (event.isForcedLogout()) {
                driverLogoutComplete.putExtra("FORCED_LOGOUT", true);
            } else if (event.isUpgradeRequired()) {
                driverLogoutComplete.putExtra("UPGRADE_REQUIRED", true);
            }
            driverLogoutComplete.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(driverLogoutComplete);
            finish();
        }
    }

    public void onEvent(final EventBusCodes event) {
        // Codes other than these three are ignored.
        switch (event.getTaskIdentifier()) {
            case EventBusCodes.API_CALL_UNAUTHORIZED: { // unauthorized
                logger.info("API call unauthorized received");
                // Both unauthorized cases mark the token unauthorized before logging out; the
                // upgrade case leaves the token flag unchanged.
                UIUtils.setTokenAuthorized(false, getApplicationContext());
                doForcedLogoutStopServices();
            }
            break;
            case EventBusCodes.API_CALL_UNAUTHORIZED_UPLOAD: { // unauthorized upload
                logger.info("API call unauthorized upload received");
                UIUtils.setTokenAuthorized(false, getApplicationContext());
                doForcedLogout();
            }
            break;
            case EventBusCodes.API_UPGRADE_REQUIRED: { // upgrade required
                logger.info("API call upgrade required received");
                doUpgradeLogout();
            }
            break;
        }
    }

    private void handleTimeWarningButtonClickedEvent(ThreeButtonAlertDialogButtonClickedEvent event){
        if (event.positiveButtonClicked()) {
            logger.infoUI("Device time warning dialog: Driver has chosen to set the time");
            startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Focus is read before dispatch because handling the touch can move it. The later check
        // uses this earlier focus, and an ArrayIndexOutOfBoundsException from dispatch is logged
        // with ret left false.
        View focusedView = getCurrentFocus();
        try{
            ret = super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException aioobe){
            FMLogger.getInstance().error("ArrayIndexOutOfBoundsException.");
        }

        if ( focusedView instanceof EditText ) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            try {
                w.getLocationOnScreen(scrcoords);
                // Converts the raw screen position into the parent's coordinates, the space of
                // getLeft and getRight. For example, a view at screen x 100 with left 20 and a tap
                // at raw x 90 gives x = 90 + 20 - 100 = 10, which is left of 20 and so counts as
                // outside.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                // Only the finger lift of a tap outside the field hides the keyboard; if focus is
                // null after dispatch, the code ends in the NullPointerException handler instead.
                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                        .getBottom())) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (NullPointerException npe){
                logger.error("Cannot dispatch touch event");
            }
        }
        return ret;
    }
}
