package torrotor.tools;

import javax.vecmath.Point3d;

public class CoordinateSystemHelpers {

	/** The index of the path's position nearest to the point. */
	public static int closestPositionOnPath(Point3d[] path, Point3d point) {
		int closest = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < path.length; i++) {
			double d = path[i].distanceSquared(point);
			if (d < best) {
				best = d;
				closest = i;
			}
		}
		return closest;
	}
}
