/*
 * Stand-in for SoundID headphones (a device): it answers over Robolectric's Bluetooth shadows.
 * It advertises the SoundID service data and a UUID list, bonds, serves the SoundID and battery
 * GATT services, echoes on RFCOMM (or, out of reach, leaves the connect waiting), and over GAIA
 * on RFCOMM serves the SoundID serial command (vendor 0xB0, command 0): reads and writes of its
 * SoundID characteristics and a notification at the end of a profile write. Over GAIA on either
 * transport it also takes a firmware upgrade: it asks for the file's bytes block by block, checks
 * the upgrade header, asks for the transfer to be confirmed and committed, and installs the
 * image.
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
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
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
    /** False while the headphones take no RFCOMM connection: connecting waits until it is closed. */
    public boolean answering = true;
    public int selectedProfile = 0;
    /** -1 until a slot is chosen for a profile write. */
    public int profileSlot = -1;
    public int writeStatus = 0;
    public final Map<Integer, byte[]> profiles = new HashMap<>();
    private final ByteArrayOutputStream incomingProfile = new ByteArrayOutputStream();

    public static final int VENDOR_QUALCOMM = 0x000A;
    static final int VM_UPGRADE_CONNECT = 0x0640, VM_UPGRADE_DISCONNECT = 0x0641, VM_UPGRADE_CONTROL = 0x0642;
    static final int EVENT_VMU_PACKET = 0x12;
    public static final byte[] UPGRADE_HEADER = "APPUHDR5".getBytes(StandardCharsets.US_ASCII);
    static final int UPGRADE_BLOCK = 96;
    /** Set when the headphones commit an upgrade themselves at their next restart. */
    public boolean silentCommit;
    /** The firmware image installed by the last upgrade. */
    public byte[] installedImage;
    private final ByteArrayOutputStream upgradeImage = new ByteArrayOutputStream();
    private int blockEnd;

    public static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_DATA = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");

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
        BluetoothGattService gaia = new BluetoothGattService(GAIA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{GAIA_COMMAND, GAIA_RESPONSE, GAIA_DATA}) {
            gaia.addCharacteristic(gattCharacteristic(uuid, new byte[0]));
        }
        services.add(gaia);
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
        if (!answering) {
            shadowOf(socket).blockConnect();
            return;
        }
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
        if (request.getVendorId() == VENDOR_QUALCOMM) {
            upgradeCommand(request, answers);
            return answers;
        }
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
                answers.add(packetLike(request, VENDOR_SOUNDID, GAIA.COMMAND_EVENT_NOTIFICATION,
                        notification(WRITE_STATUS, new byte[]{(byte) writeStatus})));
            }
        } else {
            answers.add(request.createAcknowledgement(GAIA.NOT_SUPPORTED, null));
        }
        return answers;
    }

    /** A packet for the request's transport. */
    static GaiaPacket packetLike(GaiaPacket request, int vendor, int command, byte[] payload) {
        return request instanceof GaiaPacketBLE ? new GaiaPacketBLE(vendor, command, payload)
                : new GaiaPacketBREDR(vendor, command, payload, false);
    }

    private void upgradeCommand(GaiaPacket request, List<GaiaPacket> answers) {
        int command = request.getCommand();
        byte[] payload = request.getPayload();
        if (command == GAIA.COMMAND_REGISTER_NOTIFICATION) {
            boolean known = payload.length == 1 && payload[0] == EVENT_VMU_PACKET;
            answers.add(request.createAcknowledgement(known ? GAIA.SUCCESS : GAIA.NOT_SUPPORTED, null));
            return;
        }
        if (command != VM_UPGRADE_CONNECT && command != VM_UPGRADE_DISCONNECT && command != VM_UPGRADE_CONTROL) {
            answers.add(request.createAcknowledgement(GAIA.NOT_SUPPORTED, null));
            return;
        }
        answers.add(request.createAcknowledgement(GAIA.SUCCESS, null));
        if (command == VM_UPGRADE_CONNECT) {
            upgradeImage.reset();
        } else if (command == VM_UPGRADE_CONTROL && payload.length >= 3) {
            for (byte[] message : upgradeMessage(payload[0] & 0xFF, java.util.Arrays.copyOfRange(payload, 3, payload.length))) {
                byte[] event = new byte[1 + message.length];
                event[0] = EVENT_VMU_PACKET;
                System.arraycopy(message, 0, event, 1, message.length);
                answers.add(packetLike(request, VENDOR_QUALCOMM, GAIA.COMMAND_EVENT_NOTIFICATION, event));
            }
        }
    }

    /** The device's side of the upgrade protocol: its replies to one message. */
    private List<byte[]> upgradeMessage(int opcode, byte[] data) {
        List<byte[]> replies = new ArrayList<>();
        switch (opcode) {
            case 0x13: // sync: resume from the start
                replies.add(vmu(0x14, new byte[]{0, data.length > 0 ? data[0] : 0, 0, 0, 0, 3}));
                break;
            case 0x01: // start, unless the battery is too low
                replies.add(vmu(0x02, new byte[]{(byte) (batteryLevel < 20 ? 0x09 : 0), 0, (byte) batteryLevel}));
                break;
            case 0x15: // start data
                replies.add(requestBlock());
                break;
            case 0x04: // data: a last-packet flag, then bytes
                upgradeImage.write(data, 1, data.length - 1);
                if (data[0] == 0 && upgradeImage.size() >= blockEnd) {
                    replies.add(requestBlock());
                }
                break;
            case 0x16: // validation
                byte[] image = upgradeImage.toByteArray();
                if (image.length < UPGRADE_HEADER.length
                        || !java.util.Arrays.equals(UPGRADE_HEADER, java.util.Arrays.copyOf(image, UPGRADE_HEADER.length))) {
                    replies.add(vmu(0x11, new byte[]{0, 0x30}));
                } else {
                    replies.add(vmu(0x0B, new byte[0]));
                }
                break;
            case 0x0C: // transfer complete answered
                if (data.length == 0 || data[0] != 0) {
                    replies.add(vmu(0x08, new byte[0]));
                } else if (silentCommit) {
                    installedImage = upgradeImage.toByteArray();
                    replies.add(vmu(0x12, new byte[]{1}));
                } else {
                    replies.add(vmu(0x0F, new byte[0]));
                }
                break;
            case 0x10: // commit answered
                if (data.length > 0 && data[0] == 0) {
                    installedImage = upgradeImage.toByteArray();
                    replies.add(vmu(0x12, new byte[0]));
                } else {
                    replies.add(vmu(0x08, new byte[0]));
                }
                break;
            case 0x07: // abort
                upgradeImage.reset();
                replies.add(vmu(0x08, new byte[0]));
                break;
            default: // error acknowledged, or unknown: nothing to say
                break;
        }
        return replies;
    }

    private byte[] requestBlock() {
        int offset = upgradeImage.size();
        blockEnd = offset + UPGRADE_BLOCK;
        return vmu(0x03, ByteBuffer.allocate(8).putInt(UPGRADE_BLOCK).putInt(offset).array());
    }

    static byte[] vmu(int opcode, byte[] data) {
        byte[] message = new byte[3 + data.length];
        message[0] = (byte) opcode;
        message[1] = (byte) (data.length >> 8);
        message[2] = (byte) data.length;
        System.arraycopy(data, 0, message, 3, data.length);
        return message;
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
