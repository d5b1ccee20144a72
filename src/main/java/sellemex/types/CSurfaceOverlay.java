package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

/**
 * A surface overlay (3D model) of an image: its row, attributes, matrices by type (1 position,
 * 2 movement) and the loaded geometry. Kinds by overlay type: 4 dental model, 8 face scan,
 * 10 splint, 11 segmented tooth, 12 surgical guide, 13 imported crown, 14 implant plan model,
 * 15 bone segment, 16/17 post-operative models of the tissue simulation.
 */
public class CSurfaceOverlay implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The geometry of an overlay, taken off it e.g. while the overlay travels without it. */
	public static class SurfaceOverlayDataHolder implements Serializable {

		private static final long serialVersionUID = 1L;

		private float[] m_VerticesF;
		private float[] m_NormalsF;
		private float[] m_SurfaceColorsF;
		private int[] m_AllIndices;
		private Point3f[] m_Vertices;
	}

	private SurfaceOverlay m_SurfaceOverlay;
	private LinkedList<SurfOverlayAttr> m_Attributes = new LinkedList<SurfOverlayAttr>();
	private HashMap<Integer, Matrix4d> m_Matrices = new HashMap<Integer, Matrix4d>();
	private float[] m_VerticesF;
	private float[] m_NormalsF;
	private float[] m_SurfaceColorsF;
	private int[] m_AllIndices;
	private Point3f[] m_Vertices;
	private float[] m_ExportCoords;
	private boolean m_Visible;
	private boolean m_Locked;
	private boolean m_BelongsToRoot;

	public CSurfaceOverlay(SurfaceOverlay surfaceOverlay) {
		m_SurfaceOverlay = surfaceOverlay;
	}

	/**
	 * A copy with its own row, attributes and matrices.
	 *
	 * @param withGeometry the copy also gets the loaded geometry
	 */
	public CSurfaceOverlay(CSurfaceOverlay other, boolean withGeometry) {
		m_SurfaceOverlay = new SurfaceOverlay(other.m_SurfaceOverlay);
		m_Attributes = new LinkedList<SurfOverlayAttr>(other.m_Attributes);
		for (Integer type : other.m_Matrices.keySet()) {
			m_Matrices.put(type, new Matrix4d(other.m_Matrices.get(type)));
		}
		m_Visible = other.m_Visible;
		m_Locked = other.m_Locked;
		m_BelongsToRoot = other.m_BelongsToRoot;
		if (withGeometry) {
			attachBinaryData(other.getBinaryData());
		}
	}

	public SurfaceOverlay getSurfaceOverlay() {
		return m_SurfaceOverlay;
	}

	public void setSurfaceOverlay(SurfaceOverlay surfaceOverlay) {
		m_SurfaceOverlay = surfaceOverlay;
	}

	public int getId() {
		return m_SurfaceOverlay.getSurfaceOverlayID();
	}

	public void setId(int id) {
		m_SurfaceOverlay.setSurfaceOverlayID(id);
	}

	public int getImageID() {
		return m_SurfaceOverlay.getImageID();
	}

	public void setImageID(int imageID) {
		m_SurfaceOverlay.setImageID(imageID);
	}

	public int getType() {
		return m_SurfaceOverlay.getOverlayType();
	}

	public int getOverlayType() {
		return m_SurfaceOverlay.getOverlayType();
	}

	public boolean isDentalModel() {
		return getType() == 4;
	}

	public boolean isSegmentedTooth() {
		return getType() == 11;
	}

	public boolean isSurgiGuide() {
		return getType() == 12;
	}

	public boolean isImportedCrown() {
		return getType() == 13;
	}

	public boolean isPostOpDentalModel() {
		return getType() == 16 || getType() == 17;
	}

	/** Marks the overlay deleted; it goes to the database with the next save. */
	public void delete() {
		m_SurfaceOverlay.setStatus(3);
	}

	/** A row the database has written carries its update date; a new one has none. */
	public boolean isStoredToDB() {
		return m_SurfaceOverlay.getUpdatedDate() > 0;
	}

	public boolean isDirty() {
		return m_SurfaceOverlay.isDirty();
	}

	public Color getColor() {
		return new Color(m_SurfaceOverlay.getColor());
	}

	public void setColor(Color color) {
		m_SurfaceOverlay.setColor(color.getRGB());
	}

	public SurfOverlayAttr getSurfaceOverlayAttrib(int attribType) {
		for (SurfOverlayAttr attrib : m_Attributes) {
			if (attrib != null && attrib.getAttribType() == attribType) {
				return attrib;
			}
		}
		return null;
	}

	// ---- matrices by type

	public Matrix4d getMatrix(int matrixType) {
		return m_Matrices.get(matrixType);
	}

	public void setMatrix(Matrix4d matrix, int matrixType) {
		m_Matrices.put(matrixType, matrix);
	}

	public Matrix4d getMovementMatrix() {
		return m_Matrices.get(2);
	}

	// ---- view state

	public boolean isVisible() {
		return m_Visible;
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	public void setLocked(boolean locked) {
		m_Locked = locked;
	}

	/** True when the model belongs to the whole head (root segment) rather than to one segment. */
	public boolean belongsToRoot() {
		return m_BelongsToRoot;
	}

	public void setBelongsToRoot(boolean belongsToRoot) {
		m_BelongsToRoot = belongsToRoot;
	}

	public void setExportCoords(float[] exportCoords) {
		m_ExportCoords = exportCoords;
	}

	// ---- geometry

	public float[] getVerticesF() {
		return m_VerticesF;
	}

	public void setVerticesF(float[] verticesF) {
		m_VerticesF = verticesF;
		m_Vertices = null;
	}

	/** The vertices as points; made of the coordinate array when not set as points. */
	public Point3f[] getVerticesAsPoint3f() {
		if (m_Vertices == null && m_VerticesF != null) {
			m_Vertices = new Point3f[m_VerticesF.length / 3];
			for (int i = 0; i < m_Vertices.length; i++) {
				m_Vertices[i] = new Point3f(m_VerticesF[3 * i], m_VerticesF[3 * i + 1], m_VerticesF[3 * i + 2]);
			}
		}
		return m_Vertices;
	}

	public void setVertices(Point3f[] vertices) {
		m_Vertices = vertices;
	}

	public int[] getAllIndices() {
		return m_AllIndices;
	}

	public void setAllIndices(int[] indices) {
		m_AllIndices = indices;
	}

	public void setNormalsF(float[] normalsF) {
		m_NormalsF = normalsF;
	}

	public float[] getSurfaceColorsF() {
		return m_SurfaceColorsF;
	}

	public void setSurfaceColorsF(float[] surfaceColorsF) {
		m_SurfaceColorsF = surfaceColorsF;
	}

	private SurfaceOverlayDataHolder getBinaryData() {
		SurfaceOverlayDataHolder data = new SurfaceOverlayDataHolder();
		data.m_VerticesF = m_VerticesF;
		data.m_NormalsF = m_NormalsF;
		data.m_SurfaceColorsF = m_SurfaceColorsF;
		data.m_AllIndices = m_AllIndices;
		data.m_Vertices = m_Vertices;
		return data;
	}

	/** Takes the geometry off the overlay and hands it over. */
	public SurfaceOverlayDataHolder detachBinaryData() {
		SurfaceOverlayDataHolder data = getBinaryData();
		m_VerticesF = null;
		m_NormalsF = null;
		m_SurfaceColorsF = null;
		m_AllIndices = null;
		m_Vertices = null;
		return data;
	}

	/** Puts geometry (e.g. detached from this or another overlay) on the overlay. */
	public void attachBinaryData(SurfaceOverlayDataHolder data) {
		m_VerticesF = data.m_VerticesF;
		m_NormalsF = data.m_NormalsF;
		m_SurfaceColorsF = data.m_SurfaceColorsF;
		m_AllIndices = data.m_AllIndices;
		m_Vertices = data.m_Vertices;
	}
}
