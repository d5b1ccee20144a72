/*
 * Holds one stored point of an annotation: the owning annotation's id, a vertex type and integer
 * x, y and z. The constructor never sets the vertex id, so it stays 0 on a vertex built here.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one point (or value) of an annotation. */
public class AnnotationVertex implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_VertexID;
	private int m_AnnotationID;
	private int m_VertexType;
	private int m_X;
	private int m_Y;
	private int m_Z;

	public AnnotationVertex(int annotationID, int x, int y, int z, int vertexType) {
		m_AnnotationID = annotationID;
		m_X = x;
		m_Y = y;
		m_Z = z;
		m_VertexType = vertexType;
	}

	public int getVertexID() {
		return m_VertexID;
	}

	public int getAnnotationID() {
		return m_AnnotationID;
	}

	public int getVertexType() {
		return m_VertexType;
	}

	public int getX() {
		return m_X;
	}

	public int getY() {
		return m_Y;
	}

	public int getZ() {
		return m_Z;
	}
}
