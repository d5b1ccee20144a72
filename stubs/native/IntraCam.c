/* Stands in for the intraoral camera libraries intracam (renvitec.cam.CamWrapperIC) and IntraCamJ (renvitec.cam.CamWrapper): a camera that delivers generated frames (a colour gradient with a bar moving across it and a frame counter), freezes, and puts the frozen frame on the Java system clipboard as the camera driver does; video capture writes the frames as a stream of PPM images. The capture sources are "Stand-in Camera" or the ';'-separated list in the environment variable INTRACAM_SOURCES. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int g_Frozen = 0;
static int g_Frame = 0;
static unsigned char *g_Last = NULL;	/* last frame delivered (bottom-up BGR) */
static int g_LastLen = 0;
static int g_LastW = 0, g_LastH = 0;
static FILE *g_Video = NULL;
static pthread_mutex_t g_Lock = PTHREAD_MUTEX_INITIALIZER;

static const char *sources(void)
{
	const char *s = getenv("INTRACAM_SOURCES");
	return (s && *s) ? s : "Stand-in Camera";
}

/* Width and height of a 4:3 frame of len bytes (3 a pixel). */
static void frameSize(int len, int *w, int *h)
{
	int pixels = len / 3;
	*w = (int) (sqrt(pixels * 4.0 / 3.0) + 0.5);
	if (*w <= 0)
		*w = 1;
	*h = pixels / *w;
}

/* 5x7 digits for the frame counter */
static const unsigned char DIGITS[10][7] = {
	{14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
	{2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
	{14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12}};

/* Makes frame n, w x h, bottom-up BGR (row 0 is the bottom row of the picture). */
static void makeFrame(unsigned char *p, int w, int h, int n)
{
	int x, y, bar = (n * 8) % (w > 0 ? w : 1), d, len = w * h * 3;
	char num[16];
	for (y = 0; y < h; y++) {
		int top = h - 1 - y;	/* row from the top */
		for (x = 0; x < w; x++) {
			unsigned char *q = p + 3 * (y * w + x);
			int inBar = x >= bar && x < bar + w / 16;
			q[2] = inBar ? 240 : (unsigned char) (200 * x / (w > 1 ? w - 1 : 1) + 40);		/* red */
			q[1] = inBar ? 240 : (unsigned char) (160 * top / (h > 1 ? h - 1 : 1) + 60);	/* green */
			q[0] = inBar ? 240 : 90;														/* blue */
		}
	}
	snprintf(num, sizeof num, "%d", n);
	for (d = 0; num[d]; d++) {
		int r, c, s = 4;
		for (r = 0; r < 7; r++)
			for (c = 0; c < 5; c++)
				if (DIGITS[num[d] - '0'][r] & (16 >> c)) {
					int yy, xx;
					for (yy = 0; yy < s; yy++)
						for (xx = 0; xx < s; xx++) {
							int top = 10 + r * s + yy, px = 10 + d * 6 * s + c * s + xx, off;
							if (top >= h || px >= w)
								continue;
							off = 3 * ((h - 1 - top) * w + px);
							if (off + 2 < len)
								p[off] = p[off + 1] = p[off + 2] = 255;
						}
				}
	}
}

/* Fills buf with the next frame (the frozen one while frozen) and keeps it; writes it to the video file while capturing. */
static int nextFrameLocked(unsigned char *buf, int len);

static int nextFrame(unsigned char *buf, int len)
{
	int r;
	pthread_mutex_lock(&g_Lock);
	r = nextFrameLocked(buf, len);
	pthread_mutex_unlock(&g_Lock);
	return r;
}

static int nextFrameLocked(unsigned char *buf, int len)
{
	int w, h;
	frameSize(len, &w, &h);
	if (g_Frozen && g_Last && g_LastLen == len) {
		memcpy(buf, g_Last, len);
		return 1;
	}
	makeFrame(buf, w, h, g_Frame++);
	if (g_LastLen != len) {
		free(g_Last);
		g_Last = malloc(len);
		g_LastLen = len;
	}
	memcpy(g_Last, buf, len);
	g_LastW = w;
	g_LastH = h;
	if (g_Video) {
		int y, x;
		fprintf(g_Video, "P6\n%d %d\n255\n", w, h);
		for (y = h - 1; y >= 0; y--)
			for (x = 0; x < w; x++) {
				unsigned char *q = buf + 3 * (y * w + x);
				fputc(q[2], g_Video);
				fputc(q[1], g_Video);
				fputc(q[0], g_Video);
			}
	}
	return 1;
}

/* Puts the last frame on the Java system clipboard through camstandin.ClipboardImage. */
static void frameToClipboard(JNIEnv *env)
{
	jclass cls;
	jmethodID put;
	jbyteArray arr;
	if (!g_Last) {
		unsigned char *tmp = malloc(640 * 480 * 3);
		nextFrame(tmp, 640 * 480 * 3);
		free(tmp);
	}
	cls = (*env)->FindClass(env, "camstandin/ClipboardImage");
	if (!cls) {
		(*env)->ExceptionClear(env);
		return;
	}
	put = (*env)->GetStaticMethodID(env, cls, "put", "(II[B)V");
	pthread_mutex_lock(&g_Lock);
	arr = (*env)->NewByteArray(env, g_LastLen);
	(*env)->SetByteArrayRegion(env, arr, 0, g_LastLen, (const jbyte *) g_Last);
	pthread_mutex_unlock(&g_Lock);
	(*env)->CallStaticVoidMethod(env, cls, put, g_LastW, g_LastH, arr);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

static void setStatus(JNIEnv *env, jintArray status, jint value)
{
	if (status && (*env)->GetArrayLength(env, status) > 0)
		(*env)->SetIntArrayRegion(env, status, 0, 1, &value);
}

static void setVersion(JNIEnv *env, jintArray version, jint major, jint minor)
{
	jint v[2];
	v[0] = major;
	v[1] = minor;
	if (version && (*env)->GetArrayLength(env, version) >= 2)
		(*env)->SetIntArrayRegion(env, version, 0, 2, v);
}

static jint freezeCam(JNIEnv *env, jintArray status)
{
	g_Frozen = 1;
	frameToClipboard(env);
	setStatus(env, status, 0);
	return 1;
}

static jint getImage(JNIEnv *env, jbyteArray arr)
{
	jint len = arr ? (*env)->GetArrayLength(env, arr) : 0;
	jbyte *p;
	if (len < 3)
		return 0;
	p = (*env)->GetByteArrayElements(env, arr, NULL);
	nextFrame((unsigned char *) p, len);
	(*env)->ReleaseByteArrayElements(env, arr, p, 0);
	return len;
}

/* ---- intracam (CamWrapperIC) ---- */

#define IC(name) Java_renvitec_cam_CamWrapperIC_##name

JNIEXPORT jint JNICALL IC(Initialize)(JNIEnv *env, jobject o, jint major, jint minor, jintArray version)
{
	setVersion(env, version, 3, 1);
	return 1;
}

JNIEXPORT jint JNICALL IC(Freeze)(JNIEnv *env, jobject o, jint index, jintArray status) { return freezeCam(env, status); }
JNIEXPORT jint JNICALL IC(Resume)(JNIEnv *env, jobject o, jint index, jintArray status) { g_Frozen = 0; setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(Save)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(SetupSource)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(SetupFormat)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(SetupDisplay)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(SetupVideoEncoderFilter)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(SetupAudioEncoderFilter)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }

JNIEXPORT jstring JNICALL IC(GetCaptureSources)(JNIEnv *env, jobject o, jint index, jintArray status) { return (*env)->NewStringUTF(env, sources()); }
JNIEXPORT jstring JNICALL IC(GetVideoCompressors)(JNIEnv *env, jobject o, jintArray status) { return (*env)->NewStringUTF(env, "PPM stream"); }
JNIEXPORT jstring JNICALL IC(GetAudioSources)(JNIEnv *env, jobject o, jint index, jintArray status) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL IC(GetAudioCompressors)(JNIEnv *env, jobject o, jintArray status) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL IC(StartPreview)(JNIEnv *env, jobject o, jint source, jint nativeRender, jintArray status)
{
	g_Frozen = 0;
	setStatus(env, status, 0);
	return NULL;
}

JNIEXPORT jstring JNICALL IC(StartVideoCapture)(JNIEnv *env, jobject o, jint source, jint comp, jint audio, jint direct,
		jint audioDev, jint audioComp, jstring fileName, jintArray status)
{
	const char *name = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
	if (g_Video)
		fclose(g_Video);
	g_Video = name ? fopen(name, "wb") : NULL;
	setStatus(env, status, g_Video ? 0 : 111);	/* 111: output name could not be set */
	if (name)
		(*env)->ReleaseStringUTFChars(env, fileName, name);
	g_Frozen = 0;
	return NULL;
}

JNIEXPORT jstring JNICALL IC(PlaybackVideo)(JNIEnv *env, jobject o, jstring fileName, jint comp, jintArray status) { setStatus(env, status, 0); return NULL; }

JNIEXPORT jint JNICALL IC(StopPreview)(JNIEnv *env, jobject o, jintArray status) { setStatus(env, status, 0); return 1; }

JNIEXPORT jint JNICALL IC(StopCapture)(JNIEnv *env, jobject o, jintArray status)
{
	if (g_Video) {
		fclose(g_Video);
		g_Video = NULL;
	}
	setStatus(env, status, 0);
	return 1;
}

JNIEXPORT jint JNICALL IC(PausePreview)(JNIEnv *env, jobject o, jint index, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL IC(GetImage)(JNIEnv *env, jobject o, jbyteArray arr) { return getImage(env, arr); }

JNIEXPORT jint JNICALL IC(GetImagePixs)(JNIEnv *env, jobject o, jintArray arr)
{
	jint n = arr ? (*env)->GetArrayLength(env, arr) : 0, i;
	unsigned char *buf;
	jint *px;
	if (n <= 0)
		return 0;
	buf = malloc(3 * n);
	nextFrame(buf, 3 * n);
	px = (*env)->GetIntArrayElements(env, arr, NULL);
	for (i = 0; i < n; i++)
		px[i] = (buf[3 * i + 2] << 16) | (buf[3 * i + 1] << 8) | buf[3 * i];
	(*env)->ReleaseIntArrayElements(env, arr, px, 0);
	free(buf);
	return n;
}

/* ---- IntraCamJ (CamWrapper) ---- */

#define CW(name) Java_renvitec_cam_CamWrapper_##name

JNIEXPORT jint JNICALL CW(Initialize)(JNIEnv *env, jobject o, jint major, jint minor, jintArray version) { setVersion(env, version, 1, 4); return 1; }
JNIEXPORT jint JNICALL CW(SetKBHook)(JNIEnv *env, jobject o, jint major, jint minor, jintArray version) { setVersion(env, version, 1, 4); return 1; }
JNIEXPORT jint JNICALL CW(SelectSource)(JNIEnv *env, jobject o, jint index) { return 1; }

/* Takes one frame and saves it as a 24-bit BMP in the temp folder; returns its path. */
JNIEXPORT jstring JNICALL CW(AcquireAndSave)(JNIEnv *env, jobject o, jint format, jintArray status)
{
	const char *tmp = getenv("TMPDIR");
	char path[1024];
	int w = 640, h = 480, row = w * 3, y;
	unsigned char *buf = malloc(w * h * 3), hdr[54] = {'B', 'M'};
	FILE *f;
	unsigned int size = 54 + row * h;
	nextFrame(buf, w * h * 3);
	snprintf(path, sizeof path, "%s/IntraCamJ%ld.bmp", (tmp && *tmp) ? tmp : "/tmp", (long) time(NULL));
	f = fopen(path, "wb");
	if (!f) {
		free(buf);
		setStatus(env, status, 13);
		return NULL;
	}
	hdr[2] = size; hdr[3] = size >> 8; hdr[4] = size >> 16; hdr[5] = size >> 24;
	hdr[10] = 54; hdr[14] = 40;
	hdr[18] = w; hdr[19] = w >> 8; hdr[22] = h; hdr[23] = h >> 8;
	hdr[26] = 1; hdr[28] = 24;
	fwrite(hdr, 1, 54, f);
	for (y = 0; y < h; y++)	/* BMP rows are bottom-up BGR too */
		fwrite(buf + y * row, 1, row, f);
	fclose(f);
	free(buf);
	setStatus(env, status, 1);
	return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jint JNICALL CW(Freeze)(JNIEnv *env, jobject o, jint index, jintArray status) { return freezeCam(env, status); }
JNIEXPORT jint JNICALL CW(Resume)(JNIEnv *env, jobject o, jint index, jintArray status) { g_Frozen = 0; return 1; }
JNIEXPORT jint JNICALL CW(Save)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jint JNICALL CW(SetupSource)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jint JNICALL CW(SetupFormat)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jint JNICALL CW(SetupDisplay)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jstring JNICALL CW(GetCaptureSources)(JNIEnv *env, jobject o, jint index, jintArray status) { return (*env)->NewStringUTF(env, sources()); }
JNIEXPORT jstring JNICALL CW(StartPreview)(JNIEnv *env, jobject o, jint source, jint nativeRender, jintArray status) { g_Frozen = 0; setStatus(env, status, 0); return NULL; }
JNIEXPORT jint JNICALL CW(StopPreview)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jint JNICALL CW(PausePreview)(JNIEnv *env, jobject o, jint index, jintArray status) { return 1; }
JNIEXPORT jint JNICALL CW(SetPreviewPos)(JNIEnv *env, jobject o, jint x, jint y, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL CW(SetPreviewSize)(JNIEnv *env, jobject o, jint w, jint h, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL CW(SetPreviewLoc)(JNIEnv *env, jobject o, jint x, jint y, jintArray status) { setStatus(env, status, 0); return 1; }
JNIEXPORT jint JNICALL CW(EscPressed)(JNIEnv *env, jobject o, jint prev, jintArray status) { return 0; }
JNIEXPORT jint JNICALL CW(AltKeyPressed)(JNIEnv *env, jobject o, jintArray status) { return 0; }
