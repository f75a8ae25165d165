/*
 * Stand-in for the game's native library `sango`: the game and the engine are not rebuilt. It
 * exports the natives that the Java code declares and prints each call with its arguments.
 */
#include <jni.h>
#include <stdio.h>

static void print_call(JNIEnv *env, const char *name, jint code, jstring text)
{
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	fprintf(stderr, "sango: %s(%d, %s)\n", name, (int)code, chars ? chars : "null");
	fflush(stderr);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_ext_PaymentManager_paymentNotification(JNIEnv *env, jclass cls, jint code, jstring msg)
{
	print_call(env, "paymentNotification", code, msg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_ext_PaymentManager_loginNotification(JNIEnv *env, jclass cls, jint code, jstring msg)
{
	print_call(env, "loginNotification", code, msg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_ext_PaymentManager_logoutNotification(JNIEnv *env, jclass cls, jint code, jstring msg)
{
	print_call(env, "logoutNotification", code, msg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_ext_PaymentManager_sendFeedNotification(JNIEnv *env, jclass cls, jint code, jstring msg)
{
	print_call(env, "sendFeedNotification", code, msg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_ext_PaymentManager_sdkInit(JNIEnv *env, jclass cls, jint code, jstring msg)
{
	print_call(env, "sdkInit", code, msg);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_WebViewActivity_DoWebviewCallback(JNIEnv *env, jclass cls, jstring name, jint type, jstring param)
{
	const char *func = (*env)->GetStringUTFChars(env, name, NULL);
	const char *chars = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
	fprintf(stderr, "sango: DoWebviewCallback(%s, %d, %s)\n", func, (int)type, chars ? chars : "null");
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, name, func);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, param, chars);
}
