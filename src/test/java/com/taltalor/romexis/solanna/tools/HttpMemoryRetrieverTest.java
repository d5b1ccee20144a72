/*
 * Serves a fixed body with an image/jpeg type from a JDK HttpServer on a loopback ephemeral port.
 * The test checks that HttpMemoryRetriever delivers status 200, the exact bytes and the content
 * type to its listener. The listener completes a future from whatever thread calls it, and the
 * test waits on that future for at most 10 s.
 */
package com.taltalor.romexis.solanna.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpMemoryRetrieverTest {

	@Test
	void fetchesBodyFromLoopbackServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] body = "snapshot-bytes".getBytes(StandardCharsets.UTF_8);
		server.createContext("/img", ex -> {
			ex.getResponseHeaders().add("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			CompletableFuture<Object[]> done = new CompletableFuture<>();
			HttpMemoryRetriever r = new HttpMemoryRetriever();
			// Of the five listener arguments only the code, data and type are kept, in that order,
			// as res[0], res[1] and res[2].
			r.setListener((code, msg, url, data, type) -> done.complete(new Object[] { code, data, type }));
			r.retrieve("http://127.0.0.1:" + server.getAddress().getPort() + "/img");
			Object[] res = done.get(10, TimeUnit.SECONDS);
			assertEquals(200, res[0]);
			assertArrayEquals(body, (byte[]) res[1]);
			assertEquals("image/jpeg", res[2]);
		} finally {
			server.stop(0);
		}
	}
}
