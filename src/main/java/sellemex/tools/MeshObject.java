package sellemex.tools;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Takes the vertices of a surface model (in millimetres) into the voxels of a volume: moved by
 * the model's movement matrix (when it has one), divided by the pixel size, the slices counted
 * from the last frame down.
 */
public class MeshObject {

	private final double m_PixelSize;
	private final int m_LastFrame;
	private final Matrix4d m_Movement;

	public MeshObject(double pixelSize, int lastFrame, Matrix4d movement) {
		m_PixelSize = pixelSize;
		m_LastFrame = lastFrame;
		m_Movement = movement;
	}

	public Point3f toVoxel(Point3f mm, boolean withMovement) {
		Point3d p = new Point3d(mm);
		if (withMovement && m_Movement != null)
			m_Movement.transform(p);
		return new Point3f((float) (p.x / m_PixelSize), (float) (p.y / m_PixelSize), (float) (m_LastFrame - p.z / m_PixelSize));
	}

	/** The millimetres of a voxel position (the inverse of toVoxel without movement). */
	public Point3f toMM(Point3f voxel) {
		return new Point3f((float) (voxel.x * m_PixelSize), (float) (voxel.y * m_PixelSize), (float) ((m_LastFrame - voxel.z) * m_PixelSize));
	}
}
