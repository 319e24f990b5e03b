/*
 * Binds the in-app audio effect service for the base SoundIdService, passing through the caller's
 * connection, and reports the same build name as the effect service.
 */
package com.zalnoria.soundid.systemwide;

import android.content.Intent;
import android.content.ServiceConnection;

import com.zalnoria.soundid.SoundIdService;

import timber.log.Timber;

public class SoundIdServiceImpl extends SoundIdService {
    @Override
    public void bindSoundIdAudioEffectService(ServiceConnection serviceConnection)
    {
        // BIND_AUTO_CREATE creates the effect service if needed. The result is only logged, and
        // false means the connection will never be called back.
        boolean bindResult = bindService(
                new Intent(this, SoundIdAudioEffectServiceImpl.class),
                serviceConnection,
                BIND_AUTO_CREATE);
        Timber.d("bindSoundIdAudioEffectService %s", bindResult);
    }

    @Override
    public String getBuildName()
    {
        return "SOUNDID_APP";
    }
}
