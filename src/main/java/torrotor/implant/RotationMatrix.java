package torrotor.implant;

import javax.vecmath.Matrix3d;

/** The rotation of a model into the orientation of the volume it is shown in. */
public class RotationMatrix extends Matrix3d {

	private static final long serialVersionUID = 1L;

	public RotationMatrix() {
		setIdentity();
	}
}
