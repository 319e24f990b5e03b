/*
 * Persists service settings in a private SharedPreferences file named "SoundIdService", caching
 * the bypass flag, the configuration and the analytics configuration in fields. The constructor
 * loads these through initPreferences, which picks readers by the stored "version" string and
 * migrates or resets the file to VERSION. Frequency responses are packed as an int count plus
 * float pairs and then Base64-encoded, while effect configuration bytes are Base64-encoded
 * directly. The remaining flags and the pending analytics sessions are read from preferences on
 * every call rather than cached, and the sessions are stored as Gson JSON.
 */
package com.zalnoria.soundid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SoundIdServicePreferences {

    private static final String TAG = "SoundIdServicePref";
    private static final String VERSION = "1.0.1";
    private final Context context;
    /**
     * These three cached values are filled by initPreferences in the constructor; their getters
     * return the cache and never re-read the file.
     */
    private boolean isBypassed = false;
    private Configuration configuration = null;
    private AnalyticsConfiguration analyticsConfiguration = null;
    private static final String PREF_HEADS_UP_NOTIFICATION_SENT = "PREF_HEADS_UP_NOTIFICATION_SENT";
    private static final String PREF_SHOULD_SOUND_ID_BE_ACTIVE = "PREF_SHOULD_SOUND_ID_BE_ACTIVE";
    private static final String PREF_IS_PERSONALIZATION_NOTIFICATION_SHOWN = "PREF_IS_PERSONALIZATION_NOTIFICATION_SHOWN";
    private static final String PREF_IS_SESSION_0_IN_USE = "PREF_IS_SESSION_0_IN_USE";
    private static final String PREF_IS_SIGNED_IN = "PREF_IS_SIGNED_IN";
    private static final String PREF_ACTIVE_AUDIO_SESSION_TO_BE_SENT = "PREF_ACTIVE_AUDIO_SESSION_TO_BE_SENT";

    private final Gson gson = new Gson();

    public Context getContext() {
        return context;
    }

    public SoundIdServicePreferences(Context context) {
        this.context = context;
        initPreferences();
    }

    public boolean getBypass() {
        return isBypassed;
    }

    /**
     * Writes only on a real change, so setting the same value again costs no disk write. commit
     * blocks until the write finishes, and the field is updated whatever commit returns.
     */
    public void setBypass(boolean isBypassed) {
        if (this.isBypassed != isBypassed) {
            SharedPreferences.Editor preferencesEditor = getPreferences().edit();
            preferencesEditor.putBoolean("bypass", isBypassed);
            preferencesEditor.commit();
            this.isBypassed = isBypassed;
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public AnalyticsConfiguration getAnalyticsConfiguration() {
        return analyticsConfiguration;
    }

    /**
     * A null argument becomes an empty Configuration, so all four keys are still overwritten in
     * one commit. A null effect or response is stored as "", which the readers treat as absent.
     */
    public void setConfiguration(Configuration configuration) {
        if (configuration == null) {
            configuration = new Configuration();
        }

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putString("configurationName", configuration.name);
        setEffectConfiguration(preferencesEditor, configuration.effectConfiguration);
        setResponse(preferencesEditor, "left", configuration.left);
        setResponse(preferencesEditor, "right", configuration.right);
        boolean commitResult = preferencesEditor.commit();

        Log.d(TAG, String.format("setConfiguration configuration.name - %s, configuration.isEmpty - %b, result - %b",
                configuration.name, configuration.isEmpty(), commitResult));
        this.configuration = configuration;
    }

    /**
     * When analytics is disabled only the flag is written and older id strings stay in the file,
     * but readPreferences1_0_1 ignores them while the flag is false.
     */
    public void setAnalyticsConfiguration(AnalyticsConfiguration analyticsConfiguration) {
        if (analyticsConfiguration == null) {
            analyticsConfiguration = new AnalyticsConfiguration();
        }

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean("analyticsEnabled", analyticsConfiguration.isEnabled);
        Log.d(TAG, "setAnalyticsConfiguration analyticsConfiguration.isEnabled = " + analyticsConfiguration.isEnabled);
        if (analyticsConfiguration.isEnabled) {
            preferencesEditor.putString("analyticsComputerId", analyticsConfiguration.computerId);
            preferencesEditor.putString("analyticsUserAccountId", analyticsConfiguration.userAccountId);
            preferencesEditor.putString("analyticsProductName", analyticsConfiguration.productName);
            preferencesEditor.putString("analyticsProductVersion", analyticsConfiguration.productVersion);
            preferencesEditor.putString("analyticsSoundIdProfileId", analyticsConfiguration.soundIdProfileId);
        }

        boolean commitResult = preferencesEditor.commit();

        Log.d(TAG, String.format("setAnalyticsConfiguration isAnalyticsEnabled - %b, computerId - %s, userAccountId - %s, productName - %s, productVersion - %s, soundIdProfileId - %s, result - %b",
                analyticsConfiguration.isEnabled,
                analyticsConfiguration.computerId,
                analyticsConfiguration.userAccountId,
                analyticsConfiguration.productName,
                analyticsConfiguration.productVersion,
                analyticsConfiguration.soundIdProfileId,
                commitResult));

        this.analyticsConfiguration = analyticsConfiguration;
    }

    /**
     * Reads the keys present since 1.0.0. Stored effect bytes take priority; the two responses are
     * used only when both decode, and otherwise the configuration is empty. For example,
     * "configuration" stored as "" with valid left and right gives a response-based Configuration.
     */
    private void readPreferences1_0_0(SharedPreferences preferences) {
        isBypassed = preferences.getBoolean("bypass", false);

        String configurationName = preferences.getString("configurationName", null);

        if (configurationName != null) {
            byte[] effectConfigurationData = getEffectConfiguration(preferences);
            AFResponse left = getResponse(preferences, "left");
            AFResponse right = getResponse(preferences, "right");
            if (effectConfigurationData != null) {
                configuration = new Configuration(configurationName, effectConfigurationData);
            } else if ((left != null) && (right != null)) {
                configuration = new Configuration(configurationName, left, right);
            } else {
                configuration = new Configuration();
            }

        } else {
            configuration = new Configuration();
        }

        Log.d(TAG, String.format("readPreferences1_0_0 isBypass - %b, configuration.name - %s, configuration.isEmpty - %b",
                isBypassed, configurationName, configuration.isEmpty()));
    }

    /**
     * Reads the analytics keys added in VERSION. Any missing id key arrives as null in the
     * AnalyticsConfiguration.
     */
    private void readPreferences1_0_1(SharedPreferences preferences) {
        boolean isAnalyticsEnabled = preferences.getBoolean("analyticsEnabled", false);

        if (isAnalyticsEnabled) {
            String computerId = preferences.getString("analyticsComputerId", null);
            String userAccountId = preferences.getString("analyticsUserAccountId", null);
            String productName = preferences.getString("analyticsProductName", null);
            String productVersion = preferences.getString("analyticsProductVersion", null);
            String soundIdProfileId = preferences.getString("analyticsSoundIdProfileId", null);

            analyticsConfiguration = new AnalyticsConfiguration(
                    computerId,
                    userAccountId,
                    productName,
                    productVersion,
                    soundIdProfileId
            );

            Log.d(TAG, String.format("readPreferences1_0_1 isAnalyticsEnabled - %b, computerId - %s, userAccountId - %s, productName - %s, productVersion - %s, soundIdProfileId - %s",
                    isAnalyticsEnabled,
                    analyticsConfiguration.computerId,
                    analyticsConfiguration.userAccountId,
                    analyticsConfiguration.productName,
                    analyticsConfiguration.productVersion,
                    analyticsConfiguration.soundIdProfileId
            ));
        } else {
            analyticsConfiguration = new AnalyticsConfiguration();

            Log.d(TAG, String.format("readPreferences1_0_1 isAnalyticsEnabled - %b", isAnalyticsEnabled));
        }
    }

    /**
     * A missing version reads as "0.0.0" and lands in the default branch. The current version
     * reads both key sets. "1.0.0" reads its keys, then stamps the new version and stores
     * analytics as disabled, so the next start takes the first branch.
     */
    private void initPreferences() {
        SharedPreferences preferences = getPreferences();
        String preferencesVersion = preferences.getString("version", "0.0.0");

        if (VERSION.equals(preferencesVersion)) {
            readPreferences1_0_0(preferences);
            readPreferences1_0_1(preferences);
        } else if ("1.0.0".equals(preferencesVersion)) {
            readPreferences1_0_0(preferences);

            SharedPreferences.Editor preferencesEditor = getPreferences().edit();
            preferencesEditor.putString("version", VERSION);
            preferencesEditor.putBoolean("analyticsEnabled", false);
            preferencesEditor.commit();
            analyticsConfiguration = new AnalyticsConfiguration();
        } else {
            Log.d(TAG, String.format("initPreferences will init default preferences %s != %s", VERSION, preferencesVersion));
            SharedPreferences.Editor preferencesEditor = getPreferences().edit();
            preferencesEditor.putString("version", VERSION);
            initDefaultPreferences(preferencesEditor);
            preferencesEditor.commit();
        }
    }

    /**
     * Only stages writes on the caller's editor and sets the in-memory defaults; the caller must
     * commit.
     */
    private void initDefaultPreferences(SharedPreferences.Editor preferencesEditor) {
        preferencesEditor.putBoolean("bypass", false);
        preferencesEditor.putBoolean("analyticsEnabled", false);
        isBypassed = false;
        configuration = new Configuration();
        analyticsConfiguration = new AnalyticsConfiguration();
    }

    /**
     * Every accessor goes through this one named file, so all keys share a single store. The
     * platform caches the instance by name, so calling this repeatedly does not reload the file.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("SoundIdService", Context.MODE_PRIVATE);
    }


    /**
     * Expects the layout written by setResponse, in ByteBuffer's default big-endian order on both
     * sides. A missing or empty string returns null. For two entries the 20 bytes decode as count
     * 2, then f0, m0, f1, m1.
     */
    static AFResponse getResponse(SharedPreferences preferences, String key) {
        byte[] result = null;
        String base64str = preferences.getString(key, null);
        if ((base64str != null) && (!base64str.isEmpty())) {
            result = Base64.decode(base64str, Base64.DEFAULT);
        }

        if (result == null) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(result);
        int size = bb.getInt();

        float[] frequencies = new float[size];
        float[] magnitudes = new float[size];

        for  (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = bb.getFloat();
            magnitudes[i] = bb.getFloat();
        }

        return new AFResponse(frequencies, magnitudes);
    }

    /**
     * A null response is stored as "" so getResponse returns null for it. magnitudes must have at
     * least as many entries as frequencies, since both are indexed by the frequencies count.
     */
    private static void setResponse(SharedPreferences.Editor preferencesEditor, String key, AFResponse response) {
        if (response != null) {
            float[] frequencies = response.getFrequencies();
            float[] magnitudes = response.getMagnitudes();

            // count, then one frequency/magnitude pair per entry
            ByteBuffer bb = ByteBuffer.allocate(4 + frequencies.length * 4 + frequencies.length * 4);
            bb.putInt(frequencies.length);

            for (int i = 0; i < frequencies.length; i++) {
                bb.putFloat(frequencies[i]);
                bb.putFloat(magnitudes[i]);
            }

            // array() returns the whole backing array, which holds exactly the written bytes
            // because the allocation matched the data. For three entries that is 4 + 12 + 12 = 28
            // bytes.
            byte[] result = bb.array();
            preferencesEditor.putString(key, Base64.encodeToString(result, Base64.DEFAULT));
        } else {
            preferencesEditor.putString(key, "");
        }
    }

    /**
     * An empty or missing "configuration" yields null, which makes readPreferences1_0_0 fall back
     * to the left and right responses.
     */
    static byte[] getEffectConfiguration(SharedPreferences preferences) {
        byte[] result = null;
        String base64str = preferences.getString("configuration", null);
        if ((base64str != null) && (!base64str.isEmpty())) {
            result = Base64.decode(base64str, Base64.DEFAULT);
        }
        return result;
    }

    private static void setEffectConfiguration(SharedPreferences.Editor preferencesEditor, byte[] result) {
        if (result != null) {
            preferencesEditor.putString("configuration", Base64.encodeToString(result, Base64.DEFAULT));
        } else {
            preferencesEditor.putString("configuration", "");
        }
    }

    /**
     * These flags are not cached, so each getter reads the current stored value. Their setters use
     * apply, which writes to disk asynchronously, but later reads in the same process see the new
     * value at once.
     */
    public boolean isInitialHeadsUpSent() {

        return getPreferences().getBoolean(PREF_HEADS_UP_NOTIFICATION_SENT, false);
    }

    public void setInitialHeadsUpSent() {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean(PREF_HEADS_UP_NOTIFICATION_SENT, true);
        preferencesEditor.apply();
    }

    public boolean shouldSoundIdBeActive() {

        // Defaults to true, so the service is treated as active until it is explicitly switched
        // off.
        return getPreferences().getBoolean(PREF_SHOULD_SOUND_ID_BE_ACTIVE, true);
    }

    public void setShouldSoundIdBeActive(boolean active) {

        Log.d(TAG, "setActive " + active);
        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean(PREF_SHOULD_SOUND_ID_BE_ACTIVE, active);
        preferencesEditor.apply();
    }

    public boolean wasPersonalizationNotificationShown() {

        return getPreferences().getBoolean(PREF_IS_PERSONALIZATION_NOTIFICATION_SHOWN, false);
    }

    public void setPersonalizationNotificationShown() {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean(PREF_IS_PERSONALIZATION_NOTIFICATION_SHOWN, true);
        preferencesEditor.apply();
    }

    public boolean getSession0InUse() {

        return getPreferences().getBoolean(PREF_IS_SESSION_0_IN_USE, false);
    }

    public void setSession0InUse(boolean active) {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean(PREF_IS_SESSION_0_IN_USE, active);
        preferencesEditor.apply();
    }

    public boolean isSignedIn() {

        return getPreferences().getBoolean(PREF_IS_SIGNED_IN, false);
    }

    public void setSignedIn(boolean signedIn) {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean(PREF_IS_SIGNED_IN, signedIn);
        preferencesEditor.apply();
    }

    /**
     * Replaces any previously saved list as a whole rather than appending to it.
     */
    public void saveAudioSessionsToSendLater(List<AnalyticsManager.SessionInfo> sessionInfos) {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putString(PREF_ACTIVE_AUDIO_SESSION_TO_BE_SENT, gson.toJson(sessionInfos));
        preferencesEditor.apply();
    }

    public void clearAudioSessionsToSendLater() {

        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.remove(PREF_ACTIVE_AUDIO_SESSION_TO_BE_SENT);
        preferencesEditor.apply();
    }

    /**
     * Never returns null. A missing key reads as "", for which Gson returns null, and malformed
     * JSON is caught and logged; both cases end as an empty list.
     */
    public List<AnalyticsManager.SessionInfo> getSavedAudioSessions() {

        SharedPreferences preferences = getPreferences();
        String jsonStringListSessionInfo = preferences.getString(PREF_ACTIVE_AUDIO_SESSION_TO_BE_SENT, "");

        List<AnalyticsManager.SessionInfo> sessionInfos = null;

        try {
            sessionInfos = gson.fromJson(jsonStringListSessionInfo, new TypeToken<List<AnalyticsManager.SessionInfo>>(){}.getType());
        } catch (Exception ex) {
            Log.e(TAG, "Could not deserialize active audio sessions", ex);
        }

        if (sessionInfos == null) {
            sessionInfos = new ArrayList<>();
        }

        return sessionInfos;
    }
}
