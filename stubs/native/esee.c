/*
 * Stand-in for libesee, the ESee P2P client library (not to be had): only the functions
 * com.nordatra.ipctester.base.network.Esee calls. The ESee service is played by the box
 * stand-in (TesterBox), found at the address in the environment setting ESEE_SERVER
 * (host:port, default 127.0.0.1:80):
 *   eseeLogin   asks GET /Esee/login?id=&user=&password= to check the ID, user and password
 *   setChannel  on: opens GET /Esee/live?id=&channel= (frames, each a 4-byte big-endian length
 *               and the data) and starts a thread that writes each frame into the
 *               NativeLogin.videoBuffer field, read anew each time, then calls
 *               Login.onGetVideo(channel, mediaType, frameType, length); off: stops it
 *   eseeLogout  stops every channel and releases what the login holds
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_LOGINS 16
#define MAX_CHANNELS 64
#define FRAME_TYPE_VIDEO 2

typedef struct {
    int running;
    int socket;
    int channel;
    pthread_t thread;
    struct Session *session;
} Channel;

typedef struct Session {
    int used;
    jobject login;  /* NativeLogin */
    jobject esee;   /* Esee.Login */
    char id[400];
    Channel channels[MAX_CHANNELS];
} Session;

static JavaVM *vm;
static Session sessions[MAX_LOGINS];
static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void url_encode(const char *in, char *out, size_t size)
{
    static const char hex[] = "0123456789ABCDEF";
    size_t j = 0;
    for (; *in && j + 4 < size; in++) {
        unsigned char c = (unsigned char) *in;
        if ((c >= '0' && c <= '9') || ((c | 0x20) >= 'a' && (c | 0x20) <= 'z') || c == '-' || c == '_' || c == '.') {
            out[j++] = c;
        } else {
            out[j++] = '%';
            out[j++] = hex[c >> 4];
            out[j++] = hex[c & 15];
        }
    }
    out[j] = 0;
}

/* Sends GET path to the server and reads the head; returns the socket, or -1 unless the status is 200. */
static int http_get(const char *path)
{
    char host[256] = "127.0.0.1", *port = "80";
    const char *server = getenv("ESEE_SERVER");
    if (server != NULL && *server) {
        snprintf(host, sizeof host, "%s", server);
        char *colon = strrchr(host, ':');
        if (colon != NULL) {
            *colon = 0;
            port = colon + 1;
        }
    }
    struct addrinfo hints = { 0 }, *addr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addr) != 0)
        return -1;
    int s = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    if (s < 0 || connect(s, addr->ai_addr, addr->ai_addrlen) < 0) {
        freeaddrinfo(addr);
        if (s >= 0)
            close(s);
        return -1;
    }
    freeaddrinfo(addr);
    char request[1024];
    int n = snprintf(request, sizeof request, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path, host);
    if (write(s, request, n) != n) {
        close(s);
        return -1;
    }
    /* read the head byte by byte, so that the body stays in the socket */
    char head[2048];
    int len = 0;
    while (len < (int) sizeof head - 1 && read(s, head + len, 1) == 1) {
        len++;
        if (len >= 4 && memcmp(head + len - 4, "\r\n\r\n", 4) == 0)
            break;
    }
    head[len] = 0;
    int status = 0;
    if (sscanf(head, "HTTP/%*s %d", &status) != 1 || status != 200) {
        close(s);
        return -1;
    }
    return s;
}

static int read_fully(int s, unsigned char *buffer, int length)
{
    for (int done = 0; done < length;) {
        int n = read(s, buffer + done, length - done);
        if (n <= 0)
            return -1;
        done += n;
    }
    return 0;
}

static Session *get_session(JNIEnv *env, jobject login)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, login), "contextId", "I");
    int id = (*env)->GetIntField(env, login, field);
    return (id >= 1 && id <= MAX_LOGINS && sessions[id - 1].used) ? &sessions[id - 1] : NULL;
}

static void *live_thread(void *arg)
{
    Channel *c = arg;
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    jfieldID buffer_field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, c->session->login), "videoBuffer", "[B");
    jmethodID on_get_video = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->session->esee), "onGetVideo", "(IIII)V");
    unsigned char *frame = NULL;
    int capacity = 0;
    while (c->running) {
        unsigned char size[4];
        if (read_fully(c->socket, size, 4) < 0)
            break;
        int length = (size[0] << 24) | (size[1] << 16) | (size[2] << 8) | size[3];
        if (length > capacity) {
            frame = realloc(frame, length);
            capacity = length;
        }
        if (read_fully(c->socket, frame, length) < 0)
            break;
        /* Java swaps the buffer after each frame: fetch the field every time */
        jbyteArray buffer = (*env)->GetObjectField(env, c->session->login, buffer_field);
        if (buffer != NULL && length <= (*env)->GetArrayLength(env, buffer)) {
            (*env)->SetByteArrayRegion(env, buffer, 0, length, (jbyte *) frame);
            (*env)->CallVoidMethod(env, c->session->esee, on_get_video, c->channel, 0, FRAME_TYPE_VIDEO, length);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        if (buffer != NULL)
            (*env)->DeleteLocalRef(env, buffer);
    }
    free(frame);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stop_channel(Channel *c)
{
    if (!c->running)
        return;
    c->running = 0;
    shutdown(c->socket, SHUT_RDWR);
    pthread_join(c->thread, NULL);
    close(c->socket);
}

JNIEXPORT jboolean JNICALL
Java_com_nordatra_ipctester_base_network_Esee_eseeLogin(JNIEnv *env, jclass cls, jobject login, jobject esee)
{
    static const char *names[3] = { "eseeId", "userName", "password" };
    char values[3][128], encoded[3][400];
    jclass login_class = (*env)->GetObjectClass(env, login);
    for (int i = 0; i < 3; i++) {
        jstring value = (*env)->GetObjectField(env, login, (*env)->GetFieldID(env, login_class, names[i], "Ljava/lang/String;"));
        const char *chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
        snprintf(values[i], sizeof values[i], "%s", chars != NULL ? chars : "");
        if (chars != NULL)
            (*env)->ReleaseStringUTFChars(env, value, chars);
        url_encode(values[i], encoded[i], sizeof encoded[i]);
    }
    char path[1400];
    snprintf(path, sizeof path, "/Esee/login?id=%s&user=%s&password=%s", encoded[0], encoded[1], encoded[2]);
    int s = http_get(path);
    if (s < 0)
        return JNI_FALSE;
    close(s);

    pthread_mutex_lock(&sessions_lock);
    int id = 0;
    for (int i = 0; i < MAX_LOGINS && id == 0; i++)
        if (!sessions[i].used)
            id = i + 1;
    if (id != 0) {
        Session *session = &sessions[id - 1];
        memset(session, 0, sizeof *session);
        session->used = 1;
        session->login = (*env)->NewGlobalRef(env, login);
        session->esee = (*env)->NewGlobalRef(env, esee);
        snprintf(session->id, sizeof session->id, "%s", encoded[0]);
    }
    pthread_mutex_unlock(&sessions_lock);
    if (id == 0)
        return JNI_FALSE;
    (*env)->SetIntField(env, login, (*env)->GetFieldID(env, login_class, "contextId", "I"), id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_nordatra_ipctester_base_network_Esee_setChannel(JNIEnv *env, jclass cls, jobject login, jint channel,
        jint type, jboolean state)
{
    Session *session = get_session(env, login);
    if (session == NULL || channel < 0 || channel >= MAX_CHANNELS)
        return JNI_FALSE;
    Channel *c = &session->channels[channel];
    if (!state) {
        stop_channel(c);
        return JNI_TRUE;
    }
    if (c->running)
        return JNI_TRUE;
    char path[512];
    snprintf(path, sizeof path, "/Esee/live?id=%s&channel=%d", session->id, channel);
    c->socket = http_get(path);
    if (c->socket < 0)
        return JNI_FALSE;
    c->channel = channel;
    c->session = session;
    c->running = 1;
    if (pthread_create(&c->thread, NULL, live_thread, c) != 0) {
        c->running = 0;
        close(c->socket);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_nordatra_ipctester_base_network_Esee_eseeLogout(JNIEnv *env, jclass cls, jobject login)
{
    Session *session = get_session(env, login);
    if (session == NULL)
        return;
    for (int i = 0; i < MAX_CHANNELS; i++)
        stop_channel(&session->channels[i]);
    (*env)->DeleteGlobalRef(env, session->login);
    (*env)->DeleteGlobalRef(env, session->esee);
    (*env)->SetIntField(env, login, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, login), "contextId", "I"), 0);
    pthread_mutex_lock(&sessions_lock);
    session->used = 0;
    pthread_mutex_unlock(&sessions_lock);
}
