package ralradex.typesg;

import java.io.Serializable;

/** The stored row of a key store entry: its alias and private key (PKCS#8 encoding and algorithm). */
public class KeystoreEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_EntryID;
	private String m_Alias;
	private String m_KeyAlgorithm;
	private byte[] m_KeyData;

	/** 0 until the entry is stored. */
	public int getEntryID() { return m_EntryID; }
	public void setEntryID(int entryID) { m_EntryID = entryID; }
	public String getAlias() { return m_Alias; }
	public void setAlias(String alias) { m_Alias = alias; }
	public String getKeyAlgorithm() { return m_KeyAlgorithm; }
	public void setKeyAlgorithm(String keyAlgorithm) { m_KeyAlgorithm = keyAlgorithm; }
	public byte[] getKeyData() { return m_KeyData; }
	public void setKeyData(byte[] keyData) { m_KeyData = keyData; }
}
