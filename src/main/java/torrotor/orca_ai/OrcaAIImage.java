package torrotor.orca_ai;

/** The volume handed to the AI segmentation: voxels x fastest, then y, then z, and the voxel size (mm) per axis. */
public class OrcaAIImage {

	short[] volume_;
	int xs_;
	int ys_;
	int zs_;
	float xres_;
	float yres_;
	float zres_;

	public OrcaAIImage(short[] volume, int xs, int ys, int zs, float xres, float yres, float zres) {
		volume_ = volume;
		xs_ = xs;
		ys_ = ys;
		zs_ = zs;
		xres_ = xres;
		yres_ = yres;
		zres_ = zres;
	}
}
