/*
 * Holds one DicomLogEntry as a Serializable value; getRawDicomLog returns the exact reference
 * passed to the constructor, null included.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.DicomLogEntry;

/** A DICOM log message to be stored. */
public class CLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private DicomLogEntry m_RawDicomLog;

	public CLogEntry(DicomLogEntry rawDicomLog) {
		m_RawDicomLog = rawDicomLog;
	}

	public DicomLogEntry getRawDicomLog() {
		return m_RawDicomLog;
	}
}
