/*
 * Stand-in for the headphones' side of a Bluetooth link: Robolectric's device shadow, through
 * which the headphones in reach bond, serve their GATT services, and answer each RFCOMM socket
 * the app opens (GAIA on the GAIA service record, an echo on any other).
 */
package headphones;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnoria.sdk.services.GAIABREDRService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class HeadphonesDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice remote;

    private boolean isHeadphones() {
        return Headphones.ADDRESS.equals(remote.getAddress());
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        if (isHeadphones()) {
            if (GAIABREDRService.GAIA_UUID.equals(uuid)) {
                Headphones.get().serveGaia(socket);
            } else {
                Headphones.get().serveEcho(socket);
            }
        }
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        return isHeadphones() ? Headphones.get().bond(RuntimeEnvironment.getApplication()) : super.createBond();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        if (isHeadphones() && gatt != null) {
            for (BluetoothGattService service : Headphones.get().gattServices()) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
            // the headphones accept the link, unless the app has already connected explicitly
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                    gatt.connect();
                }
            });
        }
        return gatt;
    }
}
