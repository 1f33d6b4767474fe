/*
 * Callback asked to have Bluetooth enabled when the port controller requests it.
 */
package com.dradeto.obdtool.communication;

public interface iRequest_BluetoothEnable {

    public void Request_BluetoothEnable();
}
