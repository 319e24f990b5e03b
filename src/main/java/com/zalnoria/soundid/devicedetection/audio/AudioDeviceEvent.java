/*
 * Pairs an audio output's id and type; the no-argument form sets both to -1, meaning no device.
 */
package com.zalnoria.soundid.devicedetection.audio;

public class AudioDeviceEvent {

    public int id;
    public int type;

    public AudioDeviceEvent(int id, int type){
        this.id = id;
        this.type = type;
    }

    public AudioDeviceEvent(){
        id = -1;
        type = -1;
    }
}
