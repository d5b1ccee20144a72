/*
 * Holds a study template's ID and description, both fixed at construction since the class has no
 * setters and no no-argument constructor.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a study template. */
public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_TemplateID;
	private String m_Description;

	/**
	 * Both values are stored as given, with no check on the ID and none against a null
	 * description.
	 */
	public Template(int templateID, String description) {
		m_TemplateID = templateID;
		m_Description = description;
	}

	public int getTemplateID() {
		return m_TemplateID;
	}

	public String getDescription() {
		return m_Description;
	}
}
