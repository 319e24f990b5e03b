/*
 * Static bridge between native code and a bound ISoundIdService. BindService binds either a
 * service in another package or, failing that and where canStartAppService allows, the in-app
 * SoundIdService; both paths use one shared ServiceConnection that stores the binder in
 * soundIdService. Getters and setters forward to that binder, and return false or do nothing while
 * it is null or a RemoteException occurs. Configurations set before signIn are parked in the
 * preSignIn fields and sent by signIn, while signOut clears them and pushes empty ones. Property
 * changes, at connection and from ACTION_UPDATE broadcasts, reach native code as bit flags through
 * onPropertyChanged.
 */
package com.zalnoria.truefi.mobile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalnoria.soundid.mobile.SoundIdService;
import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.service.VersionInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SystemwideController {

    public static final String TAG = "SystemwideController";

    /**
     * Binder set by onServiceConnected and cleared by onServiceDisconnected and UnbindService;
     * each forwarding method checks it for null before calling.
     */
    private static ISoundIdService soundIdService = null;

    /**
     * Bit flags OR-ed together for onPropertyChanged; for example, a broadcast naming both BYPASS
     * and ACTIVE yields 4 | 2 = 6.
     */
    private final static int PROPERTY_ID_AVAILABLE = 1;
    private final static int PROPERTY_ID_ACTIVE    = 2;
    private final static int PROPERTY_ID_BYPASS    = 4;
    /**
     * Three states: -1 means not yet tried, 0 means the bind failed or was refused, 1 means it
     * bound. Nothing resets it to -1, so after a 0 connectSystemService always returns false.
     * CanUseLocalService can also set it with a probe bind.
     */
    private static int isSysService = -1;
    /**
     * Same three states for the in-app service, read by connectLocalService and
     * CanUseLocalService.
     */
    private static int isAppService = -1;
    /**
     * Records which binding BindService made; UnbindService unregisters and unbinds only for a
     * flag that is true, then clears it.
     */
    private static boolean hasBoundAppService = false;
    private static boolean hasBoundSysService = false;
    /**
     * Decides whether the configuration setters send to the service at once or park the value in
     * the preSignIn fields.
     */
    private static boolean hasSignedIn = false;

    /**
     * Holds only the latest value set while signed out, because each call overwrites it.
     */
    private static Configuration preSignInConfiguration = null;
    private static AnalyticsConfiguration preSignInAnalyticsConfiguration = null;

    /**
     * Models that let canStartAppService allow the in-app service below major release 9, but only
     * when Build.MANUFACTURER also matches.
     */
    private static final Set<String> esiDeviceModels = new HashSet<>(Arrays.asList("GWAT8_1", "GWAT10_1", "GWAT8-1", "GWAT10-1"));

    /**
     * Returns false both when no service is bound and when the remote call throws. The binding
     * state is logged with the result so the two cases can be told apart.
     */
    public static boolean getAvailable() {
        boolean isAvailable = false;
        try {
            if (soundIdService != null)
                isAvailable = soundIdService.getAvailable();
        } catch (RemoteException e) {
        }
        Log.d(TAG, String.format("getAvailable %b, soundIdService = %b, isSysService = %d, isAppService = %d, hasBoundSysService= %b, hasBoundAppService = %b",
                             isAvailable,
                             soundIdService != null,
                             isSysService,
                             isAppService,
                             hasBoundSysService,
                             hasBoundAppService
                            ));
        return isAvailable;
    }

    /**
     * As with getAvailable, a false result covers both an unbound service and a failed call.
     */
    public static boolean getActive() {
        boolean isActive = false;
        try {
            if (soundIdService != null)
                isActive = soundIdService.getActive();
        } catch (RemoteException e) {
        }
        Log.d(TAG, String.format("getActive %b", isActive));
        return isActive;
    }

    /**
     * The request is dropped when unbound or when the call fails; nothing is queued for a later
     * connection.
     */
    public static void setActive(boolean isActive) {
        Log.d(TAG, String.format("setActive %b", isActive));
        try {
            if (soundIdService != null)
                soundIdService.setActive(isActive);
        } catch (RemoteException e) {
        }
    }

    public static boolean getBypass() {
        boolean isByPass = false;
        try {
            if (soundIdService != null) {
                isByPass = soundIdService.getBypass();
            }
        } catch (RemoteException e) {
        }
        Log.d(TAG, String.format("getBypass %b", isByPass));
        return isByPass;
    }

    public static void setBypass(boolean isByPass) {
        Log.d(TAG, String.format("setBypass %b", isByPass));
        try {
            if (soundIdService != null)
                soundIdService.setBypass(isByPass);
        } catch (RemoteException e) {
        }
    }

    /**
     * Sets the flag before flushing, so later setters go straight to the service. The parked
     * values are cleared even when no service is bound or sending fails, so they are never
     * replayed on a later connection.
     */
    public static void signIn() {
                  
        Log.d(TAG, String.format("signIn"));
        
        hasSignedIn = true;
        
        if (soundIdService != null) {
            
            // Both sends share one try block: the configuration goes first, and if that call
            // throws, the analytics configuration is not sent.
            try {
                if (preSignInConfiguration != null) { 
                    
                    Log.d(TAG, "signIn() set preSignInConfiguration");
                    
                    soundIdService.setConfiguration(preSignInConfiguration);
                }
                
                if (preSignInAnalyticsConfiguration != null) { 
                    
                    Log.d(TAG, "signIn() set preSignInAnalyticsConfiguration");
                    
                    soundIdService.setAnalyticsConfiguration(preSignInAnalyticsConfiguration);
                }
            }
            catch (RemoteException e) {
                Log.d(TAG, "signIn() Failed to send configuration to SoundID Service");
                }
        }
        
        preSignInConfiguration = null;
        preSignInAnalyticsConfiguration = null;
    }
    
    /**
     * Clears the flag and the parked values, then overwrites whatever the service holds with
     * default-constructed configurations. A failed send leaves only a log line.
     */
    public static void signOut() {
                  
        Log.d(TAG, String.format("signOut"));
        
        hasSignedIn = false;
        preSignInConfiguration = null;
        preSignInAnalyticsConfiguration = null;
        
        if (soundIdService != null) {
            
            try {
                soundIdService.setConfiguration(new Configuration());
                
                soundIdService.setAnalyticsConfiguration(new AnalyticsConfiguration());                     
            }
            catch (RemoteException e) {
                Log.d(TAG, "Failed to send empty curves to SoundID Service");
                }
        }
    }

    /**
     * With isTracking false, the five strings are ignored and a default AnalyticsConfiguration is
     * used. When signed in, the value goes to the service at once and is lost if nothing is bound.
     * When signed out, it replaces the parked value for signIn to send.
     */
    public static void setAnalyticsConfiguration(boolean isTracking,
                                                 String trackingId,
                                                 String applicationName,
                                                 String applicationVersion,
                                                 String platformName,
                                                 String platformVersion)
    {
        AnalyticsConfiguration analyticsConfiguration;
        
        if (isTracking)
        {
            analyticsConfiguration = new AnalyticsConfiguration(trackingId, 
                                                                applicationName, 
                                                                applicationVersion, 
                                                                platformName, 
                                                                platformVersion);
        }
        else
        {
            analyticsConfiguration = new AnalyticsConfiguration();                
        }
        
        if (hasSignedIn) {
            
            preSignInAnalyticsConfiguration = null;
            
            Log.d(TAG, String.format("setAnalyticsConfiguration(isEnabled - %b)", isTracking));
            
            if (soundIdService != null)
            {
                try {
                    soundIdService.setAnalyticsConfiguration(analyticsConfiguration);
                }
                catch (RemoteException e) {
                    Log.w(TAG, "Failed to send analytics configuration to SoundID Service");
                    }
            }
            
        } else {
            
            preSignInAnalyticsConfiguration = analyticsConfiguration;
            
            Log.w(TAG, String.format("setAnalyticsConfiguration(isEnabled - %b) to preSignInAnalyticsConfiguration", 
                                     isTracking));
        }
    }
    
    /**
     * An empty freqs array selects a default Configuration; otherwise both channels share freqs,
     * each with its own curve array. A null freqs throws NullPointerException at the length check.
     * The value is routed by sign-in state in the same way as in setAnalyticsConfiguration.
     */
    public static void setFinalCurves(String name, float[] freqs, float[] leftCurves, float[] rightCurves) {
        
        Configuration configuration;
        
        if (freqs.length != 0)
        {
            // A null or empty name falls back to the fixed default name, but the log lines below
            // still print the caller's name.
            String configName = name;
            if (configName == null || configName.isEmpty()) {
                configName = "SoundID app";
            }

            AFResponse leftChannel = new AFResponse(freqs, leftCurves);
            AFResponse rightChannel = new AFResponse(freqs, rightCurves);    
            
            configuration = new Configuration(configName, leftChannel, rightChannel);
            
        }
        else
        {
            configuration = new Configuration();                
        }
        
        if (hasSignedIn) {
            
            Log.d(TAG, String.format("setFinalCurves %s %d", name, freqs.length));
            
            preSignInConfiguration = null;
            
            if (soundIdService != null)
            {
                try {
                    soundIdService.setConfiguration(configuration);
                }
                catch (RemoteException e) {
                    Log.d(TAG, "Failed to send final curves to SoundID service");
                    }
            }
        } else {
            
            Log.w(TAG, String.format("setFinalCurves %s %d to preSignInConfiguration. Not signed in.", name, freqs.length));
            
            preSignInConfiguration = configuration;
        }
    }

    /**
     * Shared by both bind paths, so whichever service binds fills the same soundIdService field
     * and the same receiver is registered.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            soundIdService = ISoundIdService.Stub.asInterface(iBinder);
            try {
                boolean isAvailable = soundIdService.getAvailable();
                // Only availability is pushed to native code on connect; active and bypass are
                // read just for the log line.
                if (isAvailable)
                    onPropertyChanged(PROPERTY_ID_AVAILABLE);
                boolean isActive = soundIdService.getActive();
                boolean isBypassed = soundIdService.getBypass();
                Log.d(TAG, String.format("available = %b, active = %b, bypassed = %b", isAvailable, isActive, isBypassed));

                VersionInfo versions = soundIdService.getVersion();
                // An older service is only logged, not rejected. For example, a service version of
                // 1.0.8 compared with 1.0.9 gives a result below 0 and logs "1.0.8 < 1.0.9".
                String requiredVersion = "1.0.9";
                if (VersionInfo.CompareVersions(versions.serviceVersion, requiredVersion) < 0)
                    Log.w(TAG, String.format("onServiceConnected() version mismatch %s < %s", versions.serviceVersion, requiredVersion));
            } catch (RemoteException e) {
                // A failure here leaves soundIdService set, so later calls still try the binder.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisconnected");
            // After this, every getter returns false until onServiceConnected runs again.
            soundIdService = null;
        }
    };

    /**
     * Reads the PROPERTY_CHANGED string array. BYPASS and ACTIVE become flags, other names are
     * ignored, and onPropertyChanged fires once only when at least one flag is set.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (soundIdService == null) {
                Log.w(TAG, String.format("BroadcastReceiver::onReceive soundIdService == null"));
                return;
            }

            String[] changedProps = intent.getStringArrayExtra("PROPERTY_CHANGED");
            if (changedProps != null) {
                Set<String> props = new HashSet<>(Arrays.asList(changedProps));
                int propFlags = 0;
                // The remote reads serve only the log lines, but a throw skips the rest of the
                // block. If reading bypass throws, for example, no flag is set and ACTIVE is
                // dropped too. Flags set before the throw are still sent.
                try {
                    if (props.contains("BYPASS")) {
                        Log.d(TAG, String.format("PROPERTY_NAME_BYPASS %s", soundIdService.getBypass() ? "true" : "false"));
                        propFlags |= PROPERTY_ID_BYPASS;
                    }
                    if (props.contains("ACTIVE")) {
                        Log.d(TAG, String.format("PROPERTY_NAME_ACTIVE %s", soundIdService.getActive() ? "true" : "false"));
                        propFlags |= PROPERTY_ID_ACTIVE;
                    }
                } catch (RemoteException e) {
                }
                if (propFlags != 0)
                    onPropertyChanged(propFlags);
            }
        }
    };

    /**
     * Binds by action and package. On success it registers the receiver for update broadcasts and
     * records 1; on refusal or SecurityException it records 0, so later calls return false at
     * once.
     */
    private static boolean connectSystemService(Context parent) {
        if (isSysService == 0)
            return false;

        try {
            // Setting the package makes the intent explicit, which bindService requires from
            // Android 5.0 on.
            Intent serviceIntent = new Intent("SoundIdService");
            serviceIntent.setPackage("com.zalnoria.soundid.service");
            boolean bound = parent.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, String.format("connectSystemService() %b", bound));

            if (bound) {
                IntentFilter filter = new IntentFilter("com.zalnoria.soundid.service.ACTION_UPDATE");
                parent.registerReceiver(receiver, filter);

                isSysService = 1;
                return true;
            }

            isSysService = 0;
            return false;
        } catch (SecurityException e) {
            isSysService = 0;
            Log.w(TAG, String.format("connectSystemService() SecurityException %s", e));
            return false;
        }
    }

    /**
     * Follows the same steps as connectSystemService, but binds the SoundIdService class inside
     * this app and records the result in isAppService.
     */
    private static boolean connectLocalService(Context parent) {
        if (isAppService == 0)
            return false;

        try {
            Class<?> serviceClass = SoundIdService.class;
            Intent localServiceIntent = new Intent(parent, serviceClass);
            boolean bound = parent.bindService(localServiceIntent, connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, String.format("connectLocalService() %b", bound));

            if (bound) {
                IntentFilter filter = new IntentFilter("com.zalnoria.soundid.service.ACTION_UPDATE");
                parent.registerReceiver(receiver, filter);

                isAppService = 1;
                return true;
            }

            isAppService = 0;
            return false;
        } catch (SecurityException e) {
            isAppService = 0;
            Log.d(TAG, String.format("connectLocalService() SecurityException %s", e));
            return false;
        }
    }

    /**
     * Returns true on major release 9 or higher, or on the listed models when the manufacturer
     * matches. Release "8.1" gives 8 and falls through to the model check. A release string that
     * does not start with digits throws, is caught, and leaves the result false.
     */
    private static boolean canStartAppService()
    {
        boolean canStartService = false;

        try {
            // Only the major version counts, so "8.1" is 8.
            if (Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]) >= 9) {
                canStartService = true;
            }
            else if ("deejoy".equals(android.os.Build.MANUFACTURER) &&
                    esiDeviceModels.contains(android.os.Build.MODEL)) {
                canStartService = true;
            }
        } catch (Exception e) {
            Log.d("canStartAppService", "Something went wrong.");
        }

        return canStartService;
    }

    /**
     * Returns false when canStartAppService refuses, and otherwise lets a cached isAppService
     * answer win. If the other-package service has not been tried yet, a short-lived bind probes
     * it. The in-app service counts as usable only when that service is unavailable. A true result
     * is not cached in isAppService.
     */
    public static boolean CanUseLocalService(Context parent) {
        if (!canStartAppService())
            return false;

        if (isAppService != -1)
            return (isAppService == 1);

        if (isSysService == -1) {
            ServiceConnection otherConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };

            Intent serviceIntent = new Intent("SoundIdService");
            serviceIntent.setPackage("com.zalnoria.soundid.service");
            // The probe uses its own empty connection, so the shared connection and soundIdService
            // are left untouched.
            boolean ret = parent.bindService(serviceIntent, otherConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, String.format("CanUseLocalService() isSysService == -1, ret = %b", ret));
            if (ret)
                parent.unbindService(otherConnection);
            // Caching the probe result means a later connectSystemService skips binding when the
            // probe failed.
            isSysService = ret ? 1 : 0;
        }

        if (isSysService == 1) {
            Log.d(TAG, String.format("CanUseLocalService() isSysService == 1 -> false"));
            return false;
        }

        return true;
    }

    /**
     * Does nothing while a binder is held. Otherwise it tries the other-package service and falls
     * back to the in-app one only when that fails and canStartAppService allows. Binding is
     * asynchronous, so soundIdService stays null until onServiceConnected runs.
     */
    public static void BindService(Context parent) {
        if (soundIdService != null) {
            Log.w(TAG, String.format("BindService() soundIdService != null"));
            return;
        }

        // Releases a bind whose connection never arrived, so its receiver and connection are
        // dropped before they are registered again.
        UnbindService(parent);

        hasBoundSysService = connectSystemService(parent);
        if (!hasBoundSysService && canStartAppService())
            hasBoundAppService = connectLocalService(parent);

        Log.v(TAG, String.format("BindService() hasBoundSysService = %b, hasBoundAppService = %b", hasBoundSysService, hasBoundAppService));
    }

    /**
     * Clears soundIdService at once, without waiting for onServiceDisconnected. Each flag is
     * cleared before its unregister and unbind calls, so an exception from those calls still
     * leaves the flag false; the exception is only logged.
     */
    public static void UnbindService(Context parent) {
        try {
            Log.d(TAG, String.format("UnbindService() hasBoundSysService = %b, hasBoundAppService = %b", hasBoundSysService, hasBoundAppService));
            soundIdService = null;

            if (hasBoundAppService) {
                hasBoundAppService = false;

                parent.unregisterReceiver(receiver);
                parent.unbindService(connection);
            }

            if (hasBoundSysService) {
                hasBoundSysService = false;

                parent.unregisterReceiver(receiver);
                parent.unbindService(connection);
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("UnbindService() exception %s", e));
        }
    }

    /**
     * Implemented in native code; receives the PROPERTY_ID bit mask from onServiceConnected and
     * from the receiver.
     */
    private static native void onPropertyChanged(int prop);
}
