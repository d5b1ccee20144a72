/* Stands in for the USB HID library of the intraoral cameras (HIDWrapperJ, loaded by renvitec.cam.HIDWrapperW): one camera with a light, a zoom and three buttons. A button press is a line with the raw status number (3 freeze, 11 save, 1 resume, 0 power off) appended to the file hidcam-buttons in the temp folder (TMPDIR, else /tmp); getStatus takes the first line, or answers -1 when none waits. freeze, unfreeze and save answer as the camera does, by reporting the status of that button next. init answers the number in HIDCAM_INIT (default 1; above 1000 is the SOMIA model). */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LIGHT_BIT 0x10
#define ZOOM_BIT 0x04

static int g_Selected = 0;
static int g_Light = 0;
static int g_Zoom = 0;
static pthread_mutex_t g_Lock = PTHREAD_MUTEX_INITIALIZER;

static void buttonFile(char *path, size_t n)
{
	const char *tmp = getenv("TMPDIR");
	snprintf(path, n, "%s/hidcam-buttons", (tmp && *tmp) ? tmp : "/tmp");
}

/* Appends a status to the button file. */
static void press(int status)
{
	char path[1024];
	FILE *f;
	buttonFile(path, sizeof path);
	pthread_mutex_lock(&g_Lock);
	f = fopen(path, "a");
	if (f) {
		fprintf(f, "%d\n", status);
		fclose(f);
	}
	pthread_mutex_unlock(&g_Lock);
}

/* Takes the first status of the button file, -1 if there is none. */
static int takeStatus(void)
{
	char path[1024], *text = NULL, *nl;
	long size;
	int status = -1;
	FILE *f;
	buttonFile(path, sizeof path);
	pthread_mutex_lock(&g_Lock);
	f = fopen(path, "r+");
	if (f) {
		fseek(f, 0, SEEK_END);
		size = ftell(f);
		rewind(f);
		text = calloc(size + 1, 1);
		if (fread(text, 1, size, f) == (size_t) size && size > 0) {
			status = atoi(text);
			nl = strchr(text, '\n');
			fclose(f);
			f = fopen(path, "w");
			if (f && nl)
				fputs(nl + 1, f);
		}
		if (f)
			fclose(f);
		free(text);
	}
	pthread_mutex_unlock(&g_Lock);
	return status < 0 ? -1 : (status | (g_Light ? LIGHT_BIT : 0) | (g_Zoom ? ZOOM_BIT : 0));
}

#define HW(name) Java_renvitec_cam_HIDWrapperW_##name

JNIEXPORT jint JNICALL HW(init)(JNIEnv *env, jobject o)
{
	const char *v = getenv("HIDCAM_INIT");
	return (v && *v) ? atoi(v) : 1;
}

JNIEXPORT jint JNICALL HW(selectDevice)(JNIEnv *env, jobject o) { g_Selected = 1; return 1; }
JNIEXPORT jint JNICALL HW(openDevice)(JNIEnv *env, jobject o) { g_Selected = 1; return 1; }
JNIEXPORT jstring JNICALL HW(getSerialNumber)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "HID0001"); }
JNIEXPORT jint JNICALL HW(unselect)(JNIEnv *env, jobject o) { g_Selected = 0; return 1; }
JNIEXPORT jint JNICALL HW(unloadHID)(JNIEnv *env, jobject o) { g_Selected = 0; return 1; }

JNIEXPORT jint JNICALL HW(toggleLight)(JNIEnv *env, jobject o)
{
	g_Light = !g_Light;
	printf("HID camera: light %s\n", g_Light ? "on" : "off");
	fflush(stdout);
	return g_Light;
}

JNIEXPORT jint JNICALL HW(toggleZoom)(JNIEnv *env, jobject o)
{
	g_Zoom = !g_Zoom;
	printf("HID camera: zoom %s\n", g_Zoom ? "on" : "off");
	fflush(stdout);
	return g_Zoom;
}

JNIEXPORT jint JNICALL HW(getStatus)(JNIEnv *env, jobject o) { return g_Selected ? takeStatus() : -1; }

JNIEXPORT jint JNICALL HW(setpoweroff)(JNIEnv *env, jobject o)
{
	g_Selected = 0;
	g_Light = 0;
	return 1;
}

JNIEXPORT jint JNICALL HW(freeze)(JNIEnv *env, jobject o) { press(3); return 1; }
JNIEXPORT jint JNICALL HW(unfreeze)(JNIEnv *env, jobject o) { press(1); return 1; }
JNIEXPORT jint JNICALL HW(save)(JNIEnv *env, jobject o) { press(11); return 1; }
