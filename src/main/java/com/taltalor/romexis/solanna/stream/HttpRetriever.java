package com.taltalor.romexis.solanna.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Fetches a URL into a local file on a background thread and tells the listener when done.
 */
public class HttpRetriever {
	private static final Logger logger = Logger.getLogger(HttpRetriever.class);

	public interface Listener {
		/**
		 * Called on the retrieving thread. responseCode is -1 when no answer came; the file holds
		 * the body only when the code is 200.
		 */
		void retrieveComplete(int responseCode, String message, String filename);
	}

	protected Listener m_listener = null;
	protected boolean m_forceLocalFilename = false;
	protected boolean m_deleteAfterwards = false;

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	/**
	 * When set, the body is stored under the given filename; otherwise under the URL's own file
	 * name in the given file's folder.
	 */
	public void setForceLocalFilename(boolean force) {
		m_forceLocalFilename = force;
	}

	/** When set, the stored file is removed when this program ends. */
	public void setDeleteAfterwards(boolean delete) {
		m_deleteAfterwards = delete;
	}

	/**
	 * A malformed URL throws here; otherwise this returns at once and the result reaches the
	 * listener.
	 */
	public void retrieve(String url, String filename) throws IOException {
		URL realUrl = new URL(url);
		File file = new File(filename);
		String name = new File(realUrl.getPath()).getName();
		if (!m_forceLocalFilename && !name.isEmpty()) {
			file = new File(file.getAbsoluteFile().getParentFile(), name);
		}
		File target = file;
		new Thread("HttpRetriever " + url) {
			@Override
			public void run() {
				int responseCode = -1;
				String message = "Connection failed before completion";
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection)realUrl.openConnection();
					responseCode = conn.getResponseCode();
					message = conn.getResponseMessage();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(target)) {
							is.transferTo(os);
						}
						if (m_deleteAfterwards) {
							target.deleteOnExit();
						}
					}
				} catch (IOException e) {
					logger.debug("Retrieving " + realUrl + " failed: " + e.toString());
					if (responseCode == HttpURLConnection.HTTP_OK) {
						responseCode = -1;
						message = e.toString();
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (m_listener != null) {
						m_listener.retrieveComplete(responseCode, message, target.getPath());
					}
				}
			}
		}.start();
	}
}
