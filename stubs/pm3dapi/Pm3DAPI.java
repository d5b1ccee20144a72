// Stand-in for the client of the CBCT unit and its reconstruction PC (a device): the PC is this machine; an exposure makes a frame set of a generated jaw phantom, whose volume, projections and pan image are computed from it; its jaw tracking cameras are generated.
package pm3dapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The unit, once armed, exposes after a delay (system property pm3dapi.exposure.delay, ms, default
 * 2000) as many times as its program has exposures (pm3dapi.exposures, default 1; more make a
 * horizontal stitching series, each field of view 30 mm beside the last). Each exposure is a frame
 * set on the PC, named by its date and time (yyyyMMddHHmmss), kept while this program runs. The
 * phantom is a lower jaw arch of bone (2000) with a row of teeth (3000) in soft tissue (1000), air
 * 0, sampled at any voxel size. Only a PC on this machine answers. Its jaw tracking cameras (240 x
 * 376, 8-bit) film the lower jaw's marker, opening and closing up to 20 degrees every two seconds,
 * as a bright horizontal bar 4 rows lower per degree below row 188 (what the tracking library
 * stand-in, stubs/native/JT.c, reads).
 */
public class Pm3DAPI {

	/** Field of view (mm) and voxel size (um) of a reconstruction. */
	private static final int FOV_X = 40, FOV_Y = 40, FOV_Z = 30, VOXEL = 500;
	private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/** The frame sets of each PC (host:port): ID and field of view centre x (mm). */
	private static final Map<String, LinkedList<String[]>> FRAME_SETS = new HashMap<String, LinkedList<String[]>>();
	private static LocalDateTime s_LastExposure = LocalDateTime.MIN;

	private final String m_Host;
	private final int m_Port;
	private long m_JawTrackingStart;
	private long m_JawTrackingFrameMs;
	private long m_LastPair;

	public Pm3DAPI(Object owner, String host, int port) {
		m_Host = host;
		m_Port = port;
	}

	private static LinkedList<String[]> pc(String host, int port) throws IOException {
		if (host == null || host.isEmpty())
			throw new IOException("No reconstruction PC host");
		InetAddress address = InetAddress.getByName(host);
		if (!address.isLoopbackAddress() && !address.isAnyLocalAddress() && NetworkInterface.getByInetAddress(address) == null)
			throw new IOException("No reconstruction PC at " + host + ":" + port);
		synchronized (FRAME_SETS) {
			return FRAME_SETS.computeIfAbsent(host + ":" + port, k -> new LinkedList<String[]>());
		}
	}

	private String[] frameSet(String datasetID) {
		try {
			synchronized (FRAME_SETS) {
				for (String[] set : pc(m_Host, m_Port))
					if (set[0].equals(datasetID))
						return set;
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/** Arms the unit: it exposes after the delay, each exposure a new frame set. */
	public void prepareExposure(String host, int port) throws IOException {
		LinkedList<String[]> sets = pc(host, port);
		int count = Integer.getInteger("pm3dapi.exposures", 1);
		Thread unit = new Thread(() -> {
			try {
				for (int i = 0; i < count; i++) {
					Thread.sleep(Long.getLong("pm3dapi.exposure.delay", 2000));
					synchronized (FRAME_SETS) {
						LocalDateTime now = LocalDateTime.now().withNano(0);
						s_LastExposure = now.isAfter(s_LastExposure) ? now : s_LastExposure.plusSeconds(1);
						sets.add(new String[] { s_LastExposure.format(ID_FORMAT), Double.toString((i - (count - 1) / 2.0) * 30) });
					}
				}
			} catch (InterruptedException e) {
			}
		}, "CBCT unit");
		unit.setDaemon(true);
		unit.start();
	}

	/** The frame sets on the PC, as date-time keys; a SmartPan can be made of each one's projections. */
	public String[] getFrameSetList(String host, int port, boolean smartPan) throws IOException {
		LinkedList<String> ids = new LinkedList<String>();
		synchronized (FRAME_SETS) {
			for (String[] set : pc(host, port))
				ids.add(set[0]);
		}
		return ids.toArray(new String[0]);
	}

	/** The PC's clock, null when it cannot be read. */
	public String getRecPCTime(String host, int port) {
		try {
			pc(host, port);
			return LocalDateTime.now().format(ID_FORMAT);
		} catch (IOException e) {
			return null;
		}
	}

	/** The phantom's value at x, y, z (mm, unit coordinates). */
	static int phantom(double x, double y, double z) {
		double r = Math.hypot(x, y + 10);
		if (y > -10 && Math.abs(r - 25) < 5 && z > -12 && z < 0)
			return 2000;
		if (y > -10 && Math.abs(r - 25) < 3.5 && z >= 0 && z < 9) {
			double tooth = Math.atan2(y + 10, x) * 25 % 8;
			if (tooth > 1 && tooth < 7)
				return 3000;
		}
		return x * x / 2025 + (y + 5) * (y + 5) / 1600 + z * z / 625 < 1 ? 1000 : 0;
	}

	/** The phantom over x, y, z voxels of size (um) from the corner (um). */
	private static short[][] sample(int nx, int ny, int nz, double size, double x0, double y0, double z0) {
		short[][] data = new short[nz][nx * ny];
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++)
					data[z][y * nx + x] = (short) phantom((x0 + (x + 0.5) * size) / 1000, (y0 + (y + 0.5) * size) / 1000, (z0 + (z + 0.5) * size) / 1000);
		return data;
	}

	/**
	 * Reconstructs the frame set; retVal[0] gets the status (-1: no such data set), [1] to [3] the
	 * sizes, [4] the voxel size (um), [5] and [6] the field of view's centre x and y (um).
	 */
	public short[][] getReconstruction(int[] retVal, String datasetID) {
		String[] set = frameSet(datasetID);
		if (set == null) {
			retVal[0] = -1;
			return null;
		}
		int cx = (int) Math.round(Double.parseDouble(set[1]) * 1000);
		retVal[0] = 0;
		retVal[1] = FOV_X * 1000 / VOXEL;
		retVal[2] = FOV_Y * 1000 / VOXEL;
		retVal[3] = FOV_Z * 1000 / VOXEL;
		retVal[4] = VOXEL;
		retVal[5] = cx;
		retVal[6] = 0;
		return sample(retVal[1], retVal[2], retVal[3], VOXEL, cx - FOV_X * 500, -FOV_Y * 500, -FOV_Z * 500);
	}

	/**
	 * The raw data set of the frame set, a tar.gz of its projections (36 around the patient, 80 x
	 * 60 PGM each, 0.5 mm pixels) and a text of its geometry; null when there is none.
	 */
	public byte[] getDebugDataset(String host, int port, String datasetID) {
		String[] set = frameSet(datasetID);
		if (set == null)
			return null;
		double cx = Double.parseDouble(set[1]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			String info = "frameset=" + datasetID + "\nprojections=36\nwidth=80\nheight=60\npixel_um=500\ncentre_x_mm=" + set[1] + "\n";
			tarEntry(out, datasetID + "/frameset.txt", info.getBytes(StandardCharsets.US_ASCII));
			for (int p = 0; p < 36; p++) {
				double a = Math.toRadians(p * 10);
				ByteArrayOutputStream pgm = new ByteArrayOutputStream();
				pgm.write("P5\n80 60\n65535\n".getBytes(StandardCharsets.US_ASCII));
				for (int v = 0; v < 60; v++) {
					for (int u = 0; u < 80; u++) {
						double s = (u - 39.5) * 0.5, sum = 0;
						for (double t = -40; t < 40; t += 1)
							sum += phantom(cx + s * Math.cos(a) - t * Math.sin(a), s * Math.sin(a) + t * Math.cos(a), (29.5 - v) * 0.5);
						int value = (int) Math.min(65535, sum / 4);
						pgm.write(value >> 8);
						pgm.write(value);
					}
				}
				tarEntry(out, String.format("%s/proj_%03d.pgm", datasetID, p), pgm.toByteArray());
			}
			out.write(new byte[1024]);
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	private static void tarEntry(OutputStream out, String name, byte[] data) throws IOException {
		byte[] header = new byte[512];
		String[][] fields = { { "0", name }, { "100", "0000644" }, { "108", "0000000" }, { "116", "0000000" },
				{ "124", String.format("%011o", data.length) }, { "136", String.format("%011o", System.currentTimeMillis() / 1000) },
				{ "148", "        " }, { "156", "0" }, { "257", "ustar" }, { "263", "00" } };
		for (String[] f : fields) {
			byte[] b = f[1].getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(b, 0, header, Integer.parseInt(f[0]), b.length);
		}
		int sum = 0;
		for (byte b : header)
			sum += b & 0xff;
		byte[] check = String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(check, 0, header, 148, check.length);
		out.write(header);
		out.write(data);
		out.write(new byte[(512 - data.length % 512) % 512]);
	}

	/** The SmartPan image of the frame set (12 bits, 360 x 120): retVal[0] the status, [1] and [2] the sizes. */
	public short[] getSmartPanImage(int[] retVal, String datasetID) {
		String[] set = frameSet(datasetID);
		if (set == null) {
			retVal[0] = -1;
			return null;
		}
		retVal[0] = 0;
		retVal[1] = 360;
		retVal[2] = 120;
		short[] image = new short[360 * 120];
		for (int v = 0; v < 120; v++) {
			for (int u = 0; u < 360; u++) {
				// along the arch, right to left, across it from 15 to 40 mm
				double a = Math.PI * (359.5 - u) / 360, sum = 0;
				for (double r = 15; r < 40; r += 0.5)
					sum += phantom(r * Math.cos(a), r * Math.sin(a) - 10, (59.5 - v) * 0.25);
				image[v * 360 + u] = (short) Math.min(4095, sum / 20);
			}
		}
		return image;
	}

	/** A part of a frame set can be reconstructed again at a finer voxel size. */
	public boolean fastPartialHighResPossible(String datasetID, int[] detailedResults) {
		return frameSet(datasetID) != null;
	}

	/**
	 * Reconstructs the part x0-x1, y0-y1, z0-z1 (voxels of origVoxelSize) again at newVoxelSize;
	 * retVal[0] gets the status (-1: no such data set), [1] to [3] the sizes.
	 */
	public short[][] getPartOfAnOldReconstruction(int[] retVal, int x0, int x1, int y0, int y1, int z0, int z1, int origVoxelSize,
			int newVoxelSize, String datasetID) {
		String[] set = frameSet(datasetID);
		if (set == null || newVoxelSize <= 0) {
			retVal[0] = -1;
			return null;
		}
		retVal[0] = 0;
		retVal[1] = (x1 - x0) * origVoxelSize / newVoxelSize;
		retVal[2] = (y1 - y0) * origVoxelSize / newVoxelSize;
		retVal[3] = (z1 - z0) * origVoxelSize / newVoxelSize;
		double cx = Double.parseDouble(set[1]) * 1000;
		return sample(retVal[1], retVal[2], retVal[3], newVoxelSize, cx - FOV_X * 500 + x0 * (double) origVoxelSize,
				-FOV_Y * 500 + y0 * (double) origVoxelSize, -FOV_Z * 500 + z0 * (double) origVoxelSize);
	}

	/** The unit takes volumes only. */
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
