package com.taltalor.romexis.solanna.stream.client;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.stream.client.vlc.VlcEvent;
import com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener;
import com.taltalor.romexis.solanna.stream.client.vlc.VlcException;
import com.taltalor.romexis.solanna.stream.client.vlc.VlcLibrary;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_e;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.RenderedImage;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Plays a camera stream through libvlc into a component, and tells its listeners the video's size
 * (on the event thread) and whether the stream runs.
 */
public class StreamingClient implements VlcEventListener, RenderedImageProvider {
	private static final Logger logger = Logger.getLogger(StreamingClient.class);

	public static final String MODE_LOW_LATENCY = "lowlatency";
	public static final String MODE_DEFAULT = "default";
	protected static final String[] VLC_ARGS = {"--no-video-title-show", "--no-snapshot-preview", "--no-audio"};

	public interface MediaDimensionsListener {
		void onMediaDimensions(int width, int height, ProcessInfo processInfo);
	}

	public interface StreamStatusListener {
		/** 1 while the stream plays, 0 when it stopped or failed. */
		void onStreamStatus(int status);
	}

	/** The size of the video as it comes and as it is shown (0 when not known). */
	public static class ProcessInfo {
		public int m_originalWidth;
		public int m_originalHeight;
		public int m_displayedWidth;
	}

	protected final VlcLibrary m_vlc = new VlcLibrary(null);
	protected final MediaDimensionsListener m_dimensionsListener;
	protected final StreamStatusListener m_statusListener;
	protected String m_mrl = null;
	protected String m_mode;
	protected volatile boolean m_shown = false;

	public StreamingClient(MediaDimensionsListener dimensionsListener, StreamStatusListener statusListener, String mode) {
		m_dimensionsListener = dimensionsListener;
		m_statusListener = statusListener;
		m_mode = mode;
	}

	/** Loads libvlc; the component it gives must be shown before play. */
	public Component init() throws VlcException {
		m_vlc.setListener(this);
		m_vlc.init(VLC_ARGS);
		logger.debug("libvlc " + m_vlc.getVersion());
		return m_vlc.getVideoSurface().component();
	}

	public void play(String mrl) {
		m_mrl = mrl;
		m_shown = false;
		m_vlc.restart(mrl, mediaOptions());
	}

	/** Changes the latency mode; a running stream is restarted in it. */
	public void setMode(String mode) {
		m_mode = mode;
		if (m_mrl != null && m_vlc.isPlaying()) {
			m_shown = false;
			m_vlc.restart(m_mrl, mediaOptions());
		}
	}

	protected String[] mediaOptions() {
		int caching = MODE_LOW_LATENCY.equals(m_mode) ? 100 : 1000;
		return new String[] {":network-caching=" + caching};
	}

	public void stop() {
		m_mrl = null;
		m_shown = false;
		m_vlc.stop();
	}

	public void freeze(boolean freeze) {
		if (freeze || m_mrl == null) {
			m_vlc.pause(freeze);
		} else {
			// unpaused, libvlc goes on from the paused point of a live stream (behind, or still):
			// the stream starts again from now
			m_vlc.restart(m_mrl, mediaOptions());
		}
	}

	public void startRecording(String filename) {
		m_vlc.startRecording(filename);
	}

	public void stopRecording() {
		m_vlc.stopRecording();
	}

	public void close() {
		m_vlc.stop();
		m_vlc.close();
	}

	@Override
	public RenderedImage provide() {
		return m_vlc.getSnapshot();
	}

	@Override
	public void onVlcEvent(VlcEvent event) {
		if (!m_shown && (event.isType(libvlc_event_e.libvlc_MediaPlayerVout) || event.isType(libvlc_event_e.libvlc_MediaPlayerTimeChanged))) {
			// the stream counts as on once a picture of known size is shown
			Dimension d = m_vlc.getVideoDimensions();
			if (d != null && d.width > 0 && d.height > 0) {
				m_shown = true;
				m_statusListener.onStreamStatus(1);
				ProcessInfo info = new ProcessInfo();
				info.m_originalWidth = d.width;
				info.m_originalHeight = d.height;
				info.m_displayedWidth = java.awt.Toolkit.getDefaultToolkit().getScreenSize().width;
				SwingUtilities.invokeLater(() -> m_dimensionsListener.onMediaDimensions(d.width, d.height, info));
			}
		} else if (event.isType(libvlc_event_e.libvlc_MediaPlayerEncounteredError)
				|| event.isType(libvlc_event_e.libvlc_MediaPlayerEndReached)) {
			logger.debug("Stream ended or failed: " + m_mrl);
			m_shown = false;
			m_statusListener.onStreamStatus(0);
		}
	}
}
