/*
 * Runs DDX sending from inside the logged-in client: the 3D module's DDX button, the 3D module's
 * export as the CAD/CAM module calls it, and the CAD/CAM tab's send. login writes the local
 * settings file, seeds the RMI server with the DDX host and keys, and signs in through the form.
 * Each test builds its images through the imaging proxy, triggers the send and waits for the
 * sender dialog. The two send helpers drive the CAD dialog: they wait for SEND CASE, pick the
 * form, send, close the confirmation and wait for the dialog to close. Files are checked in the
 * DDX server's folder for case 5. Local settings are cached statically in CLocalSettings, so the
 * cache is cleared before and after each test.
 */
package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.client.RxClient;
import belsatec.res.ResBase;
import belsatec.tools.ImportTools;
import belsatec.ui.DDXSenderDlgCAD;
import belsatec.ui.DDXSenderTabDlg;
import ralradex.types.CLocalSettings;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import valroro.service.DcmImage;

/** The 3D module's DDX button in the client (global setting 950 names the DDX host, local setting 406 is 1). */
class RxClientDDXTest {

	@TempDir
	Path m_Dir;
	private DDXTestServer m_Ddx;
	private Registry m_Registry;
	private RxClient m_Client;

	/**
	 * Every window left open is disposed on the EDT before the servers stop. The settings property
	 * and cache are cleared so the next test starts from defaults.
	 */
	@AfterEach
	void stop() throws Exception {
		for (Window w : Window.getWindows())
			SwingUtilities.invokeAndWait(w::dispose);
		if (m_Registry != null)
			UnicastRemoteObject.unexportObject(m_Registry, true);
		if (m_Ddx != null)
			m_Ddx.m_Server.stop();
		System.clearProperty("rx.localsettings");
		resetLocalSettings();
	}

	/**
	 * Nulls the private static m_Values of CLocalSettings through reflection.
	 */
	private static void resetLocalSettings() throws Exception {
		Field values = CLocalSettings.class.getDeclaredField("m_Values");
		values.setAccessible(true);
		values.set(null, null);
	}

	/** Starts the server stand-in with the DDX settings, local setting 406 at 1 and more seed lines, and logs alice in. */
	private void login(String more) throws Exception {
		Path settings = m_Dir.resolve("local.properties");
		Files.writeString(settings, "406=1\n");
		System.setProperty("rx.localsettings", settings.toString());
		// The cache is cleared after the property points at the new file, so local setting 406 is
		// read from that file.
		resetLocalSettings();
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// The seed adds the patient P-1001 used by every test; more is appended as extra seed
		// lines.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ "setting|950|0|" + m_Ddx.m_Host + "\nsetting|951|0|" + DDXTestServer.PRACTICE_KEY + "\nsetting|952|0|practice-private-key\n" + more);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// The client is built, shown and logged in within one EDT task; this method does not wait
		// for the login to finish.
		onEdt(() -> {
			m_Client = new RxClient("127.0.0.1", Integer.toString(port));
			m_Client.show();
			find(m_Client.getMainFrame(), JTextField.class, t -> "username".equals(t.getName())).setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, t -> "password".equals(t.getName())).setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
			return null;
		});
	}

	@Test
	void ddxButtonOfThe3DModuleOpensTheSenderForThePatient() throws Exception {
		// Both cases are for P-1001. Case 2 is newer and from the other lab, and the table lists
		// it first.
		m_Ddx = new DDXTestServer(m_Dir.toFile(), "practice|p100|Smile Dental|" + DDXTestServer.PRACTICE_KEY + "\n"
				+ "lab|smilelab|Smile Lab|k1\nlab|crownlab|Crown Lab|k2\n"
				+ "case|1|smilelab|p100|OPEN|2026-12-01 10:00:00|2026-12-01 10:00:00|P-1001|John|Doe|1980-01-15|M|D2740|Crown||\n"
				+ "case|2|crownlab|p100|OPEN|2026-12-02 10:00:00|2026-12-02 10:00:00|P-1001|John|Doe|1980-01-15|M|D6010|Implant||\n");
		login("");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		ImageInfo info = new ImageInfo();
		// The volume is an 8 by 8 by 4 block of zeros. It is saved as a DICOM file, and those
		// bytes are inserted into the imaging server for the patient.
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(8, 8, 4, new short[4][8 * 8], null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		DcmImage.saveImage("TEST", patient, new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		onEdt(() -> {
			// The patient is made active before the image is opened, so the 3D module opens it for
			// that patient.
			m_Client.setActivePatient(patient);
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		// Polls up to 100 times at 100 ms until the image controller reports a non-zero Z size.
		for (int n = 0; n < 100 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);

		// The DDX button is private, so it is reached through reflection. The click is queued with
		// invokeLater, which leaves the test thread free to search for the dialog.
		Field button = Img3DModule.class.getDeclaredField("m_ButtonDDXCloud");
		button.setAccessible(true);
		SwingUtilities.invokeLater(((AbstractButton) button.get(module))::doClick);

		DDXSenderTabDlg dlg = null;
		// Polls all windows for up to 30 s for a visible tab sender.
		for (long end = System.currentTimeMillis() + 30000; dlg == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof DDXSenderTabDlg && w.isVisible())
					dlg = (DDXSenderTabDlg) w;
		assertNotNull(dlg, "the DDX sender opens");
		DDXSenderTabDlg sender = dlg;
		JTable cases = onEdt(() -> find(sender, JTable.class, t -> t.getModel() instanceof Cases.CasesTableModel));
		for (long end = System.currentTimeMillis() + 30000; cases.getRowCount() < 2 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("Crown Lab", cases.getValueAt(0, 1));
		assertEquals("Smile Lab", cases.getValueAt(1, 1));
		assertEquals("Doe,John", cases.getValueAt(0, 2));
		Field pid = DDXSenderTabDlg.class.getDeclaredField("m_PatientIDField");
		pid.setAccessible(true);
		// The sender's patient ID field is filled from the active patient.
		assertEquals("P-1001", onEdt(() -> ((JTextComponent) pid.get(sender)).getText()));
	}

	@Test
	void cadCamExportOfThe3DModuleSendsSurfaceModelsAndTheCase() throws Exception {
		m_Ddx = new DDXTestServer(m_Dir.toFile(), "practice|p100|Smile Dental|" + DDXTestServer.PRACTICE_KEY + "\n"
				+ "lab|crownlab|Crown Lab|k2\n"
				+ "case|5|crownlab|p100|OPEN|2026-12-05 10:00:00|2026-12-05 10:00:00|P-1001|John|Doe|1980-01-15|M|D6010|Implant||\n");
		login("");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		File stl = m_Dir.resolve("Jaw.stl").toFile();
		Files.writeString(stl.toPath(), "solid jaw\n facet normal 0 0 1\n  outer loop\n   vertex 0 0 0\n   vertex 10 0 0\n   vertex 0 10 0\n"
				+ "  endloop\n endfacet\nendsolid jaw\n");
		File ply = m_Dir.resolve("Crown.ply").toFile();
		Files.writeString(ply.toPath(), "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\n"
				+ "element face 1\nproperty list uchar int vertex_indices\nend_header\n0 0 0\n10 0 0\n0 10 0\n3 0 1 2\n");
		// Both models are imported for the patient from the files written above: an ASCII STL with
		// one triangle and an ASCII PLY.
		CImage stlModel = ImportTools.import3dModel(m_Client, patient, stl, 4, null, null, Optional.of(3));
		CImage plyModel = ImportTools.import3dModel(m_Client, patient, ply, 4, null, null, Optional.of(3));
		// the CAD/CAM case: its zip and scan ID (attribute 1103)
		ImageInfo info = new ImageInfo();
		// The case image is a zip holding the bytes "case zip", inserted for the patient through
		// the imaging proxy.
		info.setImageType(9);
		info.setImageSubType(130);
		info.setImageFormat("zip");
		CImage caseImage = new CImage(info, (byte[]) null);
		caseImage.replaceAttribute(1103, "Scan 1");
		caseImage = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, caseImage, "case zip".getBytes(), 0, false, false);
		Img3DModule module = (Img3DModule) m_Client.getServiceProvider(I3DImagingServices.class);
		File caseFiles = new File(m_Ddx.m_Data, "files/5");

		// Each send to case 5 is checked right after it, so single finds one file per suffix. A
		// binary STL is an 80-byte header, a 4-byte triangle count and 50 bytes per triangle, so
		// one triangle gives 84 + 50 = 134 bytes.
		send(module, stlModel, caseImage, "STL (3D Models Only)");
		assertEquals(84 + 50, single(caseFiles, ".stl").length(), "the model's one triangle as binary STL");
		send(module, plyModel, caseImage, "PLY -files (.ply)");
		// In PLY form the file arrives unchanged.
		assertEquals(Files.readString(ply.toPath()), Files.readString(single(caseFiles, ".ply").toPath()));
		send(module, stlModel, caseImage, "Native PlanCAD (All Data)");
		// In native form the case zip's bytes arrive under this name.
		assertEquals("case zip", Files.readString(new File(caseFiles, "CADCAM_Scan1.zip").toPath()));
	}

	@Test
	void ddxSendOfTheCadCamTabUploadsTheCasesModelAndLabFiles() throws Exception {
		m_Ddx = new DDXTestServer(m_Dir.toFile(), "practice|p100|Smile Dental|" + DDXTestServer.PRACTICE_KEY + "\n"
				+ "lab|crownlab|Crown Lab|k2\n"
				+ "case|5|crownlab|p100|OPEN|2026-12-05 10:00:00|2026-12-05 10:00:00|P-1001|John|Doe|1980-01-15|M|D2740|Crown||\n");
		// The launch line sets the design program for PRESET_PLANCAD to the stub script.
		login("launch|PRESET_PLANCAD|" + new File("stubs/cadcam/design-program.sh").getAbsolutePath() + "||0\n");
		ImgCadCamModule cadcam = (ImgCadCamModule) m_Client.getServiceProvider(ICadCamServices.class);
		onEdt(() -> {
			m_Client.setActivePatient(m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0));
			m_Client.selectModule(cadcam, true);
			// the case as the design program saves it, behind the licence check
			cadcam.runNewCase(true, false);
			return null;
		});
		for (int n = 0; n < 300 && !onEdt(() -> cadcam.canClose()); n++)
			Thread.sleep(100);
		// The first list entry is selected before "Send to DDX" is clicked, and
		// L_SEND_3SHAPE_LAB_FILES is the form chosen in the dialog.
		send(() -> {
			find(cadcam.getMainPanel(), JList.class, l -> true).setSelectedIndex(0);
			find(cadcam.getMainPanel(), AbstractButton.class, b -> "Send to DDX".equals(b.getText())).doClick();
		}, ResBase.L_SEND_3SHAPE_LAB_FILES);
		File caseFiles = new File(m_Ddx.m_Data, "files/5");
		assertTrue(Files.readString(single(caseFiles, "summary.xml").toPath()).startsWith("<summary case=\"case-"));
		assertTrue(Files.readString(single(caseFiles, ".3oxz").toPath()).startsWith("order case-"));
		// Four triangles in binary STL give 4 × 50 + 84 = 284 bytes.
		assertEquals(4 * 50 + 84, single(caseFiles, ".stl").length(), "the crown's four triangles as binary STL");
	}

	/** The CAD/CAM module's call of the 3D module's DDX export: the model and the case, sent in the chosen form. */
	private void send(Img3DModule module, CImage model, CImage caseImage, String form) throws Exception {
		// The model's image ID goes in a one-element list, along with the case image.
		send(() -> module.beginDDXExport(true, new ArrayList<Integer>(List.of(model.getImageID())), caseImage, null), form);
	}

	/** Opens the DDX CAD sender and sends the case in the chosen form. */
	private void send(Runnable open, String form) throws Exception {
		// open runs on the EDT, and the CAD dialog is looked up in a later EDT task.
		onEdt(() -> {
			open.run();
			return null;
		});
		DDXSenderDlgCAD dlg = onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof DDXSenderDlgCAD && w.isVisible())
					return (DDXSenderDlgCAD) w;
			return null;
		});
		AbstractButton send = onEdt(() -> find(dlg, AbstractButton.class, b -> "SEND CASE".equals(b.getText())));
		// SEND CASE is enabled only after a case is picked, so this waits up to 30 s, then pauses
		// a fixed 500 ms more.
		for (long end = System.currentTimeMillis() + 30000; !send.isEnabled() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		Thread.sleep(500);
		onEdt(() -> {
			// The form is chosen and SEND is clicked in one EDT task, so the choice is in place
			// before the send starts.
			find(dlg, AbstractButton.class, b -> form.equals(b.getText())).doClick();
			send.doClick();
			return null;
		});
		// Polls for up to 30 s for a visible dialog whose option pane reports the case received.
		JDialog done = null;
		for (long end = System.currentTimeMillis() + 30000; done == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && find((Container) w, JOptionPane.class,
						o -> String.valueOf(o.getMessage()).contains("Your case was received by DDX server")) != null)
					done = (JDialog) w;
		assertNotNull(done, "sent with " + form);
		SwingUtilities.invokeAndWait(done::dispose);
		// the dialog closes once the send is over
		for (long end = System.currentTimeMillis() + 10000; dlg.isVisible() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
	}

	/**
	 * Lists the folder's files ending in suffix and asserts there is exactly one; the folder must
	 * exist.
	 */
	private static File single(File folder, String suffix) {
		File[] found = folder.listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(1, found.length, suffix);
		return found[0];
	}

	/**
	 * Depth-first search in component order that returns the first match, testing a child before
	 * its descendants, or null.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs call on the EDT and waits for it. The array carries the result out, and checked
	 * exceptions come back wrapped in RuntimeException.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
