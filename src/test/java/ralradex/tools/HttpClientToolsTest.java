package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import ralradex.types.RomexisVersion;

class HttpClientToolsTest {

	/** One request as the server saw it. */
	static class Seen {
		String method;
		String path;
		Headers headers;
		byte[] body;
	}

	@TempDir
	Path m_Dir;

	private HttpServer m_Server;
	/**
	 * Handler threads add while the test reads; seen and count hold the list's lock while
	 * iterating, as a synchronized list requires.
	 */
	private final List<Seen> m_Seen = Collections.synchronizedList(new ArrayList<Seen>());
	/**
	 * Counts /flaky calls across the test: calls 1 and 2 get 503, and every later one gets 200.
	 */
	private final AtomicInteger m_FlakyCalls = new AtomicInteger();
	/**
	 * 700000 seeded random bytes, the same on each run.
	 */
	private final byte[] m_Download = bytes(700000, 1);
	private HttpClientTools m_Tools;

	@BeforeEach
	void startServer() throws Exception {
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", exchange -> {
			Seen seen = new Seen();
			seen.method = exchange.getRequestMethod();
			seen.path = exchange.getRequestURI().getPath();
			seen.headers = exchange.getRequestHeaders();
			seen.body = exchange.getRequestBody().readAllBytes();
			m_Seen.add(seen);
			int status = 200;
			byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
			switch (seen.path) {
			case "/status":
				exchange.getResponseHeaders().add(HttpClientTools.HEADER_CASE_STATUS, "5");
				exchange.getResponseHeaders().add(HttpClientTools.HEADER_ACCOUNT_SIZE_USED, "12345678901");
				exchange.getResponseHeaders().add(HttpClientTools.HEADER_LIC_IS_ACTIVATED, "TRUE");
				break;
			case "/file":
			case "/stream":
				body = m_Download;
				break;
			case "/unauthorized":
				status = 401;
				break;
			case "/flaky":
				status = m_FlakyCalls.incrementAndGet() <= 2 ? 503 : 200;
				break;
			case "/broken":
				status = 500;
				break;
			case "/missing":
				status = 404;
				break;
			}
			// The content length is the body length; error statuses still carry the "ok" body.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_Server.start();
		m_Tools = tools(m_Server.getAddress().getPort());
	}

	@AfterEach
	void stopServer() {
		m_Server.stop(0);
	}

	private static HttpClientTools tools(int port) {
		// Of the three identifiers the middle one is empty, which the header checks expect not to
		// be sent.
		return new HttpClientTools("http", "127.0.0.1", port, "", 0, "user", "secret", 1,
				new String[] { "LIC-1", "", "ORDER-3" });
	}

	@Test
	void getsStatusHeadersFileAndStreamWithCommonHeaders() throws Exception {
		HttpResponse status = m_Tools.executeGetString("/status", new BasicHeader(HttpClientTools.HEADER_CASE_ID, "C-7"));
		assertEquals(200, status.getStatusLine().getStatusCode());
		assertEquals(5, HttpClientTools.getIntHeader(status, HttpClientTools.HEADER_CASE_STATUS));
		// 12345678901 exceeds the int range, so it needs the long reader.
		assertEquals(12345678901L, HttpClientTools.getLongHeader(status, HttpClientTools.HEADER_ACCOUNT_SIZE_USED));
		assertTrue(HttpClientTools.getBooleanHeader(status, HttpClientTools.HEADER_LIC_IS_ACTIVATED));
		// A header the response does not carry reads as 0.
		assertEquals(0, HttpClientTools.getIntHeader(status, HttpClientTools.HEADER_FILE_NUMBER));
		assertEquals("C-7", seen("/status").headers.getFirst(HttpClientTools.HEADER_CASE_ID));

		List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
		File saved = m_Dir.resolve("saved.bin").toFile();
		HttpResponse file = m_Tools.executeGetFileFromService("/file", saved.getPath(), transferInfo(progress));
		assertEquals(200, file.getStatusLine().getStatusCode());
		assertArrayEquals(m_Download, Files.readAllBytes(saved.toPath()));
		assertFalse(progress.isEmpty());
		// The last progress value may not exceed the 700000 bytes sent.
		assertTrue(progress.get(progress.size() - 1) <= m_Download.length);

		HttpResponse stream = m_Tools.executeGetFileAsStream("/stream", null);
		assertEquals(200, stream.getStatusLine().getStatusCode());
		assertArrayEquals(m_Download, EntityUtils.toByteArray(stream.getEntity()));

		// Every request recorded so far (/status, /file and /stream) must carry the same common
		// headers.
		for (Seen seen : m_Seen) {
			assertEquals(System.getProperty("java.version"), seen.headers.getFirst(HttpClientTools.HEADER_JAVA_VERSION));
			assertEquals(new RomexisVersion().toString(), seen.headers.getFirst(HttpClientTools.HEADER_RX_VERSION));
			assertEquals(System.getProperty("os.name").toLowerCase(), seen.headers.getFirst(HttpClientTools.HEADER_RX_OS));
			assertEquals("LIC-1", seen.headers.getFirst(HttpClientTools.HEADER_LICENSE_ID));
			assertNull(seen.headers.getFirst(HttpClientTools.HEADER_UNIQUE_LICENSE_ID), "empty identifiers are not sent");
			assertEquals("ORDER-3", seen.headers.getFirst(HttpClientTools.HEADER_ORDER_NUMBER));
		}
	}

	@Test
	void postsStringCommandBytesXmlAndResumedFileStream() throws Exception {
		assertEquals(200, m_Tools.executePostString("/string", "case note").getStatusLine().getStatusCode());
		assertEquals("case note", new String(seen("/string").body, StandardCharsets.ISO_8859_1));

		m_Tools.executePostCommand("/command", new BasicHeader(HttpClientTools.HEADER_BEGIN_OPERATION, "true"));
		assertEquals("POST", seen("/command").method);
		assertEquals("true", seen("/command").headers.getFirst(HttpClientTools.HEADER_BEGIN_OPERATION));

		byte[] data = bytes(5000, 2);
		m_Tools.executePostByteArray("/bytes", data);
		assertArrayEquals(data, seen("/bytes").body);

		Path xml = Files.writeString(m_Dir.resolve("case.xml"), "<case id=\"7\"/>");
		m_Tools.executePostXMLFile("/xml", xml.toString());
		assertEquals("<case id=\"7\"/>", new String(seen("/xml").body, StandardCharsets.UTF_8));

		byte[] upload = bytes(1000000, 3);
		Path file = m_Dir.resolve("scan.zip");
		Files.write(file, upload);
		// Resumes at byte 400000 of 1000000, so 600000 bytes remain and are given as the entity
		// length.
		long offset = 400000;
		List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
		m_Tools.createEntity(file.toFile(), offset, transferInfo(progress), "md5", upload.length - offset);
		// createEntity registers the file by name as uploading until executePostFileStream is done
		// with it.
		assertTrue(m_Tools.isFileUploading("scan.zip"));
		HttpResponse sent = m_Tools.executePostFileStream("/upload", file.toFile(),
				new BasicHeader(HttpClientTools.HEADER_STARTING_BYTE, String.valueOf(offset)));
		assertEquals(200, sent.getStatusLine().getStatusCode());
		assertFalse(m_Tools.isFileUploading("scan.zip"));
		byte[] rest = new byte[upload.length - (int) offset];
		System.arraycopy(upload, (int) offset, rest, 0, rest.length);
		// The server must receive exactly bytes 400000 to 999999 of the file.
		assertArrayEquals(rest, seen("/upload").body);
		assertEquals(0L, progress.get(0));
		// Upload progress starts at 0, is reported more than 50 times and ends at no more than the
		// 600000 bytes sent.
		assertTrue(progress.size() > 50 && progress.get(progress.size() - 1) <= rest.length, progress.toString());

		// An empty byte array and a missing XML file are both answered with 422.
		assertEquals(422, m_Tools.executePostByteArray("/bytes", new byte[0]).getStatusLine().getStatusCode());
		assertEquals(422, m_Tools.executePostXMLFile("/xml", m_Dir.resolve("absent.xml").toString()).getStatusLine().getStatusCode());
	}

	@Test
	void unauthorizedDownloadIsReportedWithoutWritingTheFile() {
		File saved = m_Dir.resolve("denied.bin").toFile();
		HttpResponse response = m_Tools.executeGetFileFromService("/unauthorized", saved.getPath(), null);
		assertEquals(401, response.getStatusLine().getStatusCode());
		// The reason phrase is replaced by this fixed text, trailing space included.
		assertEquals("Connection to Cloud server failed. ", response.getStatusLine().getReasonPhrase());
		assertFalse(saved.exists());
	}

	@Test
	void failedDownloadKeepsTheFileAlreadyThere() throws Exception {
		Path saved = Files.writeString(m_Dir.resolve("case.zip"), "earlier download");
		HttpResponse response = m_Tools.executeGetFileFromService("/broken", saved.toString(), null);
		assertEquals(500, response.getStatusLine().getStatusCode());
		assertEquals("earlier download", Files.readString(saved));
	}

	@Test
	void retriesOnlyRetryableStatusesAndGivesUpAfterFourAttempts() throws Exception {
		// 503 twice and then 200 takes three requests; 500 is not retried; 404 is tried four times
		// before its answer is returned.
		assertEquals(200, m_Tools.executeGetString("/flaky").getStatusLine().getStatusCode());
		assertEquals(3, count("/flaky"));

		assertEquals(500, m_Tools.executePostString("/broken", "x").getStatusLine().getStatusCode());
		assertEquals(1, count("/broken"));

		HttpResponse missing = m_Tools.executeGetString("/missing");
		assertEquals(404, missing.getStatusLine().getStatusCode());
		assertEquals(4, count("/missing"));

		int closedPort;
		// Closing the socket frees the port, so nothing listens there and the request cannot
		// connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		HttpResponse unreachable = tools(closedPort).executeGetString("/status");
		// A connection failure comes back as a response with the local status code instead of an
		// exception.
		assertEquals(HttpClientTools.LOCAL_CONNECTION_MISHANDLING, unreachable.getStatusLine().getStatusCode());
	}

	@Test
	void maintenanceHaltAnswersLocallyUntilLifted() {
		// Halts for a minute from now; while the halt lasts, requests are answered locally with
		// SERVER_REQUESTED_CONNECTION_HALT and none reaches the server.
		m_Tools.setHaltConnectionsUntil(System.currentTimeMillis() + 60000);
		HttpResponse halted = m_Tools.executePostString("/string", "held");
		assertEquals(HttpClientTools.SERVER_REQUESTED_CONNECTION_HALT, halted.getStatusLine().getStatusCode());
		assertTrue(halted.getStatusLine().getReasonPhrase().contains("maintenance"));
		assertEquals(HttpClientTools.SERVER_REQUESTED_CONNECTION_HALT, m_Tools.executeGetString("/status").getStatusLine().getStatusCode());
		assertEquals(0, m_Seen.size());

		// 0 lies in the past, so the halt ends and the next request goes out.
		m_Tools.setHaltConnectionsUntil(0);
		assertEquals(200, m_Tools.executePostString("/string", "sent").getStatusLine().getStatusCode());
		assertEquals(1, m_Seen.size());
	}

	/**
	 * Upload and download progress both append to the same list.
	 */
	private static ITransferInfo transferInfo(List<Long> progress) {
		return new ITransferInfo() {
			public void transferred(long bytes) {
				progress.add(bytes);
			}

			public void downloaded(long bytes) {
				progress.add(bytes);
			}
		};
	}

	/**
	 * Returns the first recorded request to the path and fails the test if there is none.
	 */
	private Seen seen(String path) {
		synchronized (m_Seen) {
			for (Seen seen : m_Seen) {
				if (seen.path.equals(path)) {
					return seen;
				}
			}
		}
		throw new AssertionError("no request to " + path);
	}

	private long count(String path) {
		synchronized (m_Seen) {
			return m_Seen.stream().filter(s -> s.path.equals(path)).count();
		}
	}

	/**
	 * Seeded, so the same length and seed always give the same bytes.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}
}
