/*
 * Drives ECM and HOS data in both directions through the box simulator, after a real login with
 * the demo account against the server rule. One test resets the status machine with an empty
 * HosData, fires the ECM alarm's PendingIntent by hand, idles the main looper and polls until
 * location data arrives. The other types odometer values on the set-ECM screen, saves them and
 * reads them back from the simulator. tearDown removes the drivers and logs the session out, so
 * each test logs in from scratch.
 */
package com.briratro.redbull.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.R;
import com.briratro.redbull.bluetooth.BoxConnectorSimulator;
import com.briratro.redbull.bluetooth.SetECMDataActivity;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.status.HosData;
import com.briratro.redbull.status.IStatusMachine;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.utilities.AlarmScheduler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reading box and ECM/HOS data, in simulator mode (a demo account). */
@RunWith(RobolectricTestRunner.class)
public class EcmDataTest {

    /**
     * The rule serves the login that the tests send through RestService.
     */
    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    @After
    public void tearDown() {
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
    }

    @Test
    public void ecmAlarmFeedsSimulatedHosDataToStatusMachine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // 200 is the HTTP status the login returns on success.
        assertEquals(200, RestService.getInstance().getLoginService().login("demo@mail.example", "demo-pass", false));
        // assignDriver returns true once the logged-in driver is made the active driver.
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
        IStatusMachine statusMachine = StatusMachine.getInstance();
        // An empty HosData leaves the machine without location data, so the true result later can
        // come only from the alarm.
        statusMachine.updateHosData(new HosData());
        assertFalse(statusMachine.hasLocationData());

        AlarmScheduler.setECMDataAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sending the alarm's PendingIntent directly runs the job without waiting for its trigger
        // time.
        alarms.getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the work that the sent intent queued there.
        shadowOf(Looper.getMainLooper()).idle();

        // The data can arrive after idle returns, so the test polls every 50 ms for up to ten
        // seconds before the final check.
        long end = System.currentTimeMillis() + 10000;
        while (!statusMachine.hasLocationData() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(statusMachine.hasLocationData());
        assertTrue(statusMachine.isECM());
        assertTrue(statusMachine.isGPS());
    }

    /** The set-ECM-data screen saves a whole-number odometer as typed, and an empty one as 0. */
    @Test
    public void setEcmDataScreenSavesTheTypedOdometer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(200, RestService.getInstance().getLoginService().login("demo@mail.example", "demo-pass", false));
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
        // Typed and saved values pair by index: "12345" must be stored as 12345 and the empty
        // field as 0.
        String[] typed = {"12345", ""};
        float[] saved = {12345f, 0f};
        for (int i = 0; i < typed.length; i++) {
            // A new screen per value, so the second save does not see text left by the first.
            SetECMDataActivity screen = Robolectric.buildActivity(SetECMDataActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.setECMOdometerEditText)).setText(typed[i]);
            screen.findViewById(R.id.setECMDataSaveButton).performClick();
            BoxConnectorSimulator.getHosData(); // a new sample is held back for one read
            // A delta of 0 means the odometer must match exactly.
            assertEquals(saved[i], BoxConnectorSimulator.getHosData().getEcmOdometer(), 0f);
        }
    }
}
