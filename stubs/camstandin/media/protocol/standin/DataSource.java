// Stand-in for a video capture device in JMF (locator standin://0), a device: delivers generated 640x480 RGB frames (a gradient, a bar moving across it) at 15 frames a second; stubs/camstandin/JmfRegistration.java registers it.
package camstandin.media.protocol.standin;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {

	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;
	public static final float FRAME_RATE = 15f;

	/** The one format of the device: 24-bit RGB, bytes in B, G, R order, rows top-down. */
	public static final RGBFormat FORMAT = new RGBFormat(new Dimension(WIDTH, HEIGHT), WIDTH * HEIGHT * 3, Format.byteArray, FRAME_RATE, 24, 3, 2, 1, 3,
			WIDTH * 3, Format.FALSE, Format.NOT_SPECIFIED);

	private final Stream m_Stream = new Stream();
	private boolean m_Connected;

	@Override
	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	@Override
	public void connect() throws IOException {
		m_Connected = true;
	}

	@Override
	public void disconnect() {
		m_Stream.stop();
		m_Connected = false;
	}

	@Override
	public void start() throws IOException {
		if (!m_Connected)
			throw new IOException("Not connected");
		m_Stream.start();
	}

	@Override
	public void stop() throws IOException {
		m_Stream.stop();
	}

	@Override
	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { m_Stream };
	}

	@Override
	public Object[] getControls() {
		return new Object[] { m_FormatControl };
	}

	@Override
	public Object getControl(String controlType) {
		return FormatControl.class.getName().equals(controlType) ? m_FormatControl : null;
	}

	@Override
	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	@Override
	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return CaptureDeviceManager.getDevice("Stand-in Camera");
	}

	@Override
	public FormatControl[] getFormatControls() {
		return new FormatControl[] { m_FormatControl };
	}

	private final FormatControl m_FormatControl = new FormatControl() {

		@Override
		public Format getFormat() {
			return FORMAT;
		}

		@Override
		public Format setFormat(Format format) {
			return format.matches(FORMAT) ? FORMAT : null;
		}

		@Override
		public Format[] getSupportedFormats() {
			return new Format[] { FORMAT };
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		// The argument is ignored, so isEnabled stays true, whereas the FormatControl interface of
		// JMF lets a caller disable the track this way.
		@Override
		public void setEnabled(boolean enabled) {
		}

		@Override
		public java.awt.Component getControlComponent() {
			return null;
		}
	};

	/** The frames, pushed to the handler by a thread of their own while started. */
	private static class Stream implements PushBufferStream, Runnable {

		private BufferTransferHandler m_Handler;
		private Thread m_Thread;
		private int m_Frame;

		synchronized void start() {
			if (m_Thread == null) {
				m_Thread = new Thread(this, "Stand-in JMF camera");
				m_Thread.setDaemon(true);
				m_Thread.start();
			}
		}

		synchronized void stop() {
			m_Thread = null;
		}

		@Override
		public void run() {
			while (m_Thread == Thread.currentThread()) {
				BufferTransferHandler handler = m_Handler;
				if (handler != null)
					handler.transferData(this);
				try {
					Thread.sleep((long) (1000 / FRAME_RATE));
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		@Override
		public void read(Buffer buffer) throws IOException {
			byte[] data = buffer.getData() instanceof byte[] && ((byte[]) buffer.getData()).length >= WIDTH * HEIGHT * 3 ? (byte[]) buffer.getData()
					: new byte[WIDTH * HEIGHT * 3];
			int bar = (m_Frame * 8) % WIDTH;
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					int i = 3 * (y * WIDTH + x);
					boolean inBar = x >= bar && x < bar + WIDTH / 16;
					data[i] = (byte) (inBar ? 240 : 90);
					data[i + 1] = (byte) (inBar ? 240 : 60 + 160 * y / HEIGHT);
					data[i + 2] = (byte) (inBar ? 240 : 40 + 200 * x / WIDTH);
				}
			}
			buffer.setData(data);
			buffer.setOffset(0);
			buffer.setLength(WIDTH * HEIGHT * 3);
			buffer.setFormat(FORMAT);
			buffer.setSequenceNumber(m_Frame);
			buffer.setTimeStamp((long) (m_Frame * 1e9 / FRAME_RATE));
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME);
			m_Frame++;
		}

		@Override
		public Format getFormat() {
			return FORMAT;
		}

		@Override
		public void setTransferHandler(BufferTransferHandler handler) {
			m_Handler = handler;
		}

		@Override
		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		@Override
		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		@Override
		public boolean endOfStream() {
			return false;
		}

		@Override
		public Object[] getControls() {
			return new Object[0];
		}

		@Override
		public Object getControl(String controlType) {
			return null;
		}
	}
}
