/*
 * Runs the stream application from target/SolannaStreamApp.jar, either through SolannaStarter or
 * as separate java processes. Each starter test writes a local settings file with two free ports
 * and points rx.localsettings at it, after clearing CLocalSettings' cached values. It then sets a
 * snapshot or stream URL override from the camera object, sends unit events, and polls a queue
 * filled by the CameraStatusListener callbacks. The last two tests cover the single-instance lock
 * on the self-check port.
 */
package renvitec.solanna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.localunit.LocalUnitEvent;
import belsatec.ui.CameraStatusListener;
import com.taltalor.romexis.selfcheck.SelfCheck;
import devices.CameraStandIn;
import ralradex.types.CLocalSettings;

/**
 * The stream process started for a photo from the camera named by the override properties, its
 * picture live again after freeze off, and the stream process's single-instance lock. The unit's events through the client: RxClientCameraTest.
 */
class SolannaStarterTest {

	@TempDir
	Path m_Dir;

	/**
	 * Port 0 lets the OS choose; the socket closes on return so the port can be handed on.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Clearing the static m_Values through reflection stops the next read from using values cached
	 * from the previous file; null removes the property.
	 */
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
			// A recording count of 0 shows the stream process closed after the photo.
			assertEquals("record 0", events.poll(15, TimeUnit.SECONDS), "stream process not closed");
		} finally {
			System.clearProperty(SolannaStarter.SOLANNA_SNAPSHOTURL_OVERRIDE);
			resetLocalSettings(null);
			camera.stop();
		}
	}

	@Test
	void afterFreezeOffTheStreamIsLiveAgain() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		CameraStandIn camera = new CameraStandIn(0);
		Path settings = m_Dir.resolve("local.properties");
		Files.writeString(settings, "560=" + freePort() + "\n561=" + freePort() + "\n");
		resetLocalSettings(settings.toString());
		System.setProperty("solanna.jar", "target/SolannaStreamApp.jar");
		// a camera without snapshot URL: photos are the picture shown
		System.setProperty(SolannaStarter.SOLANNA_STREAMURL_OVERRIDE, camera.getStreamUrl());
		try {
			SolannaStarter starter = new SolannaStarter(new CameraStatusListener() {
				@Override
				public void snapshotTaken(List<String> filenames) {
					for (String f : filenames) {
						try {
							BufferedImage image = ImageIO.read(new File(f));
							// The whole image as an array of ARGB ints, so two snapshots can be
							// compared with Arrays.equals.
							events.add(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
						} catch (Exception e) {
							events.add(e);
						}
					}
				}

				@Override
				public void receivedStreamStatusChanged(int streamStatus) {
					events.add("stream " + streamStatus);
				}
			});
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED, null));
			assertEquals("stream 1", events.poll(20, TimeUnit.SECONDS));
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_FREEZE_ON_REQUESTED, null));
			// The stream stays frozen for eight seconds before freeze off is sent.
			Thread.sleep(8000);
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_FREEZE_OFF_REQUESTED, null));
			// unpaused, the picture stood still for about as long as it was frozen
			Thread.sleep(3000);
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED, null));
			// Two saves 1.5 seconds apart must give different pixels, which shows the picture
			// moves again.
			Object first = events.poll(15, TimeUnit.SECONDS);
			Thread.sleep(1500);
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED, null));
			Object second = events.poll(15, TimeUnit.SECONDS);
			assertTrue(first instanceof int[] && second instanceof int[], first + " " + second);
			assertFalse(Arrays.equals((int[]) first, (int[]) second), "the picture stands still");
			starter.handleUnitEvent(null, new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_CAMERA_DEACTIVATED, null));
		} finally {
			System.clearProperty(SolannaStarter.SOLANNA_STREAMURL_OVERRIDE);
			resetLocalSettings(null);
			camera.stop();
		}
	}

	@Test
	void aSecondStreamProcessAsksTheFirstToClose() throws Exception {
		String port = Integer.toString(freePort());
		// Both processes come from the same builder and so compete for one self-check port;
		// inheritIO sends their output to the test's console.
		ProcessBuilder pb = new ProcessBuilder("java", "-jar", "target/SolannaStreamApp.jar", "--port", "0",
				"--self-check-port", port, "--showWindow", "false").inheritIO();
		Process first = pb.start();
		Process second = null;
		try {
			// Waits up to ten seconds for the first process to bind the port.
			for (int n = 0; n < 100 && !selfCheckPortTaken(port); n++)
				Thread.sleep(100);
			assertTrue(selfCheckPortTaken(port), "first stream process holds no lock");
			second = pb.start();
			// Starting the second process must make the first exit with code 0 within 15 seconds;
			// the second then takes over the port.
			assertTrue(first.waitFor(15, TimeUnit.SECONDS), "first stream process still runs");
			assertEquals(0, first.exitValue());
			for (int n = 0; n < 100 && !selfCheckPortTaken(port); n++)
				Thread.sleep(100);
			assertTrue(second.isAlive() && selfCheckPortTaken(port), "second stream process holds no lock");
		} finally {
			// destroy has no effect on a process that has already exited.
			first.destroy();
			if (second != null)
				second.destroy();
		}
	}

	@Test
	void closingTheSelfCheckFreesItsPort() throws Exception {
		String port = Integer.toString(freePort());
		// A SelfCheck on a free port finds no running instance; after close the port must be
		// bindable again.
		SelfCheck check = new SelfCheck(null, Integer.parseInt(port));
		assertFalse(check.isAlreadyRunning());
		check.close();
		assertFalse(selfCheckPortTaken(port));
	}

	/**
	 * The port counts as taken when binding it on localhost fails for any reason; a backlog of 0
	 * means the default.
	 */
	private static boolean selfCheckPortTaken(String port) {
		try (ServerSocket s = new ServerSocket(Integer.parseInt(port), 0, java.net.InetAddress.getByName("localhost"))) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
