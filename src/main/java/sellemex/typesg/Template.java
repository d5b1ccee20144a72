package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a study template. */
public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_TemplateID;
	private String m_Description;

	public int getTemplateID() {
		return m_TemplateID;
	}

	public String getDescription() {
		return m_Description;
	}
}
