/*
 * Records one DICOM transfer by wrapping a DicomActivity row. createActivity fills the row with
 * the connection details and stamps the start date and time. finishTransfer later sets the final
 * status and stamps the end. The row is exposed through getRawActivity so it can be logged.
 */
package sellemex.types;

import java.io.Serializable;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import sellemex.typesg.DicomActivity;

/** One DICOM transfer to be logged, from its start to its end. */
public class CDicomActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	private DicomActivity m_RawActivity;

	/**
	 * Private, so every instance comes from createActivity and has a start stamp.
	 */
	private CDicomActivity(DicomActivity rawActivity) {
		m_RawActivity = rawActivity;
	}

	/** A transfer starting now. */
	public static CDicomActivity createActivity(String dicomCommand, String callingAeTitle, String calledAeTitle, String callingIp,
			int callingPort, String calledIp, int calledPort, int transferStatus, String studyUID, String accessionNumber,
			String patientDispID, int connectionType, CImage cimage) {
		DicomActivity raw = new DicomActivity();
		raw.setDicomCommand(dicomCommand);
		raw.setCallingAeTitle(callingAeTitle);
		raw.setCalledAeTitle(calledAeTitle);
		raw.setCallingIp(callingIp);
		raw.setCallingPort(callingPort);
		raw.setCalledIp(calledIp);
		raw.setCalledPort(calledPort);
		raw.setTransferStatus(transferStatus);
		raw.setStudyUID(studyUID);
		raw.setAccessionNumber(accessionNumber);
		raw.setPatientDispID(patientDispID);
		raw.setConnectionType(connectionType);
		// With no image, the image id keeps the DicomActivity default.
		if (cimage != null) {
			raw.setImageID(cimage.getImageID());
		}
		// One RxDateTime read supplies both the date and the time, so the two parts come from the
		// same instant.
		RxDateTime now = RxTimeTools.getRxDateTime();
		raw.setStartDate(now.m_Date);
		raw.setStartTime(now.m_Time);
		return new CDicomActivity(raw);
	}

	public DicomActivity getRawActivity() {
		return m_RawActivity;
	}

	/** Ends the transfer now with the status. */
	public void finishTransfer(int status) {
		RxDateTime now = RxTimeTools.getRxDateTime();
		// This overwrites the status set at creation. Calling the method again overwrites the
		// status and the end stamp.
		m_RawActivity.setTransferStatus(status);
		m_RawActivity.setEndDate(now.m_Date);
		m_RawActivity.setEndTime(now.m_Time);
	}
}
