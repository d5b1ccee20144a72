/*
 * Accepts TCP connections on a given server socket in a loop and hands each new socket to its
 * Listener on this thread. The next accept therefore waits until acceptConnection returns. The
 * first IOException goes to acceptError, including the one raised when another thread closes the
 * socket, and the server socket is closed as the thread ends.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TcpConnectionAccepterThread extends Thread {
	private final static Logger logger = Logger.getLogger( TcpConnectionAccepterThread.class );
	protected final ServerSocket m_serverSocket;
	protected final Listener m_listener;
	
	public TcpConnectionAccepterThread( ServerSocket serverSocket, Listener listener ) {
		m_serverSocket = serverSocket;
		m_listener = listener;
	}
	
	@Override
	public void run() {
		Socket socket = null;
		logger.trace( "Connection accepter run, port " + m_serverSocket.getLocalPort() );
		
		try {
			// The interrupt flag is checked only between accepts.
			while( !interrupted() ) {     
				socket = m_serverSocket.accept();
				if( socket != null ) {     
					m_listener.acceptConnection( socket );
				}
			}
		} catch( IOException e ) {
			logger.debug( "Error " + e.toString() );
			m_listener.acceptError( e );
		} finally {
			logger.trace( "Connection accepter shut down" );
			if( m_serverSocket != null ) {
				try {
					m_serverSocket.close();
				} catch( IOException e ) {}
			}
		}
	}

	public interface Listener {
		void acceptConnection ( Socket socket );		
		void acceptError ( Exception e ) ;		
	}
}
