/*
 * Declares the operations an audio effect must offer: opening and closing control sessions with a
 * callback, toggling active and bypass, applying a configuration with volume levels, reporting
 * availability and version, and teardown.
 */
package com.zalnoria.soundid;

import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ListenerCallback;

public interface ISoundIdAudioEffect {

    int openAudioEffectControlSession(int sessionId, ListenerCallback callback);

    void closeAudioEffectControlSession(int sessionId);

    void setActive(boolean isActive);

    void setBypass(boolean isBypassed);

    void setConfiguration(Configuration configuration, int currentVolume, int maximumVolume);

    void destroy();

    boolean getAvailable();

    String getVersion();
}
