/*
 * Callback reporting a device's new bond state as an int.
 */
package com.lanvofen.android.ferace.bluetooth;

public interface BluetoothBondListener {
    void onDeviceBondStateChange(int state);
}
