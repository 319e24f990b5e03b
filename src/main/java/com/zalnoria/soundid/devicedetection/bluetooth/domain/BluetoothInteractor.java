/*
 * Tracks Bluetooth audio output on two RxJava BehaviorSubjects, which replay their latest value to
 * each new subscriber. The constructor scans the AudioManager outputs for A2DP or SCO devices and
 * seeds the state subject with adapter state 0 plus STATE_CONNECTED or STATE_DISCONNECTED, so it
 * holds a value once construction ends. It also registers an AudioDeviceCallback. On every device
 * add or remove, that callback recomputes the highest-id Bluetooth output and publishes it as an
 * AudioDeviceEvent on the device subject. updateBluetoothState lets a broadcast receiver push
 * later states onto the same state subject.
 */
package com.zalnoria.soundid.devicedetection.bluetooth.domain;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.zalnoria.soundid.devicedetection.audio.AudioDeviceEvent;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.Comparator;

public class BluetoothInteractor {

    /**
     * Receives values only from the device callback: the current Bluetooth output's id and type,
     * or -1/-1 when none is left.
     */
    private BehaviorSubject<AudioDeviceEvent> connectedBluetoothDevice = BehaviorSubject.create();
    private BehaviorSubject<BluetoothState> bluetoothStateSubject = BehaviorSubject.create();

    /**
     * Blocks creation without a Context, which the constructor needs to reach AudioManager.
     */
    private BluetoothInteractor(){}

    private Context context;

    public BluetoothInteractor(Context context) {
        this.context = context;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is unavailable, no scan runs and no callback is registered, so only
        // the fallback below seeds the state.
        if(audioManager != null){
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for(int deviceIndex = 0; deviceIndex < audioDevices.length; deviceIndex++){
                if(isBluetoothType(audioDevices[deviceIndex])){
                    // Any A2DP or SCO output present at construction seeds state 0, connected;
                    // several such outputs just emit the same pair again.
                    bluetoothStateSubject.onNext(new BluetoothState(0, BluetoothAdapter.STATE_CONNECTED));
                }
            }

            registerAudioDeviceCallback(audioManager);
        }

        // Runs when the scan found no A2DP or SCO output or was skipped, so subscribers still get
        // a disconnected value instead of nothing.
        if(!bluetoothStateSubject.hasValue()){
            bluetoothStateSubject.onNext(new BluetoothState(0, BluetoothAdapter.STATE_DISCONNECTED));
        }


    }

    public final BehaviorSubject<BluetoothState> getBluetoothStateSubject(){
        return bluetoothStateSubject;
    }

    public final BehaviorSubject<AudioDeviceEvent> getConnectedBluetoothDeviceKt(){
        return connectedBluetoothDevice;
    }

    /**
     * RxJava 2 subjects reject null items, so a null state is dropped rather than passed to
     * onNext.
     */
    public void updateBluetoothState (BluetoothState state){
        if(state == null){
            return;
        }
        bluetoothStateSubject.onNext(state);
    }

    private void registerAudioDeviceCallback(AudioManager audioManager) {
        // Added and removed events are handled the same way: the full output list is queried again
        // rather than reading the changed devices.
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

    // Bluetooth output with the highest id, or null if there is none
    private AudioDeviceInfo getCurrentOutput(AudioManager audioManager) {
        // Example: outputs speaker id 2, A2DP id 5 and SCO id 9 leave 5 and 9 after the filter,
        // and max returns the SCO device with id 9.
        return Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                .filter(this::isBluetoothType)
                .max(Comparator.comparingInt(AudioDeviceInfo::getId))
                .orElse(null);
    }

    private Boolean isBluetoothType(AudioDeviceInfo audioDeviceInfo) {
        return audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    private void setOutputForConnectedSubject(AudioDeviceInfo currentOutput) {
        // A null output becomes id -1 and type -1, so removing the last Bluetooth output still
        // emits an event.
        final int id = (currentOutput != null ? currentOutput.getId() : -1);
        final int type = (currentOutput != null ? currentOutput.getType() : -1);
        connectedBluetoothDevice.onNext(new AudioDeviceEvent(id, type));
    }

}
