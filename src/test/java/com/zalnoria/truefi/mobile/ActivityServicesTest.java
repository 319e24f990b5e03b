/*
 * Tests the methods SoundIdActivity offers the native core: captured links, the Spotify sign-in
 * result, settings screens, vibration, soft-input mode and Facebook events. Each test starts from
 * a fully set-up activity with recorded native calls and started activities cleared. It then
 * checks the intents the activity started, the calls NativeCalls recorded and what Robolectric's
 * shadows saw.
 */
package com.zalnoria.truefi.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.zalnoria.soundid.mobile.SoundIdActivity;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import qtcore.NativeCalls;

/** The services the activity offers Qt's C++ core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class ActivityServicesTest {

    private SoundIdActivity activity;

    @Before
    public void launch() {
        // phone() runs before the activity is built, so providers and bindable services exist when
        // the activity is created.
        AndroidHost.phone();
        activity = Robolectric.buildActivity(SoundIdActivity.class).setup().get();
        // Clearing after setup keeps native calls and activity starts made during launch out of
        // every test's counts.
        NativeCalls.clear();
        shadowOf(app()).clearNextStartedActivities();
    }

    private static Intent browsable(String uri) {
        // ACTION_VIEW with the BROWSABLE category is the form a link opened from a browser takes.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void capturedUriGoesToTheCoreAndElsewhereWhenNotTaken() {
        // The answer is what the core returns for the captured URI. True means it took the URI, so
        // no activity starts; false below sends the same URI on as a VIEW intent.
        NativeCalls.answer("TrueFiActivityJNI.onUriCaptured", true);
        activity.onNewIntent(browsable("soundid://spotify?code=1"));
        assertEquals("soundid://spotify?code=1", NativeCalls.calls("TrueFiActivityJNI.onUriCaptured").get(0).args[0]);
        assertNull(shadowOf(app()).getNextStartedActivity());

        NativeCalls.answer("TrueFiActivityJNI.onUriCaptured", false);
        activity.onNewIntent(browsable("https://example.com/page"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/page"), opened.getData());
    }

    @Test
    public void spotifySignInCodeReachesTheCoreAndEmptyIsACancel() {
        activity.requestSpotifyCode();
        // The result is delivered by hand with the activity's request code for the Spotify code;
        // only the code extra reaches the core.
        Intent result = new Intent()
                .putExtra(AuthenticationClient.EXTRA_TYPE, "CODE")
                .putExtra(AuthenticationClient.EXTRA_CODE, "auth-code");
        ((BaseActivity) activity).onActivityResult(BaseActivity.AUTH_CODE_REQUEST_CODE, Activity.RESULT_OK, result);
        assertEquals("auth-code", NativeCalls.calls("truefi.SpotifyAuthController.onSpotifyCodeReceived").get(0).args[0]);

        ((BaseActivity) activity).onActivityResult(BaseActivity.AUTH_CODE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled result with null data reaches the core as one cancel call.
        assertEquals(1, NativeCalls.calls("truefi.SpotifyAuthController.onSpotifyAuthCanceled").size());
    }

    @Test
    public void settingsVibrationSoftInputAndFacebookEvents() {
        activity.goToAppSettings();
        // This local named app does not hide the static app() method, since Java keeps variable
        // and method names apart.
        Intent app = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), app.getData());
        activity.goToBTSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        activity.vibrate(40);
        // The shadow reports the last vibration length, 40 milliseconds here.
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        activity.setSoftInputAdjustResize();
        // The mode change goes through the main looper, so it is idled before the window is read.
        // Masking with SOFT_INPUT_MASK_ADJUST keeps only the adjust bits and drops the state bits.
        ShadowLooper.idleMainLooper();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        activity.setSoftInputAdjustNothing();
        ShadowLooper.idleMainLooper();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        activity.enableFacebookEvents(true);
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        // Logging an event is checked only for not throwing.
        activity.logFacebookEvent("personalized");
    }
}
