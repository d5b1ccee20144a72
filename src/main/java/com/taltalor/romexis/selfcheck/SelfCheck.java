package com.taltalor.romexis.selfcheck;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Provides facilities for self check.
 * Self check prevents several independent processes like RomexisWpl or Solanna.
 * 
 */
public class SelfCheck implements TcpServer.Listener, JsonConnection.Listener {
	private static final Logger logger=Logger.getLogger(SelfCheck.class);

	/**
	 * Listener to events from SelfCheck.
	 */
	public interface Listener {
		/**
		 * Called when self check detects that another process wants this one to exit.
		 */
		public void selfCheckRequestClose();
		
		/**
		 * Called when another processes has closed.
		 */
		public void selfCheckOtherHasClosed();
	}
	
	protected static final String KEY_SELF_CHECK_COMMAND = "self_check";
	protected static final String SELF_CHECK_REQUEST_CLOSE="request_close";

	protected ServerSocket m_serverSocket=null;
	protected int m_selfCheckPort=0;
	protected TcpServer m_tcpServer=null;
	protected final SelfCheckClient m_selfCheckClient;
	protected JsonConnection m_jsonConnection=null;
	protected final Listener m_listener;
	
	public SelfCheck(Listener listener, int port) {
		m_listener=listener;
		m_selfCheckPort=port;
		{
			JsonObject req=new JsonObject();
			req.addProperty(KEY_SELF_CHECK_COMMAND, SELF_CHECK_REQUEST_CLOSE);
			// The close request is built once here. The client sends this same object on every
			// connection it makes.
			m_selfCheckClient=new SelfCheckClient(listener, port, req);
		}
	}
	
	/**
	 * Checks if our process is already running. 
	 * @return true if our process is already running (the self check port could not be bound).
	 */
	public boolean isAlreadyRunning() {
		try {
			// Binding the self check port on localhost acts as the single-instance lock. Any
			// IOException while creating or starting the server is reported as already running,
			// including failures other than the port being taken.
			m_tcpServer=new TcpServer(InetAddress.getByName("localhost"), m_selfCheckPort);
			m_tcpServer.start(this);
		} catch (IOException e) {
			logger.debug(e.toString());
			return true;
		}
		return false;
	}
	
	/**
	 * Request the other running process to close.
	 */
	public void requestOtherToClose() {
		m_selfCheckClient.requestOtherToClose();
	}
	
	/**
	 * Clean up self check resources.
	 */
	public void close() {
		if (m_tcpServer!=null) {
			m_tcpServer.stop();
		}
		if (m_serverSocket!=null) {
			try {
				m_serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnection(Socket s) {
		logger.debug("Inbound self check connection");
		// Each inbound connection replaces m_jsonConnection, so handleJson and its error path only
		// ever close the most recent connection.
		m_jsonConnection=new JsonConnection(this);
		m_jsonConnection.setBearer(new SocketBearer(s));
		try {
			m_jsonConnection.start();
		} catch (IOException e) {
			e.printStackTrace();
			try {s.close();} catch (IOException e1) {}
		}
	}

	@Override
	public void onError(Exception e) {
		logger.debug("Self check connection error: "+e.toString());
	}

	@Override
	public void handleJson(JsonObject data) {
		logger.debug("Inbound self check json");
		try {
			// If the command key is missing or is not a string, this throws, and the catch closes
			// the connection.
			String command=data.get(KEY_SELF_CHECK_COMMAND).getAsString();
			if (SELF_CHECK_REQUEST_CLOSE.equals(command)) {
				// Only request_close reaches the listener. Any other command closes the connection
				// without notifying anyone.
				m_listener.selfCheckRequestClose();
			} else {
				logger.debug("Unknown message, closing self check socket");
				m_jsonConnection.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {m_jsonConnection.close();} catch (IOException e1) {}
		}
	}

	@Override
	public void closeConnection() throws IOException {
		logger.debug("Self check closeConnection");
	}
}
