/*
 * The stream process. main takes the single-instance lock through SelfCheck. start then builds the
 * video window on the event thread, optionally plays the first stream URL, and connects back to
 * the host on localhost. Host requests and most control panel buttons are queued on the single
 * worker thread, which does the work and sends the matching response. Swing changes go to the
 * event thread, and all host messages pass through send. exit closes the window, the connection
 * and the lock once, then ends the JVM.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.selfcheck.SelfCheck;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.client.StreamingClient;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ralradex.tools.process_starter.StreamCommandLine;

/**
 * The stream process: plays the camera's stream in a window and does what the host asks over the
 * JSON link (see StreamProcessConnection). Arguments are those of StreamCommandLine.
 */
public class StreamApp implements StreamProcessClientConnection.Listener, SelfCheck.Listener, SimpleControlPanel.Listener,
		StreamingClient.StreamStatusListener, SnapshotTaker.Listener {
	private static final Logger logger = Logger.getLogger(StreamApp.class);

	/** Longest recording, counted down in the recording status. */
	protected static final int MAX_RECORDING_SECONDS = 60;
	/**
	 * Retries after the first attempt, 250 ms apart: 21 attempts and at most about 5 s of waiting
	 * before connect throws.
	 */
	protected static final int CONNECT_TRIES = 20;

	/** The debug control panel under the video. */
	public static class ControlPanel extends SimpleControlPanel {
		private static final long serialVersionUID = 1L;

		public ControlPanel(Listener listener) {
			super(listener);
			init();
		}
	}

	protected final StreamCommandLine m_commandLine;
	protected final StreamSource m_source;
	/**
	 * A single thread, so host requests, button actions and recording countdown ticks run one at a
	 * time in submission order.
	 */
	protected final ScheduledExecutorService m_worker = Executors.newSingleThreadScheduledExecutor();
	protected final SnapshotTaker m_snapshotTaker = new SnapshotTaker();
	protected StreamProcessClientConnection m_connection = null;
	protected SelfCheck m_selfCheck = null;
	protected DefaultVideoFrame m_frame = null;
	protected ControlPanel m_controlPanel = null;
	protected StreamingClient m_streamingClient = null;
	protected String m_patient = null;
	protected String m_nextMode = null;
	protected boolean m_freeze = false;
	protected int m_recordingLeft = 0;
	protected String m_recordingFile = null;
	private ScheduledFuture<?> m_countdown = null;
	/**
	 * Volatile because exit is reached from several threads. Once it is set, repeated exit calls
	 * return early.
	 */
	protected volatile boolean m_closing = false;

	public StreamApp(StreamCommandLine commandLine) {
		m_commandLine = commandLine;
		m_source = new StreamSource() {
			public String getName() { return "Camera"; }
			public List<String> getStreamUrls() { return m_commandLine.getStreamUrls(); }
			public List<String> getSnapshotUrls() { return m_commandLine.getSnapshotUrls(); }
			public String getSerialNumber() { return null; }
		};
		m_nextMode = SystemProperty.getString("solanna.mode", StreamingClient.MODE_DEFAULT);
	}

	public static void main(String[] args) throws Exception {
		StreamCommandLine commandLine = new StreamCommandLine(args);
		if (commandLine.getLanguage() != null) {
			Locale.setDefault(new Locale(commandLine.getLanguage()));
		}
		StreamApp app = new StreamApp(commandLine);
		// Exit code 1 when the lock stays held; start is never reached.
		if (!app.lock()) {
			logger.error("Another stream process holds the self check port and did not close");
			System.exit(1);
		}
		app.start();
	}

	/**
	 * Takes the single-instance lock; a running stream process is asked to close first.
	 * @return false when the other process did not close within 10 s.
	 */
	public boolean lock() throws InterruptedException {
		m_selfCheck = new SelfCheck(this, m_commandLine.getSelfCheckPort());
		if (!m_selfCheck.isAlreadyRunning()) {
			return true;
		}
		m_selfCheck.requestOtherToClose();
		// After the close request, the port is polled every 100 ms, 100 times, which gives the 10
		// s limit.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			if (!m_selfCheck.isAlreadyRunning()) {
				selfCheckOtherHasClosed();
				return true;
			}
		}
		return false;
	}

	/** Opens the (hidden unless asked to show) video window, loads libvlc and connects to the host. */
	public void start() throws Exception {
		// invokeAndWait makes sure the frame, the control panel and the streaming client exist
		// before playback or the host link start; later handlers use m_frame without checks.
		SwingUtilities.invokeAndWait(() -> {
			m_frame = new DefaultVideoFrame("Camera", GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().getDefaultConfiguration());
			m_controlPanel = new ControlPanel(this);
			m_controlPanel.setStreamSource(m_source);
			m_frame.updateControlPanel(m_controlPanel);
			m_streamingClient = new StreamingClient(m_frame, this, m_nextMode);
			try {
				Component video = m_streamingClient.init();
				video.setPreferredSize(new java.awt.Dimension(640, 480));
				m_frame.setVideoComponent(video);
			} catch (Exception | UnsatisfiedLinkError e) {
				// without libvlc the process still takes photos from the snapshot URLs
				logger.error("No video playback: " + e.toString());
				// With a null client, playback, freezing and recording skip the video, and
				// takePhoto falls back to the snapshot URLs.
				m_streamingClient = null;
			}
			m_frame.setVisible(m_commandLine.getShowWindow());
		});
		if (m_commandLine.getShowWindow()) {
			m_worker.submit(this::playStream);
		}
		// A port of 0 or less runs without a host link, and send then does nothing.
		if (m_commandLine.getPort() > 0) {
			connect(m_commandLine.getPort());
		}
	}

	protected void connect(int port) throws IOException, InterruptedException {
		Socket socket = null;
		// Keeps trying until a socket opens; the last failure is thrown to start and on to main.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getByName("localhost"), port);
			} catch (IOException e) {
				if (i >= CONNECT_TRIES) {
					throw e;
				}
				Thread.sleep(250);
			}
		}
		m_connection = new StreamProcessClientConnection(this);
		m_connection.setConnectedBearer(new SocketBearer(socket));
		// start is called only after the bearer is set.
		m_connection.start();
	}

	protected void playStream() {
		List<String> urls = m_commandLine.getStreamUrls();
		// Without a video client or stream URLs there is nothing to play, and the window stays as
		// it is.
		if (m_streamingClient == null || urls == null || urls.isEmpty()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			m_frame.setVisible(true);
			m_streamingClient.setMode(m_nextMode);
			// Only the first stream URL is played, and the mode the host chose last is set before
			// it.
			m_streamingClient.play(urls.get(0));
		});
	}

	/** Sends one message to the host; messages go out whole, one at a time. */
	protected interface Send {
		void send(StreamProcessClientConnection c) throws IOException;
	}

	protected void send(Send s) {
		if (m_connection == null) {
			return;
		}
		// Locking on the connection keeps whole messages from the worker, the event thread and
		// other callers from interleaving. An IOException is only logged.
		synchronized (m_connection) {
			try {
				s.send(m_connection);
			} catch (IOException e) {
				logger.warn("Sending to host failed: " + e.toString());
			}
		}
	}

	@Override
	public void onStreamConnected() {
		logger.debug("Connected to host");
	}

	@Override
	public void onStreamDisconnected() {
		logger.debug("Host disconnected");
		// Losing the host ends this process.
		exit();
	}

	@Override
	public void onPatientChanged(String patientName) {
		m_worker.submit(() -> {
			m_patient = patientName;
			SwingUtilities.invokeLater(() -> m_frame.setTitle(patientName == null ? "Camera" : "Camera - " + patientName));
			// The response goes out after the patient is stored, even though the title change may
			// still be queued on the event thread.
			send(c -> c.sendPatientChangedResponse());
		});
	}

	@Override
	public void onStartRequest(String cameraName) {
		m_worker.submit(() -> {
			logger.debug("Start for " + cameraName);
			playStream();
			send(c -> c.sendStartResponse());
		});
	}

	@Override
	public void onStreamCommand(int command, String payload) {
		// Commands above SOLANNA_RESPONSE_BASE are answers to this process's own messages and are
		// dropped. Requests go to the worker in arrival order.
		if (command > StreamProcessConnection.SOLANNA_RESPONSE_BASE) {
			// the host's answer to a message of ours
			return;
		}
		m_worker.submit(() -> handleCommand(command, payload));
	}

	protected void handleCommand(int command, String payload) {
		switch (command) {
			case StreamProcessConnection.SOLANNA_PHOTO_REQUEST:
				takePhoto(null);
				send(c -> c.sendPhotoResponse());
				break;
			case StreamProcessConnection.SOLANNA_FREEZE_ON_REQUEST:
				setFreeze(true);
				send(c -> c.sendFreezeOnResponse());
				break;
			case StreamProcessConnection.SOLANNA_FREEZE_OFF_REQUEST:
				setFreeze(false);
				send(c -> c.sendFreezeOffResponse());
				break;
			case StreamProcessConnection.SOLANNA_START_RECORDING_REQUEST:
				SwingUtilities.invokeLater(() -> m_controlPanel.setRecording(true));
				send(c -> c.sendStartRecordingResponse());
				break;
			case StreamProcessConnection.SOLANNA_STOP_RECORDING_REQUEST:
				SwingUtilities.invokeLater(() -> m_controlPanel.setRecording(false));
				send(c -> c.sendStopRecordingResponse());
				break;
			case StreamProcessConnection.SOLANNA_GENERIC_COMMAND_REQUEST:
				logger.info("Generic command: " + payload);
				send(c -> c.sendGenericCommandResponse());
				break;
			case StreamProcessConnection.SOLANNA_MODE_REQUEST:
				// Applied to the running stream at once, and also kept for the next start.
				m_nextMode = payload;
				if (m_streamingClient != null && payload != null) {
					SwingUtilities.invokeLater(() -> m_streamingClient.setMode(payload));
				}
				send(c -> c.sendModeResponse());
				break;
			case StreamProcessConnection.SOLANNA_NEXTMODE_REQUEST:
				// takes effect at the next start of the stream
				m_nextMode = payload;
				send(c -> c.sendNextModeResponse());
				break;
			case StreamProcessConnection.SOLANNA_CLOSE_REQUEST:
				// The stopped status and the close response are sent before exit closes the
				// connection and ends the JVM.
				reportStopped();
				send(c -> c.sendCloseResponse());
				exit();
				break;
			default:
				logger.debug("Unknown command " + command);
		}
	}

	/**
	 * Takes a photo from the given snapshot URL, else the frozen picture, else from all the
	 * camera's snapshot URLs, else from the video.
	 */
	protected void takePhoto(String snapshotUrl) {
		// Example: with no URL given, the picture frozen and a video client present, the photo
		// comes from the client rather than the camera's snapshot URLs.
		List<String> urls = m_commandLine.getSnapshotUrls();
		if (snapshotUrl != null) {
			// A one-off source wraps a URL chosen on the panel, so it takes the same path as the
			// camera's URLs.
			m_snapshotTaker.takeFromAndWait(new OverriddenStreamSource(null, snapshotUrl), this);
		} else if (m_freeze && m_streamingClient != null) {
			m_snapshotTaker.takeFrom(m_streamingClient, this);
		} else if (urls != null && !urls.isEmpty()) {
			m_snapshotTaker.takeFromAndWait(m_source, this);
		} else if (m_streamingClient != null) {
			m_snapshotTaker.takeFrom(m_streamingClient, this);
		}
	}

	@Override
	public void snapshotTaken(SnapshotTaker parent, String mappingUrl, String filename) {
		logger.debug("Snapshot " + filename + " from " + mappingUrl);
		send(c -> c.sendSnapshotTaken(parent, mappingUrl, filename));
	}

	@Override
	public void snapshotFailed(SnapshotTaker parent, String mappingUrl, String filename, int responseCode, String responseMessage) {
		// Failures are only logged; the host gets no message.
		logger.warn("Snapshot from " + mappingUrl + " failed: " + responseCode + " " + responseMessage);
	}

	protected void setFreeze(boolean freeze) {
		m_freeze = freeze;
		if (m_streamingClient != null) {
			SwingUtilities.invokeLater(() -> m_streamingClient.freeze(freeze));
		}
		// The host is told the freeze state even when there is no video client.
		send(c -> c.sendStatusFreeze(freeze));
	}

	@Override
	public void onStreamStatus(int status) {
		// Sent to the host unchanged. Status 0 is also sent by reportStopped and
		// buttonStopStreaming.
		send(c -> c.sendStatusVideoStream(status));
	}

	@Override
	public void selfCheckRequestClose() {
		logger.debug("Another stream process asks this one to close");
		reportStopped();
		exit();
	}

	@Override
	public void selfCheckOtherHasClosed() {
		logger.debug("The other stream process has closed");
	}

	/** Tells the host that the stream ends, unfrozen. */
	protected void reportStopped() {
		// Only the flag and the host status change; the video is left as it is, because exit
		// follows reportStopped in every caller shown.
		if (m_freeze) {
			m_freeze = false;
			send(c -> c.sendStatusFreeze(false));
		}
		send(c -> c.sendStatusVideoStream(0));
	}

	protected void exit() {
		if (m_closing) {
			return;
		}
		m_closing = true;
		try {
			// The player and window are closed on the event thread and waited for before the
			// connection and lock close; a failure here is logged and closing goes on.
			SwingUtilities.invokeAndWait(() -> {
				if (m_streamingClient != null) {
					m_streamingClient.close();
				}
				m_frame.dispose();
			});
		} catch (Exception e) {
			logger.debug("Closing the window: " + e.toString());
		}
		if (m_connection != null) {
			m_connection.close();
		}
		// The self check is closed before System.exit ends the JVM.
		m_selfCheck.close();
		System.exit(0);
	}

	// The control panel's buttons

	@Override
	public void buttonStartStreaming(String url) {
		// Runs on the calling thread, not on the worker.
		if (m_streamingClient != null && url != null) {
			m_streamingClient.play(url);
		}
	}

	@Override
	public void buttonStopStreaming() {
		if (m_streamingClient != null) {
			m_streamingClient.stop();
			// Stopping here also reports status 0 to the host.
			onStreamStatus(0);
		}
	}

	@Override
	public void buttonTakePhoto(String snapshotUrl) {
		// Photo and freeze buttons go through the worker, so they stay in order with host
		// requests.
		m_worker.submit(() -> takePhoto(snapshotUrl));
	}

	@Override
	public void buttonFreeze() {
		m_worker.submit(() -> setFreeze(!m_freeze));
	}

	@Override
	public void selectedSnapshotUrlChanged(String snapshotUrl) {
		logger.debug("Snapshot URL " + snapshotUrl);
	}

	@Override
	public void buttonStartRecording() {
		m_worker.submit(() -> {
			// While seconds are left, a second start is ignored.
			if (m_recordingLeft > 0) {
				return;
			}
			// The file name is set even without a video client. A later stop still sends status 0
			// and skips the clip when no file exists.
			m_recordingFile = SnapshotTaker.defaultFilename("video", "mp4");
			if (m_streamingClient != null) {
				m_streamingClient.startRecording(m_recordingFile);
			}
			// Countdown example: 60 is sent now, then 59 down to 1 once a second; the tick that
			// reaches 0 sends nothing.
			m_recordingLeft = MAX_RECORDING_SECONDS;
			send(c -> c.sendStatusRecording(m_recordingLeft));
			m_countdown = m_worker.schedule(this::countDownRecording, 1, TimeUnit.SECONDS);
		});
	}

	/** Runs each second on the worker while recording; at 0 the recording stops. */
	protected void countDownRecording() {
		if (m_recordingLeft <= 0) {
			return;
		}
		m_recordingLeft--;
		if (m_recordingLeft == 0) {
			// The recorder is not stopped here; stopping it and sending status 0 happen in
			// buttonStopRecording.
			SwingUtilities.invokeLater(() -> m_controlPanel.setRecording(false));
		} else {
			send(c -> c.sendStatusRecording(m_recordingLeft));
			m_countdown = m_worker.schedule(this::countDownRecording, 1, TimeUnit.SECONDS);
		}
	}

	@Override
	public void buttonStopRecording() {
		m_worker.submit(() -> {
			// A null file means no recording was started, or it was already stopped.
			if (m_recordingFile == null) {
				return;
			}
			if (m_streamingClient != null) {
				m_streamingClient.stopRecording();
			}
			m_recordingLeft = 0;
			if (m_countdown != null) {
				// Any tick still scheduled is cancelled. With m_recordingLeft already 0, a tick
				// that still ran would return at once.
				m_countdown.cancel(false);
				m_countdown = null;
			}
			send(c -> c.sendStatusRecording(0));
			String file = m_recordingFile;
			m_recordingFile = null;
			// stock libvlc cannot record, so there may be no clip
			if (new File(file).isFile()) {
				// The clip is sent with the patient current at stop time.
				send(c -> c.sendVideoClipTaken(file, m_patient));
			}
		});
	}
}
