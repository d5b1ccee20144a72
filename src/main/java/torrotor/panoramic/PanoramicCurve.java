package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;

/**
 * A panoramic curve drawn through the jaw on the axial view: a smooth spline through its control
 * points (voxels of the axial plane) and the parallel curves beside it, one voxel apart (parallel
 * curve m_ParallelCurveCnt / 2 is the drawn curve itself). The splines of a panoramic stack lie
 * m_SplineDistance mm apart.
 */
public class PanoramicCurve {

	protected final String m_ID;
	protected final boolean m_Locked;
	protected final double m_PixelSize;
	protected final CubeOrientation m_Orientation;
	protected double m_Thickness;
	protected double m_SplineDistance = 0.5;
	protected int m_ParallelCurveCnt = 100;
	protected int m_CurrentSplineIndex = m_ParallelCurveCnt / 2;
	protected final LinkedList<Point> m_ControlPoints = new LinkedList<Point>();
	/** The drawn curve's points about one voxel apart, and the unit normal at each. */
	protected final ArrayList<Point2d> m_SplinePoints = new ArrayList<Point2d>();
	protected final ArrayList<Point2d> m_Normals = new ArrayList<Point2d>();

	public PanoramicCurve(String id, boolean locked, double pixelSizeMM, CubeOrientation orientation) {
		m_ID = id;
		m_Locked = locked;
		m_PixelSize = pixelSizeMM;
		m_Orientation = orientation;
	}

	public void setThickness(double thickness) {
		m_Thickness = thickness;
	}

	public int getCurrentSplineIndex() {
		return m_CurrentSplineIndex;
	}

	public double getSplineDistance() {
		return m_SplineDistance;
	}

	/** Lays the spline (Catmull-Rom) through the control points; fewer than two give no curve. */
	public void createPanoramicCurve(LinkedList<Point> controlPoints) {
		m_ControlPoints.clear();
		m_ControlPoints.addAll(controlPoints);
		m_SplinePoints.clear();
		m_Normals.clear();
		int n = m_ControlPoints.size();
		if (n < 2)
			return;
		for (int i = 0; i < n - 1; i++) {
			Point p0 = m_ControlPoints.get(Math.max(0, i - 1)), p1 = m_ControlPoints.get(i);
			Point p2 = m_ControlPoints.get(i + 1), p3 = m_ControlPoints.get(Math.min(n - 1, i + 2));
			int steps = Math.max(1, (int) Math.ceil(p1.distance(p2)));
			for (int s = (i == 0 ? 0 : 1); s <= steps; s++) {
				double t = s / (double) steps, t2 = t * t, t3 = t2 * t;
				double x = 0.5 * (2 * p1.x + (p2.x - p0.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2
						+ (3 * p1.x - p0.x - 3 * p2.x + p3.x) * t3);
				double y = 0.5 * (2 * p1.y + (p2.y - p0.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2
						+ (3 * p1.y - p0.y - 3 * p2.y + p3.y) * t3);
				m_SplinePoints.add(new Point2d(x, y));
			}
		}
		int m = m_SplinePoints.size();
		for (int i = 0; i < m; i++) {
			Point2d a = m_SplinePoints.get(Math.max(0, i - 1)), b = m_SplinePoints.get(Math.min(m - 1, i + 1));
			double tx = b.x - a.x, ty = b.y - a.y, len = Math.sqrt(tx * tx + ty * ty);
			m_Normals.add(len > 0 ? new Point2d(-ty / len, tx / len) : new Point2d(0, 1));
		}
	}

	/**
	 * Parallel curve index (0..m_ParallelCurveCnt) as points of three vectors: the curve point
	 * (corner), a point one voxel along its normal (width) and one voxel above it (height).
	 */
	public ArrayList<RxVector3[]> getVec3Spline(int index) {
		index = Math.max(0, Math.min(m_ParallelCurveCnt, index));
		int offset = index - m_ParallelCurveCnt / 2;
		ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>(m_SplinePoints.size());
		for (int i = 0; i < m_SplinePoints.size(); i++) {
			Point2d p = m_SplinePoints.get(i), nrm = m_Normals.get(i);
			RxVector3 corner = new RxVector3(p.x + offset * nrm.x, p.y + offset * nrm.y, 0);
			spline.add(new RxVector3[] { corner, corner.add(new RxVector3(nrm.x, nrm.y, 0)), corner.add(new RxVector3(0, 0, 1)) });
		}
		return spline;
	}
}
