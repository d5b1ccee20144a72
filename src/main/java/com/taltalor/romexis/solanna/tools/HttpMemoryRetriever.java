/*
 * Fetches a URL's body into memory on a background thread and reports the result through one
 * shared listener. retrieve parses the string and starts a RetrieveThread. The thread opens the
 * connection and reads the whole body only on HTTP 200. Its finally block then disconnects and
 * calls the listener, so the callback runs on the worker thread, not the caller's.
 */
package com.taltalor.romexis.solanna.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class HttpMemoryRetriever {
	
    private static final Logger logger = Logger.getLogger(HttpMemoryRetriever.class);

	public interface Listener {
		public void retrieveComplete(int responseCode, String responseMessage, URL url, byte[] data, String responseContentType);
	}
	
	/**
	 * Volatile so that a listener set on another thread is seen by the worker. It is read when the
	 * retrieval finishes, so a listener set after retrieve still gets that result.
	 */
	protected volatile Listener m_listener = null;
	
	public void setListener(Listener listener) {
		m_listener = listener;
	}
	
	public class RetrieveThread extends Thread {
		
		protected final URL m_url;
		
		protected final static int BUFFER_SIZE = 1024 * 16;

		public RetrieveThread(URL url) {
			m_url = url;
		}
		
		public void run() {

			HttpURLConnection conn = null;
			// These values reach the listener if openConnection or getResponseCode throws: code
			// -1, this message, a null URL and content type, and an empty byte array.
			int responseCode = -1;
			String responseMessage = "Connection failed before completion";
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			String contentType = null;
			URL responseUrl = null;
			
			try {
				conn = (HttpURLConnection) m_url.openConnection();
				
				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();
				responseUrl = conn.getURL();
				
				// Any other status still reports its code and message, with empty data and a null
				// content type.
				if (responseCode == HttpURLConnection.HTTP_OK) {
				      contentType = conn.getContentType();
				      int contentLength = conn.getContentLength();

				      logger.debug("Content-Type = " + contentType);
				      logger.debug("Content-Length = " + contentLength);
				
				      InputStream inputStream = conn.getInputStream();
				      
				      int bytesRead = -1;
				      byte[] buffer = new byte[BUFFER_SIZE];
				      while ((bytesRead = inputStream.read(buffer)) != -1) {
				        outputStream.write(buffer, 0, bytesRead);
				      }
				      outputStream.close();
				      inputStream.close();
				      
				      logger.debug("Read complete");
				      
				} else {
				      logger.debug("Error reading http: " + responseCode);
				}

			} catch (IOException e) {
				// If reading fails after a 200, the listener still gets code 200 along with the
				// bytes copied before the failure.
				logger.debug(e.toString());
				e.printStackTrace();
			} finally {

				if (conn != null)
					conn.disconnect();
				
				if (m_listener != null) 
					m_listener.retrieveComplete(responseCode, responseMessage, responseUrl, outputStream.toByteArray(), contentType);
			}
		}
	}
	
	/**
	 * A malformed string throws MalformedURLException, an IOException, on the caller's thread, and
	 * then no thread starts. Each call starts its own thread, and all of those threads share the
	 * one listener.
	 */
	public void retrieve(String url) throws IOException {
		
		URL realUrl = new URL(url);
		RetrieveThread t = new RetrieveThread(realUrl);
		t.start();
	}
	
	
}
