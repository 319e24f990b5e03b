/*
 * Qt-hosted activity that wires the app's platform integrations. It picks the Spotify client ID
 * and redirect URI from the running package name. Depending on usesService(), it either starts a
 * foreground service or sets up audio focus. It also handles Spotify login results, browsable deep
 * links and settings shortcuts. Lifecycle callbacks keep mIsPaused in step, forward pause and
 * resume to TrueFiActivityJNI, and bind the systemwide controller only between onStart and onStop.
 * The audio focus state (mAudioManager, mFocusRequest, the listener and mPlaybackPaused) is set up
 * in onCreate only when usesService() returns false, so requestAudioFocus and releaseAudioFocus
 * rely on that branch having run.
 */
package com.zalnoria.truefi.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kochava.base.Tracker;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.zalnoria.soundid.systemwide.SystemwideController;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BaseActivity extends QtActivity
{
    /**
     * Set to true in onPause and cleared in onResume; read through isPaused().
     */
    protected boolean mIsPaused = false;
    public boolean isPaused() {return mIsPaused;}

    /**
     * Built during field initialisation, before onCreate runs, with this activity as its context.
     * The constructor only stores the context and builds its MIME filter, so no query runs yet.
     */
    private MediaStoreManager mMediaStoreManager = new MediaStoreManager(this);
    public MediaStoreManager getMediaStoreManager() {return mMediaStoreManager;}
    /**
     * Null until onCreate builds it with the client ID chosen there.
     */
    private SpotifyAudioController mSpotify;    
    public SpotifyAudioController getSpotify() {return mSpotify;}

    private Intent mServiceIntent;    
    /**
     * Passed to the Spotify login activity and matched in onActivityResult to pick out that
     * activity's result from any other.
     */
    public final static int AUTH_CODE_REQUEST_CODE = 16;
    
    private String mAccessToken;
    private AppEventsLogger mFacebookLogger;

    /**
     * Static and reassigned by every onCreate. getAuthenticationRequest reads it, so a login
     * request uses whichever ID the most recently created instance chose.
     */
    public static String SPOTIFY_CLIENT_ID;
    private static String PACKAGE_SOUND_ID = "com.zalnoria.soundid.mobile";
    private static String PACKAGE_TRUE_FI = "com.zalnoria.truefi.mobile";
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The package name selects one of two client IDs. The same comparison in getRedirectUri
        // picks the matching redirect URI, so the two checks must stay paired.
        if(getApplicationContext().getPackageName().equals(PACKAGE_TRUE_FI) ){
            SPOTIFY_CLIENT_ID ="SPOTIFY_CLIENT_ID_PLACEHOLDER_1";
        }
        else{
            SPOTIFY_CLIENT_ID ="SPOTIFY_CLIENT_ID_PLACEHOLDER_2";
        }

        // Built only after the client ID is set, because the controller takes it in its
        // constructor.
        mSpotify = new SpotifyAudioController(this, SPOTIFY_CLIENT_ID);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // When this returns false, the activity handles audio focus itself and no service is
        // started.
        if(usesService()) {
            // Start our service, which runs in the foreground.
            mServiceIntent = new Intent(this, TrueFiService.class);
            // From 8.0 on, startForegroundService must be used because startService is only allowed
            // when activity is in foreground
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        } else {
            //request audio focus
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // On O and later, focus is requested through an AudioFocusRequest object. Older
            // versions pass the listener directly in requestAudioFocus, leaving mFocusRequest
            // null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(false)
                                .setOnAudioFocusChangeListener(
                                        mOnAudioFocusChangeListener)
                                .build();
            }
            SystemVolumeController.setAudioManager(this, mAudioManager);
        }

        mFacebookLogger = AppEventsLogger.newLogger(this);

        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid("KOCHAVA_APP_GUID_PLACEHOLDER"));
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A null intent returns here before the superclass sees it.
        if(intent == null) {
            return;
        }

        super.onNewIntent(intent);

        // Only intents carrying CATEGORY_BROWSABLE, which come from a link, are treated as deep
        // links; all others are left to the superclass.
        if(intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {

            Uri data = intent.getData();
            if(data != null) {
                // Forward the uri to Qt for parsing. If it wasn't processed, then try and open it
                // with another app.
                boolean processed = TrueFiActivityJNI.onUriCaptured(data.toString());
                // A URI the Qt side did not handle is re-sent as ACTION_VIEW with the browsable
                // category, so some other app can open it.
                if(!processed) {
                    Intent openAppChooser = new Intent(Intent.ACTION_VIEW, data);
                    openAppChooser.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(openAppChooser);
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binding here and unbinding in onStop keeps the binding alive only while the activity is
        // visible.
        SystemwideController.BindService(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        SystemwideController.UnbindService(this);
    }

    @Override
    protected void onPause(){
        // The flag is set before TrueFiActivityJNI is notified, so isPaused() already reads true
        // during that call.
        mIsPaused = true;
        // Any Throwable from the call is swallowed, so super.onPause still runs and the activity
        // lifecycle is not broken.
        try{TrueFiActivityJNI.onActivityPaused();} catch(Throwable t){}
        super.onPause();
    }
    @Override
    protected void onResume(){
        mIsPaused = false;
        try{TrueFiActivityJNI.onActivityResumed();} catch(Throwable t){}
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // mServiceIntent is set only when usesService() was true in onCreate, so both calls must
        // give the same answer.
        if (usesService()) {
            // Stop the service when we are finished
            stopService(mServiceIntent);
        }
        super.onDestroy();
    }

    /**
     * Returning false makes onCreate set up audio focus instead of starting the service, and makes
     * onDestroy skip stopService.
     */
    protected boolean usesService() {
        return true;
    }

    public void requestFacebookLogin(){
        //nothing for now
    }

    public void requestFacebookLogout(){
        //nothing for now
    }

    public void requestGoogleLogin(){
        //nothing for now
    }

    public void requestGoogleLogout(){
        //nothing for now
    }

    /**
     * Opens the Spotify login activity and asks for an authorization code. The result arrives in
     * onActivityResult under AUTH_CODE_REQUEST_CODE.
     */
    public void requestSpotifyCode() {
        AuthenticationClient.openLoginActivity(this, AUTH_CODE_REQUEST_CODE, getAuthenticationRequest(AuthenticationResponse.Type.CODE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check if result comes from the correct activity
        if (AUTH_CODE_REQUEST_CODE == requestCode) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

            // A CODE response passes the code on. EMPTY and ERROR both count as a cancelled login.
            // Any other response type is only printed, and no controller is told.
            switch (response.getType()) {
                // Response was successful and contains auth CODE
                case CODE:
                    SpotifyAuthController.onSpotifyCodeReceived(response.getCode());
                    break;
                case EMPTY:
                case ERROR:
                    SpotifyAuthController.onSpotifyAuthCanceled();
                    System.out.println(response.getError());
                    break;
                default:
                    System.err.println(response.toString());
            }
        }
    }

    /**
     * Turns automatic event logging and advertiser ID collection on or off together with one flag.
     */
    public void enableFacebookEvents(boolean enabled)
    {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }
    public void logFacebookEvent(String eventName) {
        // An empty Bundle means the event carries no parameters.
        logFacebookEvent(eventName, new Bundle());
    }
    public void logFacebookEvent(String eventName, Bundle eventParams) {
        mFacebookLogger.logEvent(eventName, eventParams);
    }

    private AuthenticationRequest getAuthenticationRequest(AuthenticationResponse.Type type) {
        // setShowDialog(true) makes the login dialog appear even if the user approved access
        // before. The scopes set which account data the returned code grants access to.
        return new AuthenticationRequest.Builder(SPOTIFY_CLIENT_ID, type, getRedirectUri().toString())
                .setShowDialog(true)
                .setScopes(new String[]{"user-read-private", "user-library-read", "streaming", "playlist-read-private", "playlist-read-collaborative", "user-follow-read"})
                .build();
    }

    private Uri getRedirectUri(){

        // Must match the PACKAGE_TRUE_FI check in onCreate so that each client ID is paired with
        // its own redirect URI. The URI has only a scheme and an authority, with no path.
        if(getApplicationContext().getPackageName().equals(PACKAGE_TRUE_FI) ){
            return new Uri.Builder()
                    .scheme("zalnoria")
                    .authority("truefi")
                    .build();
        }
        else{
            return new Uri.Builder()
                    .scheme("soundid")
                    .authority("spotify")
                    .build();
        }
    }

    public void goToAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app opens its own details page in system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void goToBTSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    public void setSoftInputAdjustResize() {
        // Posted to the UI thread because window changes must happen there, so callers on other
        // threads can use this method.
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }

    public void setSoftInputAdjustNothing() {
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        });
    }

    // Audio focus
    private AudioManager mAudioManager;
    /**
     * requestAudioFocus registers this filter to catch the broadcast sent when audio output is
     * about to move to the speaker, such as when headphones are unplugged.
     */
    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BroadcastReceiver mNoisyBroadcastReceiver = new BecomingNoisyReceiver();
    private AudioFocusRequest mFocusRequest;
    /**
     * True only after a transient loss actually paused playback, so a later gain resumes only what
     * that loss paused.
     */
    private boolean mPlaybackPaused;
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                    switch (focusChange) {

                        // A permanent loss pauses playback without setting mPlaybackPaused, so a
                        // later gain does not resume it.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS");
                            TrueFiActivityJNI.onPausePlayback();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS_TRANSIENT");
                            // Records whether the pause took effect. If it returns false, for
                            // example because nothing was playing, the next gain leaves playback
                            // alone.
                            mPlaybackPaused = TrueFiActivityJNI.onPausePlayback();
                            break;

                        // Only logged. The system lowers the volume, as the request does not pause
                        // when ducked.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_GAIN");
                            if(mPlaybackPaused){
                                TrueFiActivityJNI.onResumePlayback();
                                mPlaybackPaused = false;
                            }
                            break;
                    }
                }
            };

    /**
     * Helper class for listening to the becoming noisy signal from the OS.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the receiver is registered for this action
            // only.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                TrueFiActivityJNI.onPausePlayback();
            }
        }
    }

    public boolean requestAudioFocus() {
        Log.d("TrueFiActivity.java", "Request audio focus");
        int result;
        // Both paths ask for AUDIOFOCUS_GAIN with the same listener. O and later go through the
        // mFocusRequest built in onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // Registers BECOME_NOISY BroadcastReceiver.
        registerReceiver(mNoisyBroadcastReceiver, mNoisyIntentFilter);

        // The request accepts delayed gain, so a delayed grant returns false here and focus
        // arrives later through the listener.
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public void releaseAudioFocus() {
        Log.d("TrueFiActivity.java", "Release audio focus");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }
 
    /**
     * The setter keeps this copy and passes each new token to mSpotify, which must already exist
     * from onCreate.
     */
    private String spotifyAccessToken = "";
    public void setSpotifyAccessToken(String spotifyAccessToken){
        this.spotifyAccessToken = spotifyAccessToken; 
        mSpotify.setAccessToken(this.spotifyAccessToken);
    }
    public String getSpotifyAccessToken(){
        return this.spotifyAccessToken;
    }
    
    public void vibrate(long ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }
}
