/*
 * Reads a bearer's input stream on a thread of its own. run fetches the stream, lets the subclass
 * set up once through inputInitialize, then calls inputReceive repeatedly until m_terminate is set
 * or an exception escapes. Decoded values reach the Listener through handleObject. When the loop
 * ends for any reason, the listener's closeConnection is called and the stream is closed.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class InputThread extends Thread {
	private final static Logger logger = Logger.getLogger( InputThread.class );
	protected final IBearer m_bearer;
	protected final Listener m_listener;
	
	protected InputStream m_inputStream = null;
		
	/**
	 * Volatile so that a close() from another thread is seen by the loop, which checks it only
	 * between inputReceive calls.
	 */
	protected volatile boolean m_terminate = false;
	
	public InputThread( String name, IBearer bearer, Listener listener ) {
		super( name );
		m_bearer = bearer;
		m_listener = listener; 
	}
	
	@Override
	public void run() {
		try {
			m_inputStream = m_bearer.getInputStream();
			inputInitialize( m_inputStream );
			while( !m_terminate ) {
				inputReceive( m_inputStream );
			}
		} catch( IOException ex ) {
			// Any error ends the thread, and the subclass hook sees it before the cleanup in
			// finally.
			inputError( ex );
		} catch( Exception ex ) {
			logger.debug( ex.toString(), ex );
			inputError( ex );
		} finally {
			try {
				closeConnection();
			} catch( IOException ex ) {
				// Ignore
			}
			try {
				if( m_inputStream != null ) {
					m_inputStream.close();
					m_inputStream = null;
				}
			} catch( IOException ex ) {
				// Ignore
			}
		}
	}
	
	/**
	 * Only requests the stop; a read already blocked inside inputReceive continues until it
	 * returns.
	 */
	public void close() {
		m_terminate = true;
	}
	
	protected void closeConnection() throws IOException {
		if( m_listener != null )
			m_listener.closeConnection();
	}
	
	protected void handleObject( Object data ) {
		if( m_listener != null )
			m_listener.handleObject( data );
	}
	
	protected abstract void inputInitialize( InputStream inputStream ) throws IOException;
	
	protected abstract void inputReceive( InputStream inputStream ) throws IOException;
		
	protected void inputError( Exception e ) {}
	
	public interface Listener {
		void handleObject( Object object );
		void closeConnection() throws IOException;
	}
}
