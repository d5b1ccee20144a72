/*
 * Drives CBCT capture end to end against an in-process StandInServer and the reconstruction-PC
 * library on loopback. Before each test, start() seeds a group, a user, a patient and two settings
 * rows that name reconstruction-PC ports, logs in through the client's own form, activates the
 * patient and keeps the client's 3D module. Tests then press module buttons or call module
 * methods, and await polls a condition through onEdt until the GUI reaches the expected state.
 * Some tests set system properties before opening the capture dialog; stop() clears them, disposes
 * every window and unexports the registry, so each test gets a fresh server. The export and print
 * tests also start the xorriso and dcmprscp programs, which are looked up on the path.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pm3dapi.Pm3DAPI;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import renvitec.module.PrintModule;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.SmartPanRecoverer;
import torrotor.module.Img3DModule;
import torrotor.ui.Export3DDlg;
import torrotor.ui.StitchDialog;

/** CBCT capture from the stand-in unit and its reconstruction PC on this machine, through the 3D module of the client. */
class RxClientCBCTCaptureTest {

	/**
	 * JUnit injects a new folder for each test; the seed file, the server's data folder, the
	 * export output and the print configuration all live under it.
	 */
	@TempDir
	Path m_Dir;
	/**
	 * Returned by server.start and unexported in stop(), which releases the registry port for the
	 * next test.
	 */
	private Registry m_Registry;
	private RxClient m_Client;
	private Img3DModule m_Module;
	/**
	 * First of two reconstruction-PC ports: setting 1 uses it and setting 2 uses the port above
	 * it, so the viewer test can tell the two rows apart.
	 */
	private int m_PcPort;

	/**
	 * The order matters: the seed file must exist before server.seed, the server must be started
	 * before the client connects, and the login must finish before a patient can be selected or
	 * the 3D module fetched.
	 */
	@BeforeEach
	void start() throws Exception {
		// Both socket factories are switched before the registry is started and the client built,
		// because both of those steps come after this in the same method.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// This JVM-wide property is not cleared in stop(), so every later test in the same JVM
		// also sees the zero delay.
		System.setProperty("pm3dapi.exposure.delay", "0");
		m_PcPort = freePort();
		// The local host name fills the last field of both settings rows.
		String host = InetAddress.getLocalHost().getHostName();
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ "setting|1|" + m_PcPort + "|127.0.0.1|" + host + "\nsetting|2|" + (m_PcPort + 1) + "|localhost|" + host + "\n");
		// A second free port, this one for the registry; it is handed to the client as a string.
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// The Runnable cannot throw checked exceptions, so a failing constructor is wrapped.
		// invokeAndWait then reports it as an InvocationTargetException, and the setup fails.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The form is filled and submitted in one EDT task, so the OK click sees both fields
		// already set.
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// The patient is looked up over the proxy on the test thread. get(0) throws if the seeded
		// ID is not found, which stops the setup there.
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		// The cast assumes the provider registered for I3DImagingServices is the Img3DModule; any
		// other provider fails the setup with a ClassCastException.
		m_Module = (Img3DModule) m_Client.getServiceProvider(I3DImagingServices.class);
	}

	@AfterEach
	void stop() throws Exception {
		// These properties are set only by individual tests; they are cleared here so that a
		// failing test cannot leak them into the next one.
		System.clearProperty("rx.is_viewer");
		System.clearProperty("pm3dapi.exposures");
		System.clearProperty("rx.cd.drive");
		// Disposing every window, not just the main frame, also closes capture, stitch and export
		// dialogs a test may have left open.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// force=true unexports even while calls are in progress, so the port is freed when this
		// returns.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Polls up to 600 times with a 100 ms sleep, about a minute plus the time the condition takes.
	 * It returns the first value that is neither null nor Boolean.FALSE, so a condition may return
	 * a flag or the object it waited for. fail throws, so the generic return is only there to
	 * satisfy the compiler.
	 */
	private static <T> T await(Callable<T> condition) throws Exception {
		for (int n = 0; n < 600; n++) {
			T t = onEdt(condition);
			// Example: a condition returning Boolean.TRUE ends the wait with TRUE; returning null
			// or FALSE sleeps and tries again.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		return fail("timed out");
	}

	/**
	 * Returns the first showing window of the type in Window.getWindows order. A window that
	 * exists but is hidden does not count.
	 */
	private static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		});
	}

	/** Presses the module's capture button and waits for the capture dialog. */
	private CBCTCaptureDlg openCapture() throws Exception {
		onEdt(() -> {
			// The button is addressed by its resource key, not by its visible text.
			m_Module.pressButton("ResImg.L_TB_3DH_CAPTURE");
			return null;
		});
		return awaitWindow(CBCTCaptureDlg.class);
	}

	private void click(Window w, String button) throws Exception {
		onEdt(() -> {
			find(w, AbstractButton.class, button).doClick();
			return null;
		});
	}

	@Test
	void capturedVolumeIsStoredListedAndShownThenReconstructedPartially() throws Exception {
		CBCTCaptureDlg dlg = openCapture();
		// getSavedImage stays null until the capture is stored, so await returns the stored image.
		CImage captured = await(dlg::getSavedImage);
		onEdt(() -> {
			find(dlg.getContentPane(), AbstractButton.class, "Done").doClick();
			return null;
		});

		// Waits until the viewer shows the captured volume, matched by image ID, and not merely
		// some volume.
		await(() -> m_Module.getImageController().getCImage() != null && m_Module.getImageController().getCImage().getImageID() == captured.getImageID());
		// The new volume must be first in m_CTImages, the module's 3D list.
		assertEquals(captured.getImageID(), m_Module.m_CTImages.getFirst().getImageID(), "the new volume heads the 3D list");
		assertEquals(60, (int) onEdt(() -> m_Module.getImageController().getSizeZ()));
		// Fetched again from the server, so the asserts check the stored attributes rather than
		// the dialog's copy.
		CImage stored = m_Client.getImagingProxy().getCImage(captured.getImageInfo(), false, false);
		String dataset = stored.getStringParam(605);
		// Each assert builds its own Pm3DAPI on the setting-1 port. With smartPan false the PC
		// must list exactly one frame set.
		assertEquals(1, new Pm3DAPI(null, "127.0.0.1", m_PcPort).getFrameSetList("127.0.0.1", m_PcPort, false).length);
		assertEquals(dataset, new Pm3DAPI(null, "127.0.0.1", m_PcPort).getFrameSetList("127.0.0.1", m_PcPort, false)[0]);
		// The dataset ID is the image date followed by the time padded to six digits. For example,
		// date 20261217 and time 93045 give "20261217093045".
		assertEquals(dataset, stored.getImageInfo().getImageDate() + String.format("%06d", stored.getImageInfo().getImageTime()));

		// a part of it again at half the voxel size, a new image
		onEdt(() -> {
			// A successful partial reconstruction is shown as a new image, which the next await
			// picks up.
			m_Module.partialReconstruction();
			return null;
		});
		// The shown image counts only once it has attribute 610 set to 1 and a positive ID, so an
		// unsaved preview or the original volume keeps the wait going.
		CImage part = await(() -> {
			CImage shown = m_Module.getImageController().getCImage();
			return shown != null && shown.getIntAttrib(610) == 1 && shown.getImageID() > 0 ? shown : null;
		});
		// 250 is half the 500 pixel size the stitch test expects of a captured volume.
		assertEquals(250, part.getImageInfo().getPixelSize());
		// Attribute 8 of the part holds the ID of the volume it came from, and the part keeps that
		// volume's dataset ID.
		assertEquals(captured.getImageID(), part.getIntAttrib(8));
		assertEquals(dataset, part.getStringParam(605));

		// listed again when the patient is chosen anew
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			// Clearing the patient before setting it again forces the module to rebuild its list
			// from the server, instead of keeping the entry it added at capture time.
			m_Client.setActivePatient(null);
			m_Client.setActivePatient(patient);
			return null;
		});
		await(() -> m_Module.m_CTImages != null && m_Module.m_CTImages.stream().anyMatch(i -> i.getImageID() == captured.getImageID()));
	}

	@Test
	void smartPanOfADataSetIsStoredAsPanoramicImage() throws Exception {
		// Talks directly to the reconstruction PC of setting 1, without going through a dialog.
		Pm3DAPI pc = new Pm3DAPI(null, "127.0.0.1", m_PcPort);
		pc.prepareExposure("127.0.0.1", m_PcPort);
		// Waits until the smart-pan list holds exactly one frame set, and takes that one as the
		// dataset.
		String dataset = await(() -> pc.getFrameSetList("127.0.0.1", m_PcPort, true).length == 1 ? pc.getFrameSetList("127.0.0.1", m_PcPort, true)[0] : null);
		CPatient patient = m_Client.getCurrentPatient();

		// The recoverer is given the 2D imaging service, the imaging proxy and the 3D module.
		// startRecovery runs for the current user and patient.
		new SmartPanRecoverer(pc, (IImagingServices) m_Client.getServiceProvider(IImagingServices.class), m_Client.getImagingProxy(), m_Module, "127.0.0.1", m_PcPort, 0)
				.startRecovery(dataset, m_Client.getCurrentUser().getPersonID(), patient, false);

		// Polls for type-2 images of the patient; any result ends the wait, and the first one is
		// checked.
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(2);
		LinkedList<ImageInfo> pans = await(() -> {
			LinkedList<ImageInfo> infos = m_Client.getImagingProxy().getImageInfos(query);
			return infos.isEmpty() ? null : infos;
		});
		assertEquals("png", pans.get(0).getImageFormat());
		// The panoramic keeps the dataset's date and time, using the same padding as the volume
		// test.
		assertEquals(dataset, pans.get(0).getImageDate() + String.format("%06d", pans.get(0).getImageTime()));
	}

	/**
	 * Checks that a dataset is matched to an image by its date and time even when several frame
	 * sets share the date.
	 */
	@Test
	void dataSetIsMatchedByTheImagesDateAndTime() throws Exception {
		// The override answers from a fixed list, so no PC is contacted and the three IDs are
		// known.
		Pm3DAPI pc = new Pm3DAPI(null, "127.0.0.1", m_PcPort) {
			@Override
			public String[] getFrameSetList(String host, int port, boolean smartPan) {
				return new String[] { "20261217153044", "20261217153045", "20261217093045" };
			}
		};
		// The method is private, so it is reached by reflection. Its parameter types must match
		// the declaration exactly, or getDeclaredMethod throws NoSuchMethodException.
		Method getDataSetID = Img3DModule.class.getDeclaredMethod("getDataSetID", CImage.class, Pm3DAPI.class, String.class, int.class, boolean.class,
				boolean.class);
		getDataSetID.setAccessible(true);
		// Worked cases: time 153045 gives "20261217153045", not its neighbour ending in 153044.
		// Time 93045, padded to "093045", gives the third entry and not the second one, which ends
		// in "153045" too.
		for (int time : new int[] { 153045, 93045 }) {
			ImageInfo info = new ImageInfo();
			info.setImageDate(20261217);
			info.setImageTime(time);
			// a picker would block: the match must come at once
			Object found = assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> getDataSetID.invoke(m_Module, new CImage(info, (byte[]) null), pc, "127.0.0.1", m_PcPort, false, true));
			// assertTimeoutPreemptively runs the call on another thread and aborts it after 20 s,
			// so a blocking picker fails the test instead of hanging it.
			assertEquals(String.format("20261217%06d", time), found);
		}
	}

	@Test
	void viewerCapturesFromTheReconstructionPcOfSetting2() throws Exception {
		// Set before the dialog opens; stop() clears it.
		System.setProperty("rx.is_viewer", "true");
		CBCTCaptureDlg dlg = openCapture();
		JLabel pc = find(dlg.getContentPane(), JLabel.class, null);
		// The label must name setting 2's host and port. With m_PcPort 40000 that is
		// "Reconstruction PC localhost:40001".
		assertTrue(pc.getText().contains("Reconstruction PC localhost:" + (m_PcPort + 1)), pc.getText());
		// The capture must still complete from that PC.
		await(dlg::getSavedImage);
	}

	@Test
	void twoExposuresOfAProgramAreStitchedIntoOneVolume() throws Exception {
		// Makes the PC produce two exposures for one program; stop() clears the property.
		System.setProperty("pm3dapi.exposures", "2");
		CBCTCaptureDlg dlg = openCapture();
		// Waits until both exposures are saved before pressing Done, which then offers the stitch
		// dialog.
		await(() -> dlg.getSavedImages().size() == 2);
		click(dlg, "Done");
		StitchDialog stitch = awaitWindow(StitchDialog.class);
		click(stitch, "Stitch");

		CImage stitched = await(() -> {
			CImage shown = m_Module.getImageController().getCImage();
			// The stitched volume is recognised by its width of 140 and a positive ID, that is,
			// once it has been saved.
			return shown != null && shown.getImageID() > 0 && m_Module.getImageController().getSizeX() == 140 ? shown : null;
		});
		// The volume shown must be the one the stitch dialog reports as saved.
		assertEquals(stitched.getImageID(), stitch.getSavedImage().getImageID());
		// The stitched result keeps the 500 pixel size and the 60 slices of a single capture.
		assertEquals(500, stitched.getImageInfo().getPixelSize());
		assertEquals(60, (int) onEdt(() -> m_Module.getImageController().getSizeZ()));
	}

	/** The files in the ISO image or disc file, by xorriso. */
	private static String listing(File iso) throws Exception {
		// Lists the image's root with xorriso; stderr is merged, so a missing or unreadable image
		// shows up in the text the callers assert on.
		Process p = new ProcessBuilder("xorriso", "-indev", iso.getPath(), "-ls", "/").redirectErrorStream(true).start();
		// The output is read fully before waitFor, so the process cannot stall on a full pipe. It
		// is decoded with the platform charset.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Captures a volume and waits until it is shown. */
	private void captureOne() throws Exception {
		// Used by tests that only need a volume on screen; the sizeZ of 60 shows the volume has
		// been loaded.
		CBCTCaptureDlg dlg = openCapture();
		await(dlg::getSavedImage);
		click(dlg, "Done");
		await(() -> m_Module.getImageController().getSizeZ() == 60);
	}

	@Test
	void volumeIsExportedToAnIsoImageAndOnADisc() throws Exception {
		captureOne();
		// The "disc" is a plain file: the stdio: prefix set below is used as the drive, so burning
		// writes into this file.
		File disc = m_Dir.resolve("disc.img").toFile();
		System.setProperty("rx.cd.drive", "stdio:" + disc.getPath());
		// The export dialog is opened once for each target: first an ISO image in the out folder,
		// then the disc.
		for (String to : new String[] { "ISO image", "CD/DVD" }) {
			onEdt(() -> {
				m_Module.pressButton("ResImg.L_TB_3DH_EXPORT");
				return null;
			});
			Export3DDlg export = awaitWindow(Export3DDlg.class);
			onEdt(() -> {
				// The folder is set in the dialog on the EDT before the target and OK buttons are
				// clicked.
				export.setFolder(m_Dir.resolve("out").toString());
				return null;
			});
			click(export, to);
			click(export, "OK");
		}
		// The ISO is written as volume.iso under the chosen folder.
		File iso = m_Dir.resolve("out").resolve("volume.iso").toFile();
		for (File f : new File[] { iso, disc }) {
			// Exporting finishes after OK returns, so xorriso is rerun every 100 ms, up to 300
			// times, until the listing shows the volume file.
			for (int n = 0; n < 300 && !listing(f).contains("'volume.dcm'"); n++)
				Thread.sleep(100);
			// Both the DICOM file and the text file must be in each image; the listing is the
			// failure message.
			assertTrue(listing(f).contains("'volume.dcm'") && listing(f).contains("'volume.txt'"), listing(f));
		}
	}

	@Test
	void slicesOfAVolumeArePrintedOnTheDicomPrinter() throws Exception {
		// A free port for the DICOM print SCP, written into its configuration and used to address
		// it.
		int port = freePort();
		File db = m_Dir.resolve("db").toFile();
		db.mkdirs();
		File cfg = m_Dir.resolve("print.cfg").toFile();
		// dcmprscp configuration: a database folder, a print folder and one PRINTER entry
		// listening on the chosen port as PRINTSCP. Films end up as files in the database folder.
		Files.writeString(cfg.toPath(), "[[GENERAL]]\n[DATABASE]\nDirectory = " + db + "\n[PRINT]\nDirectory = " + m_Dir + "\n[[COMMUNICATION]]\n[PRINTER]\n"
				+ "Aetitle = PRINTSCP\nHostname = localhost\nPort = " + port + "\nType = LOCALPRINTER\nDisplayFormat = 1,1\nMaxPDU = 32768\n");
		// The SCP's output goes to a log file in the temp folder, so the process never blocks on
		// an unread pipe.
		Process scp = new ProcessBuilder("dcmprscp", "-c", cfg.getPath(), "-p", "PRINTER").redirectErrorStream(true)
				.redirectOutput(m_Dir.resolve("dcmprscp.log").toFile()).start();
		// The finally block stops the SCP even when an assertion fails.
		try {
			captureOne();
			// behind the licence check (107, 108) that lists the DICOM print button
			Method onDicomPrint = Img3DModule.class.getDeclaredMethod("onDicomPrint");
			// The method is private, so it is invoked by reflection.
			onDicomPrint.setAccessible(true);
			onEdt(() -> onDicomPrint.invoke(m_Module));
			// The DICOM print call must switch the client to the print module.
			PrintModule print = (PrintModule) m_Client.getModuleTable().get(PrintModule.NAME);
			assertSame(print, onEdt(() -> m_Client.getCurrentModule()));
			// Returns false while nothing accepts connections on the port, so the print is only
			// sent once the SCP is listening.
			await(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			// Queued with invokeLater rather than waited on, so the test thread stays free to poll
			// the database folder while the print runs.
			SwingUtilities.invokeLater(() -> print.printDicom(new CDicomAe(new DicomAe("PRINTSCP", "127.0.0.1", port))));

			// three slices side by side, two a film: two films
			await(() -> db.list((d, name) -> name.startsWith("HG_")).length == 2);
		} finally {
			// destroy stops the SCP process, which would otherwise keep the port after the test.
			scp.destroy();
		}
	}
}
