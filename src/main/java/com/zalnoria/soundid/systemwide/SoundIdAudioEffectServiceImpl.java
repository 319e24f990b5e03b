/*
 * Creates the audio effect for the bound effect service, using the device's native output sample
 * rate. When the property is missing or empty it uses 48000 Hz.
 */
package com.zalnoria.soundid.systemwide;

import android.content.Context;
import android.media.AudioManager;

import com.zalnoria.soundid.ISoundIdAudioEffect;
import com.zalnoria.soundid.dpaudioeffect.SoundIdAudioEffect;
import com.zalnoria.soundid.service.SoundIdAudioEffectService;

import timber.log.Timber;

public class SoundIdAudioEffectServiceImpl
        extends SoundIdAudioEffectService
{
    @Override
    public ISoundIdAudioEffect createAudioEffect()
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String samplerateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        int samplerateValue = 48000;
        // A non-numeric property value would make parseInt throw NumberFormatException, and that
        // exception is not caught here.
        if (samplerateString != null && samplerateString.length() > 0)
        {
            samplerateValue = Integer.parseInt(samplerateString);
        }
        Timber.d("getAudioEffect: samplerateValue - %s", samplerateString);
        return new SoundIdAudioEffect(samplerateValue);
    }

    @Override
    public String getBuildName()
    {
        return "SOUNDID_APP";
    }
}
