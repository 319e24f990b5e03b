/*
 * Stand-in for SoundID headphones (a device): it answers over Robolectric's Bluetooth shadows.
 * It advertises the SoundID service data and a UUID list, bonds, serves the SoundID and battery
 * GATT services, echoes on RFCOMM, and over GAIA on RFCOMM serves the SoundID serial command
 * (vendor 0xB0, command 0): reads and writes of its SoundID characteristics and a notification at
 * the end of a profile write.
 */
package headphones;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Headphones {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final int VENDOR_SOUNDID = 0xB0;
    public static final int COMMAND_SOUNDID_SERIAL = 0;

    /** SoundID characteristics, by their index in the serial command. */
    public static final int PRODUCT_UID = 1, CAPABILITIES = 2, ENABLE = 3, SELECTED_PROFILE = 4,
            PROFILE_SLOT = 5, PROFILE_DATA = 6, PROFILE_QUERY = 7, WRITE_STATUS = 8, FW_VERSION = 9,
            DEVICE_NAME = 10;
    static final int OPCODE_WRITE = 1, OPCODE_READ = 2, OPCODE_NOTIFY = 3, RESPONSE = 0x80;
    static final int GATT_SUCCESS = 0, GATT_READ_NOT_PERMITTED = 2, GATT_WRITE_NOT_PERMITTED = 3;
    public static final int WRITE_STATUS_IN_PROGRESS = 1, WRITE_STATUS_COMPLETE = 2;

    private static Headphones current = new Headphones();

    public String name = "SoundID Headphones";
    public String firmwareVersion = "1.4.2";
    public final byte[] productUid = {0x5A, 0x4C, 0x00, 0x01};
    public boolean soundIdEnabled = false;
    public int selectedProfile = 0;
    /** -1 until a slot is chosen for a profile write. */
    public int profileSlot = -1;
    public int writeStatus = 0;
    public final Map<Integer, byte[]> profiles = new HashMap<>();
    private final ByteArrayOutputStream incomingProfile = new ByteArrayOutputStream();

    /** The headphones in reach of the phone. */
    public static synchronized Headphones get() {
        return current;
    }

    /** Puts new headphones, in their factory state, in reach. */
    public static synchronized Headphones reset() {
        current = new Headphones();
        return current;
    }

    public static final UUID SOUNDID_SERVICE = UUID.fromString("2715f000-53bc-4977-bd0e-34971b40db7b");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public int batteryLevel = 80;

    /** The UUID of a SoundID characteristic: 2715f0NN with the SoundID suffix. */
    public static UUID characteristic(int index) {
        return UUID.fromString(String.format("2715f%03x-53bc-4977-bd0e-34971b40db7b", index));
    }

    /** The headphones as the phone's adapter sees them. */
    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** Links the headphones to the phone: bonded and connected over GATT. */
    public void connectTo(Context context) {
        BluetoothDevice device = device();
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SOUNDID_SERVICE), new ParcelUuid(BATTERY_SERVICE)});
        shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** An advertisement: flags, the SoundID service data, the battery service in a UUID list, the name. */
    public ScanResult advertisement() {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 18).put((byte) 0x21);
        record.putLong(SOUNDID_SERVICE.getLeastSignificantBits()).putLong(SOUNDID_SERVICE.getMostSignificantBits());
        record.put((byte) (soundIdEnabled ? 1 : 0));
        record.put(new byte[]{3, 0x03, 0x0F, 0x18});
        byte[] shortName = "SoundID".getBytes(StandardCharsets.US_ASCII);
        record.put((byte) (shortName.length + 1)).put((byte) 0x09).put(shortName);
        byte[] bytes = java.util.Arrays.copyOf(record.array(), record.position());
        return new ScanResult(device(), ScanRecord.parseFromBytes(bytes), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Bonds with the phone and tells it so. */
    synchronized boolean bond(Context context) {
        BluetoothDevice device = device();
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        return true;
    }

    /** Fresh copies of the GATT services, their values as they are now. */
    synchronized List<BluetoothGattService> gattServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService soundId = new BluetoothGattService(SOUNDID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int index = PRODUCT_UID; index <= DEVICE_NAME; index++) {
            soundId.addCharacteristic(gattCharacteristic(characteristic(index), read(index)));
        }
        services.add(soundId);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(gattCharacteristic(BATTERY_LEVEL, new byte[]{(byte) batteryLevel}));
        services.add(battery);
        return services;
    }

    static BluetoothGattCharacteristic gattCharacteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value == null ? new byte[0] : value);
        return characteristic;
    }

    /** Echoes back what the app sends on an RFCOMM socket of another service. */
    void serveEcho(BluetoothSocket socket) {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                int read;
                while ((read = fromApp.read(buffer)) >= 0) {
                    toApp.write(buffer, 0, read);
                    toApp.flush();
                }
                toApp.close();
            } catch (IOException e) {
                // the app closed the link
            }
        }, "headphones-echo");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves GAIA on a socket the app opened to the GAIA service record. */
    void serveGaia(BluetoothSocket socket) {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                int read;
                while ((read = fromApp.read(buffer)) >= 0) {
                    pending.write(buffer, 0, read);
                    byte[] bytes = pending.toByteArray();
                    int length = GaiaPacketBREDR.frameLength(bytes, 0, bytes.length);
                    while (length > 0 && bytes.length >= length) {
                        byte[] frame = new byte[length];
                        System.arraycopy(bytes, 0, frame, 0, length);
                        for (GaiaPacket answer : answer(GaiaPacketBREDR.fromBytes(frame))) {
                            toApp.write(answer.getBytes());
                            toApp.flush();
                        }
                        pending.reset();
                        pending.write(bytes, length, bytes.length - length);
                        bytes = pending.toByteArray();
                        length = GaiaPacketBREDR.frameLength(bytes, 0, bytes.length);
                    }
                }
                toApp.close();
            } catch (IOException e) {
                // the app closed the link
            }
        }, "headphones-gaia");
        thread.setDaemon(true);
        thread.start();
    }

    /** The packets the headphones send back for one GAIA packet from the app. */
    synchronized List<GaiaPacket> answer(GaiaPacket request) {
        List<GaiaPacket> answers = new ArrayList<>();
        if (request == null || request.isAcknowledgement()) {
            return answers;
        }
        byte[] payload = request.getPayload();
        if (request.getVendorId() != VENDOR_SOUNDID || request.getCommand() != COMMAND_SOUNDID_SERIAL) {
            answers.add(request.createAcknowledgement(GAIA.NOT_SUPPORTED, null));
            return answers;
        }
        if (payload.length == 0) {
            // the app asks whether the command is supported
            answers.add(request.createAcknowledgement(GAIA.SUCCESS, null));
            return answers;
        }
        int opcode = payload[0] & 0xFF;
        int characteristic = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
        int seq = payload[3] & 0xFF;
        byte[] value = java.util.Arrays.copyOfRange(payload, 4, payload.length);
        if (opcode == OPCODE_READ) {
            byte[] read = read(characteristic);
            int result = read == null ? GATT_READ_NOT_PERMITTED : GATT_SUCCESS;
            answers.add(request.createAcknowledgement(GAIA.SUCCESS,
                    reply(OPCODE_READ, characteristic, seq, result, read == null ? new byte[0] : read)));
        } else if (opcode == OPCODE_WRITE) {
            if (characteristic == PROFILE_DATA && profileSlot < 0) {
                answers.add(request.createAcknowledgement(GAIA.INCORRECT_STATE,
                        reply(OPCODE_WRITE, characteristic, seq, GATT_WRITE_NOT_PERMITTED, new byte[0])));
                return answers;
            }
            int result = write(characteristic, value);
            answers.add(request.createAcknowledgement(GAIA.SUCCESS, reply(OPCODE_WRITE, characteristic, seq, result, new byte[0])));
            if (characteristic == PROFILE_DATA && value.length == 0) {
                answers.add(new GaiaPacketBREDR(VENDOR_SOUNDID, GAIA.COMMAND_EVENT_NOTIFICATION,
                        notification(WRITE_STATUS, new byte[]{(byte) writeStatus}), false));
            }
        } else {
            answers.add(request.createAcknowledgement(GAIA.NOT_SUPPORTED, null));
        }
        return answers;
    }

    /** The value of a characteristic, null when it cannot be read. */
    public synchronized byte[] read(int characteristic) {
        switch (characteristic) {
            case PRODUCT_UID: return productUid.clone();
            case CAPABILITIES: return new byte[]{0x01};
            case ENABLE: return new byte[]{(byte) (soundIdEnabled ? 1 : 0)};
            case SELECTED_PROFILE: return new byte[]{(byte) selectedProfile};
            case PROFILE_SLOT: return new byte[]{(byte) profileSlot};
            case PROFILE_QUERY: return new byte[]{(byte) profiles.size()};
            case WRITE_STATUS: return new byte[]{(byte) writeStatus};
            case FW_VERSION: return firmwareVersion.getBytes(StandardCharsets.US_ASCII);
            case DEVICE_NAME: return name.getBytes(StandardCharsets.UTF_8);
            default: return null;
        }
    }

    /**
     * Writes a characteristic and returns the GATT result. Profile data is appended to the chosen
     * slot; an empty write ends the profile and stores it.
     */
    public synchronized int write(int characteristic, byte[] value) {
        switch (characteristic) {
            case ENABLE: soundIdEnabled = value.length > 0 && value[0] == 1; return GATT_SUCCESS;
            case SELECTED_PROFILE: selectedProfile = value.length > 0 ? value[0] : 0; return GATT_SUCCESS;
            case PROFILE_SLOT:
                profileSlot = value.length > 0 ? value[0] : -1;
                incomingProfile.reset();
                return GATT_SUCCESS;
            case PROFILE_DATA:
                if (profileSlot < 0) {
                    return GATT_WRITE_NOT_PERMITTED;
                }
                if (value.length == 0) {
                    profiles.put(profileSlot, incomingProfile.toByteArray());
                    incomingProfile.reset();
                    writeStatus = WRITE_STATUS_COMPLETE;
                } else {
                    incomingProfile.write(value, 0, value.length);
                    writeStatus = WRITE_STATUS_IN_PROGRESS;
                }
                return GATT_SUCCESS;
            case DEVICE_NAME:
                name = new String(value, StandardCharsets.UTF_8);
                return GATT_SUCCESS;
            case PROFILE_QUERY:
                // the features asked for; the answer is the number of stored profiles
                return GATT_SUCCESS;
            default: return GATT_WRITE_NOT_PERMITTED;
        }
    }

    /** A response: opcode with the response flag, characteristic, sequence, result, then the value. */
    static byte[] reply(int opcode, int characteristic, int seq, int result, byte[] value) {
        byte[] reply = new byte[6 + value.length];
        reply[0] = (byte) (opcode | RESPONSE);
        reply[1] = (byte) (characteristic >> 8);
        reply[2] = (byte) characteristic;
        reply[3] = (byte) seq;
        reply[4] = (byte) (result >> 8);
        reply[5] = (byte) result;
        System.arraycopy(value, 0, reply, 6, value.length);
        return reply;
    }

    /** A GAIA event notification: event byte, then the SoundID notify packet. */
    static byte[] notification(int characteristic, byte[] value) {
        byte[] notification = new byte[5 + value.length];
        notification[0] = 0;
        notification[1] = OPCODE_NOTIFY;
        notification[2] = (byte) (characteristic >> 8);
        notification[3] = (byte) characteristic;
        notification[4] = 0;
        System.arraycopy(value, 0, notification, 5, value.length);
        return notification;
    }
}
