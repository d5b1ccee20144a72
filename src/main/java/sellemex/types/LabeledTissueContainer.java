package sellemex.types;

import java.io.Serializable;

/** A volume with one tissue label per voxel, for the soft tissue simulation. */
public class LabeledTissueContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] m_FullTissueArray;
	private int m_SizeX;
	private int m_SizeY;
	private int m_SizeZ;

	/** One label per voxel, frame by frame (index x + sizeX * (y + sizeY * z)). */
	public byte[] getFullTissueArray() {
		return m_FullTissueArray;
	}

	public void setFullTissueArray(byte[] labels, int sizeX, int sizeY, int sizeZ) {
		m_FullTissueArray = labels;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
	}
}
