// Stand-in for the camera device of Processing's video library (processing.video.Capture, which reaches cameras through GStreamer 0.10, which Debian no longer has): the camera "Stand-in Camera" (or the ';'-separated list in INTRACAM_SOURCES) delivering generated 640x480 frames (a gradient, a bar moving across it) at 15 frames a second. It stands ahead of the class in the video jar on the class path.
package processing.video;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

public class Capture extends PImage implements PConstants {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;
	private static final long FRAME_MILLIS = 1000 / 15;

	private long m_Started = -1;
	private int m_Frame = -1;

	/** The names of the cameras. */
	public static String[] list() {
		String sources = System.getenv("INTRACAM_SOURCES");
		return (sources != null && !sources.isEmpty() ? sources : "Stand-in Camera").split(";");
	}

	public Capture(PApplet parent, String cameraName) {
		super(WIDTH, HEIGHT, RGB);
		this.parent = parent;
	}

	public void start() {
		m_Started = System.currentTimeMillis();
	}

	public void stop() {
		m_Started = -1;
	}

	public void dispose() {
		stop();
	}

	/** A new frame has come since the last read. */
	public boolean available() {
		return m_Started >= 0 && (System.currentTimeMillis() - m_Started) / FRAME_MILLIS > m_Frame;
	}

	/** Takes the newest frame into the pixels. */
	public void read() {
		if (m_Started < 0)
			return;
		m_Frame = (int) ((System.currentTimeMillis() - m_Started) / FRAME_MILLIS);
		int bar = (m_Frame * 8) % WIDTH;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				boolean inBar = x >= bar && x < bar + WIDTH / 16;
				int r = inBar ? 240 : 40 + 200 * x / WIDTH;
				int g = inBar ? 240 : 60 + 160 * y / HEIGHT;
				int b = inBar ? 240 : 90;
				pixels[y * WIDTH + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		updatePixels();
	}
}
