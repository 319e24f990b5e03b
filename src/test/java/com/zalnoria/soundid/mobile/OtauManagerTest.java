/*
 * Drives a firmware update through the OtauManager that a real SoundIdActivity owns, against the
 * Headphones object returned by reset. start turns Bluetooth on and grants its permissions, makes
 * GAIAGATTBLEService bindable for the headphones' address, builds the activity and clears
 * NativeCalls. stop tears down the OTA service, the connection and the event listener after each
 * test. Tests connect, initiate the update, then poll until the manager reports named native
 * callbacks, reading each call's first argument with args. firmware writes a 300-byte image whose
 * leading bytes are a given header.
 */
package com.zalnoria.soundid.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;

import com.zalnoria.sdk.ble.SoundIDManager;
import com.zalnoria.sdk.services.BluetoothService;
import com.zalnoria.sdk.services.GAIAGATTBLEService;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import headphones.Headphones;
import qtcore.NativeCalls;

/** A firmware update through the OtauManager that SoundIdActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class OtauManagerTest {

    private Headphones headphones;
    private ActivityController<SoundIdActivity> activity;
    private OtauManager otau;
    private Events events;

    @Before
    public void start() {
        AndroidHost.phone();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the adapter's state broadcasts arrive before any link is made
        AndroidHost.idle();
        headphones = Headphones.reset();
        AndroidHost.bindable(GAIAGATTBLEService.class, new Intent(app(), GAIAGATTBLEService.class)
                .putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, Headphones.ADDRESS));
        activity = Robolectric.buildActivity(SoundIdActivity.class).setup();
        // The manager is taken from the activity rather than built here, so its messages pass
        // through the activity's lifecycle, which the pause test relies on.
        otau = activity.get().getOtauManager();
        events = new Events();
        NativeCalls.clear();
    }

    @After
    public void stop() {
        // Runs even when a test has already called cleanupOtaService, as
        // firmwareIsSentConfirmedAndFinished does, so a second call must not fail.
        otau.cleanupOtaService();
        SoundIDManager.getInstance().disconnect();
        events.unregister();
    }

    private void connectHeadphones() {
        SoundIDManager manager = SoundIDManager.getInstance();
        manager.connect(Headphones.ADDRESS, 0, false);
        events.await(8009);
    }

    /** Whether the SoundID engine is off for the update. */
    private static boolean otaRunning() throws ClassNotFoundException {
        // RxBleManager is reached by class name and its private flag read by reflection, so
        // renaming the class, getInstance or the field breaks this helper only at run time.
        Object rxBleManager = ReflectionHelpers.callStaticMethod(Class.forName("com.zalnoria.sdk.ble.RxBleManager"), "getInstance");
        return ReflectionHelpers.getField(rxBleManager, "mIsOtaRunning");
    }

    private static List<Object> args(String name) {
        List<Object> values = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.calls(name)) {
            // A call with no arguments adds null, so list positions still match call order.
            values.add(call.args.length > 0 ? call.args[0] : null);
        }
        return values;
    }

    private static File firmware(byte[] header) throws IOException {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        // Each byte i holds i cast to byte, so positions 256 to 299 wrap to 0 to 43; the header
        // then overwrites the start. A header longer than 300 bytes makes arraycopy throw.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        System.arraycopy(header, 0, image, 0, header.length);
        Files.write(file.toPath(), image);
        return file;
    }

    @Test
    public void firmwareIsSentConfirmedAndFinished() throws Exception {
        connectHeadphones();
        otau.initiateOtaService();
        // The wait shows initiation completes after initiateOtaService returns. Only then is the
        // engine flag expected to be set.
        AndroidHost.await(() -> !NativeCalls.calls("OtauManager.initiated").isEmpty());
        assertTrue(otaRunning());

        File file = firmware(Headphones.UPGRADE_HEADER);
        otau.startUpgrade(file.getPath());
        // Confirmations are answered in order: the request with argument 0 first, and the one with
        // argument 1 only after it has been asked for.
        AndroidHost.await(() -> args("OtauManager.confirmationRequired").contains(0));
        otau.sendOtauConfirmation(0, true);
        AndroidHost.await(() -> args("OtauManager.confirmationRequired").contains(1));
        otau.sendOtauConfirmation(1, true);
        AndroidHost.await(() -> !NativeCalls.calls("OtauManager.finished").isEmpty());

        // Steps 0 through 4 must each be reported exactly once and in order.
        assertEquals(List.of(0, 1, 2, 3, 4), args("OtauManager.stepChanged"));
        List<Object> progress = args("OtauManager.progressChanged");
        // Only the last progress report is checked, and it must be exactly 100 with zero
        // tolerance.
        assertEquals(100.0, (double) progress.get(progress.size() - 1), 0.0);
        // The headphones must hold a byte-for-byte copy of the file, header included.
        assertArrayEquals(Files.readAllBytes(file.toPath()), headphones.installedImage);

        // cleanup turns the SoundID engine back on
        otau.cleanupOtaService();
        assertFalse(otaRunning());
    }

    @Test
    public void upgradeErrorReachesTheCore() throws Exception {
        connectHeadphones();
        otau.initiateOtaService();
        AndroidHost.await(() -> !NativeCalls.calls("OtauManager.initiated").isEmpty());
        // A one-byte header of 'X' instead of UPGRADE_HEADER must end in an error report with no
        // finished report.
        otau.startUpgrade(firmware(new byte[]{'X'}).getPath());
        AndroidHost.await(() -> !NativeCalls.calls("OtauManager.errorOccured").isEmpty());
        assertTrue(NativeCalls.calls("OtauManager.finished").isEmpty());
    }

    @Test
    public void noConnectedHeadphonesIsAnError() {
        otau.initiateOtaService();
        // No await: with no headphones connected, the error is already recorded when
        // initiateOtaService returns.
        assertEquals(1, NativeCalls.calls("OtauManager.errorOccured").size());
    }

    @Test
    public void pausedActivityDropsServiceMessages() {
        connectHeadphones();
        // Pausing before initiation means the service still becomes GAIA-ready, but the initiated
        // report never reaches the core.
        activity.pause();
        otau.initiateOtaService();
        AndroidHost.await(() -> {
            GAIAGATTBLEService service = ReflectionHelpers.getField(otau, "mOtaService");
            return service != null && service.isGaiaReady();
        });
        // Flushing the main looper first means a missing report cannot just be a late message.
        AndroidHost.idle();
        assertTrue(NativeCalls.calls("OtauManager.initiated").isEmpty());

        // so is one that arrives after the manager is gone
        ActivityHandler handler = new ActivityHandler(otau);
        // Clearing the reference leaves the handler with no manager. The test passes only if
        // handleMessage then returns without throwing.
        handler.mReference.clear();
        handler.handleMessage(Message.obtain());
    }
}
