/*
 * Each connect call starts its own thread, which waits up to CONNECT_TIMEOUT_MS. It then calls the
 * listener on that thread: onConnection with the open socket, or onError with the closed socket
 * and the exception. onConnectionClosed is not called here.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Connects to a TCP server on its own thread and hands the connected socket to the listener.
 */
public class TcpClient {
	private final static Logger logger = Logger.getLogger( TcpClient.class );
	protected static final int CONNECT_TIMEOUT_MS = 5000;
	protected final Listener m_listener;

	public TcpClient( Listener listener ) {
		m_listener = listener;
	}

	public void connect( InetSocketAddress address ) {
		new Thread( "TcpClient to " + address ) {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect( address, CONNECT_TIMEOUT_MS );
				} catch( IOException e ) {
					logger.debug( "Connect to " + address + " failed: " + e.toString() );
					try {
						// Closed before onError, so a failed attempt does not leave an open
						// socket.
						socket.close();
					} catch( IOException e1 ) {}
					m_listener.onError( socket, e );
					return;
				}
				m_listener.onConnection( socket );
			}
		}.start();
	}

	public interface Listener {
		void onConnection( Socket socket );
		void onConnectionClosed( Socket socket );
		void onError( Socket socket, Exception e );
	}
}
