/*
 * Joins a bearer to JSON messaging. setBearer then start take the bearer's output stream for send
 * and launch a JsonInputThread that reports back to this object as its InputThread.Listener. Each
 * decoded object, and the input thread's final closeConnection, is forwarded to the caller's own
 * Listener. Those callbacks therefore run on the input thread, not on the caller's.
 */
package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class JsonConnection implements InputThread.Listener {
	private final static Logger logger = Logger.getLogger( JsonConnection.class );

	protected JsonInputThread m_jsonInputThread = null;
	protected final Listener m_listener;
	protected IBearer m_bearer = null;
	protected OutputStream m_outputStream = null;

	public JsonConnection( Listener listener ) {
		m_listener = listener;
	}

	public void setBearer( IBearer b ) {
		m_bearer = b;
	}

	/**
	 * Ends any earlier input thread first, once its current read returns. setBearer must have been
	 * called, or the bearer access below throws.
	 */
	public void start() throws IOException {
		stop();
		m_outputStream = m_bearer.getOutputStream();
		logger.trace( "Start json input thread" );
		m_jsonInputThread = new JsonInputThread( "JsonInput from " + m_bearer.toString(), m_bearer, this );
		m_jsonInputThread.start();
	}

	public void stop() {
		if( m_jsonInputThread != null ) {
			m_jsonInputThread.close();
			m_jsonInputThread.interrupt();
		}
	}

	public boolean isConnected() {
		return ( m_bearer != null && m_bearer.isConnected() );
	}

	/**
	 * Calling this before start only logs an error and returns without throwing.
	 */
	public void send( JsonObject data ) throws IOException {
		if( m_outputStream == null ) {
			logger.error( "JsonConnection is not started, cannot send" );
			return;
		}

		// Objects are written back to back with no separator or length prefix, so the receiver
		// must split them by JSON syntax.
		byte[] outputJson = data.toString().getBytes( Charset.forName( "UTF-8" ) );
		m_outputStream.write( outputJson );
		m_outputStream.flush();
	}

	public void close() throws IOException {
		stop();
		if( m_outputStream != null ) {
			m_outputStream.close();
		}
		if( m_bearer != null ) {
			m_bearer.close();
		}
	}

	@Override
	public void handleObject( Object data ) {
		logger.trace( "Handle object to handle json" );
		try {
			m_listener.handleJson( (JsonObject)data );
		} catch( ClassCastException | IllegalStateException e ) {
			logger.warn( "Error handling inbound data: " + e.toString() );
		}
	}

	@Override
	public void closeConnection() throws IOException {
		m_listener.closeConnection();
	}

	public interface Listener {
		void handleJson( JsonObject data );
		void closeConnection() throws IOException;
	}
}
