/*
 * Registers itself with EventBus's default bus on creation and keeps every SoundIdEvent delivered
 * until unregister is called.
 */
package com.zalnoria.testing;

import com.zalnoria.sdk.eventbus.SoundIdEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the SDK's events from EventBus. */
public class Events {
    /**
     * Copy-on-write, because events can be added from another thread while await reads the list on
     * the test thread.
     */
    public final List<SoundIdEvent<?>> received = new CopyOnWriteArrayList<>();

    public Events() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void on(SoundIdEvent<?> event) {
        received.add(event);
    }

    /** Waits for an event with this response code and returns the first. */
    public SoundIdEvent<?> await(int responseCode) {
        AndroidHost.await(() -> find(responseCode) != null);
        // find runs again after the wait because the condition only yields a boolean; with several
        // matches the first received wins.
        return find(responseCode);
    }

    public SoundIdEvent<?> find(int responseCode) {
        for (SoundIdEvent<?> event : received) {
            if (event.getResponseCode() == responseCode) {
                return event;
            }
        }
        return null;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }
}
