/*
 * Drives a Quick Settings tile that shows and toggles the bypass flag of the app's bound AIDL
 * service. While the tile is listening, it registers a receiver for update broadcasts and binds
 * the service. The connection callback stores the proxy and redraws the tile, and so does any
 * broadcast naming BYPASS or ACTIVE. refreshTile asks the service for sign-in and bypass state and
 * maps them onto a tile state. A click either opens the sign-in activity or flips bypass, and the
 * static start and stop methods enable or disable this component in the package manager.
 */
package com.zalnoria.soundid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.zalnoria.soundid.service.ISoundIdService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SoundIdTileService extends TileService {
    private static final String TAG = "SoundIdTileService";

    private ISoundIdService soundIdService = null;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] properties = intent.getStringArrayExtra("PROPERTY_CHANGED");
            if (properties != null) {
                // Building a set means a broadcast naming both BYPASS and ACTIVE, or naming one
                // twice, still causes a single refresh; other property names are ignored.
                Set<String> propertySet = new HashSet<String>(Arrays.asList(properties));
                boolean refresh = false;
                if (propertySet.contains("BYPASS")) {
                    Log.d(TAG, "PROPERTY_NAME_BYPASS");
                    refresh = true;
                }
                if (propertySet.contains("ACTIVE")) {
                    Log.d(TAG, "PROPERTY_NAME_ACTIVE");
                    refresh = true;
                }
                if (refresh) {
                    refreshTile();
                }
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service has connected");
            // asInterface wraps the binder in the AIDL proxy, and the refresh that follows
            // replaces whatever state the tile showed before the bind.
            soundIdService = ISoundIdService.Stub.asInterface(service);
            refreshTile();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has unexpectedly disconnected");
            // With the proxy gone, refreshTile falls back to not signed in and onClick only logs.
            soundIdService = null;
        }
    };

    public static void start(Context context) {
        Log.d(TAG, "start");
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app process alive while enabling, whereas stop passes 0, so
        // disabling the tile may let the system kill the app.
        pm.setComponentEnabledSetting(new ComponentName(context, SoundIdTileService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void stop(Context context) {
        Log.d(TAG, "stop");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, SoundIdTileService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    public static boolean isStartEnabled(Context context) {
        Log.d(TAG, "isStartEnabled");
        PackageManager pm = context.getPackageManager();
        // Only an explicit ENABLED setting counts; the DEFAULT state returns false even if the
        // manifest enables the component.
        return pm.getComponentEnabledSetting(new ComponentName(context, SoundIdTileService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void refreshTile() {
        Log.d(TAG, "refreshTile");
        Tile tile = getQsTile();
        // These defaults apply when no service is bound, so from Android 9 on an unbound tile is
        // shown inactive.
        boolean isSignedIn = false;
        boolean isBypassed = false;
        try {
            if (soundIdService != null) {
                isSignedIn = soundIdService.isSignedIn();
            }
            if (soundIdService != null) {
                isBypassed = soundIdService.getBypass();
            }
        } catch (RemoteException remoteException) {
            // A remote failure in either call forces the not-signed-in branch, whatever bypass
            // value was read.
            isSignedIn = false;
        }

        if (tile != null) {
            // Below Android 9 (API 28) the tile is always unavailable, regardless of what the
            // service reports.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Log.d(TAG, "refreshTile version less than 9 STATE_UNAVAILABLE");
                tile.setState(Tile.STATE_UNAVAILABLE);
            } else if (!isSignedIn) {
                Log.d(TAG, "refreshTile not signed in STATE_INACTIVE");
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                // Example: signed in with bypass false gives STATE_ACTIVE and "SoundID enabled";
                // signed in with bypass true gives STATE_INACTIVE and "SoundID bypassed".
                if (!isBypassed) {
                    Log.d(TAG, "refreshTile STATE_ACTIVE");
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.setContentDescription("SoundID enabled");
                } else {
                    Log.d(TAG, "refreshTile STATE_INACTIVE");
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.setContentDescription("SoundID bypassed");
                }
            }
            // Changes made to the Tile object show in the panel only after updateTile.
            tile.updateTile();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        Log.d(TAG, String.format("onStartCommand %d -> %d", result, TileService.START_STICKY));
        // The superclass result is only logged; START_STICKY asks the system to recreate the
        // service if it is killed.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // No bind has happened yet at creation, so the proxy is still null, and getQsTile may
        // return null, which refreshTile skips.
        refreshTile();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        try {
            IntentFilter filter = new IntentFilter("com.zalnoria.soundid.service.ACTION_UPDATE");
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

            // The implicit action is limited to this app by setPackage, since binding with an
            // implicit intent needs an explicit package on current Android.
            Intent intent = new Intent("SoundIdService");
            intent.setPackage(getPackageName());
            boolean result = bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "onStartListening Bind result: " + result);
        } catch (Exception exception) {
            // Any failure while registering or binding is only logged, leaving the tile in its
            // previous state.
            Log.d(TAG, "onStartListening exception: " + exception.toString());
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Log.d(TAG, "onStopListening");
        unregisterReceiver(receiver);

        // Unbinding happens only once onServiceConnected has set the proxy.
        if (soundIdService != null) {
            unbindService(connection);
            // Drop the reference to the service so it can be garbage collected.
            soundIdService = null;
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.d(TAG, "onTileAdded");
        refreshTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (soundIdService != null) {
            try {
                // Clicks while not signed in open the sign-in screen instead of touching bypass.
                if (!soundIdService.isSignedIn()) {
                    Log.d(TAG, "onClick opening SoundIdActivity");

                    try {
                        // Looking the activity up by name means this class needs no compile-time
                        // reference to it.
                        Class<?> clazz = Class.forName("com.zalnoria.soundid.mobile.SoundIdActivity");
                        Intent startActivity = new Intent(this, clazz);
                        // NEW_TASK is needed because the activity is started from a service
                        // context, not from an activity.
                        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startActivity);
                    }
                    catch(ClassNotFoundException ex) {
                        Log.e(TAG, "Could not start SoundIdActivity", ex);
                    }
                } else {
                    // The current flag is read and its inverse written, e.g. false becomes true;
                    // the tile is not redrawn here, only on a later refresh such as a broadcast
                    // naming BYPASS.
                    boolean isBypassed = soundIdService.getBypass();
                    Log.d(TAG, String.format("onClick isBypassed %b -> %b", isBypassed, !isBypassed));
                    soundIdService.setBypass(!isBypassed);
                }
            } catch (RemoteException remoteException) {
                Log.e(TAG, String.format("onClick RemoteException %s", remoteException));
                // The redraw queries the service again, and a second remote failure shows the tile
                // as not signed in.
                refreshTile();
            }
        } else {
            Log.e(TAG, "onClick soundIdService == null");
            refreshTile();
        }
    }
}
