/* Stands in for the native DICOM codec library DcmCodecJ that tordeDex.TordeDex loads; hands JPEG and JPEG-LS coding of whole DICOM files on to dcmtk's dcmcjpeg, dcmdjpeg, dcmcjpls and dcmdjpls. */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* file collected by AllocImageBuffer / FillImageBuffer for CompressAndSaveBuffer */
static char *g_Buffer = NULL;
static jlong g_Size = 0;
static jlong g_Filled = 0;

/* Runs "tool in out"; the tool's standard output is dropped unless log is set. Returns its exit code. */
static int run(const char *tool, const char *in, const char *out, int log)
{
	posix_spawn_file_actions_t actions;
	char *argv[] = { (char *) tool, (char *) in, (char *) out, NULL };
	pid_t pid;
	int status = -1;
	posix_spawn_file_actions_init(&actions);
	if (!log)
		posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
	if (posix_spawnp(&pid, tool, &actions, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid)
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
	else
		status = -1;
	posix_spawn_file_actions_destroy(&actions);
	return status;
}

static int writeAll(int fd, const char *data, jlong length)
{
	while (length > 0) {
		ssize_t n = write(fd, data, length > (1 << 30) ? (1 << 30) : (size_t) length);
		if (n <= 0)
			return -1;
		data += n;
		length -= n;
	}
	return 0;
}

/* Makes an empty temporary file and puts its name in path. */
static int tempFile(char *path)
{
	const char *dir = getenv("TMPDIR");
	int fd;
	snprintf(path, 4096, "%s/dcmcodecXXXXXX", dir != NULL && *dir != 0 ? dir : "/tmp");
	fd = mkstemp(path);
	return fd;
}

/* Writes the first length bytes of the array (all of it when length is out of range) to a new temporary file. */
static int writeTemp(JNIEnv *env, jbyteArray in, jlong length, char *path)
{
	jsize size = (*env)->GetArrayLength(env, in);
	jbyte *data;
	int fd = tempFile(path), rc;
	if (fd < 0)
		return -1;
	if (length < 0 || length > size)
		length = size;
	data = (*env)->GetByteArrayElements(env, in, NULL);
	rc = writeAll(fd, (const char *) data, length);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	close(fd);
	if (rc != 0)
		unlink(path);
	return rc;
}

static jlong fileSize(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 ? (jlong) st.st_size : -1;
}

/* Encodes the DICOM file in the array with the tool into the named file: 0 on success, -1 on failure. */
static jint encode(JNIEnv *env, jbyteArray in, jlong length, jstring name, const char *tool)
{
	char path[4096];
	const char *out;
	int rc;
	if (writeTemp(env, in, length, path) != 0)
		return -1;
	out = (*env)->GetStringUTFChars(env, name, NULL);
	rc = run(tool, path, out, 0);
	(*env)->ReleaseStringUTFChars(env, name, out);
	unlink(path);
	return rc == 0 ? 0 : -1;
}

/* Decodes the DICOM file in the array with the tool into the out array: the decoded file's length, or -1 when decoding fails or it does not fit. */
static jint decode(JNIEnv *env, jbyteArray in, jlong length, jbyteArray outArray, jlong outSize, const char *tool)
{
	char inPath[4096], outPath[4096];
	jlong size = -1;
	int fd;
	if (writeTemp(env, in, length, inPath) != 0)
		return -1;
	fd = tempFile(outPath);
	if (fd >= 0) {
		close(fd);
		if (run(tool, inPath, outPath, 0) == 0)
			size = fileSize(outPath);
		if (size > outSize || size > (*env)->GetArrayLength(env, outArray))
			size = -1;
		if (size > 0) {
			char *data = malloc(size);
			FILE *f = fopen(outPath, "rb");
			if (data == NULL || f == NULL || fread(data, 1, size, f) != (size_t) size)
				size = -1;
			else
				(*env)->SetByteArrayRegion(env, outArray, 0, (jsize) size, (const jbyte *) data);
			if (f != NULL)
				fclose(f);
			free(data);
		}
		unlink(outPath);
	}
	unlink(inPath);
	return (jint) size;
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_AllocImageBuffer(JNIEnv *env, jobject self, jlong length)
{
	free(g_Buffer);
	g_Buffer = malloc(length > 0 ? length : 1);
	g_Size = g_Buffer != NULL ? length : 0;
	g_Filled = 0;
	return g_Buffer != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_FillImageBuffer(JNIEnv *env, jobject self, jbyteArray data, jlong length)
{
	if (g_Buffer == NULL || length < 0 || length > (*env)->GetArrayLength(env, data) || g_Filled + length > g_Size)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, (jsize) length, (jbyte *) g_Buffer + g_Filled);
	g_Filled += length;
	return 0;
}

/* JPEG lossless, as Encode */
JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_CompressAndSaveBuffer(JNIEnv *env, jobject self, jstring name)
{
	char path[4096];
	const char *out;
	int fd = tempFile(path), rc = -1;
	if (fd < 0 || g_Buffer == NULL)
		return -1;
	if (writeAll(fd, g_Buffer, g_Filled) == 0) {
		out = (*env)->GetStringUTFChars(env, name, NULL);
		rc = run("dcmcjpeg", path, out, 0);
		(*env)->ReleaseStringUTFChars(env, name, out);
	}
	close(fd);
	unlink(path);
	free(g_Buffer);
	g_Buffer = NULL;
	g_Size = g_Filled = 0;
	return rc == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_Encode(JNIEnv *env, jobject self, jbyteArray in, jlong length, jstring name)
{
	return encode(env, in, length, name, "dcmcjpeg");
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_EncodeLS(JNIEnv *env, jobject self, jbyteArray in, jlong length, jstring name)
{
	return encode(env, in, length, name, "dcmcjpls");
}

/* The file comes in pieces, at most length bytes in all. */
JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_EncodeUsingObjectArray(JNIEnv *env, jobject self, jobjectArray pieces, jlong length, jstring name)
{
	jsize i, count = (*env)->GetArrayLength(env, pieces);
	jlong total = 0;
	jint rc;
	jbyteArray all;
	for (i = 0; i < count; i++) {
		jbyteArray piece = (*env)->GetObjectArrayElement(env, pieces, i);
		total += piece != NULL ? (*env)->GetArrayLength(env, piece) : 0;
		(*env)->DeleteLocalRef(env, piece);
	}
	if (total > length)
		total = length;
	all = (*env)->NewByteArray(env, (jsize) total);
	if (all == NULL)
		return -1;
	for (i = 0, total = 0; i < count && total < length; i++) {
		jbyteArray piece = (*env)->GetObjectArrayElement(env, pieces, i);
		jsize n = piece != NULL ? (*env)->GetArrayLength(env, piece) : 0;
		jbyte *data;
		if (n > length - total)
			n = (jsize) (length - total);
		if (n > 0) {
			data = (*env)->GetByteArrayElements(env, piece, NULL);
			(*env)->SetByteArrayRegion(env, all, (jsize) total, n, data);
			(*env)->ReleaseByteArrayElements(env, piece, data, JNI_ABORT);
			total += n;
		}
		(*env)->DeleteLocalRef(env, piece);
	}
	rc = encode(env, all, total, name, "dcmcjpeg");
	(*env)->DeleteLocalRef(env, all);
	return rc;
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_Decode(JNIEnv *env, jobject self, jbyteArray in, jlong length, jbyteArray out, jlong outSize)
{
	return decode(env, in, length, out, outSize, "dcmdjpeg");
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_Decode32(JNIEnv *env, jobject self, jbyteArray in, jint length, jbyteArray out, jint outSize)
{
	return decode(env, in, length, out, outSize, "dcmdjpeg");
}

JNIEXPORT jint JNICALL Java_tordeDex_TordeDex_DecodeLS(JNIEnv *env, jobject self, jbyteArray in, jlong length, jbyteArray out, jlong outSize)
{
	return decode(env, in, length, out, outSize, "dcmdjpls");
}

/* JPEG or JPEG-LS into the named file: the decoded file's length, or -1. */
JNIEXPORT jlong JNICALL Java_tordeDex_TordeDex_DecodeToFile(JNIEnv *env, jobject self, jbyteArray in, jlong length, jstring name, jint useLogFile)
{
	char path[4096];
	const char *out;
	jlong size = -1;
	if (writeTemp(env, in, length, path) != 0)
		return -1;
	out = (*env)->GetStringUTFChars(env, name, NULL);
	if (run("dcmdjpeg", path, out, useLogFile) == 0 || run("dcmdjpls", path, out, useLogFile) == 0)
		size = fileSize(out);
	(*env)->ReleaseStringUTFChars(env, name, out);
	unlink(path);
	return size;
}
