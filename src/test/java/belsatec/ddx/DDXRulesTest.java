/*
 * Checks the rules beneath the DDX jobs without the dialogs. DDXServices calls go to a local HTTPS
 * server that records each request's Host and path and its decoded query parameters, and the test
 * checks them against the expected signing scheme. A raw loopback socket plays a proxy to check
 * the CONNECT line. DDXTools is checked on its own for export file names and for parsing case list
 * pages, including a broken page.
 */
package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/** The rules the DDX jobs rest on: request parameters and hosts, export names, case list parsing. */
class DDXRulesTest {

	@TempDir
	Path m_Dir;

	@Test
	void requestsCarrySignedParametersAndLabCallsGoToTheLabsHost() throws Exception {
		// The DDX test server is started and stopped at once only for its side effects. It writes
		// the hosts file, creates the SSL contexts so serverSsl() is not null, and makes the JVM's
		// default client trust the certificate.
		new DDXTestServer(m_Dir.toFile(), "").m_Server.stop();
		List<String> hosts = new ArrayList<String>();
		List<Map<String, String>> queries = new ArrayList<Map<String, String>>();
		// Port 0 picks an ephemeral port, and backlog 0 leaves the queue length to the system
		// default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(DDXTestServer.serverSsl()));
		// The handler records Host plus path and splits the raw query at '&'. The key is the text
		// before the first '=', and the rest is URL-decoded as UTF-8. Every request gets the same
		// empty case list.
		server.createContext("/", ex -> {
			hosts.add(ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
			Map<String, String> q = new TreeMap<String, String>();
			for (String kv : ex.getRequestURI().getRawQuery().split("&"))
				q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			queries.add(q);
			byte[] body = "<response><cases/></response>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String host = "www.ddx.test:" + server.getAddress().getPort();
		try {
			DDXServices services = new DDXServices(host, "app-key", "private-key", "", 0);
			File out = m_Dir.resolve("cases.xml").toFile();
			// Both calls write their body to the same file, so the content assertion reads what
			// the practice call left.
			assertEquals(200, services.getCasesGetLab("crownlab", "OPEN", "2", out.getPath()));
			assertEquals(200, services.getCasesGetPractice("OPEN", "1", out.getPath()));
			assertEquals("<response><cases/></response>", Files.readString(out.toPath()));
		} finally {
			server.stop(0);
		}
		assertEquals("crownlab.ddx.test:" + server.getAddress().getPort() + "/service/cases/cases_get", hosts.get(0));
		assertEquals(host + "/service/practice_portal/cases_get", hosts.get(1));
		Map<String, String> q = queries.get(0);
		assertEquals("app-key", q.get("ddx_app_key"));
		assertEquals("MD5", q.get("ddx_signature_method"));
		assertEquals("1.0", q.get("ddx_version"));
		assertEquals("XML", q.get("format"));
		assertEquals("OPEN", q.get("status"));
		assertEquals("2", q.get("page"));
		// parse throws unless the timestamp is an ISO date-time with an offset, so this line works
		// as an assertion.
		OffsetDateTime.parse(q.get("ddx_timestamp"));
		assertNotEquals(q.get("ddx_nonce"), queries.get(1).get("ddx_nonce"));
		// The signature is rebuilt from everything but itself. The parameters are taken in TreeMap
		// key order as key=value with decoded values and joined with '&', then "private-key" is
		// appended and the whole is MD5-hashed to hex. Example:
		// "ddx_app_key=app-key&...&status=OPEN" + "private-key".
		String signature = q.remove("ddx_signature");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet())
			signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		assertEquals(DigestUtils.md5Hex(signed + "private-key"), signature);
	}

	@Test
	void callsGoThroughTheProxyOnItsOwnPortAbove32767() throws Exception {
		// A loopback server socket with a backlog of 1 plays the proxy; the test is skipped unless
		// the OS gave it a port above 32767.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Assumptions.assumeTrue(proxy.getLocalPort() > 32767);
			// A 10 s accept timeout keeps the test from hanging if no connection arrives.
			proxy.setSoTimeout(10000);
			int[] sc = { -1 };
			Thread call = new Thread(() -> sc[0] = new DDXServices("www.ddx.test:4443", "k", "p", "127.0.0.1", proxy.getLocalPort())
					.getCasesGetLab("smilelab", "OPEN", "1", m_Dir.resolve("x.xml").toString()));
			call.start();
			// Only the first request line is read: a CONNECT to the lab's host, built from
			// "smilelab" and port 4443 of the given host string.
			try (Socket s = proxy.accept()) {
				assertEquals("CONNECT smilelab.ddx.test:4443 HTTP/1.1",
						new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
			}
			// The proxy is closed without a reply, so the tunnel fails. The call thread is given
			// 10 s and must not report 200.
			proxy.close();
			call.join(10000);
			assertNotEquals(200, sc[0]);
		}
	}

	@Test
	void exportNamesComeFromAttributeThreeOrThePatientAndImage() {
		ImageInfo info = new ImageInfo();
		info.setPatientID(12);
		info.setImageID(345);
		LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
		// With no attributes the name is "2D_", the patient ID, "_", the image ID: 12 and 345 give
		// "2D_12_345".
		assertEquals("2D_12_345", DDXTools.createImageFileName(info, attribs));
		ImageAttrib skipped = new ImageAttrib();
		skipped.setAttribType(1);
		skipped.setStringValue("not a name");
		ImageAttrib name = new ImageAttrib();
		name.setAttribType(3);
		name.setStringValue("PAN_1");
		attribs.add(skipped);
		attribs.add(name);
		// An attribute of type 3 replaces both IDs with its string value, giving "2D_PAN_1"; the
		// type 1 attribute before it is passed over.
		assertEquals("2D_PAN_1", DDXTools.createImageFileName(info, attribs));
	}

	@Test
	void caseListPagesParseIntoCasesAndABrokenPageIsDropped() throws Exception {
		File page = m_Dir.resolve("page.xml").toFile();
		// The first case carries every field plus an unknown element; the second has only an ID,
		// yet both are parsed.
		Files.writeString(page.toPath(), "<response><cases><case><id>7</id><lab_id>smilelab</lab_id><provider_id>p100</provider_id>"
				+ "<patient_external_id>98765</patient_external_id><patient_first_name>Ann</patient_first_name>"
				+ "<patient_last_name>Lee</patient_last_name><status>OPEN</status><add_date>2026-12-01 10:00:00</add_date>"
				+ "<update_date>2026-12-02 10:00:00</update_date><unknown>x</unknown></case><case><id>8</id></case></cases></response>");
		ArrayList<CaseXML> shown = new ArrayList<CaseXML>();
		List<CaseXML> all = new ArrayList<CaseXML>();
		StringBuffer err = new StringBuffer();
		assertTrue(DDXTools.parseCasesBulkXMLFile(page.getPath(), shown, all, err));
		assertEquals(2, shown.size());
		assertEquals(shown, all);
		CaseXML c = shown.get(0);
		assertEquals("7", c.getCase_id());
		assertEquals("smilelab", c.getLab_id());
		assertEquals("p100", c.getPractice_id());
		assertEquals("98765", c.getPatient_external_id());
		assertEquals("Lee,Ann", c.getPatient_name());
		assertEquals("OPEN", c.getStatus());
		assertEquals("2026-12-01 10:00:00", c.getAdd_date());
		assertEquals("2026-12-02 10:00:00", c.getUpdate_date());

		// The id element is never closed, so the XML is malformed. The parser returns false and
		// deletes the page file, and shown keeps its earlier two entries.
		Files.writeString(page.toPath(), "<response><cases><case><id>9</case></cases>");
		assertFalse(DDXTools.parseCasesBulkXMLFile(page.getPath(), shown, all, err));
		assertFalse(page.exists());
		assertEquals(2, shown.size());
	}
}
