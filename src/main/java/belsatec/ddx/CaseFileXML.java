/*
 * Carries a case file's name, creation date and originator as text; all three start empty, and the
 * setters store whatever they are given.
 */
package belsatec.ddx;

/** A file of a case: its name (src), creation date and originator. */
public class CaseFileXML {

	private String m_image_name = "";
	private String m_image_created = "";
	private String m_image_originator = "";

	public String getImage_name() { return m_image_name; }
	public void setImage_name(String image_name) { m_image_name = image_name; }
	public String getImage_created() { return m_image_created; }
	public void setImage_created(String image_created) { m_image_created = image_created; }
	public String getImage_originator() { return m_image_originator; }
	public void setImage_originator(String image_originator) { m_image_originator = image_originator; }
}
