/*
 * Runs a lab case through the client's DDX import from end to end. It seeds the DDX test server
 * with one open case and four uploaded files, and starts the RMI server with settings that point
 * at that DDX host. It then logs in through the client's form, opens the import dialog, downloads
 * the case, imports it, and checks the new patient record and the 3D module. Each resource goes
 * into a field as soon as it exists, so stop can tear down whatever was created even when the test
 * fails midway. UI work runs through onEdt, and the waits for background jobs are polling loops
 * with deadlines.
 */
package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.client.RxClient;
import belsatec.res.img.ResImg;
import belsatec.ui.DDXImportCaseDlg;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.module.Img3DModule;

/** A lab's case downloaded and imported by the DDX import dialog of the logged-in client (server stand-in and DDX stand-in). */
class DDXImportCaseDlgTest {

	/**
	 * JUnit creates this folder for each test and deletes it afterwards; the case files, both seed
	 * files and the RMI server's data all live here.
	 */
	@TempDir
	Path m_Dir;
	private DDXTestServer m_Ddx;
	private Registry m_Registry;
	private RxClient m_Client;
	private DDXImportCaseDlg m_Dlg;

	/**
	 * Each step is null-checked because a failure can happen before the field is assigned; windows
	 * are disposed on the EDT before the servers go away.
	 */
	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (m_Dlg != null)
				m_Dlg.dispose();
			if (m_Client != null)
				m_Client.getMainFrame().dispose();
		});
		// Passing true forces the unexport even with calls in progress, which frees the registry
		// so the next test can bind its own.
		if (m_Registry != null)
			UnicastRemoteObject.unexportObject(m_Registry, true);
		if (m_Ddx != null)
			m_Ddx.m_Server.stop();
	}

	@Test
	void downloadsAnOpenCaseAndCreatesItsPatient() throws Exception {
		// This name is also pre-created later in the import folder with other content, so the test
		// can tell whether the dialog rewrote it.
		File earlier = m_Dir.resolve("2D_P-2001_0.jpg").toFile();
		File scan = m_Dir.resolve("2D_P-2001_1.jpg").toFile();
		Files.writeString(earlier.toPath(), "earlier");
		File summary = m_Dir.resolve("summary.xml").toFile();
		Files.writeString(scan.toPath(), "scan");
		Files.writeString(summary.toPath(), "<summary/>");
		File model = m_Dir.resolve("3D_P-2001_5.stl").toFile();
		Files.writeString(model.toPath(), "solid jaw\n facet normal 0 0 1\n  outer loop\n   vertex 0 0 0\n   vertex 10 0 0\n   vertex 0 10 0\n"
				+ "  endloop\n endfacet\nendsolid jaw\n");
		// The seed lines are pipe-separated records: the practice account with PRACTICE_KEY, the
		// lab, case 7 for patient P-2001, and one upload line per file attached to case 7,
		// summary.xml among them.
		m_Ddx = new DDXTestServer(m_Dir.toFile(), "practice|p100|Smile Dental|" + DDXTestServer.PRACTICE_KEY + "\nlab|smilelab|Smile Lab|k1\n"
				+ "case|7|smilelab|p100|OPEN|2026-12-01 10:00:00|2026-12-01 10:00:00|P-2001|John|Doe|1975-03-04|M|D2740|Crown||\n"
				+ "upload|7|" + earlier + "\nupload|7|" + summary + "\nupload|7|" + scan + "\nupload|7|" + model + "\n");

		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// This is the same seed.txt path the DDX server read in its constructor, so rewriting it
		// here does not reach the DDX server. Setting 950 takes m_Ddx.m_Host, which only exists
		// once that server is running.
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\nsetting|950|0|" + m_Ddx.m_Host
				+ "\nsetting|951|0|" + DDXTestServer.PRACTICE_KEY + "\nsetting|952|0|practice-private-key\nsetting|955|0|Smile Dental\n"
				+ "setting|956|1\nsetting|960|0|Lab account\nsetting|961|0|k1\nsetting|962|0|lab-private-key\n");
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so the RMI server can
		// bind the same number.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// RxClient is built on the EDT because its constructor creates Swing components.
		m_Client = onEdt(() -> new RxClient("127.0.0.1", Integer.toString(port)));
		onEdt(() -> {
			m_Client.show();
			// The login fields are found by component name and the OK button by its label.
			find(m_Client.getMainFrame(), JTextField.class, c -> "username".equals(c.getName())).setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, c -> "password".equals(c.getName())).setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
			return null;
		});
		// Login finishes asynchronously, so this polls every 100 ms for up to 10 s until a current
		// user is set.
		for (long end = System.currentTimeMillis() + 10000; m_Client.getCurrentUser() == null && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertNotNull(m_Client.getCurrentUser());
		assertNotNull(m_Client.getServiceProvider(IDDXServices.class), "the client offers the DDX service of setting 950");

		// the client's "DDX import" button opens the dialog
		m_Dlg = onEdt(() -> {
			// The owned windows are scanned in the same EDT task right after the click, so the
			// dialog must already be visible when doClick returns; otherwise null comes back and
			// the assertion below fails.
			find(m_Client.getMainFrame(), AbstractButton.class, b -> "DDX import".equals(b.getText())).doClick();
			for (java.awt.Window w : m_Client.getMainFrame().getOwnedWindows())
				if (w instanceof DDXImportCaseDlg && w.isVisible())
					return (DDXImportCaseDlg) w;
			return null;
		});
		assertNotNull(m_Dlg);
		// The practice account is picked after two seconds and lists its open cases.
		JTable cases = onEdt(() -> find(m_Dlg, JTable.class, t -> t.getColumnCount() == 7));
		// The account is picked by a timer, so the table fills later; this waits up to 10 s for
		// the first row.
		for (long end = System.currentTimeMillis() + 10000; cases.getRowCount() == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("Smile Lab", cases.getValueAt(0, 1));
		// Patient names are shown as last name, comma, first name.
		assertEquals("Doe,John", cases.getValueAt(0, 2));

		// A file downloaded before is kept, and the rest still come.
		File folder = new File(DDXTools.getDDXImportFolder(), "7");
		folder.mkdirs();
		// "kept" differs from the server's "earlier", so the assertion below shows that an
		// existing file is not downloaded again.
		Files.writeString(new File(folder, "2D_P-2001_0.jpg").toPath(), "kept");
		File downloaded = new File(folder, "3D_P-2001_5.stl");
		// The import button is captured by its L_IMPORT label before Download is clicked. The loop
		// below waits for that same label, so the button is found while it still carries it.
		AbstractButton ok = onEdt(() -> {
			AbstractButton importButton = find(m_Dlg, AbstractButton.class, b -> ResImg.L_IMPORT.equals(b.getText()));
			cases.setRowSelectionInterval(0, 0);
			find(m_Dlg, AbstractButton.class, b -> "Download".equals(b.getText())).doClick();
			return importButton;
		});
		// Waits up to 20 s until both the STL file exists and the button shows L_IMPORT again.
		for (long end = System.currentTimeMillis() + 20000; !(downloaded.exists() && ResImg.L_IMPORT.equals(ok.getText()))
				&& System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("scan", Files.readString(new File(folder, "2D_P-2001_1.jpg").toPath()));
		assertFalse(new File(folder, "summary.xml").exists(), "the lab's own files are passed over");
		assertEquals("kept", Files.readString(new File(folder, "2D_P-2001_0.jpg").toPath()));

		// Import runs on the EDT, and the patient lookup below happens only after that task
		// returns.
		onEdt(() -> {
			ok.doClick();
			return null;
		});
		ArrayList<CPatient> found = m_Client.getResourceProxy().selectCPatient("P-2001", 5);
		assertEquals(1, found.size());
		assertEquals("Doe", found.get(0).getPerson().getLastName());
		assertEquals("John", found.get(0).getPerson().getFirstName());
		// The date of birth "1975-03-04" from the seed comes back as the integer 19750304, in
		// yyyymmdd form.
		assertEquals(19750304, found.get(0).getPerson().getDateOfBirth());

		// The case's surface model went into the 3D module for that patient: stored on the server and listed first.
		assertEquals(found.get(0).getPersonID(), m_Client.getCurrentPatient().getPersonID());
		// Only the patient ID and the image type are set, so the query lists that patient's images
		// of that type; exactly one is expected.
		ImageInfo query = new ImageInfo();
		query.setPatientID(found.get(0).getPersonID());
		query.setImageType(8);
		LinkedList<ImageInfo> models = m_Client.getImagingProxy().getImageInfos(query);
		assertEquals(1, models.size());
		assertEquals("3D_P-2001_5.stl", m_Client.getImagingProxy().getCImage(models.get(0), false, false).getStringAttrib(1000));
		Img3DModule module = (Img3DModule) m_Client.getServiceProvider(I3DImagingServices.class);
		// The module's image list is Swing-owned state, so it is read on the EDT.
		assertEquals(models.get(0).getImageID(), onEdt(() -> module.m_CTImages.getFirst().getImageID()));
	}

	/**
	 * Depth-first search in component order: a matching child wins before its descendants, and
	 * null means no match anywhere below c.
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
	 * invokeAndWait blocks until the call has run, and the one-element array carries the result
	 * out of the lambda. Checked exceptions are wrapped in RuntimeException, which invokeAndWait
	 * reports as InvocationTargetException. This must not be called from the EDT itself, where
	 * invokeAndWait throws an Error.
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
