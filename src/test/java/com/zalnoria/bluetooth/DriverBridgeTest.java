/*
 * Robolectric tests that call the Bluetooth Driver, Device, TransportGatt and TransportRfcomm
 * directly, as the native core would, and then check the callbacks recorded by NativeCalls by name
 * and count. Each test starts from a phone host, a fully set-up SoundIdActivity, freshly reset
 * simulated headphones and a new Driver. Time-based behaviour (scan length, GATT and RFCOMM
 * time-outs) only advances when pass moves the main looper's clock, while idle runs the work
 * already queued. Background RFCOMM work is waited for with AndroidHost.await instead, so the mix
 * of idle, pass and await decides what each assertion can observe.
 */
package com.zalnoria.bluetooth;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalnoria.soundid.mobile.SoundIdActivity;
import com.zalnoria.testing.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import headphones.Headphones;
import qtcore.NativeCalls;

/** The Bluetooth driver bridge as Qt's C++ core drives it. */
@RunWith(RobolectricTestRunner.class)
public class DriverBridgeTest {

    /**
     * The SoundID service UUID as a string, the form the driver's string-keyed methods and
     * recorded arguments use.
     */
    private static final String SOUNDID = Headphones.SOUNDID_SERVICE.toString();
    private SoundIdActivity activity;
    private Driver driver;
    private Headphones headphones;
    /**
     * Shared with every shadow call below; its state is set per test before the driver reads it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void start() {
        AndroidHost.phone();
        activity = Robolectric.buildActivity(SoundIdActivity.class).setup().get();
        headphones = Headphones.reset();
        driver = new Driver(1L, activity);
        // Cleared last so the calls made while the activity and driver were being set up are not
        // counted by any assertion.
        NativeCalls.clear();
    }

    private static List<NativeCalls.Call> calls(String name) {
        return NativeCalls.calls(name);
    }

    /**
     * Advances the main looper's fake clock by the given time and runs every task that falls due
     * within it; plain idle does not move the clock, so no time-out fires without this.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Turns the adapter on, starts a one-second scan, runs the queued work and returns the first
     * device the driver reported. Tests that need the scan to end must still call pass.
     */
    private Device discoveredHeadphones() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        driver.getAdapterState();
        driver.startDiscovery(1000);
        idle();
        return (Device) calls("Driver.onDeviceDiscovered").get(0).args[0];
    }

    @Test
    public void adapterEnablingAndPermissionsAreAnswered() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(BluetoothAdapter.STATE_OFF, driver.getAdapterState());
        driver.requestEnableAdapter();
        // The driver asks for Bluetooth through an activity started for a result. The adapter is
        // switched on before the result is delivered, so the state the driver reports back is
        // STATE_ON.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(BluetoothAdapter.STATE_ON), Arrays.asList(calls("Driver.onAdapterStateChanged").get(0).args));

        assertFalse(driver.checkPermissions());
        assertTrue(driver.canRequestPermissions());
        driver.requestPermissions();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The answer must carry SoundIdActivity.REQUEST_BLE_PERMISSIONS as its request code for
        // the driver to see it; it then reports true to the core and checkPermissions turns true.
        activity.onRequestPermissionsResult(SoundIdActivity.REQUEST_BLE_PERMISSIONS, asked, granted);
        assertEquals(true, calls("Driver.onPermissionRequestResponse").get(0).args[0]);
        assertTrue(driver.checkPermissions());
    }

    @Test
    public void discoveryBondingConnectionAndGatt() {
        headphones.connectTo(app());
        // With the headphones already connected to the phone but unbonded, discovery reports them
        // twice. The second report is the scanned one that carries service UUIDs.
        shadowOf(headphones.device()).setBondState(BluetoothDevice.BOND_NONE);
        discoveredHeadphones();
        List<NativeCalls.Call> found = calls("Driver.onDeviceDiscovered");
        assertEquals(2, found.size());
        Device scanned = (Device) found.get(1).args[0];
        assertEquals(Headphones.ADDRESS, scanned.getAddress());
        // the advertised service data and UUID list, in lower case
        assertArrayEquals(new String[]{SOUNDID, "0000180f-0000-1000-8000-00805f9b34fb"},
                ReflectionHelpers.getField(scanned, "discoveredServiceUuids"));
        // 1100 ms is just past the 1000 ms scan length passed to startDiscovery, so the scan ends
        // and is reported exactly once.
        pass(Duration.ofMillis(1100));
        assertEquals(1, calls("Driver.onDiscoveryDone").size());

        scanned.startBonding();
        idle();
        assertTrue(scanned.isBonded());
        assertEquals(1, calls("Device.bondingStateChanged").size());
        // a later unpairing is no longer part of this bonding
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headphones.device())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        idle();
        assertEquals(1, calls("Device.bondingStateChanged").size());
        // Connecting needs the bond made above; connectFailsWhenNotBonded covers the other case.
        scanned.connect(5000);
        idle();
        assertEquals(1, calls("Device.deviceConnected").size());

        TransportGatt gatt = scanned.openGattService(SOUNDID);
        gatt.open();
        // Two seconds on the looper clock lets the GATT connect and service discovery finish,
        // reported as one openDone.
        pass(Duration.ofMillis(2000));
        assertEquals(1, calls("TransportGatt.openDone").size());
        assertTrue(Arrays.asList((Object[]) calls("Device.setDiscoveredServices").get(0).args[0]).contains(SOUNDID));

        String version = Headphones.characteristic(Headphones.FW_VERSION).toString();
        gatt.readCharacteristicData(version);
        idle();
        assertArrayEquals("1.4.2".getBytes(StandardCharsets.US_ASCII),
                (byte[]) calls("TransportGatt.readCharacteristicDone").get(0).args[1]);
        String name = Headphones.characteristic(Headphones.DEVICE_NAME).toString();
        gatt.writeCharacteristicData(name, "Buds".getBytes(StandardCharsets.UTF_8));
        idle();
        assertEquals(name, calls("TransportGatt.writeCharacteristicDone").get(0).args[0]);
        // profile data before a slot is chosen: the headphones refuse it
        String profileData = Headphones.characteristic(Headphones.PROFILE_DATA).toString();
        // This write is refused because no profile slot has been chosen; its failure only shows
        // after the time-out below.
        gatt.writeCharacteristicData(profileData, new byte[]{1, 2});
        idle();
        // past the time-out each read and write is reported once
        pass(Duration.ofSeconds(6));
        assertEquals(1, calls("TransportGatt.readCharacteristicDone").size());
        assertTrue(calls("TransportGatt.readCharacteristicFailed").isEmpty());
        assertEquals(1, calls("TransportGatt.writeCharacteristicDone").size());
        // The failure's only argument is the characteristic UUID string.
        assertEquals(List.of(profileData), Arrays.asList(calls("TransportGatt.writeCharacteristicFailed").get(0).args));
        assertEquals(1, calls("TransportGatt.writeCharacteristicFailed").size());

        // An unknown characteristic: the read fails at once instead of waiting for the time-out.
        gatt.readCharacteristicData("2715f0ff-53bc-4977-bd0e-34971b40db7b");
        idle();
        assertEquals(1, calls("TransportGatt.readCharacteristicFailed").size());

        // Closing with false still reports closed exactly once.
        gatt.close(false);
        idle();
        assertEquals(1, calls("TransportGatt.closed").size());
    }

    @Test
    public void gattConnectFailureIsReportedAsFailedOpen() {
        TransportGatt gatt = discoveredHeadphones().openGattService(SOUNDID);
        gatt.open();
        idle();
        // the stack reports a failed connect as a disconnect with an error status
        BluetoothGatt link = ReflectionHelpers.getField(gatt, "btGatt");
        // Status 133 with STATE_DISCONNECTED arrives while the open is pending; it must end as one
        // openFailed and no closed, even after six seconds pass.
        shadowOf(link).getGattCallback().onConnectionStateChange(link, 133, BluetoothProfile.STATE_DISCONNECTED);
        pass(Duration.ofSeconds(6));
        assertEquals(1, calls("TransportGatt.openFailed").size());
        assertTrue(calls("TransportGatt.closed").isEmpty());
    }

    @Test
    public void discoveryStoppedEarlyLeavesTheNextScanItsFullTime() {
        discoveredHeadphones();
        pass(Duration.ofMillis(500));
        driver.stopDiscovery();
        idle();
        driver.startDiscovery(1000);
        pass(Duration.ofMillis(700));
        assertEquals(1, calls("Driver.onDiscoveryDone").size());
        assertTrue(driver.isDiscovering());
    }

    @Test
    public void connectFailsWhenNotBonded() {
        // A Device built directly for an address the phone has never bonded, on the main looper's
        // handler and with no discovered service UUIDs.
        Device stranger = new Device(adapter, adapter.getRemoteDevice("00:11:22:33:44:77"), activity,
                new android.os.Handler(Looper.getMainLooper()), new String[0]);
        stranger.connect(5000);
        idle();
        assertEquals(1, calls("Device.deviceConnectionFailed").size());
        assertTrue(calls("Device.deviceConnected").isEmpty());
    }

    @Test
    public void rfcommOpensWritesReceivesAndCloses() {
        Device device = discoveredHeadphones();
        TransportRfcomm rfcomm = device.openRfcommService("00001101-0000-1000-8000-00805f9b34fb");
        assertTrue(rfcomm.open());
        // A second open while the first is in progress is refused.
        assertFalse(rfcomm.open());
        // The RFCOMM open completes off the main looper, so the test polls the recorded calls
        // rather than idling.
        AndroidHost.await(() -> calls("TransportRfcomm.openDone").size() == 1);

        rfcomm.writeData(new byte[]{1, 2, 3});
        // The simulated headphones echo the written bytes back, which arrive as incomingData.
        AndroidHost.await(() -> !calls("TransportRfcomm.incomingData").isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) calls("TransportRfcomm.incomingData").get(0).args[0]);
        rfcomm.writeFinished();

        rfcomm.close(true);
        AndroidHost.await(() -> !calls("TransportRfcomm.closed").isEmpty());
        // After close the same transport object can open again, giving a second openDone.
        assertTrue(rfcomm.open());
        AndroidHost.await(() -> calls("TransportRfcomm.openDone").size() == 2);
        rfcomm.close(true);
    }

    @Test
    public void rfcommOpenTimesOutWhenTheHeadphonesDoNotAnswer() {
        // The headphones stop answering, so the RFCOMM connect hangs.
        headphones.answering = false;
        TransportRfcomm rfcomm = discoveredHeadphones().openRfcommService("00001101-0000-1000-8000-00805f9b34fb");
        rfcomm.open();
        // the time-out runs on the main looper's clock: let the connect begin first
        AndroidHost.await(() -> ReflectionHelpers.getField(rfcomm, "btSocket") != null);
        // Five seconds on the main looper clock fire the open time-out, which ends in one
        // openFailed and no openDone.
        pass(Duration.ofSeconds(5));
        AndroidHost.await(() -> !calls("TransportRfcomm.openFailed").isEmpty());
        assertEquals(1, calls("TransportRfcomm.openFailed").size());
        assertTrue(calls("TransportRfcomm.openDone").isEmpty());
    }
}
