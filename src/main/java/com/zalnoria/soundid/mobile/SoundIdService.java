/*
 * Builds the SoundId audio effect at the output sample rate the device reports, falling back to
 * 48000 Hz when none is reported, and names the build.
 */
package com.zalnoria.soundid.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.zalnoria.soundid.ISoundIdAudioEffect;
import com.zalnoria.soundid.dpaudioeffect.SoundIdAudioEffect;

/**
 * SoundId core service implementation.
 */
public class SoundIdService extends com.zalnoria.soundid.SoundIdService {

    /**
     * Service method for creating SoundId Audio Effect.
     *
     * @return SoundId Audio Effect.
     */
    @Override
    public ISoundIdAudioEffect getAudioEffect() {
        // Detect sample rate of device.
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Kept when the property is null or empty.
        int sampleRate = 48000;
        String samplerateValue = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        if (samplerateValue != null && samplerateValue.length() > 0) {
            // For example, a reported "44100" gives the effect a rate of 44100.
            sampleRate = Integer.parseInt(samplerateValue);
        }

        // Logs the raw property string, which may be null even when the fallback rate is used.
        Log.d("SoundIdService", String.format("getAudioEffect: samplerateValue - %s", samplerateValue));
        return new SoundIdAudioEffect(sampleRate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBuildName() {
        return "SOUNDID_APP";
    }
}
