/*
 * Tracks wired headset output on two RxJava BehaviorSubjects: an Integer connection state and the
 * current wired device. The constructor scans the outputs for wired headsets or headphones and
 * seeds the state with 1 if it finds any, otherwise 0. It also registers an AudioDeviceCallback
 * that republishes the highest-id wired output on each device add or remove. updateConnectionState
 * lets the headset plug receiver push 0 or 1 afterwards.
 */
package com.zalnoria.soundid.devicedetection.wiredaudio.domain;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.zalnoria.soundid.devicedetection.audio.AudioDeviceEvent;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.Comparator;

public class WiredHeadsetInteractor {

    private BehaviorSubject<AudioDeviceEvent> connectedWiredDevice = BehaviorSubject.create();
    /**
     * 1 means a wired output is present and 0 means none; updateConnectionState may also push
     * other ints, since it does no range check.
     */
    private BehaviorSubject<Integer> wiredConnectionState = BehaviorSubject.create();

    private Context context;

    private WiredHeadsetInteractor() {
    }

    public WiredHeadsetInteractor(Context context) {
        this.context=context;

        AudioManager  audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null){
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for(int deviceIndex = 0; deviceIndex < audioDevices.length; deviceIndex++){
                if(isHeadsetType(audioDevices[deviceIndex])){
                    // Several wired outputs each emit 1 again; subscribers see repeats but the
                    // same final value.
                    wiredConnectionState.onNext(1);
                }
            }

            registerAudioDeviceCallback(audioManager);
        }
        if(!wiredConnectionState.hasValue()) wiredConnectionState.onNext(0); // If there wasn't initial state from audio manager

    }

    public final BehaviorSubject <AudioDeviceEvent> getWiredDevicesSubject () {
        return connectedWiredDevice;
    }

    public final BehaviorSubject <Integer> getConnectionStateSubject () {
        return wiredConnectionState;
    }

    /**
     * Any int is forwarded unchanged, and a value equal to the current one is emitted again.
     */
    public void updateConnectionState (int state) {
        wiredConnectionState.onNext(state);
    }

    /**
     * Public, so it can be called again; each extra call registers another callback, and every
     * device change then emits once per callback.
     */
    public void registerAudioDeviceCallback(AudioManager audioManager) {
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                AudioDeviceInfo currentOutput = getCurrentOutput(audioManager);
                setOutputForConnectedSubject(currentOutput);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                AudioDeviceInfo currentOutput = getCurrentOutput(audioManager);
                setOutputForConnectedSubject(currentOutput);
            }
        }, new Handler());
    }

    // Wired output with the highest id, or null if there is none
    private AudioDeviceInfo getCurrentOutput(AudioManager audioManager  ) {
        // Example: wired headset id 4 and wired headphones id 7 both pass the filter, so max
        // returns the headphones with id 7.
        return Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                .filter(this::isHeadsetType)
                .max(Comparator.comparingInt(AudioDeviceInfo::getId))
                .orElse(null);
    }

    private Boolean isHeadsetType(AudioDeviceInfo audioDeviceInfo) {
        return audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
    }

    private void setOutputForConnectedSubject(AudioDeviceInfo currentOutput) {
        // With no wired output left, the event carries -1/-1, matching AudioDeviceEvent's empty
        // form.
        final int id = (currentOutput != null ? currentOutput.getId() : -1);
        final int type = (currentOutput != null ? currentOutput.getType() : -1);
        connectedWiredDevice.onNext(new AudioDeviceEvent(id, type));
    }

}
