/*
 * Drives the shared SoundIDManager over BLE against simulated Headphones. Discovery goes through
 * RxBleManager's scan results, operations are started with termination keys, and their answers
 * arrive as SoundIdEvents collected by Events. The tests then check the same codes reached the
 * native core through SoundIdManagerJNI.onBtEvent. Setup grants the Bluetooth and location
 * permissions, turns the adapter on and idles, resets the headphones, starts SoundIdActivity and
 * clears the recorded calls. Teardown disconnects the manager and unregisters the event collector.
 */
package com.zalnoria.sdk.ble;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.zalnoria.sdk.eventbus.SoundIdEvent;
import com.zalnoria.sdk.utils.SortStrategyRssi;
import com.zalnoria.soundid.mobile.SoundIdActivity;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import headphones.Headphones;
import qtcore.NativeCalls;

/** The headphones SDK over BLE, its results reaching the C++ core. */
@RunWith(RobolectricTestRunner.class)
public class BleHeadphonesTest {

    private Headphones headphones;
    private Events events;
    /**
     * The manager is a process-wide singleton, so state left by one test carries into the next
     * unless stop disconnects it.
     */
    private final SoundIDManager manager = SoundIDManager.getInstance();

    @Before
    public void start() {
        AndroidHost.phone();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the adapter's state broadcasts arrive before any link is made
        AndroidHost.idle();
        headphones = Headphones.reset();
        Robolectric.buildActivity(SoundIdActivity.class).setup();
        events = new Events();
        NativeCalls.clear();
    }

    @After
    public void stop() {
        manager.disconnect();
        events.unregister();
    }

    private SoundIdHeadphones discover() {
        return discover(false);
    }

    /** Lists the headphones; when they are linked to the phone, once their GATT check is done. */
    private SoundIdHeadphones discover(boolean linked) {
        // discoverHeadphones reports whether the scan started. The wait ends on a single scan
        // result and, for linked headphones, on the manager listing a connected device.
        assertTrue(manager.discoverHeadphones());
        AndroidHost.await(() -> RxBleManager.getInstance().getScanResults().size() == 1
                && (!linked || !manager.mConnectedDevices.isEmpty()));
        manager.stopDiscovering();
        return manager.getHeadphonesFound().get(0);
    }

    /**
     * Asserts the operation was accepted, then blocks until the event with that response code
     * arrives.
     */
    private SoundIdEvent<?> run(int responseCode, boolean started) {
        assertTrue(started);
        return events.await(responseCode);
    }

    /** Waits for the end of the batch with this termination key. */
    private SoundIdEvent<?> awaitBatchEnd(int key) {
        AndroidHost.await(() -> batchEnd(key) != null);
        return batchEnd(key);
    }

    private SoundIdEvent<?> batchEnd(int key) {
        // 8013 is the batch-end code; the batch is matched by the termination key stored in the
        // event bundle.
        return events.received.stream().filter(e -> e.getResponseCode() == 8013
                && e.getBundle().getInt("SOUNDID_TERMINATION_KEY") == key).findFirst().orElse(null);
    }

    private static byte[] result(SoundIdEvent<?> event) {
        return event.getBundle().getByteArray("SOUNDID_RESULT");
    }

    @Test
    public void discoverConnectAndOperate() {
        headphones.connectTo(app());
        SoundIdHeadphones found = discover(true);
        // the connected headphones and their advertisement are one entry
        assertEquals(Headphones.ADDRESS, found.getMacAddress());
        // The RSSI comes from the simulated advertisement.
        assertEquals(-50, found.getRssi());

        assertTrue(manager.connect(found, 0, false));
        // Operations are only started once event 8009 has arrived after the connect.
        events.await(8009);
        assertTrue(manager.isHeadphoneConnected());

        assertArrayEquals("1.4.2".getBytes(StandardCharsets.US_ASCII),
                result(run(8115, manager.readFwVersion(manager.generateTerminationKey()))));
        run(8101, manager.setHeadphonesName("Buds", manager.generateTerminationKey()));
        assertEquals("Buds", new String(result(run(8100, manager.readHeadphonesName(manager.generateTerminationKey()))),
                StandardCharsets.UTF_8));
        run(8105, manager.enableSoundIDProcessing(true, manager.generateTerminationKey()));
        assertArrayEquals(new byte[]{1}, result(run(8104, manager.isSoundIDProcessingEnabled(manager.generateTerminationKey()))));

        int subscription = manager.generateTerminationKey();
        // The subscription is a batch of its own; it must end before the profile write, or the
        // write-status notification could be missed.
        assertTrue(manager.subscribeProfileWriteStatus(subscription));
        awaitBatchEnd(subscription);
        // A 45-byte profile of 3s written to slot 2: the headphones must store it unchanged, the
        // batch must end with success, and an 8118 notification must carry WRITE_STATUS_COMPLETE.
        byte[] profile = new byte[45];
        Arrays.fill(profile, (byte) 3);
        int key = manager.generateTerminationKey();
        assertTrue(manager.writeProfileToSlot(profile, 2, key));
        AndroidHost.await(() -> headphones.profiles.containsKey(2));
        assertArrayEquals(profile, headphones.profiles.get(2));
        assertTrue(awaitBatchEnd(key).hasSuccess());
        // the headphones notify the end of the write
        AndroidHost.await(() -> events.received.stream().anyMatch(e -> e.getResponseCode() == 8118 && result(e) != null));
        assertArrayEquals(new byte[]{Headphones.WRITE_STATUS_COMPLETE}, result(events.received.stream()
                .filter(e -> e.getResponseCode() == 8118 && result(e) != null).findFirst().get()));

        assertArrayEquals(new byte[]{1}, result(run(8113, manager.querySoundIDProfile(new byte[]{1}, manager.generateTerminationKey()))));

        // every result reached the C++ core
        List<Object> codes = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.calls("SoundIdManagerJNI.onBtEvent")) {
            codes.add(call.args[0]);
        }
        // containsAll ignores order and repeats; it only proves each code was forwarded at least
        // once.
        assertTrue(codes.containsAll(List.of(8007, 8009, 8115, 8100, 8101, 8104, 8105, 8111, 8113, 8013)));
        assertTrue(manager.disconnect());
    }

    @Test
    public void operationsAreRefusedWhileNotConnectedAndAnEmptyNameAlways() {
        manager.selectPreferredTransport(SoundIDManager.TransportLayer.TRANSPORT_BLE);
        // Before any connect there is no headphone, and both operations are refused with false.
        assertNull(manager.getConnectedHeadphone());
        assertFalse(manager.readFwVersion(manager.generateTerminationKey()));
        assertFalse(manager.setSelectedProfileIndex(1, manager.generateTerminationKey()));
        manager.connect(discover(), 0, false);
        events.await(8009);
        // Even while connected, an empty name is refused.
        assertFalse(manager.setHeadphonesName("", manager.generateTerminationKey()));
        manager.disconnect();
    }

    @Test
    public void batchIsReportedFailedWhenTheHeadphonesRefuseAWrite() {
        manager.connect(discover(), 0, false);
        events.await(8009);
        int key = manager.generateTerminationKey();
        // profile data before a slot is chosen
        assertTrue(manager.writeProfileDataToSlot(new byte[]{1, 2}, key));
        assertFalse(awaitBatchEnd(key).hasSuccess());
        manager.disconnect();
    }

    @Test
    public void batchCutByADisconnectIsReportedFailed() {
        manager.connect(discover(), 0, false);
        events.await(8009);
        int key = manager.generateTerminationKey();
        assertTrue(manager.readFwVersion(key));
        // A disconnect from the headphones while the read is pending ends its batch without
        // success.
        shadowOf(headphones.device()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(awaitBatchEnd(key).hasSuccess());
    }

    @Test
    public void terminationKeysCycleWithin9000To9998() {
        // Keys rise by one and wrap from 9998 to 9000, giving 999 distinct keys. The loop draws
        // 998 more after the first, so the next call lands on the first key again.
        int first = manager.generateTerminationKey();
        int previous = first;
        for (int i = 1; i < 999; i++) {
            int next = manager.generateTerminationKey();
            assertTrue(next >= 9000 && next <= 9998);
            assertEquals(previous == 9998 ? 9000 : previous + 1, next);
            previous = next;
        }
        assertEquals(first, manager.generateTerminationKey());
    }

    @Test
    public void headphonesSortByRssi() {
        SoundIdHeadphones strong = discover();
        strong.rssi = -40;
        SoundIdHeadphones weak = SoundIdHeadphones.createFromScanResult(RxBleManager.getInstance().getScanResults().get(0));
        weak.rssi = -80;
        List<SoundIdHeadphones> list = new ArrayList<>(List.of(strong, weak));
        // Traced: RSSI -80 sorts before -40, so the comparator puts the weaker signal first.
        list.sort(new SortStrategyRssi());
        assertEquals(-80, list.get(0).getRssi());
    }
}
