// Stand-in for the x-ray sensor layer (DIDAPI) of the capture dialogs, a device: a sensor that, once armed, sees an exposure after a delay (system property didapi.exposure.delay, ms, default 2000) and delivers a generated 12-bit intraoral image (two teeth over bone with noise).
package romexisdidapiw;

import java.util.Random;

public class DidapiWrapper {

	public static final int OK = 0;
	public static final int ERR_NOT_INITIALIZED = 1;

	public static final int EVENT_NONE = 0;
	/** The sensor sees radiation. */
	public static final int EVENT_EXPOSURE = 1;
	/** The image of the exposure can be read. */
	public static final int EVENT_IMAGE_READY = 2;
	/** The exposure ended without an image. */
	public static final int EVENT_IMAGE_MISSED = 3;

	private static final int BITS_STORED = 12;

	private final Random m_Random = new Random();
	private boolean m_Initialized;
	private int m_Width;
	private int m_Height;
	private long m_ArmedAt = -1;
	private boolean m_ExposureSeen;
	private short[] m_Image;

	/**
	 * Opens the sensor for images of the type (3: intraoral) in the resolution mode (0: the
	 * sensor's binned size, else full size).
	 */
	public synchronized int init(short imageType, short resolutionMode) {
		m_Width = resolutionMode == 0 ? 512 : 1024;
		m_Height = resolutionMode == 0 ? 640 : 1280;
		m_Initialized = true;
		return OK;
	}

	/** Arms the sensor for the next exposure. */
	public synchronized int prepareExposure() {
		if (!m_Initialized)
			return ERR_NOT_INITIALIZED;
		m_ArmedAt = System.currentTimeMillis();
		m_ExposureSeen = false;
		m_Image = null;
		return OK;
	}

	/** Waits at most the time for the next event of the armed sensor. */
	public int waitEvent(int timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		long delay = Long.getLong("didapi.exposure.delay", 2000);
		while (System.currentTimeMillis() < end) {
			synchronized (this) {
				if (m_ArmedAt >= 0 && System.currentTimeMillis() >= m_ArmedAt + delay) {
					if (!m_ExposureSeen) {
						m_ExposureSeen = true;
						return EVENT_EXPOSURE;
					}
					m_Image = makeImage();
					m_ArmedAt = -1;
					return EVENT_IMAGE_READY;
				}
			}
			Thread.sleep(20);
		}
		return EVENT_NONE;
	}

	/** Disarms the sensor. */
	public synchronized void abortExposure() {
		m_ArmedAt = -1;
	}

	public synchronized void close() {
		m_ArmedAt = -1;
		m_Initialized = false;
	}

	/** The image of the last exposure, row by row, or null. */
	public synchronized short[] getImageData() {
		return m_Image;
	}

	public int getImageWidth() {
		return m_Width;
	}

	public int getImageHeight() {
		return m_Height;
	}

	public int getBitsStored() {
		return BITS_STORED;
	}

	/** Bone brighter than soft tissue, two crowns and roots brighter still; dark where nothing is between tube and sensor. */
	private short[] makeImage() {
		short[] data = new short[m_Width * m_Height];
		int max = (1 << BITS_STORED) - 1;
		for (int y = 0; y < m_Height; y++) {
			double fy = (double) y / m_Height;
			for (int x = 0; x < m_Width; x++) {
				double fx = (double) x / m_Width;
				double v = fy < 0.12 ? 0.08 : 0.35 + 0.1 * Math.sin(fx * 17) * Math.cos(fy * 11);
				for (int t = 0; t < 2; t++) {
					double cx = 0.3 + 0.4 * t;
					double dx = (fx - cx) / 0.14;
					double crown = dx * dx + Math.pow((fy - 0.3) / 0.18, 2);
					double root = Math.pow((fx - cx) / 0.06, 2) + Math.pow((fy - 0.65) / 0.3, 2);
					if (crown < 1)
						v = Math.max(v, 0.9 - 0.1 * crown);
					else if (root < 1)
						v = Math.max(v, 0.7 - 0.1 * root);
				}
				int value = (int) (v * max + m_Random.nextGaussian() * 40);
				data[y * m_Width + x] = (short) Math.max(0, Math.min(max, value));
			}
		}
		return data;
	}
}
