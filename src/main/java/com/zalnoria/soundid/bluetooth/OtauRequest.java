/*
 * Bridges a native object to the GAIA client service so it can connect to one Bluetooth device and
 * run an over-the-air firmware upgrade on it. Each public step is posted to a main-looper handler,
 * which subscribes a publication listener and then executes a connection, upgrade or confirmation
 * request. Results arrive through the subscribers and request listeners and are passed to the
 * native callbacks onConnected, onUpdateProgress and onUpdateFinished. Two flags shared across
 * callbacks keep reports consistent: m_wasConnected makes each connect and disconnect report once
 * per transition, and m_isRebooting suppresses disconnection reports while the device reboots
 * mid-upgrade. Each subscriber is unsubscribed when its phase ends, and subscribed again by the
 * next connect or updateFirmware.
 */
package com.zalnoria.soundid.bluetooth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Link;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConfirmUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConnectionRequest;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.DisconnectionRequest;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.StartUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeErrorStatus;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.libraries.upgrade.data.EndType;
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert;

import timber.log.Timber;

public class OtauRequest {
    // Handle of the native object, passed in through the constructor
    private long m_nativePtr = 0;
    private Context m_appContext = null;
    /**
     * True from the first successful connection until a disconnection is reported, which stops
     * repeated reports in either direction.
     */
    private boolean m_wasConnected = false;
    private boolean m_isRebooting = false;

    /**
     * Created on the main looper, so the posted subscribe and execute steps run in order on the
     * main thread, whichever thread calls in.
     */
    private Handler m_handler = null;
    /**
     * Empty until a posted connect runs; connection events for any other address are ignored.
     */
    private String m_btAddress = "";

    private ConnectionSubscriber m_connectionSubscriber = new ConnectionSubscriber() {
        @Override
        public void onConnectionStateChanged(Link link, ConnectionState newState) {
            if (link.getBluetoothAddress().equals(m_btAddress)) {
                // States other than DISCONNECTED are only logged.
                Timber.d("OtauRequest: connection state: %s", newState);

                if (newState == ConnectionState.DISCONNECTED) {
                    onDisconnected();
                }
            }
        }

        @Override
        public void onConnectionError(Link link, BluetoothStatus error) {
            // Connection errors here are only logged; a failed connect request is handled by the
            // request listener's onError instead.
            Timber.e("OtauRequest: connection error received: %s", error);
        }
    };

    private UpgradeSubscriber m_upgradeSubscriber = new UpgradeSubscriber() {
        @Override
        public void onError(UpgradeFail error) {
            Timber.e("OtauRequest: upgrade error received: %s", error.getErrorStatus());

            // The message depends on the status: a GAIA response error carries the GAIA status, a
            // process error carries the error's text, and anything else uses the status name.
            if (error.getErrorStatus() == UpgradeErrorStatus.GAIA_RESPONSE_ERROR) {
                onUpdateFailed("Update failed: GAIA error " + error.getGaiaStatus());
            } else if (error.getErrorStatus() == UpgradeErrorStatus.UPGRADE_PROCESS_ERROR) {
                onUpdateFailed("Upgrade failed: " + error.getError().getString());
            } else {
                onUpdateFailed("Upgrade failed: " + error.getErrorStatus());
            }
        }

        @Override
        public void onProgress(UpgradeProgress progress) {
            // Upload progress events are left out of this log line.
            if (progress.getType() != UpgradeInfoType.UPLOAD_PROGRESS)
                Timber.d("OtauRequest: upgrade progress: %s", progress.getType());

            if (progress.getType() == UpgradeInfoType.END) {
                Timber.d("OtauRequest: end progress: %s", progress.getEndType());
                m_isRebooting = false;

                // Example: END with COMPLETE reports success; SILENT_COMMIT first reports state 4
                // at 1.0, then success; any other end type fails with the end type's name as
                // message.
                if (progress.getEndType() != EndType.COMPLETE &&
                        progress.getEndType() != EndType.SILENT_COMMIT) {
                    onUpdateFailed(progress.getEndType().toString());
                } else {
                    // On a silent commit, report that the user has to reboot the device.
                    if (progress.getEndType() == EndType.SILENT_COMMIT) {
                        onUpdateProgress(OtauRequest.State.UserRebootRequested.getValue(), 1.0f);
                    }
                    onUpdateSucceeded();
                }
            } else if (progress.getType() == UpgradeInfoType.UPLOAD_PROGRESS) {
                // State 1 with the library's upload progress, changed only by the cast to float.
                onUpdateProgress(OtauRequest.State.Uploading.getValue(), (float) progress.getUploadProgress());
            } else if (progress.getType() == UpgradeInfoType.CONFIRMATION) {
                // Setting this flag makes onDisconnected ignore the disconnection while the device
                // reboots. It is cleared again at END or when the update fails.
                m_isRebooting = true;
                // Posting defers the answer until this callback has returned.
                m_handler.post(()-> sendConfirmation(progress.getConfirmation(), progress.getOptions()));
            } else if (progress.getType() == UpgradeInfoType.STATE) {
                Timber.d("OtauRequest: upgrade process state: %s", progress.getState());

                // Only VALIDATION and REBOOT reach native code, as states 2 and 3 with progress
                // 1.0; other states are only logged.
                if (progress.getState() == UpgradeState.VALIDATION) {
                    onUpdateProgress(OtauRequest.State.Validating.getValue(), 1.0f);
                } else if (progress.getState() == UpgradeState.REBOOT) {
                    onUpdateProgress(OtauRequest.State.Rebooting.getValue(), 1.0f);
                }
            }
        }

        @Override
        public void onAlert(UpgradeAlert alert, boolean confirmationRequired) {
            // Alerts are only logged, and confirmationRequired is not used.
            Timber.d("OtauRequest: alert: %s", alert);
        }

        @Override
        public void onChunkSize(ChunkSizeType type, int chunkSize) {

        }
    };

    OtauRequest(long nativePtr, Context appContext) {
        m_nativePtr = nativePtr;
        m_appContext = appContext;
        // The handler is bound to the application context's main looper, so the context must be
        // non-null here.
        m_handler = new Handler(m_appContext.getMainLooper());
    }

    void connect(String btAddress) {
        m_handler.post(()-> {
            m_btAddress = btAddress;
            // Subscribing before the request is executed means a state change published right
            // after connecting still reaches the subscriber.
            GaiaClientService.getPublicationManager().subscribe(m_connectionSubscriber);

            RequestManager requestManager = GaiaClientService.getRequestManager();
            requestManager.execute(m_appContext, new ConnectionRequest(m_btAddress,
                    new RequestListener<Void, Void, BluetoothStatus>() {
                        @Override
                        public void onProgress(Void unused) {

                        }

                        @Override
                        public void onComplete(Void unused) {
                            // This reports connected only on the first success; later completions
                            // are ignored by onConnected().
                            onConnected();
                        }

                        @Override
                        public void onError(BluetoothStatus error) {
                            Timber.e("OtauRequest: bluetooth error status: %s", error);

                            // These two statuses are only logged: no report is sent and neither
                            // flag changes.
                            if ((error == BluetoothStatus.ALREADY_CONNECTED) ||
                                    (error == BluetoothStatus.IN_PROGRESS)) {
                                Timber.w("OtauRequest: unexpected connection status received: %s", error);
                            } else if (m_wasConnected) {
                                onDisconnected();
                            } else {
                                // A first connect that fails is reported, and its subscriber goes.
                                onConnected(false);
                                GaiaClientService.getPublicationManager().unsubscribe(m_connectionSubscriber);
                            }
                        }
                    }));
        });
    }

    void disconnect() {
        RequestManager requestManager = GaiaClientService.getRequestManager();
        // Unlike the other steps this executes on the calling thread; a DISCONNECTED event for the
        // tracked address then goes through onDisconnected while the connection subscriber is
        // still registered.
        requestManager.execute(m_appContext, new DisconnectionRequest());
    }

    void updateFirmware(String dfuFilePath) {
        Uri file = Uri.parse("file://" + dfuFilePath);

        m_handler.post(()-> {
            // Subscribing first makes sure progress from the start of the upgrade reaches
            // m_upgradeSubscriber.
            GaiaClientService.getPublicationManager().subscribe(m_upgradeSubscriber);

            RequestManager requestManager = GaiaClientService.getRequestManager();
            requestManager.execute(m_appContext, new StartUpgradeRequest(
                    UpdateOptions.getDefaultOptions(file, 1),
                    new RequestListener<Void, Void, Void>() {
                        @Override
                        public void onProgress(Void unused) {

                        }

                        @Override
                        public void onComplete(Void unused) {

                        }

                        @Override
                        public void onError(Void error) {
                            Timber.e("OtauRequest: upgrade request error received");
                            // Only a failed start is reported here; success is reported later
                            // through the subscriber's END progress.
                            onUpdateFailed("Upgrade request error received");
                        }
                    }));
        });
    }

    private void sendConfirmation(UpgradeConfirmation confirmation, ConfirmationOptions[] options) {
        // The one-element array gives the posted lambda an effectively final reference while the
        // loop can still change the chosen option.
        final ConfirmationOptions[] option = {ConfirmationOptions.ABORT};

        // The first listed option that is INTERACTIVE_COMMIT or CONFIRM wins, e.g. [ABORT,
        // CONFIRM, INTERACTIVE_COMMIT] gives CONFIRM; an empty list or one with neither leaves
        // ABORT.
        for (ConfirmationOptions opt : options) {
            if (opt == ConfirmationOptions.INTERACTIVE_COMMIT) {
                option[0] = ConfirmationOptions.INTERACTIVE_COMMIT;
                break;
            }
            if (opt == ConfirmationOptions.CONFIRM) {
                option[0] = ConfirmationOptions.CONFIRM;
                break;
            }
        }

        // Coming from the CONFIRMATION progress, this is a second post, so the request executes
        // one more handler turn after sendConfirmation runs.
        m_handler.post(()-> {
                RequestManager requestManager = GaiaClientService.getRequestManager();
                requestManager.execute(m_appContext, new ConfirmUpgradeRequest(confirmation,
                        option[0], new RequestListener<Void, Void, Void>() {
                    @Override
                    public void onProgress(Void unused) {

                    }

                    @Override
                    public void onComplete(Void unused) {

                    }

                    @Override
                    public void onError(Void error) {
                        Timber.e("OtauRequest: confirmation error received");
                        // A failed confirmation ends the upgrade as failed and clears the reboot
                        // flag through onUpdateFailed.
                        onUpdateFailed("Upgrade confirmation error received");
                    }
                }));
        });
    }

    private void onConnected() {
        // Only the change from unconnected to connected is reported.
        if (!m_wasConnected) {
            m_wasConnected = true;
            onConnected(true);
        }
    }

    private void onDisconnected() {
        // A disconnection during a reboot is not reported and leaves m_wasConnected true, so a
        // later successful connection is not reported again either.
        if (m_wasConnected && !m_isRebooting) {
            onConnected(false);
            m_wasConnected = false;

            // Dropping the subscriber here means the next connect has to subscribe again.
            GaiaClientService.getPublicationManager().unsubscribe(m_connectionSubscriber);
        }
    }

    private void onUpdateFailed(String error) {
        // A failed update ends any reboot, so later disconnections are reported again.
        m_isRebooting = false;
        // The message goes to native code unchanged; success passes an empty string instead.
        onUpdateFinished(false, error);
        // After this, upgrade events no longer reach this object until updateFirmware subscribes
        // again.
        GaiaClientService.getPublicationManager().unsubscribe(m_upgradeSubscriber);
    }

    private void onUpdateSucceeded() {
        onUpdateFinished(true, "");
        GaiaClientService.getPublicationManager().unsubscribe(m_upgradeSubscriber);
    }

    private enum State {
        /**
         * The numbers 1 to 4 are what onUpdateProgress receives as its state argument.
         */
        Uploading(1), Validating(2), Rebooting(3), UserRebootRequested(4);

        private final int value;

        State(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void finalize()
    {
    }

    /**
     * These three native methods are the only way the outcomes above reach the native side.
     */
    private native void onUpdateProgress(int state, float progress);
    private native void onUpdateFinished(boolean success, String message);
    private native void onConnected(boolean connected);
}
