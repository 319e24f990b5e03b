/*
 * Calls the private static SoundIdAudioEffect.dynamicInterpolation through reflection with a
 * two-point profile and checks the band frequencies, the per-channel gains it fills in, and the
 * pre-gain it returns. With 1024 points at 51200 Hz there are 513 bands, 50 Hz apart, from 0 to
 * 25600 Hz. At full volume the left curve runs from 0 to 6 dB and the right stays at -4 dB, giving
 * a pre-gain of -6. At half volume the curves and the pre-gain are halved.
 */
package com.zalnoria.soundid.dpaudioeffect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** libdynamicsprocessing-lib: the profile mapped onto the equalizer bands. */
@RunWith(RobolectricTestRunner.class)
public class DynamicInterpolationTest {

    /**
     * 100 Hz and 1000 Hz fall on bands 2 and 20 (100 / 50 and 1000 / 50).
     */
    private static final float[] FREQUENCIES = {100f, 1000f};
    private static final float[] LEFT = {0f, 6f};
    private static final float[] RIGHT = {-4f, -4f};

    /**
     * 513 = 1024 / 2 + 1 bands; the method fills all three arrays in place.
     */
    private final float[] bands = new float[513];
    private final float[] left = new float[513];
    private final float[] right = new float[513];

    private float interpolate(int currentVolume, int maximumVolume) throws Exception {
        // getDeclaredMethod needs the exact parameter types, so any change to the method's
        // signature has to be made here too.
        Method method = SoundIdAudioEffect.class.getDeclaredMethod("dynamicInterpolation", float[].class,
                float[].class, float[].class, float[].class, float[].class, float[].class, int.class, int.class,
                int.class, int.class);
        method.setAccessible(true);
        // 1024 points at 51200 Hz: bands 50 Hz apart
        return (float) method.invoke(null, FREQUENCIES, LEFT, RIGHT, bands, left, right,
                currentVolume, maximumVolume, 1024, 51200);
    }

    @Test
    public void bandsCurvesAndPreGainAtFullVolume() throws Exception {
        float preGain = interpolate(10, 10);

        // Band 0 is 0 Hz and band 512 is 512 × 50 = 25600 Hz.
        assertEquals(0f, bands[0], 0f);
        assertEquals(25600f, bands[512], 0f);
        assertEquals(100f, bands[2], 0f);
        assertEquals(0f, left[2], 1e-4f);
        assertEquals(6f, left[20], 1e-4f);
        // between the points, linear in log frequency: 300 Hz lies log10(3) of the way
        assertEquals(6f * (float) Math.log10(3), left[6], 1e-3f);
        // held flat outside the curve
        assertEquals(0f, left[1], 1e-4f);
        // Band 400 (20000 Hz) lies above the last point and keeps its 6 dB.
        assertEquals(6f, left[400], 1e-4f);
        // The right curve is flat, so every band, including 300 Hz, is -4.
        assertEquals(-4f, right[6], 1e-4f);
        // The pre-gain is the largest gain in either curve, 6 dB on the left at 1000 Hz, with its
        // sign flipped.
        assertEquals(-6f, preGain, 1e-4f);
    }

    @Test
    public void lowerVolumeScalesTheCurvesAndPreGain() throws Exception {
        float preGain = interpolate(5, 10);

        // Volume 5 of 10 scales everything by 0.5: 6 becomes 3, -4 becomes -2 and -6 becomes -3.
        assertEquals(3f, left[20], 1e-4f);
        assertEquals(-2f, right[20], 1e-4f);
        assertEquals(-3f, preGain, 1e-4f);
    }
}
