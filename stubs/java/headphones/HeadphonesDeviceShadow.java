/*
 * Stand-in for the headphones' side of a Bluetooth link: Robolectric's device shadow, which hands
 * each RFCOMM socket the app opens to the GAIA service record to the headphones in reach.
 */
package headphones;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalnoria.sdk.services.GAIABREDRService;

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

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        if (Headphones.ADDRESS.equals(remote.getAddress()) && GAIABREDRService.GAIA_UUID.equals(uuid)) {
            Headphones.get().serveGaia(socket);
        }
        return socket;
    }
}
