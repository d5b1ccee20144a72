package torrotor.panoramic;

import java.util.LinkedList;

import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

/** A traced curve in the volume (a nerve canal): its points in voxels and its diameter. */
public class SplineModel {

	private final LinkedList<Point3d> m_Points = new LinkedList<Point3d>();
	private double m_Diameter_mm;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private Point3d[] m_Coordinates = new Point3d[0];
	private double m_Length;

	public SplineModel(double diameter_mm) {
		m_Diameter_mm = diameter_mm;
	}

	public void addPoint(Point3d p) {
		m_Points.add(p);
	}

	public void setDataDimensions(int sizeX, int sizeY, int sizeZ) {
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
	}

	/** Adds a traced point; a point outside the volume is refused. */
	public boolean add(Point3d p) {
		if (p.x < 0 || p.y < 0 || p.z < 0 || p.x >= m_SizeX || p.y >= m_SizeY || p.z >= m_SizeZ)
			return false;
		addPoint(p);
		return true;
	}

	/** Lays the curve's points along the traced points. */
	public void calculateCoordinates() {
		m_Coordinates = getSplineAsPoints(null);
	}

	/** The length (voxels) along the laid points. */
	public void calculateLength() {
		m_Length = 0;
		for (int i = 1; i < m_Coordinates.length; i++)
			m_Length += m_Coordinates[i - 1].distance(m_Coordinates[i]);
	}

	public double getLength() {
		return m_Length;
	}

	public double getDiameter_mm() {
		return m_Diameter_mm;
	}

	/** The curve's points one voxel apart along each piece between its traced points (in the volume's axes). */
	public Point3d[] getSplineAsPoints(CubeOrientation orientation) {
		LinkedList<Point3d> out = new LinkedList<Point3d>();
		Point3d last = null;
		for (Point3d p : m_Points) {
			if (last != null) {
				int steps = Math.max(1, (int) Math.ceil(last.distance(p)));
				for (int i = 1; i <= steps; i++) {
					Point3d q = new Point3d();
					q.interpolate(last, p, i / (double) steps);
					out.add(q);
				}
			} else
				out.add(new Point3d(p));
			last = p;
		}
		return out.toArray(new Point3d[0]);
	}
}
