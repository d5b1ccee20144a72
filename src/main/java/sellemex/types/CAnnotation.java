package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/**
 * An annotation of an image: its row, its points (vertices) and its child annotations. Kinds by
 * type: 1-11 drawings (11 text), 12 the text of a measurement, 20-29 measurements (20 length).
 * Status 1 is active, 3 deleted.
 */
public class CAnnotation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Annotation m_Annotation;
	private LinkedList<AnnotationVertex> m_Vertices = new LinkedList<AnnotationVertex>();
	private LinkedList<CAnnotation> m_Children = new LinkedList<CAnnotation>();
	private LinkedList<CAnnotation> m_MeasurementTexts;
	private boolean m_Selected;
	/** Of a measurement between anatomic landmarks: its name and its end landmarks. */
	private String m_Name;
	private AnatomicLandmark m_P1, m_P2;

	/** A new active annotation of the type on the image. */
	public CAnnotation(int imageID, int type) {
		m_Annotation = new Annotation();
		m_Annotation.setImageID(imageID);
		m_Annotation.setAnnotationType(type);
		m_Annotation.setStatus(1);
	}

	/** A new annotation (not yet stored) with the content of the other one and copies of its children. */
	public CAnnotation(CAnnotation other) {
		m_Annotation = new Annotation(other.m_Annotation);
		m_Annotation.setAnnotationID(0);
		for (AnnotationVertex v : other.m_Vertices) {
			addVertex(v.getX(), v.getY(), v.getZ(), v.getVertexType());
		}
		for (CAnnotation child : other.m_Children) {
			m_Children.add(new CAnnotation(child));
		}
	}

	/** A new measurement annotation of the type between the landmarks, with its name. */
	public CAnnotation(int type, String name, AnatomicLandmark p1, AnatomicLandmark p2) {
		this(p1.getCAnnotation() != null ? p1.getCAnnotation().getAnnotation().getImageID() : 0, type);
		m_Name = name;
		m_P1 = p1;
		m_P2 = p2;
	}

	public String getName() {
		return m_Name;
	}

	public AnatomicLandmark getP1() {
		return m_P1;
	}

	public AnatomicLandmark getP2() {
		return m_P2;
	}

	/** True while both end landmarks are placed and the annotation is not deleted. */
	public boolean isValid() {
		return m_P1 != null && m_P2 != null && !m_P1.isUndefined() && !m_P2.isUndefined() && isActive();
	}

	public Annotation getAnnotation() {
		return m_Annotation;
	}

	public int getAnnotationID() {
		return m_Annotation.getAnnotationID();
	}

	public int getAnnotationNumber() {
		return m_Annotation.getAnnotationNumber();
	}

	public void setAnnotationNumber(int number) {
		m_Annotation.setAnnotationNumber(number);
	}

	public int getType() {
		return m_Annotation.getAnnotationType();
	}

	public int getSubType() {
		return m_Annotation.getSubType();
	}

	public int getStatus() {
		return m_Annotation.getStatus();
	}

	public boolean isActive() {
		return m_Annotation.getStatus() == 1;
	}

	/** Marks the annotation deleted; it goes to the database with the next save of the image. */
	public void setDeleted() {
		m_Annotation.setStatus(3);
	}

	public String getText() {
		return m_Annotation.getText();
	}

	public void setText(String text) {
		m_Annotation.setText(text);
	}

	/** The colour, null if none is set. */
	public Color getColor() {
		int rgb = m_Annotation.getColor();
		return rgb != 0 ? new Color(rgb, true) : null;
	}

	public void setColor(Color color) {
		m_Annotation.setColor(color != null ? color.getRGB() : 0);
	}

	public boolean isDrawAnnotation() {
		return getType() >= 1 && getType() <= 11;
	}

	public boolean isMeasurementAnnotation() {
		return getType() >= 20 && getType() <= 29;
	}

	public boolean isMeasurementText() {
		return getType() == 12;
	}

	public boolean isColorSupported() {
		return isDrawAnnotation() || isMeasurementAnnotation();
	}

	public boolean isSelected() {
		return m_Selected;
	}

	public void setSelected(boolean selected) {
		m_Selected = selected;
	}

	public LinkedList<AnnotationVertex> getVertices() {
		return m_Vertices;
	}

	public void addVertex(int x, int y, int z, int vertexType) {
		m_Vertices.add(new AnnotationVertex(getAnnotationID(), x, y, z, vertexType));
	}

	public LinkedList<CAnnotation> getChildren() {
		return m_Children;
	}

	public void addChild(CAnnotation child) {
		m_Children.add(child);
	}

	/** The texts that show the values of a measurement, or null. */
	public LinkedList<CAnnotation> getMeasurementTextAnnotations() {
		return m_MeasurementTexts;
	}

	public String toStringShort() {
		return " CAnnotation ID: " + getAnnotationID() + " number: " + getAnnotationNumber() + " type: " + getType() + " status: " + getStatus()
				+ " text: " + getText() + " vertices: " + m_Vertices.size() + " children: " + m_Children.size();
	}
}
