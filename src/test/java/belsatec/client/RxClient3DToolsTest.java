/*
 * Drives the 3D module inside a logged-in RxClient: switching sub-views under licence checks,
 * slice-view settings kept as local settings, inactivating and moving images, toolbar and
 * cross-section tools, order files and the image list. Setup follows the single-patient 3D tests
 * but seeds a second patient as a move target, points the rx.localsettings property into the temp
 * folder and clears CLocalSettings' static values before and after each test. Small volumes are
 * written as DICOM, sent through the imaging proxy, then opened and awaited by polling. Modal
 * dialogs are opened with invokeLater and found by polling the open windows, leaving the test
 * thread free to click them.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import javax.swing.Icon;
import javax.swing.JLabel;
import ralradex.res.RxText;
import torrotor.implant.HUDlg;
import torrotor.ui.CephDialog;
import torrotor.ui.GuideOrder;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.ProModelOrderForm;
import torrotor.ui.STLImportDialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.app.ResApp;
import belsatec.tools.ImportTools;
import belsatec.res.img.ResImg;
import ralradex.types.CLocalSettings;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import valroro.service.DcmImage;
import vallanix.patient.PatientSelectionDlg;

/** The 3D tab's sub-views and their licences, the user settings of the slice views, inactivating and moving images, the toolbar's tools, through the client. */
class RxClient3DToolsTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	/**
	 * The module registered under "3D" in the client's module table, fetched once the patient is
	 * active; tests drive it directly.
	 */
	private Img3DModule m_Module;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// Set before the client starts and anything reads local settings; teardown clears it
		// again.
		System.setProperty("rx.localsettings", m_Dir.resolve("local.properties").toString());
		// Runs before the client is built so no values kept from an earlier test are used.
		resetLocalSettings();
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Group Dentists lists 73 and 76; the second patient, Roe Jane with ID P-1002, is the move
		// target.
		Files.writeString(seed.toPath(), "group|Dentists|73,76\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\npatient|Roe|Jane|P-1002|19910203\n");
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
		m_Module = (Img3DModule) onEdt(() -> m_Client.getModuleTable().get("3D"));
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
		// Property and static values are cleared after disposal so later tests do not inherit this
		// test's settings.
		System.clearProperty("rx.localsettings");
		resetLocalSettings();
	}

	/**
	 * Nulls the private static field m_Values of CLocalSettings by reflection; set(null, ...)
	 * works because the field is static.
	 */
	private static void resetLocalSettings() throws Exception {
		Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
	}

	/** A small volume of the patient, stored. */
	private CImage storeVolume() throws Exception {
		// Four empty 8 × 8 frames.
		return storeVolume(new short[4][8 * 8]);
	}

	/**
	 * Writes the frames as DICOM to volume.dcm, overwriting any earlier call's file, and sends the
	 * bytes as a new type 5, sub type 1 image of the current patient; returns the record the
	 * server made.
	 */
	private CImage storeVolume(short[][] frames) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		// RawImage is 8 wide, 8 high and 4 deep, so frames must be 4 arrays of 64.
		volume.setRawImage(new RawImage(8, 8, 4, frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		return sent;
	}

	/** A small volume of the patient, opened in the 3D tab. */
	private CImage openVolume() throws Exception {
		return openVolume(new short[4][8 * 8]);
	}

	/**
	 * Stores the volume, refreshes the module's list so it holds the new image, opens it, waits
	 * until the controller has frames, and returns the controller's image rather than the stored
	 * record.
	 */
	private CImage openVolume(short[][] frames) throws Exception {
		CImage sent = storeVolume(frames);
		onEdt(() -> {
			m_Module.updateImageList(false);
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		for (int n = 0; n < 100 && onEdt(() -> m_Module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		return onEdt(() -> m_Module.getImageController().getCImage());
	}

	/** The showing dialog of the type, waited for while the code that opened it blocks. */
	private static <T extends Window> T dialog(Class<T> type) throws Exception {
		// Up to 100 rounds of 100 ms, about 10 seconds; null on timeout.
		for (int n = 0; n < 100; n++) {
			T found = onEdt(() -> {
				// Window.getWindows also lists hidden and disposed windows, so isShowing keeps
				// only the one on screen.
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing())
						return type.cast(w);
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Clicks the button with this text under the container, on the Swing thread.
	 */
	private static void click(Container c, String text) throws Exception {
		onEdt(() -> {
			find(c, AbstractButton.class, text).doClick();
			return null;
		});
	}

	/**
	 * Type 5 images of the patient as the server lists them, used to see whether an inactivation
	 * or move reached the server.
	 */
	private LinkedList<ImageInfo> volumesOf(CPatient patient) throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(5);
		return m_Client.getImagingProxy().getImageInfos(query);
	}

	/** The showing dialog of a JOptionPane, waited for while the code that opened it blocks. */
	private static JDialog optionDialog() throws Exception {
		// Same polling as dialog, but matches any showing JDialog whose content holds a
		// JOptionPane.
		for (int n = 0; n < 100; n++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), JOptionPane.class, null) != null)
						return (JDialog) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	/** The client's button of the 3D tab's sub-view. */
	private AbstractButton subView(String name) {
		// Sub-view buttons sit in the module's parent, not the module.
		return find(m_Module.getParent(), AbstractButton.class, name);
	}

	@Test
	void subViewsAreBuiltOnceAndTheConcurrentlyLicensedOnesAreRefused() throws Exception {
		openVolume();
		onEdt(() -> {
			subView(ResImg3D.L_PANORAMIC).doClick();
			return null;
		});
		AbstractUI panoramic = onEdt(() -> m_Module.getCurrentUI());
		assertSame(m_Module.m_PanoramicUI, panoramic);
		assertTrue(onEdt(() -> panoramic.isShowing()));
		onEdt(() -> {
			subView(ResImg3D.L_EXPLORER).doClick();
			subView(ResImg3D.L_PANORAMIC).doClick();
			return null;
		});
		assertSame(panoramic, onEdt(() -> m_Module.getCurrentUI()), "built once");

		// TMJ needs concurrent licence 122, which the stand-in refuses
		SwingUtilities.invokeLater(() -> subView(ResImg3D.L_TMJ).doClick());
		JDialog refusal = optionDialog();
		assertNotNull(refusal, "the refusal");
		assertEquals(ResApp.MSG_MAX_NUM_USERS_REACHED, find(refusal.getContentPane(), JOptionPane.class, null).getMessage());
		assertEquals(ResApp.T_CANT_GET_LICENSE, refusal.getTitle());
		onEdt(() -> {
			// find with null text picks the message's button whatever its label.
			find(refusal.getContentPane(), AbstractButton.class, null).doClick();
			return null;
		});
		assertSame(panoramic, onEdt(() -> m_Module.getCurrentUI()), "the view stays");
		assertNull(m_Module.m_TMJUI);
	}

	@Test
	void userSettingsChangeTheSliceViewsAndComeBackAsTheStoredMask() throws Exception {
		UserSettingsDlg dlg = onEdt(() -> m_Module.getUserSettingsDialog());
		onEdt(() -> {
			find(dlg.getContentPane(), AbstractButton.class, ResImg3D.L_VALUES).doClick();
			find(dlg.getContentPane(), AbstractButton.class, ResImg3D.L_SAGITTAL_LINE).doClick();
			return null;
		});
		assertFalse(m_Module.getVoxelCubeUI().getController().isShowNumbers("E"));
		assertFalse(m_Module.getVoxelCubeUI().getController().isShowCursor("X"));
		onEdt(() -> {
			find(dlg.getContentPane(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// Worked mask: 0xff & ~0x2 & ~0x10 = 0xff − 0x02 − 0x10 = 0xed, i.e. 237, one cleared bit
		// per option turned off.
		assertEquals(0xff & ~0x2 & ~0x10, CLocalSettings.getIntVal(470));

		// the next start of the module builds the dialog anew on the stored masks
		resetLocalSettings();
		// A bare ActionController with nulls, apart from the module's, so the checks below see
		// only what loadLocalSettingsValues applied.
		ActionController controller = new ActionController(null, null, null, null, false);
		UserSettingsDlg next = onEdt(() -> {
			UserSettingsDlg d = new UserSettingsDlg(m_Client.getMainFrame(), controller, null, false);
			d.loadLocalSettingsValues();
			return d;
		});
		assertFalse(controller.isShowNumbers("E"));
		assertFalse(controller.isShowCursor("X"));
		// The untouched options stay on, so only the two cleared bits changed.
		assertTrue(controller.isShowCursor("Y"));
		assertTrue(controller.isShowNumbers("P"));
		assertFalse(find(next.getContentPane(), AbstractButton.class, ResImg3D.L_VALUES).isSelected());
	}

	@Test
	void inactivatingAnImageAsksFirstAndDropsItFromTheList() throws Exception {
		CImage volume = openVolume();
		assertEquals(1, (int) onEdt(() -> m_Module.m_ComboImageList.getItemCount()));

		// deleteImage asks with a modal question, so it runs through invokeLater; answering No
		// must leave the image on the server.
		SwingUtilities.invokeLater(() -> m_Module.deleteImage(volume));
		click(optionDialog().getContentPane(), "No");
		assertEquals(1, volumesOf(m_Client.getCurrentPatient()).size(), "kept");

		SwingUtilities.invokeLater(() -> m_Module.deleteImage(volume));
		JDialog confirm = optionDialog();
		assertEquals(ResImg.Q_INACTIVATE_IMAGE, find(confirm.getContentPane(), JOptionPane.class, null).getMessage());
		click(confirm.getContentPane(), "Yes");
		// Up to 50 rounds of 100 ms for the combo to empty after Yes.
		for (int n = 0; n < 50 && onEdt(() -> m_Module.m_ComboImageList.getItemCount()) > 0; n++)
			Thread.sleep(100);
		assertTrue(volumesOf(m_Client.getCurrentPatient()).isEmpty(), "status 5 is not listed");
		assertEquals(0, (int) onEdt(() -> m_Module.m_ComboImageList.getItemCount()));
		// With its only volume gone the controller holds no image.
		assertNull(onEdt(() -> m_Module.getImageController().getCImage()));
	}

	@Test
	void imageIsMovedToThePatientPicked() throws Exception {
		CImage volume = openVolume();
		CPatient jane = m_Client.getResourceProxy().selectCPatient("P-1002", 1).get(0);
		CImage commented = m_Client.getImagingProxy().getCImage(volume.getImageInfo(), false, false);
		// Attribute 2 is stored before the move, so the last check shows attributes travel with
		// the image.
		commented.replaceAttribute(2, "left side");
		m_Client.getImagingProxy().updateImage(commented);

		// the explorer's tool waits in the patient selection
		SwingUtilities.invokeLater(() -> find(m_Module, AbstractButton.class, ResImg.L_MOVE_IMAGE).doClick());
		PatientSelectionDlg select = dialog(PatientSelectionDlg.class);
		onEdt(() -> {
			find(select.getContentPane(), JTextField.class, "search").setText("P-1002");
			select.search();
			find(select.getContentPane(), JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		click(select.getContentPane(), "OK");
		JDialog moved = optionDialog();
		// The message ends with the target's surname, a comma and the given name from the seed
		// record.
		assertEquals(ResImg.MSG_IMG_MOVED_TO + " Roe, Jane", find(moved.getContentPane(), JOptionPane.class, null).getMessage());
		click(moved.getContentPane(), "OK");

		assertTrue(volumesOf(m_Client.getCurrentPatient()).isEmpty());
		assertEquals(0, (int) onEdt(() -> m_Module.m_ComboImageList.getItemCount()), "gone from the list");
		// The same image ID now lists under the second patient.
		assertEquals(volume.getImageID(), volumesOf(jane).get(0).getImageID());
		assertEquals("left side", m_Client.getImagingProxy().getCImage(volume.getImageInfo(), false, false).getStringAttrib(2), "moved with its attributes");
	}

	@Test
	void toolbarAndSectionToolsReachTheirDialogs() throws Exception {
		openVolume();
		// the ceph view: the lateral projection of the volume (y across, the slices down)
		SwingUtilities.invokeLater(() -> find(m_Module, AbstractButton.class, "ResImg3D.L_CEPH").doClick());
		CephDialog ceph = dialog(CephDialog.class);
		assertNotNull(ceph);
		Icon projection = find(ceph.getContentPane(), JLabel.class, null).getIcon();
		assertEquals(8, projection.getIconWidth());
		assertEquals(4, projection.getIconHeight());
		click(ceph.getContentPane(), RxText.L_CANCEL);
		// the findings need feature 125, which the stand-in refuses: no button
		assertNull(find(m_Module, AbstractButton.class, "ResImg.L_FINDINGS"));
		assertNotNull(find(m_Module, AbstractButton.class, "ResImg3D.L_CEPH"));

		onEdt(() -> {
			subView(ResImg3D.L_CROSS_SECTION).doClick();
			return null;
		});
		// the cross section's tool column
		Container tools = onEdt(() -> find(m_Module, AbstractButton.class, "HU value").getParent());
		onEdt(() -> {
			find(tools, AbstractButton.class, "HU value").doClick();
			return null;
		});
		HUDlg hu = dialog(HUDlg.class);
		assertEquals("HU: -1000", find(hu.getContentPane(), JLabel.class, null).getText(), "an empty voxel, less the offset");
		// implants need feature 104, which the stand-in refuses; behind the check their dialogs are built
		assertNull(find(tools, AbstractButton.class, "Implant library"));
		assertNotNull(onEdt(() -> m_Module.getImplantPropertiesDialog()));
		assertNotNull(m_Module.getImplantLibraryDialog());

		// the intraoral scan fit puts the scan on the volume as a dental model overlay
		File stl = m_Dir.resolve("upper.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n");
		// Clicked through invokeLater since the fit dialog may hold the click; fitModel is then
		// called on it directly with the STL written above.
		SwingUtilities.invokeLater(() -> find(tools, AbstractButton.class, ResImg3D.L_FIT_MODEL).doClick());
		STLImportDialog fit = dialog(STLImportDialog.class);
		assertTrue(onEdt(() -> fit.fitModel(stl)));
		onEdt(() -> {
			fit.dispose();
			return null;
		});
		CImage volume = m_Module.getImageController().getCImage();
		// The fitted scan is appended as the volume's last surface overlay and keeps the file's
		// name.
		assertEquals("upper.stl", volume.getCSurfaceOverlays().getLast().getSurfaceOverlay().getOriginalFile());
	}

	@Test
	void huValueFollowsTheCross() throws Exception {
		// voxel (x, y) of every frame is 1000 + 100 x: HU 100 x
		short[][] frames = new short[4][8 * 8];
		// i % 8 is the column x in an 8-wide frame.
		for (short[] frame : frames)
			for (int i = 0; i < frame.length; i++)
				frame[i] = (short) (1000 + 100 * (i % 8));
		openVolume(frames);
		onEdt(() -> {
			subView(ResImg3D.L_CROSS_SECTION).doClick();
			find(m_Module, AbstractButton.class, "HU value").doClick();
			return null;
		});
		JLabel value = find(dialog(HUDlg.class).getContentPane(), JLabel.class, null);
		// Worked: the middle of 8 columns is x 4, so 1000 + 400 less the 1000 offset gives HU 400.
		assertEquals("HU: 400", value.getText(), "the cross in the middle, at x 4");

		onEdt(() -> {
			((torrotor.ui.VoxelCubeUI) m_Module.getCurrentUI()).moveSlice(torrotor.ui.CubeOrientation.DIR_X, 2);
			return null;
		});
		assertEquals("HU: 600", onEdt(() -> value.getText()));
	}

	@Test
	void slicesSavedAsTwoDimensionalViewsStayOutOfTheVolumeList() throws Exception {
		CImage volume = openVolume();
		onEdt(() -> {
			// The tool runs by its action name, and the list is refreshed after it so any images
			// it stored would show.
			m_Module.pressButton("ResImg.L_TB_3DH_SAVE_2D_VIEW");
			m_Module.updateImageList(false);
			return null;
		});
		assertEquals(1, (int) onEdt(() -> m_Module.m_ComboImageList.getItemCount()), "the volume alone, not its three 2D views (type 5, sub type 2)");
		// m_CTImages holds the listed images in order, and its first is still the volume.
		assertEquals(volume.getImageID(), m_Module.m_CTImages.getFirst().getImageID());
	}

	@Test
	void guideAndFaceModelOrdersWriteTheirFiles() throws Exception {
		CImage volume = openVolume();
		// the order buttons need feature 104 (refused by the stand-in); the order dialogs behind it
		File dir = m_Dir.toFile();
		// writeOrder returns the file it wrote into dir, named after the volume's ID.
		File guide = onEdt(() -> new GuideOrder(m_Module, m_Module.getImageController(), null, 1).writeOrder(dir));
		assertEquals("guide_order_" + volume.getImageID() + ".txt", guide.getName());
		assertTrue(Files.readAllLines(guide.toPath()).contains("Recipient: 1"));
		// The lab order writes recipient 2, the guide order above recipient 1.
		File lab = onEdt(() -> new GuideOrder360Imaging(m_Client.getMainFrame(), m_Module, m_Module.getImageController(), null).writeOrder(dir));
		assertTrue(Files.readAllLines(lab.toPath()).contains("Recipient: 2"));
		// The face model order form records the image it was given, here the volume, by ID.
		File face = onEdt(() -> new ProModelOrderForm(m_Module, m_Module.getImageController(), volume).writeOrder(dir));
		assertTrue(Files.readAllLines(face.toPath()).contains("Face scan: " + volume.getImageID()));
	}

	@Test
	void listHoldsVolumesAndScansNewestFirstWithoutSegmentVolumes() throws Exception {
		CImage volume = storeVolume();
		ImageInfo segment = new ImageInfo();
		segment.setImageType(5);
		segment.setImageSubType(150);
		segment.setImageFormat("dcm");
		// A type 5 image with sub type 150 and one byte of data, which the list must leave out.
		ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(segment, (byte[]) null), new byte[] { 1 }, 0,
				false, (sellemex.iclient.IDicomServices) null);
		File stl = m_Dir.resolve("scan.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n");
		// Imported last, so newest-first puts the scan before the volume.
		CImage scan = ImportTools.import3dModel(m_Client, m_Client.getCurrentPatient(), stl, 1, null, null, Optional.empty());
		onEdt(() -> {
			m_Module.updateImageList(false);
			return null;
		});
		assertEquals(scan.getImageID(), m_Module.m_CTImages.getFirst().getImageID(), "newest first");
		assertEquals(volume.getImageID(), m_Module.m_CTImages.getLast().getImageID());
		assertEquals(2, (int) onEdt(() -> m_Module.m_ComboImageList.getItemCount()), "the segment volume is not listed");

		// picking the volume by its ID opens the combo's entry of the volume, not the list's second row
		onEdt(() -> m_Module.setSelectedWithImage(volume.getImageID()));
		for (int n = 0; n < 100 && onEdt(() -> m_Module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		assertEquals(1, (int) onEdt(() -> m_Module.m_ComboImageList.getSelectedIndex()));
		assertEquals(volume.getImageID(), (int) onEdt(() -> m_Module.getImageController().getCImage().getImageID()));
	}
}
