package ralradex.tools;

import java.io.Serializable;

/** What a receiver's cloud account asks of the cases sent to it. */
public class CloudCaseParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int m_EncryptionMethod;

	public CloudCaseParams(int encryptionMethod) {
		m_EncryptionMethod = encryptionMethod;
	}

	/** How the case password is made (CloudTools.createUniqueCasePassword). */
	public int getEncryptionMethod() {
		return m_EncryptionMethod;
	}
}
