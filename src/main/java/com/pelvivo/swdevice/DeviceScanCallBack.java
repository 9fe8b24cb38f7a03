/*
 * Receives each scanned Bluetooth device, its signal strength and raw scan record.
 */
package com.pelvivo.swdevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallBack {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
