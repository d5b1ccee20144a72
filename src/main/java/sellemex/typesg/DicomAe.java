/*
 * Holds one DICOM application entity as a serializable value. The three-argument constructor fills
 * the title, host and port, and getters read them back; the class has no setters.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a DICOM application entity: title, host and port. */
public class DicomAe implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_AeTitle;
	private String m_HostName;
	private int m_PortNumber;
	/**
	 * No constructor or method of this class assigns it, so it stays null unless a deserialized
	 * instance carried a value.
	 */
	private String m_TransferSyntaxes;

	public DicomAe() {
	}

	public DicomAe(String aeTitle, String hostName, int portNumber) {
		m_AeTitle = aeTitle;
		m_HostName = hostName;
		m_PortNumber = portNumber;
	}

	public String getAeTitle() {
		return m_AeTitle;
	}

	public String getHostName() {
		return m_HostName;
	}

	public int getPortNumber() {
		return m_PortNumber;
	}

	public String getTransferSyntaxes() {
		return m_TransferSyntaxes;
	}
}
