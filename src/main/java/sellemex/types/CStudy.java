package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.Study;

/** A study of a patient: its row and the template whose slots hold its images. */
public class CStudy implements Serializable {

	private static final long serialVersionUID = 1L;

	private Study m_Study;
	private CTemplate m_CTemplate;

	public CStudy(Study study, CTemplate template) {
		m_Study = study;
		m_CTemplate = template;
	}

	public Study getStudy() {
		return m_Study;
	}

	public CTemplate getCTemplate() {
		return m_CTemplate;
	}

	public LinkedList<CTemplateImage> getCTemplateImages() {
		return m_CTemplate.getCTemplateImages();
	}
}
