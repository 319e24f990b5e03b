package com.zalnoria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Looper;

import com.zalnoria.soundid.systemwide.SoundIdAudioEffectServiceImpl;
import com.zalnoria.soundid.systemwide.SoundIdServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android that Robolectric leaves to the test: starting the services the app
 * asked for, and answering its binds with a running service.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone as the app finds it: its content providers started, no separate system SoundID
     * service installed, and the app's own SoundID services answering binds.
     */
    public static void phone() {
        startProviders();
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        bindable(SoundIdAudioEffectServiceImpl.class);
        bindable(SoundIdServiceImpl.class);
    }

    /** Starts the content providers of the manifest, as Android does when the app starts. */
    @SuppressWarnings("unchecked")
    public static void startProviders() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and answers binds to it, by its class or by the given intents, as
     * Android does only for a service that the manifest declares.
     */
    public static <T extends Service> ServiceController<T> bindable(Class<T> serviceClass, Intent... intents) {
        Intent intent = new Intent(app(), serviceClass);
        if (app().getPackageManager().resolveService(intent, 0) == null) {
            throw new AssertionError(serviceClass.getName() + " is not declared in the manifest");
        }
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        ComponentName name = new ComponentName(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        for (Intent other : intents) {
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(other, name, controller.get().onBind(other));
        }
        return controller;
    }

    /** The next start of serviceClass that the app asked for; starts of others are passed over. */
    public static Intent nextStartedService(Class<? extends Service> serviceClass) {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + serviceClass.getName());
    }

    /** Waits up to ten seconds of real time for work on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
