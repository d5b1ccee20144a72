package torrotor.surgery;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An axis (a point and a direction, in voxels) that a segment turns around, e.g. the mandible's hinge axis. */
public class RotationAxis {

	private final Point3d m_Point = new Point3d();
	private final Vector3d m_Direction = new Vector3d(1, 0, 0);

	public void setAxis(Point3d point, Vector3d direction) {
		m_Point.set(point);
		m_Direction.set(direction);
		m_Direction.normalize();
	}

	/** The turn by the angle (radians) around the axis. */
	public Matrix4d getRotationAroundRotationAxis(double angle) {
		Matrix4d toOrigin = new Matrix4d(), turn = new Matrix4d(), back = new Matrix4d();
		toOrigin.setIdentity();
		toOrigin.setTranslation(new Vector3d(-m_Point.x, -m_Point.y, -m_Point.z));
		turn.set(new AxisAngle4d(m_Direction, angle));
		back.setIdentity();
		back.setTranslation(new Vector3d(m_Point));
		back.mul(turn);
		back.mul(toOrigin);
		return back;
	}
}
