package torrotor.surgery;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import sellemex.tools.SurgeryOperators.ParametricPlane;

/** Geometry of the surgery plan's head orientation. */
public class SurgeryMath {

	/** The unit normal of the plane through the three points. */
	public static Vector3f getPlaneNormal(Vector3f p1, Vector3f p2, Vector3f p3) {
		Vector3f u = new Vector3f(), v = new Vector3f(), n = new Vector3f();
		u.sub(p2, p1);
		v.sub(p3, p1);
		n.cross(u, v);
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	/**
	 * The turn that takes the head into its reference position: the Frankfurt plane's normal
	 * becomes the z axis, the midline plane's normal (made square to it) the x axis.
	 */
	public static Matrix4d findRefCoordinateRotationMatrix(ParametricPlane frankfurt, ParametricPlane midline) {
		Vector3d z = new Vector3d(frankfurt.a_, frankfurt.b_, frankfurt.c_);
		z.normalize();
		Vector3d x = new Vector3d(midline.a_, midline.b_, midline.c_);
		Vector3d along = new Vector3d(z);
		along.scale(x.dot(z));
		x.sub(along);
		x.normalize();
		Vector3d y = new Vector3d();
		y.cross(z, x);
		return new Matrix4d(x.x, x.y, x.z, 0, y.x, y.y, y.z, 0, z.x, z.y, z.z, 0, 0, 0, 0, 1);
	}
}
