package sellemex.tools;

import javax.vecmath.Point3f;

/** Conversions of mesh data. */
public class RxMeshTools {

	/** x, y, z of each point one after another. */
	public static float[] convertPoint3fToFloatArray(Point3f[] points) {
		float[] values = new float[points.length * 3];
		for (int i = 0; i < points.length; i++) {
			values[3 * i] = points[i].x;
			values[3 * i + 1] = points[i].y;
			values[3 * i + 2] = points[i].z;
		}
		return values;
	}
}
