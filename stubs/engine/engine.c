/*
 * Stand-in for the native game engine (libDGLIB, libDG), which is not rebuilt: it holds no game,
 * exports every native that ActivityPlay and MyRenderer declare, and reports each call as one line
 * on Java's System.out ("engine: <call> <arguments>"). BackFromJava returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define AP(name) JNIEXPORT JNICALL Java_com_AlvaDor_wartrackrescueheroes_ActivityPlay_##name
#define MR(name) JNIEXPORT JNICALL Java_com_AlvaDor_wartrackrescueheroes_MyRenderer_##name

static void say(JNIEnv *env, const char *format, ...) {
	char line[2048] = "engine: ";
	va_list args;
	va_start(args, format);
	vsnprintf(line + 8, sizeof line - 8, format, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

jint AP(BackFromJava)(JNIEnv *env, jclass c, jint result) { say(env, "BackFromJava %d", result); return 0; }
void AP(AndroidPauseAllWav)(JNIEnv *env, jclass c) { say(env, "AndroidPauseAllWav"); }
void AP(AndroidResumeAllWav)(JNIEnv *env, jclass c) { say(env, "AndroidResumeAllWav"); }
void AP(AndroidLButtonDown)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { say(env, "AndroidLButtonDown %g %g %d", x, y, id); }
void AP(AndroidLButtonUp)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { say(env, "AndroidLButtonUp %g %g %d", x, y, id); }
void AP(AndroidMove)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { say(env, "AndroidMove %g %g %d", x, y, id); }
void AP(AndroidUninit)(JNIEnv *env, jobject o) { say(env, "AndroidUninit"); }
void AP(AndroidGameKeyDown)(JNIEnv *env, jobject o, jint key) { say(env, "AndroidGameKeyDown %d", key); }
void AP(AndroidGameKeyUp)(JNIEnv *env, jobject o, jint key) { say(env, "AndroidGameKeyUp %d", key); }

void AP(AndroidSetPath)(JNIEnv *env, jobject o, jstring datas, jstring write) {
	const char *d = (*env)->GetStringUTFChars(env, datas, NULL);
	const char *w = (*env)->GetStringUTFChars(env, write, NULL);
	say(env, "AndroidSetPath %s %s", d, w);
	(*env)->ReleaseStringUTFChars(env, datas, d);
	(*env)->ReleaseStringUTFChars(env, write, w);
}

void MR(AndroidInit)(JNIEnv *env, jobject o, jint width, jint height) { say(env, "AndroidInit %d %d", width, height); }
void MR(AndroidRender)(JNIEnv *env, jobject o) { say(env, "AndroidRender"); }
