/*
 * Static helpers shared by the screen tests. grantAndReset gives the app the device admin,
 * permissions and Wi-Fi it checks for, and clears the drivers, session, vehicle, sticky events and
 * three tables, so no earlier test leaks state. loginDriver then logs in and assigns the driver.
 * open and closeAll track activity controllers in a static list, so every test that opens a screen
 * must call closeAll afterwards. dialog, tap, idle and waitFor drive the main looper: dialog and
 * tap idle it themselves, and waitFor also polls for background work.
 */
package com.briratro.redbull.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared set-up for the screen tests: what the system grants, a logged-in driver, dialogs, waiting. */
final class UiTestSupport {

    /**
     * The id the tests pass for the driver that loginDriver logs in.
     */
    static final int DRIVER_ID = 1001;

    /** The screens a test opened; closed after it, so that none of them answers the next test's events. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private UiTestSupport() {
    }

    /**
     * Device admin, runtime permissions and Wi-Fi granted as the system would; nobody logged in and no
     * stored statuses, inspections or shipping references, and no sticky event, left by an earlier test.
     */
    static Application grantAndReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Making DeviceAdministrator the active admin lets the app find device admin already
        // enabled.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so the app treats the device as online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
        EventBus.getDefault().removeAllStickyEvents();
        // Clears the vehicle that a connection test may have set.
        VehicleManager.getInstance().setVehicle(null);
        StatusChangeDBService.getInstance().clearTable();
        ShippingReferenceDbService.getInstance().clearTable();
        InspectionDbService.getInstance().clearTable();
        return app;
    }

    /**
     * The driver of account 101 logged in as the app does it: the login call stores the driver and its
     * configuration, then the driver is assigned.
     */
    static void loginDriver() {
        assertEquals(200, RestService.getInstance().getLoginService().login("driver@mail.example", "driver-pass", false));
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
    }

    /** Opens a screen as the system would (created, started, resumed); the intent may be null. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume as well as making it visible,
        // so views and fragments exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the screens the test opened. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Lifecycle order is kept (pause, stop, destroy), then idle() runs what the teardown
            // posted.
            controller.pause().stop().destroy();
        }
        opened.clear();
        idle();
    }

    /** The AlertDialog of the dialog fragment shown under the given tag (DialogHelper tags with the id). */
    static AlertDialog dialog(FragmentManager fm, String tag) {
        // Idling first applies fragment transactions still pending; otherwise a dialog just shown
        // would not yet be found by its tag.
        idle();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static void tap(AlertDialog dialog, int which) {
        // getButton gives null when the dialog has no such button, so tapping a missing button
        // fails here.
        dialog.getButton(which).performClick();
        idle();
    }

    static void idle() {
        // Runs only the tasks queued on the main looper; work on other threads is not waited for,
        // which is what waitFor is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits (up to 10 s) for background work until the condition holds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 10000 ms with a 50 ms pause between checks gives roughly 200
        // rounds at most. On timeout it returns false rather than throwing, so callers wrap it in
        // assertTrue. An exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
