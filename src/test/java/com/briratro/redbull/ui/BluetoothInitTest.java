/*
 * Drives the vehicle-connection screen against the simulated box and server of VehicleBoxRule. It
 * first seeds an inspection over REST and opens BluetoothInitActivity. It then waits for the
 * single listed vehicle and clicks it. After that it checks the connection, the vehicle's ESN and
 * one more queued assignment sync, then the fetched inspection, and finally, once the vehicle data
 * alarm has fired at speed 55, the Driving status. Every wait after the click goes through the
 * local waitFor, which runs the services the app started before each check.
 */
package com.briratro.redbull.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.briratro.redbull.R;
import com.briratro.redbull.VehicleBoxRule;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.services.BluetoothConnectionService;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.ui.bluetooth.BluetoothInitActivity;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Connect to a vehicle: the box in range is found and its vehicle listed; picked, it is connected and
 * the screen returns RESULT_OK. Then, as after any connection, the vehicle's inspections are fetched
 * and its data is read: a moving vehicle makes the driver's status Driving.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothInitTest {

    /**
     * A fresh rule for each test; box() gives the simulated device whose speed the test sets, and
     * ESN is the IMEI the app must end up holding for the vehicle.
     */
    @Rule
    public VehicleBoxRule truck = new VehicleBoxRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset must come before login, because grantAndReset logs out and removes all drivers.
        app = UiTestSupport.grantAndReset();
        UiTestSupport.loginDriver();
    }

    @After
    public void tearDown() {
        UiTestSupport.closeAll();
    }

    @Test
    public void foundBoxIsConnectedThenItsInspectionsFetchedAndItsDataRead() throws Exception {
        // Another device of the account has recorded an inspection of Truck 501.
        assertEquals(200, RestService.getInstance().getInspectionService().uploadInspection(inspection("Brakes checked")));
        // The baseline is taken before the screen opens, so the +1 checked after the click counts
        // only this connection's assignment sync.
        int queuedAssignments = AssignmentQueueManager.getAssignmentSyncQueueCount();
        Intent start = new Intent(app, BluetoothInitActivity.class).putExtra("calling_activity_code", 101);
        BluetoothInitActivity screen = UiTestSupport.open(BluetoothInitActivity.class, start);

        // The search finds the box; its vehicle is looked up on the server and listed by name.
        ListView list = (ListView) screen.findViewById(R.id.bluetoothInitVehicleListView);
        // Polled rather than read at once because the search and the server lookup finish later;
        // exactly one row means only the rule's box was found.
        assertTrue("vehicle not listed", UiTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("Truck 501", list.getAdapter().getItem(0).toString());

        // The driver picks it: the app's connection service opens the socket to the box.
        shadowOf(list).performItemClick(0);
        // Uses the local waitFor so that the BluetoothConnectionService started by the click
        // actually runs while the test waits for the screen to finish.
        assertTrue("screen not finished", waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(BoxConnector.getInstance().isBoxConnected());
        // longValue() makes both arguments long, so the primitive overload of assertEquals is
        // chosen instead of comparing boxed values.
        assertEquals(VehicleBoxRule.ESN, VehicleManager.getInstance().getVehicle().getImei().longValue());
        assertEquals(queuedAssignments + 1, AssignmentQueueManager.getAssignmentSyncQueueCount());

        // The vehicle's inspections are fetched from the server.
        assertTrue("inspections not fetched", waitFor(() -> {
            // The stored inspections are keyed by the box IMEI as a string, which is why the ESN
            // is converted; the match is on the notes seeded at the start.
            for (Inspection i : InspectionDbService.getInstance().getVehicleInspections(String.valueOf(VehicleBoxRule.ESN))) {
                if ("Brakes checked".equals(i.getNotes())) {
                    return true;
                }
            }
            return false;
        }));

        // The driver goes on duty and drives off: the vehicle data alarm asks the box, which answers moving.
        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "Yard 4", UiTestSupport.DRIVER_ID, false, null, false));
        truck.box().setSpeed(55);
        // The alarm is fired by hand through its PendingIntent instead of advancing the clock;
        // every scheduled alarm whose saved intent has the EcmDataService action is sent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean asked = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.briratro.redbull.services.EcmDataService".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                asked = true;
            }
        }
        // Fails if no alarm with that action was scheduled by the time the vehicle was connected.
        assertTrue("vehicle data alarm not set", asked);
        // Code 2 is what a moving vehicle must turn the on-duty status (code 3, set above) into;
        // the speed of 55 was set before the alarm fired.
        assertTrue("not driving", waitFor(
                () -> DriverManager.getInstance().getCurrentStatusCode(UiTestSupport.DRIVER_ID) == 2));
        assertTrue(StatusMachine.getInstance().hasLocationData());
    }

    /** Waits as UiTestSupport does, while playing the system's part for the connection and inspection services. */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each poll first lets the started services run, then evaluates the condition, so a
        // condition that depends on their work can turn true in the same round.
        return UiTestSupport.waitFor(() -> {
            truck.runStartedServices(BluetoothConnectionService.class, InspectionQueueManager.class);
            return condition.call();
        });
    }

    /**
     * The seeded inspection carries the rule's ESN as box IMEI and vehicle 501 with name Truck
     * 501, so it belongs to the vehicle the box reports.
     */
    private static Inspection inspection(String notes) {
        Inspection i = new Inspection();
        i.setAccountId(101);
        i.setDriverId(1002);
        i.setDriverFirstname("Jamie");
        i.setDriverLastname("Example");
        i.setBoxIMEI(VehicleBoxRule.ESN);
        i.setBoxType((byte) 17);
        i.setVehicleId(501);
        i.setTruck("Truck 501");
        i.setTrailer("TR-18");
        i.setInspectionDateUtc(new DateTime(DateTimeZone.UTC).withMillisOfSecond(0));
        i.setNotes(notes);
        return i;
    }
}
