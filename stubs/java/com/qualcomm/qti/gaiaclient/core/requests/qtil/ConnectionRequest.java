/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.requests.qtil;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.requests.core.Request;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;

public class ConnectionRequest implements Request {
    private final String address;
    private final RequestListener<Void, Void, BluetoothStatus> listener;

    public ConnectionRequest(String address, RequestListener<Void, Void, BluetoothStatus> listener) {
        this.address = address;
        this.listener = listener;
    }

    @Override
    public void run(Context context) {
        GaiaClientService.link().connect(context, address, listener);
    }
}
