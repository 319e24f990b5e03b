/*
 * Stand-in for the analytics backend behind com.zalnoria.soundid.AnalyticsService
 * (libsoundidservice-lib): init hands out a handle, free releases it, each event is recorded
 * through qtcore.NativeCalls (record.h).
 */
#include "record.h"

static jlong next_handle = 1;

#define A(method) JNIEXPORT void JNICALL Java_com_zalnoria_soundid_AnalyticsService_##method
#define N "AnalyticsService."

JNIEXPORT jlong JNICALL Java_com_zalnoria_soundid_AnalyticsService_init(JNIEnv *e, jclass c,
        jstring computer, jstring user, jstring product, jstring productVersion, jstring version) {
    jlong handle = next_handle++;
    rec(e, N "init", "LLLLLJ", computer, user, product, productVersion, version, handle);
    return handle;
}
A(sendFirstSystemwideUse)(JNIEnv *e, jclass c, jlong p, jstring h, jstring profile, jstring domain, jint opened)
    { rec(e, N "sendFirstSystemwideUse", "JLLLI", p, h, profile, domain, opened); }
A(sendStarted0SystemwideUse)(JNIEnv *e, jclass c, jlong p, jboolean on) { rec(e, N "sendStarted0SystemwideUse", "JZ", p, on); }
A(sendDestroyedSystemwideService)(JNIEnv *e, jclass c, jlong p, jstring domain, jboolean byOs)
    { rec(e, N "sendDestroyedSystemwideService", "JLZ", p, domain, byOs); }
A(sendBypassChanged)(JNIEnv *e, jclass c, jlong p, jboolean b) { rec(e, N "sendBypassChanged", "JZ", p, b); }
A(sendSession0PulseCheck)(JNIEnv *e, jclass c, jlong p, jboolean b) { rec(e, N "sendSession0PulseCheck", "JZ", p, b); }
A(sendTimeListened)(JNIEnv *e, jclass c, jlong p, jstring h, jstring profile, jstring pkg, jint on, jint off,
        jint top, jint switched, jstring started, jstring ended)
    { rec(e, N "sendTimeListened", "JLLLIIIILL", p, h, profile, pkg, on, off, top, switched, started, ended); }
A(free)(JNIEnv *e, jclass c, jlong p) { rec(e, N "free", "J", p); }
