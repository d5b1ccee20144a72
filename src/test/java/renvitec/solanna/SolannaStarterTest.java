package renvitec.solanna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.taltalor.romexis.selfcheck.SelfCheck;

import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.CameraStatusPanel;
import devices.CameraStandIn;
import devices.UnitStandIn;
import ralradex.types.CLocalSettings;

/**
 * The network camera's jobs from the dental unit's events to the stream process (SolannaStreamApp.jar,
 * playing through libvlc) and back.
 */
class SolannaStarterTest {

	static CameraStandIn s_camera;

	/** Records what reaches the host's camera listeners. */
	static class Events implements CameraStatusListener {
		final BlockingQueue<String> m_events = new LinkedBlockingQueue<>();
		public void snapshotTaken(List<String> filenames) {
			for (String f : filenames) {
				try {
					// the photo must be readable when the host hears of it
					m_events.add("photo " + (ImageIO.read(new File(f)) != null));
				} catch (Exception e) {
					m_events.add("photo " + e);
				}
			}
		}
		public void recordingStateChanged(int recordingLeft) { m_events.add("record " + recordingLeft); }
		public void freezeStateChanged(boolean freeze) { m_events.add("freeze " + freeze); }
		public void receivedStreamStatusChanged(int streamStatus) { m_events.add("stream " + streamStatus); }

		/** Waits for the event, passing over others (e.g. the recording count-down). */
		void expect(String event) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			String e;
			do {
				e = m_events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (e == null)
					throw new AssertionError("no " + event);
			} while (!e.equals(event));
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("solanna.jar", "target/SolannaStreamApp.jar");
		s_camera = new CameraStandIn(0);
	}

	/** A starter on new ports (local settings 560 and 561). */
	static SolannaStarter newStarter(CameraStatusListener listener) throws Exception {
		File settings = File.createTempFile("localsettings", ".properties");
		settings.deleteOnExit();
		try (FileWriter w = new FileWriter(settings)) {
			w.write("560=" + freePort() + "\n561=" + freePort() + "\n");
		}
		System.setProperty("rx.localsettings", settings.getPath());
		java.lang.reflect.Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
		return new SolannaStarter(listener);
	}

	@AfterAll
	static void tearDown() {
		s_camera.stop();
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

	@Test
	void unitEventsDriveTheStreamAppAndItsStatusComesBack() throws Exception {
		UnitStandIn unitStandIn = new UnitStandIn(freePort(), s_camera.getStreamUrl(), s_camera.getSnapshotUrl());
		Events events = new Events();
		SolannaStarter starter = newStarter(events);
		starter.patientChanged("Doe^Jane");
		LocalUnit unit = new LocalUnit((u, event) -> {
			try {
				starter.handleUnitEvent(u, event);
			} catch (Exception e) {
				events.m_events.add("error " + e);
			}
		});
		java.lang.reflect.Field port = UnitStandIn.class.getDeclaredField("m_server");
		port.setAccessible(true);
		unit.connect("127.0.0.1", serverPort(port.get(unitStandIn)));
		expectToUnit(unitStandIn, "cameraSerial", "C-0001");

		unitStandIn.send("SOLANNA_CAMERA_ACTIVATED", null);
		expectToUnit(unitStandIn, "feed", "true");
		events.expect("stream 1");
		assertTrue(CameraStatusPanel.getInstance().getStatusText().contains("stream on"));

		unitStandIn.send("SOLANNA_IMAGE_FREEZE_ON_REQUESTED", null);
		events.expect("freeze true");
		expectToUnit(unitStandIn, "freeze", "true");
		unitStandIn.send("SOLANNA_IMAGE_FREEZE_OFF_REQUESTED", null);
		events.expect("freeze false");

		unitStandIn.send("SOLANNA_IMAGE_SAVE_REQUESTED", null);
		events.expect("photo true");

		unitStandIn.send("SOLANNA_START_RECORDING_REQUESTED", null);
		events.expect("record 60");
		expectToUnit(unitStandIn, "record", "60");
		unitStandIn.send("SOLANNA_STOP_RECORDING_REQUESTED", null);
		events.expect("record 0");

		unitStandIn.send("SOLANNA_MODE_REQUESTED", "lowlatency");
		starter.setFeedResolution("4K");
		// the queue moves on only when the stream app answered both
		unitStandIn.send("SOLANNA_IMAGE_FREEZE_ON_REQUESTED", null);
		events.expect("freeze true");

		unitStandIn.send("SOLANNA_CAMERA_DEACTIVATED", null);
		expectToUnit(unitStandIn, "feed", "false");
		events.expect("record 0");
		unit.close();
	}

	@Test
	void overridePropertiesPickTheCameraWithoutAUnit() throws Exception {
		Events events = new Events();
		System.setProperty(SolannaStarter.SOLANNA_SNAPSHOTURL_OVERRIDE, s_camera.getSnapshotUrl());
		try {
			SolannaStarter starter = newStarter(events);
			// save starts the stream process for one photo, which then closes
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED, null));
			events.expect("photo true");
			events.expect("record 0");
		} finally {
			System.clearProperty(SolannaStarter.SOLANNA_SNAPSHOTURL_OVERRIDE);
		}
	}

	@Test
	void aSecondInstanceAsksTheFirstToClose() throws Exception {
		int port = freePort();
		BlockingQueue<String> asked = new LinkedBlockingQueue<>();
		SelfCheck first = new SelfCheck(new SelfCheck.Listener() {
			public void selfCheckRequestClose() { asked.add("close"); }
			public void selfCheckOtherHasClosed() {}
		}, port);
		assertTrue(!first.isAlreadyRunning());
		SelfCheck second = new SelfCheck(null, port);
		assertTrue(second.isAlreadyRunning());
		second.requestOtherToClose();
		assertEquals("close", asked.poll(5, TimeUnit.SECONDS));
		first.close();
	}

	static int serverPort(Object tcpServer) throws Exception {
		java.lang.reflect.Field f = tcpServer.getClass().getDeclaredField("m_serverSocket");
		f.setAccessible(true);
		ServerSocket s = (ServerSocket)f.get(tcpServer);
		assertNotNull(s);
		return s.getLocalPort();
	}
}
