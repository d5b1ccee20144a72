/*
 * Holds one annotation row of an image as plain values: ids, kind, subtype, number, status, text,
 * colour, last update date and time, and the parent link used inside a case's content. Most fields
 * have a matching getter and setter. Subtype and the update date and time have only getters, so
 * they get values only through the copy constructor. Setters keep any value as given, with no
 * checks.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of an annotation of an image: kind, number, text and colour. */
public class Annotation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AnnotationID;
	private int m_ImageID;
	private int m_AnnotationType;
	private int m_SubType;
	private int m_AnnotationNumber;
	private int m_Status;
	private String m_Text;
	private int m_Color;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	/** Of a child annotation in a case's content: the annotation ID of its parent there (0: none). */
	private int m_ParentID;

	public Annotation() {
	}

	/**
	 * Copies all eleven fields one by one, the text by reference; a field added to the class must
	 * be copied here too, or copies would lose it.
	 */
	public Annotation(Annotation other) {
		m_AnnotationID = other.m_AnnotationID;
		m_ImageID = other.m_ImageID;
		m_AnnotationType = other.m_AnnotationType;
		m_SubType = other.m_SubType;
		m_AnnotationNumber = other.m_AnnotationNumber;
		m_Status = other.m_Status;
		m_Text = other.m_Text;
		m_Color = other.m_Color;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
		m_ParentID = other.m_ParentID;
	}

	public int getParentID() {
		return m_ParentID;
	}

	public void setParentID(int value) {
		m_ParentID = value;
	}

	public int getAnnotationID() {
		return m_AnnotationID;
	}

	public void setAnnotationID(int value) {
		m_AnnotationID = value;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getAnnotationType() {
		return m_AnnotationType;
	}

	public void setAnnotationType(int value) {
		m_AnnotationType = value;
	}

	/**
	 * With no setter, an annotation made by the empty constructor keeps subtype 0.
	 */
	public int getSubType() {
		return m_SubType;
	}

	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public void setAnnotationNumber(int value) {
		m_AnnotationNumber = value;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
	}

	public String getText() {
		return m_Text;
	}

	public void setText(String value) {
		m_Text = value;
	}

	public int getColor() {
		return m_Color;
	}

	public void setColor(int value) {
		m_Color = value;
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public int getUpdatedTime() {
		return m_UpdatedTime;
	}
}
