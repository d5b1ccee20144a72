/*
 * Sends the CEmail tool's test mail to a local aiosmtpd server and checks the captured message.
 * The server's output goes to smtp.out in the temp directory. The tool runs in a separate JVM with
 * the test classpath, working in a work directory that holds the two attachment files, and the
 * test then polls smtp.out until the message has been printed. The server is destroyed and waited
 * for in finally.
 */
package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CEmailTest {

	@TempDir
	Path m_Dir;

	@Test
	void smtpTestMailArrivesAsHtmlWithBothAttachments() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProcessBuilder smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port);
		// Without unbuffered output the server might not flush the message to smtp.out while the
		// test polls it.
		smtp.environment().put("PYTHONUNBUFFERED", "1");
		smtp.redirectErrorStream(true);
		smtp.redirectOutput(m_Dir.resolve("smtp.out").toFile());
		Process server = smtp.start();
		try {
			waitForPort(port);
			// the tool's test mail attaches C:/temp/3DTHUMB9.JPG and 3DTHUMB10.JPG, relative paths here
			Path cTemp = Files.createDirectories(m_Dir.resolve("work/C:/temp"));
			Files.writeString(cTemp.resolve("3DTHUMB9.JPG"), "first picture");
			Files.writeString(cTemp.resolve("3DTHUMB10.JPG"), "second picture");

			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ProcessBuilder tool = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					// the JavaMail settings that point the tool's port-25 session at the test server
					"-Dmail.smtp.socketFactory.class=javax.net.SocketFactory", "-Dmail.smtp.socketFactory.port=" + port,
					"ralradex.tools.CEmail", "127.0.0.1", "clinic@example.test", "lab@example.test");
			tool.directory(m_Dir.resolve("work").toFile());
			tool.redirectErrorStream(true);
			Process p = tool.start();
			// All output is read before waitFor so the child never blocks on a full pipe; the text
			// also goes into the assertion messages.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor());
			assertTrue(out.contains("Success. Mail sent."), out);

			String mail = "";
			// Waits up to 100 × 100 ms = 10 s for the END MESSAGE marker that closes the printed
			// message.
			for (int i = 0; i < 100 && !mail.contains("END MESSAGE"); i++) {
				Thread.sleep(100);
				mail = Files.readString(m_Dir.resolve("smtp.out"));
			}
			assertTrue(mail.contains("From: clinic@example.test"), mail);
			assertTrue(mail.contains("To: lab@example.test"), mail);
			assertTrue(mail.contains("Subject: Testing Java mail"), mail);
			assertTrue(mail.contains("Content-Type: text/html"), mail);
			assertTrue(mail.contains("Here's some text to message"), mail);
			assertTrue(mail.contains("Content-Disposition: attachment; filename=3DTHUMB9.JPG"), mail);
			assertTrue(mail.contains("first picture"), mail);
			assertTrue(mail.contains("Content-Disposition: attachment; filename=3DTHUMB10.JPG"), mail);
			assertTrue(mail.contains("second picture"), mail);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/**
	 * Tries to connect every 100 ms, up to 100 times (about 10 s), and fails the test if the
	 * server never listens.
	 */
	private static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("SMTP server did not start");
	}
}
