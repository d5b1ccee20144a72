/*
 * Maps one case element of a case list response with Simple XML; since strict is false, elements
 * not named here are skipped, and each field keeps its empty-string default when its element is
 * missing.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** One case of a case list response (response/cases/case). */
@Root(name = "case", strict = false)
public class CaseXMLBulk {

	@Element(name = "id", required = false)
	private String m_id = "";
	@Element(name = "lab_id", required = false)
	private String m_lab_id = "";
	@Element(name = "provider_id", required = false)
	private String m_provider_id = "";
	@Element(name = "patient_external_id", required = false)
	private String m_patient_external_id = "";
	@Element(name = "patient_first_name", required = false)
	private String m_patient_first_name = "";
	/**
	 * First and last name have no getters of their own and are read only through getPatientName.
	 */
	@Element(name = "patient_last_name", required = false)
	private String m_patient_last_name = "";
	@Element(name = "status", required = false)
	private String m_status = "";
	@Element(name = "add_date", required = false)
	private String m_add_date = "";
	@Element(name = "update_date", required = false)
	private String m_update_date = "";

	public String getId() { return m_id; }
	public String getLab_id() { return m_lab_id; }
	public String getProvider_id() { return m_provider_id; }
	public String getPatient_external_id() { return m_patient_external_id; }
	public String getStatus() { return m_status; }
	public String getAdd_date() { return m_add_date; }
	public String getUpdate_date() { return m_update_date; }

	/** "last,first", as a case response gives it. */
	public String getPatientName() {
		// Always joins with a comma, so last name Doe and first name Jane give "Doe,Jane", and a
		// case with neither name gives just ",".
		return m_patient_last_name + "," + m_patient_first_name;
	}
}
