package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.StudyImage;

/** An image placed in a slot of a study, with its decoded image once loaded. */
public class CStudyImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private StudyImage m_StudyImage;
	private transient CDecodedImage m_CDecodedImage;

	public CStudyImage(StudyImage studyImage) {
		m_StudyImage = studyImage;
	}

	public StudyImage getStudyImage() {
		return m_StudyImage;
	}

	public CDecodedImage getCDecodedImage() {
		return m_CDecodedImage;
	}

	/** Links the decoded image, which then counts as being in a study. */
	public void setCDecodedImage(CDecodedImage cdimage) {
		m_CDecodedImage = cdimage;
		if (cdimage != null) {
			cdimage.m_IsInStudy = true;
		}
	}
}
