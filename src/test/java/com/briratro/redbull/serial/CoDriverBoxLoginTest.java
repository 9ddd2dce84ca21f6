package com.briratro.redbull.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.VehicleBoxRule;
import com.briratro.redbull.auth.AuthTestSupport;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ui.login.CoDriverLoginFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The co-driver screen's login through the vehicle box stand-in. It has a test class (a JVM) of
 * its own: the bus delivers to the main thread through one handler, which an event left pending
 * by an earlier test would hold up.
 */
@RunWith(RobolectricTestRunner.class)
public class CoDriverBoxLoginTest {

    @Rule
    public VehicleBoxRule truck = new VehicleBoxRule();

    /**
     * Offline with the box connected, the keyboard's Done on the co-driver screen sends the login
     * through the box: a refusal closes the progress dialog and unlocks the orientation, and an
     * accepted login is finished on the main thread.
     */
    @Test
    public void coDriverLogsInThroughTheBoxFromTheKeyboard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AuthTestSupport.reset();
        AuthTestSupport.login();
        AuthTestSupport.setOnline(false);
        SerialBoxTest.connectTheBox(truck);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CoDriverLoginFragment()).commitNow();
        ((TextView) host.findViewById(R.id.login_username)).setText("codriver@mail.example");
        TextView password = (TextView) host.findViewById(R.id.login_password);

        password.setText("wrong-pass");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("progress dialog left up", SerialBoxTest.waitFor(truck, () -> !progress.isShowing()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.getRequestedOrientation());

        CoDriverLoggedIn loggedIn = new CoDriverLoggedIn();
        EventBus.getDefault().register(loggedIn);
        try {
            password.setText("codriver-pass");
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue("co-driver not logged in", SerialBoxTest.waitFor(truck, () -> !loggedIn.threads.isEmpty()));
        } finally {
            EventBus.getDefault().unregister(loggedIn);
        }
        assertEquals(Looper.getMainLooper().getThread(), loggedIn.threads.get(0));
        assertEquals("codriver@mail.example", ActiveDrivers.getInstance().getCoDriver().getDriverInfo().getUserName());
    }

    /** Records the threads that the co-driver login's CO_DRIVER_LOGGED_IN is posted on. */
    public static class CoDriverLoggedIn {
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        public void onEvent(EventBusCodes code) {
            if (code.getTaskIdentifier() == EventBusCodes.CO_DRIVER_LOGGED_IN) {
                threads.add(Thread.currentThread());
            }
        }
    }
}
