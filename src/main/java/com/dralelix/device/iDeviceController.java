/*
 * Common contract for classic and LE connections, driven by BTPort_Controller.
 */
package com.dralelix.device;

import android.bluetooth.BluetoothDevice;

import com.dralelix.iPort_Action_Listener;

public interface iDeviceController {
    void setState(int state);
    void getConnect(BluetoothDevice device);
    void setDataReceiver(iPort_Action_Listener listener);
    void write(byte[] Buffer);
    void Reset_Connect();
    void Release();
}
