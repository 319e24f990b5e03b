/*
 * Unit tests for SoundIdGaiaManager and SoundIdGaiaPacket with no real link. The Listener records
 * every packet the manager sends and counts the states it reports, and replies are fed back
 * through onReceiveGAIAPacket as BR/EDR GAIA packets. The tests cover the request and reply byte
 * layouts, rejected replies, NACKs, send failures, reset, the acknowledgement time-out and
 * sequence-number wrapping.
 */
package com.zalnoria.sdk.gaia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.TestObserver;

/** The SoundID packet and GAIA request rules. */
@RunWith(RobolectricTestRunner.class)
public class SoundIdGaiaManagerTest {

    /** Keeps what the manager sends and what it reports. */
    static class Listener implements SoundIdGaiaManager.SoundIdGaiaManagerListener {
        /**
         * Decoded packets in send order; in these tests payload byte 3 is the request's sequence
         * number.
         */
        final List<GaiaPacketBREDR> sent = new ArrayList<>();
        int incorrectState;
        int notSupported;
        /**
         * When true, sendGAIAPacket reports the send as failed.
         */
        boolean refuse;

        @Override public void onGaiaSoundIdConnected() { }
        @Override public void onGaiaSoundIdDisconnected() { }
        @Override public void onControlNotSupported() { notSupported++; }
        @Override public void onIncorrectState() { incorrectState++; }
        @Override public void onGaiaSoundIdNotification(SoundIdGaiaPacket notification) { }

        @Override
        public boolean sendGAIAPacket(byte[] data) {
            sent.add(GaiaPacketBREDR.fromBytes(data));
            return !refuse;
        }
    }

    private final Listener listener = new Listener();
    private final SoundIdGaiaManager manager = new SoundIdGaiaManager(listener, 1);

    /**
     * Each int is cast to a byte, so values such as 0xAA fit even though Java bytes are signed.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void requestsAreBuiltAndRepliesParsed() {
        // Traced: a write is opcode 1, the characteristic id as two bytes (0, 6), sequence 9, then
        // the value. A read is opcode 2, id (0, 9) and sequence 4, with no value.
        assertArrayEquals(bytes(1, 0, 6, 9, 0xAA, 0xBB), SoundIdGaiaPacket.createWriteRequest(
                SoundIdGaiaManager.SoundIdCharId.SOUND_ID_PROFILE_DATA_CHAR_ID, 9, bytes(0xAA, 0xBB)).getBuffer());
        assertArrayEquals(bytes(2, 0, 9, 4), SoundIdGaiaPacket.createReadRequest(
                SoundIdGaiaManager.SoundIdCharId.SOUND_ID_FW_VERSION_CHAR_ID, 4).getBuffer());

        // the GAIA status byte, then opcode with the response flag, char id, sequence, result, value
        SoundIdGaiaPacket read = SoundIdGaiaPacket.fromPacket(bytes(0, 0x82, 0, 9, 4, 0, 0, '1', '2'));
        assertEquals(4, read.getSeq());
        assertTrue(read.didSucceed());
        assertArrayEquals(bytes('1', '2'), read.getPayload());
        SoundIdGaiaPacket failedWrite = SoundIdGaiaPacket.fromPacket(bytes(0, 0x81, 0, 10, 5, 0, 3));
        assertEquals(3, failedWrite.getGattResult());

        // A notification has opcode 3 and id (0, 8), then a sequence byte of 0 and the payload 2;
        // it maps to event key 8118.
        SoundIdGaiaPacket notification = SoundIdGaiaPacket.fromPacket(bytes(0, 3, 0, 8, 0, 2));
        assertEquals(SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_NOTIFY_OPCODE, notification.getOpcode());
        assertEquals(8118, notification.getNotificationEventBusKeyFromCharId());
        assertArrayEquals(bytes(2), notification.getPayload());
    }

    @Test
    public void malformedRepliesAreRejected() {
        // Replies cut short, with opcode 0x84, or with characteristic id 11 are all rejected as
        // null.
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 0x82, 0)));
        // the event byte and three header bytes: no sequence
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 3, 0, 8)));
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 0x84, 0, 9, 4, 0, 0)));
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 0x82, 0, 11, 4, 0, 0)));
        // a request, not a response
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 2, 0, 9, 4, 0, 0)));
        // a write response carries no value
        assertNull(SoundIdGaiaPacket.fromPacket(bytes(0, 0x81, 0, 9, 4, 0, 0, 1)));
    }

    @Test
    public void nackFailsItsOperation() {
        TestObserver<byte[]> read = manager.readFwVersion().test();
        // The sequence number the read was sent with, so the NACK below can name it.
        int seq = listener.sent.get(0).getPayload()[3];
        // the probe's NACK carries no SoundID packet and fails no request
        manager.getSupportedFeatures();
        manager.onReceiveGAIAPacket(new GaiaPacketBREDR(0xB0, 0x8000, bytes(1), false).getBytes());
        assertEquals(1, listener.notSupported);
        read.assertNotComplete();

        // Status 6 on a packet that names the read's sequence fails that read with a
        // RuntimeException and is counted once as an incorrect state.
        manager.onReceiveGAIAPacket(new GaiaPacketBREDR(0xB0, 0x8000, bytes(6, 0x82, 0, 9, seq, 0, 0), false).getBytes());

        read.assertError(RuntimeException.class);
        assertEquals(1, listener.incorrectState);
    }

    @Test
    public void failedAndResetRequestsLeaveNoEntryBehind() {
        listener.refuse = true;
        // The failed send errors at once; the later wrap checks that it left no pending entry to
        // catch a reply.
        manager.readFwVersion().test().assertErrorMessage("Failed to send!");
        listener.refuse = false;
        TestObserver<byte[]> read = null;
        for (int i = 0; i < 256; i++) {
            read = manager.readFwVersion().test();
        }
        // the sequence number has wrapped to the failed request's
        int seq = listener.sent.get(256).getPayload()[3];
        assertEquals(listener.sent.get(0).getPayload()[3], seq);
        manager.onReceiveGAIAPacket(new GaiaPacketBREDR(0xB0, 0x8000, bytes(0, 0x82, 0, 9, seq, 0, 0, '1'), false).getBytes());
        read.assertValueCount(1);

        TestObserver<byte[]> pending = manager.readFwVersion().test();
        // Reset fails every pending request with "Connection reset!".
        manager.reset();
        pending.assertErrorMessage("Connection reset!");
    }

    @Test
    public void profileQueryWritesTheRequiredProfileFirst() {
        manager.querySoundIdProfile(bytes(5)).test();
        // Querying a profile first sends a write of the required profile: opcode 1, id (0, 7),
        // sequence 0, value 5.
        assertArrayEquals(bytes(1, 0, 7, 0, 5), listener.sent.get(0).getPayload());
    }

    @Test
    public void missingAcknowledgementTimesOut() {
        TestObserver<byte[]> read = manager.readFwVersion().test();
        // Traced: no error at 1900 ms, but one by 2100 ms, so the time-out falls between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        read.assertNotComplete();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        read.assertErrorMessage("Packet timed out!");
    }

    @Test
    public void sequenceNumbersWrapAt255() {
        for (int i = 0; i < 257; i++) {
            manager.readFwVersion().test();
        }
        // Traced: packet 255 carries 255, read back with & 0xFF because the byte is signed, and
        // packet 256 wraps to 0.
        assertEquals(255, listener.sent.get(255).getPayload()[3] & 0xFF);
        assertEquals(0, listener.sent.get(256).getPayload()[3]);
    }
}
