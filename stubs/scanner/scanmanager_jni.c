/*
 * Stand-in for the desk scanner device behind SDKNative (libscanmanager_jni), for running on
 * Robolectric. This C layer only forwards: JNI_OnLoad binds every native method of
 * com.dorrania.sdk.SDKNative to the static method of the same name and signature in the Java
 * class scanner.stub.ScannerDevice, which does the device's work (and all its threading).
 */
#include <jni.h>
#include <stdio.h>

#define DEVICE_CLASS "scanner/stub/ScannerDevice"
#define SDK_CLASS "com/dorrania/sdk/SDKNative"

static jclass g_device;

enum {
    GET_FORMAT, PAUSE, OPERATE, SET_CALLBACK, RESUME, SET_SP_COEFF, REPAIR_IMG_RECORD,
    GET_IMG_PATH_BY_INDEX, GET_CURRENT_HEIGHT, SET_SCAN_HEIGHT, GET_SP_COEFF, SET,
    SET_SCAN_EVENT_LISTENER, GET_STATISTICS, GET_DPI, SET_SAVE_PATH, SET_SAVE_PREFIX,
    IS_DOUBLE_CHECKED, GET_SUPPORT_HEIGHTS, GET_SCAN_SETTING, GET_SCAN_MODE, IS_AUTO_CUT,
    IS_AUTO_ADJUST, GET_COLOR_MODE, GET_IMG_SIZE, GET_STATE, INIT, INIT_WITH_NO_LISTENER,
    GET_COMPRESS_FORMAT, GET_QUALITY, GET_FPGA_VERSION, UPDATE_FPGA, IS_FPGA_UPDATE_SUPPORTED,
    SET_COMPRESS_FORMAT, SET_FPGA_PARMAS, GET_FPGA_PARMAS, METHOD_COUNT
};

static jmethodID g_mid[METHOD_COUNT];

#define M(i) g_mid[i]

static jint JNICALL getFormat(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_FORMAT));
}

static void JNICALL pause_(JNIEnv *env, jclass c) {
    (*env)->CallStaticVoidMethod(env, g_device, M(PAUSE));
}

static void JNICALL operate(JNIEnv *env, jclass c, jint ope) {
    (*env)->CallStaticVoidMethod(env, g_device, M(OPERATE), ope);
}

static void JNICALL setCallback(JNIEnv *env, jclass c, jobject callback) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_CALLBACK), callback);
}

static void JNICALL resume(JNIEnv *env, jclass c) {
    (*env)->CallStaticVoidMethod(env, g_device, M(RESUME));
}

/* A float passed through the varargs Call functions travels as a double, as JNI reads it. */
static void JNICALL setSpCoeff(JNIEnv *env, jclass c, jfloat coefficient) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_SP_COEFF), (jdouble) coefficient);
}

static void JNICALL repairImgRecord(JNIEnv *env, jclass c, jint index, jboolean isSuccess) {
    (*env)->CallStaticVoidMethod(env, g_device, M(REPAIR_IMG_RECORD), index, isSuccess);
}

static jstring JNICALL getImgPathByIndex(JNIEnv *env, jclass c, jint index) {
    return (jstring) (*env)->CallStaticObjectMethod(env, g_device, M(GET_IMG_PATH_BY_INDEX), index);
}

static jint JNICALL getCurrentHeight(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_CURRENT_HEIGHT));
}

static void JNICALL setScanHeight(JNIEnv *env, jclass c, jint mmScanHeight) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_SCAN_HEIGHT), mmScanHeight);
}

static jfloat JNICALL getSpCoeff(JNIEnv *env, jclass c) {
    return (*env)->CallStaticFloatMethod(env, g_device, M(GET_SP_COEFF));
}

static void JNICALL set(JNIEnv *env, jclass c, jint key, jint value) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET), key, value);
}

static void JNICALL setScanEventListener(JNIEnv *env, jclass c, jobject listener) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_SCAN_EVENT_LISTENER), listener);
}

static jobject JNICALL getStatistics(JNIEnv *env, jclass c) {
    return (*env)->CallStaticObjectMethod(env, g_device, M(GET_STATISTICS));
}

static jint JNICALL getDpi(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_DPI));
}

static void JNICALL setSavePath(JNIEnv *env, jclass c, jstring savePath) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_SAVE_PATH), savePath);
}

static void JNICALL setSavePrefix(JNIEnv *env, jclass c, jstring prefix) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_SAVE_PREFIX), prefix);
}

static jboolean JNICALL isDoubleChecked(JNIEnv *env, jclass c) {
    return (*env)->CallStaticBooleanMethod(env, g_device, M(IS_DOUBLE_CHECKED));
}

static jstring JNICALL getSupportHeights(JNIEnv *env, jclass c) {
    return (jstring) (*env)->CallStaticObjectMethod(env, g_device, M(GET_SUPPORT_HEIGHTS));
}

static jint JNICALL getScanSetting(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_SCAN_SETTING));
}

static jint JNICALL getScanMode(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_SCAN_MODE));
}

static jboolean JNICALL isAutoCut(JNIEnv *env, jclass c) {
    return (*env)->CallStaticBooleanMethod(env, g_device, M(IS_AUTO_CUT));
}

static jboolean JNICALL isAutoAdjust(JNIEnv *env, jclass c) {
    return (*env)->CallStaticBooleanMethod(env, g_device, M(IS_AUTO_ADJUST));
}

static jint JNICALL getColorMode(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_COLOR_MODE));
}

static jint JNICALL getImgSize(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_IMG_SIZE));
}

static jstring JNICALL getState(JNIEnv *env, jclass c) {
    return (jstring) (*env)->CallStaticObjectMethod(env, g_device, M(GET_STATE));
}

static void JNICALL init(JNIEnv *env, jclass c) {
    (*env)->CallStaticVoidMethod(env, g_device, M(INIT));
}

static void JNICALL initWithNoListener(JNIEnv *env, jclass c) {
    (*env)->CallStaticVoidMethod(env, g_device, M(INIT_WITH_NO_LISTENER));
}

static jint JNICALL getCompressFormat(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_COMPRESS_FORMAT));
}

static jint JNICALL getQuality(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_QUALITY));
}

static jint JNICALL getFpgaVersion(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, g_device, M(GET_FPGA_VERSION));
}

static void JNICALL updateFpga(JNIEnv *env, jclass c, jstring path) {
    (*env)->CallStaticVoidMethod(env, g_device, M(UPDATE_FPGA), path);
}

static jboolean JNICALL isFpgaUpdateSupported(JNIEnv *env, jclass c) {
    return (*env)->CallStaticBooleanMethod(env, g_device, M(IS_FPGA_UPDATE_SUPPORTED));
}

static void JNICALL setCompressFormat(JNIEnv *env, jclass c, jint format) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_COMPRESS_FORMAT), format);
}

static void JNICALL setFpgaParmas(JNIEnv *env, jclass c, jstring key, jstring parmas) {
    (*env)->CallStaticVoidMethod(env, g_device, M(SET_FPGA_PARMAS), key, parmas);
}

static jstring JNICALL getFpgaParmas(JNIEnv *env, jclass c, jstring key) {
    return (jstring) (*env)->CallStaticObjectMethod(env, g_device, M(GET_FPGA_PARMAS), key);
}

/* Indexed by the enum above. ScannerDevice has a static method of the same name and signature
 * for each. */
static JNINativeMethod g_methods[METHOD_COUNT] = {
    [GET_FORMAT] = {"getFormat", "()I", (void *) getFormat},
    [PAUSE] = {"pause", "()V", (void *) pause_},
    [OPERATE] = {"operate", "(I)V", (void *) operate},
    [SET_CALLBACK] = {"setCallback", "(Lcom/dorrania/sdk/SDKNative$ImageReaderCallback;)V", (void *) setCallback},
    [RESUME] = {"resume", "()V", (void *) resume},
    [SET_SP_COEFF] = {"setSpCoeff", "(F)V", (void *) setSpCoeff},
    [REPAIR_IMG_RECORD] = {"repairImgRecord", "(IZ)V", (void *) repairImgRecord},
    [GET_IMG_PATH_BY_INDEX] = {"getImgPathByIndex", "(I)Ljava/lang/String;", (void *) getImgPathByIndex},
    [GET_CURRENT_HEIGHT] = {"getCurrentHeight", "()I", (void *) getCurrentHeight},
    [SET_SCAN_HEIGHT] = {"setScanHeight", "(I)V", (void *) setScanHeight},
    [GET_SP_COEFF] = {"getSpCoeff", "()F", (void *) getSpCoeff},
    [SET] = {"set", "(II)V", (void *) set},
    [SET_SCAN_EVENT_LISTENER] = {"setScanEventListener", "(Lcom/dorrania/sdk/api/ScanEventListener;)V", (void *) setScanEventListener},
    [GET_STATISTICS] = {"getStatistics", "()Lcom/dorrania/sdk/data/Statistics;", (void *) getStatistics},
    [GET_DPI] = {"getDpi", "()I", (void *) getDpi},
    [SET_SAVE_PATH] = {"setSavePath", "(Ljava/lang/String;)V", (void *) setSavePath},
    [SET_SAVE_PREFIX] = {"setSavePrefix", "(Ljava/lang/String;)V", (void *) setSavePrefix},
    [IS_DOUBLE_CHECKED] = {"isDoubleChecked", "()Z", (void *) isDoubleChecked},
    [GET_SUPPORT_HEIGHTS] = {"getSupportHeights", "()Ljava/lang/String;", (void *) getSupportHeights},
    [GET_SCAN_SETTING] = {"getScanSetting", "()I", (void *) getScanSetting},
    [GET_SCAN_MODE] = {"getScanMode", "()I", (void *) getScanMode},
    [IS_AUTO_CUT] = {"isAutoCut", "()Z", (void *) isAutoCut},
    [IS_AUTO_ADJUST] = {"isAutoAdjust", "()Z", (void *) isAutoAdjust},
    [GET_COLOR_MODE] = {"getColorMode", "()I", (void *) getColorMode},
    [GET_IMG_SIZE] = {"getImgSize", "()I", (void *) getImgSize},
    [GET_STATE] = {"getState", "()Ljava/lang/String;", (void *) getState},
    [INIT] = {"init", "()V", (void *) init},
    [INIT_WITH_NO_LISTENER] = {"initWithNoListener", "()V", (void *) initWithNoListener},
    [GET_COMPRESS_FORMAT] = {"getCompressFormat", "()I", (void *) getCompressFormat},
    [GET_QUALITY] = {"getQuality", "()I", (void *) getQuality},
    [GET_FPGA_VERSION] = {"getFpgaVersion", "()I", (void *) getFpgaVersion},
    [UPDATE_FPGA] = {"updateFpga", "(Ljava/lang/String;)V", (void *) updateFpga},
    [IS_FPGA_UPDATE_SUPPORTED] = {"isFpgaUpdateSupported", "()Z", (void *) isFpgaUpdateSupported},
    [SET_COMPRESS_FORMAT] = {"setCompressFormat", "(I)V", (void *) setCompressFormat},
    [SET_FPGA_PARMAS] = {"setFpgaParmas", "(Ljava/lang/String;Ljava/lang/String;)V", (void *) setFpgaParmas},
    [GET_FPGA_PARMAS] = {"getFpgaParmas", "(Ljava/lang/String;)Ljava/lang/String;", (void *) getFpgaParmas},
};

/* Runs while SDKNative's static initializer loads the library, so FindClass uses SDKNative's
 * class loader (under Robolectric, the sandbox's). The lookups happen here once; the Java class
 * keeps all threads on the Java side, so no native thread ever calls into Java. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env = NULL;
    jclass device, sdk;
    int i;

    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    device = (*env)->FindClass(env, DEVICE_CLASS);
    if (device == NULL) {
        fprintf(stderr, "scanmanager_jni: class %s not found\n", DEVICE_CLASS);
        return JNI_ERR;
    }
    for (i = 0; i < METHOD_COUNT; i++) {
        g_mid[i] = (*env)->GetStaticMethodID(env, device, g_methods[i].name, g_methods[i].signature);
        if (g_mid[i] == NULL) {
            fprintf(stderr, "scanmanager_jni: %s.%s%s not found\n", DEVICE_CLASS,
                    g_methods[i].name, g_methods[i].signature);
            return JNI_ERR;
        }
    }
    g_device = (jclass) (*env)->NewGlobalRef(env, device);
    sdk = (*env)->FindClass(env, SDK_CLASS);
    if (sdk == NULL || (*env)->RegisterNatives(env, sdk, g_methods, METHOD_COUNT) != JNI_OK) {
        fprintf(stderr, "scanmanager_jni: cannot bind the natives of %s\n", SDK_CLASS);
        return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}
