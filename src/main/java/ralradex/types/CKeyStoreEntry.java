package ralradex.types;

import java.io.Serializable;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import ralradex.typesg.Certificate;
import ralradex.typesg.KeystoreEntry;

/** A key store entry: an alias, a private key and the certificate chain that goes with it. */
public class CKeyStoreEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private KeystoreEntry m_KeystoreEntry = new KeystoreEntry();
	private List<Certificate> m_Certificates = new ArrayList<Certificate>();

	public KeystoreEntry getKeystoreEntry() { return m_KeystoreEntry; }
	public String getAlias() { return m_KeystoreEntry.getAlias(); }
	public void setAlias(String alias) { m_KeystoreEntry.setAlias(alias); }
	public List<Certificate> getCertificates() { return m_Certificates; }
	public void setCertificates(List<Certificate> certificates) { m_Certificates = certificates; }

	/**
	 * Keeps the key in its PKCS#8 encoding. A key without that encoding is refused with an
	 * IllegalArgumentException; a null key throws a NullPointerException.
	 */
	public void setPrivateKey(PrivateKey key) {
		if (!"PKCS#8".equals(key.getFormat()) || key.getEncoded() == null)
			throw new IllegalArgumentException("Private key of format " + key.getFormat() + " is not supported");
		m_KeystoreEntry.setKeyAlgorithm(key.getAlgorithm());
		m_KeystoreEntry.setKeyData(key.getEncoded());
	}

	/** The subject names of the chain, one a line, the entry's own certificate first. */
	public String getCertificateChainName() {
		StringBuilder sb = new StringBuilder();
		for (Certificate cert : m_Certificates) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(cert.getSubjectName());
		}
		return sb.toString();
	}

	/** Takes over the stored state of the other entry, e.g. the one the server returns after storing. */
	public void updateContents(CKeyStoreEntry other) {
		m_KeystoreEntry = other.m_KeystoreEntry;
		m_Certificates = other.m_Certificates;
	}
}
