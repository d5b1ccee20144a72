package torrotor.jawtracking;

import java.util.ArrayList;

import javax.vecmath.Point3d;

/**
 * A measurement placed on the jaws' surfaces: one point (a point of interest), two (a distance)
 * or three (an angle at the middle point); each point lies on the surface of a group, the
 * lower teeth group's points move with the lower jaw.
 */
public class SurfaceMeasurement {

	private final String m_Name;
	private final ArrayList<Point3d> m_Points = new ArrayList<Point3d>();
	private final ArrayList<Integer> m_GroupIds = new ArrayList<Integer>();

	public SurfaceMeasurement(String name) {
		m_Name = name;
	}

	public void addPoint(Point3d point, int groupId) {
		m_Points.add(point);
		m_GroupIds.add(groupId);
	}

	public String getName() {
		return m_Name;
	}

	public int getPointCount() {
		return m_Points.size();
	}

	public Point3d getPoint(int i) {
		return m_Points.get(i);
	}

	public int getGroupId(int i) {
		return m_GroupIds.get(i);
	}
}
