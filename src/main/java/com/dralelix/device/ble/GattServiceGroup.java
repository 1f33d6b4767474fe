/*
 * Wraps one GATT service with its characteristic list, so characteristics can be looked up by UUID
 * string. It also builds channel objects through the BluetoothGattChannel builder.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class GattServiceGroup{
    private BluetoothGattService G_Service;
    private final List<BluetoothGattCharacteristic> G_CharacteristicList;

    public GattServiceGroup(BluetoothGattService gattService) {
        G_Service=gattService;
        G_CharacteristicList=G_Service.getCharacteristics();
    }

    public BluetoothGattService getG_Service() {
        return G_Service;
    }

    /**
     * Linear search on the UUID.toString output, which is lowercase and dashed. The uuid argument
     * must match that exact form. Returns null when no characteristic matches.
     */
    public BluetoothGattCharacteristic getG_Characteristic(String uuid)
    {
        for(BluetoothGattCharacteristic GC:G_CharacteristicList)
        {
            if(GC.getUuid().toString().equals(uuid))
            {
                return GC;
            }
        }
        return null;
    }

    public static BluetoothGattChannel getChannel(BluetoothGatt ptrBluetoothGatt, UUID serviceUuid, PropertyType ptrPT, UUID
            CharacteristicUUID, UUID DescriptorUUID)
    {
        // DescriptorUUID may be null, as both callers in BLE_Device pass it.
        return new BluetoothGattChannel.Builder()
                .setBluetoothGatt(ptrBluetoothGatt)
                .setPropertyType(ptrPT)
                .setServiceUUID(serviceUuid)
                .setCharacteristicUUID(CharacteristicUUID)
                .setDescriptorUUID(DescriptorUUID)
                .builder();
    }
}
