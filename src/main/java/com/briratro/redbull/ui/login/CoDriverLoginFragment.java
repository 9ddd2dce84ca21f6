/*
 * Logs in an additional driver next to the main driver already held by ActiveDrivers. The typed
 * credentials pass through validateLoginFieldsNotEmpty into validatedUsername and
 * validatedPassword. performLogin then picks one of three routes. Online, a LoginOnlineTask
 * reports back through the ILoginCallback methods. Offline, the credentials are matched against
 * stored drivers. Otherwise a serial login runs over the connected box, and its result returns
 * through broadcasts or EventBus. Screen orientation is locked while a login is pending and
 * released by whichever handler ends it. onResume registers for EventBus, and onPause cancels the
 * online task and unregisters the serial receiver.
 */
package com.briratro.redbull.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.eventbus.AlertDialogFragmentButtonTappedEvent;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.flurry.FlurryEventsLogin;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.ILoginCallback;
import com.briratro.redbull.rest.service.LoginOnlineTask;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;
import com.briratro.redbull.utilities.GCMUtil;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.security.SecurityManager;
import com.briratro.redbull.utilities.ui.ThreeButtonAlertDialogFragment;

import de.greenrobot.event.EventBus;

import org.springframework.util.StringUtils;

/**
 * Implements ILoginCallback so LoginOnlineTask can hand its outcome to onLoginSuccess or
 * onLoginError.
 */
public class CoDriverLoginFragment extends RedbullFragment implements ILoginCallback
{

	public static final String CO_DRIVER_LOGIN_FRAGMENT_TAG = "CoDriverLoginFragment.CO_DRIVER_LOGIN_FRAGMENT_TAG";

	/**
	 * These ids let the handlers below ignore dialog events and activity results that belong to
	 * other screens sharing the same bus or activity.
	 */
	private static final int LOGIN_NO_CONNECTION_DIALOG_ID = 202;
	private static final int ERROR_DIALOG_ID = 1024;
	private static final int BLUETOOTH_SETUP_REQUEST_CODE = 101;

	private Button btnLogin;
	protected EditText etUsername;
	protected EditText etPassword;

	/**
	 * Set only when validation passes, and reused by every later step that needs credentials: the
	 * online task, the offline check, doSerialLogin after Bluetooth setup, and a retry from the
	 * no-connection dialog.
	 */
	private String validatedUsername = null;
	private String validatedPassword = null;
	protected DriverManager driverManager;
	private ProgressDialog progressDialog;

	private FlurryEventsLogin flurryEventsLogin;
	private View.OnFocusChangeListener editTextFieldFocusListener;
	/**
	 * Kept so cancelLoginOnlineTask can detach and cancel a pending online login when the fragment
	 * pauses.
	 */
	private LoginOnlineTask loginOnlineTask;

	public CoDriverLoginFragment()
	{

	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The fragment may be resumed without an attached activity, so nothing is set up in that
		// case.
		if (getActivity() != null)
		{
			driverManager = DriverManager.getInstance();
			// onResume runs on every return to the fragment, and EventBus rejects registering the
			// same subscriber twice, so registration is guarded.
			if (!EventBus.getDefault().isRegistered(this))
			{
				EventBus.getDefault().register(this);
			}

			// When a co-driver is already assigned, the logged-in event is posted again so
			// listeners react as if the login had just finished.
			if (ActiveDrivers.getInstance().getCoDriver() != null) {
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.CO_DRIVER_LOGGED_IN));
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.codriver_login, container, false);

		btnLogin = (Button) rootView.findViewById(R.id.login_button);
		btnLogin.setOnClickListener(loginClickListener);

		etUsername = (EditText) rootView.findViewById(R.id.login_username);
		setupPasswordEditText(rootView);
		setupEditTextFieldsFocusListener();

		return rootView;
	}

	private void setupPasswordEditText(final View rootView)
	{
		etPassword = (EditText) rootView.findViewById(R.id.login_password);
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				// The keyboard's Done action starts the same login as the button. Returning false
				// leaves the event unconsumed, so default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					performLogin();
				}
				return false;
			}
		});

		UIUtils.fixPasswordTextViewFont(etPassword);
	}

	private void setupEditTextFieldsFocusListener()
	{
		// A single listener serves both fields and logs only when a field gains focus. Any view
		// other than the username field is counted as the password field.
		flurryEventsLogin = new FlurryEventsLogin(true);
		editTextFieldFocusListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus)
				{
					if (v.getId() == etUsername.getId())
					{
						flurryEventsLogin.logUsernameEditTextStartTyping();
					}
					else
					{
						flurryEventsLogin.logPasswordEditTextStartTyping();
					}
				}
			}
		};
		etUsername.setOnFocusChangeListener(editTextFieldFocusListener);
		etPassword.setOnFocusChangeListener(editTextFieldFocusListener);
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			flurryEventsLogin.logLoginButtonClicked();

			performLogin();
		}
	};

	/**
	 * Returns true only when both fields have text and a main driver with a username exists that
	 * differs from the typed one. hasText treats null, "" and whitespace-only input such as "  "
	 * as empty. Each empty field gets a shake animation.
	 */
	protected boolean validateLoginFieldsNotEmpty()
	{
		boolean result = false;
		final String username = etUsername.getText().toString();
		final String password = etPassword.getText().toString();

		if (!StringUtils.hasText(username) && !StringUtils.hasText(password))
		{
			UIUtils.showShakeAnimation(getActivity(), etUsername);
			UIUtils.showShakeAnimation(getActivity(), etPassword);
		}
		else if (!StringUtils.hasText(username))
		{
			UIUtils.showShakeAnimation(getActivity(), etUsername);
		}
		else if (!StringUtils.hasText(password))
		{
			UIUtils.showShakeAnimation(getActivity(), etPassword);
		}
		else
		{
			final Driver mainDriver = ActiveDrivers.getInstance().getDriverInfo();

			if (mainDriver != null && mainDriver.getUserName() != null)
			{
				// The comparison ignores case. With a main driver "JSmith" and a typed "jsmith",
				// the already-logged-in dialog appears and the result stays false.
				if (mainDriver.getUserName().equalsIgnoreCase(etUsername.getText().toString()))
				{
					dialogHelper.showAlertDialog(ERROR_DIALOG_ID, R.string.login_already_logged_dialog_title);
				}
				else
				{
					validatedUsername = username;
					validatedPassword = password;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Entry point for the button, the keyboard Done action and the no-connection retry. Nothing
	 * happens unless validation succeeds.
	 */
	protected void performLogin()
	{
		if (getActivity() != null)
		{
			UIUtils.hideKeyboard(getActivity());
			if (validateLoginFieldsNotEmpty())
			{
				if (validatedUsername != null && validatedPassword != null)
				{
				    // Orientation stays locked while a login is pending and is unlocked by
				    // onLoginSuccess, onLoginError, the no-connection branch, the serial login
				    // receiver or cancelLoginOnlineTask.
				    UIUtils.lockScreenOrientation(getActivity());
					// Online: the progress dialog stays up until the task calls onLoginSuccess or
					// onLoginError.
					if (NetworkUtils.isDeviceOnline())
					{
					    showLoginProgressDialog();
						loginOnlineTask = new LoginOnlineTask(this, validatedUsername, validatedPassword, true);
						loginOnlineTask.execute();
					}
					else
					{
						// Offline: the credentials are checked against all stored drivers, and a
						// non-null Driver means they matched. That driver is saved as
						// authenticated before its stored configuration is looked up.
						if (SecurityManager.validateAuthorizationHeader(validatedUsername, validatedPassword, DriverDbService.getInstance().getAllDrivers()) != null)
						{
							final Driver driver = SecurityManager.validateAuthorizationHeader(validatedUsername, validatedPassword, DriverDbService.getInstance().getAllDrivers());
							SessionDriverPersistence.getInstance().saveAuthenticatedDriver(driver, true);
							final DriverConfiguration configuration = UserConfigurationDbService.getInstance().getDriverConfiguration(driver.getDriverId());
							// With no stored configuration for the matched driver, the
							// configuration has to come from the box, so the serial login is used.
							if (configuration == null)
							{
								doSerialLogin();
							}
							else
							{
								// With a stored configuration, the login finishes immediately in
								// onLoginSuccess, without a progress dialog.
								SessionDriverPersistence.getInstance().saveDriverConfiguration(configuration, true,false);
								onLoginSuccess();
							}
						}
						else if (BoxConnector.getInstance().isBoxConnected())
						{
							// The credentials are unknown locally but the box is connected, so the
							// box is asked to authenticate them.
							doSerialLogin();
						}
						else if (!BoxConnector.getInstance().isBoxConnected())
						{
						    // No route is left and no asynchronous result will arrive, so the lock
						    // is released here before asking the user what to do.
						    UIUtils.unlockScreenOrientation(getActivity());
							showNoConnectionDialog();
						}
					}
				}
			}
		}
	}

	/**
	 * In the no-connection dialog, the positive button retries performLogin and the negative
	 * button starts Bluetooth setup. The neutral cancel button has no branch in
	 * handleNoConnectionButtonClickedEvent.
	 */
	private void showNoConnectionDialog()
	{
		final ThreeButtonAlertDialogFragment dialog = ThreeButtonAlertDialogFragment.newInstance(LOGIN_NO_CONNECTION_DIALOG_ID, false);
		dialog.setPositiveButtonTitleId(R.string.login_no_connection_dialog_try_again);
		dialog.setNegativeButtonTitleId(R.string.login_no_connection_dialog_connect_vehicle);
		dialog.setNeutralButtonTitleId(R.string.word_cancel);
		dialog.setTitle(R.string.login_no_connection_dialog_title);
		dialog.setMessage(R.string.login_no_connection_dialog_label);
		dialogHelper.showAlertDialogAllowingStateLoss(dialog);
	}

	private void makeVehicleConnection()
	{
		final Intent intent = new Intent(getActivity(), BluetoothInitActivity.class);
		intent.putExtra("calling_activity_code", 404);
		// The result comes back to onActivityResult under BLUETOOTH_SETUP_REQUEST_CODE.
		startActivityForResult(intent, BLUETOOTH_SETUP_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only a successful setup continues into the serial login. A cancelled or failed setup
		// leaves the screen idle.
		if (requestCode == BLUETOOTH_SETUP_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			doSerialLogin();
		}
	}

	/**
	 * Also reached from the offline path when no stored configuration exists and from a successful
	 * Bluetooth setup; the result arrives either through the serial broadcasts registered here or
	 * through EventBus code 18.
	 */
	private void doSerialLogin()
	{
	    // Locks again because this path can follow the no-connection branch, which had already
	    // released the lock.
	    UIUtils.lockScreenOrientation(getActivity());
		showLoginProgressDialog();

		// The receiver is registered only when validated credentials exist.
		if (validatedUsername != null && validatedPassword != null)
		{
			// onPause unregisters the receiver; the catch there covers a pause with no serial login.
			final IntentFilter intentFilter = new IntentFilter("SERIAL_LOGIN_SUCCESS");
			intentFilter.addAction("SERIAL_LOGIN_ERROR");
			intentFilter.addAction("SERIAL_LOGIN_FAILURE");
			intentFilter.addAction("SERIAL_LOGIN_UPGRADE");
			intentFilter.addAction("SERIAL_LOGIN_LOCKED");
			intentFilter.addAction("SERIAL_CONFIG_NO_TIMEZONE");
			getActivity().registerReceiver(serialLoginReceiver, intentFilter);
			// The dispatch service is started before the login request is queued.
			ServiceManager.startSerialDispatchService(getActivity());
			SerialQueueManager.doSerialLogin(validatedUsername, validatedPassword, true, getActivity());
		}
	}

	/** Login success wrap up and redirection. */
	@Override
	public void onLoginSuccess()
	{
		hideLoginProgressDialog();
		if (getActivity() != null)
		{
			// If the driver cannot be assigned, an error message is shown and driverManager.logout
			// is called instead of announcing the login.
			if (ActiveDrivers.getInstance().assignDriver(true))
			{
				// The co-driver's status download is flagged first, and then the sync queue
				// manager is started.
				StatusQueueManager.setCoDriverStatusDownloadRequired();
				ServiceManager.startStatusSyncQueueManager(getActivity());
				EventBus.getDefault().post(new EventBusCodes(EventBusCodes.CO_DRIVER_LOGGED_IN));
			}
			else
			{
				dialogHelper.displayErrorMessage(R.string.login_non_authorisation_error);
				driverManager.logout(0, false,false);
			}
		}
		// Runs whether or not an activity is attached, so every success path releases the lock.
		UIUtils.unlockScreenOrientation(getActivity());
	}

	/** Login failure handling. */
	@Override
	public void onLoginError(final int action)
	{
		hideLoginProgressDialog();

		// Unauthorized, locked and missing-timezone results get closeable login messages. Bad
		// request, server error and any other code share one generic error message.
		switch (action)
		{
		// on upgrade
		case RestService.REST_CALL_UPGRADE:
			// When an upgrade is required, a co-driver who is already assigned is logged out
			// before the upgrade dialog appears.
			if (ActiveDrivers.getInstance().getCoDriver() != null)
			{
				driverManager.logout(ActiveDrivers.getInstance().getCoDriver().getId(), false,false);
			}
			dialogHelper.showUpgradeRequiredDialog();
			break;
		// on bad auth
		case RestService.REST_CALL_UNAUTHORIZED:
			dialogHelper.displayLoginCloseableErrorMessage(R.string.login_failed);
			break;
		case RestService.REST_CALL_LOCKED:
			dialogHelper.displayLoginCloseableErrorMessage(R.string.login_failed_account_locked);
			break;
		case RestService.REST_CONFIG_NO_TIMEZONE:
			dialogHelper.displayLoginCloseableErrorMessage(R.string.settings_refresh_no_timezone);
			break;
		// on bad request
		case RestService.REST_CALL_BAD_REQUEST:
			dialogHelper.displayErrorMessage(R.string.login_non_authorisation_error);
			break;
		// on server error
		case RestService.REST_CALL_ERROR:
			dialogHelper.displayErrorMessage(R.string.login_non_authorisation_error);
			break;
		// any other errors
		default:
			dialogHelper.displayErrorMessage(R.string.login_non_authorisation_error);
			break;
		}
		UIUtils.unlockScreenOrientation(getActivity());
	}

	private void showLoginProgressDialog()
	{
		// A new dialog is built on each call. It cannot be cancelled or dismissed by touch, so
		// only hideLoginProgressDialog closes it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.word_processing));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideLoginProgressDialog()
	{
		// The checks allow this to be called from every result path and from onPause, even when no
		// dialog was ever shown.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	public void onEvent(final ThreeButtonAlertDialogButtonClickedEvent event)
	{
		// Button events from other three-button dialogs on the bus are ignored.
		if (event.getDialogId() == LOGIN_NO_CONNECTION_DIALOG_ID)
		{
			handleNoConnectionButtonClickedEvent(event);
		}
	}

	private void handleNoConnectionButtonClickedEvent(final ThreeButtonAlertDialogButtonClickedEvent event)
	{
		if (event.positiveButtonClicked())
		{
			performLogin();
		}
		else if (event.negativeButtonClicked())
		{
			makeVehicleConnection();
		}
	}

	/**
	 * Code 18 completes the login on the main thread; onLoginSuccess hides the progress dialog.
	 */
	public void onEventMainThread(final EventBusCodes event)
	{
		switch (event.getTaskIdentifier())
		{
		case EventBusCodes.SERIAL_CODRIVER_LOGIN_SUCCESS:
			FMLogger.getInstance().info("Serial Login Success");
			onLoginSuccess();
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors onLoginError's messages for the serial route, keyed by broadcast action instead of
	 * REST code.
	 */
	private final BroadcastReceiver serialLoginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Hidden and unlocked for every broadcast, including SERIAL_LOGIN_SUCCESS, which has no
			// branch here; success is finished through EventBus code 18 instead.
			hideLoginProgressDialog();
			UIUtils.unlockScreenOrientation(getActivity());

			final String action = intent.getAction();

			if ("SERIAL_LOGIN_FAILURE".equals(action))
			{
				FMLogger.getInstance().info("Serial Login Failure");
				dialogHelper.displayLoginCloseableErrorMessage(R.string.login_failed);
			}
			else if ("SERIAL_LOGIN_ERROR".equals(action))
			{
				FMLogger.getInstance().info("Serial Login Error");
				dialogHelper.displayErrorMessage(R.string.login_non_authorisation_error);
			}
			else if ("SERIAL_LOGIN_UPGRADE".equals(action))
			{
				FMLogger.getInstance().info("Serial Login, upgrade required");
				// As in the REST upgrade case, a co-driver who is already assigned is logged out
				// before the upgrade dialog is shown.
				if (ActiveDrivers.getInstance().getCoDriver() != null)
				{
					driverManager.logout(ActiveDrivers.getInstance().getCoDriver().getId(), false,false);
				}
				dialogHelper.showUpgradeRequiredDialog();
			}
			else if ("SERIAL_LOGIN_LOCKED".equals(action))
			{
				FMLogger.getInstance().info("Serial Login, account locked");
				dialogHelper.displayLoginCloseableErrorMessage(R.string.login_failed_account_locked);
			}
			else if ("SERIAL_CONFIG_NO_TIMEZONE".equals(action))
			{
				FMLogger.getInstance().info("Serial Login, timezone in config has not been set");
				dialogHelper.displayLoginCloseableErrorMessage(R.string.settings_refresh_no_timezone);
			}

		}
	};

	@Override
	public void onPause()
	{
		super.onPause();

		// The pending online task is detached before the dialog is hidden, so a late result cannot
		// reach the fragment after it pauses.
		cancelLoginOnlineTask();
		hideLoginProgressDialog();

		try
		{
			// Unregistering throws IllegalArgumentException when the receiver was never
			// registered.
			getActivity().unregisterReceiver(serialLoginReceiver);
		}
		catch (final IllegalArgumentException e)
		{
			// receiver was not registered
		}
	}

	private void cancelLoginOnlineTask()
    {
        if (loginOnlineTask != null) {
            // Clearing the callback first means a result that arrives after cancellation is not
            // delivered to this fragment. The reference is then dropped, so a repeated pause does
            // nothing to the task.
            loginOnlineTask.setCallback(null);
            loginOnlineTask.cancel(false);            
            loginOnlineTask = null;
        }
        // Releases the lock even when no task was pending, because a serial or offline login may
        // also have been waiting.
        UIUtils.unlockScreenOrientation(getActivity());
    }

    public void onEvent(final AlertDialogFragmentButtonTappedEvent event)
	{
		// Only a positive tap on dialog 200 acts. The intent starts only when
		// GCMUtil.checkPlayServices passes, and then the parsed URI is opened with ACTION_VIEW.
		if (event.getAlertDialogId() == 200)
		{
			if (event.isPositiveButtonTapped())
			{
				if (GCMUtil.checkPlayServices(getActivity()))
				{
					FMLogger.getInstance().info("GCMUtil.checkPlayServices(getActivity()");
					final Uri uri = Uri.parse("market://details?id=com.briratro.redbull");
					final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(rateAppIntent);
				}
			}
		}
	}
}
