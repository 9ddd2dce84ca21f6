/*
 * Logs in a demo account, clears the status machine's HOS data and fires the ECM data alarm by
 * hand. It then waits until data from simulator mode reaches the status machine, with location,
 * ECM and GPS all set.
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

import com.briratro.redbull.LogbookServerRule;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reading box and ECM/HOS data, in simulator mode (a demo account). */
@RunWith(RobolectricTestRunner.class)
public class EcmDataTest {

    /**
     * The login call goes to this rule's server.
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
        assertEquals(200, RestService.getInstance().getLoginService().login("demo@mail.example", "demo-pass", false));
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
        IStatusMachine statusMachine = StatusMachine.getInstance();
        // Empty HosData comes first, so hasLocationData starts false and a later true can only
        // come from the alarm.
        statusMachine.updateHosData(new HosData());
        assertFalse(statusMachine.hasLocationData());

        AlarmScheduler.setECMDataAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The PendingIntent of the alarm just scheduled is sent right away, without waiting for
        // its time; idling the main looper then delivers it.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The data can arrive after the looper is idle, so this polls every 50 ms for up to 10 s
        // before the final assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!statusMachine.hasLocationData() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(statusMachine.hasLocationData());
        assertTrue(statusMachine.isECM());
        assertTrue(statusMachine.isGPS());
    }
}
