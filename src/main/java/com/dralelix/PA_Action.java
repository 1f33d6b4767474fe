/*
 * Message and state codes shared by the Bluetooth code. Msg_Action is the Handler message what,
 * and the pa_ values travel in arg1 and end up stored as PortAction.
 */
package com.dralelix;

public class PA_Action {
    public static final int Msg_Action = 160;


    /*----------- PortAction Status Return
    *1.scan Device
    *2.Request Open Bluetooth
    *3.Connect Timeout
    *4.Connect Failed
    *5.Port Reconnect Waiting
    *6.PortConnecting
    *7.Port Opened
    *8.Port Closed
    * ------------------------*/
    public static final int pa_RequestDeviceScan=200;
    /**
     * Of these, only the failure and timeout codes make the controller handler release the device
     * controller.
     */
    public static final int pa_RequestEnBluetooth=199;
    public static final int pa_AutoEnBluetooth=198;
    public static final int pa_Connect_Failed=192;
    public static final int pa_Connect_TimeOut=193;
    public static final int pa_PortReconnectWaiting=194;
    public static final int pa_PortConnecting=195;
    public static final int pa_PortOpened=196;
    public static final int pa_PortClosed=197;
}
