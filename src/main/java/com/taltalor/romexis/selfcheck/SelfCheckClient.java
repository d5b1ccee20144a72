/*
 * Asks another process listening on a localhost port to close by sending it a fixed JSON request.
 * requestOtherToClose starts a TcpClient connection, and when TcpClient reports the socket through
 * onConnection, the socket is wrapped in a JsonConnection that is started and then given the
 * stored request. Replies, closes and errors on this side are ignored.
 */
package com.taltalor.romexis.selfcheck;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Client for SelfCheck.
 * 
 */
public class SelfCheckClient implements TcpClient.Listener, JsonConnection.Listener {
	private static final Logger logger=Logger.getLogger(SelfCheckClient.class);
	
	protected JsonConnection m_jsonConnection=null;
	protected final TcpClient m_tcpClient;
	protected int m_selfCheckPort=0;
	protected final SelfCheck.Listener m_listener;

	/**
	 * Supplied by the caller and sent unchanged on every successful connection.
	 */
	protected final JsonObject m_closeRequest;
	
	public SelfCheckClient(SelfCheck.Listener listener, int port, JsonObject request) {
		m_selfCheckPort=port;
		m_listener=listener;
		m_tcpClient=new TcpClient(this);
		m_closeRequest=request;
	}

	@Override
	public void onConnection(Socket s) {
		logger.debug("Outbound self check connection");
		m_jsonConnection=new JsonConnection(this);
		m_jsonConnection.setBearer(new SocketBearer(s));
		try {
			m_jsonConnection.start();
			// The connection is started before sending; if either step throws IOException, the
			// socket is closed and nothing is retried.
			m_jsonConnection.send(m_closeRequest);
		} catch (IOException e) {
			e.printStackTrace();
			try {s.close();} catch (IOException e1) {}
		}
	}
	
	public void requestOtherToClose() {
		// Connects to the same port the caller gave the constructor.
		m_tcpClient.connect(new InetSocketAddress("localhost", m_selfCheckPort));
	}

	@Override
	public void onConnectionClosed(Socket s) {}

	@Override
	public void onError(Socket s, Exception e) {}

	@Override
	public void handleJson(JsonObject data) {}

	@Override
	public void closeConnection() throws IOException {}

}
