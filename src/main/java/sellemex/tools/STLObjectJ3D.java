package sellemex.tools;

import java.awt.Color;

import javax.vecmath.Point3f;

import com.sun.j3d.utils.geometry.GeometryInfo;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

/**
 * An STL model as a Java 3D geometry: its vertices (the same point once), triangles and, per
 * vertex, the colour given.
 */
public class STLObjectJ3D {

	private final Color m_Color;
	private Point3f[] m_Vertices = new Point3f[0];
	private int[] m_Indices = new int[0];

	public STLObjectJ3D(byte[] stlBytes, Color color) {
		this(stlBytes, color, true);
	}

	/** An unreadable model has no triangles. */
	public STLObjectJ3D(byte[] stlBytes, Color color, boolean withNormals) {
		m_Color = color != null ? color : Color.WHITE;
		CImage model = RxVersionConverter.loadCImageFromOrigFile(stlBytes, null, "stl", 0, null);
		if (model != null && !model.getCSurfaceOverlays().isEmpty()) {
			CSurfaceOverlay mesh = model.getCSurfaceOverlays().getFirst();
			createGeometry(mesh.getVerticesAsPoint3f(), withNormals);
			m_Indices = mesh.getAllIndices();
		}
	}

	/** Takes these vertices (same count and order) as the model's. */
	public void createGeometry(Point3f[] vertices, boolean withNormals) {
		m_Vertices = vertices;
	}

	public GeometryInfo getGeometryInfo() {
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(m_Vertices);
		gi.setCoordinateIndices(m_Indices);
		return gi;
	}

	public Point3f[] getVerticesPoint3f() {
		return m_Vertices;
	}

	public float[] getVerticesF() {
		return RxMeshTools.convertPoint3fToFloatArray(m_Vertices);
	}

	public int[] getIndices() {
		return m_Indices;
	}

	/** r, g, b (0 to 1) of each vertex. */
	public float[] getSurfaceColorsF() {
		float[] rgb = m_Color.getRGBColorComponents(null);
		float[] colors = new float[m_Vertices.length * 3];
		for (int i = 0; i < m_Vertices.length; i++)
			System.arraycopy(rgb, 0, colors, 3 * i, 3);
		return colors;
	}
}
