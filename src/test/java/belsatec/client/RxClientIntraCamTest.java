package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import renvitec.cam.IntraCamDlg;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import vallanix.module.LoginModule;

/** The intraoral camera from the 2D module: live monitor of the stand-in JMF camera, freeze, save photos of the patient on the server. */
class RxClientIntraCamTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every window, not only the main frame, so the camera dialog and any message
			// left by a failed test go too.
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// calls the modules' background work still makes reach the data folder before it goes
		Thread.sleep(300);
		// Null when the test failed before the server started.
		if (m_Registry != null)
			UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	@Test
	void cameraFromThe2DModuleSavesAPhotoOfThePatient() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// One-element array so the lambda run on the event thread can hand the client out; a local
		// variable would have to be effectively final.
		RxClient[] client = new RxClient[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				client[0] = new RxClient("127.0.0.1", Integer.toString(port));
				client[0].show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Reads the seeded patient by its ID through the resource proxy, from the test thread.
		CPatient patient = client[0].getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			// Logs in through the login module directly instead of through the login screen, and
			// passes the result to loginDone.
			client[0].loginDone(LoginModule.login(client[0].getResourceProxy(), client[0].getClientWorkstation(), "alice", "secret"));
			client[0].setActivePatient(patient);
			return null;
		});

		JButton camera = onEdt(() -> find(client[0].getMainFrame(), JButton.class, "intracam"));
		// invokeLater, because a dialog opened by the click could block an event-thread call; the
		// loop below polls for the dialog every 100 ms, for up to about 10 s.
		SwingUtilities.invokeLater(camera::doClick);
		IntraCamDlg dlg = null;
		for (int n = 0; n < 100 && dlg == null; n++) {
			Thread.sleep(100);
			dlg = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof IntraCamDlg && w.isShowing())
						return (IntraCamDlg) w;
				return null;
			});
		}
		assertNotNull(dlg, "camera dialog open");
		Thread.sleep(1500); // frames of the monitor
		IntraCamDlg cam = dlg;
		onEdt(() -> {
			find(cam, JButton.class, ResImg.L_FREEZE).doClick();
			return null;
		});
		onEdt(() -> {
			find(cam, JButton.class, RxText.L_SAVE).doClick();
			return null;
		});
		// Each save adds one entry to the dialog's image list.
		assertEquals(1, onEdt(() -> cam.getImages().size()));
		// the picture moves on after the save: a second one a moment later differs
		Thread.sleep(500);
		onEdt(() -> {
			find(cam, JButton.class, ResImg.L_FREEZE).doClick();
			find(cam, JButton.class, RxText.L_SAVE).doClick();
			return null;
		});
		assertEquals(2, onEdt(() -> cam.getImages().size()));
		onEdt(() -> {
			find(cam, JButton.class, RxText.L_DONE).doClick();
			return null;
		});

		// the 2D tab lists the new photos
		JList<?> images = onEdt(() -> find(client[0].getMainFrame(), JList.class, "images"));
		// The list fills only after the dialog closes, so it is polled for up to about 5 s until
		// it has two entries.
		for (int n = 0; n < 50 && onEdt(() -> images.getModel().getSize()) < 2; n++)
			Thread.sleep(100);
		assertEquals(2, (int) onEdt(() -> images.getModel().getSize()));

		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		// Image type 4 is the value this test uses to query the saved photos.
		query.setImageType(4);
		LinkedList<ImageInfo> photos = client[0].getImagingProxy().getImageInfos(query);
		assertEquals(2, photos.size());
		assertEquals("jpg", photos.get(0).getImageFormat());
		IImagingProxy proxy = client[0].getImagingProxy();
		// The two photos' original bytes must differ, which shows the second save took a later
		// frame and not the same one.
		assertFalse(Arrays.equals(proxy.getOrigImageData(proxy.getCImage(photos.get(0), false, false)),
				proxy.getOrigImageData(proxy.getCImage(photos.get(1), false, false))));
	}
}
