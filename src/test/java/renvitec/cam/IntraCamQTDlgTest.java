package renvitec.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.img.ResImg;

/**
 * The Processing camera app from its main, with the stand-in camera, driven over RMI with TLS by
 * the remote control tester (in a JVM of its own that trusts the app's key), or by InApp in the app's JVM.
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

	@Test
	void savedMonitorPastTheMonitorsFallsBackToTheFirst(@TempDir Path temp) throws Exception {
		Files.writeString(temp.resolve("Intracam.ini"), "[General]\nCurMonitor=2\n");
		String out = inApp(temp, "start", "xvfb-run", "-a", "-s", "-screen 0 800x600x24 -screen 1 800x600x24");
		assertTrue(out != null && out.contains("camera live"), out);
	}

	@Test
	void setupOpensWithoutIniFileAndLiveVideoRunsAgainAfterIt(@TempDir Path temp) throws Exception {
		String out = inApp(temp, "setup");
		assertTrue(out != null && out.contains("setup shown") && out.contains("live again"), out);
	}

	@Test
	void closedDialogIsNotShownAgain(@TempDir Path temp) throws Exception {
		assertNotNull(inApp(temp, "close"), "app ended");
	}

	@Test
	void closingRemovesTheKeyDispatcher(@TempDir Path temp) throws Exception {
		String out = inApp(temp, "keys");
		assertTrue(out != null && out.contains("key dispatchers 0"), out);
	}

	/**
	 * The app from its main in a JVM of its own working in dir (started by the command words before, if any), InApp doing mode
	 * there; the JVM's output once it ended, null while it still runs after 60 s.
	 */
	private static String inApp(Path dir, String mode, String... before) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(before));
		command.addAll(List.of(java(), "-cp", System.getProperty("java.class.path"), InApp.class.getName(), mode, Integer.toString(port)));
		Path log = dir.resolve("app.txt");
		Process app = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			return app.waitFor(60, TimeUnit.SECONDS) ? Files.readString(log) : null;
		} finally {
			app.destroyForcibly();
		}
	}

	/**
	 * In the app's JVM: the app from its main on the port args[1]; then, as args[0] says, "close" closes it at once (before the camera
	 * starts), "start" waits for the camera, "keys" then closes the dialog, and "setup" then opens the setup dialog, closes it and
	 * waits for the camera again. As the JVM ends, it tells how many key dispatchers are left.
	 */
	static class InApp {
		public static void main(String[] args) throws Exception {
			Keys keys = new Keys();
			KeyboardFocusManager.setCurrentKeyboardFocusManager(keys);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("key dispatchers " + keys.count())));
			new Thread(() -> IntraCamQTDlg.main(new String[] { args[1] })).start();
			if (!until(() -> showing(ResImg.L_CAPTURE_CAM) != null))
				System.exit(1);
			IntraCamQTDlg dlg = (IntraCamQTDlg) showing(ResImg.L_CAPTURE_CAM);
			if (args[0].equals("close")) {
				close(dlg);
				return;
			}
			if (!until(() -> dlg.m_embedVideo != null && dlg.m_embedVideo.cam != null))
				System.exit(1);
			System.out.println("camera live");
			if (args[0].equals("keys")) {
				close(dlg);
				return;
			}
			if (args[0].equals("setup")) {
				Method onSetup = IntraCamQTDlg.class.getDeclaredMethod("onSetup");
				onSetup.setAccessible(true);
				CountDownLatch closed = new CountDownLatch(1);
				SwingUtilities.invokeLater(() -> {
					try {
						onSetup.invoke(dlg);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace(System.out);
					}
					closed.countDown();
				});
				if (until(() -> showing("IntraCam Setup") != null)) {
					System.out.println("setup shown");
					SwingUtilities.invokeLater(() -> showing("IntraCam Setup").dispose());
					closed.await();
					if (until(() -> dlg.m_embedVideo != null && dlg.m_embedVideo.cam != null))
						System.out.println("live again");
				}
			}
			System.exit(0);
		}

		static void close(Window w) {
			SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		}

		static boolean until(BooleanSupplier done) throws InterruptedException {
			for (int n = 0; n < 750 && !done.getAsBoolean(); n++)
				Thread.sleep(20);
			return done.getAsBoolean();
		}

		static Window showing(String title) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && title.equals(((Dialog) w).getTitle()) && w.isShowing())
					return w;
			return null;
		}

		/** Tells how many key event dispatchers there are. */
		static class Keys extends DefaultKeyboardFocusManager {
			int count() {
				return getKeyEventDispatchers() == null ? 0 : getKeyEventDispatchers().size();
			}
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
