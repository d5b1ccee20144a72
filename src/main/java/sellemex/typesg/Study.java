/*
 * Holds one study of a patient as a serializable row: a study ID, a patient ID, and an integer
 * date and time. The four-argument constructor fills all fields; afterwards only the patient ID
 * can change.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a study of a patient. */
public class Study implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_StudyID;
	private int m_PatientID;
	private int m_StudyDate;
	private int m_StudyTime;

	public Study() {
	}

	public Study(int studyID, int patientID, int studyDate, int studyTime) {
		m_StudyID = studyID;
		m_PatientID = patientID;
		m_StudyDate = studyDate;
		m_StudyTime = studyTime;
	}

	public int getStudyID() {
		return m_StudyID;
	}

	public int getPatientID() {
		return m_PatientID;
	}

	/**
	 * The only setter, so a study can be moved to another patient while its ID, date and time stay
	 * as constructed.
	 */
	public void setPatientID(int value) {
		m_PatientID = value;
	}

	public int getStudyDate() {
		return m_StudyDate;
	}

	public int getStudyTime() {
		return m_StudyTime;
	}
}
