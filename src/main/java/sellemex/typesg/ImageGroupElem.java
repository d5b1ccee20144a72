/*
 * Holds one member of an image group as a serializable row. It points at an image or an annotation
 * and has a position within its group and a status; all of these are settable, but the element ID
 * is not.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one member (image or annotation) of an image group. */
public class ImageGroupElem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Read-only, and no constructor sets it, so it stays 0 unless a deserialized row carried a
	 * value.
	 */
	private int m_ElementID;
	private int m_ImageID;
	/**
	 * Kept alongside the image ID; nothing in this class requires that only one of the two is set.
	 */
	private int m_AnnotationID;
	private int m_GroupPosition;
	private int m_Status;

	public int getElementID() {
		return m_ElementID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getAnnotationID() {
		return m_AnnotationID;
	}

	public void setAnnotationID(int value) {
		m_AnnotationID = value;
	}

	public int getGroupPosition() {
		return m_GroupPosition;
	}

	public void setGroupPosition(int value) {
		m_GroupPosition = value;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
	}
}
