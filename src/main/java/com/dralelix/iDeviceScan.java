/*
 * Callback for each device found during a listener-driven scan.
 */
package com.dralelix;

import android.bluetooth.BluetoothDevice;

public interface iDeviceScan {
    void Device_Found(BluetoothDevice device);
}
