/*
 * Runs firmware updates through OtauRequest against the Headphones test device and the Gaia client
 * library, and checks what OtauRequest reports to native code by reading NativeCalls. Before each
 * test it loads the SoundID library, resets the device, disconnects the Gaia link, clears the
 * recorded calls and builds a new request. connect, updateFirmware and disconnect finish later, so
 * the tests wait on the recorded callbacks with AndroidHost.await. The cases cover a full update,
 * an abort on low battery, a silent commit, a drop during confirmation, a failure after
 * confirmation, a failed connect and repeated connects.
 */
package com.zalnoria.soundid.bluetooth;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeErrorStatus;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert;
import com.zalnoria.testing.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import headphones.Headphones;
import qtcore.NativeCalls;

/** A firmware update through the OtauRequest that Qt's C++ core creates. */
@RunWith(RobolectricTestRunner.class)
public class OtauRequestTest {

    private Headphones headphones;
    private OtauRequest request;

    @Before
    public void start() {
        System.loadLibrary("SoundID");
        // reset() gives each test a fresh device whose fields, such as batteryLevel, silentCommit
        // and installedImage, the tests set or read.
        headphones = Headphones.reset();
        // The Gaia link is shared, so it is disconnected here in case an earlier test left it
        // connected.
        GaiaClientService.link().disconnect();
        NativeCalls.clear();
        request = new OtauRequest(1L, app());
    }

    /**
     * Collects the argument at index from every recorded call with this name, in the order the
     * calls were made.
     */
    private static List<Object> args(String name, int index) {
        List<Object> values = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.calls(name)) {
            values.add(call.args[index]);
        }
        return values;
    }

    private void connect() {
        request.connect(Headphones.ADDRESS);
        // connect() returns before the connection is reported, so this waits for the first
        // onConnected.
        AndroidHost.await(() -> !NativeCalls.calls("OtauRequest.onConnected").isEmpty());
    }

    private static File firmware() throws Exception {
        File file = File.createTempFile("firmware", ".dfu");
        file.deleteOnExit();
        // The image is UPGRADE_HEADER padded with zeros to 200 bytes; Arrays.copyOf would cut the
        // header if it were longer than 200.
        Files.write(file.toPath(), Arrays.copyOf(Headphones.UPGRADE_HEADER, 200));
        return file;
    }

    private static NativeCalls.Call awaitFinished() {
        AndroidHost.await(() -> !NativeCalls.calls("OtauRequest.onUpdateFinished").isEmpty());
        // onUpdateFinished carries a success flag and a message, for example {true, ""} on success
        // and {false, "ABORTED"} on abort.
        return NativeCalls.calls("OtauRequest.onUpdateFinished").get(0);
    }

    @Test
    public void updateRunsThroughUploadValidationAndConfirmations() throws Exception {
        connect();
        assertEquals(List.of(true), args("OtauRequest.onConnected", 0));
        File file = firmware();
        request.updateFirmware(file.getPath());

        assertArrayEquals(new Object[]{true, ""}, awaitFinished().args);
        List<Object> states = args("OtauRequest.onUpdateProgress", 0);
        // The first progress state is 1, and the last state-1 report carries 100 in its second
        // argument; states 2 and 3 are reported later.
        assertEquals(1, states.get(0));
        assertEquals(100.0f, (float) args("OtauRequest.onUpdateProgress", 1).get(states.lastIndexOf(1)), 0f);
        assertTrue(states.containsAll(List.of(2, 3)));
        // The device ends up holding exactly the bytes of the file that was sent.
        assertArrayEquals(Files.readAllBytes(file.toPath()), headphones.installedImage);

        request.disconnect();
        // The disconnect adds a second onConnected call, carrying false.
        AndroidHost.await(() -> args("OtauRequest.onConnected", 0).size() == 2);
        assertEquals(List.of(true, false), args("OtauRequest.onConnected", 0));
    }

    @Test
    public void endOtherThanCompleteFailsWithItsName() throws Exception {
        headphones.batteryLevel = 10;
        connect();
        // the only option offered for a low battery is to abort
        request.updateFirmware(firmware().getPath());
        // When the update ends any way other than complete, the result is false with the end's
        // name as the message.
        assertArrayEquals(new Object[]{false, "ABORTED"}, awaitFinished().args);
    }

    @Test
    public void silentCommitReportsRebootRequestedFirst() throws Exception {
        headphones.silentCommit = true;
        connect();
        request.updateFirmware(firmware().getPath());
        assertArrayEquals(new Object[]{true, ""}, awaitFinished().args);
        List<Object> states = args("OtauRequest.onUpdateProgress", 0);
        // With a silent commit the update still succeeds, and the last progress state reported is
        // 4.
        assertEquals(4, states.get(states.size() - 1));
    }

    @Test
    public void disconnectionDuringRebootIsIgnored() throws Exception {
        connect();
        request.updateFirmware(firmware().getPath());
        // the link drops while the device is asked to confirm, as when it reboots; this subscriber
        // follows the one updateFirmware posts
        UpgradeSubscriber reboot = new UpgradeSubscriber() {
            @Override
            public void onProgress(UpgradeProgress progress) {
                // Only the first CONFIRMATION is acted on; unsubscribing stops a later one from
                // disconnecting again.
                if (progress.getType() == UpgradeInfoType.CONFIRMATION) {
                    GaiaClientService.getPublicationManager().unsubscribe(this);
                    request.disconnect();
                }
            }

            @Override public void onError(UpgradeFail error) { }
            @Override public void onAlert(UpgradeAlert alert, boolean confirmationRequired) { }
            @Override public void onChunkSize(ChunkSizeType type, int chunkSize) { }
        };
        // Posting to the main looper queues the subscribe behind the post that updateFirmware
        // already made.
        new Handler(Looper.getMainLooper()).post(() -> GaiaClientService.getPublicationManager().subscribe(reboot));
        awaitFinished();
        AndroidHost.idle();
        // A disconnect during confirmation that ends in a finished update adds no
        // onConnected(false).
        assertEquals(List.of(true), args("OtauRequest.onConnected", 0));
    }

    @Test
    public void failureAfterTheConfirmationLetsTheDisconnectionThrough() {
        connect();
        // the library asks to confirm, then reports the update failed
        UpgradeSubscriber upgrade = ReflectionHelpers.getField(request, "m_upgradeSubscriber");
        upgrade.onProgress(UpgradeProgress.confirmation(UpgradeConfirmation.COMMIT, ConfirmationOptions.INTERACTIVE_COMMIT));
        upgrade.onError(new UpgradeFail(UpgradeErrorStatus.GAIA_RESPONSE_ERROR, 1, null));
        // The message is built from the error status and its code 1.
        assertArrayEquals(new Object[]{false, "Update failed: GAIA error 1"}, awaitFinished().args);

        // After a failure that follows a confirmation, a disconnect is reported as usual.
        request.disconnect();
        AndroidHost.await(() -> args("OtauRequest.onConnected", 0).size() == 2);
        assertEquals(List.of(true, false), args("OtauRequest.onConnected", 0));
    }

    @Test
    public void failedFirstConnectIsReported() {
        // The address differs from Headphones.ADDRESS, so the connect fails and a single
        // onConnected(false) is recorded.
        request.connect("00:11:22:33:44");
        AndroidHost.idle();
        assertEquals(List.of(false), args("OtauRequest.onConnected", 0));
    }

    @Test
    public void alreadyConnectedAndInProgressAreOnlyLogged() {
        // A second connect while the first is still pending, and a third once it is connected, add
        // no further onConnected calls.
        request.connect(Headphones.ADDRESS);
        request.connect(Headphones.ADDRESS);
        AndroidHost.await(() -> !NativeCalls.calls("OtauRequest.onConnected").isEmpty());
        request.connect(Headphones.ADDRESS);
        AndroidHost.idle();
        assertEquals(List.of(true), args("OtauRequest.onConnected", 0));
    }
}
