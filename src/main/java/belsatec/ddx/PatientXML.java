/*
 * Binds the patient element of a case response with Simple XML and ignores elements not listed
 * here; each of the five text values keeps its empty-string default when its element is absent,
 * and dob and gender come back as raw text.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The patient of a case (response/patient). */
@Root(name = "patient", strict = false)
public class PatientXML {

	@Element(name = "external_id", required = false)
	private String m_external_id = "";
	@Element(name = "first_name", required = false)
	private String m_first_name = "";
	@Element(name = "last_name", required = false)
	private String m_last_name = "";
	@Element(name = "dob", required = false)
	private String m_dob = "";
	@Element(name = "gender", required = false)
	private String m_gender = "";

	public String getExternal_id() { return m_external_id; }
	public String getFirst_name() { return m_first_name; }
	public String getLast_name() { return m_last_name; }
	public String getDob() { return m_dob; }
	public String getGender() { return m_gender; }
}
