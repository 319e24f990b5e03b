/*
 * Static bridge between the app and a remote SoundID service reached over the ISoundIdService
 * binder interface. It prefers an external service in package com.zalnoria.soundid.service and
 * binds the in-app SoundIdServiceImpl only when that fails and the OS allows it. All state is
 * static and shared: the connected proxy, tri-state probe results, bind flags, the sign-in flag
 * and configurations held until sign-in. BindService has to run first; until onServiceConnected
 * sets the proxy, getters return false or empty and setters do nothing. Property-change broadcasts
 * become a bit mask passed to native code.
 */
package com.zalnoria.soundid.systemwide;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.service.SessionInfo;
import com.zalnoria.soundid.service.VersionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class SystemwideController
{
    /**
     * Bit values OR-ed into the mask for onPropertyChanged, so both properties changing gives 2 |
     * 4 = 6.
     */
    private static final int PROPERTY_ID_ACTIVE = 2;
    private static final int PROPERTY_ID_BYPASS = 4;

    /**
     * Assigned only in BindService; setSignedIn uses it to reach a Context and is skipped while it
     * is null.
     */
    private static SoundIdServicePreferences soundIdPreferences;
    /**
     * Null before the first connect, after a disconnect and after UnbindService, so every remote
     * call checks it first.
     */
    private static ISoundIdService soundIdService;
    /**
     * One connection object serves both the system bind and the app bind, so unbindService with it
     * releases whichever binding was made.
     */
    private static final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Timber.d("onServiceConnected");
            soundIdService = ISoundIdService.Stub.asInterface(iBinder);
            try
            {
                Timber.d(
                        "available = %b, active = %b, bypassed = %b",
                        soundIdService.getAvailable(),
                        soundIdService.getActive(),
                        soundIdService.getBypass());
                VersionInfo versionInfo = soundIdService.getVersion();
                // An older service version is only logged; the connection is kept and used anyway.
                if (VersionInfo.CompareVersions(versionInfo.serviceVersion, "1.0.9") < 0)
                {
                    Timber.w("onServiceConnected() version mismatch %s < %s", versionInfo.serviceVersion, "1.0.9");
                }
                // Analytics settings held from before sign-in are pushed on every (re)connection.
                if (preSignInAnalyticsConfiguration != null)
                {
                    Timber.d("onServiceConnected() set preSignInAnalyticsConfiguration = " + preSignInAnalyticsConfiguration);
                    soundIdService.setAnalyticsConfiguration(preSignInAnalyticsConfiguration);
                }
            }
            catch (RemoteException e)
            {
                // A remote failure here still leaves soundIdService set.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Timber.e("onServiceDisconnected");
            // After an unexpected disconnect the binding stays in place, and the system may call
            // onServiceConnected again when the service restarts.
            soundIdService = null;
        }
    };
    private static final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Broadcasts that arrive before a connection, or after unbinding, are ignored
            // completely.
            if (soundIdService == null)
            {
                Timber.w("BroadcastReceiver::onReceive soundIdService == null");
                return;
            }

            String[] changedProperties = intent.getStringArrayExtra("PROPERTY_CHANGED");
            if (changedProperties != null)
            {
                // The extra is a list of property names, and the set removes duplicates.
                Set<String> names = new HashSet<>(Arrays.asList(changedProperties));
                // For example, {"BYPASS", "ACTIVE"} gives 4 | 2 = 6; unknown names add nothing.
                int flags = 0;
                try
                {
                    if (names.contains("BYPASS"))
                    {
                        Timber.d(
                                "PROPERTY_NAME_BYPASS %s",
                                soundIdService.getBypass() ? "true" : "false"
                        );
                        flags |= PROPERTY_ID_BYPASS;
                    }
                    if (names.contains("ACTIVE"))
                    {
                        Timber.d(
                                "PROPERTY_NAME_ACTIVE %s",
                                soundIdService.getActive() ? "true" : "false"
                        );
                        flags |= PROPERTY_ID_ACTIVE;
                    }
                }
                catch (RemoteException e)
                {
                    // Flags set before a failing call are kept. If getBypass succeeds and
                    // getActive throws, the mask passed on is 4.
                    Timber.e(e, "Could not get properties from SoundIdService");
                }
                // The native callback runs only when at least one known property was named.
                if (flags != 0)
                {
                    onPropertyChanged(flags);
                }
            }

            // The session callback depends only on the action, whether or not the PROPERTY_CHANGED
            // extra was present.
            if (intent.getAction().equals("com.zalnoria.soundid.service.ACTION_UPDATE"))
            {
                onActiveSessionChanged();
            }
        }
    };
    /**
     * Probe results: -1 means not tried, 0 means bind refused or failed and is not retried, 1
     * means bound.
     */
    private static int isSysService = -1;
    private static int isAppService = -1;
    /**
     * True only while this class holds a binding of that kind, which UnbindService uses to decide
     * what to release.
     */
    private static boolean hasBoundAppService = false;
    private static boolean hasBoundSysService = false;
    /**
     * Decides whether curve and analytics configurations go to the service at once or are held for
     * signIn.
     */
    private static boolean hasSignedIn = false;
    private static Configuration preSignInConfiguration = null;
    private static AnalyticsConfiguration preSignInAnalyticsConfiguration = null;
    // Device models that may start the app service regardless of the Android version
    private static final Set<String> esiDeviceModels = new HashSet<>(Arrays.asList("GWAT8_1", "GWAT10_1", "GWAT8-1", "GWAT10-1"));


    /**
     * False when not connected or when the remote call throws; the log also shows the probe and
     * bind state.
     */
    public static boolean getAvailable()
    {
        boolean avl = false;
        try
        {
            avl = null != soundIdService
                    && soundIdService.getAvailable();
        }
        catch (RemoteException e)
        {
            //ignore
        }
        Timber.d(
                "getAvailable %b, soundIdService = %b, isSysService = %b, isAppService = %b, hasBoundSysService= %b, hasBoundAppService = %b",
                avl,
                null != soundIdService,
                (isSysService == 1),
                (isAppService == 1),
                hasBoundSysService,
                hasBoundAppService
        );

        return avl;
    }


    public static boolean getActive()
    {
        boolean active = false;
        try
        {
            active = null != soundIdService && soundIdService.getActive();
        }
        catch (RemoteException ignored)
        {
        }
        Timber.d("getActive %b", active);
        return active;
    }


    /**
     * Returns the app names of the remote sessions in the service's order. The list is empty when
     * not connected or when the call fails.
     */
    public static ArrayList<String> getActiveSessions()
    {
        ArrayList<String> appNames = new ArrayList<>();
        try
        {
            if (soundIdService != null)
            {
                SessionInfo[] sessions = soundIdService.getActiveSessions();
                if (sessions.length > 0)
                {
                    for (SessionInfo session : sessions)
                    {
                        appNames.add(session.appName);
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            Timber.e(e, "getActiveSessions() Failed to get apps names that are currently playing music");
        }
        return appNames;
    }


    /**
     * Dropped silently when not connected; the value is not stored for a later connection.
     */
    public static void setActive(boolean v)
    {
        Timber.d("setActive %b", v);
        try
        {
            if (soundIdService != null)
            {
                soundIdService.setActive(v);
            }
        }
        catch (RemoteException e)
        {
            Timber.e("Could not set isActive " + v + " state to SoundIdService");
        }
    }


    public static boolean getBypass()
    {
        boolean bypass = false;
        try
        {
            bypass = null != soundIdService && soundIdService.getBypass();
        }
        catch (RemoteException e)
        {
            Timber.e("Could not get isBypassed state from SoundIdService");
        }
        Timber.d("getBypass %b", bypass);
        return bypass;
    }

    public static void setBypass(boolean v)
    {
        Timber.d("setBypass %b", v);
        try
        {
            if (soundIdService != null)
            {
                soundIdService.setBypass(v);
            }
        }
        catch (RemoteException e)
        {
            Timber.e(e, "Could not setBypass " + v + "to SoundIDService");
        }
    }

    /**
     * Unlike signIn, this does not send the held configurations. Signing in also cancels the
     * scheduled personalization notification and marks it shown, provided BindService has created
     * the preferences.
     */
    public static void setSignedIn(boolean signedIn)
    {
        Timber.d("setSignedIn %s", signedIn);
        hasSignedIn = signedIn;
        if (soundIdService != null) {
            try {
                soundIdService.setSignedIn(signedIn);
            } catch (RemoteException e) {
                Timber.d("setSignedIn() Failed to send configuration to SoundID Service");
            }
        }
        if (signedIn && soundIdPreferences != null)
        {
            NotificationPublishingReceiver.cancelPendingPersonalizationNotification(soundIdPreferences.getContext());
            soundIdPreferences.setPersonalizationNotificationShown();
        }
    }

    /**
     * Sends each held configuration, then clears both holdings whether or not a service was
     * connected to receive them.
     */
    public static void signIn()
    {
        Timber.d("signIn");
        hasSignedIn = true;
        if (soundIdService != null) {
            try {
                soundIdService.setSignedIn(true);
                if (preSignInConfiguration != null) {
                    Timber.d("signIn() set preSignInConfiguration");
                    soundIdService.setConfiguration(preSignInConfiguration);
                }
                if (preSignInAnalyticsConfiguration != null) {
                    Timber.d("signIn() set preSignInAnalyticsConfiguration");
                    soundIdService.setAnalyticsConfiguration(preSignInAnalyticsConfiguration);
                }
            } catch (RemoteException e) {
                Timber.d("signIn() Failed to send configuration to SoundID Service");
            }
        }
        preSignInConfiguration = null;
        preSignInAnalyticsConfiguration = null;
    }

    /**
     * Clears the holdings and, if connected, resets the service with empty Configuration and
     * AnalyticsConfiguration objects.
     */
    public static void signOut()
    {
        Timber.d("signOut");
        hasSignedIn = false;
        preSignInConfiguration = null;
        preSignInAnalyticsConfiguration = null;
        if (soundIdService != null)
        {
            try
            {
                soundIdService.setSignedIn(false);
                soundIdService.setConfiguration(new Configuration());
                soundIdService.setAnalyticsConfiguration(new AnalyticsConfiguration());
            }
            catch (RemoteException e)
            {
                Timber.d("Failed to send empty curves to SoundID Service");
            }
        }
    }

    /**
     * With isEnabled false the other arguments are ignored and an empty configuration is used.
     * Before sign-in the value is held and sent by signIn or on the next onServiceConnected.
     */
    public static void setAnalyticsConfiguration(boolean isEnabled,
                                                 String fixedCurvesName,
                                                 String afLeftCurveHash,
                                                 String afRightCurveHash,
                                                 String appId,
                                                 String deviceId)
    {
        AnalyticsConfiguration analyticsConfiguration = isEnabled
                ? new AnalyticsConfiguration(fixedCurvesName,
                afLeftCurveHash,
                afRightCurveHash,
                appId,
                deviceId) : new AnalyticsConfiguration();
        if (hasSignedIn) {
            preSignInAnalyticsConfiguration = null;
            Timber.d("setAnalyticsConfiguration(isEnabled - %b)", isEnabled);
            if (soundIdService != null) {
                try {
                    soundIdService.setAnalyticsConfiguration(analyticsConfiguration);
                } catch (RemoteException e) {
                    Timber.w("Failed to send analytics configuration to SoundID Service");
                }
            }
        } else {
            preSignInAnalyticsConfiguration = analyticsConfiguration;
            Timber.w("setAnalyticsConfiguration(isEnabled - %b) to preSignInAnalyticsConfiguration", isEnabled);
        }
    }

    public static void setFinalCurves(String profileName, float[] freqs, float[] leftCurves, float[] rightCurves)
    {
        // Empty freqs gives an empty Configuration. A null or empty profileName becomes "SoundID
        // app", and both channels share the same frequency array.
        Configuration configuration = freqs.length != 0 ?
                new Configuration(
                        profileName != null && !profileName.isEmpty() ? profileName : "SoundID app",
                        new AFResponse(freqs, leftCurves),
                        new AFResponse(freqs, rightCurves)
                ) : new Configuration();
        if (hasSignedIn) {
            Timber.d("setFinalCurves %s %d", profileName, freqs.length);
            preSignInConfiguration = null;
            if (soundIdService != null) {
                try {
                    soundIdService.setConfiguration(configuration);
                } catch (RemoteException e) {
                    Timber.d("Failed to send final curves to SoundID service");
                }
            }
        } else {
            Timber.w("setFinalCurves %s %d to preSignInConfiguration. Not signed in.", profileName, freqs.length);
            preSignInConfiguration = configuration;
        }
    }

    private static boolean connectSystemService(Context context)
    {
        // Once a system bind has failed, no further attempt is made for the life of the process.
        if (isSysService == 0)
        {
            return false;
        }
        try
        {
            // The intent names an action and a package, which is enough for bindService, since
            // implicit service intents are rejected from Android 5 on.
            Intent intent = new Intent("SoundIdServiceImpl");
            intent.setPackage("com.zalnoria.soundid.service");
            boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Timber.d("connectSystemService() %b", ret);
            if (ret)
            {
                IntentFilter filter = new IntentFilter("com.zalnoria.soundid.service.ACTION_UPDATE");
                // The receiver is registered only after a successful bind, so UnbindService's
                // unregister always matches a registration. RECEIVER_EXPORTED lets broadcasts from
                // the other package arrive.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                isSysService = 1;
                return true;
            }
            else
            {
                isSysService = 0;
                return false;
            }
        }
        catch (SecurityException e)
        {
            // Thrown when the service needs a permission this app lacks; it is recorded as 0 so it
            // is not retried.
            isSysService = 0;
            Timber.e(e, "connectSystemService()");
            return false;
        }
    }

    private static boolean connectLocalService(Context context)
    {
        // A failed app bind is also permanent for the process.
        if (isAppService == 0)
        {
            return false;
        }
        try
        {
            boolean ret = context.bindService(new Intent(context, SoundIdServiceImpl.class),
                    connection, Context.BIND_AUTO_CREATE);
            Timber.d("connectLocalService() %b", ret);
            if (ret)
            {
                IntentFilter filter = new IntentFilter("com.zalnoria.soundid.service.ACTION_UPDATE");
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                isAppService = 1;
                return true;
            }
            else
            {
                isAppService = 0;
                return false;
            }
        }
        catch (SecurityException e)
        {
            isAppService = 0;
            Timber.e(e, "connectLocalService()");
            return false;
        }
    }

    private static boolean canStartAppService()
    {
        try
        {
            // Only the major number of RELEASE counts: "13" is 13 and "8.1.0" is 8.
            int Version = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            // True on release 9 or later, or on the listed models from one manufacturer. For
            // example, "8.1.0" on another model gives false.
            return (Version >= 9)
                    || ("deejoy".equals(Build.MANUFACTURER) && esiDeviceModels.contains(Build.MODEL));
        }
        catch (Exception e)
        {
            Timber.d("Something went wrong.");
            return false;
        }
    }

    /**
     * A cached app-bind result comes first. Otherwise the external service is probed once with a
     * throwaway connection that is released at once, and true comes back only if no system service
     * answered. For example, on release 10 with no external package, the bind fails, isSysService
     * becomes 0 and the result is true.
     */
    public static boolean CanUseLocalService(Context context)
    {
        if (!canStartAppService())
        {
            return false;
        }
        if (isAppService != -1)
        {
            return isAppService == 1;
        }
        if (isSysService == -1)
        {
            ServiceConnection dummyConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
                {
                }

                public void onServiceDisconnected(ComponentName paramComponentName)
                {
                }
            };
            Intent intent = new Intent("SoundIdServiceImpl");
            intent.setPackage("com.zalnoria.soundid.service");
            boolean ret = context.bindService(intent, dummyConnection, Context.BIND_AUTO_CREATE);
            Timber.d("CanUseLocalService() isSysService == -1, ret = %b", ret);
            if (ret)
            {
                context.unbindService(dummyConnection);
            }
            isSysService = (ret ? 1 : 0);
        }
        if (isSysService == 1)
        {
            Timber.d("CanUseLocalService() isSysService == 1 -> false");
            return false;
        }
        return true;
    }


    /**
     * Keeps the first preferences created and returns early if already connected. It binds the
     * system service first and tries the app service only when that fails and the OS check allows
     * it.
     */
    public static void BindService(Context context)
    {
        if (soundIdPreferences == null)
        {
            soundIdPreferences = new SoundIdServicePreferences(context);
        }
        if (soundIdService != null)
        {
            Timber.w("BindService() soundIdService != null");
            return;
        }

        // Releases any binding still waiting for onServiceConnected, so the shared connection and
        // receiver are not bound or registered twice.
        UnbindService(context);

        hasBoundSysService = connectSystemService(context);
        if (!hasBoundSysService && canStartAppService())
        {
            hasBoundAppService = connectLocalService(context);
        }
        Timber.v("BindService() hasBoundSysService = %b, hasBoundAppService = %b",
                hasBoundSysService,
                hasBoundAppService
        );
    }

    public static void UnbindService(Context context)
    {
        try
        {
            Timber.d("UnbindService() hasBoundSysService = %b, hasBoundAppService = %b",
                    hasBoundSysService,
                    hasBoundAppService
            );

            // An explicit unbindService does not trigger onServiceDisconnected, so the proxy is
            // cleared here by hand.
            soundIdService = null;

            if (hasBoundAppService)
            {
                // The flag is cleared before the calls, so an exception still leaves it false. The
                // catch below absorbs errors such as unregistering a receiver that was never
                // registered.
                hasBoundAppService = false;
                context.unregisterReceiver(receiver);
                context.unbindService(connection);
            }

            if (hasBoundSysService)
            {
                hasBoundSysService = false;
                context.unregisterReceiver(receiver);
                context.unbindService(connection);
            }
        }
        catch (Exception e)
        {
            Timber.e(e, "UnbindService()");
        }
    }

    public static void addSentryBreadcrumb(String crumb, String category)
    {
        // Dropped when not connected; the service call takes the category before the crumb.
        if (null != soundIdService)
        {
            try
            {
                soundIdService.addSentryBreadcrumb(category, crumb);
            }
            catch (RemoteException e)
            {
                Timber.d("Failed to add sentry breadcrumb to SoundID service");
            }
        }
    }


    /**
     * Implemented in native code, which has to be loaded before a broadcast calls it, or the JVM
     * throws UnsatisfiedLinkError.
     */
    private static native void onPropertyChanged(int propertyFlags);

    private static native void onActiveSessionChanged();
}
