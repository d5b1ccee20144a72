package sellemex.spline;

/** Splines through control points. */
public class SplineFactory {

	/**
	 * The Catmull-Rom spline through the control points (x, y, z one after another), each piece
	 * between two points cut into segmentCount parts; the ends are doubled so the curve reaches
	 * the first and the last point. Returns the points, x, y, z one after another.
	 */
	public static double[] createCatmullRom(double[] controlPoints, int segmentCount) {
		int n = controlPoints.length / 3;
		if (n < 2)
			return controlPoints.clone();
		double[] out = new double[((n - 1) * segmentCount + 1) * 3];
		int o = 0;
		for (int i = 0; i < n - 1; i++) {
			int p0 = Math.max(0, i - 1), p1 = i, p2 = i + 1, p3 = Math.min(n - 1, i + 2);
			for (int s = 0; s < segmentCount; s++) {
				double t = s / (double) segmentCount, t2 = t * t, t3 = t2 * t;
				for (int c = 0; c < 3; c++) {
					double a = controlPoints[3 * p0 + c], b = controlPoints[3 * p1 + c], d = controlPoints[3 * p2 + c], e = controlPoints[3 * p3 + c];
					out[o++] = 0.5 * (2 * b + (-a + d) * t + (2 * a - 5 * b + 4 * d - e) * t2 + (-a + 3 * b - 3 * d + e) * t3);
				}
			}
		}
		for (int c = 0; c < 3; c++)
			out[o++] = controlPoints[3 * (n - 1) + c];
		return out;
	}
}
