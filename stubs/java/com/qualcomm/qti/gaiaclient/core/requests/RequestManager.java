/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.requests;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.requests.core.Request;

/** Runs requests on the calling thread. */
public class RequestManager {
    public void execute(Context context, Request request) {
        request.run(context);
    }
}
