/*
 * Starts TcpServer on a just-freed loopback port, connects a client, and checks that the listener
 * is handed the accepted socket for that very connection; the server is stopped in finally.
 */
package com.taltalor.romexis.jsontcp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TcpServerTest {

	@Test
	void acceptsLoopbackConnectionAndHandsSocketToListener() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		TcpServer server = new TcpServer(loopback, port);
		CompletableFuture<Socket> accepted = new CompletableFuture<>();
		server.start(new TcpServer.Listener() {
			public void onConnection(Socket socket) { accepted.complete(socket); }
			public void onError(Exception e) { accepted.completeExceptionally(e); }
		});
		try (Socket client = new Socket(loopback, port)) {
			Socket s = accepted.get(10, TimeUnit.SECONDS);
			// The server-side socket's remote port equals the client's local port only if it is
			// the same connection.
			assertEquals(client.getLocalPort(), s.getPort());
			s.close();
		} finally {
			server.stop();
		}
	}
}
