// Stand-in for the client of the reconstruction PC (the CBCT unit's reconstruction computer): no such computer can be reached here; its jaw tracking cameras are generated.
package pm3dapi;

import java.util.Arrays;

/**
 * Answers as a reconstruction PC that holds no frame sets or reconstructions: lists are empty,
 * data requests give nothing. Its jaw tracking cameras (240 x 376, 8-bit) film the lower jaw's
 * marker, opening and closing up to 20 degrees every two seconds, as a bright horizontal bar 4
 * rows lower per degree below row 188 (what the tracking library stand-in, stubs/native/JT.c, reads).
 */
public class Pm3DAPI {

	private final String m_Host;
	private final int m_Port;
	private long m_JawTrackingStart;
	private long m_JawTrackingFrameMs;
	private long m_LastPair;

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

	/** Starts the jaw tracking cameras at params[0] frames a second; below 0: not started. */
	public synchronized int initJawTracking(int[] params) {
		if (params == null || params.length < 1 || params[0] <= 0)
			return -1;
		m_JawTrackingFrameMs = 1000 / params[0];
		m_JawTrackingStart = m_LastPair = System.currentTimeMillis();
		return 0;
	}

	/** The next pair of camera images, null when none comes. */
	public byte[][] getJawTrackingPair() {
		long now;
		synchronized (this) {
			if (m_JawTrackingStart == 0)
				return null;
			now = Math.max(System.currentTimeMillis(), m_LastPair + m_JawTrackingFrameMs);
			m_LastPair = now;
		}
		try {
			Thread.sleep(Math.max(0, now - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			return null;
		}
		double degrees = 10 * (1 - Math.cos(Math.PI * (now - m_JawTrackingStart) / 1000.0));
		byte[][] pair = new byte[2][240 * 376];
		int row = 188 + (int) Math.round(degrees * 4);
		for (byte[] cam : pair)
			Arrays.fill(cam, row * 240, (row + 1) * 240, (byte) 255);
		return pair;
	}

	public synchronized void stopJawTracking() {
		m_JawTrackingStart = 0;
	}

	public void disconnect() {
	}

	@Override
	public String toString() {
		return "reconstruction PC " + m_Host + ":" + m_Port;
	}
}
