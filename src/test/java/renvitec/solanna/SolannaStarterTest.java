package renvitec.solanna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@TempDir
	Path m_Dir;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void resetLocalSettings(String file) throws Exception {
		if (file == null)
			System.clearProperty("rx.localsettings");
		else
			System.setProperty("rx.localsettings", file);
		Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
	}

	@Test
	void overridePropertiesPickTheCameraWithoutAUnit() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CameraStandIn camera = new CameraStandIn(0);
		Path settings = m_Dir.resolve("local.properties");
		Files.writeString(settings, "560=" + freePort() + "\n561=" + freePort() + "\n");
		resetLocalSettings(settings.toString());
		System.setProperty("solanna.jar", "target/SolannaStreamApp.jar");
		System.setProperty(SolannaStarter.SOLANNA_SNAPSHOTURL_OVERRIDE, camera.getSnapshotUrl());
		try {
			SolannaStarter starter = new SolannaStarter(new CameraStatusListener() {
				@Override
				public void snapshotTaken(List<String> filenames) {
					for (String f : filenames) {
						try {
							// the photo must be readable when the host hears of it
							events.add("photo " + (ImageIO.read(new File(f)) != null));
						} catch (Exception e) {
							events.add("photo " + e);
						}
					}
				}

				@Override
				public void recordingStateChanged(int recordingLeft) {
					events.add("record " + recordingLeft);
				}
			});
			// save starts the stream process for one photo, after which it closes
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED, null));
			assertEquals("photo true", events.poll(15, TimeUnit.SECONDS));
			assertEquals("record 0", events.poll(15, TimeUnit.SECONDS), "stream process not closed");
		} finally {
			System.clearProperty(SolannaStarter.SOLANNA_SNAPSHOTURL_OVERRIDE);
			resetLocalSettings(null);
			camera.stop();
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
