package com.zalnoria.sdk.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager;

import java.io.File;
import java.util.Arrays;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What both GAIA services share: the device to connect to, taken from the bind intent, the
 * connection state, the handlers that hear of events, and the firmware upgrade, run over GAIA.
 */
abstract class GAIAService extends Service implements BluetoothService {

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private String macAddressToConnect;
    protected BluetoothDevice device;
    private volatile int connectionState = STATE_DISCONNECTED;

    /** Called by onBind: remembers the device named in the intent. */
    protected void readAddress(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            macAddressToConnect = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }
    }

    /** The remote device of that address, or null when there is no adapter or it is invalid. */
    protected BluetoothDevice remoteDevice(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        macAddressToConnect = address;
        return adapter.getRemoteDevice(address);
    }

    protected void setConnectionState(int state) {
        if (connectionState != state) {
            connectionState = state;
            sendMessage(MESSAGE_CONNECTION_STATE, state);
        }
    }

    protected void sendMessage(int what, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    protected void sendMessage(int what, int arg1, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    @Override
    public String getMacAddressToConnect() {
        return macAddressToConnect;
    }

    @Override
    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    @Override
    public boolean removeHandler(Handler handler) {
        return handlers.remove(handler);
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    // The upgrade: its messages travel in GAIA upgrade commands and event notifications.
    private static final int COMMAND_VM_UPGRADE_CONNECT = 0x0640;
    private static final int COMMAND_VM_UPGRADE_DISCONNECT = 0x0641;
    private static final int COMMAND_VM_UPGRADE_CONTROL = 0x0642;
    private static final int EVENT_VMU_PACKET = 0x12;
    private static final int UPGRADE_FINISHED = 0, UPGRADE_CONFIRMATION = 1, UPGRADE_STEP = 2, UPGRADE_ERROR = 3,
            UPGRADE_PROGRESS = 4;

    private final UpgradeManager upgradeManager = new UpgradeManager(new UpgradeManager.UpgradeListener() {
        @Override
        public void sendUpgradePacket(byte[] packet) {
            upgradeGaia.createRequest(upgradePacket(COMMAND_VM_UPGRADE_CONTROL, packet));
        }

        @Override
        public void onStepChanged(int step) {
            sendMessage(MESSAGE_UPGRADE, UPGRADE_STEP, step);
        }

        @Override
        public void onProgress(double percentage) {
            sendMessage(MESSAGE_UPGRADE, UPGRADE_PROGRESS, percentage);
        }

        @Override
        public void askConfirmation(int type) {
            sendMessage(MESSAGE_UPGRADE, UPGRADE_CONFIRMATION, type);
        }

        @Override
        public void onError(UpgradeError error) {
            sendMessage(MESSAGE_UPGRADE, UPGRADE_ERROR, error);
        }

        @Override
        public void onUpgradeFinished(boolean silentCommit) {
            upgradeGaia.createRequest(upgradePacket(COMMAND_VM_UPGRADE_DISCONNECT, null));
            sendMessage(MESSAGE_UPGRADE, UPGRADE_FINISHED, null);
        }

        @Override
        public void onUpgradeAborted() {
            upgradeGaia.createRequest(upgradePacket(COMMAND_VM_UPGRADE_DISCONNECT, null));
        }
    });

    private final GaiaManager upgradeGaia = new GaiaManager(getTransport()) {
        @Override
        protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
            if (packet.getCommand() == COMMAND_VM_UPGRADE_CONNECT) {
                createRequest(upgradePacket(GAIA.COMMAND_REGISTER_NOTIFICATION, new byte[]{EVENT_VMU_PACKET}));
            } else if (packet.getCommand() == GAIA.COMMAND_REGISTER_NOTIFICATION) {
                upgradeManager.startUpgrade();
            }
        }

        @Override
        protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
            upgradeError(UpgradeError.NOT_READY);
        }

        @Override
        protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
            upgradeError(UpgradeError.PROTOCOL_EXCEPTION);
        }

        @Override
        protected void onSendingFailed(GaiaPacket packet) {
            upgradeError(UpgradeError.EXCEPTION);
        }

        @Override
        protected boolean manageReceivedPacket(GaiaPacket packet) {
            if (packet.getEvent() != EVENT_VMU_PACKET) {
                return false;
            }
            createAcknowledgmentRequest(packet, GAIA.SUCCESS, null);
            byte[] payload = packet.getPayload();
            upgradeManager.receiveUpgradeMessage(Arrays.copyOfRange(payload, 1, payload.length));
            return true;
        }

        @Override
        protected boolean sendGAIAPacket(byte[] packet) {
            return GAIAService.this.sendGAIAPacket(packet);
        }
    };
    private boolean upgradeEnabled;

    private GaiaPacket upgradePacket(int command, byte[] payload) {
        return getTransport() == GAIA.TRANSPORT_BLE ? new GaiaPacketBLE(GAIA.VENDOR_QUALCOMM, command, payload)
                : new GaiaPacketBREDR(GAIA.VENDOR_QUALCOMM, command, payload, false);
    }

    private void upgradeError(int error) {
        sendMessage(MESSAGE_UPGRADE, UPGRADE_ERROR, new UpgradeError(error));
    }

    /** Hands received GAIA bytes on: to the handlers, and to the upgrade while it is enabled. */
    protected void receiveGaiaBytes(byte[] bytes) {
        sendMessage(MESSAGE_GAIA_PACKET, bytes);
        if (upgradeEnabled) {
            upgradeGaia.onReceiveGAIAPacket(bytes);
        }
    }

    /** The largest number of file bytes one upgrade data message may carry. */
    protected void setUpgradeDataLength(int length) {
        upgradeManager.setMaxDataLength(length);
    }

    @Override
    public void enableUpgrade(boolean enable) {
        upgradeEnabled = enable;
        if (!enable) {
            upgradeGaia.reset();
        }
    }

    @Override
    public void enableDebugLogs(boolean enable) {
        upgradeGaia.showDebugLogs(enable);
    }

    @Override
    public void setFile(File file) {
        upgradeManager.setFile(file);
    }

    @Override
    public void startUpgrade(Context context) {
        if (!upgradeEnabled || !isGaiaReady()) {
            upgradeError(UpgradeError.NOT_READY);
            return;
        }
        if (upgradeManager.isUpgrading()) {
            upgradeError(UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING);
            return;
        }
        upgradeGaia.createRequest(upgradePacket(COMMAND_VM_UPGRADE_CONNECT, null));
    }

    @Override
    public void abortUpgrade() {
        upgradeManager.abortUpgrade();
    }

    @Override
    public void sendConfirmation(int type, boolean confirm) {
        upgradeManager.sendConfirmation(type, confirm);
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        super.onDestroy();
    }
}
