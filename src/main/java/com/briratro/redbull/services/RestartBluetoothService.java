package com.briratro.redbull.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Power-cycles Bluetooth: turns it off, waits one second, then turns it back on.
 */
public class RestartBluetoothService extends IntentService {

    public RestartBluetoothService() {
        super("RestartBluetoothService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getDefaultAdapter() returns null on devices without Bluetooth, and the next line would
        // then throw.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
        try {
            // Gives the adapter one second to turn off. disable() is asynchronous, so the adapter
            // may still report enabled here, and then enable() is skipped.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }
}
