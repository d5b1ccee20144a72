package belsatec.client;

import static belsatec.client.SwingTestTools.freePort;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import belsatec.ui.CameraStatusPanel;
import devices.CameraStandIn;
import devices.UnitStandIn;
import ralradex.types.CLocalSettings;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import standin.StandInServer;

/**
 * The network camera through the client: the dental unit's keys start and drive the stream process
 * (SolannaStreamApp.jar, playing through libvlc), whose state comes back to the client's camera line
 * and to the unit.
 */
class RxClientCameraTest {

	@TempDir
	Path m_Dir;

	/** Gives local settings 560 and 561 new ports. */
	static void newLocalSettings(Path dir) throws Exception {
		Path settings = Files.createTempFile(dir, "localsettings", ".properties");
		Files.writeString(settings, "560=" + freePort() + "\n561=" + freePort() + "\n");
		System.setProperty("rx.localsettings", settings.toString());
		java.lang.reflect.Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
	}

	/** Waits for a camera message to the unit holding the property with the value. */
	static void expectToUnit(UnitStandIn unit, String property, String value) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			JsonObject m = unit.m_received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (m == null)
				throw new AssertionError("unit got no " + property + " " + value);
			JsonObject camera = m.getAsJsonObject("camera");
			if (camera.has(property) && camera.get(property).getAsString().equals(value))
				return;
		}
	}

	static void expectOnPanel(String text) throws InterruptedException {
		for (int n = 0; n < 150 && !CameraStatusPanel.getInstance().getStatusText().contains(text); n++)
			Thread.sleep(100);
		assertTrue(CameraStatusPanel.getInstance().getStatusText().contains(text), CameraStatusPanel.getInstance().getStatusText());
	}

	@Test
	void unitKeysDriveTheStreamProcessAndItsStateComesBack() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		int port = freePort();
		Registry registry = server.start(port);
		CameraStandIn camera = new CameraStandIn(0);
		int unitPort = freePort();
		UnitStandIn unit = new UnitStandIn(unitPort, camera.getStreamUrl(), camera.getSnapshotUrl());
		newLocalSettings(m_Dir);
		System.setProperty("belsatec.localunit", "127.0.0.1:" + unitPort);
		System.setProperty("solanna.jar", "target/SolannaStreamApp.jar");
		RxClient[] client = new RxClient[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					client[0] = new RxClient("127.0.0.1", Integer.toString(port));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// the client tells a connecting unit its camera's state
			expectToUnit(unit, "cameraSerial", "C-0001");

			unit.send("SOLANNA_CAMERA_ACTIVATED", null);
			expectToUnit(unit, "feed", "true");
			expectOnPanel("stream on");
			Thread.sleep(1000); // a picture is shown before the freeze (a snapshot of none fails)

			// photos reach the client as command 7 and are read there: the frozen picture, then
			// one from the camera's snapshot URL
			unit.send("SOLANNA_IMAGE_FREEZE_ON_REQUESTED", null);
			expectToUnit(unit, "freeze", "true");
			expectOnPanel("frozen");
			unit.send("SOLANNA_IMAGE_SAVE_REQUESTED", null);
			expectOnPanel("last photo PmSolanna-stream-");
			unit.send("SOLANNA_IMAGE_FREEZE_OFF_REQUESTED", null);
			expectToUnit(unit, "freeze", "false");
			unit.send("SOLANNA_IMAGE_SAVE_REQUESTED", null);
			expectOnPanel("last photo PmSolanna-cam0-");

			unit.send("SOLANNA_START_RECORDING_REQUESTED", null);
			expectToUnit(unit, "record", "60");
			expectOnPanel("recording");
			unit.send("SOLANNA_STOP_RECORDING_REQUESTED", null);
			expectToUnit(unit, "record", "0");

			// mode and next mode (a new feed resolution with a repeated activation) are answered, so
			// the next request goes through
			unit.send("SOLANNA_MODE_REQUESTED", "lowlatency");
			unit.sendResolution("4K");
			unit.send("SOLANNA_CAMERA_ACTIVATED", null);
			unit.send("SOLANNA_IMAGE_FREEZE_ON_REQUESTED", null);
			expectToUnit(unit, "freeze", "true");

			unit.send("SOLANNA_CAMERA_DEACTIVATED", null);
			expectToUnit(unit, "feed", "false");
			expectOnPanel("stream off");
		} finally {
			System.clearProperty("belsatec.localunit");
			System.clearProperty("rx.localsettings");
			java.lang.reflect.Field values = CLocalSettings.class.getDeclaredField("m_Values");
			values.setAccessible(true);
			values.set(null, null);
			if (client[0] != null)
				SwingUtilities.invokeAndWait(() -> client[0].getMainFrame().dispose());
			UnicastRemoteObject.unexportObject(registry, true);
			camera.stop();
		}
	}
}
