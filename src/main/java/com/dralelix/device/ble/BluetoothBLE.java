/*
 * Implements the device controller for LE devices by delegating to a BLE_Device created for each
 * connection. It passes along the controller's handler so states reach BTPort_Controller.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.PA_Action;
import com.dralelix.device.iDeviceController;
import com.dralelix.iPort_Action_Listener;

public class BluetoothBLE implements iDeviceController {
    private BLE_Device ble_device;
    private Handler clr_Handler;
    private Context context;
    public BluetoothBLE(Handler clr_Handler,Context context) {
        this.clr_Handler=clr_Handler;
        this.context=context;
    }

    @Override
    public void setState(int state) {
        if(clr_Handler!=null)
            clr_Handler.obtainMessage(PA_Action.Msg_Action, state, -1).sendToTarget();
    }
    @Override
    public void getConnect(BluetoothDevice device) {
        // Each connect replaces the previous BLE_Device, releasing its GATT first.
        if(ble_device!=null) {
            ble_device.Release();
            ble_device=null;
        }
        ble_device=new BLE_Device(device,clr_Handler);
        ble_device.connect(context);
    }

    @Override
    public void setDataReceiver(iPort_Action_Listener listener) {
        // Requires getConnect to have run first, since ble_device is created there.
        ble_device.setRxListener(listener);
    }

    @Override
    public void Reset_Connect() {

    }

    @Override
    public void write(byte[] Buffer) {
        // Writes before getConnect or after Release are dropped, and the boolean result of Write
        // is not passed on.
        if(ble_device!=null)
            ble_device.Write(Buffer);
    }

    @Override
    public synchronized void Release() {
        // Only this reference is cleared here. BLE_Device clears pending messages on the shared
        // handler in its own Release.
        if (clr_Handler != null) {
            clr_Handler.removeCallbacks(null);
            clr_Handler = null;
        }
        if (ble_device != null) {
            ble_device.Release();
            ble_device = null;
        }
        context=null;
        Log.i("BluetoothBLE", "Release().....");
    }
}
