/*
 * Wraps a push-buffer capture source so its frames can be watched and snapshotted while they still
 * flow to a downstream reader. getStreams wraps each inner stream in a MonitorStream, which makes
 * itself the inner stream's transfer handler. Each frame the device pushes is read there, kept as
 * the shared last buffer, announced to the MonitorPanel for a repaint and, only while this source
 * is started and a reader has set its handler, handed on through a one-slot pending buffer.
 * Lifecycle calls, content type, duration and the capture-device queries go straight to the
 * wrapped source.
 */
package renvitec.cam;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;
import javax.swing.JPanel;

/**
 * A capture data source that passes the frames of a capture device on (while started) and keeps the last one:
 * its "MonitorStream" control shows them live, getLastImage gives the last one, and while it is
 * disabled no frame is passed on or kept (the picture stands still).
 */
public class MonitorCDS extends PushBufferDataSource implements CaptureDevice {

	private final PushBufferDataSource m_Source;
	private PushBufferStream[] m_Streams;
	/**
	 * Read on the transfer thread for each frame; volatile because callers on other threads flip
	 * it.
	 */
	private volatile boolean m_Enabled = true;
	/**
	 * Written by start and stop, read on the transfer thread to decide whether a frame is
	 * forwarded.
	 */
	private volatile boolean m_Started = false;
	/**
	 * Written by the transfer thread and read by getLastImage and the panel's paint on other
	 * threads.
	 */
	private volatile Buffer m_LastBuffer;
	private final MonitorPanel m_Monitor = new MonitorPanel();

	public MonitorCDS(DataSource source) {
		// The cast makes the constructor throw ClassCastException unless the source is a
		// PushBufferDataSource; the capture-device methods later also cast it to CaptureDevice.
		m_Source = (PushBufferDataSource) source;
	}

	/** Stops (false) or restarts (true) the frames. */
	public void setEnabled(boolean enabled) {
		m_Enabled = enabled;
	}

	/** The last frame that came while enabled, or null. */
	public BufferedImage getLastImage() {
		// Reading the volatile field once keeps a frame that arrives meanwhile from swapping the
		// buffer between the null check and the decode.
		Buffer buffer = m_LastBuffer;
		if (buffer == null) {
			return null;
		}
		// The frame is converted with its own video format; if the conversion yields null, that
		// null is what the caller gets.
		Image image = new BufferToImage((VideoFormat) buffer.getFormat()).createImage(buffer);
		if (image == null || image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// Other Image kinds are drawn into a new RGB image of the same size, so the result is a
		// BufferedImage or null.
		BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		bimage.getGraphics().drawImage(image, 0, 0, null);
		return bimage;
	}

	@Override
	public PushBufferStream[] getStreams() {
		// The wrappers are built once, one per inner stream and in the same order; each
		// constructor registers itself as the inner stream's handler, so building them again would
		// replace the handlers.
		if (m_Streams == null) {
			PushBufferStream[] inner = m_Source.getStreams();
			m_Streams = new PushBufferStream[inner.length];
			for (int n = 0; n < inner.length; n++) {
				m_Streams[n] = new MonitorStream(inner[n]);
			}
		}
		return m_Streams;
	}

	@Override
	public String getContentType() {
		return m_Source.getContentType();
	}

	@Override
	public void connect() throws IOException {
		m_Source.connect();
	}

	@Override
	public void disconnect() {
		m_Source.disconnect();
	}

	@Override
	public void start() throws IOException {
		m_Source.start();
		// Set only after the wrapped source started without throwing.
		m_Started = true;
	}

	@Override
	public void stop() throws IOException {
		// Cleared before the source stops, so frames it still delivers are kept but no longer
		// forwarded.
		m_Started = false;
		m_Source.stop();
	}

	@Override
	public Object[] getControls() {
		// The result is the inner controls followed by the monitor panel; with 3 inner controls
		// the array has 4 entries and the panel sits at index 3.
		Object[] inner = m_Source.getControls();
		Object[] controls = new Object[inner.length + 1];
		System.arraycopy(inner, 0, controls, 0, inner.length);
		controls[inner.length] = m_Monitor;
		return controls;
	}

	@Override
	public Object getControl(String controlType) {
		// Both the short name and the MonitorControl class name return the panel; any other type
		// is asked of the wrapped source.
		if ("MonitorStream".equals(controlType) || MonitorControl.class.getName().equals(controlType)) {
			return m_Monitor;
		}
		return m_Source.getControl(controlType);
	}

	@Override
	public Time getDuration() {
		return m_Source.getDuration();
	}

	@Override
	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return ((CaptureDevice) m_Source).getCaptureDeviceInfo();
	}

	@Override
	public FormatControl[] getFormatControls() {
		return ((CaptureDevice) m_Source).getFormatControls();
	}

	/** Reads the frames of one stream as they come, keeps the last one while enabled and passes them on. */
	private class MonitorStream implements PushBufferStream, BufferTransferHandler {

		private final PushBufferStream m_Stream;
		private BufferTransferHandler m_Handler;
		/**
		 * One-slot handoff: filled just before the downstream handler is called, then taken and
		 * cleared by read.
		 */
		private Buffer m_Pending;

		MonitorStream(PushBufferStream stream) {
			m_Stream = stream;
			m_Stream.setTransferHandler(this);
		}

		@Override
		public void transferData(PushBufferStream stream) {
			// A fresh Buffer for each frame, so the one kept as the last frame is not overwritten
			// by the next read.
			Buffer buffer = new Buffer();
			try {
				m_Stream.read(buffer);
			} catch (IOException e) {
				return;
			}
			// A read failure, a discarded buffer or a disabled source drops the frame here, so the
			// last frame stays as it was.
			if (!m_Enabled || buffer.isDiscard()) {
				return;
			}
			// Only video frames become the last frame; frames of other formats are still
			// forwarded.
			if (buffer.getFormat() instanceof VideoFormat) {
				m_LastBuffer = buffer;
				m_Monitor.frameArrived();
			}
			// only a started reader (a started processor) takes frames, else they would wait for it
			if (m_Handler != null && m_Started) {
				// The downstream handler then calls read on this stream, which takes this buffer
				// from the slot.
				m_Pending = buffer;
				m_Handler.transferData(this);
			}
		}

		@Override
		public void read(Buffer buffer) throws IOException {
			Buffer pending = m_Pending;
			// With nothing pending, the caller gets a discard buffer instead of stale data.
			if (pending == null) {
				buffer.setDiscard(true);
				return;
			}
			buffer.copy(pending);
			// Clearing the slot keeps the same frame from being delivered twice.
			m_Pending = null;
		}

		@Override
		public void setTransferHandler(BufferTransferHandler handler) {
			m_Handler = handler;
		}

		@Override
		public Format getFormat() {
			return m_Stream.getFormat();
		}

		@Override
		public ContentDescriptor getContentDescriptor() {
			return m_Stream.getContentDescriptor();
		}

		@Override
		public long getContentLength() {
			return m_Stream.getContentLength();
		}

		@Override
		public boolean endOfStream() {
			return m_Stream.endOfStream();
		}

		@Override
		public Object[] getControls() {
			return m_Stream.getControls();
		}

		@Override
		public Object getControl(String controlType) {
			return m_Stream.getControl(controlType);
		}
	}

	/** The monitor control: a component showing the frames as they come. */
	private class MonitorPanel implements MonitorControl {

		/**
		 * False until the control is enabled; while false, frames cause no repaint and paint draws
		 * nothing.
		 */
		private volatile boolean m_Showing = false;
		private final JPanel m_Panel = new JPanel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The last frame is decoded on each paint and drawn unscaled at the top left.
				BufferedImage image = m_Showing ? getLastImage() : null;
				if (image != null) {
					g.drawImage(image, 0, 0, this);
				}
			}
		};

		void frameArrived() {
			if (m_Showing) {
				m_Panel.repaint();
			}
		}

		/** Showing the frames starts the capture device. */
		@Override
		public boolean setEnabled(boolean enabled) {
			// Disabling only hides the frames and does not stop the source; if starting the source
			// fails, the result is false.
			m_Showing = enabled;
			if (enabled) {
				try {
					m_Source.start();
				} catch (IOException e) {
					m_Showing = false;
				}
			}
			return m_Showing;
		}

		@Override
		public float setPreviewFrameRate(float rate) {
			// The requested rate is reported back unchanged; no rate is applied.
			return rate;
		}

		@Override
		public Component getControlComponent() {
			// The size comes from the first inner stream's video format; with no stream or no
			// size, the panel keeps its current size.
			Format format = m_Source.getStreams().length > 0 ? m_Source.getStreams()[0].getFormat() : null;
			if (format instanceof VideoFormat && ((VideoFormat) format).getSize() != null) {
				Dimension size = ((VideoFormat) format).getSize();
				m_Panel.setPreferredSize(size);
				m_Panel.setSize(size);
			}
			return m_Panel;
		}
	}
}
