package com.zalnoria.soundid.mobile;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * This class implements the Handler used to receive information from the application service.
 * It uses a weak reference to the OTA manager in order to avoid leaks.
 * @see Handler
 */
class ActivityHandler extends Handler {

    /** Weak reference to the OTA manager which handles the messages. */
    final WeakReference<OtauManager> mReference;

    /**
     * Constructor.
     *
     * @param otauManager OTA manager to which the messages are forwarded.
     */
    ActivityHandler(OtauManager otauManager) {
        // A weak reference, so that a pending message does not keep the manager, and through it
        // the activity, reachable.
        this.mReference = new WeakReference<>(otauManager);
    }

    @Override
    public void handleMessage(Message msg) {
        OtauManager otauManager = mReference.get();

        // Messages that arrive while the activity is paused, or after the manager is gone, are
        // dropped, not queued, and nothing replays them on resume.
        if (otauManager != null && !otauManager.isActivityPaused()) {
            otauManager.handleMessageFromService(msg);
        }
    }
}
