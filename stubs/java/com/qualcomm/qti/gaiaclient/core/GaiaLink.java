/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core, not served): the link
 * to one device over GAIA on RFCOMM, and the upgrade run there with the VM upgrade replacement.
 */
package com.qualcomm.qti.gaiaclient.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Link;
import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeErrorStatus;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState;
import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.libraries.upgrade.data.EndType;
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeGaiaManager;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public final class GaiaLink implements UpgradeGaiaManager.Listener {
    private static final UUID GAIA_UUID = UUID.fromString("00001107-d102-11e1-9b23-00025b00a5a5");

    private final PublicationManager publications;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;
    private OutputStream output;
    private String address;
    private ConnectionState state = ConnectionState.DISCONNECTED;

    private final UpgradeGaiaManager gaia = new UpgradeGaiaManager(GAIA.TRANSPORT_BR_EDR, this);

    GaiaLink(PublicationManager publications) {
        this.publications = publications;
    }

    private void setState(ConnectionState newState) {
        state = newState;
        Link link = new Link(address);
        publications.publish(ConnectionSubscriber.class, s -> s.onConnectionStateChanged(link, newState));
    }

    /** Connects over RFCOMM on a worker thread, which then reads until the link closes. */
    public void connect(Context context, String address, RequestListener<Void, Void, BluetoothStatus> listener) {
        if (state == ConnectionState.CONNECTED && address.equals(this.address)) {
            listener.onError(BluetoothStatus.ALREADY_CONNECTED);
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            listener.onError(BluetoothStatus.IN_PROGRESS);
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            listener.onError(BluetoothStatus.DEVICE_NOT_FOUND);
            return;
        }
        this.address = address;
        setState(ConnectionState.CONNECTING);
        new Thread(() -> {
            BluetoothSocket connecting;
            InputStream input;
            try {
                connecting = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(GAIA_UUID);
                connecting.connect();
                input = connecting.getInputStream();
                synchronized (this) {
                    socket = connecting;
                    output = connecting.getOutputStream();
                }
            } catch (IOException e) {
                main.post(() -> {
                    setState(ConnectionState.DISCONNECTED);
                    Link link = new Link(address);
                    publications.publish(ConnectionSubscriber.class, s -> s.onConnectionError(link, BluetoothStatus.CONNECTION_FAILED));
                    listener.onError(BluetoothStatus.CONNECTION_FAILED);
                });
                return;
            }
            main.post(() -> {
                setState(ConnectionState.CONNECTED);
                listener.onComplete(null);
            });
            byte[] buffer = new byte[1024];
            try {
                int read;
                while (socket == connecting && (read = input.read(buffer)) >= 0) {
                    byte[] bytes = Arrays.copyOf(buffer, read);
                    main.post(() -> gaia.onReceiveGAIAPacket(bytes));
                }
            } catch (IOException e) {
                // the link closed
            }
            main.post(() -> {
                if (socket == connecting) {
                    disconnect();
                }
            });
        }, "gaia-client").start();
    }

    public void disconnect() {
        BluetoothSocket closing;
        synchronized (this) {
            closing = socket;
            socket = null;
            output = null;
        }
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                // already closed
            }
        }
        gaia.reset();
        if (state != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] bytes) {
        if (output == null) {
            return false;
        }
        try {
            output.write(bytes);
            output.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void startUpgrade(UpdateOptions options, RequestListener<Void, Void, Void> listener) {
        File file = new File(options.getFile().getPath());
        if (state != ConnectionState.CONNECTED || !file.isFile()) {
            listener.onError(null);
            return;
        }
        gaia.setFile(file);
        publishProgress(UpgradeProgress.state(UpgradeState.INITIALISATION));
        gaia.startUpgrade();
        listener.onComplete(null);
    }

    public void confirm(UpgradeConfirmation confirmation, ConfirmationOptions option, RequestListener<Void, Void, Void> listener) {
        int type = confirmation == UpgradeConfirmation.COMMIT ? UpgradeManager.CONFIRMATION_COMMIT
                : confirmation == UpgradeConfirmation.BATTERY_LOW_ON_DEVICE ? UpgradeManager.CONFIRMATION_BATTERY_LOW
                : UpgradeManager.CONFIRMATION_TRANSFER_COMPLETE;
        gaia.sendConfirmation(type, option != ConfirmationOptions.ABORT);
        listener.onComplete(null);
    }

    private void publishProgress(UpgradeProgress progress) {
        publications.publish(UpgradeSubscriber.class, s -> s.onProgress(progress));
    }

    private void fail(UpgradeFail fail) {
        publications.publish(UpgradeSubscriber.class, s -> s.onError(fail));
    }

    @Override
    public void onStepChanged(int step) {
        switch (step) {
            case UpgradeManager.STEP_DATA_TRANSFER: publishProgress(UpgradeProgress.state(UpgradeState.UPLOAD)); break;
            case UpgradeManager.STEP_VALIDATION: publishProgress(UpgradeProgress.state(UpgradeState.VALIDATION)); break;
            case UpgradeManager.STEP_IN_PROGRESS: publishProgress(UpgradeProgress.state(UpgradeState.REBOOT)); break;
            case UpgradeManager.STEP_COMMIT: publishProgress(UpgradeProgress.state(UpgradeState.COMMIT)); break;
            default: break;
        }
    }

    @Override
    public void onProgress(double percentage) {
        publishProgress(UpgradeProgress.upload(percentage));
    }

    @Override
    public void askConfirmation(int type) {
        if (type == UpgradeManager.CONFIRMATION_BATTERY_LOW) {
            publications.publish(UpgradeSubscriber.class, s -> s.onAlert(UpgradeAlert.BATTERY_LOW, true));
            publishProgress(UpgradeProgress.confirmation(UpgradeConfirmation.BATTERY_LOW_ON_DEVICE, ConfirmationOptions.ABORT));
        } else if (type == UpgradeManager.CONFIRMATION_COMMIT) {
            publishProgress(UpgradeProgress.confirmation(UpgradeConfirmation.COMMIT,
                    ConfirmationOptions.INTERACTIVE_COMMIT, ConfirmationOptions.ABORT));
        } else {
            publishProgress(UpgradeProgress.confirmation(UpgradeConfirmation.TRANSFER_COMPLETE,
                    ConfirmationOptions.CONFIRM, ConfirmationOptions.ABORT));
        }
    }

    @Override
    public void onError(UpgradeError error) {
        fail(new UpgradeFail(UpgradeErrorStatus.UPGRADE_PROCESS_ERROR, 0, error));
    }

    @Override
    public void onGaiaNack(int status) {
        fail(new UpgradeFail(UpgradeErrorStatus.GAIA_RESPONSE_ERROR, status, null));
    }

    @Override
    public void onUpgradeFinished(boolean silentCommit) {
        publishProgress(UpgradeProgress.end(silentCommit ? EndType.SILENT_COMMIT : EndType.COMPLETE));
    }

    @Override
    public void onUpgradeAborted() {
        publishProgress(UpgradeProgress.end(EndType.ABORTED));
    }
}
