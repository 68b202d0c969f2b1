/*
 * ezhelplib.c - A STAND-IN for the native library "ezhelplib" of the EzHelp app, and for what that
 * library talks to: the service's main server, its relay, and the agent program on the customer's
 * machine (a Windows PC or an Android device). None of these can be had here, so this one small
 * C library implements every `native` method of com.brariro.lib.{EzHelpLib, MainServer,
 * ZOOKViewer, RemoteFile, VncFileTransfer, RemoteSound} and plays those parties plainly, from a
 * settings file and from what the app sends. It is no part of the real product.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libezhelplib.so stubs/ezhelplib.c -lpthread
 *
 * Settings: one file of `key=value` lines (# starts a comment line). Its path is the Java system
 * property ezhelp.standin.conf, else the environment variable EZHELP_STANDIN_CONF, else
 * stubs/standin.conf (relative to the working directory). Any key can be overridden by the Java
 * system property "ezhelp.standin.<key>". The file is read again at EzHelpLib.Load,
 * MainServer.Connect, ZOOKViewer.Connect, ZOOKViewer.RemoteSoundStreamingSetting(true) and
 * RemoteFile/VncFileTransfer/RemoteSound.New. The
 * keys and their defaults are in `keys[]` below and in stubs/standin.conf.
 *
 * The customer's side, from outside the app: once an agent is signed in, the file named by the
 * key `request` is read every 100 ms, deleted, and each line is handled:
 *   123456           a customer asks for help with this connect number: if it is GetCertNo() of
 *                    the signed-in agent (and no session is on) the server posts 1044, then
 *                    1045 (direct) or 1046 (relayed, machine.relay=1); any other number is refused
 *   message N        the main server posts N (1037, 1047, 1054, 1055, 1056, 1057, ...)
 *   viewer N         the customer's machine posts N to the viewer (16 machine gone, 1725 ended)
 *   clipboard TEXT   the machine's clipboard becomes TEXT and reaches the phone (setClipboardText)
 * For each line, "accepted" or "refused" is written to <request>.answer (replaced per file).
 * A reboot (SendWinCmdReboot) drops the session (16); reboot.return_ms later the machine asks
 * again by itself (1044 then 1045/1046); -1 means it does not come back.
 *
 * Log: every command received is appended to the file named by `log`, one line each, flushed:
 * "Class.Method arg1 arg2 ..." (the password as ***), "request <line> accepted|refused" for the
 * request file, and each answer sent back as "=> Class.method what a b" or "=> ... what code text".
 *
 * Remote session: ZOOKViewer.Connect(host, port, relay) posts 1038 (relayed only), 1184, 1175
 * (width, height), 1126 (monitors, current monitor), then the first frame 1025; -1 when the host is
 * not server.host or fail.connect=1. SendUseDriver -> 1127; SendWinCmdReboot -> 16;
 * SendWinCmdPoweroff -> 1725; SendProcessListCmd and SendProcessKillCmdByName ->
 * addProcessListData (UTF-16LE names joined by ':'); Ctrl+C / Ctrl+X typed on the machine copy
 * its typed text to its clipboard, which reaches the phone through setClipboardText (UTF-16LE).
 * Frames (1025) are sent only when the picture changed or SendRefreshScreenCmd(true)
 * asked; a SendRefreshScreenCmd(false) is a pending request answered at the next change.
 * CopyBitmapPixels draws: a background by monitor (mode: desktop, lock, log-off change it), a
 * bar at the bottom with one block per open window, one 6x10 white bar per typed character
 * (a row per line), a scroll mark at the right, and the cursor as a 12x12 block at
 * (GetMouseX, GetMouseY): white, red while the left button is down, yellow for the right one.
 *
 * Files: Windows paths "C:\Docs\a.txt" map onto <machine.disks>/C/Docs/a.txt (EUC-KR bytes of
 * RemoteFile are decoded through Java's charset). Listings are records separated by '*', fields
 * by '|': "DESKTOP|<path>", "MYDOCUMENT|<path>", "C:\|DRIVE", "<name>|dir|0|<mtime ms>",
 * "<name>|file|<size>|<mtime ms>". RemoteFile: Start -> 1634 (1,"OK") or (0,"ERR_ACCESS");
 * GetDrive -> 1635; GetCurrentFilesInFolder -> 1636 (1 listing, 0 failed); GetFile -> 1638 and
 * SendFile -> 1639 (2 + percent, then 1 done or 0 failed); DeleteFile -> 1637 (1 / 0).
 * VncFileTransfer.PostMessage(event, code, text), agreed with RemoteFileDialog2:
 *   event 1025 (ok):    1 listing of RequestRemoteFileList(path) ("" = the drives), 2 progress
 *                       (percent), 3 download done (local path), 4 upload done (remote path),
 *                       5 remote file removed (remote path)
 *   event 1026 (error): 1 listing failed, 2 download failed, 3 upload failed, 4 remove failed,
 *                       5 cancelled by SetUserCancel(true); text = the path or reason
 *   event 1024:         Start refused, code 0 "access denied"
 * Transfers run in the calling thread, so every answer is queued when the call returns;
 * SetUserCancel(true) answers 1026/5 at once, and requests fail with 5 until SetUserCancel(false).
 *
 * Sound: 16-bit PCM (a 440 Hz triangle tone) at sound.rate / sound.channels, produced in real
 * time from InitStream; ProcessStream waits for the next 20 ms packet and returns the bytes
 * buffered (at most 5 s), -1 after CloseStream.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>
#include <ctype.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <ftw.h>
#include <sys/stat.h>

#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_brariro_lib_##cls##_##name

static JavaVM *jvm;
static pthread_mutex_t mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	jvm = vm;
	return JNI_VERSION_1_6;
}

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------- growing string */

typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int need = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (need < 0) return;
	if (b->n + need + 1 > b->cap) {
		size_t cap = (b->n + need + 1) * 2;
		char *p = realloc(b->p, cap);
		if (!p) return;
		b->p = p;
		b->cap = cap;
	}
	va_start(ap, fmt);
	vsnprintf(b->p + b->n, need + 1, fmt, ap);
	va_end(ap);
	b->n += need;
}

static const char *sb_str(sb_t *b) { return b->p ? b->p : ""; }

/* ---------------------------------------------------------------- settings */

enum { K_ACCOUNTS, K_ANSWER, K_HOST, K_NAME, K_OS, K_WIDTH, K_HEIGHT, K_MONITORS, K_SCALE, K_RELAY,
	K_NEWFT, K_REPORT, K_DISKS, K_DESKTOP, K_DOCS, K_PROCS, K_WINS, K_FAILCONN, K_FAILSOUND,
	K_FAILFILE, K_RATE, K_CHANNELS, K_LOG, K_REQUEST, K_REBOOT, NKEYS };

static const char *const keys[NKEYS][2] = {
	{ "accounts", "agent01,pass01,1201,2030-12-31,0;agent02,pass02,1202,2030-12-31,1;"
		"agent03,pass03,1203,2030-12-31,2;busy01,pass01,1301,2030-12-31,0;"
		"full01,pass01,1302,2030-12-31,0;old01,pass01,1303,2030-12-31,0" },
	{ "login.answer", "busy01:21;full01:24;old01:25" },
	{ "server.host", "127.0.0.1" },
	{ "machine.name", "CUSTOMER-PC" },
	{ "machine.os", "0" },
	{ "machine.width", "1024" },
	{ "machine.height", "768" },
	{ "machine.monitors", "2" },
	{ "machine.scale", "100" },
	{ "machine.relay", "0" },
	{ "machine.new_file_transfer", "0" },
	{ "machine.show_user_report", "1" },
	{ "machine.disks", "target/standin-disks" },
	{ "machine.desktop", "C:\\Users\\customer\\Desktop" },
	{ "machine.documents", "C:\\Users\\customer\\Documents" },
	{ "machine.processes", "System:4;explorer.exe:1000;ezhelpagent.exe:1100;notepad.exe:2210;"
		"calc.exe:2304;mspaint.exe:2420" },
	{ "machine.windows", "explorer.exe;notepad.exe;calc.exe" },
	{ "fail.connect", "0" },
	{ "fail.sound", "0" },
	{ "fail.file", "0" },
	{ "sound.rate", "8000" },
	{ "sound.channels", "1" },
	{ "log", "target/standin.log" },
	{ "request", "target/standin.request" },
	{ "reboot.return_ms", "1500" },
};

static char conf[NKEYS][1024];
static int conf_loaded;

static int cfgi(int k) { return atoi(conf[k]); }

static char *trim(char *s)
{
	while (isspace((unsigned char)*s)) s++;
	size_t n = strlen(s);
	while (n > 0 && isspace((unsigned char)s[n - 1])) s[--n] = 0;
	return s;
}

/* Copies the next item of a `sep`-separated list into out (trimmed) and advances *p. */
static int item(const char **p, char sep, char *out, size_t n)
{
	const char *s = *p;
	if (!s || !*s) return 0;
	const char *q = strchr(s, sep);
	size_t len = q ? (size_t)(q - s) : strlen(s);
	char tmp[512];
	if (len >= sizeof tmp) len = sizeof tmp - 1;
	memcpy(tmp, s, len);
	tmp[len] = 0;
	snprintf(out, n, "%s", trim(tmp));
	*p = q ? q + 1 : s + strlen(s);
	return 1;
}

/* ---------------------------------------------------------------- Java helpers */

static void check(JNIEnv *e)
{
	if ((*e)->ExceptionCheck(e))
		(*e)->ExceptionDescribe(e);	/* prints and clears */
}

/* String.getBytes(charset) */
static jbyteArray jstr_bytes(JNIEnv *e, jstring s, const char *cs)
{
	if (!s) return NULL;
	jclass c = (*e)->FindClass(e, "java/lang/String");
	jmethodID m = (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B");
	jstring n = (*e)->NewStringUTF(e, cs);
	jbyteArray r = (*e)->CallObjectMethod(e, s, m, n);
	check(e);
	(*e)->DeleteLocalRef(e, n);
	(*e)->DeleteLocalRef(e, c);
	return r;
}

/* new String(bytes, charset) */
static jstring jstr_of(JNIEnv *e, const char *bytes, size_t len, const char *cs)
{
	jbyteArray b = (*e)->NewByteArray(e, (jsize)len);
	(*e)->SetByteArrayRegion(e, b, 0, (jsize)len, (const jbyte *)bytes);
	jclass c = (*e)->FindClass(e, "java/lang/String");
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
	jstring n = (*e)->NewStringUTF(e, cs);
	jstring r = (*e)->NewObject(e, c, m, b, n);
	check(e);
	(*e)->DeleteLocalRef(e, n);
	(*e)->DeleteLocalRef(e, c);
	(*e)->DeleteLocalRef(e, b);
	return r;
}

static jstring jstr(JNIEnv *e, const char *utf8) { return jstr_of(e, utf8, strlen(utf8), "UTF-8"); }

/* Java string -> UTF-8 C string; -1 for null */
static int jutf(JNIEnv *e, jstring s, char *out, size_t n)
{
	out[0] = 0;
	jbyteArray b = jstr_bytes(e, s, "UTF-8");
	if (!b) return -1;
	jsize len = (*e)->GetArrayLength(e, b);
	if ((size_t)len > n - 1) len = (jsize)(n - 1);
	(*e)->GetByteArrayRegion(e, b, 0, len, (jbyte *)out);
	out[len] = 0;
	(*e)->DeleteLocalRef(e, b);
	return len;
}

/* byte[] in charset cs (NULL: take the bytes as they are) -> UTF-8 C string */
static int jbytes_utf8(JNIEnv *e, jbyteArray b, const char *cs, char *out, size_t n)
{
	out[0] = 0;
	if (!b) return -1;
	jsize len = (*e)->GetArrayLength(e, b);
	char *raw = malloc(len + 1);
	if (!raw) return -1;
	(*e)->GetByteArrayRegion(e, b, 0, len, (jbyte *)raw);
	raw[len] = 0;
	jstring s = cs ? jstr_of(e, raw, len, cs) : NULL;
	int r;
	if (s) {
		r = jutf(e, s, out, n);
		(*e)->DeleteLocalRef(e, s);
	} else {
		r = snprintf(out, n, "%s", raw);
	}
	free(raw);
	return r;
}

static int sysprop(JNIEnv *e, const char *name, char *out, size_t n)
{
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring k = (*e)->NewStringUTF(e, name);
	jstring v = (*e)->CallStaticObjectMethod(e, c, m, k);
	check(e);
	int ok = v && jutf(e, v, out, n) >= 0;
	if (v) (*e)->DeleteLocalRef(e, v);
	(*e)->DeleteLocalRef(e, k);
	(*e)->DeleteLocalRef(e, c);
	return ok;
}

static void load_settings(JNIEnv *e)
{
	char path[1024], line[4096], prop[128];
	LOCK();
	for (int i = 0; i < NKEYS; i++) snprintf(conf[i], sizeof conf[i], "%s", keys[i][1]);
	if (!sysprop(e, "ezhelp.standin.conf", path, sizeof path) || !path[0])
		snprintf(path, sizeof path, "%s", getenv("EZHELP_STANDIN_CONF") ? getenv("EZHELP_STANDIN_CONF") : "stubs/standin.conf");
	FILE *f = fopen(path, "r");
	while (f && fgets(line, sizeof line, f)) {
		char *s = trim(line), *eq = strchr(s, '=');
		if (*s == '#' || !eq) continue;
		*eq = 0;
		for (int i = 0; i < NKEYS; i++)
			if (strcmp(trim(s), keys[i][0]) == 0)
				snprintf(conf[i], sizeof conf[i], "%s", trim(eq + 1));
	}
	if (f) fclose(f);
	for (int i = 0; i < NKEYS; i++) {
		snprintf(prop, sizeof prop, "ezhelp.standin.%s", keys[i][0]);
		sysprop(e, prop, conf[i], sizeof conf[i]);
	}
	conf_loaded = 1;
	UNLOCK();
}

/* One line to the log file, opened and closed each time so it is always flushed. */
static void say(const char *fmt, ...)
{
	LOCK();
	FILE *f = conf_loaded && conf[K_LOG][0] ? fopen(conf[K_LOG], "a") : NULL;
	if (f) {
		va_list ap;
		va_start(ap, fmt);
		vfprintf(f, fmt, ap);
		va_end(ap);
		fputc('\n', f);
		fclose(f);
	}
	UNLOCK();
}

/* the Java objects the answers go to */
static jobject g_main, g_viewer, g_rfile, g_vnc;

static void setref(JNIEnv *e, jobject *g, jobject o)
{
	LOCK();
	if (*g) (*e)->DeleteGlobalRef(e, *g);
	*g = o ? (*e)->NewGlobalRef(e, o) : NULL;
	UNLOCK();
}

static jobject getref(JNIEnv *e, jobject *g)
{
	LOCK();
	jobject o = *g ? (*e)->NewLocalRef(e, *g) : NULL;
	UNLOCK();
	return o;
}

static void jcall(JNIEnv *e, jobject o, const char *name, const char *sig, ...)
{
	if (!o) return;
	jclass c = (*e)->GetObjectClass(e, o);
	jmethodID m = (*e)->GetMethodID(e, c, name, sig);
	(*e)->DeleteLocalRef(e, c);
	if (!m) {
		check(e);
		return;
	}
	va_list ap;
	va_start(ap, sig);
	(*e)->CallVoidMethodV(e, o, m, ap);
	va_end(ap);
	check(e);
}

/* MainServer.postMessage / ZOOKViewer.postMessage (what, a, b) */
static void post(JNIEnv *e, jobject *g, const char *cls, int what, int a, int b)
{
	jobject o = getref(e, g);
	if (!o) return;
	say("=> %s.postMessage %d %d %d", cls, what, a, b);
	jcall(e, o, "postMessage", "(III)V", what, a, b);
	(*e)->DeleteLocalRef(e, o);
}
#define POST_MAIN(e, w, a, b) post(e, &g_main, "MainServer", w, a, b)
#define POST_VIEW(e, w, a, b) post(e, &g_viewer, "ZOOKViewer", w, a, b)

/* RemoteFile.SendMessage / VncFileTransfer.PostMessage (what, code, text) */
static void post_text(JNIEnv *e, jobject *g, const char *cls, const char *method, int what, int code,
	const char *text)
{
	jobject o = getref(e, g);
	if (!o) return;
	say("=> %s.%s %d %d %.300s", cls, method, what, code, text);
	jstring s = jstr(e, text);
	jcall(e, o, method, "(IILjava/lang/String;)V", what, code, s);
	(*e)->DeleteLocalRef(e, s);
	(*e)->DeleteLocalRef(e, o);
}
#define POST_FILE(e, w, c, t) post_text(e, &g_rfile, "RemoteFile", "SendMessage", w, c, t)
#define POST_VNC(e, w, c, t) post_text(e, &g_vnc, "VncFileTransfer", "PostMessage", w, c, t)

/* ---------------------------------------------------------------- main server */

typedef struct { char id[64], pw[64], expire[64]; int agent, site; } account_t;

static struct {
	int signed_in, pending21, logins, sessions, cert, report;
	account_t acc, pending;
} ms;
static long long reboot_at;	/* when the rebooted machine asks again (0: not) */

static int find_account(const char *id, account_t *a)
{
	const char *p = conf[K_ACCOUNTS];
	char it[512];
	while (item(&p, ';', it, sizeof it)) {
		const char *q = it;
		char f[5][64] = { { 0 } };
		for (int i = 0; i < 5; i++) item(&q, ',', f[i], sizeof f[i]);
		if (f[0][0] && strcmp(f[0], id) == 0) {
			memset(a, 0, sizeof *a);
			snprintf(a->id, sizeof a->id, "%s", f[0]);
			snprintf(a->pw, sizeof a->pw, "%s", f[1]);
			a->agent = atoi(f[2]);
			snprintf(a->expire, sizeof a->expire, "%s", f[3]);
			a->site = atoi(f[4]);
			return 1;
		}
	}
	return 0;
}

/* login.answer: "id:code;..." gives the server's answer 21, 24 or 25 for that id */
static int login_answer(const char *id)
{
	const char *p = conf[K_ANSWER];
	char it[128];
	while (item(&p, ';', it, sizeof it)) {
		char *c = strrchr(it, ':');
		if (c) {
			*c = 0;
			if (strcmp(trim(it), id) == 0) return atoi(c + 1);
		}
	}
	return 0;
}

static pthread_t poll_th;
static int poll_on;
static volatile int poll_run;
static void *poll_main(void *arg);

static void poll_start(void)
{
	if (poll_on) return;
	poll_run = 1;
	if (pthread_create(&poll_th, NULL, poll_main, NULL) == 0) poll_on = 1;
}

static void poll_stop(void)	/* never called with mu held: the thread takes it */
{
	if (!poll_on) return;
	poll_run = 0;
	pthread_join(poll_th, NULL);
	poll_on = 0;
}

static void sign_in(JNIEnv *e, const account_t *a)
{
	LOCK();
	ms.acc = *a;
	ms.signed_in = 1;
	ms.pending21 = 0;
	ms.logins++;
	ms.cert = 100000 + (a->agent * 7919 + ms.logins * 104729) % 900000;
	UNLOCK();
	poll_start();
	POST_MAIN(e, 1035, 0, 0);
}

/* the customer's request was accepted: 1044, then 1045 (direct) or 1046 (relay) */
static int start_session(JNIEnv *e)
{
	LOCK();
	int ok = ms.signed_in, relay = cfgi(K_RELAY);
	if (ok) ms.report = 70000 + ++ms.sessions;
	UNLOCK();
	if (!ok) return 0;
	POST_MAIN(e, 1044, 0, 0);
	POST_MAIN(e, relay ? 1046 : 1045, 0, 0);
	return 1;
}

FN(jboolean, MainServer, Load)(JNIEnv *e, jobject o)
{
	setref(e, &g_main, o);
	say("MainServer.Load");
	return JNI_TRUE;
}

static void main_free(void)
{
	poll_stop();
	LOCK();
	ms.signed_in = 0;
	ms.pending21 = 0;
	reboot_at = 0;
	UNLOCK();
}

FN(void, MainServer, Free)(JNIEnv *e, jobject o)
{
	say("MainServer.Free");
	main_free();
}

FN(void, MainServer, Connect)(JNIEnv *e, jobject o, jstring jid, jstring jpw)
{
	char id[128], pw[128];
	account_t a;
	load_settings(e);
	setref(e, &g_main, o);
	jutf(e, jid, id, sizeof id);
	jutf(e, jpw, pw, sizeof pw);
	say("MainServer.Connect %s ***", id);
	LOCK();
	int known = find_account(id, &a) && strcmp(a.pw, pw) == 0;
	int answer = known ? login_answer(id) : 0;
	if (answer == 21) {
		ms.pending = a;
		ms.pending21 = 1;
	}
	UNLOCK();
	if (!known) POST_MAIN(e, 1036, 0, 0);
	else if (answer == 21 || answer == 24 || answer == 25) POST_MAIN(e, answer, 0, 0);
	else sign_in(e, &a);
}

FN(void, MainServer, SendCertifyCmd)(JNIEnv *e, jobject o, jboolean b)
{
	say("MainServer.SendCertifyCmd %d", b);
	LOCK();
	int go = b && ms.pending21;
	account_t a = ms.pending;
	UNLOCK();
	if (go) sign_in(e, &a);
}

FN(void, MainServer, SendWantConnectCmd)(JNIEnv *e, jobject o, jboolean b) { say("MainServer.SendWantConnectCmd %d", b); }
FN(void, MainServer, SendConnectRelayServer)(JNIEnv *e, jobject o) { say("MainServer.SendConnectRelayServer"); }
FN(void, MainServer, SetServiceType)(JNIEnv *e, jobject o, jint t) { say("MainServer.SetServiceType %d", t); }
FN(void, MainServer, SetUseDriver)(JNIEnv *e, jobject o, jboolean b) { say("MainServer.SetUseDriver %d", b); }

#define MS_INT(name, expr) \
	FN(jint, MainServer, name)(JNIEnv *e, jobject o) { LOCK(); jint v = ms.signed_in ? (expr) : 0; UNLOCK(); return v; }
MS_INT(GetWaitNo, ms.acc.agent)
MS_INT(GetCertNo, ms.cert)
MS_INT(GetReportNumber, ms.report)
MS_INT(GetLoginAcount, ms.acc.site)

FN(jint, MainServer, GetZOOKServerPORT)(JNIEnv *e, jobject o) { return 5950; }
FN(jboolean, MainServer, GetShowUserReport)(JNIEnv *e, jobject o) { return cfgi(K_REPORT) ? JNI_TRUE : JNI_FALSE; }

FN(jstring, MainServer, GetExpireDate)(JNIEnv *e, jobject o)
{
	char s[64];
	LOCK();
	snprintf(s, sizeof s, "%s", ms.signed_in ? ms.acc.expire : "");
	UNLOCK();
	return jstr(e, s);
}

FN(jstring, MainServer, GetClientPage)(JNIEnv *e, jobject o)
{
	char s[1100];
	LOCK();
	snprintf(s, sizeof s, "http://%s/client/%d", conf[K_HOST], ms.acc.agent);
	UNLOCK();
	return jstr(e, s);
}

static jstring conf_str(JNIEnv *e, int k)
{
	char s[512];
	LOCK();
	snprintf(s, sizeof s, "%s", conf[k]);
	UNLOCK();
	return jstr(e, s);
}

FN(jstring, MainServer, GetOuterIP)(JNIEnv *e, jobject o) { return conf_str(e, K_HOST); }
FN(jstring, MainServer, GetZOOKServerIP)(JNIEnv *e, jobject o) { return conf_str(e, K_HOST); }
FN(jstring, MainServer, GetRelayServerIP)(JNIEnv *e, jobject o) { return conf_str(e, K_HOST); }
FN(jstring, MainServer, GetZOOKServerName)(JNIEnv *e, jobject o) { return conf_str(e, K_NAME); }
FN(jstring, MainServer, GetZOOKServerOS)(JNIEnv *e, jobject o) { return jstr(e, cfgi(K_OS) == 3 ? "Android 14" : "Windows 10 Pro"); }

/* ---------------------------------------------------------------- the customer's machine: state */

#define MAXP 64
#define MAXW 32
#define TEXTMAX 4096

static struct {
	int connected, w, h, monitors, monitor, os, scale;
	int mx, my, buttons, mods, mode, scroll, quality, driver;
	int dirty, pending;		/* picture changed / a frame was asked for */
	char text[TEXTMAX];		/* typed text, UTF-8 */
	char clip[1024];		/* the machine's clipboard, UTF-8 */
	struct { char name[128]; int id; } procs[MAXP];
	int nprocs;
	char wins[MAXW][128];		/* process name of each window */
	int nwins;
} vw;

enum { MOD_CTRL = 1, MOD_ALT = 2, MOD_SUPER = 4 };

static void viewer_reset(void)
{
	const char *p;
	char it[128];
	vw.w = cfgi(K_WIDTH) > 0 ? cfgi(K_WIDTH) : 1024;
	vw.h = cfgi(K_HEIGHT) > 0 ? cfgi(K_HEIGHT) : 768;
	vw.monitors = cfgi(K_MONITORS) > 0 ? cfgi(K_MONITORS) : 1;
	vw.monitor = 1;
	vw.os = cfgi(K_OS);
	vw.scale = cfgi(K_SCALE) > 0 ? cfgi(K_SCALE) : 100;
	vw.mx = vw.w / 2;
	vw.my = vw.h / 2;
	vw.buttons = vw.mods = vw.mode = vw.scroll = 0;
	vw.dirty = vw.pending = 0;
	vw.text[0] = 0;
	vw.nprocs = vw.nwins = 0;
	for (p = conf[K_PROCS]; vw.nprocs < MAXP && item(&p, ';', it, sizeof it);) {
		char *c = strrchr(it, ':');
		if (!c || !it[0]) continue;
		*c = 0;
		snprintf(vw.procs[vw.nprocs].name, 128, "%s", trim(it));
		vw.procs[vw.nprocs++].id = atoi(c + 1);
	}
	for (p = conf[K_WINS]; vw.nwins < MAXW && item(&p, ';', it, sizeof it);)
		if (it[0]) snprintf(vw.wins[vw.nwins++], 128, "%s", it);
}

static int proc_id(const char *name)	/* 0: not running */
{
	for (int i = 0; i < vw.nprocs; i++)
		if (strcasecmp(vw.procs[i].name, name) == 0) return vw.procs[i].id;
	return 0;
}

static int open_windows(void)
{
	int n = 0;
	for (int i = 0; i < vw.nwins; i++) n += proc_id(vw.wins[i]) != 0;
	return n;
}

static void send_frame(JNIEnv *e)
{
	vw.pending = 0;
	POST_VIEW(e, 1025, 0, 0);
}

/* the picture changed: answer a pending frame request now, or the next one */
static void changed(JNIEnv *e)
{
	vw.dirty = 1;
	if (vw.connected && vw.pending) send_frame(e);
}

static void send_clipboard(JNIEnv *e, const char *text)
{
	jobject o = getref(e, &g_viewer);
	if (!o) return;
	say("=> ZOOKViewer.setClipboardText %s", text);
	jstring s = jstr(e, text);
	jbyteArray b = jstr_bytes(e, s, "UTF-16LE");
	jcall(e, o, "setClipboardText", "([B)V", b);
	(*e)->DeleteLocalRef(e, b);
	(*e)->DeleteLocalRef(e, s);
	(*e)->DeleteLocalRef(e, o);
}

static void send_process_list(JNIEnv *e)
{
	sb_t b = { 0 };
	jobject o = getref(e, &g_viewer);
	if (!o) return;
	for (int i = 0; i < vw.nprocs; i++) sb_add(&b, "%s%s", i ? ":" : "", vw.procs[i].name);
	say("=> ZOOKViewer.addProcessListData %s", sb_str(&b));
	jstring s = jstr(e, sb_str(&b));
	jbyteArray bytes = jstr_bytes(e, s, "UTF-16LE");
	jcall(e, o, "addProcessListData", "([B)V", bytes);
	(*e)->DeleteLocalRef(e, bytes);
	(*e)->DeleteLocalRef(e, s);
	(*e)->DeleteLocalRef(e, o);
	free(b.p);
}

static void kill_where(const char *name, int id)
{
	int n = 0;
	for (int i = 0; i < vw.nprocs; i++)
		if (name ? strcasecmp(vw.procs[i].name, name) != 0 : vw.procs[i].id != id)
			vw.procs[n++] = vw.procs[i];
	vw.nprocs = n;
}

/* ---------------------------------------------------------------- pictures */

static void fill(jint *px, int w, int h, int x, int y, int rw, int rh, jint c)
{
	for (int j = y < 0 ? 0 : y; j < y + rh && j < h; j++)
		for (int i = x < 0 ? 0 : x; i < x + rw && i < w; i++) px[j * w + i] = c;
}

static void draw_screen(jint *px, int w, int h)
{
	static const jint monitor_bg[4] = { 0xFF2B5797, 0xFF1E7145, 0xFF7E3878, 0xFF9F5B00 };
	static const jint mode_bg[5] = { 0, 0xFF4A90D9, 0xFF101010, 0xFF505050, 0xFF37474F };
	jint bg = vw.os == 3 ? (jint)0xFF263238 : monitor_bg[(vw.monitor - 1) & 3];
	if (vw.mode > 0 && vw.mode < 5) bg = mode_bg[vw.mode];
	fill(px, w, h, 0, 0, w, h, bg);
	if (vw.mode != 2 && vw.mode != 3) {	/* task bar: a block per open window */
		fill(px, w, h, 0, h - 24, w, 24, 0xFF202020);
		for (int i = 0, k = 0; i < vw.nwins; i++)
			if (proc_id(vw.wins[i])) fill(px, w, h, 8 + 48 * k++, h - 20, 40, 16, 0xFF90A4AE);
	}
	if (vw.mode == 0) {	/* typed text: a bar per character, a row per line */
		int col = 0, row = 0;
		for (const unsigned char *s = (const unsigned char *)vw.text; *s; s++) {
			if ((*s & 0xC0) == 0x80) continue;
			if (*s == '\n' || 10 + col * 8 + 6 > w - 20) {
				row++;
				col = 0;
				if (*s == '\n') continue;
			}
			fill(px, w, h, 10 + col++ * 8, 10 + row * 14, 6, 10, 0xFFFFFFFF);
		}
	}
	fill(px, w, h, w - 8, ((vw.scroll % 10 + 10) % 10) * (h - 64) / 10, 6, 40, 0xFFC0C0C0);
	jint cur = vw.buttons & 1 ? (jint)0xFFFF0000 : vw.buttons & 4 ? (jint)0xFFFFFF00 : (jint)0xFFFFFFFF;
	int sw = vw.w > 0 ? vw.w : w, shh = vw.h > 0 ? vw.h : h;	/* the machine's screen to the bitmap */
	fill(px, w, h, (int)((long long)vw.mx * w / sw), (int)((long long)vw.my * h / shh), 12, 12, cur);
}

static void le(unsigned char *p, unsigned v, int n)
{
	for (int i = 0; i < n; i++) p[i] = (v >> (8 * i)) & 0xff;
}

/* an uncompressed 24-bit BMP (BitmapFactory decodes it): a body colour under a title bar */
static jbyteArray make_bmp(JNIEnv *e, int w, int h, unsigned body, unsigned bar)
{
	int row = (w * 3 + 3) & ~3, size = 54 + row * h;
	unsigned char *b = calloc(size, 1);
	if (!b) return NULL;
	b[0] = 'B', b[1] = 'M';
	le(b + 2, size, 4), le(b + 10, 54, 4);	/* file header: size, offset of the pixels */
	le(b + 14, 40, 4), le(b + 18, w, 4), le(b + 22, h, 4), le(b + 26, 1, 2), le(b + 28, 24, 2);
	le(b + 34, row * h, 4);	/* info header: width, height, 1 plane, 24 bits, no compression */
	for (int y = 0; y < h; y++)	/* rows are stored bottom-up */
		for (int x = 0; x < w; x++) le(b + 54 + (h - 1 - y) * row + x * 3, y < h / 5 ? bar : body, 3);
	jbyteArray a = (*e)->NewByteArray(e, size);
	(*e)->SetByteArrayRegion(e, a, 0, size, (const jbyte *)b);
	free(b);
	return a;
}

/* ---------------------------------------------------------------- ZOOKViewer */

FN(jboolean, ZOOKViewer, Load)(JNIEnv *e, jobject o)
{
	setref(e, &g_viewer, o);
	say("ZOOKViewer.Load");
	return JNI_TRUE;
}

FN(void, ZOOKViewer, Free)(JNIEnv *e, jobject o)
{
	say("ZOOKViewer.Free");
	LOCK();
	vw.connected = 0;
	UNLOCK();
}

FN(void, ZOOKViewer, Connect)(JNIEnv *e, jobject o, jstring jhost, jint port, jboolean relay)
{
	char host[256];
	load_settings(e);
	setref(e, &g_viewer, o);
	jutf(e, jhost, host, sizeof host);
	say("ZOOKViewer.Connect %s %d %d", host, port, relay);
	LOCK();
	if (cfgi(K_FAILCONN) || strcmp(host, conf[K_HOST]) != 0) {
		vw.connected = 0;
		UNLOCK();
		POST_VIEW(e, -1, 0, 0);
		return;
	}
	viewer_reset();
	vw.connected = 1;
	if (relay) POST_VIEW(e, 1038, 0, 0);
	POST_VIEW(e, 1184, 0, 0);	/* the app learns the OS first: 1175 fits an Android screen by it */
	POST_VIEW(e, 1175, vw.w, vw.h);
	POST_VIEW(e, 1126, vw.monitors, vw.monitor);
	send_frame(e);
	UNLOCK();
}

FN(void, ZOOKViewer, CopyBitmapPixels)(JNIEnv *e, jobject o, jobject bm)
{
	if (!bm) return;
	jclass c = (*e)->GetObjectClass(e, bm);
	jmethodID gw = (*e)->GetMethodID(e, c, "getWidth", "()I"), gh = (*e)->GetMethodID(e, c, "getHeight", "()I");
	jmethodID set = (*e)->GetMethodID(e, c, "setPixels", "([IIIIIII)V");
	(*e)->DeleteLocalRef(e, c);
	jint w = gw ? (*e)->CallIntMethod(e, bm, gw) : 0;
	check(e);
	jint h = gh ? (*e)->CallIntMethod(e, bm, gh) : 0;
	check(e);
	if (w <= 0 || h <= 0 || !set) return;
	jint *px = malloc((size_t)w * h * sizeof(jint));
	jintArray a = (*e)->NewIntArray(e, w * h);
	if (px && a) {
		LOCK();
		draw_screen(px, w, h);
		vw.dirty = 0;
		UNLOCK();
		(*e)->SetIntArrayRegion(e, a, 0, w * h, px);
		(*e)->CallVoidMethod(e, bm, set, a, 0, w, 0, 0, w, h);
		check(e);
	}
	free(px);
	if (a) (*e)->DeleteLocalRef(e, a);
}

FN(void, ZOOKViewer, SendRefreshScreenCmd)(JNIEnv *e, jobject o, jboolean full)
{
	if (full)
		say("ZOOKViewer.SendRefreshScreenCmd 1");	/* the frequent plain requests go unlogged */
	LOCK();
	if (vw.connected) {
		if (full || vw.dirty) send_frame(e);
		else vw.pending = 1;
	}
	UNLOCK();
}

FN(void, ZOOKViewer, SendMouseEvent)(JNIEnv *e, jobject o, jint x, jint y, jint buttons)
{
	say("ZOOKViewer.SendMouseEvent %d %d %d", x, y, buttons);	/* the callers pass x, y, buttons */
	LOCK();
	x = x < 0 ? 0 : x >= vw.w ? vw.w - 1 : x;
	y = y < 0 ? 0 : y >= vw.h ? vw.h - 1 : y;
	if (buttons && vw.mode == 2)
		vw.mode = 0;	/* a click unlocks the screen */
	if (x != vw.mx || y != vw.my || buttons != vw.buttons) {
		vw.mx = x;
		vw.my = y;
		vw.buttons = buttons;
		changed(e);
	}
	UNLOCK();
}

FN(jint, ZOOKViewer, GetMouseX)(JNIEnv *e, jobject o) { return vw.mx; }
FN(jint, ZOOKViewer, GetMouseY)(JNIEnv *e, jobject o) { return vw.my; }

static void scroll(JNIEnv *e, int d, int x, int y)
{
	say("ZOOKViewer.SendScroll%s %d %d", d < 0 ? "Up" : "Down", x, y);
	LOCK();
	vw.scroll += d;
	changed(e);
	UNLOCK();
}
FN(void, ZOOKViewer, SendScrollUp)(JNIEnv *e, jobject o, jint x, jint y) { scroll(e, -1, x, y); }
FN(void, ZOOKViewer, SendScrollDown)(JNIEnv *e, jobject o, jint x, jint y) { scroll(e, 1, x, y); }

static void text_delete(int n)	/* removes n characters from the end */
{
	size_t len = strlen(vw.text);
	while (n-- > 0 && len > 0) {
		while (len > 0 && (vw.text[--len] & 0xC0) == 0x80) ;
		vw.text[len] = 0;
	}
}

static void text_add(const char *s)
{
	size_t len = strlen(vw.text);
	snprintf(vw.text + len, TEXTMAX - len, "%s", s);
}

static void text_add_latin1(int c)	/* a Latin-1 keysym as UTF-8 */
{
	char u[3] = { (char)c, 0, 0 };
	if (c >= 0x80) {
		u[0] = (char)(0xC0 | c >> 6);
		u[1] = (char)(0x80 | (c & 0x3f));
	}
	text_add(u);
}

/* SendKeyEvent(0, keysym, down): the callers pass 0, an X11 keysym, and down as the boolean */
FN(void, ZOOKViewer, SendKeyEvent)(JNIEnv *e, jobject o, jint zero, jint key, jboolean down)
{
	say("ZOOKViewer.SendKeyEvent %d 0x%x %d", zero, key, down);
	if (key < 0)
		key &= 0xff;	/* a Latin-1 byte passed signed */
	int mod = key == 0xffe3 || key == 0xffe4 ? MOD_CTRL : key == 0xffe9 || key == 0xffea ? MOD_ALT :
		key == 0xffeb || key == 0xffec ? MOD_SUPER : 0;
	LOCK();
	if (mod) {
		vw.mods = down ? vw.mods | mod : vw.mods & ~mod;
		UNLOCK();
		return;
	}
	if (!down || !vw.connected) {
		UNLOCK();
		return;
	}
	if (vw.mode == 2) vw.mode = 0;
	int lower = key < 0x100 ? tolower(key) : key;
	if (vw.mods & MOD_CTRL && (lower == 'c' || lower == 'x')) {	/* copy / cut the typed text */
		snprintf(vw.clip, sizeof vw.clip, "%s", vw.text);
		if (lower == 'x') vw.text[0] = 0;
		send_clipboard(e, vw.clip);
	} else if (vw.mods & MOD_CTRL && lower == 'v') {
		text_add(vw.clip);
	} else if (vw.mods) {
		;	/* other shortcuts change nothing here */
	} else if (key == 0xff08) {
		text_delete(1);
	} else if (key == 0xff0d || key == 0xff8d) {
		text_add("\n");
	} else if ((key >= 0x20 && key <= 0x7e) || (key >= 0xa0 && key <= 0xff)) {
		text_add_latin1(key);
	} else {
		UNLOCK();
		return;
	}
	changed(e);
	UNLOCK();
}

FN(void, ZOOKViewer, SendChangeLangComposition)(JNIEnv *e, jobject o, jshort deleted, jstring js)
{
	char s[1024];
	int has = jutf(e, js, s, sizeof s) >= 0;
	say("ZOOKViewer.SendChangeLangComposition %d %s", deleted, has ? s : "null");
	LOCK();
	text_delete(deleted);
	text_add(s);
	changed(e);
	UNLOCK();
}

FN(void, ZOOKViewer, SendSelectMonitor)(JNIEnv *e, jobject o, jint n)
{
	say("ZOOKViewer.SendSelectMonitor %d", n);
	LOCK();
	if (n >= 1 && n <= vw.monitors && n != vw.monitor) {
		vw.monitor = n;
		changed(e);
	}
	UNLOCK();
}

FN(void, ZOOKViewer, SendChangeQuality)(JNIEnv *e, jobject o, jint q)
{
	say("ZOOKViewer.SendChangeQuality %d", q);
	vw.quality = q;
}

FN(void, ZOOKViewer, SendUseDriver)(JNIEnv *e, jobject o, jboolean b)
{
	say("ZOOKViewer.SendUseDriver %d", b);
	LOCK();
	vw.driver = b;
	if (vw.connected) POST_VIEW(e, 1127, b ? 1 : 0, 0);
	UNLOCK();
}

static void win_mode(JNIEnv *e, const char *name, int mode)
{
	say("ZOOKViewer.%s", name);
	LOCK();
	vw.mode = mode;
	changed(e);
	UNLOCK();
}
FN(void, ZOOKViewer, SendWinCmdDesktop)(JNIEnv *e, jobject o) { win_mode(e, "SendWinCmdDesktop", 1); }
FN(void, ZOOKViewer, SendWinCmdScreenlock)(JNIEnv *e, jobject o) { win_mode(e, "SendWinCmdScreenlock", 2); }
FN(void, ZOOKViewer, SendWinCmdLogoff)(JNIEnv *e, jobject o) { win_mode(e, "SendWinCmdLogoff", 3); }

FN(void, ZOOKViewer, SendWinCmdReboot)(JNIEnv *e, jobject o)
{
	say("ZOOKViewer.SendWinCmdReboot");
	LOCK();
	int wasOn = vw.connected, back = cfgi(K_REBOOT);
	vw.connected = 0;
	reboot_at = wasOn && back >= 0 ? now_ms() + back : 0;
	if (wasOn) POST_VIEW(e, 16, 0, 0);
	UNLOCK();
}

FN(void, ZOOKViewer, SendWinCmdPoweroff)(JNIEnv *e, jobject o)
{
	say("ZOOKViewer.SendWinCmdPoweroff");
	LOCK();
	int wasOn = vw.connected;
	vw.connected = 0;
	if (wasOn) POST_VIEW(e, 1725, 0, 0);
	UNLOCK();
}

/* Android: "[action, pointers, index, x, y, ...]" in the device's coordinates (scale in percent) */
FN(void, ZOOKViewer, SendMobileTouchEvent)(JNIEnv *e, jobject o, jstring js)
{
	char s[1024];
	long a, n, i, x, y;
	jutf(e, js, s, sizeof s);
	say("ZOOKViewer.SendMobileTouchEvent %s", s);
	if (sscanf(s, "[%ld, %ld, %ld, %ld, %ld", &a, &n, &i, &x, &y) != 5) return;
	LOCK();
	vw.mx = (int)(x * vw.scale / 100);
	vw.my = (int)(y * vw.scale / 100);
	vw.buttons = (a & 0xff) == 1 || (a & 0xff) == 3 ? 0 : 1;	/* up / cancel release */
	changed(e);
	UNLOCK();
}

/* 9 back (back to the app), 10 home (home screen), 11 menu */
FN(void, ZOOKViewer, SendMobileKeyEvent)(JNIEnv *e, jobject o, jint k)
{
	say("ZOOKViewer.SendMobileKeyEvent %d", k);
	LOCK();
	vw.mode = k == 10 ? 1 : k == 11 ? 4 : 0;
	changed(e);
	UNLOCK();
}

FN(void, ZOOKViewer, SendProcessListCmd)(JNIEnv *e, jobject o)
{
	say("ZOOKViewer.SendProcessListCmd");
	LOCK();
	send_process_list(e);
	UNLOCK();
}

FN(void, ZOOKViewer, SendProcessKillCmdByName)(JNIEnv *e, jobject o, jstring js)
{
	char s[256];
	jutf(e, js, s, sizeof s);
	say("ZOOKViewer.SendProcessKillCmdByName %s", s);
	LOCK();
	int before = open_windows();
	kill_where(s, 0);
	if (open_windows() != before) changed(e);
	send_process_list(e);	/* the list dialog waits for the new list */
	UNLOCK();
}

FN(void, ZOOKViewer, SendProcessKillCmdById)(JNIEnv *e, jobject o, jint id)
{
	say("ZOOKViewer.SendProcessKillCmdById %d", id);
	LOCK();
	int before = open_windows();
	kill_where(NULL, id);
	if (open_windows() != before) changed(e);
	UNLOCK();
}

/* one addExeWinImageListData(process, id, image, mask) per open window, then the all-null call */
FN(void, ZOOKViewer, SendExeWinCountCmd)(JNIEnv *e, jobject o)
{
	static const unsigned colours[4] = { 0xF0F0F0, 0xFFF3C4, 0xD7ECFF, 0xE3F5D8 };
	say("ZOOKViewer.SendExeWinCountCmd");
	jobject v = getref(e, &g_viewer);
	if (!v) return;
	LOCK();
	for (int i = 0; i < vw.nwins; i++) {
		int id = proc_id(vw.wins[i]);
		if (!id) continue;
		say("=> ZOOKViewer.addExeWinImageListData %s %d", vw.wins[i], id);
		jstring name = jstr(e, vw.wins[i]);
		jbyteArray img = make_bmp(e, 96, 64, colours[i & 3], 0x1F3A93);
		jbyteArray icon = make_bmp(e, 16, 16, 0x3C8CE7, 0x1F3A93);
		jcall(e, v, "addExeWinImageListData", "(Ljava/lang/String;I[B[B)V", name, id, img, icon);
		(*e)->DeleteLocalRef(e, icon);
		(*e)->DeleteLocalRef(e, img);
		(*e)->DeleteLocalRef(e, name);
	}
	UNLOCK();
	say("=> ZOOKViewer.addExeWinImageListData null 0 null null");
	jcall(e, v, "addExeWinImageListData", "(Ljava/lang/String;I[B[B)V", NULL, 0, NULL, NULL);
	(*e)->DeleteLocalRef(e, v);
}

/* 1525 / 1625 when the machine agrees, 1524 / 1624 when the settings say it fails */
FN(void, ZOOKViewer, RemoteSoundStreamingSetting)(JNIEnv *e, jobject o, jboolean on)
{
	say("ZOOKViewer.RemoteSoundStreamingSetting %d", on);
	if (on) {
		load_settings(e);
		POST_VIEW(e, cfgi(K_FAILSOUND) == 1 ? 1524 : 1525, 0, 0);
	}
}

FN(void, ZOOKViewer, RemoteFileStreamingSetting)(JNIEnv *e, jobject o, jboolean on)
{
	say("ZOOKViewer.RemoteFileStreamingSetting %d", on);
	if (on) POST_VIEW(e, cfgi(K_FAILFILE) == 1 ? 1624 : 1625, 0, 0);
}

FN(void, ZOOKViewer, CheckVncFileTransfer)(JNIEnv *e, jobject o)
{
	say("ZOOKViewer.CheckVncFileTransfer");
	POST_VIEW(e, cfgi(K_FAILFILE) == 1 ? 1624 : 1625, 0, 0);
}

FN(jstring, ZOOKViewer, GetRemoteComputerName)(JNIEnv *e, jobject o) { return conf_str(e, K_NAME); }
FN(jstring, ZOOKViewer, GetRemoteComputerIP)(JNIEnv *e, jobject o) { return conf_str(e, K_HOST); }
FN(jstring, ZOOKViewer, GetRemoteComputerLocalIP)(JNIEnv *e, jobject o) { return conf_str(e, K_HOST); }
FN(jint, ZOOKViewer, GetRemoteComputerOS)(JNIEnv *e, jobject o) { return cfgi(K_OS); }
FN(jint, ZOOKViewer, GetScaleFactor)(JNIEnv *e, jobject o) { return cfgi(K_SCALE) > 0 ? cfgi(K_SCALE) : 100; }
FN(jboolean, ZOOKViewer, GetUseNewFileTransfer)(JNIEnv *e, jobject o) { return cfgi(K_NEWFT) ? JNI_TRUE : JNI_FALSE; }

static jstring session_id(JNIEnv *e, char kind)
{
	char s[32];
	LOCK();
	snprintf(s, sizeof s, "%c%d-%d", kind, ms.cert, ms.report);
	UNLOCK();
	return jstr(e, s);
}
FN(jstring, ZOOKViewer, GetZookFileId)(JNIEnv *e, jobject o) { return session_id(e, 'F'); }
FN(jstring, ZOOKViewer, GetZookSoundId)(JNIEnv *e, jobject o) { return session_id(e, 'S'); }

/* settings the app hands over: only logged */
#define LOG_STR(cls, name) \
	FN(void, cls, name)(JNIEnv *e, jobject o, jstring js) { char s[512]; jutf(e, js, s, sizeof s); say(#cls "." #name " %s", s); }
#define LOG_INT(cls, name, type) \
	FN(void, cls, name)(JNIEnv *e, jobject o, type v) { say(#cls "." #name " %d", (int)v); }
LOG_STR(ZOOKViewer, SetEzHelpAgentID)
LOG_STR(ZOOKViewer, SetReportNumber)
LOG_STR(ZOOKViewer, SetZOOKID)
LOG_STR(ZOOKViewer, SetOuterIP)
LOG_STR(ZOOKViewer, SetButtonNumber)
LOG_INT(ZOOKViewer, SetServiceType, jint)
LOG_INT(ZOOKViewer, SetQuality, jint)
LOG_INT(ZOOKViewer, SetResolution, jint)
LOG_STR(EzHelpLib, SetLanguage)
LOG_STR(EzHelpLib, SetChacheDir)

FN(void, ZOOKViewer, SetSystemMouseBitmap)(JNIEnv *e, jobject o, jobject bm) { say("ZOOKViewer.SetSystemMouseBitmap %s", bm ? "bitmap" : "null"); }

/* ---------------------------------------------------------------- the machine's disks */

/* "C:\Docs\a.txt" -> <disks>/C/Docs/a.txt; returns the number of parts after the drive, -1 if
 * it is no drive path or climbs out with ".." */
static int win_to_local(const char *win, char *out, size_t n)
{
	while (*win == ' ') win++;
	if (!isalpha((unsigned char)win[0]) || win[1] != ':') return -1;
	size_t k = snprintf(out, n, "%s/%c", conf[K_DISKS], toupper((unsigned char)win[0]));
	int parts = 0;
	for (const char *s = win + 2; *s;) {
		size_t l = strcspn(s, "\\/");
		if (l == 2 && s[0] == '.' && s[1] == '.') return -1;
		if (l > 0 && !(l == 1 && s[0] == '.')) {
			k += snprintf(out + k, k < n ? n - k : 0, "/%.*s", (int)l, s);
			parts++;
		}
		s += l;
		if (*s) s++;
	}
	return k < n ? parts : -1;
}

static int is_dir(const char *p)
{
	struct stat st;
	return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static void mkdir_p(const char *path)
{
	char p[2048];
	snprintf(p, sizeof p, "%s", path);
	for (char *s = p + 1; *s; s++)
		if (*s == '/') {
			*s = 0;
			mkdir(p, 0755);
			*s = '/';
		}
	mkdir(p, 0755);
}

/* A disks folder that does not exist yet gets drive C with the desktop and documents folders. */
static void ensure_disks(void)
{
	char p[2048];
	if (is_dir(conf[K_DISKS])) return;
	if (win_to_local(conf[K_DESKTOP], p, sizeof p) >= 0) mkdir_p(p);
	if (win_to_local(conf[K_DOCS], p, sizeof p) >= 0) {
		mkdir_p(p);
		strncat(p, "/readme.txt", sizeof p - strlen(p) - 1);
		FILE *f = fopen(p, "w");
		if (f) fputs("A file on the customer's machine (EzHelp stand-in).\n", f), fclose(f);
	}
	snprintf(p, sizeof p, "%s/C", conf[K_DISKS]);
	mkdir_p(p);
}

static void drive_listing(sb_t *b)
{
	char p[2048];
	ensure_disks();
	if (win_to_local(conf[K_DESKTOP], p, sizeof p) >= 0 && is_dir(p))
		sb_add(b, "DESKTOP|%s*", conf[K_DESKTOP]);
	if (win_to_local(conf[K_DOCS], p, sizeof p) >= 0 && is_dir(p))
		sb_add(b, "MYDOCUMENT|%s*", conf[K_DOCS]);
	for (char c = 'A'; c <= 'Z'; c++) {
		snprintf(p, sizeof p, "%s/%c", conf[K_DISKS], c);
		if (is_dir(p)) sb_add(b, "%c:\\|DRIVE*", c);
	}
}

static int folder_listing(const char *dir, sb_t *b)
{
	char p[2048];
	struct stat st;
	struct dirent *d;
	DIR *dp = opendir(dir);
	if (!dp) return -1;
	while ((d = readdir(dp))) {
		if (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..") || strpbrk(d->d_name, "*|")) continue;
		snprintf(p, sizeof p, "%s/%s", dir, d->d_name);
		if (stat(p, &st) != 0) continue;
		long long ms_time = (long long)st.st_mtime * 1000;
		if (S_ISDIR(st.st_mode)) sb_add(b, "%s|dir|0|%lld*", d->d_name, ms_time);
		else if (S_ISREG(st.st_mode))
			sb_add(b, "%s|file|%lld|%lld*", d->d_name, (long long)st.st_size, ms_time);
	}
	closedir(dp);
	return 0;
}

static const char *base_name(const char *p)
{
	const char *s = p + strlen(p);
	while (s > p && s[-1] != '\\' && s[-1] != '/') s--;
	return s;
}

/* a target that is an existing folder gets the file inside it */
static void target_path(const char *target, const char *name, char *out, size_t n)
{
	if (is_dir(target)) snprintf(out, n, "%s/%s", target, name);
	else snprintf(out, n, "%s", target);
}

/* copies with progress: kind 1638/1639 to RemoteFile (code 2), 0 to VncFileTransfer (1025, 2) */
static int copy_file(JNIEnv *e, const char *src, const char *dst, int kind)
{
	char buf[65536], pct_s[16];
	struct stat st;
	size_t r;
	int last = -1, err = 0;
	FILE *in = fopen(src, "rb"), *out = NULL;
	if (!in || fstat(fileno(in), &st) != 0 || !S_ISREG(st.st_mode) || !(out = fopen(dst, "wb"))) {
		if (in) fclose(in);
		return -1;
	}
	long long total = st.st_size, done = 0;
	for (;;) {
		r = fread(buf, 1, sizeof buf, in);
		if (r > 0 && fwrite(buf, 1, r, out) != r) err = 1;
		done += r;
		int pct = total > 0 ? (int)(done * 100 / total) : 100;
		if (!err && (pct >= last + 10 || (pct == 100 && last != 100))) {
			last = pct;
			snprintf(pct_s, sizeof pct_s, "%d", pct);
			if (kind) POST_FILE(e, kind, 2, pct_s);
			else POST_VNC(e, 1025, 2, pct_s);
		}
		if (r == 0 || err) break;
	}
	err |= ferror(in);
	fclose(in);
	err |= fclose(out) != 0;
	if (err) unlink(dst);
	return err ? -1 : 0;
}

static int rm_one(const char *p, const struct stat *s, int t, struct FTW *f)
{
	(void)s; (void)t; (void)f;
	return remove(p);
}

/* removes a file or a folder with what it holds; never a whole drive */
static int remove_remote(const char *win)
{
	char p[1024];
	struct stat st;
	if (win_to_local(win, p, sizeof p) < 1 || lstat(p, &st) != 0) return -1;
	return nftw(p, rm_one, 16, FTW_DEPTH | FTW_PHYS);
}

static int host_ok(const char *a, const char *b)	/* either address may come first */
{
	return cfgi(K_FAILFILE) < 2 && (!strcmp(a, conf[K_HOST]) || !strcmp(b, conf[K_HOST]));
}

/* ---------------------------------------------------------------- RemoteFile */

static int rf_cancel;

FN(jboolean, RemoteFile, New)(JNIEnv *e, jobject o)
{
	load_settings(e);
	setref(e, &g_rfile, o);
	rf_cancel = 0;
	say("RemoteFile.New");
	return JNI_TRUE;
}

FN(void, RemoteFile, Free)(JNIEnv *e, jobject o)
{
	say("RemoteFile.Free");
	setref(e, &g_rfile, NULL);
}

/* the callers pass (file id, server address, port, relayed) */
FN(jboolean, RemoteFile, Start)(JNIEnv *e, jobject o, jstring ja, jstring jb, jint port, jboolean relay)
{
	char a[256], b[256];
	jutf(e, ja, a, sizeof a);
	jutf(e, jb, b, sizeof b);
	say("RemoteFile.Start %s %s %d %d", a, b, port, relay);
	LOCK();
	int ok = host_ok(a, b);
	if (ok) ensure_disks();
	UNLOCK();
	POST_FILE(e, 1634, ok ? 1 : 0, ok ? "OK" : "ERR_ACCESS");
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, RemoteFile, Stop)(JNIEnv *e, jobject o)
{
	say("RemoteFile.Stop");
	return JNI_TRUE;
}

FN(void, RemoteFile, SetCancel)(JNIEnv *e, jobject o, jboolean b)
{
	say("RemoteFile.SetCancel %d", b);
	rf_cancel = b;
}

FN(void, RemoteFile, GetDrive)(JNIEnv *e, jobject o)
{
	sb_t b = { 0 };
	say("RemoteFile.GetDrive");
	LOCK();
	drive_listing(&b);
	UNLOCK();
	POST_FILE(e, 1635, 1, sb_str(&b));
	free(b.p);
}

FN(void, RemoteFile, GetCurrentFilesInFolder)(JNIEnv *e, jobject o, jbyteArray jpath)
{
	char win[1024], p[1024];
	sb_t b = { 0 };
	jbytes_utf8(e, jpath, "EUC-KR", win, sizeof win);
	say("RemoteFile.GetCurrentFilesInFolder %s", win);
	LOCK();
	int ok = win_to_local(win, p, sizeof p) >= 0 && folder_listing(p, &b) == 0;
	UNLOCK();
	POST_FILE(e, 1636, ok ? 1 : 0, ok ? sb_str(&b) : "0");
	free(b.p);
}

/* GetFile("C:\Docs\a.txt*NORMAL|" in EUC-KR, local folder in UTF-8) -> 1638 */
FN(void, RemoteFile, GetFile)(JNIEnv *e, jobject o, jbyteArray jremote, jbyteArray jlocal)
{
	char win[1024], local[1024], src[1024], dst[2048];
	jbytes_utf8(e, jremote, "EUC-KR", win, sizeof win);
	jbytes_utf8(e, jlocal, NULL, local, sizeof local);
	say("RemoteFile.GetFile %s %s", win, local);
	win[strcspn(win, "*")] = 0;
	target_path(local, base_name(win), dst, sizeof dst);
	int ok = !rf_cancel && win_to_local(win, src, sizeof src) > 0 && copy_file(e, src, dst, 1638) == 0;
	POST_FILE(e, 1638, ok ? 1 : 0, ok ? dst : "failed");
}

/* the callers pass (remote target path in EUC-KR, "NORMAL", local file in UTF-8) -> 1639 */
FN(void, RemoteFile, SendFile)(JNIEnv *e, jobject o, jbyteArray jremote, jbyteArray jmode, jbyteArray jlocal)
{
	char win[1024], mode[64], local[1024], p[1024], dst[2048];
	jbytes_utf8(e, jremote, "EUC-KR", win, sizeof win);
	jbytes_utf8(e, jmode, NULL, mode, sizeof mode);
	jbytes_utf8(e, jlocal, NULL, local, sizeof local);
	say("RemoteFile.SendFile %s %s %s", win, mode, local);
	int ok = !rf_cancel && win_to_local(win, p, sizeof p) > 0;
	if (ok) {
		target_path(p, base_name(local), dst, sizeof dst);
		ok = copy_file(e, local, dst, 1639) == 0;
	}
	POST_FILE(e, 1639, ok ? 1 : 0, ok ? win : "failed");
}

FN(void, RemoteFile, DeleteFile)(JNIEnv *e, jobject o, jbyteArray jpath)
{
	char win[1024];
	jbytes_utf8(e, jpath, "EUC-KR", win, sizeof win);
	say("RemoteFile.DeleteFile %s", win);
	int ok = remove_remote(win) == 0;
	POST_FILE(e, 1637, ok ? 1 : 0, win);
}

/* ---------------------------------------------------------------- VncFileTransfer */

static int vnc_cancel;

FN(jboolean, VncFileTransfer, New)(JNIEnv *e, jobject o)
{
	load_settings(e);
	setref(e, &g_vnc, o);
	vnc_cancel = 0;
	say("VncFileTransfer.New");
	return JNI_TRUE;
}

FN(void, VncFileTransfer, Free)(JNIEnv *e, jobject o)
{
	say("VncFileTransfer.Free");
	setref(e, &g_vnc, NULL);
}

FN(void, VncFileTransfer, Stop)(JNIEnv *e, jobject o) { say("VncFileTransfer.Stop"); }

FN(void, VncFileTransfer, Start)(JNIEnv *e, jobject o, jstring ja, jstring jb, jint port, jboolean flag)
{
	char a[256], b[256];
	jutf(e, ja, a, sizeof a);
	jutf(e, jb, b, sizeof b);
	say("VncFileTransfer.Start %s %s %d %d", a, b, port, flag);
	LOCK();
	int ok = host_ok(a, b);
	if (ok) ensure_disks();
	UNLOCK();
	if (!ok) POST_VNC(e, 1024, 0, "access denied");
}

FN(void, VncFileTransfer, SetUserCancel)(JNIEnv *e, jobject o, jboolean b)
{
	say("VncFileTransfer.SetUserCancel %d", b);
	vnc_cancel = b;
	if (b) POST_VNC(e, 1026, 5, "cancelled");
}

FN(jboolean, VncFileTransfer, RequestRemoteFileList)(JNIEnv *e, jobject o, jstring jpath)
{
	char win[1024], p[1024];
	sb_t b = { 0 };
	jutf(e, jpath, win, sizeof win);
	say("VncFileTransfer.RequestRemoteFileList %s", win);
	LOCK();
	int ok = 1;
	if (win_to_local(win, p, sizeof p) < 0)
		drive_listing(&b);	/* "" (or any non-drive path): the drives */
	else ok = folder_listing(p, &b) == 0;
	UNLOCK();
	if (ok) POST_VNC(e, 1025, 1, sb_str(&b));
	else POST_VNC(e, 1026, 1, win);
	free(b.p);
	return JNI_TRUE;
}

FN(jboolean, VncFileTransfer, RequestDownloadStart)(JNIEnv *e, jobject o, jstring jremote, jstring jlocal)
{
	char win[1024], local[1024], src[1024], dst[2048];
	jutf(e, jremote, win, sizeof win);
	jutf(e, jlocal, local, sizeof local);
	say("VncFileTransfer.RequestDownloadStart %s %s", win, local);
	if (vnc_cancel) {
		POST_VNC(e, 1026, 5, "cancelled");
		return JNI_FALSE;
	}
	target_path(local, base_name(win), dst, sizeof dst);
	int ok = win_to_local(win, src, sizeof src) > 0 && copy_file(e, src, dst, 0) == 0;
	if (ok) POST_VNC(e, 1025, 3, dst);
	else POST_VNC(e, 1026, 2, win);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, VncFileTransfer, RequestUploadStart)(JNIEnv *e, jobject o, jstring jlocal, jstring jremote, jlong size)
{
	char local[1024], win[1024], wdst[2048], p[1024], dst[2048];
	jutf(e, jlocal, local, sizeof local);
	jutf(e, jremote, win, sizeof win);
	say("VncFileTransfer.RequestUploadStart %s %s %lld", local, win, (long long)size);
	if (vnc_cancel) {
		POST_VNC(e, 1026, 5, "cancelled");
		return JNI_FALSE;
	}
	int ok = win_to_local(win, p, sizeof p) > 0;
	if (ok) {
		int into = is_dir(p);
		target_path(p, base_name(local), dst, sizeof dst);
		snprintf(wdst, sizeof wdst, into ? "%s\\%s" : "%s", win, base_name(local));
		ok = copy_file(e, local, dst, 0) == 0;
	}
	if (ok) POST_VNC(e, 1025, 4, wdst);
	else POST_VNC(e, 1026, 3, local);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, VncFileTransfer, RequestRemoteRemoveFile)(JNIEnv *e, jobject o, jstring jpath)
{
	char win[1024];
	jutf(e, jpath, win, sizeof win);
	say("VncFileTransfer.RequestRemoteRemoveFile %s", win);
	int ok = remove_remote(win) == 0;
	if (ok) POST_VNC(e, 1025, 5, win);
	else POST_VNC(e, 1026, 4, win);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- RemoteSound */

#define PACKET_MS 20
#define SOUND_CAP_S 5

static struct {
	volatile int open;
	int rate, ch;
	long long t0, last_packet, consumed;	/* bytes handed out so far */
} snd;

static long long snd_produced(void)	/* bytes the machine has sent since InitStream */
{
	long long frames = (now_ms() - snd.t0) * snd.rate / 1000;
	return frames * snd.ch * 2;
}

FN(jboolean, RemoteSound, New)(JNIEnv *e, jobject o)
{
	load_settings(e);
	say("RemoteSound.New");
	snd.open = 0;
	return JNI_TRUE;
}

FN(void, RemoteSound, Free)(JNIEnv *e, jobject o)
{
	say("RemoteSound.Free");
	snd.open = 0;
}

FN(jboolean, RemoteSound, ConnectStream)(JNIEnv *e, jobject o, jstring jip, jint port, jint timeout)
{
	char ip[256];
	jutf(e, jip, ip, sizeof ip);
	say("RemoteSound.ConnectStream %s %d %d", ip, port, timeout);
	return cfgi(K_FAILSOUND) != 2 && !strcmp(ip, conf[K_HOST]) ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, RemoteSound, SendRelayCmd)(JNIEnv *e, jobject o, jstring jid)
{
	char id[256];
	jutf(e, jid, id, sizeof id);
	say("RemoteSound.SendRelayCmd %s", id);
	return JNI_TRUE;
}

FN(jboolean, RemoteSound, InitStream)(JNIEnv *e, jobject o)
{
	say("RemoteSound.InitStream");
	snd.rate = cfgi(K_RATE) > 0 ? cfgi(K_RATE) : 8000;
	snd.ch = cfgi(K_CHANNELS) == 2 ? 2 : 1;
	snd.t0 = now_ms();
	snd.last_packet = 0;
	snd.consumed = 0;
	snd.open = 1;
	return JNI_TRUE;
}

FN(jint, RemoteSound, GetSamplingRate)(JNIEnv *e, jobject o) { return snd.rate ? snd.rate : 8000; }
FN(jint, RemoteSound, GetChannels)(JNIEnv *e, jobject o) { return snd.ch ? snd.ch : 1; }

/* waits for the next packet (20 ms of sound), then returns the bytes buffered; -1 when closed */
FN(jint, RemoteSound, ProcessStream)(JNIEnv *e, jobject o)
{
	for (;;) {
		if (!snd.open) return -1;
		long long packet = (now_ms() - snd.t0) / PACKET_MS;
		if (packet > snd.last_packet) {
			snd.last_packet = packet;
			break;
		}
		usleep(5000);
	}
	long long cap = (long long)SOUND_CAP_S * snd.rate * snd.ch * 2, have = snd_produced() - snd.consumed;
	if (have > cap) {	/* the oldest sound is dropped */
		snd.consumed += have - cap;
		have = cap;
	}
	return (jint)have;
}

/* fills the buffer with 16-bit little-endian PCM of a 440 Hz triangle tone */
FN(jint, RemoteSound, ReadPcmBuffer)(JNIEnv *e, jobject o, jbyteArray dst)
{
	if (!snd.open || !dst) return 0;
	int frame = snd.ch * 2;
	long long have = snd_produced() - snd.consumed;
	jsize len = (*e)->GetArrayLength(e, dst);
	int n = (int)(have < len ? have : len) / frame * frame;
	if (n <= 0) return 0;
	unsigned char *b = malloc(n);
	if (!b) return 0;
	long long f0 = snd.consumed / frame;
	for (int i = 0; i < n / frame; i++) {
		long long ph = (f0 + i) * 440 % snd.rate;	/* 0 .. rate-1 over one period */
		int v = ph < snd.rate / 2 ? (int)(-6000 + 24000 * ph / snd.rate) : (int)(18000 - 24000 * ph / snd.rate);
		for (int c = 0; c < snd.ch; c++) le(b + i * frame + c * 2, (unsigned)(v & 0xffff), 2);
	}
	(*e)->SetByteArrayRegion(e, dst, 0, n, (const jbyte *)b);
	free(b);
	snd.consumed += n;
	return n;
}

FN(void, RemoteSound, CloseStream)(JNIEnv *e, jobject o)
{
	say("RemoteSound.CloseStream");
	snd.open = 0;
}

FN(void, RemoteSound, SendPingCmd)(JNIEnv *e, jobject o) { say("RemoteSound.SendPingCmd"); }

/* ---------------------------------------------------------------- EzHelpLib */

FN(void, EzHelpLib, Load)(JNIEnv *e, jobject o)
{
	load_settings(e);
	say("EzHelpLib.Load");
}

FN(void, EzHelpLib, Free)(JNIEnv *e, jobject o)
{
	say("EzHelpLib.Free");
	main_free();
	LOCK();
	vw.connected = 0;
	UNLOCK();
	snd.open = 0;
}

/* ---------------------------------------------------------------- the request file */

/* one line of the request file; returns 1 accepted, 0 refused */
static int handle_line(JNIEnv *e, const char *line)
{
	int digits = strspn(line, "0123456789") == strlen(line), ok = 0;
	const char *arg = strchr(line, ' ') ? strchr(line, ' ') + 1 : "";
	LOCK();
	if (digits)	/* a customer's connect number */
		ok = ms.signed_in && atoi(line) == ms.cert && !vw.connected && !reboot_at;
	else if (!strncmp(line, "message ", 8)) ok = ms.signed_in;
	else if (!strncmp(line, "viewer ", 7)) ok = vw.connected;
	else if (!strncmp(line, "clipboard ", 10)) {
		snprintf(vw.clip, sizeof vw.clip, "%s", arg);
		ok = vw.connected;
	}
	if (ok && line[0] == 'v' && (atoi(arg) == 16 || atoi(arg) == 1725))
		vw.connected = 0;	/* the machine went away / the customer ended the session */
	UNLOCK();
	say("request %s %s", line, ok ? "accepted" : "refused");
	if (ok && digits) start_session(e);
	else if (ok && line[0] == 'm') POST_MAIN(e, atoi(arg), 0, 0);
	else if (ok && line[0] == 'v') POST_VIEW(e, atoi(arg), 0, 0);
	else if (ok) send_clipboard(e, arg);
	return ok;
}

static void read_requests(JNIEnv *e, const char *path, long *last_len)
{
	static char buf[65536];
	char tmp[1100], fin[1100];
	sb_t ans = { 0 };
	FILE *f = fopen(path, "rb");
	if (!f) {
		*last_len = -1;
		return;
	}
	size_t len = fread(buf, 1, sizeof buf - 1, f);
	fclose(f);
	buf[len] = 0;
	/* a last line without its newline may still be being written: wait one round for it */
	if ((len == 0 || buf[len - 1] != '\n') && (long)len != *last_len) {
		*last_len = (long)len;
		return;
	}
	*last_len = -1;
	unlink(path);
	char *save = NULL;
	for (char *line = strtok_r(buf, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
		line = trim(line);
		if (*line && *line != '#')
			sb_add(&ans, "%s\n", handle_line(e, line) ? "accepted" : "refused");
	}
	snprintf(fin, sizeof fin, "%s.answer", path);
	snprintf(tmp, sizeof tmp, "%s.answer.tmp", path);
	FILE *o = fopen(tmp, "w");
	if (o) {
		fputs(sb_str(&ans), o);
		fclose(o);
		rename(tmp, fin);
	}
	free(ans.p);
}

static void *poll_main(void *arg)
{
	JNIEnv *e;
	char path[1024];
	long last_len = -1;
	(void)arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL) != JNI_OK) return NULL;
	while (poll_run) {
		usleep(100000);
		if (!poll_run) break;
		if ((*e)->PushLocalFrame(e, 64) != 0) continue;
		LOCK();
		int back = reboot_at && now_ms() >= reboot_at;
		if (back) reboot_at = 0;
		snprintf(path, sizeof path, "%s", conf[K_REQUEST]);
		UNLOCK();
		if (back) {	/* the rebooted machine asks again by itself */
			say("request reboot-return");
			start_session(e);
		}
		read_requests(e, path, &last_len);
		(*e)->PopLocalFrame(e, NULL);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}
