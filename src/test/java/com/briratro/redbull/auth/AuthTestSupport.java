/*
 * Static helpers shared by the login and status-sync tests. reset returns the app's singletons,
 * database tables and saved upload queue to an empty logged-out state with Wi-Fi on. login
 * performs a real login against the configured server, and waitFor polls until background results
 * appear. The singletons live for the whole JVM, so reset has to run at the start of each test,
 * and processContext reaches the Context those singletons actually hold.
 */
package com.briratro.redbull.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.status.StatusSyncQueue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared set-up for the login and status-sync tests: a clean session and store, the network state, waiting. */
public final class AuthTestSupport {

    /**
     * The account and driver id the tests log in with; login asserts a 200 status, so they must
     * match the server's data.
     */
    public static final String USER = "driver@mail.example";
    public static final String PASS = "driver-pass";
    public static final int DRIVER_ID = 1001;

    private AuthTestSupport() {
    }

    /** Nobody logged in; no stored drivers, configurations, statuses, sync times or queued uploads (these outlive a test). */
    public static void reset() throws Exception {
        // Order of the reset: drivers in memory first, then the session, then each stored table.
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
        DriverDbService.getInstance().clearTable();
        UserConfigurationDbService.getInstance().clearTable();
        StatusChangeDBService.getInstance().clearTable();
        SyncTimeRecordDbService.getInstance().clearTable();
        StatusSyncQueue.getInstance().clear();
        // Saved after clearing, so the queue file on disk is empty as well as the queue in memory.
        StatusSyncQueue.getInstance().saveToFile(RedbullApplication.getAppContext());
        // Leaves Wi-Fi connected, so each test starts online unless it turns the network off.
        setOnline(true);
    }

    /** Wi-Fi on or off, as NetworkUtils.isDeviceOnline reads it. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RedbullApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Mobile data is always set to disconnected, so only the Wi-Fi argument decides whether
        // the device counts as online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Online login of the main driver as AuthManager's task does it, then the driver assignment it ends with. */
    public static void login() {
        // The call returns the HTTP status, and only 200 passes.
        assertEquals(200, RestService.getInstance().getLoginService().login(USER, PASS, false));
        // assignDriver must return true, or the helper fails the test.
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
    }

    /**
     * The Context the app's process-wide singletons (DriverManager, SessionDriverPersistence...) were
     * built with. In a real process it is the one Application; under Robolectric each test gets a new
     * Application while these singletons keep the first one, so what they schedule is looked up here.
     */
    static Context processContext() throws Exception {
        // Reads DriverManager's private context field by reflection; if no field has that name,
        // getDeclaredField throws NoSuchFieldException.
        Field context = DriverManager.class.getDeclaredField("context");
        context.setAccessible(true);
        return (Context) context.get(DriverManager.getInstance());
    }

    /** Runs the main looper and waits (up to 10 s) for background work until the condition holds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because the condition may depend on real background
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so results posted to the main thread are seen. An exception
            // thrown by the condition ends the wait and propagates to the caller.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Returns false on timeout instead of throwing, leaving the assertion to the caller.
        return false;
    }
}
