/*
 * Extends LogbookServerRule with Bluetooth switched on and a VehicleBox for ESN 643801 placed in
 * range and linked to the running server. It also plays the system's part for the app's started
 * services, which tests trigger by calling runStartedServices, because Robolectric only records
 * those starts. after undoes everything in reverse order: services, box, link, then servers.
 */
package com.briratro.redbull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.box.VehicleBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The server stand-in, and the vehicle box stand-in of Truck 501 in range of the phone, whose
 * Bluetooth is on. After the test the services it ran are destroyed, the box is taken out of range,
 * and the app has lost its link.
 */
public class VehicleBoxRule extends LogbookServerRule {

    /** Truck 501's box, GENX_643801 (the vehicle's IMEI in the server's data). */
    public static final int ESN = 643801;

    private VehicleBox box;
    /**
     * One controller per service class, holding the latest instance started for it; all of them
     * are destroyed in after.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Override
    protected void before() throws Throwable {
        // Runs first, so the server is up and its base URL can be given to the box.
        super.before();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box = VehicleBox.placeInRange(ESN, server().getBaseUrl());
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        VehicleBox.takeOutOfRange();
        // BoxConnector notices the box going away in the background, so this waits up to 10 s,
        // polling every 50 ms, for the link to drop before the servers are stopped.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (BoxConnector.getInstance().isBoxConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see it, and the cleanup
            // continues.
            Thread.currentThread().interrupt();
        }
        super.after();
    }

    public VehicleBox box() {
        return box;
    }

    /**
     * Plays the system's part for the services of the given classes: each start the app has asked for
     * goes to the running instance, or to a new one once the last has stopped itself. Starts of other
     * services are dropped.
     */
    public void runStartedServices(Class<?>... types) throws Exception {
        List<Class<?>> wanted = Arrays.asList(types);
        Intent intent;
        // Empties the queue of recorded starts; each start is used up, so a dropped start cannot
        // be run later.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (!wanted.contains(type)) {
                continue;
            }
            ServiceController<? extends Service> running = services.get(type);
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                // A new instance is created and then gets its first startCommand, with start id 1.
                services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1));
            } else {
                // Later starts go to the same instance, each with start id 2.
                running.withIntent(intent).startCommand(0, 2);
            }
        }
    }
}
