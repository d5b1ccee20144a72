package telravex.dicom;

import java.io.File;
import java.util.List;

import ralradex.tools.RxTimeTools;

/** A DICOM file found for import: its patient name, image date and time, and the single-frame files of its series. */
public class DcmFileInfo {

	private final File m_File;
	private final String m_PatientName;
	private final int m_ImageDate;
	private final int m_ImageTime;
	private final List<File> m_SingleFrames;

	/**
	 * @param imageDate yyyyMMdd, 0 if unknown
	 * @param imageTime HHmmss
	 * @param singleFrames the files of a single-frame series starting with this file, null for a file of its own
	 */
	public DcmFileInfo(File file, String patientName, int imageDate, int imageTime, List<File> singleFrames) {
		m_File = file;
		m_PatientName = patientName;
		m_ImageDate = imageDate;
		m_ImageTime = imageTime;
		m_SingleFrames = singleFrames;
	}

	public File getFile() {
		return m_File;
	}

	public String getPatientName() {
		return m_PatientName;
	}

	/** The image date as shown; empty if unknown. */
	public String getDateAsString() {
		return m_ImageDate > 0 ? RxTimeTools.formatDate(m_ImageDate) : "";
	}

	public String getTimeAsString() {
		return m_ImageDate > 0 ? RxTimeTools.formatTimeWithSecs(m_ImageTime) : "";
	}

	public List<File> getSingleFrames() {
		return m_SingleFrames;
	}
}
