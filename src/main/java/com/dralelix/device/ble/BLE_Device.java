/*
 * Manages one GATT connection to a single LE device. connect starts a 10 s timeout and calls
 * connectGatt, and the callback discovers services once connected. After discovery it cancels the
 * timeout, reports the port open, maps services by UUID, and sets up write and notify channels on
 * a fixed service with notifications enabled. Outgoing bytes are queued and sent in chunks of at
 * most 20 bytes, each completed write triggering the next. States go back to the controller's
 * handler as Msg_Action messages, and received notifications go straight to the listener.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.PA_Action;
import com.dralelix.iPort_Action_Listener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class BLE_Device {
    private BluetoothGatt mBluetoothGatt;
    private iPort_Action_Listener mRxListener;
    private Handler clr_Handler;
    private BluetoothAdapter Bt_adapter;
    private BluetoothDevice Target_Device;
    /**
     * Bytes waiting to be sent. Write fills it and getWritePackage drains it up to 20 bytes at a
     * time.
     */
    private Queue<Byte> Write_Queue=new LinkedList<Byte>();
    /** Set while a chunk is written and its onCharacteristicWrite has not come yet. */
    private boolean Write_InFlight=false;
    private static String TxRx_Service_UUID="0000ffe0-0000-1000-8000-00805f9b34fb";
    private static String NotifyCharateristic_UUID="0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Notify and write use the same UUID string, so both channels refer to one characteristic of
     * the TxRx service.
     */
    private static String WriteCharateristic_UUID="0000ffe1-0000-1000-8000-00805f9b34fb";
    private BluetoothGattChannel  WriteGattChannel;
    private BluetoothGattChannel  ReadGattChannel;
    private Map<String, GattServiceGroup> GattServiceMAP=new HashMap<>();
    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A disconnect at any stage closes the GATT and reports pa_Connect_Failed, which makes
            // the controller release this device.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close();
                setState(PA_Action.pa_Connect_Failed);
                Log.i("coreGattCallback", "State.....STATE_DISCONNECTED");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics are usable only after service discovery. The connect timeout
                // keeps running until onServicesDiscovered removes it.
                gatt.discoverServices();
                Log.i("coreGattCallback", "State.....STATE_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.i("coreGattCallback", "State.....STATE_CONNECTING");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // connect queued the timeout as a message whose what is pa_Connect_TimeOut, so it is
            // removed by that code.
            if(clr_Handler!=null)
                clr_Handler.removeMessages(PA_Action.pa_Connect_TimeOut);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The GATT is stored before the map and channels are built, because both of those
                // steps use mBluetoothGatt.
                mBluetoothGatt =gatt;
                setState(PA_Action.pa_PortOpened);
                Create_GattCharacteristicMap(mBluetoothGatt);
                Initial_WriteRead_Channel();
            } else {
                setState(PA_Action.pa_Connect_Failed);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each finished write sends the next chunk until the queue is empty, so a large buffer
            // goes out as a chain of writes. After a failed write, the remaining bytes stay queued
            // until the next Write. The queue is shared with Write.
            synchronized (BLE_Device.this) {
                Write_InFlight = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] newData = getWritePackage();
                    if (newData == null) {
                        return;
                    }
                    Write_Package(newData);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is passed on whole, with its byte count.
            if (mRxListener != null)
            {
                byte[] Rx_Data = characteristic.getValue();
                mRxListener.Rx_Received(Rx_Data, Rx_Data.length);
            }
        }
    };

    public BLE_Device(BluetoothDevice device,Handler clr_Handler)
    {
        this.Target_Device =device;
        this.clr_Handler =clr_Handler;
        Bt_adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void connect(Context context) {
        if (Target_Device != null) {

            if (clr_Handler != null) {
                clr_Handler.removeCallbacksAndMessages(null);
                // pa_Connect_TimeOut arrives 10 s later unless services are discovered first. The
                // line before clears every pending message and runnable on the shared controller
                // handler, including queued connect retries.
                clr_Handler.sendEmptyMessageDelayed(PA_Action.pa_Connect_TimeOut, 10000L);
            }
            // autoConnect is false, so a direct connection attempt is made.
            mBluetoothGatt = Target_Device.connectGatt(context, false, coreGattCallback);
        }
    }

    /**
     * States are posted as Msg_Action messages with the state in arg1, so the controller handles
     * them on its handler's thread.
     */
    public synchronized void setState(int state) {
        if(clr_Handler!=null)
            clr_Handler.obtainMessage(PA_Action.Msg_Action, state, -1).sendToTarget();
    }

    public void setRxListener(iPort_Action_Listener Rxlistener) {
        this.mRxListener = Rxlistener;
    }

    private void Create_GattCharacteristicMap(BluetoothGatt gatt)
    {
        // GattServiceMAP is null only after Release.
        if(GattServiceMAP==null)return;
        List<BluetoothGattService>  mGattService=gatt.getServices();
        GattServiceMAP.clear();
        for (BluetoothGattService mGS: mGattService)
        {
            String mGSID=mGS.getUuid().toString();
            // If two services share a UUID, only the first one is kept.
            if(!GattServiceMAP.containsKey(mGSID))
                GattServiceMAP.put(mGSID,new GattServiceGroup(mGS));
        }
    }

    private void Initial_WriteRead_Channel()
    {
        // Without the fixed TxRx service, no channels are created and Write always returns false.
        GattServiceGroup mGSG=GattServiceMAP.get(TxRx_Service_UUID);
        if (mGSG== null)return;
        BluetoothGattService g_Service=mGSG.getG_Service();
        BluetoothGattCharacteristic gatt_BC;
        gatt_BC=mGSG.getG_Characteristic(WriteCharateristic_UUID);
        BluetoothGattDescriptor mDes;
        if(gatt_BC!=null) {
            WriteGattChannel=GattServiceGroup.getChannel(mBluetoothGatt,g_Service.getUuid(),
                    PropertyType.PROPERTY_WRITE,gatt_BC.getUuid(),null);
        }
        gatt_BC=mGSG.getG_Characteristic(NotifyCharateristic_UUID);
        if(gatt_BC!=null) {
            ReadGattChannel = GattServiceGroup.getChannel(mBluetoothGatt,g_Service.getUuid(),
                    PropertyType.PROPERTY_NOTIFY,gatt_BC.getUuid(),null);
            // Notifications need both the local enable and a write of ENABLE_NOTIFICATION_VALUE to
            // the characteristic's client configuration descriptor.
            mBluetoothGatt.setCharacteristicNotification(ReadGattChannel.getCharacteristic(), true);
            mDes = ReadGattChannel.getCharacteristic().
                    getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            mDes.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(mDes);
            ReadGattChannel.setDescriptor(mDes);
        }
    }

    private byte[] getWritePackage() {
        int one_pack_size=20;
        if(Write_Queue==null) {
            return null;
        }
        // Takes up to 20 bytes. With 45 bytes queued, successive calls return 20, 20 and 5 bytes,
        // then null.
        one_pack_size=(Write_Queue.size()<=20)?Write_Queue.size():one_pack_size;
        if(one_pack_size==0)return null;
        byte[] onePackage=new byte[one_pack_size];
        for(int i=0;i<one_pack_size;i++)
        {
            onePackage[i] = Write_Queue.poll();
        }
        return onePackage;
    }

    /**
     * Returns false when there is no write channel yet or close has run, and in that case the bytes
     * are not queued. It also returns false when nothing ends up queued. Otherwise it queues all
     * bytes and sends the first chunk at once, unless a chunk is still in flight; later chunks
     * follow from onCharacteristicWrite.
     */
    public boolean Write(byte[] data)
    {
        synchronized(this) {
            byte[] mWriteOut =null;
            if (WriteGattChannel != null && Write_Queue != null) {
                for (byte tx_Byte:data) {
                    Write_Queue.offer(tx_Byte);
                }
                if (Write_InFlight) return true;
                mWriteOut = getWritePackage();
            }
            if (mWriteOut == null) return false;
            return Write_Package(mWriteOut);
        }
    }

    /**
     * Writes one chunk. Write_InFlight is set before the write, so a callback that comes at once
     * clears it, and it is cleared again when the write is refused. Callers hold the lock.
     */
    private boolean Write_Package(byte[] onePackage)
    {
        WriteGattChannel.getCharacteristic().setValue(onePackage);
        Write_InFlight = true;
        boolean written = mBluetoothGatt.writeCharacteristic(WriteGattChannel.getCharacteristic());
        if (!written) Write_InFlight = false;
        return written;
    }

    /**
     * Disconnects and closes the GATT, then nulls the queue. After that, getWritePackage returns
     * null and any write chain stops.
     */
    public synchronized void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        if(Write_Queue!=null) {
            Write_Queue.clear();
            Write_Queue = null;
        }
    }

    /**
     * Runs close first, then drops pending handler messages (including the timeout), the channels,
     * and the listener. The object is not reusable after this.
     */
    public synchronized void Release()
    {
        close();
        if (clr_Handler != null) {
            clr_Handler.removeCallbacksAndMessages(null);
            clr_Handler = null;
        }
        if(WriteGattChannel!=null) {
            WriteGattChannel.Release();
            WriteGattChannel=null;
        }
        if(ReadGattChannel!=null) {
            ReadGattChannel.Release();
            ReadGattChannel=null;
        }
        GattServiceMAP.clear();
        GattServiceMAP=null;
        Target_Device=null;
        mRxListener=null;
    }
}
