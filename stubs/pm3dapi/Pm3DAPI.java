// Stand-in for the client of the reconstruction PC (the CBCT unit's reconstruction computer): no such computer can be reached here.
package pm3dapi;

/**
 * Answers as a reconstruction PC that holds no frame sets or reconstructions and has no jaw
 * tracking cameras: lists are empty, data requests give nothing, the jaw tracking start fails.
 */
public class Pm3DAPI {

	private final String m_Host;
	private final int m_Port;

	public Pm3DAPI(Object owner, String host, int port) {
		m_Host = host;
		m_Port = port;
	}

	/** The frame sets on the PC, as date-time keys. */
	public String[] getFrameSetList(String host, int port, boolean smartPan) {
		return new String[0];
	}

	/** The PC's clock, null when it cannot be read. */
	public String getRecPCTime(String host, int port) {
		return null;
	}

	/** The raw data set of the frame set, null when there is none. */
	public byte[] getDebugDataset(String host, int port, String datasetID) {
		return null;
	}

	public boolean fastPartialHighResPossible(String datasetID, int[] detailedResults) {
		return false;
	}

	/** Reconstructs a part of the data set again; retVal[0] gets the status, -1: no such data set. */
	public short[][] getPartOfAnOldReconstruction(int[] retVal, int x0, int x1, int y0, int y1, int z0, int z1, int origVoxelSize,
			int newVoxelSize, String datasetID) {
		retVal[0] = -1;
		return null;
	}

	public boolean wasIt2DImage() {
		return false;
	}

	/** Starts the jaw tracking cameras; below 0: not started. */
	public int initJawTracking(int[] params) {
		return -1;
	}

	/** The next pair of camera images, null when none comes. */
	public byte[][] getJawTrackingPair() {
		return null;
	}

	public void stopJawTracking() {
	}

	public void disconnect() {
	}

	@Override
	public String toString() {
		return "reconstruction PC " + m_Host + ":" + m_Port;
	}
}
