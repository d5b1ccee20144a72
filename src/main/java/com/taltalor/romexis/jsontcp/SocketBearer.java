/*
 * Adapts one already connected Socket to IBearer by passing the stream, close and toString calls
 * straight to it. isConnected also checks isClosed, because Socket.isConnected stays true after
 * close.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Bearer over a connected TCP socket.
 */
public class SocketBearer implements IBearer {
	protected final Socket m_socket;

	public SocketBearer( Socket socket ) {
		m_socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return m_socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return m_socket.getOutputStream();
	}

	@Override
	public boolean isConnected() {
		return m_socket.isConnected() && !m_socket.isClosed();
	}

	@Override
	public void close() throws IOException {
		m_socket.close();
	}

	@Override
	public String toString() {
		return m_socket.toString();
	}
}
