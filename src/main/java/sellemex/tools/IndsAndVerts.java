package sellemex.tools;

import javax.vecmath.Point3f;

/** One mesh: its triangle indices (three a triangle) and vertices. */
public class IndsAndVerts {

	private final int[] m_Indices;
	private final Point3f[] m_Vertices;

	public IndsAndVerts(int[] indices, Point3f[] vertices) {
		m_Indices = indices;
		m_Vertices = vertices;
	}

	public int[] getIndices() {
		return m_Indices;
	}

	public Point3f[] getVertices() {
		return m_Vertices;
	}
}
