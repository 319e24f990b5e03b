/*
 * Stand-in for the headphones' GATT server: Robolectric's GATT shadow, through which reads of the
 * SoundID characteristics return the headphones' values, writes reach them (a refused write
 * fails with their GATT result), and they notify the end of a profile write. GAIA packets written
 * to the GAIA command characteristic are answered on the response characteristic. Every answer
 * comes after the call has returned, as a remote device's does.
 */
package headphones;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class HeadphonesGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final Set<UUID> notifying = new HashSet<>();

    /** The SoundID characteristic index of the characteristic, or -1 for others and other devices. */
    private int soundIdIndex(BluetoothGattCharacteristic characteristic) {
        if (!Headphones.ADDRESS.equals(gatt.getDevice().getAddress())
                || !Headphones.SOUNDID_SERVICE.equals(characteristic.getService().getUuid())) {
            return -1;
        }
        for (int index = Headphones.PRODUCT_UID; index <= Headphones.DEVICE_NAME; index++) {
            if (Headphones.characteristic(index).equals(characteristic.getUuid())) {
                return index;
            }
        }
        return -1;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        int index = soundIdIndex(characteristic);
        if (index >= 0) {
            byte[] value = Headphones.get().read(index);
            characteristic.setValue(value == null ? new byte[0] : value);
        }
        later(() -> super.readCharacteristic(characteristic));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return writeCharacteristic(characteristic, characteristic.getValue(), characteristic.getWriteType())
                == BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED;
        }
        deliver(characteristic, value, () -> super.writeCharacteristic(characteristic, value, writeType));
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Hands the write to the headphones. They answer after the call has returned: first the
     * write's result (written, or their refusal), then any notification it brings.
     */
    private void deliver(BluetoothGattCharacteristic characteristic, byte[] value, Runnable written) {
        int index = soundIdIndex(characteristic);
        Headphones headphones = Headphones.get();
        int result = index < 0 ? BluetoothGatt.GATT_SUCCESS : headphones.write(index, value == null ? new byte[0] : value);
        later(result == BluetoothGatt.GATT_SUCCESS ? written
                : () -> getGattCallback().onCharacteristicWrite(gatt, characteristic, result));
        if (Headphones.ADDRESS.equals(gatt.getDevice().getAddress())
                && Headphones.GAIA_COMMAND.equals(characteristic.getUuid())) {
            for (GaiaPacket answer : headphones.answer(GaiaPacketBLE.fromBytes(value))) {
                notifyValue(Headphones.GAIA_SERVICE, Headphones.GAIA_RESPONSE, answer.getBytes());
            }
        } else if (result == BluetoothGatt.GATT_SUCCESS && index == Headphones.PROFILE_DATA
                && (value == null || value.length == 0)) {
            notifyValue(Headphones.SOUNDID_SERVICE, Headphones.characteristic(Headphones.WRITE_STATUS),
                    new byte[]{(byte) headphones.writeStatus});
        }
    }

    /** The headphones answer after the call, as a remote device does. */
    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private void notifyValue(UUID serviceUuid, UUID uuid, byte[] value) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (!notifying.contains(uuid) || service == null || service.getCharacteristic(uuid) == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        later(() -> {
            characteristic.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable) {
            notifying.add(characteristic.getUuid());
        } else {
            notifying.remove(characteristic.getUuid());
        }
        return super.setCharacteristicNotification(characteristic, enable);
    }
}
