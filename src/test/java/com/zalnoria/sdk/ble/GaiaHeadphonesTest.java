/*
 * Runs SoundIDManager operations over the GAIA transport, with GAIABREDRService bound to the
 * simulated headphones' address. The first test connects, waits for events 8007 and 8009, and
 * checks that the firmware read, profile selection and a 120-byte profile write land on the
 * headphones. It then disconnects and waits for 8016. The second test shows that with no GAIA link
 * the operation falls back to BLE and is refused.
 */
package com.zalnoria.sdk.ble;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalnoria.sdk.eventbus.SoundIdEvent;
import com.zalnoria.sdk.services.BluetoothService;
import com.zalnoria.sdk.services.GAIABREDRService;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import headphones.Headphones;

/** SoundID operations as GAIA packets over RFCOMM. */
@RunWith(RobolectricTestRunner.class)
public class GaiaHeadphonesTest {

    private Headphones headphones;
    private Events events;
    private final SoundIDManager manager = SoundIDManager.getInstance();

    @Before
    public void setUp() {
        headphones = Headphones.reset();
        events = new Events();
        // The service is made bindable with the headphones' address before init, so the manager's
        // GAIA connect reaches them.
        AndroidHost.bindable(GAIABREDRService.class, new Intent(app(), GAIABREDRService.class)
                .putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, Headphones.ADDRESS));
        manager.init(app());
    }

    @After
    public void tearDown() {
        events.unregister();
    }

    private static byte[] result(SoundIdEvent<?> event) {
        return event.getBundle().getByteArray("SOUNDID_RESULT");
    }

    @Test
    public void operationsRunAsGaiaPackets() {
        manager.selectPreferredTransport(SoundIDManager.TransportLayer.TRANSPORT_GAIA);
        assertTrue(manager.connect(Headphones.ADDRESS, 0, false));
        events.await(8007);
        events.await(8009);
        assertTrue(manager.isSoundIdGaiaReady());

        manager.readFwVersion(1);
        assertEquals("1.4.2", new String(result(events.await(8115)), StandardCharsets.US_ASCII));

        // Profile index 3 with termination key 2; the headphones record 3 as the selected profile.
        manager.setSelectedProfileIndex(3, 2);
        events.await(8108);
        assertEquals(3, headphones.selectedProfile);

        byte[] profile = new byte[120];
        Arrays.fill(profile, (byte) 7);
        // A 120-byte profile into slot 1; the write is only checked once the headphones' 8118
        // notification arrives.
        manager.writeProfileToSlot(profile, 1, 3);
        // the end of the profile is notified by the headphones
        SoundIdEvent<?> notification = events.await(8118);
        assertArrayEquals(new byte[]{Headphones.WRITE_STATUS_COMPLETE}, result(notification));
        assertArrayEquals(profile, headphones.profiles.get(1));

        // Waits for event 8016 before checking the manager has dropped the headphone.
        assertTrue(manager.disconnect());
        events.await(8016);
        assertFalse(manager.isHeadphoneConnected());
        assertNull(manager.getConnectedHeadphone());
    }

    @Test
    public void operationsGoOverBleWhileGaiaIsNotReady() {
        manager.selectPreferredTransport(SoundIDManager.TransportLayer.TRANSPORT_GAIA);
        // no GAIA link: the BLE path refuses, as BLE is not connected either
        assertFalse(manager.readFwVersion(1));
        // A refused operation publishes no event at all.
        assertTrue(events.received.isEmpty());
    }
}
