/*
 * Applies a per-ear equalisation profile to audio sessions through the platform DynamicsProcessing
 * effect, keeping one effect per session id in a map. Callers open sessions, and setConfiguration
 * stores the profile and volume and pushes them to every open effect. Sessions opened later are
 * built from the stored profile, active state and bypass state. A native routine turns the profile
 * into one gain per FFT band plus an input gain. WrappedEffect applies these by writing the idle
 * pre- or post-EQ stage on a worker thread and then swapping stages, while it ramps the input gain
 * on a timer and adjusts the limiter.
 */
package com.zalnoria.soundid.dpaudioeffect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalnoria.soundid.ISoundIdAudioEffect;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ListenerCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class SoundIdAudioEffect implements ISoundIdAudioEffect {

    public static final String LATEST_VERSION = "0.0.0";
    /**
     * Frame length the effect is asked to use: 50 ms below Android Q and 16 ms from Q on. It also
     * sets the block size, and so the number of EQ bands.
     */
    static final float frameDurationMs = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? 50.0f : 16.0f;
    private static final String TAG = "SoundIdAudioEffect";

    static {
        // Loads the native code behind dynamicInterpolation. If the library cannot be loaded,
        // initialising this class throws and nothing here is usable.
        System.loadLibrary("dynamicsprocessing-lib");
    }

    /**
     * Frame size in samples, always a power of two. blockSize/2 + 1 gives the band count used for
     * every EQ; for example, 1024 gives 513 bands.
     */
    final int blockSize;
    final int samplerate;
    Configuration configuration = new Configuration();
    /**
     * Maps an audio session id to its effect. openAudioEffectControlSession refuses an id that is
     * already present, so each session has at most one effect.
     */
    private Map<Integer, WrappedEffect> activeAudioEffects = new HashMap<Integer, WrappedEffect>();
    private boolean isBypassed = false;
    private boolean isActive = false;
    /**
     * Last volume values passed to setConfiguration, kept so that effects created later are built
     * with the same volume.
     */
    private int currentVolume = 0;
    private int maximumVolume = 0;

    public SoundIdAudioEffect(int samplerate)
    {
        this.blockSize = calculateBlockSize(samplerate);
        this.samplerate = samplerate;

        // Only logs the effects the device reports; the result is not used otherwise.
        AudioEffect.Descriptor[] effectDescriptors = AudioEffect.queryEffects();
        Log.d(TAG, String.format("SoundIdAudioEffect(%d) AudioEffect.queryEffects()", samplerate));
        for (AudioEffect.Descriptor d: effectDescriptors) {
            Log.d(TAG, String.format("%s %s", d.implementor, d.name));
        }
    }

    /**
     * Rounds the sample count of one frame up to the next power of two. At 48000 Hz from Q, 16 *
     * 48000 / 1000 = 768, and doubling from 1 stops at 1024; below Q, 50 ms gives 2400, which
     * rounds to 4096. A rate giving 1 sample or fewer returns 1.
     */
    private static int calculateBlockSize(int samplerate)
    {
        int size = (int)(frameDurationMs * samplerate / 1000);
        int result = 1;
        while (result < size) {
            result *= 2;
        }
        return result;
    }

    /**
     * Releases every session's effect and waits for each one's EQ worker. The map is cleared
     * afterwards, so later calls see no sessions.
     */
    public void destroy() {
        Log.d(TAG, "destroy()");
        for (WrappedEffect wrappedEffect: activeAudioEffects.values()) {
            wrappedEffect.destroy();
        }
        activeAudioEffects.clear();
    }

    /**
     * DynamicsProcessing exists only from Android P (API 28), so all session and configuration
     * calls return early below it.
     */
    public boolean getAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    public void setActive(boolean value) {
        Log.d(TAG, String.format("setActive(%b -> %b), active effects: %d", this.isActive, value, activeAudioEffects.size()));

        // Only a change of state touches the effects. The flag is also the enabled state that new
        // sessions start with.
        if(this.isActive != value) {
            for (WrappedEffect audioEffect : activeAudioEffects.values()) {
                audioEffect.setEnabled(value);
            }
            this.isActive = value;
        }
    }

    public void setBypass(boolean value) {
        Log.d(TAG, String.format("setBypass(%b -> %b), active effects: %d", this.isBypassed, value, activeAudioEffects.size()));
        // Effects without control of the engine are skipped and only logged, but the flag is still
        // updated. Those effects are therefore not retried until the value changes again.
        if(this.isBypassed != value) {
            for (WrappedEffect audioEffect : activeAudioEffects.values()) {
                if (audioEffect.effect.hasControl()) {
                    audioEffect.setBypass(value);
                } else {
                    Log.d(TAG, "audioEffect has no control over effect engine!");
                }
                Log.d(TAG, "setBypass " + value + " " + audioEffect);
            }
            this.isBypassed = value;
        }
    }

    /**
     * Builds a separator-joined list of session ids, used only for the log line.
     */
    private static String joinSessionId(Set<Integer> ids, String separator) {
        StringBuilder result = new StringBuilder();
        for (int id : ids){
            if(result.length()!=0) {
                result.append(separator);
            }
            result.append(Integer.toString(id));
        }
        return result.toString();
    }

    @Override
    public void setConfiguration(Configuration config, int currentVolume, int maximumVolume) {
        if(!getAvailable()) {
            return;
        }

        configuration = config;
        this.currentVolume = currentVolume;
        this.maximumVolume = maximumVolume;

        Log.d(TAG, String.format("setConfiguration(), sessionIds = [%s]", joinSessionId(activeAudioEffects.keySet(),",")));

        for (int id : activeAudioEffects.keySet()){
            reconfigureFilter(activeAudioEffects.get(id), config, blockSize, samplerate, currentVolume, maximumVolume);
        }
    }

    /**
     * Returns 0 on success. Returns -1 when the platform lacks DynamicsProcessing or the session
     * already has an effect, and -2 when creating the effect throws; on -2 nothing is stored.
     */
    @Override
    public int openAudioEffectControlSession(final int sessionId, final ListenerCallback callback) {
        if(!getAvailable())
            return -1;

        if(activeAudioEffects.containsKey(sessionId)) {
            return -1;
        }

        Log.d(TAG, String.format("openAudioEffectControlSession(%d), isActive = %b, isBypassed = %b, configuration.isEmpty = %b",
                sessionId, isActive, isBypassed, configuration.isEmpty()));

        try {
            final int finalSessionId = sessionId;
            WrappedEffect effect = createFilter(sessionId, configuration, blockSize, samplerate, isActive, isBypassed, currentVolume, maximumVolume);
            effect.effect.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
                @Override
                public void onEnableStatusChange(AudioEffect audioEffect, boolean b) {
                    Log.d(TAG, String.format("onEnableStatusChange(sessionId = %d, enabled = %b)", finalSessionId, b));
                }
            });
            // Control changes are forwarded to the caller as a Message whose Bundle holds
            // "sessionId" and "controlGranted". The callback is invoked for as long as the effect
            // exists.
            effect.effect.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                @Override
                public void onControlStatusChange(AudioEffect audioEffect, boolean b) {

                    Log.d(TAG, String.format("onControlStatusChange(sessionId = %d, controlGranted = %b)", finalSessionId, b));
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("sessionId", finalSessionId);
                    data.putBoolean("controlGranted", b);
                    msg.setData(data);
                    callback.getCallback().handleMessage(msg);
                }
            });

            // Stored only after both listeners are attached, so an exception above leaves the map
            // unchanged.
            activeAudioEffects.put(sessionId, effect);
        }
        catch (Exception e) {
            Log.e(TAG, String.format("openAudioEffectControlSession() failed to create effect. %s", e.toString()));
            return -2;
        }

        return 0;
    }


    @Override
    public void closeAudioEffectControlSession(int sessionId) {
        Log.d(TAG, String.format("closeAudioEffectControlSession(%d)", sessionId));
        // The effect is removed before it is destroyed, so a second close of the same id does
        // nothing.
        WrappedEffect audioEffect = activeAudioEffects.remove(sessionId);
        if(audioEffect != null) {
            audioEffect.destroy();
        }
    }

    /**
     * Builds a stereo DynamicsProcessing effect with pre- and post-EQ stages sized to the band
     * count and no multiband compressor. It then sets the enabled state and applies the current
     * profile.
     */
    private static WrappedEffect createFilter(int sessionId, Configuration configuration, int blockSize, int samplerate, boolean isActive, boolean isBypassed, int currentVolume, int maximumVolume) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        // One EQ band per FFT bin from 0 up to Nyquist; a block of 1024 gives 513 bands.
        int bands = (blockSize / 2) + 1;

        // Above Q the band counts go straight into the builder. On P and Q the builder gets 0
        // bands, and the counts are written afterwards by reflection.
        DynamicsProcessing.Config.Builder configBuilder =
                new DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,/*variant*/
                        2, /*channels*/
                        true, (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? bands : 0, /*preEq*/
                        false, 0, /*mbc*/
                        true, (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? bands : 0, /*postEq*/
                        false); /*limiter*/

        configBuilder.setPreferredFrameDuration(frameDurationMs);
        configBuilder.setPreEqAllChannelsTo(new DynamicsProcessing.Eq(true, false, (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? bands : 0));
        configBuilder.setPostEqAllChannelsTo(new DynamicsProcessing.Eq(true, false, (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? bands : 0));
        // Starting limiter: in use and enabled, link group 0, attack 0 ms, release 65 ms, ratio
        // 10, threshold -2 dB and no post gain. setLimiter replaces it on every setEq.
        configBuilder.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(true, true, 0, 0.0f, 65.0f, 10.0f, -2.0f, 0.0f));

        DynamicsProcessing.Config config = configBuilder.build();

        // Runs only on API 28 and 29. It invokes getDeclaredField on the config's Class object and
        // writes bands into both band-count fields of the built config. If this throws, the error
        // is logged and the config keeps 0 bands.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            try {
                //reflection to set mPreEqBandCount and mPostEqBandCount in DynamicsProcessing.Config on API 28 and 29
                Method getDeclaredField = config.getClass().getClass().getMethod("getDeclaredField", String.class);

                Field mPreEqBandCount = (Field) getDeclaredField.invoke(config.getClass(), "mPreEqBandCount");
                mPreEqBandCount.setAccessible(true);
                mPreEqBandCount.set(config, bands);

                Field mPostEqBandCount = (Field) getDeclaredField.invoke(config.getClass(), "mPostEqBandCount");
                mPostEqBandCount.setAccessible(true);
                mPostEqBandCount.set(config, bands);

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        int priority = 0;
        // Attaches the effect to sessionId at priority 0. This can throw, which
        // openAudioEffectControlSession turns into -2.
        DynamicsProcessing dp = new DynamicsProcessing(priority, sessionId, config);

        dp.setEnabled(isActive);

        WrappedEffect effect = new WrappedEffect(dp, isBypassed, isActive);

        // Applies the stored profile at once, so a new session starts with the current EQ unless
        // the configuration is empty.
        reconfigureFilter(effect, configuration, blockSize, samplerate, currentVolume, maximumVolume);

        Log.d(TAG, String.format("createFilter(sessionId = %d, hasControl = %b, getEnabled = %b)", sessionId, dp.hasControl(), dp.getEnabled()));
        return effect;
    }

    /**
     * Turns the stored profile into per-band EQ for both channels and hands it to the effect
     * together with the input gain and limiter level. An empty configuration returns without
     * touching the effect, so the previous EQ stays.
     */
    private static void reconfigureFilter(WrappedEffect effect, Configuration configuration, int blockSize, int samplerate, int currentVolume, int maximumVolume) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        Log.d(TAG, String.format("reconfigureFilter(left = %d, right = %d)", configuration.isEmpty() ? 0 : configuration.left.getFrequencies().length, configuration.isEmpty() ? 0 : configuration.right.getFrequencies().length));

        if(configuration.isEmpty()) {
            return;
        }

        int bands = (blockSize / 2) + 1;
        float[] frequencyMapInHz = new float[bands];
        float[] left = new float[bands];
        float[] right = new float[bands];
        // Fresh arrays of band length are passed in and read back as band frequencies and left and
        // right gains, and the return value becomes the input gain. Only the left profile's
        // frequencies are passed; the right profile contributes only its magnitudes.
        float preGain = dynamicInterpolation(configuration.left.getFrequencies(), configuration.left.getMagnitudes(), configuration.right.getMagnitudes(), frequencyMapInHz, left, right, currentVolume, maximumVolume, blockSize, samplerate);

        DynamicsProcessing.Eq leftEq = new DynamicsProcessing.Eq(true, false, bands);
        DynamicsProcessing.Eq rightEq = new DynamicsProcessing.Eq(true, false, bands);

        // Tracks the highest band gain plus input gain across both channels, never below 0. For
        // example, a peak band of 2 with an input gain of 0.5 gives 2.5, and the limiter then gets
        // min(3, 2.5) = 2.5.
        float maxValue = 0.0f;
        for(int band = 0; band < bands; band++) {
            leftEq.setBand(band, new DynamicsProcessing.EqBand(true, frequencyMapInHz[band], left[band]));
            rightEq.setBand(band, new DynamicsProcessing.EqBand(true, frequencyMapInHz[band], right[band]));

            maxValue = Math.max(maxValue, Math.max(left[band] + preGain, right[band] + preGain));
        }

        // Missing control is only logged; the EQ is still queued.
        if(!effect.effect.hasControl()) {
            Log.d(TAG, "reconfigureFilter() - setEq effect doesn't have control!");
        }

        effect.setEq(leftEq, rightEq, preGain, Math.min(3f, maxValue));
    }

    /**
     * Takes the source frequencies and per-ear magnitudes plus output arrays of blockSize/2 + 1
     * entries, along with the volume and framing values. Its return is passed on as the input
     * gain.
     */
    private static native float dynamicInterpolation(float[] frequencyMapInHz, float[] left, float[] right, float[] newFrequencyMapInHz, float[] newLeft, float[] newRight, int currentVolume, int maximumVolume, int blockSize, int samplerate);

    public String getVersion() { return LATEST_VERSION; }

    /**
     * Wraps one DynamicsProcessing effect and uses its two EQ stages in turn: new bands go into
     * the idle stage, then the stages swap, so bands are never written into the stage in use. It
     * also owns the input-gain ramp timer. bypassLock guards the stage and the bypass and enabled
     * flags that are shared with the worker thread.
     */
    static class WrappedEffect {
        /**
         * Together with refreshDurationMs, a gain ramp ticks every 100 ms and moves a tenth of the
         * distance per tick, taking about one second.
         */
        private static int refreshRate = 10; // updates per second
        private static int refreshDurationMs = 1000;
        /**
         * Gain changes of at most 1 are applied at once instead of ramped.
         */
        private static float FAST_SET_STEP = 1.0f;

        private float preGain = 0.0f;
        private Timer timer = null;

        private final DynamicsProcessing effect;
        private Object bypassLock = new Object();
        private boolean isBypassed;
        private boolean isEnabled;
        /**
         * True when the pre-EQ stage carries the live bands. It starts false, so the first setEq
         * writes the pre-EQ and then switches to it.
         */
        private boolean isPreEqActive = false;
        /**
         * Pending EQ updates. Only the top, newest entry is applied; older ones are dropped when
         * the worker clears the stack.
         */
        private Stack<SetEqTask> eqTasks = new Stack<SetEqTask>();
        private Thread eqWorker = null;

        public WrappedEffect(DynamicsProcessing effect, boolean bypassed, boolean active) {
            this.effect = effect;
            isBypassed = bypassed;
            isEnabled = active;
        }

        /**
         * Clearing the stack makes the worker stop at its next check. Joining it before release
         * keeps it from writing to a released effect; the order is worker, timer, disable,
         * release.
         */
        public void destroy() {
            Log.d(TAG, "WrappedEffect.destroy()");
            synchronized (eqTasks){
                eqTasks.clear();
            }
            if(eqWorker != null) {
                try {
                    eqWorker.join();
                } catch (InterruptedException e) {
                }
            }

            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            effect.setEnabled(false);
            Log.d(TAG, "WrappedEffect.destroy() - setEnable(false)");

            effect.release();
        }

        /**
         * Toggles only the enabled flag of whichever stage is live, passing a band count of 0, and
         * does not touch the idle stage. Holding bypassLock keeps this from interleaving with the
         * worker's stage swap.
         */
        public void setBypass(boolean value) {
            Log.d(TAG, String.format("WrappedEffect.setBypass(%b)", value));
            synchronized (bypassLock) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if(isPreEqActive) {
                        effect.setPreEqAllChannelsTo(new DynamicsProcessing.Eq(true, !value, 0));
                    }
                    else {
                        effect.setPostEqAllChannelsTo(new DynamicsProcessing.Eq(true, !value, 0));
                    }
                }

                // Re-applies the stored enabled state after the stage change.
                effect.setEnabled(isEnabled);
                isBypassed = value;
            }
        }

        public void setEnabled(boolean value) {
            Log.d(TAG, String.format("WrappedEffect.setEnabled(%b)", value));
            synchronized (bypassLock) {
                effect.setEnabled(value);
                isEnabled = value;
            }
        }

        /**
         * Queues the bands and starts a worker only when the stack was empty; a running worker
         * picks up the new top itself. The limiter and input gain are set on the calling thread
         * right away, before the bands are applied.
         */
        public void setEq(DynamicsProcessing.Eq left, DynamicsProcessing.Eq right, float pregain, float maxValue) {
            Log.d(TAG, "WrappedEffect.setEq()");

            boolean isFirst = false;
            synchronized (eqTasks){
                isFirst = eqTasks.isEmpty();
                eqTasks.add(new SetEqTask(left, right));
            }

            if(isFirst) {
                eqWorker = new Thread(){
                    @Override
                    public void run() {
                        while (true) {

                            SetEqTask task = null;
                            synchronized (eqTasks) {
                                task = eqTasks.empty() ? null : eqTasks.peek();
                            }

                            if(task == null) {
                                break;
                            }

                            // The live stage is read once, and the other stage is the one written.
                            boolean wasPreEqActive;
                            synchronized (bypassLock) {
                                wasPreEqActive = isPreEqActive;
                            }

                            try{
                                if (wasPreEqActive) {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        effect.setPostEqByChannelIndex(0, task.leftEq);
                                    }

                                    // If a newer task was pushed between the two channels, or
                                    // destroy cleared the stack, the loop restarts with the newest
                                    // task and leaves the stages unswapped.
                                    synchronized (eqTasks) {
                                        if(eqTasks.empty() || eqTasks.peek() != task) {
                                            continue;
                                        }
                                    }

                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        effect.setPostEqByChannelIndex(1, task.rightEq);
                                    }
                                }
                                else {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        effect.setPreEqByChannelIndex(0, task.leftEq);
                                    }

                                    synchronized (eqTasks) {
                                        if(eqTasks.empty() || eqTasks.peek() != task) {
                                            continue;
                                        }
                                    }

                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        effect.setPreEqByChannelIndex(1, task.rightEq);
                                    }
                                }

                                // Once both channels are written, the fresh stage is enabled with
                                // the current bypass state, the other stage is disabled, and
                                // isPreEqActive flips.
                                synchronized (bypassLock) {
                                    if (wasPreEqActive) {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            effect.setPreEqAllChannelsTo(new DynamicsProcessing.Eq(true, false, 0));
                                            effect.setPostEqAllChannelsTo(new DynamicsProcessing.Eq(true, !isBypassed, 0));
                                        }
                                        isPreEqActive = false;
                                    }
                                    else {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            effect.setPreEqAllChannelsTo(new DynamicsProcessing.Eq(true, !isBypassed, 0));
                                            effect.setPostEqAllChannelsTo(new DynamicsProcessing.Eq(true, false, 0));
                                        }
                                        isPreEqActive = true;
                                    }
                                }
                            }
                            catch (UnsupportedOperationException e){
                                Log.d(TAG, e.toString());
                            }
                            catch (IllegalArgumentException e){
                                Log.d(TAG, e.toString());
                            }

                            // If the applied task is still on top, nothing newer arrived, so the
                            // stack is cleared and the worker exits; the next setEq then starts a
                            // new worker. Otherwise the loop moves on to the newest task.
                            synchronized (eqTasks) {
                                if(eqTasks.empty()) {
                                    break;
                                }
                                if(eqTasks.peek() == task) {
                                    eqTasks.clear();
                                    break;
                                }
                            }
                        }
                    }
                };
                eqWorker.start();
            }

            setLimiter(maxValue);
            setPreGain(pregain);
        }

        /**
         * Sets the threshold to -maxValue dB with ratio 10, attack 0 and release 200 ms, and
         * enables the limiter only when maxValue exceeds 1. For example, 2.5 gives an enabled
         * limiter at -2.5 dB, while 0.8 leaves it in use but disabled.
         */
        private void setLimiter(float maxValue){
            DynamicsProcessing.Limiter config = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    config = new DynamicsProcessing.Limiter( true, (-maxValue < -1.0f), 0, 0.0f, 200.0f, 10.0f, -maxValue, 0.0f );
                    effect.setLimiterAllChannelsTo(config);
                    Log.d(TAG, String.format("WrappedEffect.setLimiter(%f)", -maxValue));
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        /**
         * Any running ramp is cancelled first, so only one timer writes the gain.
         */
        private void setPreGain(float value) {
            synchronized (this) {
                if(this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }
            }

            if(this.preGain == value) {
                return;
            }

            // For example, going from 0 to 0.6 is set directly, while going from 0 to -6 starts a
            // ramp.
            if(Math.abs(value - this.preGain) <= FAST_SET_STEP)
            {
                this.preGain = value;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    effect.setInputGainAllChannelsTo(this.preGain);
                    Log.d(TAG, String.format("setInputGainAllChannelsTo(%f)", this.preGain));
                }
            }
            else {
                // Ramp step = (target - start) * (100 / 1000), so going from 0 to -6 moves -0.6
                // every 100 ms. Each tick clamps at the target, and the tick that reaches it stops
                // its own timer.
                this.timer = new Timer();
                this.timer.schedule(new TimerTask() {
                    float currentValue = preGain;
                    final float targetValue = value;
                    final float step = (value - preGain) * ((1000.0f / refreshRate) / refreshDurationMs);
                    // Captured after this.timer is assigned, so it holds this ramp's timer. A tick
                    // whose timer has since been replaced returns without writing.
                    final Timer thisTimer = timer;
                    @Override
                    public void run() {
                        synchronized (WrappedEffect.this) {
                            if(WrappedEffect.this.timer != thisTimer) {
                                return;
                            }
                        }

                        boolean doExit = false;
                        currentValue += step;

                        if(step < 0.0f && currentValue < targetValue) {
                            currentValue = targetValue;
                            doExit = true;
                        }

                        if(step > 0.0f && currentValue > targetValue) {
                            currentValue = targetValue;
                            doExit = true;
                        }

                        // preGain follows the ramp, so a later setPreGain starts from the value
                        // actually reached.
                        preGain = currentValue;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            try {
                                effect.setInputGainAllChannelsTo(preGain);
                                Log.d(TAG, String.format("setInputGainAllChannelsTo(%f)", preGain));
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        if(doExit) {
                            synchronized (WrappedEffect.this) {
                                if(WrappedEffect.this.timer != thisTimer) {
                                    return;
                                }

                                WrappedEffect.this.timer.cancel();
                                WrappedEffect.this.timer = null;
                            }
                        }
                    }
                }, 0, 1000 / refreshRate);
            }
        }

        /**
         * One pending pair of left and right EQs for the worker to apply.
         */
        class SetEqTask {
            public final DynamicsProcessing.Eq leftEq;
            public final DynamicsProcessing.Eq rightEq;

            public SetEqTask(DynamicsProcessing.Eq left, DynamicsProcessing.Eq right) {
                leftEq = left;
                rightEq = right;
            }
        }
    }

}
