/*
 * Runs a sequence-numbered request and reply protocol for SoundID over GAIA command 0, exposing
 * each read or write as a lazy RxJava Single or Completable. Subscribing builds a request with the
 * next 8-bit sequence number, parks its emitter in a pending queue and hands the GAIA packet to
 * the base class; outgoing bytes reach the listener through sendGAIAPacket. The acknowledgement,
 * NACK, timeout and send-failure callbacks find the pending operation by sequence number and
 * complete or fail it, and reset fails all of them. Notifications on command 0x4003 are forwarded
 * to the listener, and the first acknowledgement of command 0 marks SoundID as supported.
 */
package com.zalnoria.sdk.gaia;

import android.util.Log;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SoundIdGaiaManager extends AGaiaManager {
    /**
     * GAIA command that carries every SoundID request, and the command probed by
     * getSupportedFeatures.
     */
    private static final int COMMAND_SOUND_ID_SERIAL_V1 = 0;
    private static final int GAIA_VENDOR_ID_SOUNDID = 0xB0;
    private static final boolean DEBUG = false;
    private final String TAG = "SoundIdGaiaManager";
    private final SoundIdGaiaManagerListener mListener;
    /**
     * Set by the first acknowledgement of the serial command and cleared only by reset, so
     * onGaiaSoundIdConnected fires once per connection.
     */
    private boolean mSoundIdGaiaSupported = false;
    /**
     * Pending requests awaiting a reply, each keyed by its sequence number; the concurrent queue
     * lets callbacks iterate and remove entries while subscriptions add them.
     */
    private Queue<SoundIdOperation> queue = new ConcurrentLinkedQueue<>();
    /**
     * Next sequence number, always within 0..255 and advanced only through getNextSeqNumber.
     */
    private int mNextSeqn;

    /**
     * Largest profile chunk sent in one write; see writeProfileDataToSlotOperations.
     */
    private static final int SOUNDID_PACKET_MAX_VALUE_LENGTH = 50;

    public SoundIdGaiaManager(final SoundIdGaiaManagerListener listener, final int transport) {
        super(GAIA_VENDOR_ID_SOUNDID, transport);
        mListener = listener;
    }


    /**
     * Like every read and write here, nothing is sent until the Single is subscribed, and each
     * subscription sends a fresh request with a new sequence number.
     */
    public Single<byte[]> readCapabilities() {
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_CAPABILITIES_CHAR_ID).map(SoundIdGaiaPacket::getPayload);
    }

    public Single<byte[]> readFwVersion() {
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_FW_VERSION_CHAR_ID).map(SoundIdGaiaPacket::getPayload);
    }

    public Single<byte[]> readDeviceName() {
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_DEVICE_NAME_CHAR_ID).map(SoundIdGaiaPacket::getPayload);
    }

    public Completable setDeviceName(String name) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return sendSerialV1Write(SoundIdCharId.SOUND_ID_DEVICE_NAME_CHAR_ID, name.getBytes()).ignoreElement();
    }

    public Single<byte[]> readProductId() {
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_PRODUCT_UID_CHAR_ID).map(SoundIdGaiaPacket::getPayload);
    }

    public Single<Boolean> isSoundIdEnabled() {
        // Only a first byte of exactly 1 means enabled. An empty payload makes payload[0] throw,
        // and map delivers that as an error.
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_ENABLE_CHAR_ID).map(SoundIdGaiaPacket::getPayload).map(payload -> payload[0] == 0x01);
    }

    public Completable enableSoundId(boolean enable) {
        byte[] value = new byte[]{enable ? (byte) 1 : (byte) 0};
        return sendSerialV1Write(SoundIdCharId.SOUND_ID_ENABLE_CHAR_ID, value).ignoreElement();
    }

    public Single<Integer> getSoundIDProfileIndex() {
        // The byte is sign-extended, so a reply of 0xFF reads back as -1.
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_SELECTED_PROFILE_CHAR_ID).map(SoundIdGaiaPacket::getPayload).map(payload -> (int) payload[0]);
    }

    public Completable setSoundIDProfileIndex(int index) {
        // The cast keeps only the low 8 bits, so an index of 256 is sent as 0.
        byte[] value = new byte[]{(byte) index};
        return sendSerialV1Write(SoundIdCharId.SOUND_ID_SELECTED_PROFILE_CHAR_ID, value).ignoreElement();
    }

    public Completable setCurrentProfileSlot(int index) {
        byte[] value = new byte[]{(byte) index};
        return sendSerialV1Write(SoundIdCharId.SOUND_ID_SLOT_WRITE_PROFILE_SLOT_CHAR_ID, value).ignoreElement();
    }

    public Completable writeProfileToSlot(byte[] profile) {
        // flatMapCompletable subscribes each write as it is emitted without waiting for the
        // previous reply, so the requests go out back to back in list order. The result completes
        // when all of them succeed and fails on the first error.
        return Flowable
                .fromIterable(new LinkedList<>(writeProfileDataToSlotOperations(profile)))
                .flatMapCompletable(Single::ignoreElement);
    }

    public Completable writeProfileToSlot(byte[] profile, int slotIndex) {
        LinkedList<Single<SoundIdGaiaPacket>> operations = new LinkedList<>();
        // The slot selection comes first in the list, so it is subscribed and gets its sequence
        // number before any data chunk.
        operations.add(sendSerialV1Write(SoundIdCharId.SOUND_ID_SLOT_WRITE_PROFILE_SLOT_CHAR_ID, new byte[]{(byte) slotIndex}));
        operations.addAll(writeProfileDataToSlotOperations(profile));
        return Flowable.fromIterable(operations).flatMapCompletable(Single::ignoreElement);
    }

    private LinkedList<Single<SoundIdGaiaPacket>> writeProfileDataToSlotOperations(byte[] profile) {
        // One packet per 50-byte chunk plus an empty terminator. A 120-byte profile gives
        // ceil(2.4) = 3 chunks, so numOfPackets is 4.
        int numOfPackets = (int) Math.ceil((profile.length * 1.0 / SOUNDID_PACKET_MAX_VALUE_LENGTH * 1.0));
        numOfPackets += 1; //Packet indicating end of stream

        LinkedList<Single<SoundIdGaiaPacket>> operations = new LinkedList<>();
        for (int i = 0; i < numOfPackets - 1; i++) {
            byte[] data;
            // For 120 bytes, i = 0 and 1 copy the full chunks [0,50) and [50,100), and i = 2 takes
            // the tail [100,120). An exact multiple such as 100 bytes ends with the full chunk
            // [50,100).
            if (i < numOfPackets - 2) {
                data = Arrays.copyOfRange(profile, i * SOUNDID_PACKET_MAX_VALUE_LENGTH, i * SOUNDID_PACKET_MAX_VALUE_LENGTH + SOUNDID_PACKET_MAX_VALUE_LENGTH);
            } else {
                data = Arrays.copyOfRange(profile, (numOfPackets - 2) * SOUNDID_PACKET_MAX_VALUE_LENGTH, profile.length);
            }
            operations.add(sendSerialV1Write(SoundIdCharId.SOUND_ID_PROFILE_DATA_CHAR_ID, data));
        }
        // The empty write marks the end of the stream; an empty profile yields only this packet.
        operations.add(sendSerialV1Write(SoundIdCharId.SOUND_ID_PROFILE_DATA_CHAR_ID, new byte[0]));
        return operations;
    }

    /**
     * The read is subscribed only after the write succeeds, so a failed write skips it. The result
     * is the first reply byte, sign-extended.
     */
    public Single<Integer> querySoundIdProfile(byte[] required) {
        // The required profile bytes are written first; the read then answers for them.
        return sendSerialV1Write(SoundIdCharId.SOUND_ID_PROFILE_QUERY_DATA_CHAR_ID, required)
                .flatMap(written -> sendSerialV1Read(SoundIdCharId.SOUND_ID_PROFILE_QUERY_DATA_CHAR_ID)).map(SoundIdGaiaPacket::getPayload).map(payload -> (int) payload[0]);
    }

    public Single<byte[]> queryProfileWriteStatus() {
        return sendSerialV1Read(SoundIdCharId.SOUND_ID_PROFILE_WRITE_STATUS_CHAR_ID).map(SoundIdGaiaPacket::getPayload);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        // Support is recorded before parsing, so even an acknowledgement without a SoundID packet,
        // such as the one answering getSupportedFeatures, marks SoundID as supported.
        onFeatureSupported(packet.getCommand());

        if (packet.getCommand() != COMMAND_SOUND_ID_SERIAL_V1) {
            return;
        }

        SoundIdGaiaPacket sipPacket = SoundIdGaiaPacket.fromPacket(packet.getPayload());
        if (sipPacket == null) {
            Log.w(TAG, "Failed to parse packet");
            return; // Malformed packet, discard
        }
        // Only the first pending operation with the reply's sequence number is completed and
        // removed; a reply that matches none is ignored.
        for (final Iterator<SoundIdOperation> iter = queue.iterator(); iter.hasNext(); ) {
            final SoundIdOperation operation = iter.next();
            if (operation.mSeqn != sipPacket.getSeq())
                continue;

            if (sipPacket.didSucceed()) {
                operation.mEmitter.onSuccess(sipPacket);
            } else {
                // A reply that parses but reports failure passes its GATT result on through
                // SoundIdApiError.
                operation.mEmitter.onError(new SoundIdApiError(sipPacket.getGattResult()));
            }
            iter.remove();
            return;
        }
    }

    private void onFeatureSupported(int command) {
        if (command == COMMAND_SOUND_ID_SERIAL_V1 && !mSoundIdGaiaSupported) {
            mSoundIdGaiaSupported = true;
            mListener.onGaiaSoundIdConnected();
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket gaiaPacket) {
        if (gaiaPacket.getCommand() == COMMAND_SOUND_ID_SERIAL_V1) {
            SoundIdGaiaPacket sipPacket = SoundIdGaiaPacket.fromPacket(gaiaPacket.getPayload());
            // A NACK without a SoundID packet, such as the reply to the feature probe, fails nothing.
            for (final Iterator<SoundIdOperation> iter = queue.iterator(); sipPacket != null && iter.hasNext(); ) {
                final SoundIdOperation operation = iter.next();
                // Unlike the success path, every pending operation with this sequence number
                // fails.
                if (operation.mSeqn == sipPacket.getSeq()) {
                    operation.mEmitter.onError(new RuntimeException("Packet was NACKed!"));
                    iter.remove();
                }
            }
        }

        // The listener hears of every NACK, whatever its command: INCORRECT_STATE maps to
        // onIncorrectState and any other status to onControlNotSupported.
        if (gaiaPacket.getStatus() == GAIA.INCORRECT_STATE) {
            mListener.onIncorrectState();
        } else {
            mListener.onControlNotSupported();
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket gaiaPacket) {
        if (gaiaPacket.getCommand() == COMMAND_SOUND_ID_SERIAL_V1) {
            // The packet is the request, laid out as opcode, char id (2 bytes), then sequence.
            int seq = gaiaPacket.getPayload().length > 3 ? gaiaPacket.getPayload()[3] & 0xFF : -1;
            // The mask reads the sequence byte as unsigned, so 0xC8 gives 200 rather than -56. The
            // fallback of -1 matches no sequence number and leaves the queue untouched.
            for (final Iterator<SoundIdOperation> iter = queue.iterator(); iter.hasNext(); ) {
                final SoundIdOperation operation = iter.next();
                if (operation.mSeqn == seq) {
                    operation.mEmitter.onError(new RuntimeException("Packet timed out!"));
                    iter.remove();
                }
            }
        }
    }

    @Override
    protected void onSendingFailed(GaiaPacket gaiaPacket) {
        if (gaiaPacket.getCommand() == COMMAND_SOUND_ID_SERIAL_V1) {
            // The packet is the request, laid out as opcode, char id (2 bytes), then sequence.
            int seq = gaiaPacket.getPayload().length > 3 ? gaiaPacket.getPayload()[3] & 0xFF : -1;
            // Same lookup as for a missing acknowledgement; only the error message differs.
            for (final Iterator<SoundIdOperation> iter = queue.iterator(); iter.hasNext(); ) {
                final SoundIdOperation operation = iter.next();
                if (operation.mSeqn == seq) {
                    operation.mEmitter.onError(new RuntimeException("Failed to send!"));
                    iter.remove();
                }
            }
        }
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket gaiaPacket) {
        // SoundID notifications arrive with command 0x4003
        if (gaiaPacket.getCommand() == 0x4003) {
            SoundIdGaiaPacket soundIdGaiaNotification = SoundIdGaiaPacket.fromPacket(gaiaPacket.getPayload());
            if (soundIdGaiaNotification != null) {
                // Only notify-opcode packets are consumed here; anything else returns false as not
                // handled.
                if (soundIdGaiaNotification.getOpcode() == SoundIdOpcode.SOUND_ID_NOTIFY_OPCODE) {
                    receiveSoundIdNotification(soundIdGaiaNotification);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean sendGAIAPacket(byte[] buffer) {
        // Returns whatever the listener's sendGAIAPacket returns.
        if (!mListener.sendGAIAPacket(buffer))
            return false;
        return true;
    }

    @Override
    public void reset() {
        // The listener is told before the flag is cleared and the base state is reset. Requests
        // still awaiting an acknowledgement fail.
        mListener.onGaiaSoundIdDisconnected();
        // Every pending request fails before the queue is emptied, so none is left waiting for a
        // reply it can no longer match.
        for (SoundIdOperation operation : queue) {
            operation.mEmitter.onError(new RuntimeException("Connection reset!"));
        }
        queue.clear();
        // Clearing the flag lets the next acknowledgement of the serial command report a
        // connection again.
        mSoundIdGaiaSupported = false;
        super.reset();
    }

    private Single<SoundIdGaiaPacket> sendSerialV1Write(SoundIdCharId id, byte[] data) {
        return Single.create(e -> {
            // The sequence number is taken and the operation queued before the request is created,
            // so a reply can't arrive before its emitter can be found.
            int seqn = getNextSeqNumber();
            SoundIdGaiaPacket packet = SoundIdGaiaPacket.createWriteRequest(id, seqn, data);
            queue.add(new SoundIdOperation(e, seqn));
            createRequest(createPacket(COMMAND_SOUND_ID_SERIAL_V1, packet.getBuffer()));
        });
    }

    private Single<SoundIdGaiaPacket> sendSerialV1Read(SoundIdCharId id) {
        return Single.create(emitter -> {
            int seqn = getNextSeqNumber();
            SoundIdGaiaPacket packet = SoundIdGaiaPacket.createReadRequest(id, seqn);
            queue.add(new SoundIdOperation(emitter, seqn));
            createRequest(createPacket(COMMAND_SOUND_ID_SERIAL_V1, packet.getBuffer()));
        });
    }

    private void receiveSoundIdNotification(SoundIdGaiaPacket notification) {
        mListener.onGaiaSoundIdNotification(notification);

    }

    /**
     * Checks which features are supported on GAIA device. Results will be delivered via our
     * listener.
     */
    public void getSupportedFeatures() {
        // Support is reported only when an acknowledgement arrives, through
        // onGaiaSoundIdConnected; a NACK reaches onControlNotSupported or onIncorrectState
        // instead.
        checkCommands(COMMAND_SOUND_ID_SERIAL_V1);
    }

    /**
     * Calls the given commands to check if they're supported on GAIA device.
     */
    private void checkCommands(int... commands) {
        for (int command : commands) {
            GaiaPacket packet = createPacket(command);
            createRequest(packet);
        }
    }

    public boolean isGaiaSoundIdSupported() {
        return mSoundIdGaiaSupported;
    }

    /**
     * Synchronized so that concurrent subscriptions never take the same number. The count wraps
     * from 255 to 0, so with 256 requests pending, two share a number.
     */
    private synchronized int getNextSeqNumber() {
        int seqnToUse = mNextSeqn;
        // Addition binds tighter than &, so this is (mNextSeqn + 1) & 0xFF.
        mNextSeqn = (mNextSeqn + 1 & 0xFF);
        return seqnToUse;
    }

    /**
     * GAIA manager interface for SoundID features
     */
    public interface SoundIdGaiaManagerListener {
        /**
         * GAIA SoundID is connected and ready for use
         */
        void onGaiaSoundIdConnected();

        /**
         * GAIA SoundID is disconnected
         */
        void onGaiaSoundIdDisconnected();

        /**
         * GAIA SoundID reading/writing is not supported
         */
        void onControlNotSupported();

        /**
         * GAIA SoundID is in incorrect operation state
         */
        void onIncorrectState();

        /**
         * GAIA SoundID received a notification packet
         */
        void onGaiaSoundIdNotification(SoundIdGaiaPacket notification);

        /**
         * GAIA SoundID needs to send a packet
         */
        boolean sendGAIAPacket(byte[] data);
    }

    /**
     * Kind of request or reply; only SOUND_ID_NOTIFY_OPCODE is tested here, in
     * manageReceivedPacket.
     */
    enum SoundIdOpcode {
        SOUND_ID_UNKNOWN_OPCODE(0),
        SOUND_ID_WRITE_OPCODE(1),
        SOUND_ID_READ_OPCODE(2),
        SOUND_ID_NOTIFY_OPCODE(3);

        private final int opcode;

        SoundIdOpcode(int code) {
            this.opcode = code;
        }

        public int getOpcode() {
            return opcode;
        }
    }

    /**
     * Identifies which SoundID value a request reads or writes.
     */
    enum SoundIdCharId {
        SOUND_ID_UNKNOWN_CHAR_ID(0),
        SOUND_ID_PRODUCT_UID_CHAR_ID(1),
        SOUND_ID_CAPABILITIES_CHAR_ID(2),
        SOUND_ID_ENABLE_CHAR_ID(3),
        SOUND_ID_SELECTED_PROFILE_CHAR_ID(4),
        SOUND_ID_SLOT_WRITE_PROFILE_SLOT_CHAR_ID(5),
        SOUND_ID_PROFILE_DATA_CHAR_ID(6),
        SOUND_ID_PROFILE_QUERY_DATA_CHAR_ID(7),
        SOUND_ID_PROFILE_WRITE_STATUS_CHAR_ID(8),
        SOUND_ID_FW_VERSION_CHAR_ID(9),
        SOUND_ID_DEVICE_NAME_CHAR_ID(10);

        private final int charId;

        SoundIdCharId(int id) {
            this.charId = id;
        }
    }

    /**
     * Carries the GATT result of a reply that parsed but reported failure; it has no message.
     */
    static class SoundIdApiError extends RuntimeException {
        private final int mResult;

        SoundIdApiError(int result) {
            this.mResult = result;
        }

        int getResult() {
            return mResult;
        }
    }

    /**
     * Pairs a subscriber's emitter with the sequence number its reply must carry.
     */
    static class SoundIdOperation {
        final SingleEmitter<SoundIdGaiaPacket> mEmitter;
        int mSeqn;

        SoundIdOperation(SingleEmitter<SoundIdGaiaPacket> emitter, int seqn) {
            this.mEmitter = emitter;
            mSeqn = seqn;
        }
    }
}
