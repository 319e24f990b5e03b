/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.requests.qtil;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions;
import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.requests.core.Request;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;

public class StartUpgradeRequest implements Request {
    private final UpdateOptions options;
    private final RequestListener<Void, Void, Void> listener;

    public StartUpgradeRequest(UpdateOptions options, RequestListener<Void, Void, Void> listener) {
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void run(Context context) {
        GaiaClientService.link().startUpgrade(options, listener);
    }
}
