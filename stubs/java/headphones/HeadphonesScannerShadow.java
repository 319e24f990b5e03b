/*
 * Stand-in for the headphones' advertising: Robolectric's LE scanner shadow, which hands each scan
 * the app starts the advertisement of the headphones in reach.
 */
package headphones;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class HeadphonesScannerShadow extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        addScanResult(Headphones.get().advertisement());
        super.startScan(filters, settings, callback);
    }
}
