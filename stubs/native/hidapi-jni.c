/* Stands in, at the hidapi boundary (the JNI library of com.codeminders.hidapi, which renvitec.cam.HIDWrapper uses), for the USB HID intraoral camera 04DA:091A: the camera takes the status byte written to it ({0, status}: 1 on, 3 extended mode, bit 0x10 light, bit 0x04 zoom, 0 power off) and reports its status after each write; a button press is a line with the status to report appended to the file hidcam-buttons in the temp folder (TMPDIR, else /tmp). gcc builds it as native/linux/libhidapi-jni-64.so on the class path, ahead of the library in the hidapi jar. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR_ID 0x04DA
#define PRODUCT_ID 0x091A

static int g_Status = 0;
static int g_Pending = 0;	/* reports waiting after writes */
static pthread_mutex_t g_Lock = PTHREAD_MUTEX_INITIALIZER;

/* Takes the first line of the button file: its status, or -1. */
static int takeButton(void)
{
	char path[1024], *text, *nl;
	const char *tmp = getenv("TMPDIR");
	long size;
	int status = -1;
	FILE *f;
	snprintf(path, sizeof path, "%s/hidcam-buttons", (tmp && *tmp) ? tmp : "/tmp");
	f = fopen(path, "r");
	if (!f)
		return -1;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	text = calloc(size + 1, 1);
	if (size > 0 && fread(text, 1, size, f) == (size_t) size)
		status = atoi(text);
	fclose(f);
	if (status >= 0) {
		nl = strchr(text, '\n');
		f = fopen(path, "w");
		if (f) {
			if (nl)
				fputs(nl + 1, f);
			fclose(f);
		}
	}
	free(text);
	return status;
}

static void setField(JNIEnv *env, jclass cls, jobject o, const char *name, const char *value)
{
	jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, o, id, (*env)->NewStringUTF(env, value));
}

static void setInt(JNIEnv *env, jclass cls, jobject o, const char *name, int value)
{
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void throwIO(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_init(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_release(JNIEnv *env, jobject o) {}

/* One device: the camera. */
JNIEXPORT jobjectArray JNICALL Java_com_codeminders_hidapi_HIDManager_listDevices(JNIEnv *env, jobject o)
{
	jclass cls = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDeviceInfo");
	jobject info = (*env)->AllocObject(env, cls);
	jobjectArray list = (*env)->NewObjectArray(env, 1, cls, NULL);
	setField(env, cls, info, "path", "standin-hidcam");
	setField(env, cls, info, "serial_number", "HID0001");
	setField(env, cls, info, "manufacturer_string", "Stand-in");
	setField(env, cls, info, "product_string", "Intraoral camera");
	setInt(env, cls, info, "vendor_id", VENDOR_ID);
	setInt(env, cls, info, "product_id", PRODUCT_ID);
	(*env)->SetObjectArrayElement(env, list, 0, info);
	return list;
}

JNIEXPORT jobject JNICALL Java_com_codeminders_hidapi_HIDDeviceInfo_open(JNIEnv *env, jobject o)
{
	jclass cls = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDevice");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
	return (*env)->NewObject(env, cls, init, (jlong) 1);
}

#define HD(name) Java_com_codeminders_hidapi_HIDDevice_##name

JNIEXPORT void JNICALL HD(close)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL HD(enableBlocking)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL HD(disableBlocking)(JNIEnv *env, jobject o) {}

/* Report {0, status}: the camera takes the status and reports it back. */
JNIEXPORT jint JNICALL HD(write)(JNIEnv *env, jobject o, jbyteArray data)
{
	jint n = (*env)->GetArrayLength(env, data);
	jbyte b[2] = {0, 0};
	if (n < 2) {
		throwIO(env, "report too short");
		return -1;
	}
	(*env)->GetByteArrayRegion(env, data, 0, 2, b);
	pthread_mutex_lock(&g_Lock);
	g_Status = (unsigned char) b[1];
	g_Pending = 1;
	pthread_mutex_unlock(&g_Lock);
	printf("HID camera: status 0x%02x (light %s, zoom %s)\n", g_Status, (g_Status & 0x10) ? "on" : "off", (g_Status & 0x04) ? "on" : "off");
	fflush(stdout);
	return n;
}

/* The next report, status in byte 0: after a write, or a button press; 0 bytes when none waits. */
static jint readReport(JNIEnv *env, jbyteArray buf)
{
	jbyte b;
	int button;
	if ((*env)->GetArrayLength(env, buf) < 1)
		return 0;
	pthread_mutex_lock(&g_Lock);
	if (g_Pending) {
		g_Pending = 0;
		b = (jbyte) g_Status;
	} else if ((button = takeButton()) >= 0) {
		b = (jbyte) (button | (g_Status & 0x14));
	} else {
		pthread_mutex_unlock(&g_Lock);
		return 0;
	}
	pthread_mutex_unlock(&g_Lock);
	(*env)->SetByteArrayRegion(env, buf, 0, 1, &b);
	return 1;
}

JNIEXPORT jint JNICALL HD(read)(JNIEnv *env, jobject o, jbyteArray buf) { return readReport(env, buf); }
JNIEXPORT jint JNICALL HD(readTimeout)(JNIEnv *env, jobject o, jbyteArray buf, jint millis) { return readReport(env, buf); }
JNIEXPORT jint JNICALL HD(sendFeatureReport)(JNIEnv *env, jobject o, jbyteArray data) { return (*env)->GetArrayLength(env, data); }
JNIEXPORT jint JNICALL HD(getFeatureReport)(JNIEnv *env, jobject o, jbyteArray buf) { return 0; }
JNIEXPORT jstring JNICALL HD(getManufacturerString)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "Stand-in"); }
JNIEXPORT jstring JNICALL HD(getProductString)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "Intraoral camera"); }
JNIEXPORT jstring JNICALL HD(getSerialNumberString)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "HID0001"); }
JNIEXPORT jstring JNICALL HD(getIndexedString)(JNIEnv *env, jobject o, jint index) { return (*env)->NewStringUTF(env, ""); }
