/*
 * Holds one DDX case's fields as plain strings, with a getter and a setter for each. Nothing is
 * parsed or checked here, so dates and status stay in the text they were set with.
 */
package belsatec.ddx;

/** One DDX case as read from a case response. */
public class CCase {

	/**
	 * Every field starts as an empty string, so a getter returns "" until its setter is called;
	 * the setters store null as it is.
	 */
	private String m_lab_id = "";
	private String m_case_id = "";
	private String m_practice_id = "";
	private String m_add_date = "";
	private String m_update_date = "";
	private String m_cancelled_date = "";
	private String m_status = "";
	private String m_patient_external_id = "";
	private String m_patient_name = "";

	public String getLab_id() { return m_lab_id; }
	public void setLab_id(String lab_id) { m_lab_id = lab_id; }
	public String getCase_id() { return m_case_id; }
	public void setCase_id(String case_id) { m_case_id = case_id; }
	public String getPractice_id() { return m_practice_id; }
	public void setPractice_id(String practice_id) { m_practice_id = practice_id; }
	public String getAdd_date() { return m_add_date; }
	public void setAdd_date(String add_date) { m_add_date = add_date; }
	public String getUpdate_date() { return m_update_date; }
	public void setUpdate_date(String update_date) { m_update_date = update_date; }
	public String getCancelled_date() { return m_cancelled_date; }
	public void setCancelled_date(String cancelled_date) { m_cancelled_date = cancelled_date; }
	public String getStatus() { return m_status; }
	public void setStatus(String status) { m_status = status; }
	public String getPatient_external_id() { return m_patient_external_id; }
	public void setPatient_external_id(String patient_external_id) { m_patient_external_id = patient_external_id; }
	public String getPatient_name() { return m_patient_name; }
	public void setPatient_name(String patient_name) { m_patient_name = patient_name; }
}
