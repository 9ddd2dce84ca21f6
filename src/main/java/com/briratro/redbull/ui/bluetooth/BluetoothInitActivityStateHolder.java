/*
 * Keeps which stage of Bluetooth initialisation a screen is in, as one enum value that starts at
 * NORMAL and can be set or read. It is Parcelable, so the value can be carried in a Bundle or
 * Intent. writeToParcel stores the enum as a Serializable, and CREATOR rebuilds the holder through
 * the Parcel constructor, which reads it back.
 */
package com.briratro.redbull.ui.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothInitActivityStateHolder implements Parcelable {

    public static final Parcelable.Creator<BluetoothInitActivityStateHolder> CREATOR = new Parcelable.Creator<BluetoothInitActivityStateHolder>() {

        @Override
        public BluetoothInitActivityStateHolder createFromParcel(Parcel source) {
            return new BluetoothInitActivityStateHolder(source);
        }

        @Override
        public BluetoothInitActivityStateHolder[] newArray(int size) {
            return new BluetoothInitActivityStateHolder[size];
        }

    };

    public enum BluetoothInitCurrentState {
        NORMAL, ENABLE_BLUETOOTH_FAILED, SEARCHING_VEHICLES_FAILED
    }

    private BluetoothInitCurrentState bluetoothInitCurrentState;

    public BluetoothInitActivityStateHolder() {
        bluetoothInitCurrentState = BluetoothInitCurrentState.NORMAL;
    }

    public BluetoothInitActivityStateHolder(Parcel source) {
        // This must read the same single Serializable that writeToParcel writes, in the same
        // order, or the restored state is wrong.
        bluetoothInitCurrentState = (BluetoothInitCurrentState) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BluetoothInitCurrentState getBluetoothInitCurrentState() {
        return bluetoothInitCurrentState;
    }

    public void setBluetoothInitCurrentState(BluetoothInitCurrentState bluetoothInitCurrentState) {
        this.bluetoothInitCurrentState = bluetoothInitCurrentState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(bluetoothInitCurrentState);
    }
}
