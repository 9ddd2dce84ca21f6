/*
 * Runs the driver login screen. A login attempt goes through two checks: the device administrator
 * must be active, and both fields must hold text. It then passes the credentials to AuthManager
 * over Wi-Fi or cellular. The checked credentials stay in fields so a retry, or a Bluetooth
 * attempt after BluetoothInitActivity returns OK, can reuse them. They survive activity recreation
 * through the saved-instance bundle, together with a flag recording that the device-admin prompt
 * was cancelled. AuthManager is attached in onResume and detached in onPause. Dialog button
 * callbacks, some arriving over EventBus, are routed by dialog id to retry login, connect to the
 * vehicle or open a settings or store screen.
 */
package com.briratro.redbull.ui.login;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.auth.AuthManager;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.flurry.FlurryEventsLogin;
import com.briratro.redbull.flurry.FlurryUtils;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.utilities.GCMUtil;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.WakeLockManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.util.StringUtils;

public class LoginActivity extends RedbullActivity {

    /**
     * Bundle keys for the state saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String DEVICE_ADMIN_CANCELLED = "device_admin_cancelled";

    /**
     * Intent extras read by this screen: FORCED_LOGOUT and UPGRADE_REQUIRED are tested only for
     * presence, so their values are ignored, while LOGOUT_FROM_MENU is read as a boolean
     * defaulting to false.
     */
    public static final String FORCED_LOGOUT = "FORCED_LOGOUT";
    public static final String LOGOUT_FROM_MENU = "LOGOUT_FROM_MENU";
    public static final String UPGRADE_REQUIRED = "UPGRADE_REQUIRED";

    /**
     * Request codes that let onActivityResult tell the Bluetooth connection result from the
     * device-admin result.
     */
    private static final int BLUETOOTH_LOGIN_REQUEST_CODE = 101;
    private static final int DEVICE_ADMIN_REQUEST_CODE = 102;

    protected AutoCompleteTextView usernameAutoCompleteTextView;
    protected EditText etPassword;
    protected DriverManager driverManager;
    /**
     * Package-private so ServerSpinnerItemSelectedListener can read and clear it; onResume sets it
     * back to true, so the first selection callback after each resume leaves the server unchanged.
     */
    boolean spinnerFirstClick = true;
    /**
     * Set only when both fields hold text; until then both stay null.
     */
    private String validatedUsername = null;
    private String validatedPassword = null;
    /**
     * True when the device-admin screen came back with RESULT_CANCELED; it stops onCreate from
     * prompting again when the activity is recreated.
     */
    private boolean isDeviceAdminCancelled = false;

    private FlurryEventsLogin flurryEventsLogin;

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // flurryEventsLogin is created in onResume, so it already exists by the time the user
            // can tap the button.
            flurryEventsLogin.logLoginButtonClicked();

            UIUtils.hideKeyboard(LoginActivity.this);

            performLogin();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        actionBar.hide();

        // Error dialogs from the intent extras are shown only on a fresh start; on recreation the
        // saved fields are restored instead.
        if (savedInstanceState == null) {
            checkErrorDialogsFromIntentExtras();
        } else {
            validatedUsername = savedInstanceState.getString(USERNAME);
            validatedPassword = savedInstanceState.getString(PASSWORD);
            isDeviceAdminCancelled = savedInstanceState.getBoolean(DEVICE_ADMIN_CANCELLED);
        }

        driverManager = DriverManager.getInstance();

        final Button btnLogin = (Button) findViewById(R.id.login_button);
        btnLogin.setOnClickListener(loginClickListener);

        usernameAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.login_username);
        setupUsernameAutoCompleteTextview();

        final TextView loginTitleTextView = (TextView) findViewById(R.id.login_title_textView);
        loginTitleTextView.setTypeface(RedbullApplication.getRobotoLight());

        setupPasswordEditText();

        final boolean userLogout = getIntent().getBooleanExtra(LOGOUT_FROM_MENU, false);
        if (userLogout) {
            // The extra is removed so that a recreated activity, which gets the same intent, does
            // not unassign a driver a second time.
            getIntent().removeExtra(LOGOUT_FROM_MENU);

            // There may be no active driver, so the id is read only after a null check.
            if (ActiveDrivers.getInstance().getDriver() != null) {
                ActiveDrivers.getInstance().unassignDriver(ActiveDrivers.getInstance().getDriver().getId());
            }
        }

        RegulationAlertNotificationManager.setReadyToFireNotifications(false);

        // if Device administrator is not active, tell the user. User cannot log in if not activated
        if (!isDeviceAdminCancelled) {
            // The return value is ignored here; all that matters is that the info dialog is shown
            // when the admin is inactive.
            isDeviceAdminActive();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putString(USERNAME, validatedUsername);
        savedInstanceState.putString(PASSWORD, validatedPassword);
        savedInstanceState.putBoolean(DEVICE_ADMIN_CANCELLED, isDeviceAdminCancelled);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupServerSpinner();
        setupEditTextFieldsFocusListener();

        // add listener to begin login requests
        AuthManager.getInstance(this).onResume();

        // onResume runs on every return to the screen, and greenrobot EventBus throws if the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Drops sticky events posted before this screen resumed, so they are not delivered to it.
        EventBus.getDefault().removeAllStickyEvents();
        spinnerFirstClick = true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case BLUETOOTH_LOGIN_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Retries with the credentials stored by the last validation, this time over
                    // the Bluetooth serial link.
                    AuthManager.getInstance(this).authorizeDriver(validatedUsername, validatedPassword, AuthManager.ConnectionMedium.SERIAL_BLUETOOTH, false);
                }
                break;
            case DEVICE_ADMIN_REQUEST_CODE:
                // Any result other than cancel clears the flag, so the prompt can appear again on
                // a later recreation if the admin is still inactive.
                isDeviceAdminCancelled = (resultCode == RESULT_CANCELED);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // remove listeners waiting for login requests
        AuthManager.getInstance(null);
    }

    @Override
    public void onAlertDialogPositiveButtonTapped(final int alertId, final int tag) {
        // ----- handle button tap from Play services not available dialog -----
        if (alertId == 200 && tag == 0) {

            if (GCMUtil.checkPlayServices(getApplicationContext())) {
                final Uri marketUri = Uri.parse("market://details?id=com.briratro.redbull");
                final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(intent);
            }
        }

        // ----- handle OK button tap from device admin information dialog -----
        if (alertId == 204 && tag == 0) {
            // Opens the system screen that asks the user to enable DeviceAdministrator; its result
            // returns under DEVICE_ADMIN_REQUEST_CODE.
            final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, DeviceAdministrator.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_description));
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, DEVICE_ADMIN_REQUEST_CODE);
            FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.DEVICE_ADMIN, FlurryUtils.Area.FIRED);
        }
    }

    @Override
    public void onDestroy() {
        // The AuthManager singleton is cleared and the login wake lock released only when the
        // activity is destroyed, not on pause.
        AuthManager.clearInstance();
        WakeLockManager.getInstance(this).releaseLock(WakeLockManager.LockType.LOGIN_LOCK);
        super.onDestroy();
    }

    private void setupEditTextFieldsFocusListener() {
        // A new analytics helper is made on every resume, replacing the one used by the login
        // button.
        flurryEventsLogin = new FlurryEventsLogin(false);

        final View.OnFocusChangeListener editTextFieldFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Only gaining focus is logged; any view other than the username field counts as
                // the password field, since only these two get this listener.
                if (hasFocus) {
                    if (v.getId() == usernameAutoCompleteTextView.getId()) {
                        flurryEventsLogin.logUsernameEditTextStartTyping();
                    } else {
                        flurryEventsLogin.logPasswordEditTextStartTyping();
                    }
                }
            }
        };

        usernameAutoCompleteTextView.setOnFocusChangeListener(editTextFieldFocusListener);
        etPassword.setOnFocusChangeListener(editTextFieldFocusListener);
    }

    private void setupPasswordEditText() {
        etPassword = (EditText) findViewById(R.id.login_password);
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the DONE action starts a login; returning false still lets the editor do
                // its own handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performLogin();
                }
                return false;
            }
        });

        UIUtils.fixPasswordTextViewFont(etPassword);
    }

    private void setupUsernameAutoCompleteTextview() {
        final DriverDbService service = DriverDbService.getInstance();
        final ArrayList<Driver> drivers = service.getAllDrivers();

        // The set drops repeated usernames: rows named "a", "b", "a" give two suggestions. Their
        // order follows HashSet iteration, not database order.
        final HashSet<String> driverUserNamesWithNoDuplicates = new HashSet<String>();
        for (int i = 0; i < drivers.size(); i++) {
            driverUserNamesWithNoDuplicates.add(drivers.get(i).getUserName());
        }

        // The array is sized to the set, so toArray fills it in place.
        final String[] driverUsernames = new String[driverUserNamesWithNoDuplicates.size()];
        driverUserNamesWithNoDuplicates.toArray(driverUsernames);

        // Fill the AutoComplete TextView with the drivers Usernames
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.login_driver_spinner_autocomplete_item, driverUsernames);
        usernameAutoCompleteTextView.setAdapter(adapter);
        // Starts querying after the first letter is typed
        usernameAutoCompleteTextView.setThreshold(1);
    }

    /**
     * Meant to be overridden by subclasses as needed.
     */
    protected void setupServerSpinner() {

    }

    /**
     * Returns true when the admin is active; otherwise it shows the info dialog, whose OK tap
     * (alert 204) opens the enable screen, and returns false.
     */
    private boolean isDeviceAdminActive() {
        boolean isDeviceAdminAlreadyActive = true;
        if (!DeviceAdministrator.isDeviceAdminActive(this)) {
            logger.info("Device admin not active");
            isDeviceAdminAlreadyActive = false;
            dialogHelper.showDeviceAdminInfoDialog();
        }
        return isDeviceAdminAlreadyActive;
    }

    /**
     * hasText rejects null, empty and whitespace-only text. For example, username "  " with
     * password "x" shakes only the username field and returns false. The stored credentials stay
     * as they were; they are replaced only when both fields pass.
     */
    protected boolean validateLoginFieldsNotEmpty() {
        boolean allFieldsValid = true;

        final String username = usernameAutoCompleteTextView.getText().toString();
        final String password = etPassword.getText().toString();

        if (!StringUtils.hasText(username) && !StringUtils.hasText(password)) {
            UIUtils.showShakeAnimation(LoginActivity.this, usernameAutoCompleteTextView);
            UIUtils.showShakeAnimation(LoginActivity.this, etPassword);
            allFieldsValid = false;
        } else if (!StringUtils.hasText(username)) {
            UIUtils.showShakeAnimation(LoginActivity.this, usernameAutoCompleteTextView);
            allFieldsValid = false;
        } else if (!StringUtils.hasText(password)) {
            UIUtils.showShakeAnimation(LoginActivity.this, etPassword);
            allFieldsValid = false;
        } else {
            validatedUsername = username;
            validatedPassword = password;
        }
        return allFieldsValid;
    }

    protected void performLogin() {
        // The device-admin check comes first, so an inactive admin shows its dialog even when the
        // fields are empty.
        if (isDeviceAdminActive()) {
            if (validateLoginFieldsNotEmpty()) {
                AuthManager.getInstance(LoginActivity.this).authorizeDriver(validatedUsername, validatedPassword, AuthManager.ConnectionMedium.WIFI_OR_CELLULAR, false);
            }
        }
    }

    private void makeVehicleConnectionForLogin() {
        final Intent bluetoothIntent = new Intent(LoginActivity.this, BluetoothInitActivity.class);
        // The result returns under BLUETOOTH_LOGIN_REQUEST_CODE; on RESULT_OK, onActivityResult
        // retries login over Bluetooth.
        bluetoothIntent.putExtra("calling_activity_code", 404);
        startActivityForResult(bluetoothIntent, BLUETOOTH_LOGIN_REQUEST_CODE);
    }

    public void checkErrorDialogsFromIntentExtras () {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // FORCED_LOGOUT takes precedence: if both extras are present, only the forced-logout
            // dialog shows and UPGRADE_REQUIRED stays in the intent.
            if (extras.containsKey(FORCED_LOGOUT)) {
                dialogHelper.showForcedLogoutDialog();
                getIntent().removeExtra(FORCED_LOGOUT);
            }
            else if (extras.containsKey(UPGRADE_REQUIRED)) {
                dialogHelper.showUpgradeRequiredDialog();
                getIntent().removeExtra(UPGRADE_REQUIRED);
            }
        }
    }

    @Override
    public void onEvent(ThreeButtonAlertDialogButtonClickedEvent event){
        // Events from any other dialog id are ignored.
        if(event.getDialogId() == 202){
            handleNoConnectionButtonClickedEvent(event);
        }else if(event.getDialogId() == 203){
            handleTimeWarningButtonClickedEvent(event);
        }
    }

    private void handleTimeWarningButtonClickedEvent(ThreeButtonAlertDialogButtonClickedEvent event) {
        // Only the positive button acts, opening the system date settings.
        if(event.positiveButtonClicked()){
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }
    }

    private void handleNoConnectionButtonClickedEvent(ThreeButtonAlertDialogButtonClickedEvent event) {
        // Positive retries the normal network login; negative starts the vehicle Bluetooth
        // connection; the third button does nothing here.
        if(event.positiveButtonClicked()){
            performLogin();
        }else if(event.negativeButtonClicked()){
            makeVehicleConnectionForLogin();
        }
    }

}
