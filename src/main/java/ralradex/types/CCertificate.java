package ralradex.types;

import java.io.Serializable;

import ralradex.typesg.Certificate;

/** A certificate of the trust store or of a key store entry, as lists hold and show it. */
public class CCertificate implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int CERTIFICATE_TYPE_TRUSTSTORE = 1;
	public static final int CERTIFICATE_TYPE_KEYSTORE = 2;

	private Certificate m_Certificate;

	public CCertificate(Certificate certificate) {
		m_Certificate = certificate;
	}

	public Certificate getCertificate() { return m_Certificate; }

	/** The subject name, as the certificate lists show it. */
	@Override
	public String toString() {
		return m_Certificate.getSubjectName();
	}
}
