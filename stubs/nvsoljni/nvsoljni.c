/*
 * Stands in for the native library nvsoljni (the maker's, over Solace's C API; neither can be had):
 * a small working replacement over the in-process broker solstub.Router. Each native method of
 * com.prilavia.solxf.impl.jni is forwarded to a static method of solstub.jni.NativeBridge; native
 * memory given by address (or by direct ByteBuffer) is copied into byte arrays on the way.
 * Exceptions thrown there stay pending and reach the Java caller.
 */
#include <jni.h>
#include <stdint.h>

static jclass bridge;
static jmethodID mSetLogLevel, mCreate, mConnect, mIsCapable, mRouterName, mProvision, mSubscription,
    mStats, mVersion, mDestroy, mSend, mRequest, mFlowCreate, mFlowStart, mFlowStop, mFlowAck, mFlowDestroy;

static int find(JNIEnv *env, jmethodID *id, const char *name, const char *sig) {
    *id = (*env)->GetStaticMethodID(env, bridge, name, sig);
    return *id != NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass c;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK
            || (c = (*env)->FindClass(env, "solstub/jni/NativeBridge")) == NULL
            || (bridge = (*env)->NewGlobalRef(env, c)) == NULL)
        return JNI_ERR;
    if (!find(env, &mSetLogLevel, "setLogLevel", "(Ljava/lang/String;)V")
            || !find(env, &mCreate, "create", "([Ljava/lang/String;)J")
            || !find(env, &mConnect, "connect", "(J)V")
            || !find(env, &mIsCapable, "isCapable", "(JLjava/lang/String;)Z")
            || !find(env, &mRouterName, "routerName", "(J)Ljava/lang/String;")
            || !find(env, &mProvision, "provision", "(JLjava/lang/String;IIIZ)V")
            || !find(env, &mSubscription, "subscription", "(JLjava/lang/String;Ljava/lang/String;Z)V")
            || !find(env, &mStats, "stats", "(J)Ljava/lang/String;")
            || !find(env, &mVersion, "version", "(J)Ljava/lang/String;")
            || !find(env, &mDestroy, "destroy", "(J)V")
            || !find(env, &mSend, "send", "(J[B[B[B[BJ)J")
            || !find(env, &mRequest, "request", "(J[B[BJ)Lcom/prilavia/io/IOBuffer;")
            || !find(env, &mFlowCreate, "flowCreate", "(JLjava/lang/String;[Ljava/lang/String;)J")
            || !find(env, &mFlowStart, "flowStart", "(J)V")
            || !find(env, &mFlowStop, "flowStop", "(J)V")
            || !find(env, &mFlowAck, "flowAck", "(JJ)V")
            || !find(env, &mFlowDestroy, "flowDestroy", "(J)V"))
        return JNI_ERR;
    return JNI_VERSION_1_8;
}

/* A new byte[] holding len bytes at p; NULL when p is NULL (or with an exception pending). */
static jbyteArray bytes(JNIEnv *env, const void *p, jint len) {
    jbyteArray a;
    if (p == NULL || len < 0 || (a = (*env)->NewByteArray(env, len)) == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
    return a;
}

static const void *at(jlong addr, jint off) {
    return addr == 0 ? NULL : (const void *) (intptr_t) (addr + off);
}

/* com.prilavia.solxf.impl.jni.SolJniFactory */

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFactory_initialize(JNIEnv *env, jclass c, jstring level) {
    (*env)->CallStaticVoidMethod(env, bridge, mSetLogLevel, level);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFactory_updateLogLevel(JNIEnv *env, jclass c, jstring level) {
    (*env)->CallStaticVoidMethod(env, bridge, mSetLogLevel, level);
}

/* com.prilavia.solxf.impl.jni.SolJniSession */

JNIEXPORT jlong JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeCreate(JNIEnv *env, jclass c, jobjectArray props) {
    return (*env)->CallStaticLongMethod(env, bridge, mCreate, props);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeConnect(JNIEnv *env, jclass c, jlong s) {
    (*env)->CallStaticVoidMethod(env, bridge, mConnect, s);
}

JNIEXPORT jboolean JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeIsCapable(JNIEnv *env, jclass c, jlong s, jstring capability) {
    return (*env)->CallStaticBooleanMethod(env, bridge, mIsCapable, s, capability);
}

JNIEXPORT jstring JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeGetRouterName(JNIEnv *env, jclass c, jlong s) {
    return (jstring) (*env)->CallStaticObjectMethod(env, bridge, mRouterName, s);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeProvision(JNIEnv *env, jclass c, jlong s,
        jstring queue, jint permission, jint accessType, jint quota, jboolean respectsMsgTtl) {
    (*env)->CallStaticVoidMethod(env, bridge, mProvision, s, queue, permission, accessType, quota, respectsMsgTtl);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeAddSubscription__JLjava_lang_String_2(JNIEnv *env, jclass c, jlong s, jstring topic) {
    (*env)->CallStaticVoidMethod(env, bridge, mSubscription, s, NULL, topic, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeAddSubscription__JLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c, jlong s, jstring queue, jstring topic) {
    (*env)->CallStaticVoidMethod(env, bridge, mSubscription, s, queue, topic, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeRemoveSubscription__JLjava_lang_String_2(JNIEnv *env, jclass c, jlong s, jstring topic) {
    (*env)->CallStaticVoidMethod(env, bridge, mSubscription, s, NULL, topic, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeRemoveSubscription__JLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c, jlong s, jstring queue, jstring topic) {
    (*env)->CallStaticVoidMethod(env, bridge, mSubscription, s, queue, topic, JNI_FALSE);
}

JNIEXPORT jstring JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeGetStats(JNIEnv *env, jclass c, jlong s) {
    return (jstring) (*env)->CallStaticObjectMethod(env, bridge, mStats, s);
}

JNIEXPORT jstring JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeGetVersion(JNIEnv *env, jclass c, jlong s) {
    return (jstring) (*env)->CallStaticObjectMethod(env, bridge, mVersion, s);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniSession_nativeDestroy(JNIEnv *env, jclass c, jlong s) {
    (*env)->CallStaticVoidMethod(env, bridge, mDestroy, s);
}

/* com.prilavia.solxf.impl.jni.SolJniMessageProducer */

JNIEXPORT jlong JNICALL Java_com_prilavia_solxf_impl_jni_SolJniMessageProducer_nativeSend(JNIEnv *env, jclass c, jlong s,
        jlong msg, jint msgOff, jint msgLen, jlong meta, jint metaOff, jint metaLen,
        jlong user, jint userOff, jint userLen, jlong topic, jint topicOff, jint topicLen, jlong ackCorrelator) {
    jbyteArray m = bytes(env, at(msg, msgOff), msgLen), md = bytes(env, at(meta, metaOff), metaLen),
        u = bytes(env, at(user, userOff), userLen), t = bytes(env, at(topic, topicOff), topicLen);
    if ((*env)->ExceptionCheck(env))
        return 0;
    return (*env)->CallStaticLongMethod(env, bridge, mSend, s, m, md, u, t, ackCorrelator);
}

JNIEXPORT jobject JNICALL Java_com_prilavia_solxf_impl_jni_SolJniMessageProducer_nativeRequest(JNIEnv *env, jclass c, jlong s,
        jobject topic, jint topicOff, jint topicLen, jobject content, jint contentOff, jint contentLen, jlong timeoutMillis) {
    const char *tp = (*env)->GetDirectBufferAddress(env, topic), *cp = (*env)->GetDirectBufferAddress(env, content);
    jbyteArray t, m;
    if (tp == NULL || cp == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "request buffers must be direct");
        return NULL;
    }
    t = bytes(env, tp + topicOff, topicLen);
    m = bytes(env, cp + contentOff, contentLen);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return (*env)->CallStaticObjectMethod(env, bridge, mRequest, s, t, m, timeoutMillis);
}

/* com.prilavia.solxf.impl.jni.SolJniFlowReceiver */

JNIEXPORT jlong JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFlowReceiver_nativeCreate(JNIEnv *env, jclass c, jlong s, jstring queue, jobjectArray props) {
    return (*env)->CallStaticLongMethod(env, bridge, mFlowCreate, s, queue, props);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFlowReceiver_nativeStart(JNIEnv *env, jclass c, jlong f) {
    (*env)->CallStaticVoidMethod(env, bridge, mFlowStart, f);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFlowReceiver_nativeStop(JNIEnv *env, jclass c, jlong f) {
    (*env)->CallStaticVoidMethod(env, bridge, mFlowStop, f);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFlowReceiver_nativeAck(JNIEnv *env, jclass c, jlong f, jlong id) {
    (*env)->CallStaticVoidMethod(env, bridge, mFlowAck, f, id);
}

JNIEXPORT void JNICALL Java_com_prilavia_solxf_impl_jni_SolJniFlowReceiver_nativeDestroy(JNIEnv *env, jclass c, jlong f) {
    (*env)->CallStaticVoidMethod(env, bridge, mFlowDestroy, f);
}
