package renvitec.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Processing camera app from its main, with the stand-in camera, driven over RMI with TLS by
 * the remote control tester (in a JVM of its own that trusts the app's key).
 */
class IntraCamQTDlgTest {

	private static String java() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	@Test
	void remoteControlFreezesSavesAndCloses(@TempDir Path temp) throws Exception {
		String store = temp.resolve("cam.p12").toString();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "cam",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", store, "-storetype", "PKCS12", "-storepass",
				"changeit").redirectErrorStream(true).redirectOutput(temp.resolve("keytool.txt").toFile()).start();
		assertEquals(0, keytool.waitFor());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String cp = System.getProperty("java.class.path");
		Process app = new ProcessBuilder(java(), "-Djava.io.tmpdir=" + temp + File.separator, "-Djavax.net.ssl.keyStore=" + store,
				"-Djavax.net.ssl.keyStorePassword=changeit", "-cp", cp, IntraCamQTDlg.class.getName(), Integer.toString(port))
				.directory(temp.toFile()).redirectErrorStream(true).redirectOutput(temp.resolve("app.txt").toFile()).start();
		try {
			// the remote side starts once the app's camera runs
			Path log = temp.resolve("app.txt");
			for (int n = 0; n < 200 && !Files.readString(log).contains("Camera capture started"); n++)
				Thread.sleep(100);
			Process remote = new ProcessBuilder(java(), "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", cp,
					IntraCamQTDlgTest.class.getName(), Integer.toString(port)).redirectErrorStream(true)
					.redirectOutput(temp.resolve("remote.txt").toFile()).start();
			assertTrue(remote.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, remote.exitValue(), "remote control connected");
			BufferedImage saved = ImageIO.read(temp.resolve("PmIntraCam0.png").toFile());
			assertEquals(640, saved.getWidth());
			assertTrue(app.waitFor(15, TimeUnit.SECONDS), "app closed");
		} finally {
			app.destroyForcibly();
		}
	}

	/** The remote side: connects as the tester does, then freeze, save and close. Exits 1 without a connection. */
	public static void main(String[] args) throws Exception {
		IntracamRemoteControlTester tester = new IntracamRemoteControlTester(Integer.parseInt(args[0]));
		Field listener = IntracamRemoteControlTester.class.getDeclaredField("m_RMIEventListener");
		listener.setAccessible(true);
		for (int n = 0; n < 150 && listener.get(tester) == null; n++) {
			Thread.sleep(200);
			tester.openCommand();
		}
		if (listener.get(tester) == null)
			System.exit(1);
		Thread.sleep(1000); // the first frames
		tester.sendCommand(3);
		Thread.sleep(1000);
		tester.sendCommand(2);
		Thread.sleep(3000);
		tester.sendCommand(1);
		System.exit(0);
	}
}
