package torrotor.ui;

import javax.vecmath.Point3d;

/**
 * The explorer's slice planes, which meet in one point, the cross: moving the cross moves all
 * three planes with it.
 */
public class CrossCubeOrientation extends CubeOrientation {

	public CrossCubeOrientation(int sizeX, int sizeY, int sizeZ) {
		super(sizeX, sizeY, sizeZ);
	}

	/** The point where the planes meet, in voxel coordinates of the volume. */
	public Point3d getCrossPositionInData() {
		return new Point3d(m_Orientations[DIR_Z].getCenter());
	}

	public void setCrossPositionInData(Point3d p, boolean bNotify) {
		for (Orientation o : m_Orientations)
			o.m_Center = new Point3d(p);
		if (bNotify)
			fireChanged();
	}
}
