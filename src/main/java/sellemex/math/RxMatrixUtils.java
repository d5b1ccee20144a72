package sellemex.math;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Matrix helpers of the 3D code.
 */
public class RxMatrixUtils {

	/**
	 * Writes into angles the rotations about X, Y and Z (radians) whose product Rz * Ry * Rx is
	 * the rotation part of m. At gimbal lock (Y at +-90 degrees) the X angle is 0.
	 */
	public static void getEulerAngles(Matrix4d m, Vector3d angles) {
		double sy = -m.m20;
		if (sy > 1.0)
			sy = 1.0;
		if (sy < -1.0)
			sy = -1.0;
		double y = Math.asin(sy);
		double x, z;
		if (Math.abs(sy) < 1.0 - 1e-12) {
			x = Math.atan2(m.m21, m.m22);
			z = Math.atan2(m.m10, m.m00);
		} else {
			x = 0.0;
			z = Math.atan2(-m.m01, m.m11);
		}
		angles.set(x, y, z);
	}
}
