/*
 * One characteristic of a GATT service and, once notifications are set up, its client
 * configuration descriptor. Built by GattServiceGroup.getChannel.
 */
package com.dralelix.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BluetoothGattChannel {
    /**
     * Null when the service or characteristic was not found, and after Release.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * Null unless a descriptor UUID was given and found, or setDescriptor supplied one.
     */
    private BluetoothGattDescriptor descriptor;

    /**
     * Looks up the service, then its characteristic, and then the descriptor only when a
     * descriptor UUID was given; a missing service or characteristic leaves the fields null
     * instead of throwing. bluetoothGatt must be set, because getService is called on it directly.
     */
    private BluetoothGattChannel(Builder builder) {
        BluetoothGattService service = builder.bluetoothGatt.getService(builder.serviceUUID);
        if (service != null) {
            characteristic = service.getCharacteristic(builder.characteristicUUID);
            if (characteristic != null && builder.descriptorUUID != null)
                descriptor = characteristic.getDescriptor(builder.descriptorUUID);
        }
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Replaces whatever the constructor found, including null.
     */
    public void setDescriptor(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Drops both references, so getCharacteristic returns null afterwards.
     */
    public void Release() {
        characteristic = null;
        descriptor = null;
    }

    public static class Builder {
        private BluetoothGatt bluetoothGatt;
        private PropertyType propertyType;
        private UUID serviceUUID;
        private UUID characteristicUUID;
        private UUID descriptorUUID;

        public Builder setBluetoothGatt(BluetoothGatt bluetoothGatt) {
            this.bluetoothGatt = bluetoothGatt;
            return this;
        }

        public Builder setPropertyType(PropertyType propertyType) {
            this.propertyType = propertyType;
            return this;
        }

        public Builder setServiceUUID(UUID serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }

        public Builder setCharacteristicUUID(UUID characteristicUUID) {
            this.characteristicUUID = characteristicUUID;
            return this;
        }

        public Builder setDescriptorUUID(UUID descriptorUUID) {
            this.descriptorUUID = descriptorUUID;
            return this;
        }

        /**
         * Each call builds a new channel and looks the service up again from the builder's current
         * fields.
         */
        public BluetoothGattChannel builder() {
            return new BluetoothGattChannel(this);
        }
    }
}
