package com.briratro.redbull.serial;

import static com.briratro.redbull.auth.AuthTestSupport.DRIVER_ID;
import static com.briratro.redbull.auth.AuthTestSupport.PASS;
import static com.briratro.redbull.auth.AuthTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.VehicleBoxRule;
import com.briratro.redbull.auth.AuthManager;
import com.briratro.redbull.auth.AuthTestSupport;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportFileEndReceiptPacket;
import com.briratro.redbull.serial.transport.TransportPacket;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.services.BluetoothConnectionService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;
import com.briratro.redbull.ui.login.LoginActivity;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Through the vehicle box stand-in, which carries the app's serial packets to the server stand-in:
 * logging in through the box from the login screen, a wrong password refused by the server
 * behind the box, and relaying packets through the box (offline with VTU sync on, a status
 * change reaches the server through the box).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialBoxTest {

    @Rule
    public VehicleBoxRule truck = new VehicleBoxRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministrator.class));
        // A phone the driver has not logged in on yet, with no network.
        AuthTestSupport.reset();
        AuthTestSupport.setOnline(false);
    }

    /**
     * Offline, the login screen offers to connect the vehicle; the box found is connected,
     * and the driver's credentials go through it to the server, which logs the driver in.
     */
    @Test
    public void loginScreenConnectsTheBoxAndLogsTheDriverInThroughIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(USER);
        ((TextView) login.findViewById(R.id.login_password)).setText(PASS);
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment noConnection = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("202");
        ((AlertDialog) noConnection.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult connect = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BluetoothInitActivity.class.getName(), connect.intent.getComponent().getClassName());
        BluetoothInitActivity screen = Robolectric.buildActivity(BluetoothInitActivity.class, connect.intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.bluetoothInitVehicleListView);
        assertTrue("box not listed", waitFor(truck, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        shadowOf(list).performItemClick(0);
        assertTrue("box not connected", waitFor(truck, screen::isFinishing));
        shadowOf(login).receiveResult(connect.intent, shadowOf(screen).getResultCode(), null);

        assertTrue("not logged in", waitFor(truck, () -> SessionDriverPersistence.getInstance().isDriverAuthenticated(false)));
        Driver driver = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
        assertEquals(DRIVER_ID, driver.getDriverId());
        assertTrue(driver.hasAuthToken());
        assertTrue("dashboard not opened", waitFor(truck, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && NavigationDrawerActivity.class.getName().equals(next.getComponent().getClassName());
        }));
        assertEquals("Sample Haulage", ActiveDrivers.getInstance().getDriverConfiguration().getConfiguration().getCarrierName());
    }

    /** The server behind the box refuses a wrong password: the app reports the failure and logs nobody in. */
    @Test
    public void wrongPasswordThroughTheBoxIsRefused() throws Exception {
        connectTheBox(truck);
        AuthManager.getInstance(null).authorizeDriver(USER, "wrong-pass", AuthManager.ConnectionMedium.SERIAL_BLUETOOTH, false);

        assertTrue("no refusal", waitFor(truck, () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (SerialQueueManager.SERIAL_LOGIN_FAILURE.equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        }));
        assertNull(SessionDriverPersistence.getInstance().getAuthenticatedDriver(false));
        assertTrue(DriverDbService.getInstance().getAllDrivers().isEmpty());
    }

    /** Offline with VTU sync on, the status queue sends a new status through the box to the server. */
    @Test
    public void offlineStatusChangeReachesTheServerThroughTheBox() throws Exception {
        AuthTestSupport.setOnline(true);
        AuthTestSupport.login();
        AuthTestSupport.setOnline(false);
        BoxConnector.setVTUSyncEnabled(true, app);
        connectTheBox(truck);

        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "Yard 4", DRIVER_ID, false, null, false));

        assertTrue("status not on the server", waitFor(truck, () -> {
            for (JsonObject stored : truck.server().getStored(LogbookServer.STATUS_CHANGES)) {
                if (stored.get("statusCode").getAsInt() == 3 && stored.get("driverId").getAsInt() == DRIVER_ID) {
                    return true;
                }
            }
            return false;
        }));
        assertFalse(truck.server().getStored(LogbookServer.STATUS_CHANGES).isEmpty());
    }

    /** A file from the box whose data fails its CRC is answered with CRCError, and the link is free for the next file. */
    @Test
    public void fileFailingItsCrcIsAnsweredWithCrcErrorAndFreesTheLink() {
        final List<TransportPacket> sent = new ArrayList<>();
        MessageDispatcher dispatcher = new MessageDispatcher(new SerialDispatchService() {
            @Override
            public void sendTransportPacket(TransportPacket packet) {
                sent.add(packet);
            }

            @Override
            public void log(String log) {
            }
        });
        byte[] otherData = new byte[600];
        otherData[0] = 1;
        List<TransportPacket> frames = TransportCoder.encodePacket(new byte[600], (short) 1, null);
        TransportPacket endOfOtherData = TransportCoder.encodePacket(otherData, (short) 1, null).get(frames.size() - 1);
        for (TransportPacket frame : frames.subList(0, frames.size() - 1)) {
            dispatcher.handleIncomingTransportPacket(frame);
        }

        assertNull(dispatcher.handleIncomingTransportPacket(endOfOtherData));
        while (dispatcher.doSend()) {
        }
        assertEquals(TransportPacket.ResultCode.CRCError, ((TransportFileEndReceiptPacket) sent.get(sent.size() - 1)).getResultCode());
        assertFalse(dispatcher.isBusy());
    }

    /** The box of the paired vehicle connected by the app's connection service. */
    static void connectTheBox(VehicleBoxRule truck) throws Exception {
        BoxConnector.getInstance().setBoxDevice(truck.box().getDevice());
        ServiceManager.startBluetoothConnectionService(RuntimeEnvironment.getApplication());
        assertTrue("box not connected", waitFor(truck, () -> BoxConnector.getInstance().isBoxConnected()));
    }

    /**
     * Runs the main looper and the services the app starts for these jobs, and waits (up to 15 s) for
     * background work until the condition holds.
     */
    static boolean waitFor(VehicleBoxRule truck, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            truck.runStartedServices(BluetoothConnectionService.class, SerialDispatchService.class, StatusQueueManager.class);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
