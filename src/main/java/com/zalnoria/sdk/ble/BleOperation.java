/*
 * Describes one BLE request as plain data: an operation type, plus the characteristic UUID,
 * payload, event bus key and notify-only-on-error flag that the type needs. Each static factory
 * creates a fresh instance, sets the type and only the fields that type uses, and leaves the rest
 * at their defaults (null, 0 or false). addBleOperationToFirst copies an array of operations to
 * put one operation at the front.
 */
package com.zalnoria.sdk.ble;

import java.util.UUID;

class BleOperation {

    /**
     * One constant per kind of request; each factory below sets exactly one of them, and both
     * write factories set WRITE_OPERATION.
     */
    public enum BleOperationType {
        DISCOVER_SERVICES_OPERATION,
        READ_OPERATION,
        WRITE_OPERATION,
        SUBSCRIBE_NOTIFICATION_OPERATION,
        SUBSCRIBE_INDICATION_OPERATION,
        LONG_WRITE_OPERATION,
    }

    /**
     * Always set by the factories, so an instance built through them never has a null type.
     */
    public BleOperationType mBleOperation;
    public UUID mCharacteristicUuid;
    public byte[] mData;
    /**
     * Stays 0 for a discover-services operation, since that factory never sets it.
     */
    public int mEventBusKey;
    /**
     * Only the four-argument write factory can set this to true; every other factory leaves it
     * false.
     */
    public boolean mNotifyOnlyOnError = false;

    /**
     * Carries only its type: the UUID and data stay null and the event bus key stays 0.
     */
    public static BleOperation createBleDiscoverServicesOperation() {

        BleOperation bleOperation = new BleOperation();
        bleOperation.mBleOperation = BleOperationType.DISCOVER_SERVICES_OPERATION;
        return bleOperation;
    }

    /**
     * Notification and indication subscriptions take the same arguments and differ only in the
     * type they set.
     */
    public static BleOperation createBleSubscribeNotificationOperation(UUID characteristicUuid, int eventBusKey) {

        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mBleOperation = BleOperationType.SUBSCRIBE_NOTIFICATION_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    public static BleOperation createBleSubscribeIndicationOperation(UUID characteristicUuid, int eventBusKey) {

        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mBleOperation = BleOperationType.SUBSCRIBE_INDICATION_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    public static BleOperation createBleReadOperation(UUID characteristicUuid, int eventBusKey) {
        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mBleOperation = BleOperationType.READ_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;

        return bleOperation;
    }

    /**
     * The data array is stored as given, not copied, so changes the caller makes to it afterwards
     * show up in the operation.
     */
    public static BleOperation createBleWriteOperation(UUID characteristicUuid, byte[] data, int eventBusKey) {

        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mData = data;
        bleOperation.mBleOperation = BleOperationType.WRITE_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    /**
     * Same as the three-argument write, but also sets mNotifyOnlyOnError from notifyOnlyOnError.
     */
    public static BleOperation createBleWriteOperation(UUID characteristicUuid, boolean notifyOnlyOnError, byte[] data, int eventBusKey) {

        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mData = data;
        bleOperation.mNotifyOnlyOnError = notifyOnlyOnError;
        bleOperation.mBleOperation = BleOperationType.WRITE_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    public static BleOperation createBleLongWriteOperation(UUID characteristicUuid, byte[] data, int eventBusKey) {
        BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUuid;
        bleOperation.mData = data;
        bleOperation.mBleOperation = BleOperationType.LONG_WRITE_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;

        return bleOperation;
    }

    /**
     * Returns a new array one slot longer with bleOperation at index 0 and the old elements after
     * it in their order, e.g. [A, B] with C gives [C, A, B]. The input array is left unchanged, an
     * empty array gives a one-element array, and a null array throws NullPointerException on
     * length.
     */
    public static BleOperation[] addBleOperationToFirst(BleOperation[] bleOperationsArray, BleOperation bleOperation ){

        BleOperation[] newArray = new BleOperation[bleOperationsArray.length+1];
        newArray[0] = bleOperation;

        int index = 1;
        for (BleOperation operation : bleOperationsArray) {
            newArray[index] = operation;
            index++;
        }

        return newArray;
    }
}
