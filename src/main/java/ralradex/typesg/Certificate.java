/*
 * Holds one certificate's stored fields as plain values, and keeps a dirty flag that tells whether
 * any field has changed since the row last matched storage. Every setter marks the row dirty, even
 * when it sets the same value again. Only setClean clears the flag.
 */
package ralradex.typesg;

import java.io.Serializable;

/**
 * The stored row of an X.509 certificate: serial, signature algorithm, issuer, subject, validity
 * as yyyyMMdd and HHmmss ints, and the DER encoding.
 */
public class Certificate implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_CertificateID;
	private int m_CertificateType;
	private String m_CertificateSerial;
	private String m_AlgorithmName;
	private String m_AlgorithmOid;
	private String m_IssuerName;
	private String m_SubjectName;
	/**
	 * NotBefore and NotAfter dates are packed yyyyMMdd and times HHmmss, so an ordering check
	 * compares the dates first and the times only when the dates are equal.
	 */
	private int m_NotBeforeDate;
	private int m_NotBeforeTime;
	private int m_NotAfterDate;
	private int m_NotAfterTime;
	private byte[] m_CertificateData;
	/**
	 * Starts false, so a new row counts as clean until its first setter call.
	 */
	private boolean m_Dirty;

	public int getCertificateID() { return m_CertificateID; }
	public void setCertificateID(int certificateID) { m_CertificateID = certificateID; m_Dirty = true; }
	public int getCertificateType() { return m_CertificateType; }
	public void setCertificateType(int certificateType) { m_CertificateType = certificateType; m_Dirty = true; }
	public void setCertificateSerial(String serial) { m_CertificateSerial = serial; m_Dirty = true; }
	public void setAlgorithmName(String algorithmName) { m_AlgorithmName = algorithmName; m_Dirty = true; }
	public void setAlgorithmOid(String algorithmOid) { m_AlgorithmOid = algorithmOid; m_Dirty = true; }
	public void setIssuerName(String issuerName) { m_IssuerName = issuerName; m_Dirty = true; }
	public String getSubjectName() { return m_SubjectName; }
	public void setSubjectName(String subjectName) { m_SubjectName = subjectName; m_Dirty = true; }
	public void setNotBeforeDate(int date) { m_NotBeforeDate = date; m_Dirty = true; }
	public void setNotBeforeTime(int time) { m_NotBeforeTime = time; m_Dirty = true; }
	public void setNotAfterDate(int date) { m_NotAfterDate = date; m_Dirty = true; }
	public void setNotAfterTime(int time) { m_NotAfterTime = time; m_Dirty = true; }
	/** The DER encoding. */
	public byte[] getCertificateData() { return m_CertificateData; }
	/**
	 * The array is kept as given, not copied, so later changes the caller makes to it show in this
	 * row without marking it dirty.
	 */
	public void setCertificateData(byte[] data) { m_CertificateData = data; m_Dirty = true; }

	/** Marks the row as matching the stored one. */
	public void setClean() { m_Dirty = false; }
}
