/*
 * Carries one DICOM log message as a serializable row that callers fill through setters. Only the
 * severity and the message text can be read back through this class.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one DICOM log message. */
public class DicomLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Activity, date, time and study UID are write-only here: each has a setter but no getter in
	 * this class.
	 */
	private int m_ActivityID;
	private int m_DateTime;
	private int m_TimeTime;
	private int m_Severity;
	private String m_Msg;
	private String m_StudyUID;

	public void setActivityID(int value) {
		m_ActivityID = value;
	}

	public void setDateTime(int value) {
		m_DateTime = value;
	}

	public void setTimeTime(int value) {
		m_TimeTime = value;
	}

	public int getSeverity() {
		return m_Severity;
	}

	public void setSeverity(int value) {
		m_Severity = value;
	}

	public String getMsg() {
		return m_Msg;
	}

	public void setMsg(String value) {
		m_Msg = value;
	}

	public void setStudyUID(String value) {
		m_StudyUID = value;
	}
}
