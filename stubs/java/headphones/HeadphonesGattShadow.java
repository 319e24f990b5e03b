/*
 * Stand-in for the headphones' GATT server: Robolectric's GATT shadow, through which reads of the
 * SoundID characteristics return the headphones' values, writes reach them (a refused write
 * fails with their GATT result), and they notify the end of a profile write. GAIA packets written
 * to the GAIA command characteristic are answered on the response characteristic.
 */
package headphones;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
        int index = soundIdIndex(characteristic);
        if (index >= 0) {
            byte[] value = Headphones.get().read(index);
            characteristic.setValue(value == null ? new byte[0] : value);
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return deliver(characteristic, characteristic.getValue()) && super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        return deliver(characteristic, value) ? super.writeCharacteristic(characteristic, value, writeType)
                : BluetoothGatt.GATT_SUCCESS;
    }

    /** Hands the write to the headphones; false when they refused it and the app was told so. */
    private boolean deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (Headphones.ADDRESS.equals(gatt.getDevice().getAddress())
                && Headphones.GAIA_COMMAND.equals(characteristic.getUuid())) {
            for (GaiaPacket answer : Headphones.get().answer(GaiaPacketBLE.fromBytes(value))) {
                notifyValue(Headphones.GAIA_SERVICE, Headphones.GAIA_RESPONSE, answer.getBytes());
            }
            return true;
        }
        int index = soundIdIndex(characteristic);
        if (index < 0) {
            return true;
        }
        Headphones headphones = Headphones.get();
        int result = headphones.write(index, value == null ? new byte[0] : value);
        if (result != BluetoothGatt.GATT_SUCCESS) {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, result);
            return false;
        }
        if (index == Headphones.PROFILE_DATA && (value == null || value.length == 0)) {
            notifyValue(Headphones.SOUNDID_SERVICE, Headphones.characteristic(Headphones.WRITE_STATUS),
                    new byte[]{(byte) headphones.writeStatus});
        }
        return true;
    }

    private void notifyValue(UUID serviceUuid, UUID uuid, byte[] value) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (!notifying.contains(uuid) || service == null || service.getCharacteristic(uuid) == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        // the headphones answer after the write, as a remote device does
        new Handler(Looper.getMainLooper()).post(() -> {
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
