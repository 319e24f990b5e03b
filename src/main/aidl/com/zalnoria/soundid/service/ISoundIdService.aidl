package com.zalnoria.soundid.service;

import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.Credentials;
import com.zalnoria.soundid.service.SessionInfo;
import com.zalnoria.soundid.service.VersionInfo;

/** The SoundID service as its clients (the app, the notification, the tile) see it. */
interface ISoundIdService {
    void setCredentials(in Credentials credentials);
    boolean getAvailable();
    VersionInfo getVersion();
    boolean getBypass();
    void setBypass(boolean isBypassed);
    boolean getActive();
    void setActive(boolean isActive);
    void setConfiguration(in Configuration configuration);
    void setSignedIn(boolean isSignedIn);
    boolean isSignedIn();
    String getConfigurationName();
    SessionInfo[] getActiveSessions();
    void setAnalyticsConfiguration(in AnalyticsConfiguration configuration);
    void addSentryBreadcrumb(String category, String message);
}
