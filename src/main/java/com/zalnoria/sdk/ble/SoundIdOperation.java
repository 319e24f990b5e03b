/*
 * Builds BLE read, write and notification-subscription operations for the SoundID characteristics
 * and submits them to the RxBleManager singleton under a caller-supplied request id, each tagged
 * with a SoundIdEventBusKeys key. Two static checks decide whether a device is SoundID headphones:
 * one parses the advertising bytes of a scan result, the other connects and looks through the
 * discovered GATT services. Most submit methods return false without queuing anything when
 * mIsConnected is false, and otherwise return whatever submitOperations returns. Profile data is
 * split into MTU-sized write chunks followed by an empty terminating write, and writeProfileToSlot
 * puts a slot-select write ahead of that sequence.
 */
package com.zalnoria.sdk.ble;

import android.bluetooth.BluetoothGattService;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.ServiceData;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.zalnoria.sdk.eventbus.SoundIdEventBusKeys;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class SoundIdOperation extends BleOperation {
    /**
     * The first suffix is the tail of the standard Bluetooth base UUID, so "00002a19" plus it
     * gives the 128-bit form of the 16-bit Battery Level characteristic. The second is the SoundID
     * tail, so the SoundID characteristics below differ only in their first eight hex digits.
     */
    private static final String BASE_BT_UUID_POSTFIX = "-0000-1000-8000-00805F9B34FB";
    private static final String BASE_SOUND_ID_UUID_POSTFIX = "-53bc-4977-bd0e-34971b40db7b";
    /**
     * Written in upper case while the characteristic UUIDs use lower case; this does not matter,
     * because the scan check lower-cases both sides and UUID.fromString parses hex in either case.
     */
    private static final String SOUNDID_HEADPHONES_UUID = "2715F000-53BC-4977-BD0E-34971B40DB7B";
    private static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19".concat(BASE_BT_UUID_POSTFIX));
    private static final UUID PRODUCT_UID_CHAR_UUID = UUID.fromString("2715f001".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID CAPABILITIES_CHAR_UUID = UUID.fromString("2715f002".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID SOUND_ID_ENABLE_CHAR_UUID = UUID.fromString("2715f003".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID SELECTED_PROFILE_CHAR_UUID = UUID.fromString("2715f004".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID SLOT_WRITE_PROFILE_SLOT_CHAR_UUID = UUID.fromString("2715f005".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID PROFILE_DATA_CHAR_UUID = UUID.fromString("2715f006".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID PROFILE_QUERY_DATA_CHAR_UUID = UUID.fromString("2715f007".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID PROFILE_WRITE_STATUS_CHAR_UUID = UUID.fromString("2715f008".concat(BASE_SOUND_ID_UUID_POSTFIX));
    private static final UUID FW_VERSION_CHAR_UUID = UUID.fromString("2715f009".concat(BASE_SOUND_ID_UUID_POSTFIX));
    protected static final UUID DEVICE_NAME_CHAR_UUID = UUID.fromString("2715f00a".concat(BASE_SOUND_ID_UUID_POSTFIX));

    /**
     * Checks if SoundID headphones by looking for the SoundID service in the advertised service data.
     *
     * @param scanResult scan result of a found device.
     * @return true if SoundID headphones.
     */
    protected final static boolean isSoundIdHeadphones(ScanResult scanResult) {
        // A missing result, scan record or raw byte array yields false rather than an exception,
        // so a device with no advertising data is treated as not SoundID.
        if (scanResult == null || scanResult.getScanRecord() == null || scanResult.getScanRecord().getBytes() == null)
            return false;

        // Splits the raw advertising payload into its AD structures so that service data entries
        // can be examined one by one.
        List<ADStructure> adStructures
                = ADPayloadParser.getInstance().parse(scanResult.getScanRecord().getBytes());
        for (ADStructure adStructure : adStructures) {
            if (adStructure instanceof ServiceData) {
                // Only ServiceData structures are checked, and a match is a case-insensitive
                // substring test on the service UUID's string form; the first match returns true
                // at once.
                if (((ServiceData) adStructure).getServiceUUID().toString().toLowerCase().contains(SOUNDID_HEADPHONES_UUID.toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if SoundID headphones by connecting and discovering the GATT services.
     *
     * @param bleDevice connectable device.
     * @return True if SoundID headphones otherwise false.
     */
    protected final static Observable<Boolean> isSoundIdHeadphones(RxBleDevice bleDevice) {
        // Passing false to establishConnection requests a direct connection rather than
        // auto-connect. The connection is held only while the returned Observable is subscribed,
        // so the caller ends it by disposing.
        return bleDevice.establishConnection(false)
                .flatMapSingle(RxBleConnection::discoverServices)
                .switchMap((Function<RxBleDeviceServices, Observable<Boolean>>) gatt -> {
                    for (BluetoothGattService service : gatt.getBluetoothGattServices()) {
                        if (service.getUuid().equals(UUID.fromString(SOUNDID_HEADPHONES_UUID))) {
                            return Observable.just(true);
                        }
                    }
                    return Observable.just(false);
                });
    }

    /**
     * Firmware version is read from its own SoundID characteristic, and the value arrives through
     * the event bus under the read-firmware key, not through the boolean returned here.
     */
    protected static boolean readFwVersion(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(FW_VERSION_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_READ_DEVICE_FW_VERSION));
        }
        return false;
    }

    protected static boolean readBatteryLevel(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(BATTERY_LEVEL_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_READ_DEVICE_BATTERY_LEVEL));
        }
        return false;
    }

    /**
     * Enables notifications on the same Battery Level characteristic that readBatteryLevel reads
     * once, so later level changes are delivered under the notify key.
     */
    protected static boolean subscribeBatteryLevel(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleSubscribeNotificationOperation(BATTERY_LEVEL_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_NOTIFY_DEVICE_BATTERY_LEVEL));
        }
        return false;
    }

    protected static boolean readDeviceName(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(DEVICE_NAME_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_READ_DEVICE_NAME));
        }
        return false;
    }

    /**
     * A null or empty name is rejected with false before anything is queued. The name is encoded
     * with the platform default charset, which is UTF-8 on Android.
     */
    protected static boolean setDeviceName(String name, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get() && name != null && !name.isEmpty()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleWriteOperation(DEVICE_NAME_CHAR_UUID, name.getBytes(), SoundIdEventBusKeys.SOUNDID_WRITE_DEVICE_NAME));
        }
        return false;
    }

    protected static boolean readProductId(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(PRODUCT_UID_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PRODUCT_ID));
        }
        return false;
    }

    protected static boolean readCapabilities(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(CAPABILITIES_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_CAPABILITIES));
        }
        return false;
    }

    protected static boolean isSoundIdEnabled(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(SOUND_ID_ENABLE_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_STATUS));
        }
        return false;
    }

    /**
     * The enable flag is written as a single byte, 1 for true and 0 for false, to the
     * characteristic that isSoundIdEnabled reads.
     */
    protected static boolean enableSoundId(boolean enable, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            byte value = (byte) ((enable) ? 1 : 0);
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleWriteOperation(SOUND_ID_ENABLE_CHAR_UUID, new byte[]{value}, SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_STATUS));
        }
        return false;
    }

    /**
     * Subscribes to the same characteristic that enableSoundId writes, so status changes arrive
     * under the notify-status key.
     */
    protected static boolean subscribeSoundIdProcessing(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleSubscribeNotificationOperation(SOUND_ID_ENABLE_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_NOTIFY_STATUS));
        }
        return false;
    }

    protected static boolean getSoundIDProfileIndex(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(SELECTED_PROFILE_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_CURRENT_INDEX));
        }
        return false;
    }

    /**
     * The cast keeps only the low 8 bits of index: 3 is sent as 0x03, 255 as 0xFF, and 256 wraps
     * to 0x00.
     */
    protected static boolean setSoundIDProfileIndex(int index, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleWriteOperation(SELECTED_PROFILE_CHAR_UUID, new byte[]{(byte) index}, SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_INDEX));
        }
        return false;
    }

    protected static boolean subscribeSoundIDProfileIndex(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleSubscribeNotificationOperation(SELECTED_PROFILE_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_NOTIFY_CURRENT_INDEX));
        }
        return false;
    }

    protected static boolean subscribeSoundIdProfileWriteStatus(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleSubscribeNotificationOperation(PROFILE_WRITE_STATUS_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_NOTIFY_PROFILE_WRITE_STATUS));
        }
        return false;
    }

    /**
     * Only builds the slot write without submitting it, so writeProfileToSlot can place it first
     * in a batch. As with the index, only the low 8 bits of slot are sent.
     */
    protected static BleOperation setCurrentProfileSlotOperation(int slot) {
        return createBleWriteOperation(SLOT_WRITE_PROFILE_SLOT_CHAR_UUID, new byte[]{(byte) slot},
                SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_PROFILE_SLOT);
    }

    protected static boolean setCurrentProfileSlot(int slot, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId, setCurrentProfileSlotOperation(slot));
        }
        return false;
    }

    protected static BleOperation[] writeProfileDataToSlotOperations(byte[] profile) {
        // Subtracts the 3-byte ATT header from the negotiated MTU; with the default MTU of 23,
        // each chunk carries 20 bytes.
        final int mtu = getMtu() - 3;
        // An MTU of 3 or less gives no room for payload, so null is returned instead of an
        // operation array.
        if (mtu <= 0)
            return null;

        // Chunk count is the length divided by the payload size, rounded up: 45 bytes at 20 per
        // chunk gives 3 chunks and an array of 4 with the terminator. An empty profile gives 0
        // chunks and only the terminator.
        final int bleOperationsNeeded = (int) Math.ceil((double) profile.length / mtu);
        BleOperation[] operations = new BleOperation[bleOperationsNeeded + 1];

        // Fills every slot except the last, which is kept for the empty terminating write.
        for (int i = 0; i < operations.length - 1; i++) {
            byte[] buffer;
            // Send profile data in chunks that fit the MTU value minus the 3 bytes
            // of ATT header.
            if (i < operations.length - 2)
                buffer = Arrays.copyOfRange(profile, i * mtu, i * mtu + mtu);
            else {
                // The last chunk runs from i*mtu to the end of the profile. For 45 bytes, i is 2
                // and it covers bytes 40 to 45. For exactly 40 bytes, i is 1 and it covers a full
                // 20.
                int startIndex = i * mtu;
                int count = profile.length;
                buffer = Arrays.copyOfRange(profile, startIndex, count);
            }
            // Data chunks use the overload with an extra true argument, and the closing empty
            // write does not use it.
            operations[i] = createBleWriteOperation(PROFILE_DATA_CHAR_UUID,
                    true, buffer, SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA);
        }
        // At the end send an array of 0 length to device. This is to indicate
        // that SDK is finished with sending specified profile data.
        operations[operations.length - 1] = createBleWriteOperation(PROFILE_DATA_CHAR_UUID,
                new byte[0], SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA);
        return operations;
    }

    /**
     * Chunks and terminator go in one submitOperations call, so they share one request id.
     */
    protected static boolean writeProfileDataToSlot(byte[] profile, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            BleOperation[] operations = writeProfileDataToSlotOperations(profile);
            return RxBleManager.getInstance().submitOperations(requestId, operations);
        }
        return false;
    }

    /**
     * The slot write sits at index 0 so it is queued before any profile data. A 45-byte profile at
     * 20 bytes per chunk yields 1 + 3 + 1 = 5 operations.
     */
    protected static boolean writeProfileToSlot(byte[] profile, int slot, int requestId) {
        BleOperation[] serialOperations = writeProfileDataToSlotOperations(profile);

        BleOperation[] batchOperations = new BleOperation[serialOperations.length + 1];
        batchOperations[0] = setCurrentProfileSlotOperation(slot);

        // Shifts the chunk and terminator operations one position to leave the first entry for the
        // slot write.
        System.arraycopy(serialOperations, 0, batchOperations, 1, serialOperations.length);
        return RxBleManager.getInstance().submitOperations(requestId, batchOperations);
    }

    /**
     * The features bitmask is written to the query characteristic and the same characteristic is
     * then read, both under one request id, with the write placed before the read.
     */
    protected static boolean querySoundIdProfile(byte[] featuresBitmask, int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleWriteOperation(PROFILE_QUERY_DATA_CHAR_UUID, featuresBitmask, SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE),
                    createBleReadOperation(PROFILE_QUERY_DATA_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PROFILE));
        }
        return false;
    }

    /**
     * Chunking reads the MTU here each time it runs, so a newly negotiated MTU changes the size of
     * later profile writes.
     */
    protected static int getMtu() {
        return RxBleManager.getInstance().getMtu();
    }

    /**
     * Reads the write-status characteristic once, whereas subscribeSoundIdProfileWriteStatus
     * delivers its changes as notifications.
     */
    protected static boolean queryProfileWriteStatus(int requestId) {
        if (RxBleManager.getInstance().mIsConnected.get()) {
            return RxBleManager.getInstance().submitOperations(requestId,
                    createBleReadOperation(PROFILE_WRITE_STATUS_CHAR_UUID, SoundIdEventBusKeys.SOUNDID_OPERATION_PROFILE_WRITE_STATUS));
        }
        return false;
    }
}
