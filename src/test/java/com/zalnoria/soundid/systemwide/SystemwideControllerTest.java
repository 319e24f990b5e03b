/*
 * Tests SystemwideController end to end under Robolectric. Each test binds the controller to the
 * app's own SoundID services and drives it through its static methods. It then checks the results
 * in stored preferences, in native callbacks recorded by NativeCalls, in Sentry's scope and in the
 * service's foreground notification. Queued main-looper work runs only when idle() is called, so a
 * test idles after any step whose effect it checks next.
 */
package com.zalnoria.soundid.systemwide;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnoria.soundid.R;
import com.zalnoria.soundid.SoundIdNotification;
import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import qtcore.NativeCalls;

/**
 * Qt's C++ core drives the SoundID service through SystemwideController; the
 * service notification and the external calibration broadcast act on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class SystemwideControllerTest {

    // Paired by index with GAINS, which each test passes for both gain arguments of
    // setFinalCurves.
    private static final float[] FREQUENCIES = {100f, 1000f};
    private static final float[] GAINS = {-2f, -4f};
    // Made by bindable, so the service already answers binds; tests keep it to start the service
    // and read its shadow.
    private ServiceController<SoundIdServiceImpl> service;

    @Before
    public void bind() {
        // The library is loaded before clearing. Clearing drops calls recorded by earlier tests,
        // so counts and get(0) below see only this test's calls.
        System.loadLibrary("SoundID");
        NativeCalls.clear();
        // No separate system SoundID service is installed on this phone.
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        // Both services are registered before BindService, because the shadow answers a bind only
        // from what is registered when the bind is made.
        AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        service = AndroidHost.bindable(SoundIdServiceImpl.class);
        // The bind's connection arrives through the main looper, so idle() lets it land before the
        // test body runs.
        SystemwideController.BindService(app());
        idle();
    }

    @After
    public void unbind() {
        // The controller is reached only through static methods, so signing out and unbinding here
        // keeps one test's sign-in, stored profile and binding from reaching the next.
        SystemwideController.signOut();
        SystemwideController.UnbindService(app());
    }

    // Each recorded call's args hold the value given to onPropertyChanged, in order of arrival.
    private static List<NativeCalls.Call> propertyChanges() {
        return NativeCalls.calls("SystemwideController.onPropertyChanged");
    }

    @Test
    public void coreDrivesTheServiceThroughTheController() {
        // Right after setup the controller is bound and available but not yet active.
        assertTrue(SystemwideController.getAvailable());
        assertFalse(SystemwideController.getActive());

        SystemwideController.setFinalCurves("profile", FREQUENCIES, GAINS, GAINS);
        idle();
        // held while signed out
        assertFalse(SystemwideController.getActive());
        // Sign-in applies the held curves: the service turns active and the profile name is stored
        // in SoundIdServicePreferences.
        SystemwideController.signIn();
        idle();
        assertTrue(SystemwideController.getActive());
        assertEquals("profile", new SoundIdServicePreferences(app()).getConfiguration().name);
        // The first property change is the one from sign-in, with value 2, so setFinalCurves while
        // signed out reported none before it.
        assertArrayEquals(new Object[]{2}, propertyChanges().get(0).args);
        assertFalse(NativeCalls.calls("SystemwideController.onActiveSessionChanged").isEmpty());

        // Turning bypass on is the second property change, with value 4.
        SystemwideController.setBypass(true);
        idle();
        assertTrue(SystemwideController.getBypass());
        assertArrayEquals(new Object[]{4}, propertyChanges().get(1).args);

        SystemwideController.setActive(false);
        idle();
        assertFalse(SystemwideController.getActive());
        // Both setters run before one idle(), so 6 here is the 2 reported for active plus the 4
        // reported for bypass.
        SystemwideController.setActive(true);
        SystemwideController.setBypass(false);
        idle();
        // both changes in one call
        assertArrayEquals(new Object[]{6}, propertyChanges().get(propertyChanges().size() - 1).args);
        // Nothing in this test opened an audio session, so the list stays empty even while active.
        assertTrue(SystemwideController.getActiveSessions().isEmpty());

        // The second argument reaches native AnalyticsService.init as its first, and the account
        // is stored in the analytics configuration.
        SystemwideController.setAnalyticsConfiguration(true, "computer", "account", "SoundID", "1.0", "profile-id");
        idle();
        List<NativeCalls.Call> inits = NativeCalls.calls("AnalyticsService.init");
        assertEquals("computer", inits.get(inits.size() - 1).args[0]);
        assertEquals("account", new SoundIdServicePreferences(app()).getAnalyticsConfiguration().userAccountId);
        SystemwideController.addSentryBreadcrumb("crumb", "category");
        List<Breadcrumb> crumbs = new ArrayList<>();
        // Breadcrumbs live in Sentry's scope, so they are copied out through configureScope to
        // look for the one just added.
        Sentry.configureScope(scope -> crumbs.addAll(scope.getBreadcrumbs()));
        assertTrue(crumbs.stream().anyMatch(c -> "crumb".equals(c.getMessage()) && "category".equals(c.getCategory())));

        // Disabling with every other field null is stored as not enabled.
        SystemwideController.setAnalyticsConfiguration(false, null, null, null, null, null);
        idle();
        assertFalse(new SoundIdServicePreferences(app()).getAnalyticsConfiguration().isEnabled);
        // Enabled again without idling, just before sign-out, so the check below shows that
        // sign-out itself clears analytics.
        SystemwideController.setAnalyticsConfiguration(true, "computer", "account", "SoundID", "1.0", "profile-id");

        SystemwideController.signOut();
        idle();
        assertFalse(SystemwideController.getActive());
        // Sign-out also empties the stored profile configuration.
        assertTrue(new SoundIdServicePreferences(app()).getConfiguration().isEmpty());
        // the account's analytics go with it
        assertFalse(new SoundIdServicePreferences(app()).getAnalyticsConfiguration().isEnabled);
    }

    @Test
    public void listedModelOnAnOlderDottedReleaseMayUseTheLocalService() {
        // The release is given in three parts, 8.1.0, together with a manufacturer and model that
        // the controller lists.
        ShadowBuild.setVersionRelease("8.1.0");
        ShadowBuild.setManufacturer("deejoy");
        ShadowBuild.setModel("GWAT8_1");
        assertTrue(SystemwideController.CanUseLocalService(app()));
    }

    @Test
    public void curvesHeldWhileSignedOutAreDroppedBySignOut() {
        // Nothing is idled until after sign-in, so sign-out must drop curves that were only held;
        // the service then stays inactive although a profile was given.
        SystemwideController.setFinalCurves("profile", FREQUENCIES, GAINS, GAINS);
        SystemwideController.signOut();
        SystemwideController.signIn();
        idle();
        assertFalse(SystemwideController.getActive());
    }

    @Test
    public void notificationToggleSwitchesBypassAndRedraws() throws Exception {
        // Here sign-in comes before setFinalCurves, so the curves are applied rather than held.
        SystemwideController.signIn();
        SystemwideController.setFinalCurves("profile", FREQUENCIES, GAINS, GAINS);
        // Starting the service with flags 0 and start id 1 makes it post its foreground
        // notification, read back from its shadow.
        service.startCommand(0, 1);
        idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The toggle is compared by the drawable resource it was created from; with bypass off it
        // shows the switch-on image.
        assertEquals(R.drawable.soundid_notification_switch_on, toggleImage(notification));
        assertEquals(app().getString(R.string.notification_status_not_active), statusText(notification));
        // the ongoing notification's channel lets it show
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                manager.getNotificationChannel(SoundIdNotification.CHANNEL_ID).getImportance());

        // setPackage limits delivery of the broadcast to this app.
        app().sendBroadcast(new Intent("com.zalnoria.soundid.service.BYPASS_ON").setPackage(app().getPackageName()));
        idle();
        assertTrue(SystemwideController.getBypass());
        // The redrawn notification is read from NotificationManager under id 1; with bypass on the
        // toggle shows the switch-off image.
        Notification redrawn = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.soundid_notification_switch_off, toggleImage(redrawn));

        app().sendBroadcast(new Intent("com.zalnoria.soundid.service.BYPASS_OFF").setPackage(app().getPackageName()));
        idle();
        assertFalse(SystemwideController.getBypass());
    }

    @Test
    public void notificationSaysUnavailableWithoutAProfile() {
        // With no sign-in and no profile, the toggle is hidden with INVISIBLE, which still keeps
        // its space in the layout.
        service.startCommand(0, 1);
        idle();
        View view = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app(), null);
        assertEquals("SoundID unavailable", ((TextView) view.findViewById(R.id.systemwideText)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.notificationToggle).getVisibility());
    }

    @Test
    public void externalCalibrationSwitchesSoundIdOffAndStopsTheService() {
        service.startCommand(0, 1);
        idle();
        // The broadcast carries enabledStatus true. The service answers by storing that SoundID
        // should not be active and by stopping itself.
        app().sendBroadcast(new Intent("com.amazon.mp3.SOUNDID_ENABLED_CHANGED").putExtra("enabledStatus", true));
        idle();
        assertFalse(new SoundIdServicePreferences(app()).shouldSoundIdBeActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static int toggleImage(Notification notification) {
        // bigContentView is a RemoteViews, so it is inflated with apply() before views can be
        // looked up by id.
        View view = notification.bigContentView.apply(app(), null);
        // getCreatedFromResId gives the resource the drawable was loaded from, which is what the
        // tests compare.
        return shadowOf(((ImageView) view.findViewById(R.id.notificationToggle)).getDrawable()).getCreatedFromResId();
    }

    private static String statusText(Notification notification) {
        View view = notification.bigContentView.apply(app(), null);
        return ((TextView) view.findViewById(R.id.statusText)).getText().toString();
    }
}
