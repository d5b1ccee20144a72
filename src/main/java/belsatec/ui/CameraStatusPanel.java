/*
 * Keeps the camera's last reported stream, freeze, recording, display and photo state in one
 * shared instance and shows it as a status line and a thumbnail. Each callback sets its field
 * under the instance lock, then update formats the text on the caller's thread and passes only the
 * label change to the Swing event thread. Photos are read and scaled outside the lock, and only
 * the file name is stored under it.
 */
package belsatec.ui;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

/**
 * One line showing the network camera's state: stream, freeze, recording, display, and the last
 * photo as a thumbnail.
 */
public class CameraStatusPanel extends JPanel implements CameraStatusListener {
	private static final long serialVersionUID = 1L;
	private static final int THUMB_HEIGHT = 48;
	/**
	 * Created on the first getInstance call; the private constructor makes it the only instance.
	 */
	private static CameraStatusPanel m_Instance = null;

	private final JLabel m_StatusLabel = new JLabel();
	private final JLabel m_PhotoLabel = new JLabel();
	private boolean m_Stream = false;
	private boolean m_Freeze = false;
	private int m_RecordingLeft = 0;
	/**
	 * Shows display 1 until the camera reports another.
	 */
	private int m_Display = 1;
	private String m_LastPhoto = null;

	public static synchronized CameraStatusPanel getInstance() {
		if (m_Instance == null)
			m_Instance = new CameraStatusPanel();
		return m_Instance;
	}

	private CameraStatusPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		add(m_StatusLabel);
		add(m_PhotoLabel);
		update();
	}

	public synchronized String getStatusText() {
		return "Camera: stream " + (m_Stream ? "on" : "off") + (m_Freeze ? ", frozen" : "")
				+ (m_RecordingLeft > 0 ? ", recording " + m_RecordingLeft + " s left" : "") + ", display " + m_Display
				+ (m_LastPhoto == null ? "" : ", last photo " + m_LastPhoto);
	}

	/**
	 * The text is built here, on the caller's thread, so the label gets a snapshot: stream on,
	 * frozen and 5 s left give "Camera: stream on, frozen, recording 5 s left, display 1".
	 */
	private void update() {
		String text = getStatusText();
		SwingUtilities.invokeLater(() -> m_StatusLabel.setText(text));
	}

	@Override
	public void snapshotTaken(List<String> filenames) {
		// read now: the stream process removes its files when it ends
		for (String filename : filenames) {
			try {
				BufferedImage image = ImageIO.read(new File(filename));
				// ImageIO.read returns null when no reader knows the format, and such files are
				// skipped without a log line.
				if (image == null)
					continue;
				// A width of -1 keeps the aspect ratio, so a 640 x 480 photo becomes 64 x 48.
				Image thumb = image.getScaledInstance(-1, THUMB_HEIGHT, Image.SCALE_SMOOTH);
				synchronized (this) {
					m_LastPhoto = new File(filename).getName();
				}
				SwingUtilities.invokeLater(() -> m_PhotoLabel.setIcon(new ImageIcon(thumb)));
			} catch (IOException e) {
				RxLogWriter.writeLogMsg("Cannot read camera photo " + filename + ": " + e);
			}
		}
		// Called once after all files, so the text names the last readable photo.
		update();
	}

	@Override
	public synchronized void recordingStateChanged(int recordingLeft) {
		m_RecordingLeft = recordingLeft;
		update();
	}

	@Override
	public synchronized void freezeStateChanged(boolean freeze) {
		m_Freeze = freeze;
		update();
	}

	@Override
	public synchronized void displayChanged(int display) {
		m_Display = display;
		update();
	}

	@Override
	public synchronized void receivedStreamStatusChanged(int streamStatus) {
		// Any non-zero status counts as on.
		m_Stream = streamStatus != 0;
		update();
	}
}
