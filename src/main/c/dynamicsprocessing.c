/*
 * libdynamicsprocessing-lib: maps a left/right hearing profile onto the bands of the
 * DynamicsProcessing equalizer (SoundIdAudioEffect.reconfigureFilter).
 */
#include <jni.h>
#include <math.h>

/* Gain of the curve (freqs, gains, n points, rising frequencies) at f: linear in log frequency
 * between the two nearest points, held flat beyond the first and the last. */
static float curve_at(const float *freqs, const float *gains, int n, float f) {
    if (n <= 0) return 0.0f;
    if (f <= freqs[0]) return gains[0];
    if (f >= freqs[n - 1]) return gains[n - 1];
    int i = 1;
    while (freqs[i] < f) i++;
    float t = (logf(f) - logf(freqs[i - 1])) / (logf(freqs[i]) - logf(freqs[i - 1]));
    return gains[i - 1] + t * (gains[i] - gains[i - 1]);
}

/*
 * Fills newFrequencyMapInHz with the centre frequencies of the blockSize/2+1 bands of a blockSize
 * transform at samplerate, and newLeft/newRight with the curves interpolated there, scaled by the
 * volume: in full at maximumVolume, in proportion below it. Returns the pre-gain (dB, never
 * above 0) that keeps the highest boost from clipping.
 */
JNIEXPORT jfloat JNICALL Java_com_zalnoria_soundid_dpaudioeffect_SoundIdAudioEffect_dynamicInterpolation(
        JNIEnv *env, jclass cls, jfloatArray frequencyMapInHz, jfloatArray left, jfloatArray right,
        jfloatArray newFrequencyMapInHz, jfloatArray newLeft, jfloatArray newRight,
        jint currentVolume, jint maximumVolume, jint blockSize, jint samplerate) {
    int n = (*env)->GetArrayLength(env, frequencyMapInHz);
    int bands = (*env)->GetArrayLength(env, newFrequencyMapInHz);
    float scale = maximumVolume > 0 ? (float) currentVolume / (float) maximumVolume : 1.0f;
    float peak = 0.0f;

    jfloat *freqs = (*env)->GetFloatArrayElements(env, frequencyMapInHz, NULL);
    jfloat *l = (*env)->GetFloatArrayElements(env, left, NULL);
    jfloat *r = (*env)->GetFloatArrayElements(env, right, NULL);
    jfloat *outF = (*env)->GetFloatArrayElements(env, newFrequencyMapInHz, NULL);
    jfloat *outL = (*env)->GetFloatArrayElements(env, newLeft, NULL);
    jfloat *outR = (*env)->GetFloatArrayElements(env, newRight, NULL);

    for (int band = 0; band < bands; band++) {
        float f = (float) band * (float) samplerate / (float) blockSize;
        outF[band] = f;
        outL[band] = scale * curve_at(freqs, l, n, f);
        outR[band] = scale * curve_at(freqs, r, n, f);
        peak = fmaxf(peak, fmaxf(outL[band], outR[band]));
    }

    (*env)->ReleaseFloatArrayElements(env, frequencyMapInHz, freqs, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, newFrequencyMapInHz, outF, 0);
    (*env)->ReleaseFloatArrayElements(env, newLeft, outL, 0);
    (*env)->ReleaseFloatArrayElements(env, newRight, outR, 0);
    return -peak;
}
