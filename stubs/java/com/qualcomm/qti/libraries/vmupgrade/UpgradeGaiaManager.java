/*
 * Replacement for the VM upgrade library (com.qualcomm.qti.libraries.vmupgrade, not served): the
 * upgrade carried over GAIA. Upgrade messages go out in the upgrade control command and come back
 * in event notifications, after the upgrade connect command and the registration for them.
 */
package com.qualcomm.qti.libraries.vmupgrade;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.File;
import java.util.Arrays;

public class UpgradeGaiaManager extends GaiaManager implements UpgradeManager.UpgradeListener {
    public static final int COMMAND_VM_UPGRADE_CONNECT = 0x0640;
    public static final int COMMAND_VM_UPGRADE_DISCONNECT = 0x0641;
    public static final int COMMAND_VM_UPGRADE_CONTROL = 0x0642;
    public static final int EVENT_VMU_PACKET = 0x12;

    /** What the upgrade needs from its owner, and what it reports. */
    public interface Listener {
        boolean sendGAIAPacket(byte[] packet);

        void onStepChanged(int step);

        void onProgress(double percentage);

        void askConfirmation(int type);

        void onError(UpgradeError error);

        /** The device refused a GAIA command of the upgrade with this status. */
        void onGaiaNack(int status);

        void onUpgradeFinished(boolean silentCommit);

        void onUpgradeAborted();
    }

    private final Listener mListener;
    private final UpgradeManager mUpgrade = new UpgradeManager(this);

    public UpgradeGaiaManager(int transport, Listener listener) {
        super(transport);
        mListener = listener;
    }

    private GaiaPacket packet(int command, byte[] payload) {
        return getTransportType() == GAIA.TRANSPORT_BLE ? new GaiaPacketBLE(GAIA.VENDOR_QUALCOMM, command, payload)
                : new GaiaPacketBREDR(GAIA.VENDOR_QUALCOMM, command, payload, false);
    }

    public void setFile(File file) {
        mUpgrade.setFile(file);
    }

    public void setMaxDataLength(int length) {
        mUpgrade.setMaxDataLength(length);
    }

    public boolean isUpgrading() {
        return mUpgrade.isUpgrading();
    }

    /** Connects the device's upgrade; the upgrade itself starts once notifications are on. */
    public void startUpgrade() {
        createRequest(packet(COMMAND_VM_UPGRADE_CONNECT, null));
    }

    public void abortUpgrade() {
        mUpgrade.abortUpgrade();
    }

    public void sendConfirmation(int type, boolean confirm) {
        mUpgrade.sendConfirmation(type, confirm);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        if (packet.getCommand() == COMMAND_VM_UPGRADE_CONNECT) {
            createRequest(packet(GAIA.COMMAND_REGISTER_NOTIFICATION, new byte[]{EVENT_VMU_PACKET}));
        } else if (packet.getCommand() == GAIA.COMMAND_REGISTER_NOTIFICATION) {
            mUpgrade.startUpgrade();
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        mListener.onGaiaNack(packet.getStatus());
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        mListener.onError(new UpgradeError(UpgradeError.PROTOCOL_EXCEPTION));
    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {
        mListener.onError(new UpgradeError(UpgradeError.EXCEPTION));
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        if (packet.getEvent() != EVENT_VMU_PACKET) {
            return false;
        }
        createAcknowledgmentRequest(packet, GAIA.SUCCESS, null);
        byte[] payload = packet.getPayload();
        mUpgrade.receiveUpgradeMessage(Arrays.copyOfRange(payload, 1, payload.length));
        return true;
    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        return mListener.sendGAIAPacket(packet);
    }

    @Override
    public void sendUpgradePacket(byte[] packet) {
        createRequest(packet(COMMAND_VM_UPGRADE_CONTROL, packet));
    }

    @Override
    public void onStepChanged(int step) {
        mListener.onStepChanged(step);
    }

    @Override
    public void onProgress(double percentage) {
        mListener.onProgress(percentage);
    }

    @Override
    public void askConfirmation(int type) {
        mListener.askConfirmation(type);
    }

    @Override
    public void onError(UpgradeError error) {
        mListener.onError(error);
    }

    @Override
    public void onUpgradeFinished(boolean silentCommit) {
        createRequest(packet(COMMAND_VM_UPGRADE_DISCONNECT, null));
        mListener.onUpgradeFinished(silentCommit);
    }

    @Override
    public void onUpgradeAborted() {
        createRequest(packet(COMMAND_VM_UPGRADE_DISCONNECT, null));
        mListener.onUpgradeAborted();
    }
}
