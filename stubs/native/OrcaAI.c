/* Stand-in for the Windows AI segmentation library (orca_ai_jna_integration.dll) that torrotor.orca_ai.OrcaAI
   loads through JNA. No learned segmentation: the algorithms finish at once; teeth and jaw meshes come out
   empty, and the "CT" run traces the bright (bone) voxels: per band of x columns their centre, which gives
   the panoramic curve (whole volume) and the mandibular nerves (its left and right halves). */
#include <stdlib.h>
#include <string.h>

#define BANDS 16

typedef struct {
	short *vol;
	int xs, ys, zs;
	int progress3d, progressct;
	float pts[BANDS * 3];
	int npts, nright;
} orca;

void *create_orca_ai_instance(void) { return calloc(1, sizeof(orca)); }

void destroy_orca_ai_instance(void *p) {
	if (p) free(((orca *)p)->vol);
	free(p);
}

int set_image(void *p, short *buf, int xs, int ys, int zs, float xres, float yres, float zres) {
	orca *o = p;
	size_t n = (size_t)xs * ys * zs;
	free(o->vol);
	o->vol = malloc(n * sizeof(short));
	if (!o->vol) return -1;
	memcpy(o->vol, buf, n * sizeof(short));
	o->xs = xs; o->ys = ys; o->zs = zs;
	o->npts = o->nright = 0;
	return 0;
}

void start_algo3d_teeth(void *p) { ((orca *)p)->progress3d = 100; }
void start_algo3d_bones(void *p) { ((orca *)p)->progress3d = 100; }

/* Voxels above the middle of the value range count as bone; each band of x columns holding some gives one point. */
void start_algoct(void *p) {
	orca *o = p;
	size_t n = (size_t)o->xs * o->ys * o->zs, i;
	int b, x, y, z, lo = 32767, hi = -32768;
	o->npts = o->nright = 0;
	for (i = 0; i < n; i++) {
		if (o->vol[i] < lo) lo = o->vol[i];
		if (o->vol[i] > hi) hi = o->vol[i];
	}
	for (b = 0; b < BANDS && hi > lo; b++) {
		double sx = 0, sy = 0, sz = 0, c = 0;
		int x0 = b * o->xs / BANDS, x1 = (b + 1) * o->xs / BANDS;
		for (z = 0; z < o->zs; z++)
			for (y = 0; y < o->ys; y++)
				for (x = x0; x < x1; x++)
					if (o->vol[((size_t)z * o->ys + y) * o->xs + x] > (lo + hi) / 2) {
						sx += x; sy += y; sz += z; c++;
					}
		if (c == 0) continue;
		o->pts[o->npts * 3] = sx / c;
		o->pts[o->npts * 3 + 1] = sy / c;
		o->pts[o->npts * 3 + 2] = sz / c;
		if (x1 <= o->xs / 2) o->nright++;
		o->npts++;
	}
	o->progressct = 100;
}

int get_progress_algo3d(void *p) { return ((orca *)p)->progress3d; }
int get_progress_algoct(void *p) { return ((orca *)p)->progressct; }

/* The patient's right is on the image's left (low x). */
int get_n_nerve_points_mandible_right(void *p) { return ((orca *)p)->nright; }
int get_n_nerve_points_mandible_left(void *p) { return ((orca *)p)->npts - ((orca *)p)->nright; }
int get_n_panoramic_curve_points(void *p) { return ((orca *)p)->npts; }

void get_panoramic_curve(void *p, float *pts) { memcpy(pts, ((orca *)p)->pts, ((orca *)p)->npts * 3 * sizeof(float)); }
void get_nerve_points_mandible_right(void *p, float *pts) { memcpy(pts, ((orca *)p)->pts, ((orca *)p)->nright * 3 * sizeof(float)); }
void get_nerve_points_mandible_left(void *p, float *pts) {
	orca *o = p;
	memcpy(pts, o->pts + o->nright * 3, (o->npts - o->nright) * 3 * sizeof(float));
}

int get_n_vertices_maxilla(void *p) { return 0; }
int get_n_vertices_mandible(void *p) { return 0; }
void get_vertices_maxilla(void *p, float *v) { }
void get_vertices_mandible(void *p, float *v) { }

int get_n_teeth(void *p) { return 0; }
int get_tooth_number(void *p, int i) { return 0; }
int get_n_vertices_tooth(void *p, int i) { return 0; }
void get_vertices_tooth(void *p, int i, float *v) { }

void cancel_algo3d(void *p) { ((orca *)p)->progress3d = 0; }
void cancel_algoct(void *p) { ((orca *)p)->progressct = 0; }
