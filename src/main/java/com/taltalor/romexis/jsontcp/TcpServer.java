/*
 * Binds a server socket in the constructor and, on start, runs a TcpConnectionAccepterThread. Its
 * callbacks are forwarded to the caller's Listener on the accepter thread. The socket is created
 * once and stop closes it, so one instance serves one start/stop cycle.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TcpServer implements TcpConnectionAccepterThread.Listener {
	private final static Logger logger = Logger.getLogger( TcpServer.class );
	private final ServerSocket m_serverSocket;
	protected TcpConnectionAccepterThread m_connectionAccepterThread = null;
	private Listener m_listener = null;
	
	public TcpServer( InetAddress bindAddress, int port ) throws IOException {
		// Binding happens here, so a port already in use makes construction fail. A backlog of 0
		// makes ServerSocket use its default queue length.
		m_serverSocket = new ServerSocket( port, 0, bindAddress );
	}

	public void start( Listener listener ) {
		logger.trace( "TcpServer start" );
		// A second start is ignored and keeps the first listener.
		if( m_connectionAccepterThread != null ) {
			return;
		}

		m_listener = listener;
		m_connectionAccepterThread = new TcpConnectionAccepterThread( m_serverSocket, this );
		m_connectionAccepterThread.start();
	}
	
	public void stop() {
		logger.trace( "TcpServer stop" );
		if( m_connectionAccepterThread != null ) {
			// The interrupt does not unblock accept(); closing the socket does, so the thread ends
			// and the port is free again.
			m_connectionAccepterThread.interrupt();
			m_connectionAccepterThread = null;
			try {
				// Closing makes the blocked accept throw, so a normal stop also reaches the
				// listener's onError.
				m_serverSocket.close();
			} catch( IOException e ) {}
		}
	}

	@Override
	public void acceptConnection( Socket socket ) {
		m_listener.onConnection( socket );
	}
	
	@Override
	public void acceptError( Exception e ) {
		m_listener.onError( e );
	}
	
	public interface Listener {
		public void onConnection( Socket socket );
		public void onError( Exception e );
	}
}
