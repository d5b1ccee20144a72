package torrotor.implant;

import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

import torrotor.ui.CubeOrientation;

/**
 * A plan object placed in the volume (implant, surface model) as a triangle mesh in the volume's
 * voxels. Its projection on a slice is the cut of the mesh with the slice's plane, taken in the
 * volume's own axes (the axial slice at the given index).
 */
public class OverlayModel {

	protected ImplantPlanModel m_ImplantPlanModel;
	protected int m_SizeX, m_SizeY, m_SizeZ;
	/** The mesh in voxels; null while none is made. */
	protected Point3f[] m_Vertices;
	protected int[] m_Indices;

	public void setImplantPlanModel(ImplantPlanModel implantPlanModel) {
		m_ImplantPlanModel = implantPlanModel;
	}

	public void setDataDimensions(int sizeX, int sizeY, int sizeZ) {
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
	}

	public boolean isSegmentedTooth() {
		return false;
	}

	/** Whether the object has its own surface (else it is drawn as a cylinder). */
	public boolean isRealistic() {
		return m_Vertices != null;
	}

	/** The cut of the surface with the slice; filled for type 15 (segmented tooth). */
	public Implant2D get2DPlaneRealisticProjection(CubeOrientation orientation, String planeKey, int slice, Object color, int type) {
		Implant2D cut = new Implant2D(type == 15);
		if (m_Vertices == null || m_Indices == null)
			return cut;
		for (int t = 0; t + 2 < m_Indices.length; t += 3) {
			Point2d[] points = new Point2d[2];
			int n = 0;
			for (int k = 0; k < 3 && n < 2; k++) {
				Point3f a = m_Vertices[m_Indices[t + k]], b = m_Vertices[m_Indices[t + (k + 1) % 3]];
				if ((a.z - slice) * (b.z - slice) < 0 || (a.z == slice && b.z != slice)) {
					double f = (slice - a.z) / (double) (b.z - a.z);
					points[n++] = new Point2d(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y));
				}
			}
			if (n == 2)
				cut.addSegment(points[0], points[1]);
		}
		return cut;
	}

	/** The cut of the object's cylinder with the slice; an object without surface here has none, and is not drawn. */
	public Implant2D get2DPlaneCylinderProjection(String planeKey, CubeOrientation orientation, int slice, int type) {
		return m_Vertices != null ? get2DPlaneRealisticProjection(orientation, planeKey, slice, null, type) : null;
	}
}
