/*
 * Scan callback. BlueToothManager's listeners ignore a null device.
 */
package com.lanvofen.android.ferace.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BlueToothScanListener {
    void onBluetoothScanResult(BluetoothDevice device);
}
