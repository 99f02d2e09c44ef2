/*
 * Stand-in for the game's native engine library. This is NOT the real engine:
 * a small C file compiled into libgame.so so that the launcher's JNI calls can
 * be exercised by tests and the launcher can start under Robolectric. Every
 * answer is worked out from the files and arguments given; nothing is canned,
 * and no licence is ever checked or unlocked (it is only recorded).
 *
 * gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *     -o libgame.so stubs/game.c
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---- helpers ---------------------------------------------------------- */

typedef struct { char *p; size_t n, cap; } Buf;   /* growable text; n == 0 means empty */

static void bput(Buf *b, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (k < 0) return;
    if (b->n + (size_t)k + 1 > b->cap) {
        size_t cap = (b->n + (size_t)k + 1) * 2;
        char *q = realloc(b->p, cap);
        if (!q) return;
        b->p = q;
        b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, b->cap - b->n, fmt, ap);
    va_end(ap);
    b->n += (size_t)k;
}

static void bjson(Buf *b, const char *s)   /* quoted, escaped JSON string */
{
    bput(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') bput(b, "\\%c", c);
        else if (c == '\n') bput(b, "\\n");
        else if (c == '\r') bput(b, "\\r");
        else if (c == '\t') bput(b, "\\t");
        else if (c < 0x20) bput(b, "\\u%04x", c);
        else bput(b, "%c", c);
    }
    bput(b, "\"");
}

static jstring bdone(JNIEnv *env, Buf *b)   /* to a Java string, freeing the buffer */
{
    jstring s = (*env)->NewStringUTF(env, b->p ? b->p : "");
    free(b->p);
    return s;
}

/* Number text with '.' as decimal point whatever the C locale says. */
static const char *fmtnum(char *out, size_t size, double v, int prec)
{
    snprintf(out, size, "%.*f", prec, v);
    for (char *p = out; *p; p++) if (*p == ',') *p = '.';
    return out;
}

static char *jdup(JNIEnv *env, jstring s)   /* malloc'd copy; null becomes "" */
{
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    size_t n = u ? strlen(u) : 0;
    char *r = malloc(n + 1);
    if (r) { if (u) memcpy(r, u, n); r[n] = 0; }
    if (u) (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static char *join(const char *a, const char *sep, const char *b)
{
    size_t x = strlen(a), y = strlen(sep), z = strlen(b);
    char *r = malloc(x + y + z + 1);
    if (r) { memcpy(r, a, x); memcpy(r + x, sep, y); memcpy(r + x + y, b, z + 1); }
    return r;
}

static const char *base_name(const char *path)
{
    const char *s = strrchr(path, '/');
    return s && s[1] ? s + 1 : path;
}

static int mkdir_p(const char *path)   /* 0 when path is (now) a directory, else -1 + errno */
{
    char *t = join(path, "", "");
    struct stat st;
    if (!t) return -1;
    for (char *p = t + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(t, 0755); *p = '/'; }  /* parents: errors show below */
    int rc = mkdir(t, 0755);
    free(t);
    if (rc == 0 || errno == EEXIST) {
        if (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) return 0;
        errno = ENOTDIR;
    }
    return -1;
}

/* ---- Installer -------------------------------------------------------- */

static volatile sig_atomic_t cancelled;   /* set by nativeCancel from another thread */

JNIEXPORT jstring JNICALL
Java_com_brinonex_Installer_nativeInspect(JNIEnv *env, jclass cls, jstring jsource)
{
    char *src = jdup(env, jsource);
    Buf sum = {0}, diag = {0}, b = {0};
    struct stat st;
    int ok = 0, fd;
    (void)cls;
    if (!src || !*src) {
        bput(&sum, "No game source selected.");
        bput(&diag, "The source path is empty.");
    } else if (stat(src, &st) != 0) {
        bput(&sum, "%s: %s", errno == ENOENT || errno == ENOTDIR ? "Not found" : "Not accessible", src);
        bput(&diag, "%s: %s", src, strerror(errno));
    } else if (!S_ISREG(st.st_mode)) {
        bput(&sum, "Not a regular file: %s", src);
        bput(&diag, "%s is %s", src, S_ISDIR(st.st_mode) ? "a directory" : "not a regular file");
    } else if ((fd = open(src, O_RDONLY)) < 0) {
        bput(&sum, "Not readable: %s", src);
        bput(&diag, "%s: %s", src, strerror(errno));
    } else {
        close(fd);
        ok = st.st_size > 0;
        if (ok) bput(&sum, "%s, %lld bytes", base_name(src), (long long)st.st_size);
        else bput(&sum, "Empty file: %s", src);
        bput(&diag, "%s: %lld bytes, regular file, readable", src, (long long)st.st_size);
    }
    bput(&b, "{\"supported\": %s, \"summary\": ", ok ? "true" : "false");
    bjson(&b, sum.p ? sum.p : "");
    bput(&b, ", \"diagnostics\": ");
    bjson(&b, diag.p ? diag.p : "");
    bput(&b, "}");
    free(src); free(sum.p); free(diag.p);
    return bdone(env, &b);
}

/* Copies the open source in 1 MiB chunks to part, then renames it to target. */
static void copy_file(int in, const char *src, const char *part, const char *target, Buf *msg)
{
    enum { CHUNK = 1 << 20 };
    char *buf = malloc(CHUNK);
    int out = buf ? open(part, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
    if (out < 0) {
        bput(msg, "Cannot write %s: %s", target, strerror(buf ? errno : ENOMEM));
        free(buf);
        return;
    }
    while (!msg->n) {
        if (cancelled) { bput(msg, "Installation cancelled."); break; }
        ssize_t n = read(in, buf, CHUNK);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) bput(msg, "Cannot read %s: %s", src, strerror(errno));
        if (n <= 0) break;
        for (ssize_t w = 0, k; w < n && !msg->n; w += k > 0 ? k : 0)
            if ((k = write(out, buf + w, (size_t)(n - w))) < 0 && errno != EINTR)
                bput(msg, "Cannot write %s: %s", target, strerror(errno));
    }
    if (close(out) != 0 && !msg->n) bput(msg, "Cannot write %s: %s", target, strerror(errno));
    if (!msg->n && rename(part, target) != 0)
        bput(msg, "Cannot write %s: %s", target, strerror(errno));
    if (msg->n) unlink(part);   /* a cancelled or failed copy leaves nothing behind */
    free(buf);
}

static void manifest_line(FILE *f, const char *key, const char *value)
{
    fprintf(f, "%s=", key);
    for (; *value; value++) fputc(*value == '\n' || *value == '\r' ? ' ' : *value, f);
    fputc('\n', f);
}

static void install(char **a, Buf *msg)   /* a: source, orchestrator, online, licence, dest */
{
    struct stat st, ts;
    int in;
    if (!*a[0]) { bput(msg, "No game source selected."); return; }
    if (!*a[4]) { bput(msg, "No install folder given."); return; }
    if ((in = open(a[0], O_RDONLY)) < 0 || fstat(in, &st) != 0) {
        bput(msg, "Cannot read the game source %s: %s", a[0], strerror(errno));
        if (in >= 0) close(in);
        return;
    }
    char *dir = join(a[4], "/", "game"), *target = dir ? join(dir, "/", base_name(a[0])) : NULL;
    char *part = target ? join(target, "", ".part") : NULL;
    char *man = dir ? join(dir, "/", ".install-manifest") : NULL;
    char *tmp = man ? join(man, "", ".tmp") : NULL;
    if (!part || !tmp) bput(msg, "Out of memory.");
    else if (!S_ISREG(st.st_mode)) bput(msg, "The game source %s is not a regular file.", a[0]);
    else if (mkdir_p(dir) != 0) bput(msg, "Cannot create %s: %s", dir, strerror(errno));
    else if (stat(target, &ts) != 0 || ts.st_dev != st.st_dev || ts.st_ino != st.st_ino)
        copy_file(in, a[0], part, target, msg);   /* else the source already is the target */
    close(in);
    FILE *f = msg->n ? NULL : fopen(tmp, "w");
    if (!msg->n && !f) bput(msg, "Cannot write %s: %s", man, strerror(errno));
    if (f) {
        manifest_line(f, "source", a[0]);
        manifest_line(f, "orchestrator", a[1]);
        manifest_line(f, "online", a[2]);
        manifest_line(f, "licence", a[3]);
        manifest_line(f, "file", base_name(a[0]));
        fprintf(f, "bytes=%lld\n", (long long)st.st_size);
        int bad = ferror(f);
        errno = EIO;
        if (fclose(f) != 0 || bad || rename(tmp, man) != 0) {
            bput(msg, "Cannot write %s: %s", man, strerror(errno));
            unlink(tmp);
        }
    }
    free(dir); free(target); free(part); free(man); free(tmp);
}

JNIEXPORT jstring JNICALL
Java_com_brinonex_Installer_nativeInstall(JNIEnv *env, jclass cls, jstring jsrc, jstring jorch,
                                          jstring jonline, jstring jlic, jstring jdest)
{
    char *a[5] = { jdup(env, jsrc), jdup(env, jorch), jdup(env, jonline), jdup(env, jlic),
                   jdup(env, jdest) };
    Buf msg = {0};
    (void)cls;
    cancelled = 0;
    if (a[0] && a[1] && a[2] && a[3] && a[4]) install(a, &msg);
    else bput(&msg, "Out of memory.");
    for (int i = 0; i < 5; i++) free(a[i]);
    return bdone(env, &msg);
}

JNIEXPORT jstring JNICALL
Java_com_brinonex_Installer_nativeInstallState(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = jdup(env, jpath), *man = path ? join(path, "/", ".install-manifest") : NULL;
    Buf msg = {0};
    struct stat st;
    int fd;
    (void)cls;
    if (!man) bput(&msg, "Out of memory.");
    else if (!*path) bput(&msg, "No install folder given.");
    else if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
        bput(&msg, "The game is not installed in %s.", path);
    else if (stat(man, &st) != 0 || !S_ISREG(st.st_mode) || (fd = open(man, O_RDONLY)) < 0)
        bput(&msg, "The game is not installed in %s: the install manifest is missing.", path);
    else close(fd);
    free(path); free(man);
    return bdone(env, &msg);
}

JNIEXPORT void JNICALL Java_com_brinonex_Installer_nativeCancel(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    cancelled = 1;
}

/* ---- TouchSettings ---------------------------------------------------- */

/* Known keys and their defaults. */
static const struct { const char *key, *def; } defs[] = {
    { "scale", "1.0" }, { "opacity", "0.6" }, { "camera_mode", "stick" }, { "camera", "1.0" },
    { "aim", "0.5" }, { "vehicle", "1.0" }, { "flight", "1.0" }, { "left", "false" },
    { "floating", "true" }, { "invert", "false" },
};
#define NDEFS ((int)(sizeof defs / sizeof defs[0]))

enum { MAXKV = 64, MAXACT = 32, NLAYOUT = 11, MAXBTN = 10 };
static struct { char key[64], val[256]; } kv[MAXKV];
static int nkv;
static struct { int set; double x, y, r; } ov[NLAYOUT + 1][MAXACT]; /* x/width, y/height, r/density */
static char *ini_path;
static int cur;                    /* current layout (last nativeLayout), 0 = none */
static double curW, curH, curD;

/* Slots in units of the base radius: corner (0 bottom-left, 1 bottom-right,
 * 2 top-right), centre's distance from the corner's two edges, and radius. */
static const float slots[][4] = {
    { 0, 1.9f, 1.9f, 1.5f },                                                   /* 0 stick */
    { 2, 1.0f, 1.0f, 0.7f }, { 2, 2.7f, 1.0f, 0.7f },                          /* 1-2 */
    { 1, 1.3f, 1.3f, 1.0f }, { 1, 3.6f, 1.3f, 1.0f }, { 1, 5.9f, 1.3f, 1.0f }, /* 3-5 */
    { 1, 1.3f, 3.6f, 1.0f }, { 1, 3.6f, 3.6f, 1.0f }, { 1, 5.9f, 3.6f, 1.0f }, /* 6-8 */
};

typedef struct { int action, slot; const char *label, *icon; } Btn;
static const Btn layouts[NLAYOUT][MAXBTN] = {   /* in the order of the Java category labels */
    { {1,0,"Move","stick"}, {2,1,"Menu","menu"}, {9,2,"Phone","phone"}, {3,3,"Jump","jump"},
      {4,4,"Sprint","sprint"}, {7,5,"Enter","enter"}, {5,6,"Fire","fire"}, {6,7,"Aim","aim"},
      {8,8,"Crouch","crouch"} },                                                  /* On foot */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {10,3,"Gas","gas"}, {11,4,"Brake","brake"},
      {7,5,"Exit","exit"}, {12,6,"Handbrake","handbrake"}, {13,7,"Horn","horn"} },  /* Car */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {10,3,"Gas","gas"}, {11,4,"Brake","brake"},
      {7,5,"Exit","exit"}, {14,6,"Look","look"} },                                /* Motorcycle */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {10,3,"Gas","gas"},
      {11,4,"Reverse","reverse"}, {7,5,"Exit","exit"} },                          /* Boat */
    { {1,0,"Fly","stick"}, {2,1,"Menu","menu"}, {15,3,"Up","up"}, {16,4,"Down","down"},
      {7,5,"Exit","exit"}, {5,6,"Fire","fire"} },                                 /* Helicopter */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {10,3,"Gas","gas"}, {11,4,"Brake","brake"},
      {7,5,"Exit","exit"} },                                                      /* Other */
    { {1,0,"Look","stick"}, {2,1,"Menu","menu"}, {7,3,"Exit","exit"}, {5,4,"Fire","fire"},
      {17,5,"Skip","skip"} },                                                     /* Passenger */
    { {1,0,"Browse","stick"}, {2,1,"Menu","menu"}, {18,3,"Select","select"},
      {19,4,"Back","back"}, {20,5,"Hang up","hangup"} },                          /* Phone */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {21,3,"Open","parachute"},
      {22,4,"Dive","dive"} },                                                     /* Freefall */
    { {1,0,"Steer","stick"}, {2,1,"Menu","menu"}, {23,3,"Flare","flare"},
      {24,4,"Detach","detach"} },                                                 /* Parachute */
    { {1,0,"Browse","stick"}, {2,1,"Menu","menu"}, {18,3,"Select","select"},
      {19,4,"Back","back"}, {25,6,"Previous","previous"}, {26,7,"Next","next"} },  /* Shops */
};

static int known(const char *key)   /* index in defs, or -1 */
{
    for (int i = 0; i < NDEFS; i++) if (!strcmp(defs[i].key, key)) return i;
    return -1;
}

static const char *kv_raw(const char *key)
{
    for (int i = 0; i < nkv; i++) if (!strcmp(kv[i].key, key)) return kv[i].val;
    return NULL;
}

static int kv_set(const char *key, const char *val)
{
    if (!*key || strlen(key) >= sizeof kv[0].key || strlen(val) >= sizeof kv[0].val) return 0;
    int i = 0;
    while (i < nkv && strcmp(kv[i].key, key)) i++;
    if (i == MAXKV) return 0;
    if (i == nkv) nkv++;
    strcpy(kv[i].key, key);
    strcpy(kv[i].val, val);
    return 1;
}

/* The stored value, else the known key's default; null for an unknown key. */
static const char *setting(const char *key)
{
    const char *v = kv_raw(key);
    int i = known(key);
    return v || i < 0 ? v : defs[i].def;
}

static int is_left(void)
{
    return !strcmp(setting("left"), "true");
}

static int layout_has(int id, int action)
{
    if (id < 1 || id > NLAYOUT || action < 1 || action >= MAXACT) return 0;
    for (const Btn *b = layouts[id - 1]; b->action; b++) if (b->action == action) return 1;
    return 0;
}

/* Unmirrored centre and radius of every button of layout id; returns the count. */
static int place(int id, double W, double H, double D, double *x, double *y, double *r)
{
    const Btn *btn = layouts[id - 1];
    double ext[4] = { 0, 0, 0, 0 };   /* reach from the left, right, top, bottom edges */
    int n;
    for (n = 0; btn[n].action; n++) {
        const float *s = slots[btn[n].slot];
        int h = s[0] == 0 ? 0 : 1, v = s[0] == 2 ? 2 : 3;
        if (s[1] + s[3] > ext[h]) ext[h] = s[1] + s[3];
        if (s[2] + s[3] > ext[v]) ext[v] = s[2] + s[3];
    }
    /* Base radius from density and scale, shrunk until the corners cannot meet. */
    double u = 34.0 * D * strtod(setting("scale"), NULL);
    double fw = W / (ext[0] + ext[1] + 0.2), fh = H / (ext[2] + ext[3] + 0.2);
    if (u > fw) u = fw;
    if (u > fh) u = fh;
    for (int i = 0; i < n; i++) {
        const float *s = slots[btn[i].slot];
        int a = btn[i].action;
        x[i] = s[0] == 0 ? s[1] * u : W - s[1] * u;
        y[i] = s[0] == 2 ? s[2] * u : H - s[2] * u;
        r[i] = s[3] * u;
        if (ov[id][a].set) { x[i] = ov[id][a].x * W; y[i] = ov[id][a].y * H; r[i] = ov[id][a].r * D; }
    }
    return n;
}

JNIEXPORT void JNICALL
Java_com_brinonex_TouchSettings_nativeOpen(JNIEnv *env, jclass cls, jstring jpath)
{
    char line[1024];
    (void)cls;
    nkv = 0;
    memset(ov, 0, sizeof ov);
    free(ini_path);
    ini_path = jdup(env, jpath);
    FILE *f = ini_path && *ini_path ? fopen(ini_path, "r") : NULL;
    while (f && fgets(line, sizeof line, f)) {
        size_t n = strlen(line);
        int id, a, used = 0;
        while (n && strchr(" \t\r\n", line[n - 1])) line[--n] = 0;
        char *k = line + strspn(line, " \t"), *v = strchr(k, '='), *e = v;
        if (!*k || *k == '#' || *k == ';' || !v) continue;
        while (e > k && strchr(" \t", e[-1])) e--;
        *e = 0;
        v += 1 + strspn(v + 1, " \t");
        if (sscanf(k, "layout.%d.%d%n", &id, &a, &used) == 2 && !k[used]) {
            char *p = v, *q;   /* layout.<id>.<action>=<x/width>,<y/height>,<r/density> */
            double nx = strtod(p, &q), ny = 0, nr = 0;
            if (q != p && *q == ',') ny = strtod(p = q + 1, &q);
            if (q != p && *q == ',') nr = strtod(p = q + 1, &q);
            if (q != p && !*q && nr > 0 && layout_has(id, a)) {
                ov[id][a].set = 1; ov[id][a].x = nx; ov[id][a].y = ny; ov[id][a].r = nr;
            }
        } else {
            kv_set(k, v);
        }
    }
    if (f) fclose(f);
}

JNIEXPORT jstring JNICALL
Java_com_brinonex_TouchSettings_nativeGet(JNIEnv *env, jclass cls, jstring jkey)
{
    char *key = jdup(env, jkey);
    const char *v = key ? setting(key) : NULL;
    jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
    (void)cls;
    free(key);
    return s;
}

JNIEXPORT jboolean JNICALL
Java_com_brinonex_TouchSettings_nativeSet(JNIEnv *env, jclass cls, jstring jkey, jstring jval)
{
    char *key = jdup(env, jkey), *val = jdup(env, jval);
    int ok = key && val && kv_set(key, val);
    (void)cls;
    free(key); free(val);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_brinonex_TouchSettings_nativeSave(JNIEnv *env, jclass cls)
{
    char a[32], b[32], c[32], *slash, *tmp;
    (void)env; (void)cls;
    if (!ini_path || !*ini_path || !(tmp = join(ini_path, "", ".tmp"))) return JNI_FALSE;
    if ((slash = strrchr(ini_path, '/')) && slash != ini_path) {
        *slash = 0;
        mkdir_p(ini_path);
        *slash = '/';
    }
    FILE *f = fopen(tmp, "w");
    int ok = f != NULL;
    if (f) {
        fprintf(f, "# Touch controls\n");
        for (int i = 0; i < NDEFS; i++)
            fprintf(f, "%s=%s\n", defs[i].key, setting(defs[i].key));
        for (int i = 0; i < nkv; i++)
            if (known(kv[i].key) < 0) fprintf(f, "%s=%s\n", kv[i].key, kv[i].val);
        for (int id = 1; id <= NLAYOUT; id++)
            for (int act = 1; act < MAXACT; act++)
                if (ov[id][act].set)
                    fprintf(f, "layout.%d.%d=%s,%s,%s\n", id, act, fmtnum(a, sizeof a, ov[id][act].x, 6),
                            fmtnum(b, sizeof b, ov[id][act].y, 6), fmtnum(c, sizeof c, ov[id][act].r, 6));
        ok = !ferror(f);
        ok = fclose(f) == 0 && ok && rename(tmp, ini_path) == 0;
        if (!ok) unlink(tmp);
    }
    free(tmp);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_brinonex_TouchSettings_nativeReset(JNIEnv *env, jclass cls, jboolean all)
{
    (void)env; (void)cls;
    if (all) { nkv = 0; memset(ov, 0, sizeof ov); }
    else if (cur) memset(ov[cur], 0, sizeof ov[cur]);
}

JNIEXPORT jstring JNICALL
Java_com_brinonex_TouchSettings_nativeLayout(JNIEnv *env, jclass cls, jint id, jfloat width,
                                             jfloat height, jfloat density)
{
    double x[MAXBTN], y[MAXBTN], r[MAXBTN];
    char sx[32], sy[32], sr[32];
    Buf b = {0};
    (void)cls;
    bput(&b, "[");
    if (id >= 1 && id <= NLAYOUT) {
        cur = id;
        curW = width;
        curH = height;
        curD = density > 0 ? density : 1.0;
        int n = width > 0 && height > 0 ? place(id, curW, curH, curD, x, y, r) : 0, left = is_left();
        for (int i = 0; i < n; i++) {
            const Btn *btn = &layouts[id - 1][i];
            bput(&b, "%s{\"action\": %d, \"x\": %s, \"y\": %s, \"r\": %s, \"label\": ", i ? ", " : "",
                 btn->action, fmtnum(sx, sizeof sx, left ? curW - x[i] : x[i], 2),
                 fmtnum(sy, sizeof sy, y[i], 2), fmtnum(sr, sizeof sr, r[i], 2));
            bjson(&b, btn->label);
            bput(&b, ", \"icon\": ");
            bjson(&b, btn->icon);
            bput(&b, "}");
        }
    }
    bput(&b, "]");
    return bdone(env, &b);
}

JNIEXPORT jboolean JNICALL
Java_com_brinonex_TouchSettings_nativeMove(JNIEnv *env, jclass cls, jint action, jfloat cx,
                                           jfloat cy, jfloat radius)
{
    double x[MAXBTN], y[MAXBTN], r[MAXBTN], e = 1e-3;   /* e absorbs float round trips */
    (void)env; (void)cls;
    if (!layout_has(cur, action) || !(curW > 0 && curH > 0) || !(radius > 0)) return JNI_FALSE;
    /* Stored unmirrored, so switching "left" mirrors a customised layout too. */
    double px = is_left() ? curW - cx : cx, py = cy;
    if (!(px - radius >= -e && px + radius <= curW + e && py - radius >= -e && py + radius <= curH + e))
        return JNI_FALSE;
    int n = place(cur, curW, curH, curD, x, y, r);
    for (int i = 0; i < n; i++) {
        double dx = px - x[i], dy = py - y[i], sum = radius + r[i] - e;
        if (layouts[cur - 1][i].action != action && dx * dx + dy * dy < sum * sum) return JNI_FALSE;
    }
    ov[cur][action].set = 1;
    ov[cur][action].x = px / curW;
    ov[cur][action].y = py / curH;
    ov[cur][action].r = radius / curD;
    return JNI_TRUE;
}

/* ---- LibertyActivity -------------------------------------------------- */

JNIEXPORT void JNICALL
Java_com_brinonex_LibertyActivity_nativeMain(JNIEnv *env, jclass cls, jobjectArray args, jstring jdriver)
{
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    (void)cls;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        char *a = jdup(env, s);
        printf("%s\n", a ? a : "");
        free(a);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    char *driver = jdup(env, jdriver);
    if (driver && *driver) printf("driver: %s\n", driver);
    free(driver);
    fflush(stdout);
}
