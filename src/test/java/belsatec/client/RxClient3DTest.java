/*
 * Exercises 3D storage and the 3D dialogs end to end, each test against a StandInServer seeded
 * from a text file in a JUnit temporary folder, with a RxClient logged in over RMI and one patient
 * active. Setup runs in a fixed order: SSL off on both socket factories, the server started for
 * its Registry, the client built and shown on the Swing thread, the login form filled and
 * confirmed, and only then the patient looked up and made active. Tests call the imaging proxy
 * directly or drive dialogs on the Swing thread, then read results back through the same proxy.
 * Teardown disposes the main frame and force-unexports the registry.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.tools.ImportTools;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import valroro.service.DcmImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.ImageParamDlg;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.ui.Export3DDlg;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import standin.StandInServer;

/** The 3D parts that run through the client against the stand-in server: model import, face scans on a volume, properties, export settings. */
class RxClient3DTest {

	/**
	 * JUnit makes a fresh folder per test; it holds the seed file, the server's data folder and
	 * every model or DICOM file a test writes.
	 */
	@TempDir
	Path m_Dir;
	/**
	 * Registry returned by the server's start, kept so teardown can unexport it.
	 */
	private Registry m_Registry;
	/**
	 * Client shared by setup, tests and teardown; created on the Swing thread and logged in as the
	 * seeded user.
	 */
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		// Both factories are switched off before the server and client exist, so neither side of
		// the RMI connection is set up with SSL.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// One record per line with fields split by '|': a group, a user in that group logging in
		// as alice/secret, and patient P-1001, who is made active below.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		// The same port number goes to the server's start and to the client's connection
		// arguments.
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// invokeAndWait holds setup until the client is built and shown on the event thread;
		// wrapping in RuntimeException carries checked exceptions out of the Runnable.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The login fields and button are found by name in the main frame; OK is clicked before
		// the patient lookup below, which needs a logged-in proxy.
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// Takes the first match for the seeded ID from the resource proxy; setActivePatient then
		// runs on the Swing thread because it changes the UI.
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// The frame is disposed on the Swing thread; unexportObject with true removes the registry
		// even while calls are pending, freeing the port for the next test.
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Writes an ASCII STL tetrahedron, imports it, and checks the stored record, its surface
	 * overlay, the kept original file and the thumbnail.
	 */
	@Test
	void stlModelIsStoredAsSurfaceImageWithItsMeshThumbnailAndOriginalFile() throws Exception {
		File stl = m_Dir.resolve("Jaw.STL").toFile();
		StringBuilder sb = new StringBuilder("solid jaw\n");
		// Each face lists three indices into tet, so the four faces reuse four corners and the
		// file repeats each corner three times.
		float[][] tet = { { 0, 0, 0 }, { 10, 0, 0 }, { 0, 10, 0 }, { 0, 0, 10 } };
		int[][] faces = { { 0, 2, 1 }, { 0, 1, 3 }, { 0, 3, 2 }, { 1, 2, 3 } };
		for (int[] f : faces) {
			sb.append(" facet normal 0 0 0\n  outer loop\n");
			for (int v : f)
				sb.append("   vertex ").append(tet[v][0]).append(' ').append(tet[v][1]).append(' ').append(tet[v][2]).append('\n');
			sb.append("  endloop\n endfacet\n");
		}
		Files.writeString(stl.toPath(), sb.append("endsolid jaw\n"));
		CPatient patient = m_Client.getCurrentPatient();

		CImage imported = ImportTools.import3dModel(m_Client, patient, stl, 1, null, null, Optional.empty());

		assertNotNull(imported);
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(8);
		LinkedList<ImageInfo> infos = m_Client.getImagingProxy().getImageInfos(query);
		// Only the imported model has type 8 for this patient, so the list must hold exactly it,
		// stored with format stl.
		assertEquals(1, infos.size());
		assertEquals(imported.getImageID(), infos.get(0).getImageID());
		assertEquals("stl", infos.get(0).getImageFormat());
		CImage stored = m_Client.getImagingProxy().getCImage(infos.get(0), false, false);
		// Attribute 1000 keeps the imported file's name as given, upper-case extension included.
		assertEquals("Jaw.STL", stored.getStringAttrib(1000));
		CSurfaceOverlay cso = stored.getCSurfaceOverlays().getFirst();
		// Worked count: the file's 12 vertex lines collapse to 4 distinct corners of 3 floats, 4 ×
		// 3 = 12; the indices are 4 triangles × 3 = 12.
		assertEquals(12, cso.getVerticesF().length, "the four corners once each");
		assertEquals(12, cso.getAllIndices().length);
		// The overlay's original file name is resolved under the server's data folder, and its
		// text must equal the STL written above.
		assertEquals(Files.readString(stl.toPath()), Files.readString(m_Dir.resolve("data").resolve(cso.getSurfaceOverlay().getOriginalFile())));
		// With the last flag set the proxy returns bytes that ImageIO must decode to an image 160
		// pixels wide.
		byte[] thumb = m_Client.getImagingProxy().getCImage(infos.get(0), false, true).getArrImage();
		assertEquals(160, ImageIO.read(new ByteArrayInputStream(thumb)).getWidth());
	}

	/**
	 * Places an imported OBJ triangle on a volume through two overlays, one enabled and one never
	 * enabled, then loads surface models from the volume.
	 */
	@Test
	void faceScanPlacedOnAVolumeByAnOverlayIsLoadedWithTheVolume() throws Exception {
		File obj = m_Dir.resolve("face.obj").toFile();
		// Three vertices and one face whose indices count from 1.
		Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		CPatient patient = m_Client.getCurrentPatient();
		CImage face = ImportTools.import3dModel(m_Client, patient, obj, 1, null, null, Optional.empty());
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		// The volume is inserted with a one-byte payload; only its image ID is used below.
		CImage volume = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, new CImage(info, (byte[]) null), new byte[] { 1 }, 0, false, false);
		Overlay overlay = new Overlay();
		overlay.setImageID(volume.getImageID());
		overlay.setPfImageID(face.getImageID());
		overlay.setType(1);
		// Only this overlay calls setEnabled(1); the second one below leaves it unset.
		overlay.setEnabled(1);
		m_Client.getImagingProxy().insertOverlay(overlay);
		Overlay disabled = new Overlay();
		disabled.setImageID(volume.getImageID());
		disabled.setPfImageID(face.getImageID());
		disabled.setType(1);
		m_Client.getImagingProxy().insertOverlay(disabled);

		// The controller gets the imaging proxy and the true flag, all else null; setCImage makes
		// the volume current so SurfaceController reads its overlays.
		ImageController ic = new ImageController(null, m_Client.getImagingProxy(), null, null, true, null, null);
		ic.setCImage(volume, 0);
		SurfaceController sc = new SurfaceController(ic);
		sc.loadSurfaceModels(null);

		assertEquals(1, sc.getSurfaceModels().size(), "the disabled overlay places nothing");
		assertEquals(face.getImageID(), sc.getSurfaceModels().get(0).getOwnerCImage().getImageID());
		assertNotNull(sc.getSurfaceModels().get(0).getShape3D());
	}

	/**
	 * Edits a scan's comment through SurfaceScanPropertiesDlg and checks the server copy.
	 */
	@Test
	void propertiesDialogStoresTheCommentOfAScan() throws Exception {
		File stl = m_Dir.resolve("scan.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n");
		CImage scan = ImportTools.import3dModel(m_Client, m_Client.getCurrentPatient(), stl, 1, null, null, Optional.empty());
		ImageController ic = new ImageController(null, m_Client.getImagingProxy(), null, null, true, null, null);

		// Built on the Swing thread; onEdt hands the dialog back so its fields can be reached
		// afterwards.
		SurfaceScanPropertiesDlg dlg = onEdt(() -> new SurfaceScanPropertiesDlg(m_Client.getMainFrame(), m_Client.getMainFrame(), m_Client.getImagingProxy(), scan));
		onEdt(() -> {
			find(dlg.getContentPane(), JTextField.class, "comment").setText("upper jaw");
			find(dlg.getContentPane(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// updateImage runs only after the dialog returned 0 from OK, and the scan is then re-read
		// from the server, so the comment must have been stored, not just set locally.
		assertEquals(0, dlg.getReturnValue());
		ic.updateImage(null, scan);

		// Attribute 2 of the re-read image carries the typed comment.
		assertEquals("upper jaw", m_Client.getImagingProxy().getCImage(scan.getImageInfo(), false, false).getStringAttrib(2));
	}

	/**
	 * Export3DDlg's folder, type and anonymize choices are written under this workstation's device
	 * ID and read back by a second dialog.
	 */
	@Test
	void exportChoicesAreKeptPerWorkstation() throws Exception {
		int device = m_Client.getClientWorkstation().getDeviceID();
		Export3DDlg dlg = onEdt(() -> new Export3DDlg(m_Client, null, null, 0.2, false, true));
		assertFalse(dlg.getExportCropped(), "no crop box");
		onEdt(() -> {
			dlg.setFolder(m_Dir.resolve("out").toString());
			dlg.setExportType(1);
			find(dlg.getContentPane(), JCheckBox.class, "Anonymize").setSelected(true);
			return null;
		});
		// updateSettings writes through the base proxy under the device ID read at the start,
		// after the fields were set on the Swing thread.
		dlg.updateSettings(m_Client.getBaseProxy(), device);

		// A second dialog built the same way must show every choice made above; include
		// annotations stays off because it was never touched.
		Export3DDlg again = onEdt(() -> new Export3DDlg(m_Client, null, null, 0.2, false, true));
		assertEquals(m_Dir.resolve("out").toString(), again.getFolder());
		assertEquals(1, again.getExportType());
		assertTrue(again.getAnonymize());
		assertFalse(again.getIncludeAnnotations());
		assertEquals(1, new SettingsDelegator(m_Client).getIntVal(441), "the module's settings see the workstation's rows");
	}

	/**
	 * Stores one six-frame volume two ways, by writing its DICOM into the server's image folder
	 * after creating the record and by sending the file's bytes; both must read back the same.
	 */
	@Test
	void volumeIsStoredByWritingIntoTheImageFolderAndBySendingItsFile() throws Exception {
		CPatient patient = m_Client.getCurrentPatient();
		// Six frames of 16 × 12 = 192 pixels; frame z gets 1000 + z at index z·10, so frame 5
		// holds 1005 at index 50, the value checked at the end.
		short[][] frames = new short[6][16 * 12];
		for (int z = 0; z < 6; z++)
			frames[z][z * 10] = (short) (1000 + z);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(16, 12, 6, frames, null));

		// the client writes the DICOM file into the server's image folder itself
		String path = m_Client.getImagingProxy().getImagePath(info);
		// This insertImage form takes the image path and no pixel bytes; the returned record's
		// attribute 1 is the file the client must write, and it lies under that path.
		CImage saved = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, volume, null, 0, false, path, null);
		String fileName = saved.getStringAttrib(1);
		assertTrue(fileName.startsWith(path));
		// The DICOM is written only after the record exists, and refreshNotFoundSyncFiles runs for
		// its ID once the file is on disk.
		DcmImage.saveImage("TEST", patient, new CDecodedImage(volume), false, true, null, fileName, null, false, false, null, null, 0);
		m_Client.getImagingProxy().refreshNotFoundSyncFiles(saved.getImageID());
		// or sends the file's bytes
		byte[] dicom = Files.readAllBytes(new File(fileName).toPath());
		// The second record copies the ImageInfo and sends the bytes of the file just written, so
		// both records should hold identical contents.
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, new CImage(new ImageInfo(info), (byte[]) null), dicom, 0, false,
				(sellemex.iclient.IDicomServices) null);

		for (CImage stored : new CImage[] { saved, sent }) {
			// With the second argument true the data comes back; its size must equal the DICOM
			// byte count, and it is written to a copy so DcmImage can parse it from a file.
			CImage read = m_Client.getImagingProxy().getCImage(stored.getImageInfo(), true, false);
			assertEquals(dicom.length, read.getImageInfo().getImageSize());
			File copy = m_Dir.resolve("read-" + stored.getImageID() + ".dcm").toFile();
			Files.write(copy.toPath(), read.getArrImage());
			DcmImage dcm = new DcmImage();
			dcm.loadFile(copy);
			RawImage raw = dcm.getCDImage().getCImage().getRawImage();
			assertEquals(6, raw.getNumFrames());
			assertEquals(1005, raw.getData16()[5][50]);
		}
	}

	/**
	 * Sends a four-frame 8 × 8 volume, opens it from the client and waits for the 3D module's
	 * controller to report a depth.
	 */
	@Test
	void storedVolumeOpensInThe3DModule() throws Exception {
		short[][] frames = new short[4][8 * 8];
		frames[2][9] = 1500;
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(8, 8, 4, frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		// The DICOM goes to a temp file first because this insertImage form takes the file's
		// bytes.
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);

		onEdt(() -> {
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		// The cast fails the test if openImage did not leave an Img3DModule as the current module.
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		// The volume may finish loading after openImage returns; sizeZ is polled on the Swing
		// thread every 100 ms for up to 100 rounds, about 10 seconds.
		for (int n = 0; n < 100 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		CImage shown = onEdt(() -> module.getImageController().getCImage());
		assertEquals(sent.getImageID(), shown.getImageID());
		// Depth 4 matches the four frames stored.
		assertEquals(4, onEdt(() -> module.getImageController().getSizeZ()));
	}

}
