/* Stands in for the native face-landmark library that renvitec.smiledesign.Dliblandmark loads (libdliblandmark.so): it finds no face in any image. */
#include <jni.h>

JNIEXPORT jintArray JNICALL Java_renvitec_smiledesign_Dliblandmark_detectLandmarks(JNIEnv *env, jobject self, jintArray argb, jint width, jint height)
{
	(void) env; (void) self; (void) argb; (void) width; (void) height;
	return NULL;
}
