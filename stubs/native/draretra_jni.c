/*
 * Stand-in for the maker's native library libdraretra_jni.so, which can't be had: not a sync
 * engine. A sync uploads a file to <serverURL>/<sid> through DraretraUtils.DoNetworkCall and, on
 * status 200, copies the server's non-empty reply over the database file. encr_key, authtype,
 * username and js_options are not used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int last_token;
static char *cancelled; /* cancelled[token], for tokens 1 to last_token */

/* What the jniCallback handle of DoNetworkCall points to. */
struct transfer {
    jobject listener;
    int token;
};

static int new_token(void) {
    pthread_mutex_lock(&lock);
    int token = ++last_token;
    cancelled = realloc(cancelled, last_token + 1);
    cancelled[token] = 0;
    pthread_mutex_unlock(&lock);
    return token;
}

static int is_cancelled(int token) {
    pthread_mutex_lock(&lock);
    int result = cancelled[token];
    pthread_mutex_unlock(&lock);
    return result;
}

static void throw_runtime(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
}

/* Copies from over to; returns 0, or -1 when from can't be read or to can't be written. */
static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) {
        return -1;
    }
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buffer[8192];
    size_t count;
    int result = 0;
    while ((count = fread(buffer, 1, sizeof buffer, in)) > 0) {
        if (fwrite(buffer, 1, count, out) != count) {
            result = -1;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0) {
        result = -1;
    }
    return result;
}

static int call_int(JNIEnv *env, jobject object, const char *getter) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), getter, "()I");
    return (*env)->CallIntMethod(env, object, method);
}

/* Sends upload to <serverURL>/<sid> and, on status 200, copies a non-empty reply over db_path. */
static void transfer(JNIEnv *env, jstring db_path, jstring serverURL, jstring sid, jstring password,
                     jstring cachePath, jstring upload, jobject details, jobject listener) {
    int token = new_token();
    if (details != NULL) {
        jfieldID syncId = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, details), "syncId", "I");
        (*env)->SetIntField(env, details, syncId, token);
    }
    const char *cache = (*env)->GetStringUTFChars(env, cachePath, NULL);
    char reply_path[4096];
    snprintf(reply_path, sizeof reply_path, "%s/draretra-%d", cache, token);
    (*env)->ReleaseStringUTFChars(env, cachePath, cache);
    unlink(reply_path);

    const char *server = (*env)->GetStringUTFChars(env, serverURL, NULL);
    const char *name = (*env)->GetStringUTFChars(env, sid, NULL);
    char *url = malloc(strlen(server) + strlen(name) + 2);
    sprintf(url, "%s/%s", server, name);
    (*env)->ReleaseStringUTFChars(env, serverURL, server);
    (*env)->ReleaseStringUTFChars(env, sid, name);
    jstring jurl = (*env)->NewStringUTF(env, url);
    free(url);

    jclass utils = (*env)->FindClass(env, "com/draretra/internal/DraretraUtils");
    jmethodID call = (*env)->GetStaticMethodID(env, utils, "DoNetworkCall",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;J)Lcom/draretra/internal/DraretraHTTPResponse;");
    struct transfer handle = { listener, token };
    jobject reply = (*env)->CallStaticObjectMethod(env, utils, call, jurl, (*env)->NewStringUTF(env, "POST"),
            password, NULL, upload, (*env)->NewStringUTF(env, reply_path), (jlong) (intptr_t) &handle);
    if ((*env)->ExceptionCheck(env)) {
        /* DoNetworkCall's own exception propagates as it is. */
    } else if (reply == NULL) {
        throw_runtime(env, "sync failed: the connection to the server was refused");
    } else {
        int status = call_int(env, reply, "getStatusCode");
        int error = call_int(env, reply, "getErrorCode");
        if (is_cancelled(token) || status == 0) {
            throw_runtime(env, "sync cancelled");
        } else if (status != 200) {
            throw_runtime(env, "sync failed: HTTP status %d, error code %d", status, error);
        } else {
            struct stat info;
            if (stat(reply_path, &info) == 0 && info.st_size > 0) {
                const char *db = (*env)->GetStringUTFChars(env, db_path, NULL);
                if (copy_file(reply_path, db) != 0) {
                    throw_runtime(env, "sync failed: could not write %s", db);
                }
                (*env)->ReleaseStringUTFChars(env, db_path, db);
            }
        }
    }
    unlink(reply_path);
}

JNIEXPORT void JNICALL Java_com_draretra_DraretraClient_native_1sync3(JNIEnv *env, jclass cls,
        jstring db_path, jstring encr_key, jstring serverURL, jstring sid, jstring authtype, jstring username,
        jstring password, jstring cachePath, jstring jsOptions, jobject details, jobject listener) {
    transfer(env, db_path, serverURL, sid, password, cachePath, db_path, details, listener);
}

JNIEXPORT void JNICALL Java_com_draretra_DraretraClient_native_1cancel(JNIEnv *env, jclass cls, jint cancelToken) {
    pthread_mutex_lock(&lock);
    if (cancelToken >= 1 && cancelToken <= last_token) {
        cancelled[cancelToken] = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_draretra_internal_DraretraUtils_native_1callback(JNIEnv *env, jclass cls,
        jlong callback, jint stage, jlong bytesSoFar, jlong totalBytes) {
    struct transfer *handle = (struct transfer *) (intptr_t) callback;
    if (handle->listener != NULL) {
        jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handle->listener),
                "syncProgress", "(IJJ)V");
        (*env)->CallVoidMethod(env, handle->listener, progress, stage, bytesSoFar, totalBytes);
    }
    return is_cancelled(handle->token);
}

/* Writes <db_path>-quarantine-<qid> into path. */
static void quarantine_path(JNIEnv *env, jstring db_path, jlong qid, char *path, size_t size) {
    const char *db = (*env)->GetStringUTFChars(env, db_path, NULL);
    snprintf(path, size, "%s-quarantine-%lld", db, (long long) qid);
    (*env)->ReleaseStringUTFChars(env, db_path, db);
}

JNIEXPORT jlong JNICALL Java_com_draretra_DraretraClient_native_1quarantine_1since_1last_1sync(JNIEnv *env,
        jclass cls, jstring db_path, jstring encr_key, jstring cachePath) {
    char path[4096];
    jlong qid = 0;
    do {
        quarantine_path(env, db_path, ++qid, path, sizeof path);
    } while (access(path, F_OK) == 0);
    const char *db = (*env)->GetStringUTFChars(env, db_path, NULL);
    if (copy_file(db, path) != 0) {
        throw_runtime(env, "quarantine failed: could not copy %s", db);
    }
    (*env)->ReleaseStringUTFChars(env, db_path, db);
    return qid;
}

JNIEXPORT void JNICALL Java_com_draretra_DraretraClient_native_1sync_1quarantine(JNIEnv *env, jclass cls,
        jstring db_path, jstring encr_key, jlong quarantineID, jstring serverURL, jstring sid, jstring authtype,
        jstring username, jstring password, jstring cachePath) {
    char path[4096];
    quarantine_path(env, db_path, quarantineID, path, sizeof path);
    if (access(path, F_OK) != 0) {
        throw_runtime(env, "no quarantine %lld", (long long) quarantineID);
        return;
    }
    transfer(env, db_path, serverURL, sid, password, cachePath, (*env)->NewStringUTF(env, path), NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_draretra_DraretraClient_native_1delete_1quarantine(JNIEnv *env, jclass cls,
        jstring db_path, jstring encr_key, jlong quarantineID) {
    char path[4096];
    quarantine_path(env, db_path, quarantineID, path, sizeof path);
    if (unlink(path) != 0) {
        throw_runtime(env, "no quarantine %lld", (long long) quarantineID);
    }
}
