/*
 * Stand-in for the game's native scene engine, the NDK library "club", which is not part of this
 * project: a plain scene of six pages (town, then a case's search, clue, lab, solve and win) with
 * buttons, a draggable magnifier, audio cues and a saved store, computed every frame from its
 * state and its input. Built with the machine's gcc as libclub.so by the pom.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { TOWN, SEARCH, CLUE, LAB, SOLVE, WIN };
static const char *PAGES[] = {"town", "search", "clue", "lab", "solve", "win"};
static const char *TITLES[] = {"Town", "Search", "Clue", "Lab", "Solve", "Win"};
static const int IMAGES[] = {24, 26, 27, 28, 25, 29};

typedef struct {
    int page, caseId, music, sound, seed;
    int entered, fx, changed, pressed, dragging;
    const char *event;
    float width, markX, markY;
    char *out;
    size_t length, size;
} Session;

static void put(Session *s, const char *format, ...) {
    va_list args;
    for (;;) {
        va_start(args, format);
        int n = vsnprintf(s->out + s->length, s->size - s->length, format, args);
        va_end(args);
        if (s->length + n < s->size) { s->length += n; return; }
        s->size = 2 * (s->length + n + 1);
        s->out = realloc(s->out, s->size);
    }
}

/* Town has three buttons (case, music, sound); each case page has one, Next. */
static int buttons(Session *s) { return s->page == TOWN ? 3 : 1; }

static void button(Session *s, int i, float *x, float *y, float *w, float *h) {
    *w = 240; *h = 96; *y = 600;
    *x = s->page == TOWN ? s->width / 2 - 390 + i * 270 : s->width - 300;
}

static int hit(Session *s, float px, float py) {
    for (int i = 0; i < buttons(s); i++) {
        float x, y, w, h;
        button(s, i, &x, &y, &w, &h);
        if (px >= x && px <= x + w && py >= y && py <= y + h) return i;
    }
    return -1;
}

static void enter(Session *s, int page) { s->page = page; s->entered = 1; }

static void act(Session *s, int i) {
    s->fx = 300;
    if (s->page == TOWN) {
        if (i == 0) { enter(s, SEARCH); s->event = "level_start"; }
        else if (i == 1) { s->music = !s->music; s->changed = 1; }
        else { s->sound = !s->sound; s->changed = 1; }
    } else if (s->page == WIN) {
        s->caseId++;
        s->changed = 1;
        enter(s, TOWN);
    } else {
        enter(s, s->page + 1);
        if (s->page == WIN) s->event = "level_end";
    }
}

static int flag(const char *save, const char *key) {
    const char *at = strstr(save, key);
    return !at || strncmp(at + strlen(key), "false", 5) != 0;
}

JNIEXPORT jlong JNICALL Java_dev_pelbevan_littledetectiveclub_ClubActivity_start(JNIEnv *env, jclass cls, jbyteArray save, jint seed) {
    Session *s = calloc(1, sizeof(Session));
    jsize n = (*env)->GetArrayLength(env, save);
    char *text = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, save, 0, n, (jbyte *) text);
    const char *at = strstr(text, "\"case\":");
    s->caseId = at ? atoi(at + 7) : 0;
    s->music = flag(text, "\"music\":");
    s->sound = flag(text, "\"sound\":");
    free(text);
    s->seed = seed & 0x7fffffff;
    s->fx = -1;
    s->pressed = -1;
    s->width = 1200;
    s->markX = 300;
    s->markY = 380;
    enter(s, TOWN);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_dev_pelbevan_littledetectiveclub_ClubActivity_pointer(JNIEnv *env, jclass cls, jlong handle, jint phase, jfloat x, jfloat y) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    if (phase == 0) {
        s->pressed = hit(s, x, y);
        s->dragging = s->pressed < 0;
    }
    if (s->dragging && phase < 3) { s->markX = x; s->markY = y; }
    if (phase == 2 && s->pressed >= 0 && hit(s, x, y) == s->pressed) act(s, s->pressed);
    if (phase >= 2) { s->pressed = -1; s->dragging = 0; }
}

JNIEXPORT void JNICALL Java_dev_pelbevan_littledetectiveclub_ClubActivity_back(JNIEnv *env, jclass cls, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s || s->page == TOWN) return;
    s->pressed = -1;
    enter(s, s->page - 1);
}

JNIEXPORT void JNICALL Java_dev_pelbevan_littledetectiveclub_ClubActivity_dispose(JNIEnv *env, jclass cls, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    free(s->out);
    free(s);
}

static void drawButton(Session *s, int i, const char *label, int on) {
    float x, y, w, h;
    button(s, i, &x, &y, &w, &h);
    if (s->pressed == i) put(s, "[0,%g,%g,%g,%g,24,%d,1],", x, y, w, h, 0xf2a541);
    else if (!on) put(s, "[0,%g,%g,%g,%g,24,%d,0.9],", x, y, w, h, 0x8a9699);
    else put(s, "[10,%g,%g,%g,%g,24,%d,%d],", x, y, w, h, 0x4fc3a1, 0x2b7f6a);
    put(s, "[4,%g,%g,%g,%g,24,%d,4,0.8],", x, y, w, h, 0x19515e);
    put(s, "[1,%g,%g,40,true,%d,\"%s\"],", x + w / 2, y + h / 2, 0xffffff, label);
}

JNIEXPORT jbyteArray JNICALL Java_dev_pelbevan_littledetectiveclub_ClubActivity_frame(JNIEnv *env, jclass cls, jlong handle, jfloat seconds, jfloat width) {
    Session *s = (Session *) (intptr_t) handle;
    float w = s->width = width;
    int clue = (s->seed + s->caseId * 5) % 24;
    s->length = 0;
    put(s, "{\"page\":\"%s\",\"case_id\":%d,\"music\":%s,\"sound\":%s,", PAGES[s->page], s->caseId,
        s->music ? "true" : "false", s->sound ? "true" : "false");
    if (s->event) put(s, "\"case_event\":\"%s\",", s->event);
    if (s->entered) put(s, "\"voice\":[%d,%d],", 100 + 2 * s->page, 101 + 2 * s->page);
    if (s->fx >= 0) put(s, "\"fx\":%d,", s->fx); else put(s, "\"fx\":null,");
    if (s->changed) put(s, "\"store\":{\"case\":%d,\"music\":%s,\"sound\":%s},", s->caseId,
                        s->music ? "true" : "false", s->sound ? "true" : "false");
    put(s, "\"draw\":[[2,0,0,%g,750,%d,1],", w, IMAGES[s->page]);
    /* The title breathes a little with the elapsed time. */
    put(s, "[6],[12,%g,80,%g,%g],", w / 2, 1 + .03 * sin(seconds * 3), 1 + .03 * sin(seconds * 3));
    if (s->page == TOWN) put(s, "[1,%g,80,64,true,%d,\"%s\"],[7],", w / 2, 0xffe08a, TITLES[0]);
    else put(s, "[1,%g,80,64,true,%d,\"Case %d - %s\"],[7],", w / 2, 0xffe08a, s->caseId + 1, TITLES[s->page]);
    if (s->page == TOWN) {
        char label[24];
        snprintf(label, sizeof label, "Case %d", s->caseId + 1);
        put(s, "[2,%g,200,160,160,%d,1],", w / 2 - 80, clue);
        drawButton(s, 0, label, 1);
        drawButton(s, 1, "Music", s->music);
        drawButton(s, 2, "Sound", s->sound);
    } else {
        /* The clue as a rounded crop of its atlas tile, and the case's progress as a clipped bar. */
        put(s, "[14,%g,180,220,220,%d,[0.1,0.1,0.8,0.8],32],", w / 2 - 110, clue);
        put(s, "[6],[5,60,640,%g,24],[10,60,640,%g,24,12,%d,%d],[7],", (w - 420) * s->page / 5, w - 420, 0xffe08a, 0xf2a541);
        put(s, "[4,60,640,%g,24,12,%d,3,1],", w - 420, 0x19515e);
        drawButton(s, 0, "Next", 1);
    }
    /* The magnifier follows a drag; its handle turns with the elapsed time. */
    put(s, "[6],[8,%g,%g],[11,0,0,%g],[3,0,0,80,80,14,%d],[9,-50,-50,100,100,%d,0.55],[7]]}",
        s->markX, s->markY, seconds, 0x6b4226, 0xcdefff);
    s->entered = 0;
    s->changed = 0;
    s->fx = -1;
    s->event = NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) s->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) s->length, (const jbyte *) s->out);
    return bytes;
}
