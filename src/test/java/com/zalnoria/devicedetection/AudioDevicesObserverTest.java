/*
 * Tests that AudioDevicesObserver reports the active audio output to the native core only after it
 * has held for a second. Each test makes one output the sole device in the shadow AudioManager,
 * asks the observer to refresh, waits for the observer's currentActiveDevice to show the expected
 * type, then advances the main looper to fire or not fire the one-second check. Reports are read
 * back from NativeCalls as string maps, with Bluetooth class and USB device fields filled from the
 * shadow Bluetooth and USB managers. Setup grants BLUETOOTH_CONNECT and starts the observer;
 * teardown stops and destroys it.
 */
package com.zalnoria.devicedetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import qtcore.NativeCalls;

/** The active audio output reaches the C++ core once it has stayed a second. */
@RunWith(RobolectricTestRunner.class)
public class AudioDevicesObserverTest {

    /**
     * Used both as the Bluetooth output's address and as the expected bluetoothDeviceUniqueID.
     */
    private static final String BUDS = "00:11:22:33:44:55";
    private Activity activity;
    private AudioManager audioManager;
    private AudioDevicesObserver observer;

    @Before
    public void start() {
        // Loads the SoundID native library before any observer is built; recorded calls are then
        // cleared so only this test's reports count.
        System.loadLibrary("SoundID");
        NativeCalls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        observer = new AudioDevicesObserver(1L, activity);
        observer.startAudioDeviceObserver();
    }

    @After
    public void stop() {
        observer.stopAudioDeviceObserver();
        observer.destroy();
    }

    /**
     * Builds a real AudioDeviceInfo around a test port, converting the public output type into the
     * internal device type the port expects.
     */
    private static AudioDeviceInfo output(int type, String name, String address) {
        AudioDevicePort port = AudioDevicePort.createForTesting(AudioDeviceInfo.convertDeviceTypeToInternalDevice(type), name, address);
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(AudioDevicePort.class, port));
    }

    /** Makes the output the only one, waits for the observer to take it, then lets a second pass. */
    private void switchTo(AudioDeviceInfo device, String type, long waitMs) {
        shadowOf(audioManager).setOutputDevices(List.of(device));
        observer.refreshBtPermissionsAndActiveDevice();
        // The observer picks up the new output off the test thread, so this polls its
        // currentActiveDevice for up to five seconds of wall time and gives up silently if the
        // type never shows.
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!type.equals(observer.currentActiveDevice.get("audioOutputDeviceType")) && System.nanoTime() < end) {
            Thread.yield();
        }
        // the collector then posts its one-second check to the main thread
        try {
            // A short real sleep so the posted one-second check is on the main looper before its
            // clock is advanced; without it the advance can run before the check exists.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // 1000 ms lets the one-second check fire and report; 500 ms leaves it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
    }

    private static UsbDevice usbDevice(String name, int vendorId, int productId, String manufacturer, String product) {
        // A USB device with the given ids and names, no configurations, and a serial reader that
        // always answers "1".
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[0], null, true, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> report(int index) {
        // The map sent with the index-th report, in the order the reports were made.
        return (Map<String, String>) NativeCalls.calls("AudioDevicesObserver.onActiveAudioDeviceChanged").get(index).args[0];
    }

    private static int reports() {
        return NativeCalls.calls("AudioDevicesObserver.onActiveAudioDeviceChanged").size();
    }

    @Test
    public void outputsAreReportedAfterASecond() {
        switchTo(output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "", ""), "WiredHeadphones", 1000);
        assertEquals("WiredHeadphones", report(0).get("audioOutputDeviceType"));

        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A headphones class on the buds' address, which the report names "Headphones".
        shadowOf(adapter.getRemoteDevice(BUDS)).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
        switchTo(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds", BUDS), "Bluetooth", 1000);
        // A Bluetooth output carries empty strings in all four USB fields.
        assertEquals(Map.of("audioOutputDeviceType", "Bluetooth", "bluetoothDeviceType", "Headphones",
                "bluetoothDeviceUniqueID", BUDS, "bluetoothDeviceTitle", "Buds", "usbVendorId", "",
                "usbProductId", "", "usbManufacturerName", "", "usbProductName", ""), report(1));

        // a keyboard beside the DAC, first in the USB manager's list
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", 1133, 49948, "Logi", "Keyboard"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1234, 0x5678, "Maker", "Dac"), true);
        assertEquals("Keyboard", usbManager.getDeviceList().values().iterator().next().getProductName());
        // Traced: the Dac's ids 0x1234 and 0x5678 are reported as the decimal strings "4660" and
        // "22136". The report carries the Dac's fields, whose product name matches the output
        // name, not those of the first-listed keyboard.
        switchTo(output(AudioDeviceInfo.TYPE_USB_HEADSET, "Dac", ""), "USB", 1000);
        assertEquals("4660", report(2).get("usbVendorId"));
        assertEquals("22136", report(2).get("usbProductId"));
        assertEquals("Maker", report(2).get("usbManufacturerName"));
        assertEquals("Dac", report(2).get("usbProductName"));

        // speaker for half a second, then back to USB: the speaker is not reported
        switchTo(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "", ""), "Speakerphone", 500);
        switchTo(output(AudioDeviceInfo.TYPE_USB_HEADSET, "Dac", ""), "USB", 1000);
        for (int i = 3; i < reports(); i++) {
            assertEquals("USB", report(i).get("audioOutputDeviceType"));
        }
    }

    @Test
    public void unknownBluetoothTypeAndMissingUsbFieldsAreReportedPlainly() {
        // without the permission the Bluetooth type cannot be read
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        switchTo(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds", BUDS), "Bluetooth", 1000);
        assertEquals("Unknown", report(0).get("bluetoothDeviceType"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:66")).setBluetoothClass(ReflectionHelpers.callConstructor(
                BluetoothClass.class, ClassParameter.from(int.class, 7)));
        switchTo(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Other", "00:11:22:33:44:66"), "Bluetooth", 1000);
        assertEquals("Unknown (4)", report(1).get("bluetoothDeviceType"));

        // A USB output with no matching USB device reports empty strings for the USB fields.
        switchTo(output(AudioDeviceInfo.TYPE_USB_DEVICE, "", ""), "USB", 1000);
        assertEquals("", report(2).get("usbVendorId"));
        assertEquals("", report(2).get("usbManufacturerName"));
    }

    @Test
    public void stopDropsThePendingReportAndStartReportsAgain() {
        // Stopping 500 ms into the hold drops the pending check: even after another full second
        // passes, nothing is reported.
        switchTo(output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "", ""), "WiredHeadphones", 500);
        observer.stopAudioDeviceObserver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, reports());

        observer.startAudioDeviceObserver();
        // After a restart the observer reports again; only the latest report is checked, as
        // earlier ones may exist.
        switchTo(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "", ""), "Speakerphone", 1000);
        assertEquals("Speakerphone", report(reports() - 1).get("audioOutputDeviceType"));
    }

    @Test
    public void castingWithAddressZeroIsNotCasting() {
        // A remote submix with address "0" is reported with an empty type, while address "cast" is
        // reported as Casting.
        switchTo(output(AudioDeviceInfo.TYPE_REMOTE_SUBMIX, "", "0"), "", 1000);
        assertEquals("", report(0).get("audioOutputDeviceType"));
        switchTo(output(AudioDeviceInfo.TYPE_REMOTE_SUBMIX, "", "cast"), "Casting", 1000);
        assertEquals("Casting", report(1).get("audioOutputDeviceType"));
    }
}
