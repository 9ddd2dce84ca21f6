/*
 * Runs a first start of the app end to end under Robolectric, against the local LogbookServer that
 * the rule starts. The launch screen must lead to the EULA, accepting the EULA must lead to login,
 * and logging in must open the navigation drawer on the dashboard with the driver's name from the
 * server's data. Each activity is built from the exact Intent the previous one started, so extras
 * are passed along as they would be on a device.
 */
package com.briratro.redbull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.ui.LaunchActivity;
import com.briratro.redbull.ui.dashboard.DashboardDetailFragment;
import com.briratro.redbull.ui.eula.EULAActivity;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.utilities.PermissionsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A first start as the user goes through it: launcher → EULA → login → dashboard with the driver's name. */
@RunWith(RobolectricTestRunner.class)
public class LaunchToDashboardTest {

    /**
     * Starts the server before the test, points the app at it, and stops it afterwards.
     */
    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    @Test
    public void firstStartAcceptEulaLogInReachesDashboard() throws Exception {
        // All of this is set before any activity is built, so the launch checks already see the
        // admin, the permissions and a connected network.
        Application app = RuntimeEnvironment.getApplication();
        // Granted as the system would: device admin, runtime permissions, Wi-Fi connected.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
        shadowOf(app).grantPermissions(PermissionsManager.permissions);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // setup() takes the activity through create, start and resume, so its launch logic has run
        // and the activity it started has been recorded.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());

        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, next).setup().get();
        eula.findViewById(R.id.eulaAcceptButton).performClick();
        next = shadowOf(eula).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText("demo@mail.example");
        ((TextView) login.findViewById(R.id.login_password)).setText("demo-pass");
        login.findViewById(R.id.login_button).performClick();
        // Cleared because it still holds the Intent that started login.
        next = null;
        // Login completes on background work, so the main looper is idled and polled every 50 ms
        // for up to 10 s until an activity is started.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("nothing started after login", next);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());

        NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class, next).setup().get();
        // Runs the pending fragment transaction, so the container holds the dashboard before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(shown instanceof DashboardDetailFragment);
        // The expected name comes from the server's data for the account logged in above.
        assertEquals("Robin Demo", ((TextView) drawer.findViewById(R.id.driverNameTextView)).getText().toString());
    }
}
