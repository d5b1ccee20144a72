package renvitec.solanna;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import com.taltalor.romexis.selfcheck.SelfCheck;

import belsatec.localunit.LocalUnitEvent;
import belsatec.ui.CameraStatusListener;
import devices.CameraStandIn;
import ralradex.types.CLocalSettings;

/**
 * The stream process started for a photo from the camera named by the override properties, and the
 * stream process's single-instance lock. The unit's events through the client: RxClientCameraTest.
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
}
