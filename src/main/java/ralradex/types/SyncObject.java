package ralradex.types;

import java.io.Serializable;

/** A stored row as database synchronisation handles it: its key, history ID and change IDs. */
public class SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_PrimaryKey;
	private int m_HistoryID;
	private int m_LocalChangeID;
	private int m_MasterChangeID;
	private int m_OriginalLocalID;

	public void setPrimaryKey(int primaryKey) { m_PrimaryKey = primaryKey; }
	public void setHistoryID(int historyID) { m_HistoryID = historyID; }
	public void setLocalChangeID(int localChangeID) { m_LocalChangeID = localChangeID; }
	public void setMasterChangeID(int masterChangeID) { m_MasterChangeID = masterChangeID; }
	public void setOriginalLocalID(int originalLocalID) { m_OriginalLocalID = originalLocalID; }
}
