/*
 * Stand-in for the SDK's native analyzer library libBrilanexAnalyzer.
 *
 * The real library is not available, so this plain C file implements the native methods of
 * com.brilanex.analyzer.JniConnector well enough for the Java side to run end to end (for example
 * under Robolectric on a JVM). It is not the product's detector: it only finds one flat 3x3 grid of
 * solid colour cells in the frame it is given.
 *
 * What it does:
 *  - analyzeBuffer / analyzeProcessedBuffer read an RGBA frame (4 bytes a pixel, R,G,B,A; row 0 at
 *    the bottom, as glReadPixels gives it) from a direct ByteBuffer (a heap ByteBuffer with a
 *    backing array works too).
 *  - Each pixel is classified as class = red + 2*green + 4*blue, a channel counting as "on" when it
 *    passes the thresholds given by setDetectParams (see classify_pixel). Class 0 is black, 7 white,
 *    1..6 are the marker colours. setDetectParams' 12 floats are, for R, G, B in turn: dark
 *    threshold, bright threshold, min range, max range (defaults 0.05, 1.4, 0.5, 0.5). A channel is
 *    on when its value (0..1) is above the dark threshold, at least (min range + max range) / 2,
 *    and, times the bright threshold, at least the pixel's brightest channel (a bright threshold of
 *    1 or less turns that last test off). The int (probSize) is the sampling stride, 1..8 pixels.
 *  - The grid is the bounding box of the coloured (class 1..6) pixels. It must be roughly square and
 *    not tiny. It is split in 3x3 cells; the centre half of each cell is sampled, and the cell's
 *    class is the class most samples share. A detection needs every cell uniform (95% of samples
 *    agree), no cell black or white, and not all nine cells of one colour.
 *  - Cells are read row-major from the top-left cell of the upright picture (top row left to
 *    right, then the middle row, then the bottom row), the order MarkerInfo documents. On a
 *    detection samples[32] = 4 and cell i's class * 32 goes to samples[16,18,26,0,2,10,1,3,11][i],
 *    the slots MarkerInfo reads cells 0..8 from; every other slot is 0. Without a detection all 33
 *    ints are 0.
 *  - The core log is a 64 x 64 byte block of zero-padded text rows; each detection adds one row
 *    "ID-c0,c1,...,c8,0", the form MultipleMarkersView parses. It holds the last analysis only.
 *  - isAvailable is true, getCompilationType is "stub", setDetectParams keeps its values, destroy
 *    clears the log.
 */

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define SAMPLE_COUNT 33
#define DETECTED_FLAG 4
#define LOG_ROW 64
#define LOG_SIZE (LOG_ROW * LOG_ROW)
#define MIN_GRID_SIDE 24
#define UNIFORM_PERCENT 95

/* samples[] slot for cells 0..8, as MarkerInfo reads them: cell k = samples[SLOT[k]] / 32. */
static const int CELL_SLOT[9] = { 16, 18, 26, 0, 2, 10, 1, 3, 11 };

/*
 * The 12 floats of setDetectParams, per channel R, G, B (offset 0, 4, 8):
 * dark threshold, bright threshold, min range, max range (the Java caller's names).
 * Defaults are the Java side's preference defaults.
 */
static float g_params[12] = {
    0.05f, 1.4f, 0.5f, 0.5f,
    0.05f, 1.4f, 0.5f, 0.5f,
    0.05f, 1.4f, 0.5f, 0.5f,
};
static int g_prob_size = 4;

static char g_log[LOG_SIZE];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* Per-channel thresholds on a 0..255 scale, derived from g_params for one analysis. */
typedef struct {
    int dark[3];      /* a channel at or below this is off */
    int on[3];        /* a channel must reach this to be on */
    float bright[3];  /* ratio: an on channel times this must reach the pixel's brightest channel */
    int step;         /* sampling stride in pixels */
} thresholds;

static float clampf(float v, float lo, float hi)
{
    if (!(v >= lo)) return lo; /* also catches NaN */
    if (v > hi) return hi;
    return v;
}

static void load_thresholds(thresholds *t)
{
    int c;
    for (c = 0; c < 3; c++) {
        const float *p = &g_params[c * 4];
        float dark = clampf(p[0], 0.0f, 0.9f);
        float mid = clampf((p[2] + p[3]) * 0.5f, 0.1f, 0.9f);
        t->dark[c] = (int)(dark * 255.0f + 0.5f);
        t->on[c] = (int)(mid * 255.0f + 0.5f);
        /* A ratio of 1 or less (or nonsense) disables the relative test. */
        t->bright[c] = (p[1] > 1.0f && p[1] < 100.0f) ? p[1] : 0.0f;
    }
    t->step = g_prob_size < 1 ? 1 : (g_prob_size > 8 ? 8 : g_prob_size);
}

/*
 * class = red + 2*green + 4*blue, where a channel is on when it is above its dark threshold,
 * at least the midpoint of its min/max range, and (with a bright ratio > 1) within that ratio of the
 * pixel's brightest channel.
 */
static int classify_pixel(const unsigned char *px, const thresholds *t)
{
    int v[3];
    int vmax, c, cls = 0;
    v[0] = px[0];
    v[1] = px[1];
    v[2] = px[2];
    vmax = v[0];
    if (v[1] > vmax) vmax = v[1];
    if (v[2] > vmax) vmax = v[2];
    for (c = 0; c < 3; c++) {
        if (v[c] <= t->dark[c] || v[c] < t->on[c])
            continue;
        if (t->bright[c] > 0.0f && (float)v[c] * t->bright[c] < (float)vmax)
            continue;
        cls |= 1 << c;
    }
    return cls;
}

/* Pixel at column x of picture row ry counted from the top (buffer row 0 is the bottom). */
static const unsigned char *pixel_at(const unsigned char *buf, int w, int h, int x, int ry)
{
    return buf + ((size_t)(h - 1 - ry) * (size_t)w + (size_t)x) * 4u;
}

/*
 * Finds the 3x3 grid; on success fills cells[9] (row-major from the top-left) and returns 1.
 */
static int find_grid(const unsigned char *buf, int w, int h, const thresholds *t, int cells[9])
{
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    int x, y, r, c, k, gw, gh;
    int distinct = 0;

    /* Bounding box of coloured pixels, rows counted from the top of the picture. */
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int cls = classify_pixel(pixel_at(buf, w, h, x, y), t);
            if (cls >= 1 && cls <= 6) {
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        }
    }
    if (x1 < 0)
        return 0;
    gw = x1 - x0 + 1;
    gh = y1 - y0 + 1;
    if (gw < MIN_GRID_SIDE || gh < MIN_GRID_SIDE)
        return 0;
    /* Roughly square: the sides differ by at most a quarter. */
    if (gw * 4 > gh * 5 || gh * 4 > gw * 5)
        return 0;

    for (r = 0; r < 3; r++) {
        for (c = 0; c < 3; c++) {
            /* Centre half of the cell. */
            int cx0 = x0 + (gw * (4 * c + 1)) / 12;
            int cx1 = x0 + (gw * (4 * c + 3)) / 12;
            int cy0 = y0 + (gh * (4 * r + 1)) / 12;
            int cy1 = y0 + (gh * (4 * r + 3)) / 12;
            int count[8] = { 0, 0, 0, 0, 0, 0, 0, 0 };
            int total = 0, best = 0;
            for (y = cy0; y <= cy1; y += t->step) {
                for (x = cx0; x <= cx1; x += t->step) {
                    count[classify_pixel(pixel_at(buf, w, h, x, y), t)]++;
                    total++;
                }
            }
            for (k = 1; k < 8; k++)
                if (count[k] > count[best]) best = k;
            if (total == 0 || count[best] * 100 < total * UNIFORM_PERCENT)
                return 0; /* not one flat colour */
            if (best == 0 || best == 7)
                return 0; /* black or white cell */
            cells[r * 3 + c] = best;
        }
    }
    for (k = 1; k < 9; k++)
        if (cells[k] != cells[0]) distinct = 1;
    return distinct;
}

/* Address of a ByteBuffer's bytes: direct, or a heap buffer's backing array (pinned). */
typedef struct {
    unsigned char *data;
    jlong size;
    jbyteArray array;
    jbyte *elems;
} buffer_view;

static void close_buffer(JNIEnv *env, buffer_view *v);

static int open_buffer(JNIEnv *env, jobject bb, buffer_view *v)
{
    jclass cls;
    jmethodID has_array, array, offset;
    jboolean has;
    jint off;
    jbyte *elems;

    v->data = NULL;
    v->size = 0;
    v->array = NULL;
    v->elems = NULL;
    if (bb == NULL)
        return 0;
    v->data = (unsigned char *)(*env)->GetDirectBufferAddress(env, bb);
    if (v->data != NULL) {
        v->size = (*env)->GetDirectBufferCapacity(env, bb);
        if (v->size > 0)
            return 1;
        v->data = NULL;
        return 0;
    }
    /* A heap ByteBuffer: hasArray(), array(), arrayOffset() are public ByteBuffer methods. */
    cls = (*env)->GetObjectClass(env, bb);
    has_array = (*env)->GetMethodID(env, cls, "hasArray", "()Z");
    array = has_array ? (*env)->GetMethodID(env, cls, "array", "()[B") : NULL;
    offset = array ? (*env)->GetMethodID(env, cls, "arrayOffset", "()I") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (offset == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    has = (*env)->CallBooleanMethod(env, bb, has_array);
    if ((*env)->ExceptionCheck(env) || !has) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    v->array = (jbyteArray)(*env)->CallObjectMethod(env, bb, array);
    if ((*env)->ExceptionCheck(env) || v->array == NULL) {
        (*env)->ExceptionClear(env);
        close_buffer(env, v);
        return 0;
    }
    off = (*env)->CallIntMethod(env, bb, offset);
    if ((*env)->ExceptionCheck(env) || off < 0) {
        (*env)->ExceptionClear(env);
        close_buffer(env, v);
        return 0;
    }
    elems = (*env)->GetByteArrayElements(env, v->array, NULL);
    if (elems == NULL) {
        (*env)->ExceptionClear(env);
        close_buffer(env, v);
        return 0;
    }
    v->elems = elems;
    v->data = (unsigned char *)elems + off;
    v->size = (jlong)(*env)->GetArrayLength(env, v->array) - off;
    return 1;
}

static void close_buffer(JNIEnv *env, buffer_view *v)
{
    if (v->array != NULL) {
        if (v->elems != NULL)
            (*env)->ReleaseByteArrayElements(env, v->array, v->elems, JNI_ABORT);
        (*env)->DeleteLocalRef(env, v->array);
    }
    v->data = NULL;
    v->size = 0;
    v->array = NULL;
    v->elems = NULL;
}

/* Shared body of analyzeBuffer and analyzeProcessedBuffer. */
static void analyze(JNIEnv *env, jobject first, jobject second, jintArray samples,
                    jint width, jint height)
{
    jint out[SAMPLE_COUNT];
    int cells[9];
    int detected = 0, k;
    buffer_view view;
    thresholds t;

    memset(out, 0, sizeof out);

    pthread_mutex_lock(&g_lock);
    memset(g_log, 0, sizeof g_log);
    load_thresholds(&t);
    pthread_mutex_unlock(&g_lock);

    if (width > 0 && height > 0 && width <= 16384 && height <= 16384) {
        jlong need = (jlong)width * (jlong)height * 4;
        /* The frame is in both buffers; take the first that holds a whole frame. */
        if (open_buffer(env, first, &view) && view.size < need)
            close_buffer(env, &view);
        if (view.data == NULL && open_buffer(env, second, &view) && view.size < need)
            close_buffer(env, &view);
        if (view.data != NULL) {
            detected = find_grid(view.data, width, height, &t, cells);
            close_buffer(env, &view);
        }
    }

    if (detected) {
        for (k = 0; k < 9; k++)
            out[CELL_SLOT[k]] = cells[k] * 32;
        out[32] = DETECTED_FLAG;
        pthread_mutex_lock(&g_lock);
        snprintf(g_log, LOG_ROW, "ID-%d,%d,%d,%d,%d,%d,%d,%d,%d,0",
                 cells[0], cells[1], cells[2], cells[3], cells[4],
                 cells[5], cells[6], cells[7], cells[8]);
        pthread_mutex_unlock(&g_lock);
    }

    if (samples != NULL) {
        jsize n = (*env)->GetArrayLength(env, samples);
        if (n > SAMPLE_COUNT)
            n = SAMPLE_COUNT;
        (*env)->SetIntArrayRegion(env, samples, 0, n, out);
    }
}

JNIEXPORT void JNICALL
Java_com_brilanex_analyzer_JniConnector_analyzeBuffer(JNIEnv *env, jobject self,
                                                      jobject inBuffImage, jobject bufImage,
                                                      jintArray samples, jint width, jint height,
                                                      jboolean test)
{
    (void)self;
    (void)test;
    analyze(env, inBuffImage, bufImage, samples, width, height);
}

JNIEXPORT void JNICALL
Java_com_brilanex_analyzer_JniConnector_analyzeProcessedBuffer(JNIEnv *env, jobject self,
                                                               jobject img, jobject imgFiltered,
                                                               jintArray samples, jint width,
                                                               jint height)
{
    (void)self;
    analyze(env, img, imgFiltered, samples, width, height);
}

JNIEXPORT void JNICALL
Java_com_brilanex_analyzer_JniConnector_destroy(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&g_lock);
    memset(g_log, 0, sizeof g_log);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL
Java_com_brilanex_analyzer_JniConnector_getCompilationType(JNIEnv *env, jobject self)
{
    (void)self;
    return (*env)->NewStringUTF(env, "stub");
}

JNIEXPORT jbyteArray JNICALL
Java_com_brilanex_analyzer_JniConnector_getCoreLogBuffer(JNIEnv *env, jobject self)
{
    jbyteArray result;
    (void)self;
    result = (*env)->NewByteArray(env, LOG_SIZE);
    if (result == NULL)
        return NULL;
    pthread_mutex_lock(&g_lock);
    (*env)->SetByteArrayRegion(env, result, 0, LOG_SIZE, (const jbyte *)g_log);
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_brilanex_analyzer_JniConnector_getCoreLogBufferSize(JNIEnv *env, jobject self,
                                                             jobject dummy)
{
    (void)env;
    (void)self;
    (void)dummy;
    return LOG_SIZE;
}

JNIEXPORT jboolean JNICALL
Java_com_brilanex_analyzer_JniConnector_isAvailable(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_brilanex_analyzer_JniConnector_setDetectParams(JNIEnv *env, jobject self,
                                                        jfloatArray params, jint probSize)
{
    jfloat values[12];
    jsize n;
    (void)self;
    if (params == NULL)
        return;
    n = (*env)->GetArrayLength(env, params);
    if (n > 12)
        n = 12;
    (*env)->GetFloatArrayRegion(env, params, 0, n, values);
    pthread_mutex_lock(&g_lock);
    memcpy(g_params, values, (size_t)n * sizeof(jfloat));
    g_prob_size = probSize;
    pthread_mutex_unlock(&g_lock);
}
