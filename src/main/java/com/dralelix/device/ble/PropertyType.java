/*
 * Characteristic properties, each with a distinct power-of-two value read through
 * getPropertyValue.
 */
package com.dralelix.device.ble;

public enum PropertyType {
    PROPERTY_READ(1),
    PROPERTY_WRITE(2),
    PROPERTY_NOTIFY(4),
    PROPERTY_INDICATE(8);

    private int propertyValue;

    PropertyType(int propertyValue) {
        this.propertyValue = propertyValue;
    }

    public int getPropertyValue() {
        return propertyValue;
    }
}
