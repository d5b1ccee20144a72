/*
 * Checks the 3D module's panoramic view. A curve drawn with three clicks on the axial slice must
 * give a panoramic image with one column per curve point and one row per frame, each pixel the
 * mean of the axial slice along curves parallel to the drawn one. Setup points the client's local
 * settings at a file in the temporary folder, seeds a user and a patient, logs in and makes the
 * patient active. The test then stores a generated volume, opens it, switches to the panoramic
 * sub-view, and compares the image with values it computes from the voxel cube.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.types.CLocalSettings;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUI;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;
import valroro.service.DcmImage;

/** A panoramic curve drawn on the axial view of the 3D tab's panoramic sub-view, and its panoramic image. */
class RxClientPanoramicTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// Local settings are read from a file in the test's own folder.
		System.setProperty("rx.localsettings", m_Dir.resolve("local.properties").toString());
		// Clears the cached values, so the next read uses the path just set.
		resetLocalSettings();
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
		// Undone in the same order as setup, property first and then the cached values, so later
		// tests read the default location.
		System.clearProperty("rx.localsettings");
		resetLocalSettings();
	}

	/**
	 * Sets CLocalSettings' static m_Values to null by reflection; setAccessible lets the test
	 * write the field whatever its access modifier.
	 */
	private static void resetLocalSettings() throws Exception {
		Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
	}

	@Test
	void curveDrawnOnTheAxialViewGivesThePanoramicImageAlongIt() throws Exception {
		// a 32 x 32 x 6 volume whose voxels all differ along x, y and z, neighbours also by a checkerboard's 400
		short[][] frames = new short[6][32 * 32];
		for (int z = 0; z < 6; z++)
			for (int i = 0; i < 32 * 32; i++)
				frames[z][i] = (short) (z * 600 + (i % 32) * 17 + (i / 32) * 3 + (i % 32 + i / 32) % 2 * 400);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		// 32 x 32 pixels by 6 frames, with the pixel size set in info.
		volume.setRawImage(new RawImage(32, 32, 6, frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		// The module is taken from the table under "3D", and its image list is refreshed so it
		// knows the stored volume before the volume is opened.
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getModuleTable().get("3D"));
		onEdt(() -> {
			module.updateImageList(false);
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		// the sub-view buttons are enabled once the volume is shown; the read ends (the image list enabled again) after it picks its sub-view
		for (int n = 0; n < 100 && !onEdt(() -> module.getImageController().getSizeZ() > 0 && find(module.getParent(), AbstractButton.class, ResImg3D.L_PANORAMIC).isEnabled()
				&& module.m_ComboImageList.isEnabled()); n++)
			Thread.sleep(100);
		onEdt(() -> {
			find(module.getParent(), AbstractButton.class, ResImg3D.L_PANORAMIC).doClick();
			return null;
		});
		// The cast fails unless the panoramic button made a PanoramicUI the current one.
		PanoramicUI ui = onEdt(() -> (PanoramicUI) module.getCurrentUI());
		assertTrue(onEdt(() -> ui.isShowing()));

		onEdt(() -> {
			find(m_Client.getMainFrame(), AbstractButton.class, "Draw curve").doClick();
			JComponent axial = ui.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
			// Maps voxel coordinates to panel pixels: the 32 x 32 slice is scaled to the panel's
			// shorter side and centred. For a 320 x 256 panel, scale is 8, offX 32 and offY 0, so
			// voxel (4, 20) is clicked at (32 + 36, 164) = (68, 164).
			double scale = Math.min(axial.getWidth(), axial.getHeight()) / 32.0;
			int offX = (int) ((axial.getWidth() - 32 * scale) / 2), offY = (int) ((axial.getHeight() - 32 * scale) / 2);
			// an arch through (4, 20), (16, 6), (28, 20)
			for (int[] p : new int[][] { { 4, 20 }, { 16, 6 }, { 28, 20 } })
				axial.dispatchEvent(new MouseEvent(axial, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						offX + (int) ((p[0] + 0.5) * scale), offY + (int) ((p[1] + 0.5) * scale), 1, false, MouseEvent.BUTTON1));
			return null;
		});
		BufferedImage pano = onEdt(() -> ui.getPanoramicImage());
		assertNotNull(pano);
		// Points of the current spline, one per panorama column; entry [0] of each is the point
		// whose x and y are compared.
		java.util.ArrayList<RxVector3[]> spline = ui.getPanoramicCurve().getVec3Spline(ui.getPanoramicCurve().getCurrentSplineIndex());
		assertEquals(spline.size(), pano.getWidth(), "a column per point of the curve");
		assertEquals(6, pano.getHeight(), "a row per frame");
		// The curve starts at the first clicked x, 4.
		assertEquals(4, Math.round(spline.get(0)[0].x));
		// Allows one voxel of error at the middle of the curve, where the arch's top lies at y 6.
		assertEquals(6, Math.round(spline.get(spline.size() / 2)[0].y), 1, "the curve passes the middle point");
		VoxelCube cube = onEdt(() -> module.getImageController().getVoxelCube());
		// Slices are rendered with the cube's current window and level, and the panorama is
		// compared with those rendered samples.
		int window = onEdt(() -> module.getImageController().getVoxelCubeWindow()), level = onEdt(() -> module.getImageController().getVoxelCubeLevel());
		// each column the mean over the parallel curves within the curve's thickness, a tenth of the "PP" default (2 mm)
		int half = (int) Math.round(0.1 * module.getImageController().getDefaultThicknessValue("PP") / module.getImageController().getPixelSizeMM() / 2);
		assertTrue(half > 0);
		// Every fifth column is checked in every frame.
		for (int i = 0; i < spline.size(); i += 5) {
			for (int z = 0; z < 6; z++) {
				BufferedImage slice = cube.getSliceImage(CubeOrientation.DIR_Z, z, window, level);
				double sum = 0;
				int n = 0;
				for (int k = -half; k <= half; k++) {
					// The spline at index current + k is the parallel curve k steps from the drawn
					// one; its i-th point gives the voxel to sample.
					RxVector3 c = ui.getPanoramicCurve().getVec3Spline(ui.getPanoramicCurve().getCurrentSplineIndex() + k).get(i)[0];
					int x = (int) Math.round(c.x), y = (int) Math.round(c.y);
					// Points outside the 32 x 32 slice are left out of both the sum and the count.
					if (x >= 0 && y >= 0 && x < 32 && y < 32) {
						sum += slice.getRaster().getSample(x, y, 0);
						n++;
					}
				}
				// A tolerance of 1 absorbs the rounding of the mean.
				assertEquals(sum / n, pano.getRaster().getSample(i, z, 0), 1, "the mean across the curve, point " + i + " frame " + z);
			}
		}
	}
}
