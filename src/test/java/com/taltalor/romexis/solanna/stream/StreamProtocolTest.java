/*
 * Exercises the host/stream JSON link built from StreamProcessServerConnection,
 * StreamProcessClientConnection, JsonConnection and SocketBearer. The first test queues three host
 * requests before any socket exists, connects both ends over TcpServer, and checks that they are
 * sent strictly one at a time, each released only by the reply to the outstanding request. It then
 * sends a status from the stream side and expects the host to report it and answer. The other two
 * tests drive JsonConnection directly: once with a bearer whose reads return at most three bytes,
 * and once with stop called right after start.
 */
package com.taltalor.romexis.solanna.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.IBearer;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;

/** The host-stream JSON protocol: numbering of replies, one request at a time, framing. */
class StreamProtocolTest {

	/** Records the stream side's inbound commands as "command:payload". */
	static class StreamSide implements StreamProcessClientConnection.Listener {
		/**
		 * A blocking queue lets connection threads add while the test polls with timeouts; all
		 * records share it, so the order of arrival is checked too.
		 */
		final BlockingQueue<String> m_commands = new LinkedBlockingQueue<>();
		public void onStreamCommand(int command, String payload) { m_commands.add(command + ":" + payload); }
		public void onStreamConnected() {}
		public void onStreamDisconnected() {}
		public void onPatientChanged(String patientName) { m_commands.add("12:" + patientName); }
		public void onStartRequest(String cameraName) { m_commands.add("1:" + cameraName); }
	}

	@Test
	void repliesAreRequestPlus700AndOnlyOneRequestIsInFlight() throws Exception {
		BlockingQueue<Boolean> freeze = new LinkedBlockingQueue<>();
		StreamProcessServerConnection host = new StreamProcessServerConnection(new StreamProcessServerConnection.Listener() {
			public void onStreamConnected() {}
			public void onStreamDisconnected() {}
			public void onSnapshotTaken(List<String> imagePayload) {}
			public void onVideoClipTaken(String filename, String patientId) {}
			public void onAskPhoto() {}
			public void onStatusFreeze(boolean freezeOn) { freeze.add(freezeOn); }
			public void onStatusRecording(int recordingSecondsLeft) {}
			public void onStatusSwitchDisplay(int whichDisplay) {}
			public void onStatusVideoStream(int videoStreamStatus) {}
		});
		// Port 0 lets the system pick; serverPort reads the real port back.
		TcpServer server = new TcpServer(InetAddress.getLoopbackAddress(), 0);
		BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
		server.start(new TcpServer.Listener() {
			public void onConnection(Socket socket) { accepted.add(socket); }
			public void onError(Exception e) {}
		});
		// None of these can be sent yet because no bearer is connected; they wait in the host's
		// queue in this order.
		host.requestPatientChanged("Doe^Jane");
		host.requestStart("Unit 1");
		host.requestFreezeOn();

		StreamSide listener = new StreamSide();
		StreamProcessClientConnection stream = new StreamProcessClientConnection(listener);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverPort(server));
		stream.setConnectedBearer(new SocketBearer(socket));
		stream.start();
		// Waits up to 5 s for the server side of the stream's socket and gives it to the host.
		host.setConnectedBearer(new SocketBearer(accepted.poll(5, TimeUnit.SECONDS)));
		host.start();

		assertEquals("12:Doe^Jane", listener.m_commands.poll(5, TimeUnit.SECONDS));
		// 300 ms without a second command is taken as proof that the start request is held back
		// until the patient-change reply.
		assertNull(listener.m_commands.poll(300, TimeUnit.MILLISECONDS), "second request sent before the reply");
		stream.sendFreezeOnResponse();
		// A freeze-on reply arrives while the patient change is still outstanding, and it must not
		// release the next request.
		assertNull(listener.m_commands.poll(300, TimeUnit.MILLISECONDS), "a reply of another request let the queue on");
		stream.sendPatientChangedResponse();
		assertEquals("1:Unit 1", listener.m_commands.poll(5, TimeUnit.SECONDS));
		stream.sendStartResponse();
		// The freeze-on request reaches the stream side through onStreamCommand with no payload.
		assertEquals("4:null", listener.m_commands.poll(5, TimeUnit.SECONDS));

		stream.sendStatusFreeze(true);
		assertEquals(Boolean.TRUE, freeze.poll(5, TimeUnit.SECONDS));
		// The host answers the freeze status with command 751, which StreamSide records through
		// onStreamCommand.
		assertEquals("751:null", listener.m_commands.poll(5, TimeUnit.SECONDS));
		stream.close();
		host.close();
		server.stop();
	}

	@Test
	void jsonObjectsSplitAcrossReadsArriveWhole() throws Exception {
		// The two objects follow each other with no separator, so the reader must find the object
		// boundaries itself; ä takes two bytes in UTF-8.
		byte[] data = "{\"command\":7,\"payload\":{\"stringList\":[\"a\u00e4.png\"]}}{\"command\":51}"
				.getBytes(StandardCharsets.UTF_8);
		BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
		JsonConnection conn = new JsonConnection(new JsonConnection.Listener() {
			public void handleJson(JsonObject json) { received.add(json); }
			public void closeConnection() {}
		});
		conn.setBearer(new IBearer() {
			// hands out at most 3 bytes a read, so objects and a UTF-8 character are split
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data) {
					@Override
					public synchronized int read(byte[] b, int off, int len) {
						return super.read(b, off, Math.min(len, 3));
					}
				};
			}
			public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
			public boolean isConnected() { return true; }
			public void close() throws IOException {}
		});
		conn.start();
		JsonObject first = received.poll(5, TimeUnit.SECONDS);
		assertEquals("a\u00e4.png", first.getAsJsonObject("payload").getAsJsonArray("stringList").get(0).getAsString());
		assertEquals(51, received.poll(5, TimeUnit.SECONDS).get("command").getAsInt());
	}

	@Test
	void aStoppedConnectionsInputThreadEndsAfterItsCurrentRead() throws Exception {
		BlockingQueue<String> closed = new LinkedBlockingQueue<>();
		JsonConnection conn = new JsonConnection(new JsonConnection.Listener() {
			public void handleJson(JsonObject json) {}
			public void closeConnection() { closed.add("closed"); }
		});
		// peer is the writing end and socket the accepted end handed to the connection; all three
		// close when the test ends.
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
				Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket socket = server.accept()) {
			conn.setBearer(new SocketBearer(socket));
			conn.start();
			conn.stop();
			// The write ends the input thread's blocked read; having been stopped, the thread is
			// expected to finish and call closeConnection instead of reading on.
			peer.getOutputStream().write("{\"command\":51}".getBytes(StandardCharsets.UTF_8));
			assertEquals("closed", closed.poll(5, TimeUnit.SECONDS), "the input thread still reads");
		}
	}

	private static int serverPort(TcpServer server) throws Exception {
		// Reads the private m_serverSocket field by reflection, so renaming that field in
		// TcpServer breaks this helper.
		java.lang.reflect.Field f = TcpServer.class.getDeclaredField("m_serverSocket");
		f.setAccessible(true);
		return ((java.net.ServerSocket)f.get(server)).getLocalPort();
	}
}
