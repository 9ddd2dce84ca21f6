package com.briratro.redbull.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.R;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.LogbookBluetoothManager;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.BluetoothConnectionService;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Connect to a vehicle: the box found by the Bluetooth search is connected and the screen returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothInitTest {

    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    private Application app;
    private ServiceController<BluetoothConnectionService> connection;

    @Before
    public void setUp() throws Exception {
        app = UiTestSupport.grantAndReset();
        UiTestSupport.loginDriver();
        // The radio is on (the adapter the app's Bluetooth manager holds).
        Field adapter = LogbookBluetoothManager.class.getDeclaredField("bluetoothAdapter");
        adapter.setAccessible(true);
        shadowOf((BluetoothAdapter) adapter.get(LogbookBluetoothManager.getInstance(app))).setEnabled(true);
    }

    /**
     * The box link would outlive the test (process-wide BoxConnector): the socket is closed and the
     * state set to disconnected, as the reading thread does when a real socket's read fails (the
     * stand-in socket's read does not fail on close).
     */
    @After
    public void tearDown() throws Exception {
        if (connection != null) {
            connection.destroy();
        }
        BoxConnector.getInstance().disconnect();
        BoxConnector.getInstance().setBoxState(0);
    }

    @Test
    public void foundBoxOfAKnownVehicleIsConnectedAndReturnsOk() throws Exception {
        int queuedAssignments = AssignmentQueueManager.getAssignmentSyncQueueCount();
        Intent start = new Intent(app, BluetoothInitActivity.class).putExtra("calling_activity_code", 101);
        BluetoothInitActivity screen = Robolectric.buildActivity(BluetoothInitActivity.class, start).setup().get();

        // The search finds the box GENX_<imei>, then ends.
        BluetoothDevice box = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(box).setName("GENX_356938035643801");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Its vehicle is looked up on the server and listed by name.
        ListView list = (ListView) screen.findViewById(R.id.bluetoothInitVehicleListView);
        assertTrue("vehicle not listed", UiTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("Truck 501", list.getAdapter().getItem(0).toString());

        // The driver picks it: the app starts its connection service, which opens the socket.
        shadowOf(list).performItemClick(0);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("no connection service started", service);
        assertEquals(BluetoothConnectionService.class.getName(), service.getComponent().getClassName());
        connection = Robolectric.buildService(BluetoothConnectionService.class, service).create().startCommand(0, 1);

        assertTrue("screen not finished", UiTestSupport.waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(BoxConnector.getInstance().isBoxConnected());
        assertEquals(356938035643801L, VehicleManager.getInstance().getVehicle().getImei().longValue());
        assertEquals(queuedAssignments + 1, AssignmentQueueManager.getAssignmentSyncQueueCount());
    }
}
