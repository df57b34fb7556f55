/*
 * Stand-in for the native recognition engine libbrandmark-library, which can't be had here. It
 * keeps what the app hands it (models, rotation samples, thresholds, sizes), counts the camera
 * frames of a session, reports progress while the camera is focused and then a decision. It sees
 * no pixels, so the host tells it what the camera is pointed at: at each session's start it reads
 * the JVM system property brandmark.scene, whose first word, "genuine" or "copy", decides 316 or
 * 315, and whose optional second word is the barcode printed on the product, read in barcode mode
 * (unset: a genuine product without a barcode). Its texts and images come from the session, the
 * scene and the samples it was given. Built by the Maven build into target/native for the
 * machine's own architecture.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PACKAGE(name) Java_com_dorrero_android_brandmark_core_lowlevel_BrandmarkNativeLibrary_##name
#define MAX_SAMPLES 64
#define IMAGE_SIDE 32

static int models;
static unsigned char *samples[MAX_SAMPLES];
static int sample_width[MAX_SAMPLES], sample_height[MAX_SAMPLES];
static float thresholds[32];
static int canvas_width, canvas_height, preview_height, preview_width, scale_percent;
static int next_handle, handle = -1;
static int focused, frames, focused_frames, unfocused_run, progress, decision, barcode_mode;
static char mode[128];
static int scene_copy;
static char scene_barcode[32];

/* What the camera is pointed at, as the host's property brandmark.scene tells it. */
static void read_scene(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "brandmark.scene"));
    char word[16] = "genuine";
    scene_barcode[0] = 0;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        sscanf(text, "%15s %31s", word, scene_barcode);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    scene_copy = strcmp(word, "copy") == 0;
}

JNIEXPORT jboolean JNICALL PACKAGE(r2)(JNIEnv *env, jclass cls, jstring model, jstring type,
                                      jstring path, jint block, jint row) {
    if (model == NULL || block <= 0 || row <= 0) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, model, NULL);
    int valid = strncmp(text, "solver_type", 11) == 0;
    (*env)->ReleaseStringUTFChars(env, model, text);
    if (valid) models++;
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PACKAGE(aa)(JNIEnv *env, jclass cls, jint slot, jint width, jint height,
                                      jbyteArray data) {
    if (slot < 0 || slot >= MAX_SAMPLES || data == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, data) != width * height) return JNI_FALSE;
    free(samples[slot]);
    samples[slot] = malloc(width * height);
    (*env)->GetByteArrayRegion(env, data, 0, width * height, (jbyte *) samples[slot]);
    sample_width[slot] = width;
    sample_height[slot] = height;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PACKAGE(i)(JNIEnv *env, jclass cls, jfloat threshold, jint index) {
    if (index < 0 || index >= 32 || threshold != threshold) return JNI_FALSE;
    thresholds[index] = threshold;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL PACKAGE(f)(JNIEnv *env, jclass cls, jint width, jint height, jboolean cumulate) {
    canvas_width = width;
    canvas_height = height;
}

JNIEXPORT void JNICALL PACKAGE(w)(JNIEnv *env, jclass cls, jint height, jint width, jint percent) {
    preview_height = height;
    preview_width = width;
    scale_percent = percent;
}

/* A session needs a model and a sample; the handle numbers the sessions. */
JNIEXPORT jint JNICALL PACKAGE(a)(JNIEnv *env, jclass cls, jint config, jint texture) {
    if (models == 0 || samples[0] == NULL || texture <= 0) return -1;
    read_scene(env);
    handle = ++next_handle;
    return handle;
}

JNIEXPORT void JNICALL PACKAGE(n)(JNIEnv *env, jclass cls) { focused = 1; }

JNIEXPORT void JNICALL PACKAGE(t)(JNIEnv *env, jclass cls) { focused = 0; }

/* Pausing starts the count of a new session. */
JNIEXPORT void JNICALL PACKAGE(d)(JNIEnv *env, jclass cls) {
    frames = focused_frames = unfocused_run = progress = decision = 0;
}

JNIEXPORT void JNICALL PACKAGE(l)(JNIEnv *env, jclass cls) { handle = -1; }

JNIEXPORT void JNICALL PACKAGE(j)(JNIEnv *env, jclass cls, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(mode, sizeof mode, "%s", text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL PACKAGE(srb)(JNIEnv *env, jclass cls, jboolean flag) { barcode_mode = flag; }

/*
 * One call a frame. Unfocused frames report nothing (312), and every third one asks for a new
 * focus (319). Focused frames add a quarter each; the full count reports 317 (detected) and the
 * next call the scene's decision.
 */
JNIEXPORT jint JNICALL PACKAGE(g)(JNIEnv *env, jclass cls) {
    if (handle < 0) return 312;
    if (decision) return decision;
    if (progress >= 100) {
        decision = scene_copy ? 315 : 316;
        return decision;
    }
    frames++;
    if (!focused) return ++unfocused_run % 3 == 0 ? 319 : 312;
    unfocused_run = 0;
    focused_frames++;
    progress += 25;
    return progress >= 100 ? 317 : progress;
}

JNIEXPORT jfloat JNICALL PACKAGE(ii)(JNIEnv *env, jclass cls) {
    return frames ? (float) focused_frames / frames : 0;
}

/* 1 and 5: the first rotation sample, scaled up; 2 and 4: the acquired frame, a ramp whose
 * height follows the frame count. Square greyscale bytes. */
JNIEXPORT jbyteArray JNICALL PACKAGE(s)(JNIEnv *env, jclass cls, jint type) {
    unsigned char image[IMAGE_SIDE * IMAGE_SIDE];
    if ((type == 1 || type == 5) && samples[0] != NULL) {
        for (int y = 0; y < IMAGE_SIDE; y++)
            for (int x = 0; x < IMAGE_SIDE; x++)
                image[y * IMAGE_SIDE + x] = samples[0][(y * sample_height[0] / IMAGE_SIDE) * sample_width[0]
                                                       + x * sample_width[0] / IMAGE_SIDE];
    } else if (type == 2 || type == 4) {
        for (int k = 0; k < IMAGE_SIDE * IMAGE_SIDE; k++) image[k] = (unsigned char) (k * frames % 256);
    } else {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, sizeof image);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof image, (jbyte *) image);
    return out;
}

/*
 * 0: the decision; 2: how it was reached; 4: the code read: in barcode mode the scene's barcode,
 * or without one an EAN-13 number numbered by the session, else a hash of the session.
 */
JNIEXPORT jstring JNICALL PACKAGE(tt)(JNIEnv *env, jclass cls, jint type) {
    char text[160];
    if (type == 0) {
        snprintf(text, sizeof text, "%d", decision);
    } else if (type == 2) {
        snprintf(text, sizeof text, "focused %d of %d frames on %s", focused_frames, frames, mode);
    } else if (type == 4 && barcode_mode && scene_barcode[0]) {
        snprintf(text, sizeof text, "%s", scene_barcode);
    } else if (type == 4 && barcode_mode) {
        char digits[14];
        snprintf(digits, sizeof digits, "600%09d", next_handle * 1000 + frames);
        int sum = 0;
        for (int k = 0; k < 12; k++) sum += (digits[k] - '0') * (k % 2 ? 3 : 1);
        snprintf(text, sizeof text, "%s%d", digits, (10 - sum % 10) % 10);
    } else if (type == 4) {
        unsigned hash = 2166136261u;
        for (const char *c = mode; *c; c++) hash = (hash ^ (unsigned char) *c) * 16777619u;
        snprintf(text, sizeof text, "%08x%04x%04x", hash, next_handle, frames);
    } else {
        return NULL;
    }
    return (*env)->NewStringUTF(env, text);
}
