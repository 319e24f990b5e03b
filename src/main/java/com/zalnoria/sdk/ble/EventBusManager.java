/*
 * Wraps the result of a BLE operation in a SoundIdEvent and posts it on the default greenrobot
 * EventBus. The three overloads differ only in the payload they attach: a byte array, none, or a
 * Bundle.
 */
package com.zalnoria.sdk.ble;

import android.os.Bundle;

import com.zalnoria.sdk.eventbus.SoundIdEvent;

import org.greenrobot.eventbus.EventBus;

class EventBusManager {

    static void postResponse(boolean success, int bleOperationType, byte[] retVal) {
        SoundIdEvent soundIdEvent = new SoundIdEvent(success, bleOperationType, retVal);
        // The default bus is one shared instance, so subscribers registered on it anywhere receive
        // this event.
        EventBus.getDefault().post(soundIdEvent);
    }

    static void postResponse(boolean success, int bleOperationType) {
        SoundIdEvent soundIdEvent = new SoundIdEvent(success, bleOperationType);
        EventBus.getDefault().post(soundIdEvent);
    }

    static void postResponse(boolean success, int bleOperationType, Bundle extras){
        SoundIdEvent soundIdEvent = new SoundIdEvent(success, bleOperationType, extras);
        EventBus.getDefault().post(soundIdEvent);
    }

}
