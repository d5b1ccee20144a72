/* Stand-in for the native jaw tracking library (libJT) that torrotor.jawtracking.JawTrackingJNAWrapper loads
 * through JNA: it takes the camera pairs of the imaging unit (stand-in: stubs/pm3dapi/Pm3DAPI.java), keeps
 * them as previews and "tracks" the jaws. The stand-in unit films the lower jaw's marker as a bright
 * horizontal bar, 4 rows lower per degree of opening below row 188; the upper jaw stays still. */
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define W 240
#define H 376

typedef struct {
	double upper[15], lower[15];
	int markers;
	double kalman[4];
	unsigned char cam0[W * H], cam1[W * H];
} jt_t;

void *get_jaw_tracking_instance2(const char *calibrationXml, int *status)
{
	if (calibrationXml == NULL || *calibrationXml == 0) {
		status[0] = 102; /* calibration missing */
		return NULL;
	}
	status[0] = 0;
	return calloc(1, sizeof(jt_t));
}

void destroy_jaw_tracking_instance(void *p)
{
	free(p);
}

void set_marker_positions(void *p, double *upper, double *lower)
{
	jt_t *t = p;
	memcpy(t->upper, upper, sizeof t->upper);
	memcpy(t->lower, lower, sizeof t->lower);
	t->markers = 1;
}

int set_kalman_filter_parameters(void *p, double p0, double p1, double p2, double p3)
{
	jt_t *t = p;
	t->kalman[0] = p0; t->kalman[1] = p1; t->kalman[2] = p2; t->kalman[3] = p3;
	return 0;
}

void set_camera_images(void *p, unsigned char *cam0, unsigned char *cam1)
{
	jt_t *t = p;
	memcpy(t->cam0, cam0, W * H);
	memcpy(t->cam1, cam1, W * H);
}

void get_camera_preview_images(void *p, unsigned char *cam0, unsigned char *cam1)
{
	jt_t *t = p;
	memcpy(cam0, t->cam0, W * H);
	memcpy(cam1, t->cam1, W * H);
}

static void identity(double *m)
{
	memset(m, 0, 16 * sizeof(double));
	m[0] = m[5] = m[10] = m[15] = 1;
}

/* 0: tracked; 4: markers not set or not seen */
int get_transformations(void *p, double *upper, double *lower)
{
	jt_t *t = p;
	int best = -1;
	long bestSum = 0;
	if (!t->markers)
		return 4;
	for (int y = 0; y < H; y++) {
		long sum = 0;
		for (int x = 0; x < W; x++)
			sum += t->cam1[y * W + x];
		if (sum > bestSum) {
			bestSum = sum;
			best = y;
		}
	}
	if (best < 0 || bestSum < 128L * W)
		return 4;
	double a = (best - 188) / 4.0 * M_PI / 180.0;
	identity(upper);
	identity(lower);
	lower[5] = cos(a); lower[6] = -sin(a);
	lower[9] = sin(a); lower[10] = cos(a);
	return 0;
}

int get_transformations2(void *p, double *upper, double *lower, unsigned char *cam0, unsigned char *cam1)
{
	set_camera_images(p, cam0, cam1);
	return get_transformations(p, upper, lower);
}
