/*
 * Runs the everyday screen jobs against LogbookServerRule with driver 1001 freshly reset and
 * logged in. The jobs are a duty-status change through its chain of dialogs, a co-driver's
 * deferral, recording an inspection, adding and deleting a shipping reference, the day's status
 * log, editing Commodity in Settings, and logging out while on duty. Each test opens real
 * activities through UiTestSupport, reaches dialogs by their fragment tags and taps their buttons.
 * It then checks what was stored in the database services and managers as well as what the views
 * show.
 */
package com.briratro.redbull.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.R;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.SettingsItem;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.ui.inspection.AddInspectionActivity;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;
import com.briratro.redbull.ui.shipping.AddShippingReferenceActivity;
import com.briratro.redbull.utilities.UIUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen jobs: change the duty status, record an inspection, shipping references, a day's statuses. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The id of the account logged in by the codriver credentials in the deferral test; the status
     * and defer assertions are keyed on it.
     */
    private static final int CO_DRIVER_ID = 1002;

    /**
     * As a JUnit rule it is applied around setUp, so it is already in place for the login that
     * setUp performs.
     */
    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = UiTestSupport.grantAndReset();
        UiTestSupport.loginDriver();
    }

    @After
    public void tearDown() {
        UiTestSupport.closeAll();
    }

    @Test
    public void changeDutyStatusOnTheDashboardSavesTheNewStatus() throws Exception {
        // A null intent opens the drawer screen as the launcher would, with no extras.
        NavigationDrawerActivity drawer = UiTestSupport.open(NavigationDrawerActivity.class, null);
        FragmentManager fm = drawer.getSupportFragmentManager();
        TextView status = (TextView) drawer.findViewById(R.id.statusTextView);

        // Clicking the status label opens the list dialog of the statuses the driver may choose.
        status.performClick();
        AlertDialog list = UiTestSupport.dialog(fm, "ListDialogFragment.LIST_DIALOG_FRAGMENT_TAG");
        // The row position is looked up among the offered codes instead of being fixed, since the
        // list shows only what getAvailableStatusCodes returns; code 3 is the on-duty status.
        int onDuty = StatusMachine.getInstance().getAvailableStatusCodes(UiTestSupport.DRIVER_ID).indexOf(3);
        // The id argument is given the same value as the position.
        list.getListView().performItemClick(null, onDuty, onDuty);
        // The dialogs come one after another; each dialog() call idles the looper first, so the
        // fragment raised by the previous tap is already committed when it is looked up.
        UiTestSupport.tap(UiTestSupport.dialog(fm, "3018"), DialogInterface.BUTTON_POSITIVE);
        // A driver with a long rest behind him is offered the weekly reset: declined here.
        UiTestSupport.tap(UiTestSupport.dialog(fm, "3012"), DialogInterface.BUTTON_NEGATIVE);
        // Without location data the app asks for the place as a remark.
        AlertDialog place = UiTestSupport.dialog(fm, "EditTextDialogFragment.EDIT_TEXT_DIALOG_FRAGMENT_TAG");
        // Cancelling the place remark still lets the change go through, as the next two assertions
        // require.
        UiTestSupport.tap(place, DialogInterface.BUTTON_NEGATIVE);

        // The new status must be both stored for the driver and shown on the dashboard as the
        // label UIUtils gives for code 3.
        assertEquals(3, DriverManager.getInstance().getCurrentStatusCode(UiTestSupport.DRIVER_ID));
        assertEquals(UIUtils.statusCodeToString(drawer, 3), status.getText().toString());
    }

    /** Deferring off-duty time for the co-driver marks the co-driver's last status, not the driver's. */
    @Test
    public void coDriverDefersOffDutyTimeOnItsOwnStatus() {
        // A second login with the flag set to true, followed by assignDriver(true), adds the
        // co-driver beside the driver already assigned in setUp.
        assertEquals(200, RestService.getInstance().getLoginService().login("codriver@mail.example", "codriver-pass", true));
        assertTrue(ActiveDrivers.getInstance().assignDriver(true));
        // Both drivers get a status change first, so each has a last status change record for the
        // deferral to mark or leave alone.
        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "", UiTestSupport.DRIVER_ID, false, null, false));
        assertTrue(StatusMachine.getInstance().changeDriverStatus(1, "", CO_DRIVER_ID, false, null, false));

        DriverManager.getInstance().deferOffDutyTime(CO_DRIVER_ID, true);

        // The deferral must appear only on the co-driver's last record; the driver's record keeps
        // 0.
        assertEquals(1, StatusChangeDBService.getInstance().getLastStatusChange(CO_DRIVER_ID).getDeferEnum());
        assertEquals(0, StatusChangeDBService.getInstance().getLastStatusChange(UiTestSupport.DRIVER_ID).getDeferEnum());
    }

    @Test
    public void recordAnInspectionStoresAndQueuesIt() throws Exception {
        // Baseline of the inspection sync queue, so that exactly one more entry is expected after
        // saving.
        int queued = InspectionQueueManager.getInspectionSyncQueueCount();
        // The IMEI 643801 given here is the same key, as a string, that the stored inspections are
        // read back by below.
        Intent start = new Intent(app, AddInspectionActivity.class)
                .putExtra(AddInspectionActivity.BOX_IMEI_KEY, 643801L)
                .putExtra(AddInspectionActivity.VEHICLE_ID_KEY, 501)
                .putExtra(AddInspectionActivity.VEHICLE_NAME_KEY, "Truck 501")
                .putExtra(AddInspectionActivity.IS_IN_DEMO_MODE, false);
        AddInspectionActivity screen = UiTestSupport.open(AddInspectionActivity.class, start);
        ((TextView) screen.findViewById(R.id.addInspectionNotesEditText)).setText("Left mirror cracked");
        // Pressing the defects button before saving is what makes the stored inspection report
        // isDefect().
        screen.findViewById(R.id.addInspectionHasDefectsButton).performClick();
        screen.findViewById(R.id.addInspectionSaveButton).performClick();
        // Saving raises a confirmation dialog; the screen finishes only after its positive button
        // is tapped.
        UiTestSupport.tap(UiTestSupport.dialog(screen.getSupportFragmentManager(), "9000"), DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        List<Inspection> stored = InspectionDbService.getInstance().getVehicleInspections("643801");
        // Exactly one row is expected because grantAndReset emptied the inspection table before
        // the test.
        assertEquals(1, stored.size());
        assertEquals("Left mirror cracked", stored.get(0).getNotes());
        assertTrue(stored.get(0).isDefect());
        assertEquals(queued + 1, InspectionQueueManager.getInspectionSyncQueueCount());
    }

    @Test
    public void shippingReferenceIsAddedListedAndDeletedThroughTheConfirmDialog() throws Exception {
        NavigationDrawerActivity drawer = UiTestSupport.open(NavigationDrawerActivity.class, null);
        // Entry 4 of the drawer is the screen whose menu holds add_shipping_button.
        ScreensOpenTest.pick(drawer, 4);
        // Robolectric only records the intent that the menu click starts, so the test opens the
        // add screen itself with that recorded intent.
        shadowOf(drawer).clickMenuItem(R.id.add_shipping_button);
        Intent next = shadowOf(drawer).getNextStartedActivity();
        assertEquals(AddShippingReferenceActivity.class.getName(), next.getComponent().getClassName());

        AddShippingReferenceActivity add = UiTestSupport.open(AddShippingReferenceActivity.class, next);
        ((TextView) add.findViewById(R.id.add_shipping_reference_name)).setText("BOL-778");
        add.findViewById(R.id.add_shipping_reference_button).performClick();
        // Idling runs the work posted by the add button, after which the add screen must be
        // finishing and the drawer's list refreshed.
        UiTestSupport.idle();
        assertTrue(add.isFinishing());

        ListView list = (ListView) drawer.findViewById(R.id.abstractList);
        assertEquals(1, list.getAdapter().getCount());
        // A row view is built directly from the adapter so its text can be read and its delete
        // button clicked.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("BOL-778", ((TextView) row.findViewById(R.id.shippingReferenceNameTextView)).getText().toString());

        // Delete: the DialogHelper confirm dialog's Yes reaches the drawer screen's handler with id 2000.
        row.findViewById(R.id.shippingReferenceDeleteButton).performClick();
        // The delete must empty both the stored table and the list shown.
        UiTestSupport.tap(UiTestSupport.dialog(drawer.getSupportFragmentManager(), "2000"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ShippingReferenceDbService.getInstance().count());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void statusLogListsTheDaysStatuses() throws Exception {
        // The status is changed before the drawer opens, so the log has a row for it.
        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "Yard 4", UiTestSupport.DRIVER_ID, false, null, false));
        NavigationDrawerActivity drawer = UiTestSupport.open(NavigationDrawerActivity.class, null);
        ScreensOpenTest.pick(drawer, 1);

        ListView list = (ListView) drawer.findViewById(R.id.hos_log_statuslist);
        assertNotNull(list);
        // Polled because the log rows arrive after the screen opens; the last row is expected to
        // be the on-duty change just made.
        assertTrue("no rows", UiTestSupport.waitFor(() -> list.getAdapter().getCount() > 0));
        android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(UIUtils.statusCodeToString(drawer, 3),
                ((TextView) row.findViewById(R.id.logStatusTypeTextView)).getText().toString());
    }

    /**
     * A section left for another is off the bus: the Commodity typed in Settings is not also taken
     * as the trailer number by the dashboard shown before.
     */
    @Test
    public void commodityEditedInSettingsLeavesTheTrailerNumber() throws Exception {
        NavigationDrawerActivity drawer = UiTestSupport.open(NavigationDrawerActivity.class, null);
        // Entry 6 of the drawer is the Settings list.
        ScreensOpenTest.pick(drawer, 6);
        ListView list = (ListView) drawer.findViewById(R.id.abstractSettingsList);
        // The Commodity row is located by its title rather than by a fixed position, so a change
        // in the order of settings does not break the test.
        int row = 0;
        while (!drawer.getString(R.string.settings_commodity).equals(((SettingsItem) list.getAdapter().getItem(row)).getTitle())) {
            row++;
        }
        list.performItemClick(null, row, row);
        // The settings editor is shown under the plain tag dialog, not under a DialogHelper id.
        AlertDialog dialog = UiTestSupport.dialog(drawer.getSupportFragmentManager(), "dialog");
        ((EditText) dialog.findViewById(R.id.settingsTextValueTextView)).setText("Timber");
        UiTestSupport.tap(dialog, DialogInterface.BUTTON_POSITIVE);

        DriverConfigurationDetail detail = ActiveDrivers.getInstance().getDriverConfiguration().getConfiguration();
        assertEquals("Timber", detail.getCommodity());
        // TR-17 is the trailer number the driver already had; it must be left as it was by the
        // Commodity edit.
        assertEquals("TR-17", detail.getTrailerNumber());
    }

    /** Logging out on duty: the prompt says what the logout does, and the status stays On Duty. */
    @Test
    public void logoutOnDutyPromptTellsTheStatusStays() throws Exception {
        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "Yard 4", UiTestSupport.DRIVER_ID, false, null, false));
        NavigationDrawerActivity drawer = UiTestSupport.open(NavigationDrawerActivity.class, null);
        // Entry 7 starts the logout, which raises the prompt tagged 1010.
        ScreensOpenTest.pick(drawer, 7);
        AlertDialog prompt = UiTestSupport.dialog(drawer.getSupportFragmentManager(), "1010");
        String message = shadowOf(prompt).getMessage().toString();
        // The full message is passed as the failure text, so a failing run shows what the prompt
        // said.
        assertFalse(message, message.contains("go off duty"));
        assertTrue(message, message.contains("stays On Duty"));

        UiTestSupport.tap(prompt, DialogInterface.BUTTON_POSITIVE);
        // The positive button logs the driver out, yet the stored status stays 3.
        assertFalse(SessionDriverPersistence.getInstance().isDriverAuthenticated(false));
        assertEquals(3, DriverManager.getInstance().getCurrentStatusCode(UiTestSupport.DRIVER_ID));
    }
}
