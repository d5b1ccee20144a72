package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

import belsatec.ui.ImageControl;
import renvitec.capture.DidapiCaptureIntraDlg;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.tools.ImageView;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import standin.pacs.MppsSCP;
import vallanix.module.LoginModule;

/**
 * Intraoral x-ray capture from the 2D module: the stand-in sensor's images fill the slots of the
 * patient's study and are stored for the patient; OK completes the MPPS step at the peer.
 */
class RxClientDidapiCaptureTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private MppsSCP m_Peer;

	@AfterEach
	void stop() throws Exception {
		// Set in capture and cleared here, so the shortened exposure delay applies only to the
		// current test.
		System.clearProperty("didapi.exposure.delay");
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		Thread.sleep(300);
		// The peer and the registry stay null if capture fails before creating them, hence the
		// checks.
		if (m_Peer != null)
			m_Peer.close();
		if (m_Registry != null)
			UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * A one-element array, so lambdas, which can only capture effectively final locals, can still
	 * assign the client.
	 */
	private final RxClient[] client = new RxClient[1];
	private CPatient patient;

	/** Seeds the stand-in and the MPPS peer, logs in and opens the capture dialog from the 2D tab; returns once both slots hold an image. */
	private DidapiCaptureIntraDlg capture() throws Exception {
		System.setProperty("didapi.exposure.delay", "150");
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Patient P-1001 gets the study Bitewings with three slot specs. The assertions read the
		// first slot's 12 back as its tooth mask, and the third slot's 90 and 48 as its rotation
		// and tooth mask. The all-zero middle slot receives no image.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ "study|P-1001|Bitewings|3:0:12,0:0:0,3:90:48\n");
		int mppsPort = freePort();
		// The peer writes each step as a .dcm file under the mpps directory, and the first test
		// reads the step's uid from that file name.
		m_Peer = new MppsSCP(mppsPort, "MPPS", m_Dir.resolve("mpps").toFile());
		new Thread(m_Peer).start();
		// The setting is appended before server.seed reads the file, so the client learns the
		// peer's AE title, host and port.
		Files.writeString(seed.toPath(), "setting|960|0|MPPS@127.0.0.1:" + mppsPort + "\n", StandardOpenOption.APPEND);
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		SwingUtilities.invokeAndWait(() -> {
			try {
				client[0] = new RxClient("127.0.0.1", Integer.toString(port));
				client[0].show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The patient is looked up by id before login, and the first match is taken.
		patient = client[0].getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			// Login and the active patient are set on the event thread, so a patient is active
			// before the capture button is clicked.
			client[0].loginDone(LoginModule.login(client[0].getResourceProxy(), client[0].getClientWorkstation(), "alice", "secret"));
			client[0].setActivePatient(patient);
			return null;
		});

		JButton xray = onEdt(() -> find(client[0].getMainFrame(), JButton.class, "didapi"));
		// The click is posted rather than waited for, so the test thread is free to poll for the
		// dialog.
		SwingUtilities.invokeLater(xray::doClick);
		DidapiCaptureIntraDlg dlg = null;
		// Polls for at most 100 rounds of 100 ms, about 10 seconds.
		for (int n = 0; n < 100 && dlg == null; n++) {
			Thread.sleep(100);
			dlg = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof DidapiCaptureIntraDlg && w.isShowing())
						return (DidapiCaptureIntraDlg) w;
				return null;
			});
		}
		assertNotNull(dlg, "capture dialog open");
		DidapiCaptureIntraDlg capture = dlg;
		// the sensor is armed until both intraoral slots hold an image; the gap takes none
		for (int n = 0; n < 100 && onEdt(() -> capture.getCapturedImages().size()) < 2; n++)
			Thread.sleep(100);
		// The extra 800 ms would let a third image arrive. Still having exactly 2 afterwards
		// confirms the sensor stopped once both slots were filled.
		Thread.sleep(800);
		assertEquals(2, (int) onEdt(() -> capture.getCapturedImages().size()));
		return capture;
	}

	@Test
	void captureFillsTheTemplateSlotsAndStoresTheImages() throws Exception {
		DidapiCaptureIntraDlg capture = capture();
		List<ImageControl> slots = onEdt(() -> controls(capture, new LinkedList<ImageControl>()));
		assertEquals(3, slots.size());
		for (int n : new int[] { 0, 2 }) {
			ImageControl slot = slots.get(n);
			assertEquals(1, slot.getImageView().getCTemplateImage().getCStudyImages().size());
			// Slots 0 and 2 show captured images 0 and 1, since n / 2 maps 0 to 0 and 2 to 1.
			assertSame(capture.getCapturedImages().get(n / 2), slot.getImageView().getViewImage());
		}
		assertNull(slots.get(1).getImageView().getViewImage());
		// each image has its slot's teeth and orientation
		assertEquals(12, capture.getCapturedImages().get(0).getCImage().getImageInfo().getToothMask());
		assertEquals(90, capture.getCapturedImages().get(1).getCImage().getImageInfo().getRotationAngle());
		onEdt(() -> {
			find(capture, JButton.class, "OK").doClick();
			return null;
		});

		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(3);
		LinkedList<ImageInfo> stored = client[0].getImagingProxy().getImageInfos(query);
		assertEquals(2, stored.size());
		// The last stored image carries the third slot's tooth mask, 48.
		assertEquals(48, stored.getLast().getToothMask());

		// OK completes the performed procedure step that opening the sensor started at the peer
		File[] steps = m_Dir.resolve("mpps").toFile().listFiles();
		assertEquals(1, steps.length);
		// The step's uid is the file name without ".dcm".
		String uid = steps[0].getName().replace(".dcm", "");
		// The peer may record the completion after OK returns, so the status is polled for up to 5
		// seconds.
		for (int n = 0; n < 50 && !"COMPLETED".equals(Attribute.getSingleStringValueOrEmptyString(m_Peer.getStep(uid), STATUS)); n++)
			Thread.sleep(100);
		AttributeList step = m_Peer.getStep(uid);
		assertEquals("COMPLETED", Attribute.getSingleStringValueOrEmptyString(step, STATUS));
		// DICOM person names are written family^given, so the seeded Doe and John become
		// "Doe^John".
		assertEquals("Doe^John", Attribute.getSingleStringValueOrEmptyString(step, TagFromName.PatientName));
	}

	@Test
	void aClickedSlotTakesTheNextImageWhoseToothAndOrientationEditsAreSaved() throws Exception {
		DidapiCaptureIntraDlg capture = capture();
		List<ImageControl> slots = onEdt(() -> controls(capture, new LinkedList<ImageControl>()));
		// a click on the first slot takes the next exposure there, with the slot's teeth
		onEdt(() -> {
			ImageView view = slots.get(0).getImageView();
			// A synthetic left click at the view's centre is dispatched straight to the view on
			// the event thread.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, view.getWidth() / 2,
					view.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// Waits up to 5 seconds for a third capture, then another 500 ms before checking.
		for (int n = 0; n < 50 && onEdt(() -> capture.getCapturedImages().size()) < 3; n++)
			Thread.sleep(100);
		Thread.sleep(500);
		// Slot 0 now holds two study images, the first capture and the new one.
		assertEquals(2, (int) onEdt(() -> slots.get(0).getImageView().getCTemplateImage().getCStudyImages().size()));
		assertEquals(12, capture.getCapturedImages().getLast().getCImage().getImageInfo().getToothMask());
		// the new image gets tooth 11 more and a half turn
		onEdt(() -> {
			// Every toggle whose text is "11" or whose tooltip is "180°" gets clicked.
			for (AbstractButton b : all(capture, JToggleButton.class))
				if ("11".equals(b.getText()) || "180\u00b0".equals(b.getToolTipText()))
					b.doClick();
			find(capture, JButton.class, "OK").doClick();
			return null;
		});
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(3);
		ImageInfo last = client[0].getImagingProxy().getImageInfos(query).getLast();
		// 12 | 1 << 7 is 12 | 128 = 140, the slot's teeth plus the bit set by the "11" toggle. The
		// rotation becomes 180 instead of the slot's 0.
		assertEquals(12 | (1 << 7), last.getToothMask());
		assertEquals(180, last.getRotationAngle());
	}

	/**
	 * The DICOM Performed Procedure Step Status attribute, (0040,0252).
	 */
	private static final AttributeTag STATUS = new AttributeTag(0x0040, 0x0252);

	/**
	 * Depth first. It collects each match and still descends into it, so matches nested inside a
	 * match are found too.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new LinkedList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Stops at an ImageControl, so controls nested inside one are not collected. It appends to the
	 * given list and returns that same list.
	 */
	private static List<ImageControl> controls(Container c, List<ImageControl> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof ImageControl)
				found.add((ImageControl) child);
			else if (child instanceof Container)
				controls((Container) child, found);
		}
		return found;
	}
}
