/*
 * Stand-in for Qt's C++ core: the natives of the classes it drives. Each records its call through
 * qtcore.NativeCalls (record.h); boolean and int results are the answers set there.
 */
#include "record.h"

#define T jobject self

/* com.zalnoria.bluetooth: the Bluetooth driver bridge */
J(bluetooth_Device, deviceConnected)(JNIEnv *e, T) { rec(e, "Device.deviceConnected", ""); }
J(bluetooth_Device, deviceDisconnected)(JNIEnv *e, T) { rec(e, "Device.deviceDisconnected", ""); }
J(bluetooth_Device, setDiscoveredServices)(JNIEnv *e, T, jobjectArray u) { rec(e, "Device.setDiscoveredServices", "L", u); }
J(bluetooth_Device, deviceConnectionFailed)(JNIEnv *e, T) { rec(e, "Device.deviceConnectionFailed", ""); }
J(bluetooth_Device, bondingStateChanged)(JNIEnv *e, T) { rec(e, "Device.bondingStateChanged", ""); }
J(bluetooth_Device, debugLog)(JNIEnv *e, T, jstring s) { rec(e, "Device.debugLog", "L", s); }
J(bluetooth_Driver, onAdapterStateChanged)(JNIEnv *e, T, jint s) { rec(e, "Driver.onAdapterStateChanged", "I", s); }
J(bluetooth_Driver, onDeviceDiscovered)(JNIEnv *e, T, jobject d) { rec(e, "Driver.onDeviceDiscovered", "L", d); }
J(bluetooth_Driver, onDiscoveryDone)(JNIEnv *e, T) { rec(e, "Driver.onDiscoveryDone", ""); }
J(bluetooth_Driver, onPermissionRequestResponse)(JNIEnv *e, T, jboolean g) { rec(e, "Driver.onPermissionRequestResponse", "Z", g); }
J(bluetooth_TransportGatt, openDone)(JNIEnv *e, T) { rec(e, "TransportGatt.openDone", ""); }
J(bluetooth_TransportGatt, openFailed)(JNIEnv *e, T) { rec(e, "TransportGatt.openFailed", ""); }
J(bluetooth_TransportGatt, closed)(JNIEnv *e, T) { rec(e, "TransportGatt.closed", ""); }
J(bluetooth_TransportGatt, writeCharacteristicDone)(JNIEnv *e, T, jstring c, jbyteArray d) { rec(e, "TransportGatt.writeCharacteristicDone", "LL", c, d); }
J(bluetooth_TransportGatt, writeCharacteristicFailed)(JNIEnv *e, T, jstring c) { rec(e, "TransportGatt.writeCharacteristicFailed", "L", c); }
J(bluetooth_TransportGatt, readCharacteristicDone)(JNIEnv *e, T, jstring c, jbyteArray d) { rec(e, "TransportGatt.readCharacteristicDone", "LL", c, d); }
J(bluetooth_TransportGatt, readCharacteristicFailed)(JNIEnv *e, T, jstring c) { rec(e, "TransportGatt.readCharacteristicFailed", "L", c); }
J(bluetooth_TransportGatt, debugLog)(JNIEnv *e, T, jstring s) { rec(e, "TransportGatt.debugLog", "L", s); }
J(bluetooth_TransportGatt, setDeviceRssi)(JNIEnv *e, T, jint r) { rec(e, "TransportGatt.setDeviceRssi", "I", r); }
J(bluetooth_TransportGatt, setMtuSize)(JNIEnv *e, T, jint m) { rec(e, "TransportGatt.setMtuSize", "I", m); }
J(bluetooth_TransportRfcomm, openDone)(JNIEnv *e, T) { rec(e, "TransportRfcomm.openDone", ""); }
J(bluetooth_TransportRfcomm, openFailed)(JNIEnv *e, T) { rec(e, "TransportRfcomm.openFailed", ""); }
J(bluetooth_TransportRfcomm, writeDataFailed)(JNIEnv *e, T) { rec(e, "TransportRfcomm.writeDataFailed", ""); }
J(bluetooth_TransportRfcomm, closed)(JNIEnv *e, T) { rec(e, "TransportRfcomm.closed", ""); }
J(bluetooth_TransportRfcomm, incomingData)(JNIEnv *e, T, jbyteArray d) { rec(e, "TransportRfcomm.incomingData", "L", d); }
J(bluetooth_TransportRfcomm, debugLog)(JNIEnv *e, T, jstring s) { rec(e, "TransportRfcomm.debugLog", "L", s); }

/* com.zalnoria.truefi.mobile: activity, service, volume and Spotify bridges */
JR(jboolean, truefi_mobile_TrueFiServiceJNI, onPausePlayback)(JNIEnv *e, T) { return zans(e, rec(e, "TrueFiServiceJNI.onPausePlayback", "")); }
JR(jboolean, truefi_mobile_TrueFiServiceJNI, onResumePlayback)(JNIEnv *e, T) { return zans(e, rec(e, "TrueFiServiceJNI.onResumePlayback", "")); }
J(truefi_mobile_TrueFiServiceJNI, onCreate)(JNIEnv *e, T) { rec(e, "TrueFiServiceJNI.onCreate", ""); }
J(truefi_mobile_TrueFiServiceJNI, onDestroy)(JNIEnv *e, T) { rec(e, "TrueFiServiceJNI.onDestroy", ""); }
J(truefi_mobile_TrueFiServiceJNI, onVolumeChanged)(JNIEnv *e, T, jint v, jint m) { rec(e, "TrueFiServiceJNI.onVolumeChanged", "II", v, m); }
J(truefi_mobile_TrueFiActivityJNI, onActivityPaused)(JNIEnv *e, T) { rec(e, "TrueFiActivityJNI.onActivityPaused", ""); }
J(truefi_mobile_TrueFiActivityJNI, onActivityResumed)(JNIEnv *e, T) { rec(e, "TrueFiActivityJNI.onActivityResumed", ""); }
JR(jboolean, truefi_mobile_TrueFiActivityJNI, onUriCaptured)(JNIEnv *e, T, jstring u) { return zans(e, rec(e, "TrueFiActivityJNI.onUriCaptured", "L", u)); }
J(truefi_mobile_TrueFiActivityJNI, onFacebookLoginSuccess)(JNIEnv *e, T, jstring t) { rec(e, "TrueFiActivityJNI.onFacebookLoginSuccess", "L", t); }
J(truefi_mobile_TrueFiActivityJNI, onFacebookLoginFailure)(JNIEnv *e, T, jstring s, jboolean c) { rec(e, "TrueFiActivityJNI.onFacebookLoginFailure", "LZ", s, c); }
J(truefi_mobile_TrueFiActivityJNI, onGoogleLoginSuccess)(JNIEnv *e, T, jstring t) { rec(e, "TrueFiActivityJNI.onGoogleLoginSuccess", "L", t); }
J(truefi_mobile_TrueFiActivityJNI, onGoogleLoginFailure)(JNIEnv *e, T, jstring s, jboolean c) { rec(e, "TrueFiActivityJNI.onGoogleLoginFailure", "LZ", s, c); }
JR(jboolean, truefi_mobile_TrueFiActivityJNI, onPausePlayback)(JNIEnv *e, T) { return zans(e, rec(e, "TrueFiActivityJNI.onPausePlayback", "")); }
JR(jboolean, truefi_mobile_TrueFiActivityJNI, onResumePlayback)(JNIEnv *e, T) { return zans(e, rec(e, "TrueFiActivityJNI.onResumePlayback", "")); }

#define SPOTIFY_AUTH(cls, prefix) \
J(cls, onSpotifyEvent)(JNIEnv *e, T, jint c) { rec(e, prefix ".onSpotifyEvent", "I", c); } \
J(cls, onSpotifyCodeReceived)(JNIEnv *e, T, jstring c) { rec(e, prefix ".onSpotifyCodeReceived", "L", c); } \
J(cls, onSpotifyAuthCanceled)(JNIEnv *e, T) { rec(e, prefix ".onSpotifyAuthCanceled", ""); }
SPOTIFY_AUTH(truefi_mobile_SpotifyAuthController, "truefi.SpotifyAuthController")
SPOTIFY_AUTH(soundid_spotify_SpotifyAuthController, "SpotifyAuthController")

#define SPOTIFY_AUDIO(cls, prefix) \
J(cls, onAuthFailedJNI)(JNIEnv *e, T) { rec(e, prefix ".onAuthFailedJNI", ""); } \
J(cls, onPlaybackEventJNI)(JNIEnv *e, T, jint id) { rec(e, prefix ".onPlaybackEventJNI", "I", id); } \
J(cls, onMetadataJNI)(JNIEnv *e, T, jstring a, jstring b, jstring c, jstring d, jstring f, jstring g, jstring h, jlong ms) \
    { rec(e, prefix ".onMetadataJNI", "LLLLLLLJ", a, b, c, d, f, g, h, ms); } \
JR(jint, cls, onAudioDataDeliveredJNI)(JNIEnv *e, T, jshortArray s, jint a, jint b, jint frames) \
    { return ians(e, rec(e, prefix ".onAudioDataDeliveredJNI", "LIII", s, a, b, frames)); }
SPOTIFY_AUDIO(truefi_mobile_SpotifyAudioController, "truefi.SpotifyAudioController")
SPOTIFY_AUDIO(soundid_spotify_SpotifyAudioController, "SpotifyAudioController")

J(truefi_mobile_SystemVolumeController, onSystemVolumeChanged)(JNIEnv *e, T, jint v, jint m) { rec(e, "truefi.SystemVolumeController.onSystemVolumeChanged", "II", v, m); }
J(soundid_system_SystemVolumeController, onSystemVolumeChanged)(JNIEnv *e, T, jint v, jint m) { rec(e, "SystemVolumeController.onSystemVolumeChanged", "II", v, m); }

/* com.zalnoria.soundid: SDK events, system-wide controls, firmware updates */
J(soundid_bluetooth_SoundIdManagerJNI, onBtEvent)(JNIEnv *e, T, jint ev, jint st, jstring msg, jbyteArray d, jboolean an, jstring addr)
    { rec(e, "SoundIdManagerJNI.onBtEvent", "IILLZL", ev, st, msg, d, an, addr); }
J(soundid_mobile_SoundIdManagerJNI, onBtEvent)(JNIEnv *e, T, jint type, jint ch, jstring uuid, jbyteArray d, jboolean ok, jstring data)
    { rec(e, "mobile.SoundIdManagerJNI.onBtEvent", "IILLZL", type, ch, uuid, d, ok, data); }
J(soundid_systemwide_SystemwideController, onPropertyChanged)(JNIEnv *e, T, jint f) { rec(e, "SystemwideController.onPropertyChanged", "I", f); }
J(soundid_systemwide_SystemwideController, onActiveSessionChanged)(JNIEnv *e, T) { rec(e, "SystemwideController.onActiveSessionChanged", ""); }

#define OTAU(cls, prefix) \
J(cls, initiated)(JNIEnv *e, T) { rec(e, prefix ".initiated", ""); } \
J(cls, confirmationRequired)(JNIEnv *e, T, jint r) { rec(e, prefix ".confirmationRequired", "I", r); } \
J(cls, stepChanged)(JNIEnv *e, T, jint s) { rec(e, prefix ".stepChanged", "I", s); } \
J(cls, errorOccured)(JNIEnv *e, T) { rec(e, prefix ".errorOccured", ""); } \
J(cls, progressChanged)(JNIEnv *e, T, jdouble p) { rec(e, prefix ".progressChanged", "D", p); } \
J(cls, finished)(JNIEnv *e, T) { rec(e, prefix ".finished", ""); }
OTAU(soundid_mobile_OtauManager, "OtauManager")
OTAU(soundid_bluetooth_OtauManager, "bluetooth.OtauManager")

J(soundid_bluetooth_OtauRequest, onUpdateProgress)(JNIEnv *e, T, jint s, jfloat p) { rec(e, "OtauRequest.onUpdateProgress", "IF", s, (double) p); }
J(soundid_bluetooth_OtauRequest, onUpdateFinished)(JNIEnv *e, T, jboolean ok, jstring m) { rec(e, "OtauRequest.onUpdateFinished", "ZL", ok, m); }
J(soundid_bluetooth_OtauRequest, onConnected)(JNIEnv *e, T, jboolean c) { rec(e, "OtauRequest.onConnected", "Z", c); }

/* com.zalnoria.devicedetection */
J(devicedetection_AudioDevicesObserver, onActiveAudioDeviceChanged)(JNIEnv *e, T, jobject map) { rec(e, "AudioDevicesObserver.onActiveAudioDeviceChanged", "L", map); }
