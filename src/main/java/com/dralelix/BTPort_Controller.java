/*
 * Singleton that drives one Bluetooth link to a target chosen by MAC. StartConnect checks the
 * adapter, then builds a classic or BLE device controller from the device type, or falls back to
 * discovery when the type is unknown. Device controllers report progress by posting Msg_Action
 * messages to ControllerHandler. The handler closes the port on failure or timeout, hands the
 * listener to the controller on open, and records every state through SetPortAction. PortAction is
 * shared state read by both the connect path and the discovery receiver. initial must be called
 * before instance returns anything, and setCurTargetDevInf must set a MAC before connecting does
 * anything.
 */
package com.dralelix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralelix.device.ble.BluetoothBLE;
import com.dralelix.device.classic.BluetoothSPP;
import com.dralelix.device.iDeviceController;

import java.lang.ref.WeakReference;

public class BTPort_Controller{
    private static final String TAG = "Port_Connector";
    private static BTPort_Controller _instance = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private iPort_Action_Listener PortAction_Listener;
    private iDeviceController DeviceController;
    private BluetoothDevice TargetDevice;
    private iDeviceScan DeviceScanListener;
    private String TargetMAC;
    private int PortAction;
    private boolean AutoEnableBluetooth=false;
    private String CurTargetDevInf="";
    private Context context;

    private ControllerHandler ControllertHandle=new ControllerHandler(this);

    /**
     * Holds the controller weakly so pending messages and runnables do not keep it alive. Device
     * controllers post their state messages here, and connect retries are posted here too.
     */
    private static class ControllerHandler extends Handler {
        WeakReference<BTPort_Controller> BTC_Reference;
        ControllerHandler(BTPort_Controller BTC)
        {
            BTC_Reference=new WeakReference<BTPort_Controller>(BTC);
        }
        @Override
        public void handleMessage(Message msg) {
            BTPort_Controller mBTC=BTC_Reference.get();
            switch (msg.what) {
                case PA_Action.pa_Connect_TimeOut:
                    // BLE_Device queues its connect timeout under this what, so that it can be
                    // removed by it; it is handled as the same state.
                    msg.arg1 = PA_Action.pa_Connect_TimeOut;
                case PA_Action.Msg_Action:
                    // arg1 carries the PA_Action state. Failure and timeout release the device
                    // controller, and opening attaches the listener. Every state, handled or not,
                    // is then recorded and forwarded by SetPortAction.
                    switch (msg.arg1) {
                        case PA_Action.pa_Connect_Failed:
                        case PA_Action.pa_Connect_TimeOut:
                            mBTC.PortClosed();
                            break;
                        case PA_Action.pa_PortOpened:
                            mBTC.PortOpened();
                            break;
                    }
                    mBTC.SetPortAction(msg.arg1);
                    break;
            }
        }
    }


    private BTPort_Controller(Context context) {
        this.context=context;
        mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
    }
    /*---------------------- Port Controller Release -----------------------*/
    public void Release()
    {
        // Pending connect retries and state messages are dropped first so none of them run against
        // the fields cleared below.
        ControllertHandle.removeCallbacksAndMessages(null);
        ControllertHandle=null;
        UnregisterDiscoveryReceiver();
        if(DeviceController!=null) {
            DeviceController.Release();
            DeviceController = null;
        }
        PortAction_Listener=null;
        mBluetoothAdapter=null;
        TargetDevice=null;
        context=null;
        // Clearing _instance lets initial create a fresh controller later.
        _instance=null;
    }

    /*---------------------- Add PortAction Listener For Rx_Received Data -----------------------*/
    public void setPortAction_Listener(iPort_Action_Listener listener){
            PortAction_Listener=listener;
    }
    /*---------------------- For Singleton -----------------------*/
    public static BTPort_Controller instance() { return _instance;}
    /**
     * Returns null when the device has no Bluetooth adapter. Later calls keep the first context
     * and ignore ptrcontext.
     */
    public static BTPort_Controller initial(Context ptrcontext) {
        if ((_instance == null) && (BluetoothAdapter.getDefaultAdapter() != null))
            _instance = new BTPort_Controller(ptrcontext);
        return _instance;
    }

    /**
     * With Bluetooth off, this only reports pa_RequestEnBluetooth and does not connect. Otherwise
     * StartConnect runs after dellay milliseconds.
     */
    public void DoConnectProcess(final int dellay)
    {
        /*---------------------- Check Bluetooth On or Not -----------------------*/
        if (!mBluetoothAdapter.isEnabled())
            SetPortAction(PA_Action.pa_RequestEnBluetooth);
        else
        {
            ControllertHandle.postDelayed(new Runnable() {
                @Override
                public void run() {StartConnect();}}, dellay);
        }
    }

    private IntentFilter makeFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void PortOpened()
    {
        Log.i(TAG, "PortOpened()...");
        DeviceController.setDataReceiver(PortAction_Listener);
    }

    public void PortClosed()
    {
        Log.i(TAG, "PortClosed()...");
        if(DeviceController!=null) {
            DeviceController.Release();
            DeviceController = null;
        }
    }

    /**
     * Connects to TargetMAC in steps that may retry through the handler. If the adapter is off, it
     * is enabled when allowed and the call retries after 2000 ms. If a controller already exists,
     * it is released, pa_PortReconnectWaiting is reported, and the call repeats after 1300 ms;
     * that repeat finds no controller and connects fresh.
     */
    public void StartConnect()
    {
        if(TargetMAC==null)return;
        /*----------- Check Bluetooth On or Not ----------------*/
        if (!mBluetoothAdapter.isEnabled())
        {
            if(AutoEnableBluetooth)
            {
                // If the adapter is still off when the 2000 ms retry runs, the same branch enables
                // it and schedules another retry.
                mBluetoothAdapter.enable();
                DelayToStartConnect(2000);
            }
            SetPortAction((AutoEnableBluetooth)?PA_Action.pa_AutoEnBluetooth:PA_Action.pa_RequestEnBluetooth);
        }
        else {
            if (DeviceController != null) {
                DeviceController.Release();
                DeviceController = null;
                SetPortAction(PA_Action.pa_PortReconnectWaiting);
                DelayToStartConnect(1300);
            } else {
                // Cleared so the discovery receiver only connects to a device it found during this
                // attempt.
                TargetDevice = null;
                DeviceController_Connect(mBluetoothAdapter.getRemoteDevice(TargetMAC));
            }
        }
    }

    private void DelayToStartConnect(final int dellay)
    {
        ControllertHandle.postDelayed(new Runnable() {@Override
            public void run() {StartConnect();}}, dellay);
    }

    /**
     * A null controller means the device type was unknown. Create_DeviceController has then set
     * PortAction to pa_RequestDeviceScan, so discovery is started to find the device (after a
     * running one has ended), and the receiver connects when discovery finishes.
     */
    private void DeviceController_Connect(BluetoothDevice device)
    {
        DeviceController=Create_DeviceController(device);
        if(DeviceController!=null) {
            // TargetDevice must be set before pa_PortConnecting is reported, because SetPortAction
            // reads its name and address for the log.
            TargetDevice = device;
            SetPortAction(PA_Action.pa_PortConnecting);
            DeviceController.getConnect(TargetDevice);
        }
        else if(PortAction==PA_Action.pa_RequestDeviceScan){
            RunDeviceScan(null);
        }
    }

    public void setAutoEnableBluetooth(boolean enable) {this.AutoEnableBluetooth=enable;}
    /*---------------------- Create Device Controller By Device Type -----------------------*/
    private iDeviceController Create_DeviceController(BluetoothDevice device)
    {
        // Classic and dual-mode devices get the SPP controller and LE-only devices get the BLE
        // controller. Unknown types request a scan and return null.
        int type=device.getType();
        if(type==BluetoothDevice.DEVICE_TYPE_UNKNOWN){SetPortAction(PA_Action.pa_RequestDeviceScan);}
        else if(type==BluetoothDevice.DEVICE_TYPE_CLASSIC || type==BluetoothDevice.DEVICE_TYPE_DUAL)
            return new BluetoothSPP(ControllertHandle,context);
        else if(type==BluetoothDevice.DEVICE_TYPE_LE)
            return new BluetoothBLE(ControllertHandle,context);

        return null;
    }
    /*---------------------- Port Data Write_OUT -----------------------*/
    public  void WriteCMDOut(byte[] Buffer){ DeviceController.write(Buffer);}
    /*---------------------- Port PortAction Interface 操作 -----------------------*/
    public  void SetPortAction(int action)
    {
        // PortAction is updated before the listener runs, so a listener calling getPortAction
        // already sees the new state.
        PortAction=action;
        if(PortAction_Listener!=null)
            PortAction_Listener.Port_Action_Return(action);
        String tag="";
        switch (action)
        {
            case PA_Action.pa_Connect_Failed:tag="Connecting Failed.... > <";break;
            case PA_Action.pa_Connect_TimeOut:tag="Connecting Timeout.... > <";break;
            case PA_Action.pa_PortConnecting:tag="Try Connect to --> "+TargetDevice.getName()+" "+TargetDevice.getAddress();break;
            case PA_Action.pa_PortOpened:break;
            case PA_Action.pa_PortReconnectWaiting:break;
            case PA_Action.pa_PortClosed:break;
        }
       Log.i(TAG, tag);
    }

    public int getPortAction(){ return PortAction;}

    public BluetoothAdapter getmBluetoothAdapter() { return mBluetoothAdapter; }

    public String getCurTargetDevInf() {
        return CurTargetDevInf;
    }

    /**
     * Expects a name line and a MAC line joined by one newline. For "a\nb", TargetMAC becomes "b".
     * Any string that does not split into exactly two parts clears TargetMAC, which makes
     * StartConnect return at once.
     */
    public void setCurTargetDevInf(String curTargetDevInf) {
        CurTargetDevInf = curTargetDevInf;
        String[] vals = CurTargetDevInf.split("\n");
        TargetMAC = (vals.length == 2)?vals[1]:null;
    }

    public void StopDeviceScan()
    {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * If discovery is already running, it is cancelled and the new scan starts 500 ms later. The
     * listener is stored inside the delayed task, so it is set only when the new scan is about to
     * start.
     */
    public void RunDeviceScan(final iDeviceScan scanlistener)
    {
        int delaytime=0;
        if(mBluetoothAdapter.isDiscovering()) {
            StopDeviceScan();
            delaytime=500;
        }
        ControllertHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScanListener=scanlistener;
                RunDeviceScan();
            }},delaytime);

    }

    /**
     * Returns early while discovering, which also keeps the receiver from being registered twice.
     * The receiver is registered for each scan and unregistered when discovery finishes.
     */
    public void RunDeviceScan()
    {
        if (mBluetoothAdapter.isDiscovering())return;
        /*---------------- Register Broadcast Receiver -----------------*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mBluetoothDiscoveryReceiver, filter);
        mBluetoothAdapter.startDiscovery();
        Log.i(TAG, "Bluetooth Start Discovery.......^^");
    }

    private final BroadcastReceiver mBluetoothDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //  Get Bluetooth device
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // While a connect waits on a scan, found devices are matched against TargetMAC and
                // the scan stops on the first match. Each found device also goes to the scan
                // listener, if the scan has one.
                if(PortAction==PA_Action.pa_RequestDeviceScan)
                {
                    if(device.getAddress().equals(TargetMAC))
                    {
                        TargetDevice=device;
                        StopDeviceScan();
                    }
                }
                if(DeviceScanListener!=null)
                    DeviceScanListener.Device_Found(device);
            }
            //  If Bluetooth search complete to Listener close
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery ending, whether it completes or is stopped by StopDeviceScan,
                // unregisters the receiver and drops the listener. If a target was matched during
                // a connect-time scan, the connect is retried with the found device.
                UnregisterDiscoveryReceiver();
                DeviceScanListener=null;
                Log.i(TAG, "Bluetooth Discovery Finished.......^^");
               if(TargetDevice!=null && PortAction==PA_Action.pa_RequestDeviceScan)
               DeviceController_Connect(TargetDevice);
            }
        }
    };

    private void UnregisterDiscoveryReceiver()
    {
        // unregisterReceiver throws when the receiver is not registered; the exception is caught
        // and printed.
        try
        {
            context.unregisterReceiver(mBluetoothDiscoveryReceiver);
        } catch (Exception e) {e.printStackTrace();}
    }
}
