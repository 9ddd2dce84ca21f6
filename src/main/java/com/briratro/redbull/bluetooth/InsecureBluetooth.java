/*
 * Opens RFCOMM client sockets to a Bluetooth device, either on a fixed channel or through a
 * service UUID, choosing the encrypted or insecure variant by a flag. The fixed-channel route
 * reaches BluetoothDevice methods by reflection and turns every reflection failure into an
 * IOException, so callers handle a single exception type.
 */
package com.briratro.redbull.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * RFCOMM sockets to the box for devices below API 18, where the connection service cannot rely on
 * the insecure service record lookup alone.
 */
public class InsecureBluetooth {

    /**
     * A channel of 0 or more connects straight to that RFCOMM channel through the platform's
     * hidden createInsecureRfcommSocket (or createRfcommSocket when encrypt is set); a negative
     * channel looks the channel up from the service record of the given UUID.
     */
    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, int channel, UUID uuid,
                                                                    boolean encrypt) throws IOException {
        if (channel >= 0) {
            return createRfcommSocket(device, channel, encrypt);
        }
        // Only reached with a negative channel, where the UUID is the only way left to find the
        // service.
        if (uuid == null) {
            throw new IOException("Neither an RFCOMM channel nor a service UUID was given");
        }
        return encrypt ? device.createRfcommSocketToServiceRecord(uuid)
                : device.createInsecureRfcommSocketToServiceRecord(uuid);
    }

    private static BluetoothSocket createRfcommSocket(BluetoothDevice device, int channel, boolean encrypt)
            throws IOException {
        String methodName = encrypt ? "createRfcommSocket" : "createInsecureRfcommSocket";
        try {
            Method method = device.getClass().getMethod(methodName, int.class);
            return (BluetoothSocket) method.invoke(device, channel);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(methodName + " failed on channel " + channel, cause);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IOException(methodName + " is not available on this device", e);
        }
    }
}
