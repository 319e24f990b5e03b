/*
 * Binds the two SoundID services in Robolectric, starts SoundIdTileService listening, and checks
 * the Quick Settings tile's state and what a click does. After sign-in and an ACTION_UPDATE
 * broadcast that names "ACTIVE", the tile is active; a click then turns bypass on and the tile
 * goes inactive. When not signed in, a click starts SoundIdActivity instead. idle() is called
 * after each step that posts work, before the tile is read.
 */
package com.zalnoria.soundid;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import com.zalnoria.soundid.mobile.SoundIdActivity;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.systemwide.SoundIdAudioEffectServiceImpl;
import com.zalnoria.soundid.systemwide.SoundIdServiceImpl;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The Quick Settings tile shows SoundID's state and toggles bypass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class SoundIdTileServiceTest {

    private ISoundIdService soundId;
    private SoundIdTileService tile;

    @Before
    public void listen() {
        // The effect service is bound first, and then SoundIdServiceImpl is bound under the
        // "SoundIdService" action limited to this app's package.
        AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        ServiceController<SoundIdServiceImpl> service = AndroidHost.bindable(SoundIdServiceImpl.class,
                new Intent("SoundIdService").setPackage(app().getPackageName()));
        // The binder from onBind is wrapped with Stub.asInterface so the test calls the service
        // the way a client would.
        soundId = ISoundIdService.Stub.asInterface(service.get().onBind(null));
        // Android 14's rule for the receivers that an app targeting SDK 34 registers; Robolectric
        // applies it to system broadcasts too, which the services above listen to
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The property is set before the tile service is created, so the receivers it registers
        // are checked under that rule.
        ServiceController<SoundIdTileService> tileService = Robolectric.buildService(SoundIdTileService.class).create();
        tile = tileService.get();
        // The tile has to be listening before getQsTile() reflects the service's state.
        tile.onStartListening();
        idle();
    }

    @After
    public void stopValidating() {
        // Clearing the property keeps the check from carrying over into other tests in the same
        // JVM.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void tileIsActiveWhenSignedInAndClickTogglesBypass() throws Exception {
        soundId.setSignedIn(true);
        // The broadcast names "ACTIVE" as the changed property so the tile reads the new signed-in
        // state.
        app().sendBroadcast(new Intent("com.zalnoria.soundid.service.ACTION_UPDATE")
                .putExtra("PROPERTY_CHANGED", new String[]{"ACTIVE"}));
        idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Clicking while active turns bypass on in the bound service, and the tile then shows as
        // inactive.
        tile.onClick();
        idle();
        assertTrue(soundId.getBypass());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void clickWhenNotSignedInOpensTheApp() {
        // With no sign-in, the tile starts out inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();

        // Robolectric records started activities instead of launching them, so the click's intent
        // can be inspected.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SoundIdActivity.class.getName(), started.getComponent().getClassName());
    }
}
