/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.requests.qtil;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.requests.core.Request;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;

public class ConfirmUpgradeRequest implements Request {
    private final UpgradeConfirmation confirmation;
    private final ConfirmationOptions option;
    private final RequestListener<Void, Void, Void> listener;

    public ConfirmUpgradeRequest(UpgradeConfirmation confirmation, ConfirmationOptions option, RequestListener<Void, Void, Void> listener) {
        this.confirmation = confirmation;
        this.option = option;
        this.listener = listener;
    }

    @Override
    public void run(Context context) {
        GaiaClientService.link().confirm(confirmation, option, listener);
    }
}
