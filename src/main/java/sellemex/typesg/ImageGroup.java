package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a group of images (e.g. the segments or operation steps of a surgery plan). */
public class ImageGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ImageGroupID;
	private int m_GroupType;
	private String m_GroupName;
	private int m_Status;
	/** Set by the setters; a row that came over the wire is clean. */
	private transient boolean m_Dirty;

	public int getImageGroupID() {
		return m_ImageGroupID;
	}

	public void setImageGroupID(int value) {
		m_ImageGroupID = value;
		m_Dirty = true;
	}

	public int getGroupType() {
		return m_GroupType;
	}

	public void setGroupType(int value) {
		m_GroupType = value;
		m_Dirty = true;
	}

	public String getGroupName() {
		return m_GroupName;
	}

	public void setGroupName(String value) {
		m_GroupName = value;
		m_Dirty = true;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
		m_Dirty = true;
	}

	/** Marks the row as matching the stored one. */
	public void setClean() {
		m_Dirty = false;
	}
}
