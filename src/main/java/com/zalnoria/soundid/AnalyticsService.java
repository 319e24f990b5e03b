/*
 * Wraps a native analytics client from soundidservice-lib. The constructor creates the client from
 * the configuration ids and the OS release and keeps its handle in ptr. Each event method forwards
 * that handle to a static native call. destroy frees the handle once and zeroes ptr.
 * firstSystemwideUse also keeps a serialized list of prevVersion values in a file under
 * localFilesDir, so that event goes out once per value.
 */
package com.zalnoria.soundid;

import android.os.Build;
import android.util.Log;

import com.zalnoria.soundid.service.AnalyticsConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

class AnalyticsService {

    private final static String TAG = "ServiceAnalyticsService";

    /**
     * Handle returned by init; it is set to 0 after free so destroy can run more than once.
     */
    private long ptr;
    private File localFilesDir;


    public AnalyticsService(AnalyticsConfiguration config, String packageName, File localFilesDir) {

        Log.d(TAG, String.format("AnalyticsService(%s, %s, %s)", config.computerId, config.userAccountId, config.soundIdProfileId));
        String version = Build.VERSION.RELEASE;
        ptr = AnalyticsService.init(config.computerId, config.userAccountId, config.productName, config.productVersion, version);
        this.localFilesDir = localFilesDir;
    }

    public void destroy() {
        if (ptr != 0) {
            Log.d(TAG, "destroy()");
            AnalyticsService.free(ptr);
            ptr = 0;
        }
    }

    public void firstSystemwideUse(String prevVersion, String headphonesName, String soundIdProfileId, String origDoaminName, int timesOpenedApp) {

        try {
            // On first use the file is created holding an empty list. The list is then read, and
            // if prevVersion is absent the event is sent and the extended list is written back.
            // Any exception, whether from I/O, deserialization or the cast, is printed and
            // swallowed.
            File f = new File(localFilesDir, "userid-cache.txt");
            if(!f.exists()) {
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(localFilesDir.getAbsolutePath() + "/userid-cache.txt");
                ObjectOutputStream oo = new ObjectOutputStream(fo);
                oo.writeObject(new ArrayList<String>());
                oo.close();
                fo.close();
            }
            FileInputStream fi = new FileInputStream(localFilesDir.getAbsolutePath() + "/userid-cache.txt");
            ObjectInputStream oi = new ObjectInputStream(fi);
            ArrayList<String> cachedList = (ArrayList<String>) oi.readObject();
            oi.close();
            fi.close();

            // The event is sent before the file is rewritten, so a failure while writing leads to
            // a resend on the next call.
            if(!cachedList.contains(prevVersion)) {
                AnalyticsService.sendFirstSystemwideUse(ptr, headphonesName, soundIdProfileId, origDoaminName, timesOpenedApp);
                cachedList.add(prevVersion);

                FileOutputStream fo = new FileOutputStream(localFilesDir.getAbsolutePath() + "/userid-cache.txt");
                ObjectOutputStream oo = new ObjectOutputStream(fo);
                oo.writeObject(cachedList);
                oo.close();
                fo.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public void startedSystemwideUse(boolean isEffectOn) {
        AnalyticsService.sendStarted0SystemwideUse(ptr, isEffectOn);
    }

    public void destroyedSystemwideService(String packageName, boolean destroyedByAndroidOS) {
        AnalyticsService.sendDestroyedSystemwideService(ptr, packageName, destroyedByAndroidOS);

    }

    public void bypassChanged(boolean bypass) {
        AnalyticsService.sendBypassChanged(ptr, bypass);
    }

    public void pulseCheck(boolean isBypassed) {
        AnalyticsService.sendSession0PulseCheck(ptr, isBypassed);
    }

    public void timeListened(String headphonesName, String soundIdProfileId, String packageName, int minutesOn, int minutesOff, int topVolume, int timesSwitched, String eventStarted, String eventEnded) {
        AnalyticsService.sendTimeListened(ptr, headphonesName, soundIdProfileId, packageName, minutesOn, minutesOff, topVolume, timesSwitched, eventStarted, eventEnded);
    }

    /**
     * Also frees the native handle when the object is collected without an explicit destroy.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    private static native long init(String computerId, String userAccountId, String productName, String productVersion, String version);
    private static native void sendFirstSystemwideUse(long ptr, String headphonesName, String profileId, String origDomainName, int appOpened);
    private static native void sendStarted0SystemwideUse(long ptr, boolean isEffectOn);
    private static native void sendDestroyedSystemwideService(long ptr, String packageName, boolean destroyedByAndroidOS);
    private static native void sendBypassChanged(long ptr, boolean bypass);
    private static native void sendSession0PulseCheck(long ptr, boolean isBypassed);
    private static native void sendTimeListened(long ptr, String headphonesName, String soundIdProfileId, String packageName, int minutesOn, int minutesOff, int topVolume, int timesSwitched, String eventStarted, String eventEnded);

    private static native void free(long ptr);

    static {
        // Loads the native library when the class is first initialized, before any native method
        // can be called.
        System.loadLibrary("soundidservice-lib");
    }
}
