/*
 * Base of the two GAIA transports. Subclasses call readAddress from onBind, startConnecting before
 * opening a link, setConnectionState as the link changes, and receiveGaiaBytes for each inbound
 * chunk. Every event reaches the registered handlers through sendMessage. The upgrade manager is
 * built with the subclass's transport and sends through its sendGAIAPacket, and its callbacks
 * become MESSAGE_UPGRADE messages. Destroying the service disconnects the device.
 */
package com.zalnoria.sdk.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeGaiaManager;

import java.io.File;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What both GAIA services share: the device to connect to, taken from the bind intent, the
 * connection state, the handlers that hear of events, and the firmware upgrade, run over GAIA.
 */
abstract class GAIAService extends Service implements BluetoothService {

    /**
     * A copy-on-write list lets transport threads iterate in sendMessage while handlers are added
     * or removed on other threads.
     */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private String macAddressToConnect;
    protected BluetoothDevice device;
    /**
     * volatile because transport threads write it and callers read it on their own threads.
     */
    private volatile int connectionState = STATE_DISCONNECTED;

    /** Called by onBind: remembers the device named in the intent. */
    protected void readAddress(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            // An intent without the extra keeps any earlier address.
            macAddressToConnect = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }
    }

    /**
     * Takes the device of that address as the one to connect to and reports connecting; false when
     * a link already exists, there is no adapter or the address is invalid.
     */
    protected boolean startConnecting(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Only a disconnected service may start, so a second connect while connecting or connected
        // fails. checkBluetoothAddress accepts only the upper-case colon form, so a lower-case
        // address such as aa:bb:cc:dd:ee:ff is rejected.
        if (getConnectionState() != STATE_DISCONNECTED || adapter == null || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        macAddressToConnect = address;
        device = adapter.getRemoteDevice(address);
        setConnectionState(STATE_CONNECTING);
        return true;
    }

    protected void setConnectionState(int state) {
        // Repeated states are dropped, so handlers hear each change once.
        if (connectionState != state) {
            connectionState = state;
            sendMessage(MESSAGE_CONNECTION_STATE, state);
        }
    }

    protected void sendMessage(int what, Object obj) {
        for (Handler handler : handlers) {
            // Each handler gets its own Message and handles it on its own thread, not the
            // caller's.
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
        // A handler added twice stays in the list once, so it is not told of each event twice.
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

    // The upgrade, run over GAIA.
    private static final int UPGRADE_FINISHED = 0, UPGRADE_CONFIRMATION = 1, UPGRADE_STEP = 2, UPGRADE_ERROR = 3,
            UPGRADE_PROGRESS = 4;

    /**
     * This initializer runs while GAIAService is being built, before subclass fields are set.
     * Calling getTransport works here because both subclasses return a constant.
     */
    private final UpgradeGaiaManager upgradeGaia = new UpgradeGaiaManager(getTransport(), new UpgradeGaiaManager.Listener() {
        @Override
        public boolean sendGAIAPacket(byte[] packet) {
            return GAIAService.this.sendGAIAPacket(packet);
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
        public void onGaiaNack(int status) {
            // Any negative acknowledgement becomes a NOT_READY error, whatever its status.
            upgradeError(UpgradeError.NOT_READY);
        }

        @Override
        public void onUpgradeFinished(boolean silentCommit) {
            sendMessage(MESSAGE_UPGRADE, UPGRADE_FINISHED, null);
        }

        @Override
        public void onUpgradeAborted() {
        }
    });
    private boolean upgradeEnabled;

    private void upgradeError(int error) {
        sendMessage(MESSAGE_UPGRADE, UPGRADE_ERROR, new UpgradeError(error));
    }

    /** Hands received GAIA bytes on: to the handlers, and to the upgrade while it is enabled. */
    protected void receiveGaiaBytes(byte[] bytes) {
        // Handlers see every packet, upgrade traffic included.
        sendMessage(MESSAGE_GAIA_PACKET, bytes);
        if (upgradeEnabled) {
            upgradeGaia.onReceiveGAIAPacket(bytes);
        }
    }

    /** The largest number of file bytes one upgrade data message may carry. */
    protected void setUpgradeDataLength(int length) {
        upgradeGaia.setMaxDataLength(length);
    }

    @Override
    public void enableUpgrade(boolean enable) {
        upgradeEnabled = enable;
        if (!enable) {
            // Disabling resets the upgrade manager as well as stopping packet forwarding to it.
            upgradeGaia.reset();
        }
    }

    @Override
    public void enableDebugLogs(boolean enable) {
        upgradeGaia.showDebugLogs(enable);
    }

    @Override
    public void setFile(File file) {
        upgradeGaia.setFile(file);
    }

    @Override
    public void startUpgrade(Context context) {
        // A disabled upgrade or an unready link reports NOT_READY before the check for a running
        // upgrade.
        if (!upgradeEnabled || !isGaiaReady()) {
            upgradeError(UpgradeError.NOT_READY);
            return;
        }
        if (upgradeGaia.isUpgrading()) {
            upgradeError(UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING);
            return;
        }
        upgradeGaia.startUpgrade();
    }

    @Override
    public void abortUpgrade() {
        upgradeGaia.abortUpgrade();
    }

    @Override
    public void sendConfirmation(int type, boolean confirm) {
        upgradeGaia.sendConfirmation(type, confirm);
    }

    @Override
    public void onDestroy() {
        // Closes any open link as the service ends. Each transport's disconnectDevice returns
        // false and does nothing when no link exists.
        disconnectDevice();
        super.onDestroy();
    }
}
