/*
 * Turns the byte stream into a sequence of JSON objects. The stream is read as UTF-8 through one
 * JsonReader kept for the thread's life. Each inputReceive call parses the next top-level value
 * and passes it on via handleObject.
 */
package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class JsonInputThread extends InputThread {
	private final static Logger logger = Logger.getLogger( JsonInputThread.class );

	protected final JsonParser m_jsonParser;
	protected JsonReader m_jsonReader = null;

	public JsonInputThread( String name, IBearer bearer, Listener listener ) {
		super( name, bearer, listener );
		m_jsonParser = new JsonParser();
	}

	@Override
	public void inputInitialize( InputStream is ) {
		m_jsonReader = new JsonReader( new InputStreamReader( is, StandardCharsets.UTF_8 ) );
		// Lenient mode lets a single stream carry many top-level values one after another.
		m_jsonReader.setLenient(true);
	}

	@Override
	public void inputReceive( InputStream is ) throws IOException {
		JsonObject jsonObject = null;
		logger.trace( "Waiting for input" );
		// Blocks until data arrives; at end of stream hasNext is false and the thread ends.
		if( m_jsonReader.hasNext() ) {
			// A value that is not an object throws IllegalStateException here, which ends the
			// thread through InputThread.run.
			jsonObject = m_jsonParser.parse( m_jsonReader ).getAsJsonObject();
		}

		if( jsonObject != null ) {
			logger.trace( "Json Message received : " + jsonObject.toString() );
			handleObject( jsonObject );
		} else {
			logger.warn( "Received null json object" );
			// Only sets the stop flag, so the loop exits before the next read.
			close();
		}
	}
}
