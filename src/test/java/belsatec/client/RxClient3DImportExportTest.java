/*
 * Drives the client's 3D module from start to finish against a local server on a free port. Each
 * test logs in the seeded user, selects the seeded patient, then presses toolbar buttons, and AWT
 * listeners registered beforehand answer the windows those buttons open. Imports are checked by
 * querying the imaging proxy for the patient's stored image infos and by polling the module until
 * a volume is shown. Exports are checked by joining the export worker threads by name and reading
 * the written files back. Each answer must be registered before its button press, because it
 * reacts only to a window opened after it was added.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSurfaceScanDlg;
import valroro.service.DcmImage;

/**
 * The 3D module's imports and exports as the user runs them from its toolbar: the dialogs are
 * answered when they open, as the user would answer them.
 */
class RxClient3DImportExportTest {

	/**
	 * JUnit gives each test a fresh folder that holds the seed file, the server's data folder and
	 * every file the tests write or export.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	/**
	 * Every listener registered by answer, kept so stop can remove the ones whose window never
	 * opened and which would otherwise outlive the test.
	 */
	private final LinkedList<AWTEventListener> m_Answers = new LinkedList<AWTEventListener>();

	/**
	 * SSL is switched off on both socket factories before the server starts, so the server and the
	 * client created right after it both use plain sockets.
	 */
	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Pipe-separated seed records: a group, a user in that group with the password typed at
		// login, and the patient whose id the setup selects.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// The client is built and shown on the event thread. Its checked exceptions are wrapped
		// because a Runnable can't throw them, and invokeAndWait rethrows them so the setup fails.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Logs in through the main frame's login fields, found by name, as a user would.
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// The patient lookup runs on the test thread and only setting it active goes to the event
		// thread; get(0) throws if the seed produced no match.
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// The listeners are removed first, so a pending answer can't act on windows that close
		// while the frame is disposed.
		for (AWTEventListener l : m_Answers)
			Toolkit.getDefaultToolkit().removeAWTEventListener(l);
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		// Forced unexport frees the registry even while calls are in flight, so the next test's
		// server can start.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/** When the next window that matches opens, the handler answers it on the event thread. */
	private void answer(Predicate<Window> which, Consumer<Window> handler) {
		// The one-element array lets the lambda refer to itself, so it removes itself on the first
		// match and answers only one window.
		AWTEventListener[] self = new AWTEventListener[1];
		self[0] = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && which.test((Window) e.getSource())) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(self[0]);
				// The handler is queued rather than run inside the listener, so the window
				// finishes opening before anything in it is clicked.
				SwingUtilities.invokeLater(() -> handler.accept((Window) e.getSource()));
			}
		};
		m_Answers.add(self[0]);
		Toolkit.getDefaultToolkit().addAWTEventListener(self[0], AWTEvent.WINDOW_EVENT_MASK);
	}

	/** The file chooser picks the files and opens them. */
	private void answerFileChooser(File... files) {
		// Matches any window containing a file chooser; setSelectedFiles and approveSelection
		// replace the user picking files and pressing the approve button.
		answer(w -> find(w, JFileChooser.class, null) != null, w -> {
			JFileChooser chooser = find(w, JFileChooser.class, null);
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
	}

	private static void clickOK(Window w) {
		find(w, AbstractButton.class, "OK").doClick();
	}

	/** The export dialog's choice of the voxel size (the one whose first choice is factor 1). */
	private static JComboBox<?> voxelSize(Container c) {
		// Searches depth first and returns the first combo box whose first item's text starts with
		// "1 ("; a matching nested child is searched twice, once to test it and once to return it.
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JComboBox && String.valueOf(((JComboBox<?>) child).getItemAt(0)).startsWith("1 ("))
				return (JComboBox<?>) child;
			if (child instanceof Container && voxelSize((Container) child) != null)
				return voxelSize((Container) child);
		}
		return null;
	}

	/**
	 * Switches to the 3D module on the event thread and casts the current module; the cast fails
	 * if another module stays current.
	 */
	private Img3DModule module() throws Exception {
		return onEdt(() -> {
			m_Client.setSelectedModule("3D", true);
			return (Img3DModule) m_Client.getCurrentModule();
		});
	}

	/** A volume of frames of w x h voxels; voxel (x, y) of frame z is 1000 + 100 z + x. */
	private CImage volume(int w, int h, int frames) {
		// Example: with w = 8, index i = 13 is x = 5, y = 1, so frame 2 holds 1000 + 200 + 5 =
		// 1205; the value depends only on x and z, never on y.
		short[][] data = new short[frames][w * h];
		for (int z = 0; z < frames; z++)
			for (int i = 0; i < w * h; i++)
				data[z][i] = (short) (1000 + 100 * z + i % w);
		ImageInfo info = new ImageInfo();
		// Type 5 is the type the tests later query to find stored volumes; the pixel size of 300
		// is the one the cropped export reads back as 0.6 mm.
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		// The CImage carries no encoded bytes, only the raw frames set next, which the DICOM
		// writer encodes.
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(w, h, frames, data, null));
		return volume;
	}

	/** Stores the volume as the patient's and opens it in the 3D module. */
	private Img3DModule openVolume(CImage volume) throws Exception {
		File file = m_Dir.resolve("volume.dcm").toFile();
		// The volume is written as one file in the test folder, then sent as bytes through
		// insertImage with a copy of its info, so the server stores it and returns it with its own
		// id.
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null,
				null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(volume.getImageInfo()), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		onEdt(() -> {
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		Img3DModule module = module();
		// A positive id ends the wait only when exactly the sent volume is shown.
		waitForVolume(module, sent.getImageID());
		return module;
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds. A positive notImageID waits for that id;
	 * a negative one waits for any positive id other than its absolute value, so -1 accepts any id
	 * but 1.
	 */
	private static void waitForVolume(Img3DModule module, int notImageID) throws Exception {
		for (int n = 0; n < 300; n++) {
			// A volume counts as shown only once the controller reports at least one frame; until
			// then the poll sees null.
			CImage shown = onEdt(() -> module.getImageController().getSizeZ() > 0 ? module.getImageController().getCImage() : null);
			if (shown != null && shown.getImageID() > 0 && (notImageID < 0 ? shown.getImageID() != -notImageID : shown.getImageID() == notImageID))
				return;
			Thread.sleep(100);
		}
		fail("no volume shown");
	}

	/**
	 * Joins each live thread whose name starts with the prefix, for up to 30 seconds each; if no
	 * such thread has started yet, it returns at once.
	 */
	private static void joinThreads(String namePrefix) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(namePrefix))
				t.join(30000);
		}
	}

	@Test
	void singleFrameSlicesAreMergedIntoOneVolumeAfterThePreview() throws Exception {
		File folder = m_Dir.resolve("slices").toFile();
		folder.mkdirs();
		// The folder then holds one file per frame, named from the s_ prefix, as the assertion of
		// four files requires.
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume(8, 6, 4)), false, false, null, folder + "/s_", null, false, false, null,
				null, 0);
		File[] slices = folder.listFiles();
		// Sorted by name so the chooser gets the files in the writer's order, which the final
		// frame assertion depends on.
		java.util.Arrays.sort(slices);
		assertEquals(4, slices.length);
		Img3DModule module = module();

		answerFileChooser(slices);
		// The merge preview dialog is recognized by its title; clicking OK accepts the merge.
		answer(w -> w instanceof JDialog && belsatec.res.img.ResImg.L_IMPORT_DICOM_SF.equals(((JDialog) w).getTitle()), RxClient3DImportExportTest::clickOK);
		onEdt(() -> {
			module.pressButton("ResImg.L_IMPORT");
			return null;
		});
		// -1 lets the wait end on any stored volume the import produces.
		waitForVolume(module, -1);

		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Client.getCurrentPatient().getPersonID());
		query.setImageType(5);
		LinkedList<ImageInfo> stored = m_Client.getImagingProxy().getImageInfos(query);
		// A single stored volume of type 5 shows that the four single-frame files were merged
		// rather than stored one by one.
		assertEquals(1, stored.size(), "one volume of the four files");
		CImage shown = onEdt(() -> module.getImageController().getCImage());
		assertEquals(stored.get(0).getImageID(), shown.getImageID());
		assertEquals(4, onEdt(() -> module.getImageController().getSizeZ()));
		assertEquals(8, shown.getRawImage().getWidth());
		// the files come in their order: the writer put the last frame into the first file
		assertEquals(1000 + 300 + 5, shown.getRawImage().getData16()[0][5]);
	}

	@Test
	void volumeWithModelsIsImportedOnceEachTheVolumeLast() throws Exception {
		// a DICOM file without an extension, a face scan and a model picked together
		File ct = m_Dir.resolve("CT").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume(8, 6, 3)), false, true, null, ct.getAbsolutePath(), null, false, false,
				null, null, 0);
		File pro = m_Dir.resolve("face.pro").toFile();
		Files.writeString(pro.toPath(), "v 0 0 0\nv 10 0 0\nv 0 10 0\nf 1 2 3\n");
		File stl = m_Dir.resolve("jaw.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n");
		Img3DModule module = module();

		answerFileChooser(ct, stl, pro);
		// The image parameter dialog that the volume import opens is confirmed unchanged.
		answer(w -> w instanceof belsatec.ui.ImageParamDlg, RxClient3DImportExportTest::clickOK);
		onEdt(() -> {
			module.pressButton("ResImg.L_IMPORT");
			return null;
		});
		waitForVolume(module, -1);

		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Client.getCurrentPatient().getPersonID());
		LinkedList<String> formats = new LinkedList<String>();
		for (ImageInfo info : m_Client.getImagingProxy().getImageInfos(query))
			formats.add(info.getImageType() + ":" + info.getImageFormat().toLowerCase());
		// The expected order puts both models before the volume, and the face scan before the STL
		// model, although the chooser listed the volume first.
		assertEquals(java.util.List.of("8:pro", "8:stl", "5:dcm"), formats);
	}

	@Test
	void faceScanProFileIsStoredAsSurfaceImageWithItsFile() throws Exception {
		File pro = m_Dir.resolve("face.pro").toFile();
		Files.writeString(pro.toPath(), "v 0 0 0\nv 10 0 0\nv 0 10 0\nv 0 0 10\nf 1 2 3\nf 1 3 4\n");
		Img3DModule module = module();

		// Calls the import directly on the test thread, with no chooser or dialog.
		CImage face = module.onImportProFaceImage(pro, false);

		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Client.getCurrentPatient().getPersonID());
		query.setImageType(8);
		LinkedList<ImageInfo> stored = m_Client.getImagingProxy().getImageInfos(query);
		assertEquals(1, stored.size());
		assertEquals(face.getImageID(), stored.get(0).getImageID());
		assertEquals("pro", stored.get(0).getImageFormat());
		CImage read = m_Client.getImagingProxy().getCImage(stored.get(0), false, false);
		// The overlay keeps the path of a copy of the imported file relative to the server's data
		// folder, which is where the next assertion reads it.
		String original = read.getCSurfaceOverlays().getFirst().getSurfaceOverlay().getOriginalFile();
		assertTrue(original.endsWith(".pro"), original);
		assertEquals(Files.readString(pro.toPath()), Files.readString(m_Dir.resolve("data").resolve(original)));
		// Indices come in triples, one per triangle, so the file's two face lines give 6 indices
		// and 2 triangles.
		assertEquals(2, read.getCSurfaceOverlays().getFirst().getAllIndices().length / 3);
	}

	@Test
	void faceScanImportedAfterTheSurfaceViewWasOpenedShowsThere() throws Exception {
		Img3DModule module = openVolume(volume(8, 6, 3));
		onEdt(() -> {
			// Opening the surface view and leaving it again sets up the case where the scan
			// arrives while another sub-module is shown.
			module.setSubModule(torrotor.res.ResImg3D.L_SURFACE);
			module.setSubModule(torrotor.res.ResImg3D.L_EXPLORER);
			return null;
		});
		File pro = m_Dir.resolve("face.pro").toFile();
		Files.writeString(pro.toPath(), "v 0 0 0\nv 10 0 0\nv 0 10 0\nf 1 2 3\n");

		answerFileChooser(pro);
		onEdt(() -> {
			module.pressButton("ResImg.L_IMPORT");
			return null;
		});
		// Polls up to 100 times at 100 ms for the module to switch to the surface scan view by
		// itself after the import.
		for (int n = 0; n < 100 && !onEdt(() -> torrotor.module.Constant3D.KEY_SURFACE_SCAN.equals(module.getCurrentUI().getUIKey())); n++)
			Thread.sleep(100);
		assertEquals(torrotor.module.Constant3D.KEY_SURFACE_SCAN, onEdt(() -> module.getCurrentUI().getUIKey()), "the surface view");
		assertEquals(1, (int) onEdt(() -> find(module.getCurrentUI(), JList.class, null).getModel().getSize()), "the scan listed");
	}

	@Test
	void volumeExportedAnonymizedDownsampledAndCroppedIsImportedAgain() throws Exception {
		Img3DModule module = openVolume(volume(16, 12, 8));
		// the crop box is the renderer's: 8 x 6 x 4 voxels from (4, 2, 2)
		module.getActionController().setCrop(new Point3d(4, 2, 2), new Point3d(8, 6, 4));
		File out = m_Dir.resolve("out").toFile();

		answer(w -> w instanceof Export3DDlg, w -> {
			Export3DDlg dlg = (Export3DDlg) w;
			dlg.setFolder(out.getAbsolutePath());
			dlg.setFileName("Case.DCM");
			find(dlg.getContentPane(), JCheckBox.class, "Anonymize").setSelected(true);
			find(dlg.getContentPane(), JCheckBox.class, "Crop to the crop box").setSelected(true);
			// The asserted sizes trace this choice: the 8 x 6 x 4 crop box comes out as 4 x 3 x 2
			// voxels, and the pixel size reads back as 0.6 mm.
			voxelSize(dlg.getContentPane()).setSelectedIndex(1);
			clickOK(dlg);
		});
		onEdt(() -> {
			module.pressButton("ResImg.L_TB_3DH_EXPORT");
			return null;
		});
		// Waits for the export worker thread; without it the file checks would race the writer.
		joinThreads("Export3DThread");

		// a name that ends in .dcm is kept as it is, the info file takes the name without it
		File exported = new File(out, "Case.DCM");
		// On failure the message lists what the folder does hold.
		assertTrue(exported.exists(), String.join(",", out.list()));
		assertTrue(Files.readString(new File(out, "Case.txt").toPath()).contains("ENHANCED_CT=1"));
		DcmImage dcm = new DcmImage();
		dcm.loadFile(exported);
		CImage read = dcm.getCDImage().getCImage();
		String bytes = new String(Files.readAllBytes(exported.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the patient's name and id can be searched for
		// as text anywhere in the file.
		assertTrue(bytes.contains("ANONYMOUS") && !bytes.contains("Doe") && !bytes.contains("P-1001"));
		RawImage raw = read.getRawImage();
		assertEquals(4, raw.getWidth());
		assertEquals(3, raw.getHeight());
		assertEquals(2, raw.getNumFrames());
		assertEquals(0.6, read.getPixelSize_mm(), 1e-6);

		answerFileChooser(exported);
		answer(w -> w instanceof belsatec.ui.ImageParamDlg, RxClient3DImportExportTest::clickOK);
		// The id shown before the import is negated, so the wait ends only when a different volume
		// appears.
		int before = onEdt(() -> module.getImageController().getCImage().getImageID());
		onEdt(() -> {
			module.pressButton("ResImg.L_IMPORT");
			return null;
		});
		waitForVolume(module, -before);
		assertEquals(2, onEdt(() -> module.getImageController().getSizeZ()));
		assertEquals(4, onEdt(() -> module.getImageController().getSizeX()));
	}

	@Test
	void singleFrameExportWithoutANameWritesNumberedFilesOfTheDefaultStem() throws Exception {
		Img3DModule module = openVolume(volume(8, 6, 3));
		File out = m_Dir.resolve("frames").toFile();

		answer(w -> w instanceof Export3DDlg, w -> {
			Export3DDlg dlg = (Export3DDlg) w;
			dlg.setFolder(out.getAbsolutePath());
			dlg.setFileName("");
			// An empty name with export type 1 gives numbered files of the default stem: 3 frames
			// give foo_001 to foo_003, and only the first gets an info file, which lacks the
			// enhanced flag.
			dlg.setExportType(1);
			clickOK(dlg);
		});
		onEdt(() -> {
			module.pressButton("ResImg.L_TB_3DH_EXPORT");
			return null;
		});
		joinThreads("Export3DThread");

		String[] names = out.list();
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] { "foo_001.dcm", "foo_001.txt", "foo_002.dcm", "foo_003.dcm" }, names);
		assertFalse(Files.readString(new File(out, "foo_001.txt").toPath()).contains("ENHANCED_CT=1"));
	}

	@Test
	void surfaceScanIsExportedAsStlObjPlyAndEncapsulatedDicom() throws Exception {
		File obj = m_Dir.resolve("scan.obj").toFile();
		Files.writeString(obj.toPath(), "v 0 0 0\nv 10 0 0\nv 0 10 0\nv 0 0 10\nf 1 2 3\nf 1 3 4\n");
		// Stores the OBJ scan for the patient directly, without the toolbar, and returns it with
		// its id.
		CImage scan = belsatec.tools.ImportTools.import3dModel(m_Client, m_Client.getCurrentPatient(), obj, 1, null, null, java.util.Optional.empty());
		onEdt(() -> {
			m_Client.openImage(scan.getImageInfo());
			return null;
		});
		Img3DModule module = module();
		JList<?> list = null;
		// Polls until the surface view is current and the scan list exists and is not empty; the
		// list is looked up again each round because it may not exist yet.
		for (int n = 0; n < 100 && (list == null || list.getModel().getSize() == 0
				|| !onEdt(() -> torrotor.module.Constant3D.KEY_SURFACE_SCAN.equals(module.getCurrentUI().getUIKey()))); n++) {
			Thread.sleep(100);
			list = onEdt(() -> find(module, JList.class, null));
		}
		JList<?> scans = list;
		assertNotNull(javax.swing.SwingUtilities.getAncestorOfClass(torrotor.surfacescan.SurfaceCanvas3D.class, scans), "the scans in the surface mode's canvas");
		onEdt(() -> {
			scans.setSelectedIndex(0);
			return null;
		});
		File out = m_Dir.resolve("surface").toFile();
		// Each export type is paired by index with the file name it must produce.
		int[] types = { 2, 1, 3, 100 };
		String[] names = { "scan.stl", "scan.obj", "scan.ply", "scan.dcm" };
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			// A new answer is registered every round, because each one removes itself after its
			// first dialog.
			answer(w -> w instanceof ExportSurfaceScanDlg, w -> {
				ExportSurfaceScanDlg dlg = (ExportSurfaceScanDlg) w;
				dlg.setFolder(out.getAbsolutePath());
				dlg.setFilename("scan");
				dlg.setExportType(type);
				clickOK(dlg);
			});
			onEdt(() -> {
				module.pressButton("ResImg.L_TB_3DH_EXPORT");
				return null;
			});
			joinThreads("ExportSurfaceScanThread");
			assertTrue(new File(out, names[i]).exists(), names[i] + " in " + String.join(",", out.list()));
		}
		// The OBJ written back lists faces as vertex//normal pairs.
		assertTrue(Files.readString(m_Dir.resolve("surface/scan.obj")).contains("f 1//1 2//2 3//3"));
		assertTrue(Files.readString(m_Dir.resolve("surface/scan.ply")).startsWith("ply"));
		DcmImage dcm = new DcmImage();
		dcm.loadFile(new File(out, "scan.dcm"));
		assertEquals(8, dcm.getCDImage().getImageType(), "an encapsulated model");
	}

	@Test
	void slicesAtTheCrossAreSavedAsImagesOfThe2DModule() throws Exception {
		Img3DModule module = openVolume(volume(16, 12, 8));

		onEdt(() -> {
			// Saves planes through the cross of the freshly opened volume as separate stored
			// images.
			module.pressButton("ResImg.L_TB_3DH_SAVE_2D_VIEW");
			return null;
		});

		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Client.getCurrentPatient().getPersonID());
		query.setImageType(5);
		LinkedList<ImageInfo> slices = new LinkedList<ImageInfo>();
		for (ImageInfo info : m_Client.getImagingProxy().getImageInfos(query)) {
			// Subtype 2 separates the saved planes from the volume, which shares type 5.
			if (info.getImageSubType() == 2)
				slices.add(info);
		}
		assertEquals(3, slices.size(), "axial, coronal and sagittal");
		for (ImageInfo info : slices)
			assertEquals("png", info.getImageFormat());
		CDecodedImage axial = null;
		for (ImageInfo info : slices) {
			CDecodedImage decoded = new CDecodedImage(m_Client.getImagingProxy().getCImage(info, true, false));
			decoded.decode();
			// Only the axial plane has the volume's full width and height of 16 x 12.
			if (decoded.getWidth() == 16 && decoded.getHeight() == 12)
				axial = decoded;
		}
		assertNotNull(axial);
		// the frame at the cross: voxel (3, 0) of frame z is 1000 + 100 z + 3
		int value = axial.getOrigImage().getRaster().getSample(3, 0, 0);
		// The modulus keeps x and drops z: frame 4 gives 1403 and (1403 - 1000) % 100 = 3, so the
		// check holds whichever frame the cross is at.
		assertEquals(3, (value - 1000) % 100, "value " + value);
		// The last saved plane must also be listed in the 2D module's image context.
		assertNotNull(((renvitec.module.XRayModule) m_Client.getModuleTable().get("2D")).getImageContext().findImage(slices.getLast().getImageID()));
	}
}
