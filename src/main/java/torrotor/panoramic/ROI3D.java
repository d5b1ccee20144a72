package torrotor.panoramic;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

/**
 * A box-shaped region of interest in a volume (voxel coordinates), lying along the volume's axes.
 * Of type 17 it holds an airway: the path along it and the cross-section area (voxels) at each
 * position of the path.
 */
public class ROI3D {

	public static final int TYPE_AIRWAYS = 17;

	private final int m_Type;
	private final Point3d[] m_CtrlPoints = new Point3d[8];
	private final Matrix3d m_Rotation = new Matrix3d();
	private Point3d[] m_AirwaysSpline = new Point3d[0];
	private float[] m_AirwaysAreas = new float[0];

	/** The box from min to max; corner i has bit 0 for max x, bit 1 for max y, bit 2 for max z. */
	public ROI3D(int type, Point3d min, Point3d max) {
		m_Type = type;
		for (int i = 0; i < 8; i++)
			m_CtrlPoints[i] = new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
		m_Rotation.setIdentity();
	}

	public int getType() {
		return m_Type;
	}

	public Point3d[] getCtrlPoints() {
		return m_CtrlPoints;
	}

	public Matrix3d getRotationMatrixFromROIToImage() {
		return m_Rotation;
	}

	public void setAirways(Point3d[] hiResSpline, float[] areas) {
		m_AirwaysSpline = hiResSpline;
		m_AirwaysAreas = areas;
	}

	public Point3d[] getAirwaysHiResSpline3D() {
		return m_AirwaysSpline;
	}

	public float[] getAirwaysAreas() {
		return m_AirwaysAreas;
	}
}
