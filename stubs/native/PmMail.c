/* Stands in for the Windows mail-client library PmMail (simple MAPI) that ralradex.tools.CEmail loads; instead of opening the mail client it prints the message it was asked to send to standard output and reports success. */
#include <jni.h>
#include <stdio.h>

static int g_Init = 0;

JNIEXPORT jboolean JNICALL Java_ralradex_tools_CEmail_InitLib(JNIEnv *env, jclass cls)
{
	g_Init = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ralradex_tools_CEmail_IsLoaded(JNIEnv *env, jclass cls)
{
	return g_Init ? JNI_TRUE : JNI_FALSE;
}

/* Returns SUCCESS_SUCCESS (0), or MAPI_E_FAILURE (2) before InitLib. */
JNIEXPORT jint JNICALL Java_ralradex_tools_CEmail_SendMmail(JNIEnv *env, jclass cls, jstring header, jobjectArray files)
{
	const char *text;
	jsize i, n;
	if (!g_Init)
		return 2;
	text = header ? (*env)->GetStringUTFChars(env, header, NULL) : NULL;
	printf("PmMail: new message \"%s\"\n", text ? text : "");
	if (text)
		(*env)->ReleaseStringUTFChars(env, header, text);
	n = files ? (*env)->GetArrayLength(env, files) : 0;
	for (i = 0; i < n; i++) {
		jstring file = (jstring) (*env)->GetObjectArrayElement(env, files, i);
		const char *path = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
		printf("PmMail: attachment %s\n", path ? path : "");
		if (path)
			(*env)->ReleaseStringUTFChars(env, file, path);
	}
	fflush(stdout);
	return 0;
}
