/*
 * Stand-in for the native library "skytone-jni" behind com.mivato.ELBtBridge (the light protocol
 * codec of the Ledo BLE SDK), which can't be had here. It builds plain packets from its arguments
 * and reads back the packets that it and the stand-in light (src/test/java/com/mivato/StandInLight.java)
 * build. Packets are not enciphered, so encPkt hands the packet on as it is.
 *
 * Light packets: byte 0 is the opcode, addresses and groups are 2 bytes big-endian.
 *   0x0C login (name\0 pass\0 mac\0) -> light answers 0x0D accepted / 0x0E rejected
 *   0x20 device address, 0x21..0x23 add parts (name, pass, ltk) -> light answers 0x07 added
 *   0x30/0x31 state/default state (group, addr, level, r, g, b); 0x40 state request -> 0x41 state
 *   0x42 group request -> 0x43 groups; 0x44 set group (id, replace, method) -> 0x45 groups
 *   0x50 online report; 0x60 timer request -> 0x61 + 0x62; 0x63/0x68/0x69 timer parts, 0x64 delete
 *   timer, 0x65 sun parts -> 0x6F (command type, code); 0x66 UTC, 0x67 factory reset
 *   0x70 switch read, 0x72 next round -> 0x71 (d, p, round, rounds, data); 0x73 switch write -> 0x74
 *   0x80 RF reset -> 0x81; 0x90 music level; 0xA0.. effects
 * LAN frames: 0xA5 uuid type lenH lenL data, so a frame carries its own length.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

typedef unsigned char u8;

static jbyteArray bytes(JNIEnv *env, const u8 *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

/* copies a Java byte[] into buf (at most max bytes); returns its length, -1 for null */
static int take(JNIEnv *env, jbyteArray a, u8 *buf, int max) {
    if (a == NULL) return -1;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
    return n;
}

static int str(JNIEnv *env, jstring s, u8 *out, int max) {
    if (s == NULL) { out[0] = 0; return 0; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int n = (int) strlen(c);
    if (n > max - 1) n = max - 1;
    memcpy(out, c, n);
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
    return n;
}

static int put16(u8 *p, int v) { p[0] = (u8) (v >> 8); p[1] = (u8) v; return 2; }
static int get16(const u8 *p) { return (p[0] << 8) | p[1]; }

static jint fnv(const char *s) {
    unsigned int h = 2166136261u;
    while (*s) { h ^= (u8) *s++; h *= 16777619u; }
    return (jint) (h & 0x7fffffff);
}

#define F(name) Java_com_mivato_ELBtBridge_##name
#define ENV JNIEnv *env, jobject self

/* ---- advertising ---- */
JNIEXPORT jint JNICALL F(manuElem)(ENV, jbyteArray rec, jint idx) {
    u8 b[64];
    int n = take(env, rec, b, sizeof b);
    return idx >= 0 && idx < n ? b[idx] : 0;
}

/* ---- login and add ---- */
JNIEXPORT jbyteArray JNICALL F(setTlLoginData)(ENV, jstring name, jstring pass, jstring mac) {
    u8 b[200];
    int n = 1;
    b[0] = 0x0C;
    n += str(env, name, b + n, 64) + 1;
    n += str(env, pass, b + n, 64) + 1;
    n += str(env, mac, b + n, 64) + 1;
    return bytes(env, b, n);
}

JNIEXPORT jint JNICALL F(rspTlLogin)(ENV, jstring mac, jbyteArray v) {
    u8 b[4];
    return take(env, v, b, 4) > 0 && b[0] == 0x0D;
}

JNIEXPORT jbyteArray JNICALL F(setTlDevAddrData)(ENV, jstring mac, jint addr) {
    u8 b[3] = {0x20};
    put16(b + 1, addr);
    return bytes(env, b, 3);
}

JNIEXPORT jbyteArray JNICALL F(setTlAddData)(ENV, jstring mac, jint i, jstring name, jstring pass, jstring ltk) {
    u8 b[70];
    b[0] = (u8) (0x21 + i);
    int n = str(env, i == 0 ? name : i == 1 ? pass : ltk, b + 1, 64);
    return bytes(env, b, n + 2);
}

JNIEXPORT jint JNICALL F(rspTlAdd)(ENV, jstring mac, jbyteArray v) {
    u8 b[4];
    return take(env, v, b, 4) > 0 && b[0] == 0x07;
}

/* ---- commands ---- */
static jbyteArray state(JNIEnv *env, u8 op, int group, int addr, int level, int r, int g, int bl) {
    u8 b[9] = {op};
    put16(b + 1, group);
    put16(b + 3, addr);
    b[5] = (u8) level; b[6] = (u8) r; b[7] = (u8) g; b[8] = (u8) bl;
    return bytes(env, b, 9);
}

JNIEXPORT jbyteArray JNICALL F(setState2)(ENV, jstring mac, jint group, jint addr, jint level, jint r, jint g, jint b) {
    return state(env, 0x30, group, addr, level, r, g, b);
}

JNIEXPORT jbyteArray JNICALL F(setDefaultState)(ENV, jstring mac, jint group, jint addr, jint level, jint r, jint g, jint b) {
    return state(env, 0x31, group, addr, level, r, g, b);
}

static jbyteArray op16(JNIEnv *env, u8 op, int v) {
    u8 b[3] = {op};
    put16(b + 1, v);
    return bytes(env, b, 3);
}

JNIEXPORT jbyteArray JNICALL F(setSendGetNetGroupData)(ENV, jstring mac, jint addr) { return op16(env, 0x40, addr); }

JNIEXPORT jbyteArray JNICALL F(setGetGrp)(ENV, jstring mac, jint addr, jint unused) { return op16(env, 0x42, addr); }

JNIEXPORT jbyteArray JNICALL F(setSendGroupIDData)(ENV, jstring mac, jint id, jint replace, jint method) {
    u8 b[5] = {0x44};
    put16(b + 1, id);
    b[3] = (u8) replace; b[4] = (u8) method;
    return bytes(env, b, 5);
}

JNIEXPORT jbyteArray JNICALL F(setUTC)(ENV, jstring mac, jint tz) { return op16(env, 0x66, tz); }

JNIEXPORT jbyteArray JNICALL F(factoryReset)(ENV, jstring mac, jint keep) { return op16(env, 0x67, keep); }

JNIEXPORT jbyteArray JNICALL F(setSendMusicData)(ENV, jstring mac, jint left, jint right, jint level) {
    u8 b[4] = {0x90, (u8) left, (u8) right, (u8) level};
    return bytes(env, b, 4);
}

JNIEXPORT jbyteArray JNICALL F(encPkt)(ENV, jstring mac, jbyteArray p) {
    u8 b[1500];
    int n = take(env, p, b, sizeof b);
    return n < 0 ? NULL : bytes(env, b, n);
}

/* effects: opcode and every argument as 2 bytes */
static jbyteArray ints(JNIEnv *env, u8 op, int n, const int *v) {
    u8 b[40] = {op};
    for (int i = 0; i < n; i++) put16(b + 1 + 2 * i, v[i]);
    return bytes(env, b, 1 + 2 * n);
}

JNIEXPORT jbyteArray JNICALL F(setFlicker)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k, jint l) {
    int v[] = {a, b, c, d, e, f, g, h, i, j, k, l};
    return ints(env, 0xA0, 12, v);
}

JNIEXPORT jbyteArray JNICALL F(setGradient)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f, jint g) {
    int v[] = {a, b, c, d, e, f, g};
    return ints(env, 0xA1, 7, v);
}

JNIEXPORT jbyteArray JNICALL F(setRainbow)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f) {
    int v[] = {a, b, c, d, e, f};
    return ints(env, 0xA2, 6, v);
}

JNIEXPORT jbyteArray JNICALL F(setDefindMosquito)(ENV, jstring mac, jint a, jint b, jint c) {
    int v[] = {a, b, c};
    return ints(env, 0xA3, 3, v);
}

/* ---- replies of the light ---- */
JNIEXPORT jstring JNICALL F(getOnlineState)(ENV, jstring mac, jbyteArray v) {
    u8 b[8];
    char s[64];
    if (take(env, v, b, 8) < 4 || b[0] != 0x50) return NULL;
    snprintf(s, sizeof s, "{\"devAddr\":%d,\"online\":%d}", get16(b + 1), b[3]);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jbyteArray JNICALL F(setRtnDevListParseData)(ENV, jstring mac, jbyteArray v, jint len) {
    u8 b[64];
    char s[300] = "";
    int n = take(env, v, b, sizeof b), k;
    if (n >= 8 && b[0] == 0x41) {
        snprintf(s, sizeof s, "{\"devAddr\":%d,\"on\":%d,\"level\":%d,\"r\":%d,\"g\":%d,\"b\":%d}",
                 get16(b + 1), b[3], b[4], b[5], b[6], b[7]);
    } else if (n >= 4 && (b[0] == 0x43 || b[0] == 0x45)) {
        k = snprintf(s, sizeof s, "{\"devAddr\":%d,\"groups\":[", get16(b + 1));
        for (int i = 0; i < b[3] && 4 + 2 * i + 1 < n; i++)
            k += snprintf(s + k, sizeof s - k, i ? ",%d" : "%d", get16(b + 4 + 2 * i));
        snprintf(s + k, sizeof s - k, "]}");
    }
    return s[0] ? bytes(env, (u8 *) s, (int) strlen(s)) : NULL; /* NULL: no light state or group list */
}

JNIEXPORT jint JNICALL F(LastCmdRst)(ENV, jstring mac, jbyteArray v, jint type) {
    u8 b[4];
    if (take(env, v, b, 4) < 3 || b[0] != 0x6F || b[1] != type) return -1;
    return (signed char) b[2];
}

/* ---- timers and sun ---- */
JNIEXPORT jbyteArray JNICALL F(getAlarmData)(ENV, jstring mac, jint target, jint own, jint num, jint type) {
    u8 b[7] = {0x60};
    put16(b + 1, target);
    put16(b + 3, own);
    b[5] = (u8) num; b[6] = (u8) type;
    return bytes(env, b, 7);
}

JNIEXPORT jbyteArray JNICALL F(delAlarmData)(ENV, jstring mac, jint target, jint id, jint own) {
    u8 b[6] = {0x64};
    put16(b + 1, target);
    b[3] = (u8) id;
    put16(b + 4, own);
    return bytes(env, b, 6);
}

/* timer part 1: 0x61 num end n values(2 bytes); part 2: 0x62 n values */
static int values(const u8 *b, int n, char *s, int k, int max) {
    for (int i = 0; i < b[0] && 1 + 2 * i + 1 < n; i++)
        k += snprintf(s + k, max - k, s[k - 1] == '[' ? "%d" : ",%d", get16(b + 1 + 2 * i));
    return k;
}

JNIEXPORT jstring JNICALL F(combineAlarmData)(ENV, jstring mac, jbyteArray first, jbyteArray second) {
    u8 a[64], b[64];
    char s[400];
    int na = take(env, first, a, sizeof a), nb = take(env, second, b, sizeof b);
    if (na < 4 || nb < 2 || a[0] != 0x61 || b[0] != 0x62) return NULL;
    int k = snprintf(s, sizeof s, "{\"id\":%d,\"values\":[", a[1]);
    k = values(a + 3, na - 3, s, k, sizeof s);
    k = values(b + 1, nb - 1, s, k, sizeof s);
    snprintf(s + k, sizeof s - k, "]}");
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jboolean JNICALL F(getAlarmDataIsEnd)(ENV, jstring mac, jbyteArray first) {
    u8 a[4];
    return take(env, first, a, 4) >= 3 && a[0] == 0x61 && a[2] != 0;
}

/* three parts: part 0 carries target and own address, then the values in turn */
static jobjectArray timerParts(JNIEnv *env, u8 op, int n, const int *v, int target, int own) {
    jobjectArray parts = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[B"), NULL);
    int per = (n + 2) / 3, at = 0;
    for (int p = 0; p < 3; p++) {
        u8 b[40] = {op, (u8) p};
        int k = 2;
        if (p == 0) { k += put16(b + k, target); k += put16(b + k, own); }
        for (int i = 0; i < per && at < n; i++) k += put16(b + k, v[at++]);
        (*env)->SetObjectArrayElement(env, parts, p, bytes(env, b, k));
    }
    return parts;
}

JNIEXPORT jobjectArray JNICALL F(setTimer)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint target, jint own) {
    int v[] = {a, b, c, d, e, f, g, h, i, j};
    return timerParts(env, 0x63, 10, v, target, own);
}

JNIEXPORT jobjectArray JNICALL F(setTimerWithFlick)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k, jint l, jint target, jint own) {
    int v[] = {a, b, c, d, e, f, g, h, i, j, k, l};
    return timerParts(env, 0x68, 12, v, target, own);
}

JNIEXPORT jobjectArray JNICALL F(setTimerWithGradual)(ENV, jstring mac, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k, jint target, jint own) {
    int v[] = {a, b, c, d, e, f, g, h, i, j, k};
    return timerParts(env, 0x69, 11, v, target, own);
}

JNIEXPORT jobjectArray JNICALL F(setSunRSData)(ENV, jstring mac, jdouble lat, jdouble lon, jint mode, jint own) {
    int v[] = {(int) (lat * 1e6), (int) (lon * 1e6), mode, own};
    jobjectArray parts = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "[B"), NULL);
    for (int p = 0; p < 4; p++) {
        u8 b[6] = {0x65, (u8) p, (u8) (v[p] >> 24), (u8) (v[p] >> 16), (u8) (v[p] >> 8), (u8) v[p]};
        (*env)->SetObjectArrayElement(env, parts, p, bytes(env, b, 6));
    }
    return parts;
}

/* ---- wall switch: read in rounds, write the times one by one ---- */
static int swType, swPort, swNext;
static char swJson[600];
static char swTimes[16][16];
static int swCount, swSent;

JNIEXPORT jbyteArray JNICALL F(initSwitchRead)(ENV, jstring mac, jint d, jint p) {
    u8 b[3] = {0x70, (u8) d, (u8) p};
    swType = d; swPort = p; swNext = 0;
    snprintf(swJson, sizeof swJson, "{\"dType\":%d,\"port\":%d,\"data\":[", d, p);
    return bytes(env, b, 3);
}

JNIEXPORT jstring JNICALL F(procSwitchReadResult)(ENV, jstring mac, jbyteArray v) {
    u8 b[64];
    int n = take(env, v, b, sizeof b), k = (int) strlen(swJson);
    if (n < 5 || b[0] != 0x71 || b[3] != swNext) return NULL;
    for (int i = 5; i < n; i++)
        k += snprintf(swJson + k, sizeof swJson - k, swJson[k - 1] == '[' ? "%d" : ",%d", b[i]);
    swNext = b[3] + 1;
    if (swNext < b[4]) return NULL;
    snprintf(swJson + k, sizeof swJson - k, "]}");
    return (*env)->NewStringUTF(env, swJson);
}

JNIEXPORT jbyteArray JNICALL F(procSwitchReadAfterResult)(ENV) {
    u8 b[4] = {0x72, (u8) swType, (u8) swPort, (u8) swNext};
    return bytes(env, b, 4);
}

JNIEXPORT jbyteArray JNICALL F(initSwitchWrite)(ENV, jstring mac, jint d, jint p, jint mode, jint cfg, jobjectArray times) {
    int n = times == NULL ? 0 : (*env)->GetArrayLength(env, times);
    swCount = n > 16 ? 16 : n; swSent = 0;
    for (int i = 0; i < swCount; i++)
        str(env, (jstring) (*env)->GetObjectArrayElement(env, times, i), (u8 *) swTimes[i], 16);
    u8 b[7] = {0x73, 0, (u8) d, (u8) p, (u8) mode, (u8) cfg, (u8) swCount};
    return bytes(env, b, 7);
}

JNIEXPORT jbyteArray JNICALL F(procSwitchWrite)(ENV, jstring mac, jbyteArray v) {
    u8 b[20];
    if (take(env, v, b, 4) < 2 || b[0] != 0x74 || swSent >= swCount) return NULL;
    b[0] = 0x73; b[1] = (u8) (1 + swSent);
    int n = (int) strlen(swTimes[swSent]);
    memcpy(b + 2, swTimes[swSent++], n);
    return bytes(env, b, n + 2);
}

/* ---- RF reset ---- */
JNIEXPORT jbyteArray JNICALL F(rfReset)(ENV, jboolean factory) {
    u8 b[2] = {0x80, factory ? 1 : 0};
    return bytes(env, b, 2);
}

JNIEXPORT jint JNICALL F(rfResetResult)(ENV, jbyteArray v) {
    u8 b[4];
    return take(env, v, b, 4) >= 2 && b[0] == 0x81 ? b[1] : 0;
}

/* ---- firmware: chunk = index(2) 16 image bytes sum(2); version in bytes 2-3 of the image ---- */
static u8 *image;
static int imageLen, imagePos;

JNIEXPORT void JNICALL F(setUpgradeInitData)(ENV, jbyteArray img, jint len) {
    free(image);
    image = malloc(len > 0 ? len : 1);
    imageLen = take(env, img, image, len);
    imagePos = 0;
}

JNIEXPORT jbyteArray JNICALL F(setUpgradeSendData)(ENV, jbyteArray buf) {
    u8 b[20] = {0};
    if (image == NULL || imagePos >= imageLen) return NULL;
    put16(b, imagePos / 16);
    int n = imageLen - imagePos < 16 ? imageLen - imagePos : 16, sum = 0;
    memcpy(b + 2, image + imagePos, n);
    for (int i = 0; i < 18; i++) sum += b[i];
    put16(b + 18, sum);
    imagePos += 16;
    if (buf != NULL) (*env)->SetByteArrayRegion(env, buf, 0, 20, (jbyte *) b);
    return bytes(env, b, 20);
}

JNIEXPORT jint JNICALL F(getFwVer)(ENV, jbyteArray head) {
    u8 b[10];
    return take(env, head, b, 10) >= 4 ? get16(b + 2) : -1;
}

/* ---- LAN bridge frames ---- */
static jint hostHash;

static jbyteArray frame(JNIEnv *env, const u8 *d, int n, int uuid, int type) {
    u8 b[1500] = {0xA5, (u8) uuid, (u8) type};
    if (n > 1495) n = 1495;
    put16(b + 3, n);
    memcpy(b + 5, d, n);
    return bytes(env, b, n + 5);
}

/* reads a frame's header into b; returns the data length, -1 if it is no frame */
static int unframe(JNIEnv *env, jbyteArray f, u8 *b) {
    int n = take(env, f, b, 1500);
    if (n < 5 || b[0] != 0xA5 || 5 + get16(b + 3) > n) return -1;
    return get16(b + 3);
}

JNIEXPORT jbyteArray JNICALL F(net2BtPack)(ENV, jbyteArray data, jint uuid, jint type) {
    u8 d[1500];
    int n = take(env, data, d, 1495);
    return n < 0 ? NULL : frame(env, d, n, uuid, type);
}

JNIEXPORT jint JNICALL F(net2BtGetPckUUID)(ENV, jbyteArray f) {
    u8 b[1500];
    return unframe(env, f, b) < 0 ? -1 : b[1];
}

JNIEXPORT jint JNICALL F(net2BtGetPckType)(ENV, jbyteArray f) {
    u8 b[1500];
    return unframe(env, f, b) < 0 ? -1 : b[2];
}

JNIEXPORT jbyteArray JNICALL F(net2BtGetBtPck)(ENV, jbyteArray f) {
    u8 b[1500];
    int n = unframe(env, f, b);
    return n < 0 ? NULL : bytes(env, b + 5, n);
}

JNIEXPORT jbyteArray JNICALL F(net2BtReqpck)(ENV, jint type, jint addr) {
    u8 d[3] = {(u8) type};
    put16(d + 1, addr);
    return frame(env, d, 3, 255, 254);
}

JNIEXPORT jint JNICALL F(net2BtGetReqType)(ENV, jbyteArray f) {
    u8 b[1500];
    return unframe(env, f, b) < 3 ? -1 : b[5];
}

JNIEXPORT jint JNICALL F(net2BtGetReqAdd)(ENV, jbyteArray f) {
    u8 b[1500];
    return unframe(env, f, b) < 3 ? -1 : get16(b + 6);
}

JNIEXPORT jbyteArray JNICALL F(net2BtRSPpck)(ENV, jint type, jstring json) {
    u8 d[1500] = {(u8) type};
    int n = str(env, json, d + 1, 1490);
    return frame(env, d, n + 1, 255, 253);
}

JNIEXPORT jint JNICALL F(net2BtGetRspType)(ENV, jbyteArray f) {
    u8 b[1500];
    return unframe(env, f, b) < 1 ? -1 : b[5];
}

JNIEXPORT jstring JNICALL F(net2BtGetRspJason)(ENV, jbyteArray f) {
    u8 b[1501];
    int n = unframe(env, f, b);
    if (n < 1) return NULL;
    b[5 + n] = 0;
    return (*env)->NewStringUTF(env, (char *) b + 6);
}

JNIEXPORT void JNICALL F(net2BtInitHost)(ENV, jstring mesh) {
    u8 m[128];
    str(env, mesh, m, sizeof m);
    hostHash = fnv((char *) m);
}

JNIEXPORT jbyteArray JNICALL F(net2BtGetLoginData)(ENV) {
    u8 d[5] = {0x01, (u8) (hostHash >> 24), (u8) (hostHash >> 16), (u8) (hostHash >> 8), (u8) hostHash};
    return bytes(env, d, 5);
}

JNIEXPORT jbyteArray JNICALL F(net2BtserLoginRsp)(ENV, jbyteArray f) {
    u8 b[1500];
    if (unframe(env, f, b) < 5 || b[1] != 1 || b[5] != 0x01) return NULL;
    jint h = (jint) ((b[6] << 24) | (b[7] << 16) | (b[8] << 8) | b[9]);
    u8 ok[3] = {0x02, 'O', 'K'}, no[2] = {0x02, 0};
    return h == hostHash ? bytes(env, ok, 3) : bytes(env, no, 2);
}

JNIEXPORT jint JNICALL F(net2BtRspLoginOK)(ENV, jbyteArray p) {
    u8 b[4];
    return take(env, p, b, 4) > 2 && b[0] == 0x02;
}

JNIEXPORT jint JNICALL F(hashMeshIdToBroadcast)(ENV, jstring mesh) {
    u8 m[128];
    str(env, mesh, m, sizeof m);
    return fnv((char *) m);
}

JNIEXPORT jint JNICALL F(getHouseID)(ENV, jstring ip, jstring ssid, jstring bssid) {
    u8 s[200];
    int n = str(env, ip, s, 64);
    n += str(env, ssid, s + n, 64);
    str(env, bssid, s + n, 64);
    return fnv((char *) s);
}
