/*
 * Tests that SoundIdServicePreferences and SoundIdAudioEffectServicePreferences store values that
 * a new instance on the same Robolectric application context reads back. A second case writes an
 * older file directly, with version "1.0.0", and checks that loading it keeps the old values,
 * moves the version to "1.0.1" and turns analytics off both in the file and in the returned
 * configuration.
 */
package com.zalnoria.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings survive restarts. */
@RunWith(RobolectricTestRunner.class)
public class SoundIdServicePreferencesTest {

    /**
     * Every instance in a test is built on this one context, so they all share the same stored
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedSettingsAreReadBackByANewInstance() {
        SoundIdServicePreferences preferences = new SoundIdServicePreferences(context);
        // The two channels share frequencies but have different magnitudes, so a swapped or
        // missing channel would show up in the read-back checks.
        AFResponse left = new AFResponse(new float[]{100f, 1000f}, new float[]{-3f, 2f});
        AFResponse right = new AFResponse(new float[]{100f, 1000f}, new float[]{1f, 4f});
        preferences.setBypass(true);
        preferences.setConfiguration(new Configuration("profile", left, right));
        preferences.setAnalyticsConfiguration(new AnalyticsConfiguration("pc", "user", "app", "1.2", "p7"));

        // A second instance over the same context can only return what the first one stored.
        SoundIdServicePreferences restarted = new SoundIdServicePreferences(context);
        assertTrue(restarted.getBypass());
        Configuration configuration = restarted.getConfiguration();
        assertEquals("profile", configuration.name);
        assertArrayEquals(new float[]{100f, 1000f}, configuration.left.getFrequencies(), 0f);
        assertArrayEquals(new float[]{1f, 4f}, configuration.right.getMagnitudes(), 0f);
        AnalyticsConfiguration analytics = restarted.getAnalyticsConfiguration();
        // The five-string configuration reads back as enabled, with its account and profile ids
        // kept.
        assertTrue(analytics.isEnabled);
        assertEquals("user", analytics.userAccountId);
        assertEquals("p7", analytics.soundIdProfileId);

        // the empty configuration switches analytics off for good
        restarted.setAnalyticsConfiguration(new AnalyticsConfiguration());
        assertFalse(new SoundIdServicePreferences(context).getAnalyticsConfiguration().isEnabled);
    }

    @Test
    public void version100FileIsUpgradedWithAnalyticsOff() {
        // The preference file "SoundIdService" and its keys are written by hand to stand for an
        // install made before the upgrade.
        SharedPreferences file = context.getSharedPreferences("SoundIdService", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before the constructor below
        // reads them.
        file.edit().putString("version", "1.0.0").putBoolean("bypass", true)
                .putString("configurationName", "old").putString("configuration", "AQID")
                .putBoolean("analyticsEnabled", true).commit();

        SoundIdServicePreferences preferences = new SoundIdServicePreferences(context);
        assertTrue(preferences.getBypass());
        // The stored "configuration" string comes back as the byte array {1, 2, 3}, and the bypass
        // flag is carried over unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, preferences.getConfiguration().effectConfiguration);
        // The file itself is rewritten on load, not just the values the instance returns.
        assertEquals("1.0.1", file.getString("version", null));
        assertFalse(file.getBoolean("analyticsEnabled", true));
        assertFalse(preferences.getAnalyticsConfiguration().isEnabled);
    }

    @Test
    public void effectServiceConfigurationIsReadBackByANewInstance() {
        // The effect service stores a name with raw effect bytes, and a fresh instance returns
        // both.
        new SoundIdAudioEffectServicePreferences(context).setConfiguration(new Configuration("profile", new byte[]{4, 5}));
        Configuration configuration = new SoundIdAudioEffectServicePreferences(context).getConfiguration();
        assertEquals("profile", configuration.name);
        assertArrayEquals(new byte[]{4, 5}, configuration.effectConfiguration);
    }
}
