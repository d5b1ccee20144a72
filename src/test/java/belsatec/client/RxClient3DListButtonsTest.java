/*
 * Checks two states of the 3D module, each of which follows a background task: the image list
 * stays usable after View Image has read a volume, and a face scan imported from the toolbar
 * leaves the surface view with a working Export button. The setup and teardown work as in the
 * import and export test: a local server seeded with one user and one patient, and AWT listeners
 * registered before a button press so they catch the window it opens. Background work is awaited
 * by joining threads, either by name prefix or against a snapshot taken before the press.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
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
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
import torrotor.res.ResImg3D;
import torrotor.ui.ExportSurfaceScanDlg;
import valroro.service.DcmImage;

/** The 3D tab's image list and toolbar states after a volume is read and after a face scan import. */
class RxClient3DListButtonsTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	/**
	 * Kept so stop can remove listeners whose window never opened.
	 */
	private final LinkedList<AWTEventListener> m_Answers = new LinkedList<AWTEventListener>();

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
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
		for (AWTEventListener l : m_Answers)
			Toolkit.getDefaultToolkit().removeAWTEventListener(l);
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/** When the next window that matches opens, the handler answers it on the event thread. */
	private void answer(Predicate<Window> which, Consumer<Window> handler) {
		// The one-element array lets the lambda remove itself after the first matching window.
		AWTEventListener[] self = new AWTEventListener[1];
		self[0] = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && which.test((Window) e.getSource())) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(self[0]);
				SwingUtilities.invokeLater(() -> handler.accept((Window) e.getSource()));
			}
		};
		m_Answers.add(self[0]);
		Toolkit.getDefaultToolkit().addAWTEventListener(self[0], AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Joins each live thread whose name starts with the prefix, for up to 30 seconds each; it
	 * returns at once if none has started.
	 */
	private static void joinThreads(String namePrefix) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(namePrefix))
				t.join(30000);
		}
	}

	private Img3DModule module() throws Exception {
		return onEdt(() -> {
			m_Client.setSelectedModule("3D", true);
			return (Img3DModule) m_Client.getCurrentModule();
		});
	}

	/**
	 * Stores a zero-filled 8 x 8 volume with the given frame count and returns it with its server
	 * id; the count in the file name keeps two volumes in one test from sharing a file.
	 */
	private CImage storeVolume(int frames) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		// Each frame holds 64 shorts, one per voxel of 8 x 8.
		volume.setRawImage(new RawImage(8, 8, frames, new short[frames][64], null));
		File file = m_Dir.resolve("volume" + frames + ".dcm").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null,
				null, 0);
		return ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
	}

	@Test
	void imageListCanBeUsedAgainAfterViewImageHasReadTheVolume() throws Exception {
		CImage first = storeVolume(3);
		storeVolume(5);
		Img3DModule module = module();
		onEdt(() -> {
			module.updateImageList(false);
			// Of the two stored volumes, index 1 in this order is the first, 3-frame one, which
			// the assertion below expects to be shown.
			module.m_ComboImageList.setSelectedIndex(1); // newest first
			find(module, AbstractButton.class, ResImg3D.L_VIEW_IMAGE).doClick();
			return null;
		});
		// View Image reads the volume on a thread with this name prefix; joining it lets the
		// checks see the finished read.
		joinThreads("ImageReaderThread");

		assertEquals(first.getImageID(), onEdt(() -> module.getImageController().getCImage().getImageID()));
		// The list must be enabled again once the read is done.
		assertTrue(onEdt(() -> module.m_ComboImageList.isEnabled()), "another volume can be picked");
	}

	@Test
	void faceScanImportedFromTheToolbarCanBeExportedFromTheSurfaceView() throws Exception {
		File pro = m_Dir.resolve("face.pro").toFile();
		Files.writeString(pro.toPath(), "v 0 0 0\nv 10 0 0\nv 0 10 0\nv 0 0 10\nf 1 2 3\nf 1 3 4\n");
		Img3DModule module = module();
		answer(w -> find(w, JFileChooser.class, null) != null, w -> {
			find(w, JFileChooser.class, null).setSelectedFiles(new File[] { pro });
			find(w, JFileChooser.class, null).approveSelection();
		});
		// A snapshot of the live threads, so that only threads started by the import are joined
		// below.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		onEdt(() -> {
			module.pressButton("ResImg.L_IMPORT");
			return null;
		});
		// the button imports on a thread of its own
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(30000);
		// The export button is found by its resource key text.
		AbstractButton export = onEdt(() -> find(module, AbstractButton.class, "ResImg.L_TB_3DH_EXPORT"));
		assertEquals(torrotor.module.Constant3D.KEY_SURFACE_SCAN, onEdt(() -> module.getCurrentUI().getUIKey()));
		assertTrue(onEdt(() -> export.isEnabled()), "Export of the shown scan");

		File out = m_Dir.resolve("out").toFile();
		answer(w -> w instanceof ExportSurfaceScanDlg, w -> {
			ExportSurfaceScanDlg dlg = (ExportSurfaceScanDlg) w;
			dlg.setFolder(out.getAbsolutePath());
			dlg.setFilename("face");
			// Type 2 produces the .stl file the final assertion checks.
			dlg.setExportType(2);
			find(dlg, AbstractButton.class, "OK").doClick();
		});
		onEdt(() -> {
			// The scan is selected before the click, in the same event task, so the export has a
			// scan to write.
			find(module, JList.class, null).setSelectedIndex(0);
			export.doClick();
			return null;
		});
		// Waits for the surface export thread before the file is checked.
		joinThreads("ExportSurfaceScanThread");
		assertTrue(new File(out, "face.stl").exists());
	}
}
