/*
 * Stand-in for the GAIA client library's entry point (com.qualcomm.qti.gaiaclient.core, not
 * served): prepare keeps the application context the client works in.
 */
package com.qualcomm.qti.gaiaclient.core;

import android.content.Context;

public final class GaiaClientService {
    private static Context context;

    private GaiaClientService() {
    }

    public static void prepare(Context context) {
        GaiaClientService.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
