/*
 * Records one DICOM transfer as a row of values filled in by setters: the command; the calling and
 * called ends, each with AE title, IP address and port; the transfer status and connection type;
 * the study UID, accession number, displayed patient id and image id; and the start and end. Only
 * the activity id can be read back through this class's own methods, and no setter checks its
 * value.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one DICOM transfer: command, both ends, status, study and times. */
public class DicomActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until setActivityID is called.
	 */
	private int m_ActivityID;
	private String m_DicomCommand;
	private String m_CallingAeTitle;
	private String m_CalledAeTitle;
	private String m_CallingIp;
	private int m_CallingPort;
	private String m_CalledIp;
	private int m_CalledPort;
	private int m_TransferStatus;
	private String m_StudyUID;
	private String m_AccessionNumber;
	private String m_PatientDispID;
	private int m_ConnectionType;
	private int m_ImageID;
	private int m_StartDate;
	private int m_StartTime;
	private int m_EndDate;
	private int m_EndTime;

	public int getActivityID() {
		return m_ActivityID;
	}

	public void setActivityID(int value) {
		m_ActivityID = value;
	}

	public void setDicomCommand(String value) {
		m_DicomCommand = value;
	}

	public void setCallingAeTitle(String value) {
		m_CallingAeTitle = value;
	}

	public void setCalledAeTitle(String value) {
		m_CalledAeTitle = value;
	}

	public void setCallingIp(String value) {
		m_CallingIp = value;
	}

	public void setCallingPort(int value) {
		m_CallingPort = value;
	}

	public void setCalledIp(String value) {
		m_CalledIp = value;
	}

	public void setCalledPort(int value) {
		m_CalledPort = value;
	}

	public void setTransferStatus(int value) {
		m_TransferStatus = value;
	}

	public void setStudyUID(String value) {
		m_StudyUID = value;
	}

	public void setAccessionNumber(String value) {
		m_AccessionNumber = value;
	}

	public void setPatientDispID(String value) {
		m_PatientDispID = value;
	}

	public void setConnectionType(int value) {
		m_ConnectionType = value;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	/**
	 * Start and end are each split into a date int and a time int, so a full start or end needs
	 * both of its setters.
	 */
	public void setStartDate(int value) {
		m_StartDate = value;
	}

	public void setStartTime(int value) {
		m_StartTime = value;
	}

	public void setEndDate(int value) {
		m_EndDate = value;
	}

	public void setEndTime(int value) {
		m_EndTime = value;
	}
}
