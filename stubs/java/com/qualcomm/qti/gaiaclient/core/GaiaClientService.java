/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core, not served): its
 * entry point. prepare keeps the application context; the publication and request managers are
 * the ones the app subscribes to and sends requests through.
 */
package com.qualcomm.qti.gaiaclient.core;

import android.content.Context;

import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;

public final class GaiaClientService {
    private static final PublicationManager publicationManager = new PublicationManager();
    private static final RequestManager requestManager = new RequestManager();
    private static Context context;
    private static GaiaLink link;

    private GaiaClientService() {
    }

    public static void prepare(Context context) {
        GaiaClientService.context = context.getApplicationContext();
    }

    public static PublicationManager getPublicationManager() {
        return publicationManager;
    }

    public static RequestManager getRequestManager() {
        return requestManager;
    }

    /** The link to the device, shared by the requests. */
    public static synchronized GaiaLink link() {
        if (link == null) {
            link = new GaiaLink(publicationManager);
        }
        return link;
    }
}
