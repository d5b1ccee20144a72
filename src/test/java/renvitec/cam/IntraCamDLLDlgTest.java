/*
 * Starts the camera app's main in a separate JVM whose temp folder, working folder and TMPDIR are
 * one JUnit temp folder. It connects with IntracamRemoteControlTester over plain RMI and drives
 * the app by command codes or by writing to a hidcam-buttons file there. Results are checked
 * through the files the app writes into that folder, and each test ends by making the app exit.
 * AfterEach kills any app still running, so a failed test leaves no process behind.
 */
package renvitec.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;

/** The camera app from its main, with the stand-in camera, driven over RMI and by the HID buttons. */
class IntraCamDLLDlgTest {

	@TempDir
	Path m_Temp;

	private Process m_App;

	@AfterEach
	void stopApp() {
		if (m_App != null && m_App.isAlive())
			m_App.destroyForcibly();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the camera app without SSL on the port, its temp folder being m_Temp. */
	private int startApp(Map<String, String> env) throws Exception {
		int port = freePort();
		// The child runs on this JVM's own java and class path, with the port and two zeros as
		// program arguments. Its output and errors go to console.txt in the temp folder.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.io.tmpdir=" + m_Temp + File.separator, "-cp", System.getProperty("java.class.path"),
				IntraCamDLLDlg.class.getName(), Integer.toString(port), "0", "0");
		pb.environment().put("TMPDIR", m_Temp.toString());
		// The per-test variables are added last, so they could also override TMPDIR.
		pb.environment().putAll(env);
		pb.directory(m_Temp.toFile());
		pb.redirectErrorStream(true).redirectOutput(m_Temp.resolve("console.txt").toFile());
		m_App = pb.start();
		return port;
	}

	/** Opens the remote control as the tester does, once the app has bound it. */
	private IntracamRemoteControlTester connect(int port) throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		IntracamRemoteControlTester tester = new IntracamRemoteControlTester(port);
		IRMIEventListener listener = null;
		// Makes up to 100 tries, 200 ms apart (20 s), calling openCommand until the tester's
		// private m_RMIEventListener field, read by reflection, is set.
		for (int n = 0; n < 100 && listener == null; n++) {
			Thread.sleep(200);
			tester.openCommand();
			java.lang.reflect.Field f = IntracamRemoteControlTester.class.getDeclaredField("m_RMIEventListener");
			f.setAccessible(true);
			listener = (IRMIEventListener) f.get(tester);
		}
		assertTrue(listener != null, "remote control bound");
		// the preview runs, and the camera's command thread waits for commands, once the app has logged both
		Path log = m_Temp.resolve("\\IntraCamExe.system.out.txt");
		// Waits up to 15 s for both markers in the app's log, then 500 ms more before any command
		// is sent.
		for (int n = 0; n < 150 && !(Files.isRegularFile(log) && Files.readString(log).contains("Java render video size")
				&& Files.readString(log).contains("StartPreview")); n++)
			Thread.sleep(100);
		Thread.sleep(500);
		return tester;
	}

	private File waitForFile(String name, long millis) throws Exception {
		File f = m_Temp.resolve(name).toFile();
		// Checks every 100 ms until the file exists or millis have passed. It returns the File
		// either way, so callers test it themselves.
		for (long t = 0; t < millis && !f.isFile(); t += 100)
			Thread.sleep(100);
		return f;
	}

	@Test
	void remoteControlFreezesSavesAndCloses() throws Exception {
		IntracamRemoteControlTester tester = connect(startApp(Map.of()));
		tester.sendCommand(2); // live: nothing to save
		Thread.sleep(500);
		assertFalse(m_Temp.resolve("PmIntraCam0.png").toFile().exists());
		tester.sendCommand(3); // freeze
		Thread.sleep(1000);
		tester.sendCommand(2); // save the frozen frame
		BufferedImage saved = ImageIO.read(waitForFile("PmIntraCam0.png", 5000));
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
		assertTrue(m_Temp.resolve("PmIntraCam_HID0001.txt").toFile().isFile());
		tester.sendCommand(1);
		assertTrue(m_App.waitFor(15, TimeUnit.SECONDS), "app closed");
	}

	@Test
	void hidButtonsFreezeSaveAndPowerOff() throws Exception {
		int port = startApp(Map.of("HIDCAM_INIT", "1001"));
		connect(port);
		Path buttons = m_Temp.resolve("hidcam-buttons");
		// with the light on (bit 0x10): freeze (3), save (11)
		Files.writeString(buttons, "19\n27\n");
		assertTrue(waitForFile("PmIntraCam0.png", 8000).isFile(), "saved by the HID save button");
		Thread.sleep(1500);
		// Writing 0 clears every bit, the light bit included.
		Files.writeString(buttons, "0\n");
		assertTrue(m_App.waitFor(15, TimeUnit.SECONDS), "powered off and closed");
	}

	@Test
	void iniPicksTheSavedDeviceAndItsFrameSize() throws Exception {
		Files.writeString(m_Temp.resolve("Intracam.ini"),
				"[General]\nCurDeviceName=Cam B\n[Intracam_Cam B]\nWidth=320\nHeight=240\n", StandardCharsets.UTF_8);
		// Two devices are offered and the ini names the second. Seeing 320 × 240 in the log shows
		// that the device and its frame size came from the ini, not the 640 × 480 seen without
		// one.
		IntracamRemoteControlTester tester = connect(startApp(Map.of("INTRACAM_SOURCES", "Cam A;Cam B")));
		String log = Files.readString(m_Temp.resolve("\\IntraCamExe.system.out.txt"));
		assertTrue(log.contains("Java render video size: 320  240"), log);
		tester.sendCommand(3);
		Thread.sleep(1000);
		tester.sendCommand(2);
		assertTrue(waitForFile("PmIntraCam0.png", 5000).isFile());
		tester.sendCommand(1);
		assertTrue(m_App.waitFor(15, TimeUnit.SECONDS));
	}

	@Test
	void aSavedCompressorThatIsGoneStillStartsTheCamera() throws Exception {
		// The ini stores a compressor index of 1 for the device it names. The test expects freeze
		// and save to work regardless.
		Files.writeString(m_Temp.resolve("Intracam.ini"),
				"[General]\nCurDeviceName=Stand-in Camera\n[Intracam_Stand-in Camera]\nCurVideoCompressor=1\n", StandardCharsets.UTF_8);
		IntracamRemoteControlTester tester = connect(startApp(Map.of()));
		tester.sendCommand(3);
		Thread.sleep(1000);
		tester.sendCommand(2);
		assertTrue(waitForFile("PmIntraCam0.png", 5000).isFile());
		tester.sendCommand(1);
		assertTrue(m_App.waitFor(15, TimeUnit.SECONDS));
	}
}
