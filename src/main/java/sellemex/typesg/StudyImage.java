/*
 * Holds the image link of a study as a serializable row: its image ID and who last updated it and
 * when. The copy constructor duplicates all four fields, but only the image ID can be read back
 * through this class.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row that links an image to a template slot of a study. */
public class StudyImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ImageID;
	/**
	 * The update fields are write-only here: setters store them and the copy constructor carries
	 * them over.
	 */
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public StudyImage() {
	}

	public StudyImage(StudyImage other) {
		m_ImageID = other.m_ImageID;
		m_UpdatedBy = other.m_UpdatedBy;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
	}

	public void setUpdatedDate(int value) {
		m_UpdatedDate = value;
	}

	public void setUpdatedTime(int value) {
		m_UpdatedTime = value;
	}
}
