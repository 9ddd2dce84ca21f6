/*
 * Drives login end to end under Robolectric against the server provided by LogbookServerRule. It
 * covers four paths: the online path from the login screen, the online task called directly with a
 * wrong password, the offline path checked against the driver stored by an earlier online login,
 * and the upgrade dialog. Login finishes asynchronously, so each test waits with
 * AuthTestSupport.waitFor on a visible end state before it reads the stores. That end state is the
 * activity finishing or a callback code being set. Shared singletons such as
 * SessionDriverPersistence, DriverDbService and ActiveDrivers are reset in setUp so that one
 * test's session cannot satisfy another's assertions.
 */
package com.briratro.redbull.auth;

import static com.briratro.redbull.auth.AuthTestSupport.DRIVER_ID;
import static com.briratro.redbull.auth.AuthTestSupport.PASS;
import static com.briratro.redbull.auth.AuthTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.ILoginCallback;
import com.briratro.redbull.rest.service.LoginOnlineTask;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ui.login.LoginActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logging in online and offline, from the login screen's button through AuthManager. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A JUnit rule wraps every test, including setUp, so the server is running before any login
     * starts and is torn down after each test.
     */
    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    @Before
    public void setUp() throws Exception {
        // Every test here depends on starting from this state; the wrong-password test, for
        // instance, asserts afterwards that no session, driver row or configuration exists.
        AuthTestSupport.reset();
        // Device admin granted as the system would; the login screen refuses to log in without it.
        Context app = RedbullApplication.getAppContext();
        // Robolectric's DevicePolicyManager shadow records the component as active, so
        // isAdminActive reports true for the app's admin receiver.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
    }

    /** Types the credentials on the login screen and taps login (LoginActivity.performLogin). */
    private static LoginActivity tapLogin(String user, String pass) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.login_username)).setText(user);
        ((TextView) activity.findViewById(R.id.login_password)).setText(pass);
        // The click only starts the login and returns before it completes, which is why callers
        // wait on isFinishing or idle the looper.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void onlineLoginWithRightPasswordSavesDriverAndConfiguration() throws Exception {
        LoginActivity activity = tapLogin(USER, PASS);

        // The activity finishing is the sign of success; waitFor returns false if that does not
        // happen in time, and the assertion then fails with this message.
        assertTrue("login screen not left", AuthTestSupport.waitFor(activity::isFinishing));
        Driver session = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
        assertEquals(DRIVER_ID, session.getDriverId());
        assertTrue(session.hasAuthToken());
        // Exactly one driver row is expected, so a successful online login must store the driver
        // once and not duplicate it.
        assertEquals(1, DriverDbService.getInstance().getAllDrivers().size());
        assertEquals(USER, DriverDbService.getInstance().getAllDrivers().get(0).getUserName());
        DriverConfiguration config = UserConfigurationDbService.getInstance().getDriverConfiguration(DRIVER_ID);
        // The carrier name and the two timezones are what the server returns for this driver, so
        // they show that the configuration from the response was saved.
        assertEquals("Sample Haulage", config.getConfiguration().getCarrierName());
        assertEquals(2, config.getTimezones().size());
        // The driver must also be active in memory, not only saved in the database.
        assertEquals(DRIVER_ID, ActiveDrivers.getInstance().getDriver().getId());
    }

    @Test
    public void onlineLoginWithWrongPasswordGets401AndSavesNothing() throws Exception {
        // Zero means no callback has run yet; success stores 200 and failure stores the error
        // code, so the wait below stops on either outcome.
        final AtomicInteger code = new AtomicInteger();
        // The task is run directly rather than through the login screen so that the HTTP error
        // code reaches the test.
        new LoginOnlineTask(new ILoginCallback() {
            @Override
            public void onLoginSuccess() {
                code.set(200);
            }

            @Override
            public void onLoginError(int errorCode) {
                code.set(errorCode);
            }
        }, USER, "wrong-pass", false).execute();

        assertTrue(AuthTestSupport.waitFor(() -> code.get() != 0));
        // 401 is the HTTP status for rejected credentials.
        assertEquals(401, code.get());
        // On failure nothing is written: no session, no driver row and no configuration.
        assertNull(SessionDriverPersistence.getInstance().getAuthenticatedDriver(false));
        assertTrue(DriverDbService.getInstance().getAllDrivers().isEmpty());
        assertNull(UserConfigurationDbService.getInstance().getDriverConfiguration(DRIVER_ID));
    }

    @Test
    public void offlineLoginAcceptsTheStoredDriversPasswordOnly() throws Exception {
        // An online login first stores the driver whose credentials the offline path later checks
        // against.
        AuthTestSupport.login();
        // This clears the in-memory drivers and the session but keeps the stored driver, so the
        // next login can only succeed from local data.
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
        // With the network reported as down, the login screen takes the offline path.
        AuthTestSupport.setOnline(false);

        LoginActivity refused = tapLogin(USER, "wrong-pass");
        // Idling runs everything the click posted to the main looper, so the refusal is final
        // before the screen is checked to still be open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refused.isFinishing());
        assertFalse(SessionDriverPersistence.getInstance().isDriverAuthenticated(false));

        LoginActivity accepted = tapLogin(USER, PASS);
        assertTrue("login screen not left", AuthTestSupport.waitFor(accepted::isFinishing));
        assertEquals(DRIVER_ID, SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getDriverId());
        assertNotNull(ActiveDrivers.getInstance().getDriver());
    }

    /** The server asks for a newer app: the dialog's OK opens the app's store page. */
    @Test
    public void upgradeRequiredDialogOpensTheStorePage() throws Exception {
        Context app = RedbullApplication.getAppContext();
        // A package with this name is registered with the package manager before the activity is
        // built, so any lookup of it during startup finds it installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // The UPGRADE_REQUIRED extra makes the activity show the upgrade dialog when it starts.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.UPGRADE_REQUIRED, true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Idling lets the dialog fragment be committed and shown before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("200");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK starts an activity; Robolectric records that launch as the next started
        // activity.
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The market: URI carries the app's own package name.
        assertEquals("market://details?id=com.briratro.redbull", store.getDataString());
    }
}
