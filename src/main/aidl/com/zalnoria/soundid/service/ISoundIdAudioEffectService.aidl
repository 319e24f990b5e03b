package com.zalnoria.soundid.service;

import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ListenerCallback;
import com.zalnoria.soundid.service.VersionInfo;

/** The audio effect service as SoundIdService sees it. */
interface ISoundIdAudioEffectService {
    boolean getAvailable();
    VersionInfo getVersion();
    String getAudioEffectVersion();
    void setBypassed(boolean bypassed);
    boolean isActive();
    void setActive(boolean active);
    void setConfiguration(in Configuration configuration);
    String getConfigurationName();
    int openAudioEffectControlSession(int sessionId, in ListenerCallback callback);
    void closeAudioEffectControlSession(int sessionId);
}
