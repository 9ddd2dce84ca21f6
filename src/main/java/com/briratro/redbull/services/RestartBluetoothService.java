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
            // Gives the adapter one second to turn off. disable() is asynchronous, so keep waiting
            // in one-second steps while the adapter is still turning off.
            do {
                Thread.sleep(1000);
            } while (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }
}
