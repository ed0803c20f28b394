/* Stand-in for the native core dalmera_ffi and its hub, which can't be had here: no tunnel
 * engine and no hub; it keeps, from its inputs, the state that the app shows. */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL Java_ai_dalmera_client_Native_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define STR(j) (*env)->GetStringUTFChars(env, j, NULL)
#define FREE(j, s) (*env)->ReleaseStringUTFChars(env, j, s)

static int running, rebinds, vpn_fd = -1;
static char hub[256], socks[256], out[4200], token[65536];

static int enrollment(const char *dir, const char *mode, size_t len) {
    char p[4096];
    snprintf(p, sizeof p, "%s/enrollment", dir);
    FILE *f = fopen(p, mode);
    if (f && *mode == 'w') fwrite(token, 1, len, f);
    return f && fclose(f) == 0;
}

/* host:port, the host of letters, digits, dots and dashes, so that JSON needs no escaping */
static int host_port(const char *s) {
    const char *colon = strrchr(s, ':');
    char *end;
    if (!colon || colon == s || strlen(s) >= sizeof hub || !isdigit((unsigned char)colon[1]) ||
        strspn(s, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-") != colon - s) return 0;
    long port = strtol(colon + 1, &end, 10);
    return !*end && port > 0 && port < 65536;
}

/* the token is the QR text, or the path of a readable file that holds it */
FN(jstring, enroll, jstring jdir, jstring jtoken, jstring hubApi) {
    const char *dir = STR(jdir), *value = STR(jtoken);
    FILE *f = fopen(value, "rb");
    size_t len = f ? fread(token, 1, sizeof token - 1, f) : strlen(strncpy(token, value, sizeof token - 1));
    while (len && isspace((unsigned char)token[len - 1])) len--;
    token[len] = 0;
    if (!f && *value == '/') snprintf(out, sizeof out, "error: cannot read %s", value);
    else if (!len) strcpy(out, "error: empty token");
    else if (!enrollment(dir, "w", len)) snprintf(out, sizeof out, "error: cannot write %s/enrollment", dir);
    else snprintf(out, sizeof out, "enrolled: stored a %zu-byte token from %s", len, f ? "file" : "text");
    if (f) fclose(f);
    FREE(jdir, dir), FREE(jtoken, value);
    return (*env)->NewStringUTF(env, out);
}

FN(jboolean, start, jstring jdir, jstring jhub, jstring jsocks) {
    const char *dir = STR(jdir), *h = STR(jhub), *s = STR(jsocks);
    int ok = enrollment(dir, "r", 0) && host_port(h) && host_port(s);
    if (ok) strcpy(hub, h), strcpy(socks, s), running = 1;
    FREE(jdir, dir), FREE(jhub, h), FREE(jsocks, s);
    return ok;
}

FN(jboolean, stop) {
    int was = running;
    running = 0;
    return was;
}

FN(jstring, statusJson, jstring jdir) {
    const char *dir = STR(jdir), *b[] = {"false", "true"};
    snprintf(out, sizeof out, "{\"enrolled\":%s,\"socks\":%s,\"hub\":\"%s\",\"socks_addr\":\"%s\",\"vpn\":%s,\"rebinds\":%d}",
             b[enrollment(dir, "r", 0)], b[running], hub, socks, b[vpn_fd >= 0], rebinds);
    FREE(jdir, dir);
    return (*env)->NewStringUTF(env, out);
}

FN(jstring, vpnPrepare, jstring jdir, jstring jhub) {
    const char *dir = STR(jdir), *h = STR(jhub);
    if (!enrollment(dir, "r", 0)) strcpy(out, "{\"error\":\"not enrolled\"}");
    else if (!host_port(h)) strcpy(out, "{\"error\":\"hub is not host:port\"}");
    else strcpy(hub, h), strcpy(out, "{\"address\":\"10.77.0.2\",\"prefix\":32,\"mtu\":1400}");
    FREE(jdir, dir), FREE(jhub, h);
    return (*env)->NewStringUTF(env, out);
}

FN(jboolean, vpnStart, jint fd) {
    if (fcntl(fd, F_GETFD) == -1) return 0;
    if (vpn_fd >= 0) close(vpn_fd);
    return (vpn_fd = dup(fd)) >= 0;
}

FN(jboolean, vpnStop) {
    if (vpn_fd < 0) return 0;
    close(vpn_fd);
    vpn_fd = -1;
    return 1;
}

FN(jboolean, vpnAlive) { return vpn_fd >= 0; }
FN(jboolean, rebind) { return running && ++rebinds; }
FN(jboolean, vpnRebind) { return vpn_fd >= 0 && ++rebinds; }
