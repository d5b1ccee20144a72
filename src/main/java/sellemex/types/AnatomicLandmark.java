package sellemex.types;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;

/** An anatomic landmark (cephalometric point) of a surgery plan, kept as a point annotation. */
public class AnatomicLandmark implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The landmarks, each with the annotation subtype that marks it. */
	public enum Type {
		SELLA(1), ANTERIOR_NASAL_SPINE(2), LEFT_ORBITALE(3), LEFT_PORION(4), RIGHT_PORION(5), LEFT_CONDYLION(6),
		RIGHT_CONDYLION(7), CENTER_OF_UPPER_INCISIVES(8), OCCLUSION_POINT_FRONT(9), OCCLUSION_POINT_LEFT(10), OCCLUSION_POINT_RIGHT(11);

		private final int m_AnnotationType;

		Type(int annotationType) {
			m_AnnotationType = annotationType;
		}

		public int getAnnotationType() {
			return m_AnnotationType;
		}
	}

	private Type m_Type;
	private CAnnotation m_CAnnotation;
	private Point3d m_Point;
	private Color m_Color;

	public Type getType() {
		return m_Type;
	}

	public CAnnotation getCAnnotation() {
		return m_CAnnotation;
	}

	/** A new annotation (not yet stored) with the content of the landmark's one. */
	public CAnnotation createNewCAnnotation() {
		return new CAnnotation(m_CAnnotation);
	}

	public Point3d getPoint() {
		return m_Point;
	}

	public Color getColor() {
		return m_Color;
	}

	/** True while the landmark has not been placed. */
	public boolean isUndefined() {
		return m_Point == null;
	}
}
