package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected byte stream in both directions that a JsonConnection sends and reads over.
 */
public interface IBearer {
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	boolean isConnected();

	void close() throws IOException;
}
