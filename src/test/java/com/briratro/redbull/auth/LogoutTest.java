/*
 * Checks that logging out the main driver through DriverManager undoes what login set up. The
 * session must be cleared, the alarms armed by ServiceManager must be cancelled, and a sticky
 * LogoutCompleteEvent must be posted for this driver. Sticky events are removed in setUp because a
 * LogoutCompleteEvent left by an earlier test would otherwise satisfy the lookup at the end.
 */
package com.briratro.redbull.auth;

import static com.briratro.redbull.auth.AuthTestSupport.DRIVER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.services.ServiceManager;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main driver logs out through DriverManager. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    @Before
    public void setUp() throws Exception {
        AuthTestSupport.reset();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void logoutClearsSessionCancelsAlarmsAndPostsLogoutComplete() throws Exception {
        AuthTestSupport.login();
        Context app = AuthTestSupport.processContext();
        ServiceManager.startServicesOnAppLaunch(app); // as the post-login flow does: arms the alarms
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This precondition matters: without armed alarms, the emptiness check after logout would
        // prove nothing.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        DriverManager.getInstance().logout(DRIVER_ID, false, false);

        assertFalse(SessionDriverPersistence.getInstance().isDriverAuthenticated(false));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The event is read back as sticky, so it can be checked after the fact without a
        // subscriber being registered beforehand.
        LogoutCompleteEvent event = EventBus.getDefault().getStickyEvent(LogoutCompleteEvent.class);
        assertEquals(DRIVER_ID, event.getDriverId());
        assertFalse(event.isCoDriver());
        assertFalse(event.isForcedLogout());
    }
}
