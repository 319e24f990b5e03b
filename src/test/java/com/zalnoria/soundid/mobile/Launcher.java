/*
 * Runs SoundIdActivity through a full create, pause, stop and destroy lifecycle under Robolectric
 * and prints each call that NativeCalls recorded. main lets it run outside a test runner:
 * JUnitCore runs the launch test, each failure's trace is printed, and the process exits with 0
 * only when every test passed.
 */
package com.zalnoria.soundid.mobile;

import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import qtcore.NativeCalls;

/**
 * The start command: launches SoundIdApplication and SoundIdActivity under Robolectric, runs the
 * activity through its lifecycle, and prints what the native stand-in for Qt's C++ core received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class Launcher {

    @Test
    public void launch() {
        AndroidHost.phone();
        ActivityController<SoundIdActivity> activity = Robolectric.buildActivity(SoundIdActivity.class).setup();
        AndroidHost.idle();
        // Idling after destroy lets work posted by teardown finish, so its native calls are in the
        // printout too.
        activity.pause().stop().destroy();
        AndroidHost.idle();
        System.out.println("The C++ core received " + NativeCalls.calls().size() + " calls:");
        for (NativeCalls.Call call : NativeCalls.calls()) {
            System.out.println("  " + call);
        }
    }

    public static void main(String[] args) {
        // Running through JUnitCore keeps the RunWith runner, so Robolectric still sets up the
        // Android environment and the shadows named in Config.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // System.exit ends the JVM even if threads the app started are still alive, and passes the
        // result on as the exit status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
