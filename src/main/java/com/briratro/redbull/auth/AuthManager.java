/*
 * Coordinates driver login as a single shared instance that outlives the activity which started
 * it, so a recreated activity can re-attach through getInstance and call onResume to restore the
 * progress dialog or release the lock after a failure that arrived while no activity was attached.
 * authorizeDriver picks one of three paths: an online login through LoginOnlineTask, which reports
 * back via onLoginSuccess and onLoginError; an offline login against locally stored drivers; or a
 * serial login, which registers a broadcast receiver, queues the request and arms a timeout timer.
 * Every path brackets its work between lockForLogin and unlockAfterLogin, which share the wake
 * lock, the orientation lock, the progress dialog and the loginInProgress flag. On success the
 * active driver is assigned, LoginDispatcher runs the post-login flow and the activity is
 * finished.
 */
package com.briratro.redbull.auth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.briratro.redbull.Constants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.ILoginCallback;
import com.briratro.redbull.rest.service.LoginOnlineTask;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.WakeLockManager;
import com.briratro.redbull.utilities.security.SecurityManager;
import com.briratro.redbull.utilities.ui.DialogHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Conserves state of whether a login is in progress. If activity is closed or screen rotated while
 * processing a login, other activities will still be able to determine the state of the login.
 */
public class AuthManager implements ILoginCallback {
	
	/**
	 * Passed to schedule as 120 * DateUtils.SECOND_IN_MILLIS, which is 120000 ms.
	 */
	private static final int SERIAL_LOGIN_TIMEOUT_SECONDS = 120;
	
	private static AuthManager sInstance;
	
	public enum ConnectionMedium {
		WIFI_OR_CELLULAR,
		SERIAL_BLUETOOTH
	}
	
	/**
	 * Held weakly so the shared instance does not keep a destroyed activity alive; isInForeground
	 * treats a cleared reference as the activity being gone.
	 */
	private WeakReference<FragmentActivity> holderActivity;
	private DialogHelper dialogHelper;
	private LoginDispatcher loginDispatcher;
	
	/**
	 * Only one timeout is pending at a time: it is replaced before each serial login and cancelled
	 * on success or on any serial broadcast.
	 */
	private Timer serialLoginTimeout = null;
	
	private boolean loginInProgress = false;
	/**
	 * Holds a failure code that was recorded while no activity was attached; HTTP_OK means nothing
	 * is pending, and onResume reads it.
	 */
	private int loginResult = HttpURLConnection.HTTP_OK;
	
	private AuthManager(@NonNull final FragmentActivity context) {
		setHolderActivity(context);
		if(holderActivity.get() != null){
			dialogHelper = new DialogHelper(holderActivity.get());
			loginDispatcher = new LoginDispatcher(holderActivity.get());
		}
	}

	/**
	 * Retrieves the shared instance, bound to the given {@link FragmentActivity}.
	 */
	public static AuthManager getInstance(@NonNull final FragmentActivity activity){
		// The first call creates the instance, and later calls rebind the dialog helper and the
		// dispatcher to the new activity. Any progress dialog from the previous helper is hidden
		// first, and onResume shows it again if loginInProgress is still set.
		if (sInstance == null) {
			sInstance = new AuthManager(activity);
		} else {
			if(sInstance.dialogHelper != null){
				sInstance.dialogHelper.hideProgressDialog();
			} else {
				sInstance.dialogHelper = new DialogHelper(activity);
			}
			sInstance.setHolderActivity(activity);
			if (activity != null) {
				sInstance.dialogHelper = new DialogHelper(activity);
				sInstance.loginDispatcher = new LoginDispatcher(activity);
			}
		}
		return sInstance;
	}
	
	/** Cleans up and releases the shared instance */
	public static void clearInstance(){
		if(sInstance != null){
			sInstance.clearInstanceLocally();
			sInstance = null;
		}
	}
	
	private void setHolderActivity(@NonNull final FragmentActivity activity){
		if(holderActivity != null){
			holderActivity.clear();
		}
		holderActivity = new WeakReference<FragmentActivity>(activity);
	}
	
	/** Auth manager is a singleton, and may outlive an activity if an activity dies while logging in, i.e.
	 * screen rotates or activity paused and OS kills activity in background */
	private void clearInstanceLocally(){
		if(holderActivity != null){
			if(holderActivity.get() != null){
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, for example when no serial login was ever started, so that case is
				// ignored.
				try {
					getAppContext().unregisterReceiver(serialLoginReceiver);
				} catch (IllegalArgumentException iae) {
				}
				holderActivity.clear();
			}
		}
	}

	/**
	 * Entry point for the authentication process of an RB account.  This method will handle authorizing either via cell/wifi
	 * or serial.
	 *
	 * @param username Email or License Number
	 * @param passwd Password
	 * @param connectionMedium Connection type to download data with
	 */
	public void authorizeDriver(
			@NonNull final String username,
			@NonNull final String passwd,
			@NonNull final ConnectionMedium connectionMedium, boolean isCoDriver) {

		loginResult = HttpURLConnection.HTTP_OK; //this gets checked in onResume(); is being reset here in case login activity is backgrounded, screen rotated, etc

		// When validateLogin returns false nothing happens: no lock is taken and no dialog is
		// shown.
		if (validateLogin(username, passwd)) {
			switch (connectionMedium) {
				case WIFI_OR_CELLULAR:
					authorizeDriverOnFastLink(username, passwd, isCoDriver);
					break;
				case SERIAL_BLUETOOTH:
					authorizeDriverOnBluetooth(username, passwd, isCoDriver);
					break;
			}
		}
	}
	
	public boolean validateLogin(@Nullable final String username, @Nullable final String password){
		return !TextUtils.isEmpty(username) || !TextUtils.isEmpty(password);
	}
	
	private void authorizeDriverOnBluetooth(@Nullable final String username, @Nullable final String password, boolean isCoDriver){

		// The lock is taken before the null check, so the else branch has to undo it with
		// unlockAfterLogin.
		lockForLogin();

		if (username != null && password != null) {
			// Each of these six actions ends the serial login inside serialLoginReceiver.
			final IntentFilter serialLoginFilter = new IntentFilter("SERIAL_LOGIN_SUCCESS");
			serialLoginFilter.addAction("SERIAL_LOGIN_ERROR");
			serialLoginFilter.addAction("SERIAL_LOGIN_FAILURE");
			serialLoginFilter.addAction("SERIAL_LOGIN_UPGRADE");
			serialLoginFilter.addAction("SERIAL_LOGIN_LOCKED");
			serialLoginFilter.addAction("SERIAL_CONFIG_NO_TIMEZONE");
			// Registered on the application context so the receiver survives the activity;
			// clearInstanceLocally unregisters it.
			getAppContext().registerReceiver(serialLoginReceiver, serialLoginFilter);
			ServiceManager.startSerialDispatchService(getAppContext());
			SerialQueueManager.doSerialLogin(username, password, isCoDriver, getAppContext());
			
			// Cancelling any earlier timer means a repeated attempt leaves only one timeout
			// pending.
			if(serialLoginTimeout != null){
				serialLoginTimeout.cancel();
			}
			serialLoginTimeout = new Timer();
			serialLoginTimeout.schedule(
					new SerialLoginTimeoutTask(), 
					(SERIAL_LOGIN_TIMEOUT_SECONDS * DateUtils.SECOND_IN_MILLIS));
		
		} else {
			unlockAfterLogin();
		}
	}
	
	private void authorizeDriverOnFastLink(String username, String passwd, boolean isCoDriver){

		// The credentials are checked against locally stored drivers up front so an offline
		// fallback is ready; the configuration is looked up only when a driver matches.
		Driver theoreticalDriver = SecurityManager.validateAuthorizationHeader(username, passwd, DriverDbService.getInstance().getAllDrivers());
		DriverConfiguration theoreticalConfig = null;
		if (theoreticalDriver != null) {
			theoreticalConfig = UserConfigurationDbService.getInstance().getDriverConfiguration(theoreticalDriver.getDriverId());
		}

		// Being online always wins, even when a local match exists. Offline login needs the stored
		// driver, its configuration and a token that an earlier onLoginSuccess marked as
		// authorised.
		if (NetworkUtils.isDeviceOnline()) {

			lockForLogin();
			new LoginOnlineTask(this, username, passwd, isCoDriver).execute();
		} else if (theoreticalDriver != null && theoreticalConfig != null && UIUtils.isTokenAuthorized(getAppContext())) {
			
			lockForLogin();
			// Stores the driver and configuration as session state, then calls onLoginSuccess
			// directly, as if the server had answered.
			SessionDriverPersistence.getInstance().saveAuthenticatedDriver(theoreticalDriver, isCoDriver);
			SessionDriverPersistence.getInstance().saveDriverConfiguration(theoreticalConfig, isCoDriver, false);

			onLoginSuccess();
		} else {
			// No lock is taken on this branch, so nothing needs to be unlocked.
			dialogHelper.showNoConnectionDialog();
		}
	}
	
	/**
	 * Method that resumes state of dialog after screen rotations or activity recreation
	 */
	public void onResume(){
		// A pending code means the login failed while no activity was attached, so the lock and
		// dialog are released here. The code is only reset by the next authorizeDriver call.
		if(loginResult != HttpURLConnection.HTTP_OK){
			unlockAfterLogin();
		}
		if(loginInProgress){
			dialogHelper.showProgressDialog();
		} else {
			dialogHelper.hideProgressDialog();
		}
	}
	
	private Context getAppContext(){
		return RedbullApplication.getAppContext();
	}
	
	private void lockForLogin(){
		// The wake lock keeps the device awake during the network or serial exchange. Locking
		// orientation keeps a rotation from recreating the activity mid-login.
		WakeLockManager.getInstance(getAppContext()).aquireLock(WakeLockManager.LockType.LOGIN_LOCK);
		
		UIUtils.hideKeyboard(holderActivity.get());
		UIUtils.lockScreenOrientation(holderActivity.get());
		
		// onResume reads this flag to decide whether to show the progress dialog again.
		loginInProgress = true;
		dialogHelper.showProgressDialog();
	}
	
	private void unlockAfterLogin() {
		WakeLockManager.getInstance(getAppContext()).releaseLock(WakeLockManager.LockType.LOGIN_LOCK);
		
		UIUtils.unlockScreenOrientation(holderActivity.get());
		
		dialogHelper.hideProgressDialog();
		
		loginInProgress = false;
	}
	
	@Override
	public void onLoginSuccess() {
		
		// The token is marked authorised even if validateLoginArtifacts fails below, and offline
		// login depends on that flag.
		UIUtils.setTokenAuthorized(true, getAppContext());
		unlockAfterLogin();
		
		// assignDriver(false) decides whether the login is usable. A failure is reported as
		// HTTP_BAD_REQUEST, which shows the non-authorisation message.
		if(validateLoginArtifacts()){
			// The online and offline paths both end here, so both use the WIFI_OR_CELLULAR flow.
			loginDispatcher.performPostLoginFlow(ConnectionMedium.WIFI_OR_CELLULAR);
			if(holderActivity.get() != null){
				holderActivity.get().finish();
			}
		} else {
			processLoginErrorCode(HttpURLConnection.HTTP_BAD_REQUEST);
		}
	}
	
	public void onSerialLoginSuccess() {
		UIUtils.setTokenAuthorized(true, getAppContext());
		unlockAfterLogin();
		
		// Cancelled so the timeout task cannot cancel a request that has already succeeded.
		if(serialLoginTimeout != null){
			serialLoginTimeout.cancel();
		}
		
		if(validateLoginArtifacts()){
			loginDispatcher.performPostLoginFlow(ConnectionMedium.SERIAL_BLUETOOTH);
			if(holderActivity.get() != null){
				holderActivity.get().finish();
			}
		} else {
			processLoginErrorCode(HttpURLConnection.HTTP_BAD_REQUEST);
		}				
	}
	
	private boolean validateLoginArtifacts(){
		return ActiveDrivers.getInstance().assignDriver(false);
	}

	@Override
	public void onLoginError(int errorCode) {
		processLoginErrorCode(errorCode);
		unlockAfterLogin();
	}
	
	private void processLoginErrorCode(int errorCode) {
		// HTTP 400, HTTP 500 and unknown codes all show the same non-authorisation message. A 401,
		// a locked account and a missing timezone show closeable messages, and the SSL error code
		// shows the login time warning.
		switch(errorCode){
		case HttpURLConnection.HTTP_BAD_REQUEST:
			dialogHelper.displayErrorMessageAllowingStateLoss(R.string.login_non_authorisation_error);
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.login_failed);
			break;
		case RestService.REST_CALL_LOCKED:
			dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.login_failed_account_locked);
			break;
		case RestService.REST_CALL_UPGRADE:
			dialogHelper.showUpgradeRequiredDialog();
			break;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			dialogHelper.displayErrorMessageAllowingStateLoss(R.string.login_non_authorisation_error);
			break;
		case RestService.REST_CALL_SSL_ERROR:
			dialogHelper.showLoginTimeWarningDialog();
			break;
		case RestService.REST_CONFIG_NO_TIMEZONE:
			dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.settings_refresh_no_timezone);
			break;
		default:
			dialogHelper.displayErrorMessageAllowingStateLoss(R.string.login_non_authorisation_error);
			break;
		}
	}

	/**
	 * Receives the outcome of the serial login and cancels the timeout for any action. If an
	 * activity is attached it shows the matching dialog; otherwise it records a code for onResume.
	 * For example, SERIAL_LOGIN_LOCKED with no activity attached sets loginResult to
	 * REST_CALL_LOCKED, and the next onResume releases the lock. Note that FAILURE is recorded as
	 * HTTP_INTERNAL_ERROR, not as 401.
	 */
	private final BroadcastReceiver serialLoginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null){

				if(serialLoginTimeout != null){
					serialLoginTimeout.cancel();
				}

				if(action.equals("SERIAL_LOGIN_SUCCESS") || isInForeground()){
					unlockAfterLogin();
				}

				switch (action) {
				case "SERIAL_LOGIN_SUCCESS":
					FMLogger.getInstance().info("Serial Login Success");
					onSerialLoginSuccess();
					break;
				case "SERIAL_LOGIN_FAILURE":
					FMLogger.getInstance().info("Serial Login Failure");
					if(isInForeground()){
						dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.login_failed);
					} else {
						loginResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
					}
					unlockAfterLogin();
					break;
				case "SERIAL_LOGIN_ERROR":
					FMLogger.getInstance().info("Serial Login Error");
					if(serialLoginTimeout != null){
						serialLoginTimeout.cancel();
					}
					if(isInForeground()){
						dialogHelper.displayErrorMessageAllowingStateLoss(R.string.login_non_authorisation_error);
					} else {
						loginResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
					}
					break;
				case "SERIAL_LOGIN_UPGRADE":
					FMLogger.getInstance().info("Serial Login Upgrade Required");
					if(isInForeground()){
						dialogHelper.showUpgradeRequiredDialog();
					} else {
						loginResult = RestService.REST_CALL_UPGRADE;
					}
					break;
				case "SERIAL_LOGIN_LOCKED":
					FMLogger.getInstance().info("Serial Login account locked");
					if(isInForeground()){
						dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.login_failed_account_locked);
					} else {
						loginResult = RestService.REST_CALL_LOCKED;
					}
					break;
				case "SERIAL_CONFIG_NO_TIMEZONE":
					FMLogger.getInstance().info("Serial Login, timezone in config has not been set");
					if(isInForeground()){
						dialogHelper.displayLoginCloseableErrorMessageAllowingStateLoss(R.string.settings_refresh_no_timezone);
					} else {
						loginResult = RestService.REST_CONFIG_NO_TIMEZONE;
					}
					break;

				}
				// Every non-null action ends here, so the wake lock and orientation lock are
				// released even when the action matches no case.
				unlockAfterLogin();
			}
		}
	};
	
	/**
	 * Runs on the Timer's background thread when no serial broadcast arrives within the timeout.
	 * It records HTTP_BAD_REQUEST and binds to the dispatch service to cancel the queued request.
	 * It does not unlock; the next onResume does that because loginResult is no longer HTTP_OK.
	 */
	private class SerialLoginTimeoutTask extends TimerTask{
		@Override
		public void run() {
			// Cancelling the Timer from inside its own task stops the timer thread once this run
			// finishes.
			if(serialLoginTimeout != null){
				serialLoginTimeout.cancel();
			}
			loginResult = HttpURLConnection.HTTP_BAD_REQUEST;
			Intent serviceBindIntent = new Intent(getAppContext(), SerialDispatchService.class);
			getAppContext().bindService(serviceBindIntent, mServerConn, Context.BIND_AUTO_CREATE);
		}	
	}
	
	public static String[] getServerUrls(){
		return Constants.LIVE_SERVER_URLS;
	}
	
	/**
	 * A one-shot connection: it cancels the pending serial login through the binder and then
	 * unbinds itself straight away.
	 */
	private ServiceConnection mServerConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The cast requires the service to return its SerialBinder from onBind.
			SerialDispatchService.SerialBinder binder = (SerialDispatchService.SerialBinder) service;
			binder.cancelLoginRequest();
			getAppContext().unbindService(this);
		}
	};
	
	/**
	 * True while an activity is still referenced; it does not check whether that activity is
	 * visible.
	 */
	private boolean isInForeground(){
		return holderActivity != null && holderActivity.get() != null;
	}
}
