/*
 * Maps the longer native setup of the newest Android SDK onto the one Robolectric's audio effect
 * shadow already implements, so effects created there still go through it. Dynamics adds the
 * DynamicsProcessing defaults, and tests register both in @Config.
 */
package com.zalnoria.testing;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDynamicsProcessing;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

/**
 * Robolectric's audio effect shadow, taught the native setup of Android 15, so that effects
 * created there are listed and keep their parameters. Use with {@link Dynamics}.
 */
@Implements(AudioEffect.class)
public class AudioEffectShadow extends ShadowAudioEffect {

    @Implementation
    protected int native_setup(Object audioEffect, String type, String uuid, int priority, int audioSession,
                               int deviceType, String deviceAddress, int[] id, Object[] desc,
                               Parcel attributionSource, boolean probe) {
        // Device type, device address, attribution source and probe are dropped, and null goes as
        // the base setup's last argument.
        return native_setup(audioEffect, type, uuid, priority, audioSession, id, desc, null);
    }

    /** The same for DynamicsProcessing effects. */
    @Implements(DynamicsProcessing.class)
    public static class Dynamics extends AudioEffectShadow {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            try {
                // The defaults map is a static field of Robolectric's ShadowDynamicsProcessing,
                // read by reflection with access checks off. A parameter with no default gives an
                // empty Optional, and a failed lookup fails the test.
                Field defaults = ShadowDynamicsProcessing.class.getDeclaredField("DEFAULT_PARAMETERS");
                defaults.setAccessible(true);
                return Optional.ofNullable((ByteBuffer) ((Map<?, ?>) defaults.get(null)).get(parameter));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
