/*
 * Stand-in for Qt's C++ core and the analytics backend: each native records its call through
 * qtcore.NativeCalls.record(name, args). sig gives the argument kinds: I int, J long, Z boolean,
 * F float, D double, L any object.
 */
#include <jni.h>
#include <stdarg.h>

static jobject box(JNIEnv *e, const char *cls, const char *sig, jvalue v) {
    jclass c = (*e)->FindClass(e, cls);
    jmethodID m = (*e)->GetStaticMethodID(e, c, "valueOf", sig);
    return (*e)->CallStaticObjectMethodA(e, c, m, &v);
}

static jobject rec(JNIEnv *e, const char *name, const char *sig, ...) {
    va_list ap;
    jsize n = 0;
    while (sig[n]) n++;
    jobjectArray args = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
    va_start(ap, sig);
    for (jsize i = 0; i < n; i++) {
        jvalue v;
        jobject o = NULL;
        switch (sig[i]) {
        case 'I': v.i = va_arg(ap, jint); o = box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
        case 'J': v.j = va_arg(ap, jlong); o = box(e, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
        case 'Z': v.z = (jboolean) va_arg(ap, int); o = box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); break;
        case 'F': v.f = (jfloat) va_arg(ap, double); o = box(e, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
        case 'D': v.d = va_arg(ap, jdouble); o = box(e, "java/lang/Double", "(D)Ljava/lang/Double;", v); break;
        default: o = va_arg(ap, jobject); break;
        }
        (*e)->SetObjectArrayElement(e, args, i, o);
    }
    va_end(ap);
    jclass calls = (*e)->FindClass(e, "qtcore/NativeCalls");
    jmethodID record = (*e)->GetStaticMethodID(e, calls, "record",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    return (*e)->CallStaticObjectMethod(e, calls, record, (*e)->NewStringUTF(e, name), args);
}

/* The answer set for the call, unboxed; false or 0 when none is set. */
static jboolean zans(JNIEnv *e, jobject o) {
    if (o == NULL) return JNI_FALSE;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "booleanValue", "()Z");
    return (*e)->CallBooleanMethod(e, o, m);
}

static jint ians(JNIEnv *e, jobject o) {
    if (o == NULL) return 0;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "intValue", "()I");
    return (*e)->CallIntMethod(e, o, m);
}

#define J(cls, method) JNIEXPORT void JNICALL Java_com_zalnoria_##cls##_##method
#define JR(type, cls, method) JNIEXPORT type JNICALL Java_com_zalnoria_##cls##_##method
