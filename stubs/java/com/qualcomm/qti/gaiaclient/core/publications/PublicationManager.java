/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.publications;

import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Keeps the subscribers and publishes to those of a kind. */
public class PublicationManager {
    private final List<Subscriber> mSubscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Subscriber subscriber) {
        if (!mSubscribers.contains(subscriber)) {
            mSubscribers.add(subscriber);
        }
    }

    public void unsubscribe(Subscriber subscriber) {
        mSubscribers.remove(subscriber);
    }

    public <T extends Subscriber> void publish(Class<T> kind, Consumer<T> publication) {
        for (Subscriber subscriber : mSubscribers) {
            if (kind.isInstance(subscriber)) {
                publication.accept(kind.cast(subscriber));
            }
        }
    }
}
