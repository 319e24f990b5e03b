/*
 * Persists the effect configuration and an on/off flag in a private SharedPreferences file, and
 * keeps the current configuration in memory. Construction stamps a version key and loads any
 * stored configuration over a default one. setConfiguration writes the name, the effect bytes and
 * both responses as Base64 strings in a single commit, then replaces the cached copy.
 */
package com.zalnoria.soundid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.Configuration;

import java.nio.ByteBuffer;

public class SoundIdAudioEffectServicePreferences {

    private final static String TAG = "SIDAudioEffectPref";

    private static final String VERSION = "1.0.0";
    private static final String PREF_SHOULD_SOUND_ID_BE_ACTIVE = "PREF_SHOULD_SOUND_ID_BE_ACTIVE";

    private final Context context;
    /**
     * Never null after construction, because initDefaultPreferences fills it before any stored
     * value is read.
     */
    private Configuration configuration = null;

    public SoundIdAudioEffectServicePreferences(Context context) {
        this.context = context;
        initPreferences();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@Nullable Configuration newConfiguration) {

        // A null argument is stored as a default Configuration, so the cached field stays
        // non-null.
        if (newConfiguration == null) {
            newConfiguration = new Configuration();
        }

        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putString("configurationName", newConfiguration.name);

        setEffectConfiguration(editor, newConfiguration.effectConfiguration);
        setResponse(editor, "left", newConfiguration.left);
        setResponse(editor, "right", newConfiguration.right);

        // commit writes synchronously. The cached configuration below is replaced even when the
        // result is false.
        boolean result = editor.commit();

        Log.d(TAG, String.format("setConfiguration configuration.name - %s, " +
                "configuration.isEmpty - %b, result - %b",
                newConfiguration.name, newConfiguration.isEmpty(), result));

        configuration = newConfiguration;
    }

    private void initPreferences() {

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("version", VERSION);

        // The default is set first, so it stays in place when no name is stored or when neither
        // the effect bytes nor both responses are present.
        initDefaultPreferences();

        // A stored configuration is read back in the layout that setConfiguration writes.
        String configurationName = preferences.getString("configurationName", null);
        if (configurationName != null) {
            byte[] effectConfigurationData = SoundIdServicePreferences.getEffectConfiguration(preferences);
            AFResponse left = SoundIdServicePreferences.getResponse(preferences, "left");
            AFResponse right = SoundIdServicePreferences.getResponse(preferences, "right");
            // Effect bytes take priority over the left/right responses when both are stored.
            if (effectConfigurationData != null) {
                configuration = new Configuration(configurationName, effectConfigurationData);
            } else if ((left != null) && (right != null)) {
                configuration = new Configuration(configurationName, left, right);
            }
        }

        // Only the version key was put on this editor; the reads above went to the already loaded
        // preferences and do not depend on it.
        editor.commit();
    }

    private void initDefaultPreferences() {
        configuration = new Configuration();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("SIDAudioEffectPref", Context.MODE_PRIVATE);
    }

    private static void setResponse(@NonNull SharedPreferences.Editor editor,
                                    @NonNull String key, @Nullable AFResponse response) {

        if (response != null) {

            float[] frequencies = response.getFrequencies();
            float[] magnitudes = response.getMagnitudes();

            // magnitudes is indexed up to the length of frequencies, so it must be at least as
            // long.
            int count = frequencies.length;

            // One int for the count plus 4 bytes per frequency and per magnitude. For example,
            // count 3 gives 4 + 12 + 12 = 28 bytes, laid out as the count followed by
            // frequency/magnitude pairs in ByteBuffer's default big-endian order.
            ByteBuffer buffer = ByteBuffer.allocate(4 + (4 * count) + (4 * count));

            buffer.putInt(count);

            for (int i = 0; i < count; i++) {
                buffer.putFloat(frequencies[i]);
                buffer.putFloat(magnitudes[i]);
            }

            byte[] bytes = buffer.array();

            String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

            editor.putString(key, base64);
        }
        else {
            // A missing response is written as an empty string rather than removed, so the key
            // exists after every save.
            editor.putString(key, "");
        }
    }

    private static void setEffectConfiguration(@NonNull SharedPreferences.Editor editor,
                                               @Nullable byte[] effectConfiguration) {

        if (effectConfiguration != null) {
            String base64 = Base64.encodeToString(effectConfiguration, Base64.DEFAULT);
            editor.putString("configuration", base64);
        }
        else editor.putString("configuration", "");
    }

    public boolean shouldSoundIdBeActive() {
        SharedPreferences prefs = getPreferences();
        // Defaults to true when the flag has never been written.
        return prefs.getBoolean(PREF_SHOULD_SOUND_ID_BE_ACTIVE, true);
    }

    public void setShouldSoundIdBeActive(boolean shouldSoundIdBeActive) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREF_SHOULD_SOUND_ID_BE_ACTIVE, shouldSoundIdBeActive);
        // apply writes in the background, unlike the commit used for the configuration.
        editor.apply();
    }
}
