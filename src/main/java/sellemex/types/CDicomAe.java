package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.DicomAe;

/** A DICOM peer (application entity) with the transfer syntaxes to offer it. */
public class CDicomAe implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String[] UNCOMPRESSED = { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2" };

	private DicomAe m_Ae;

	public CDicomAe() {
	}

	public CDicomAe(DicomAe ae) {
		m_Ae = ae;
	}

	public DicomAe getAe() {
		return m_Ae;
	}

	/**
	 * The transfer syntax UIDs set for the peer (separated by ';', ',' or blanks).
	 *
	 * @param uncompressedIfNone without any set, offer explicit and implicit VR little endian (else null)
	 */
	public String[] getTransferSyntaxes(boolean uncompressedIfNone) {
		String syntaxes = m_Ae != null ? m_Ae.getTransferSyntaxes() : null;
		if (syntaxes != null && !syntaxes.trim().isEmpty()) {
			return syntaxes.trim().split("[;,\\s]+");
		}
		return uncompressedIfNone ? UNCOMPRESSED.clone() : null;
	}
}
