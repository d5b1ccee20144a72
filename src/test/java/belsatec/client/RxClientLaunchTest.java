/*
 * Checks the 3D module's launch button for a launch target seeded on the server. Setup writes a
 * shell script that records its arguments, seeds a user, a patient and a Viewer target that runs
 * the script, starts the server, and logs in with the patient made active. The test builds a small
 * DICOM volume, stores it on the server and opens it in the 3D module. It then presses the button
 * found by its tooltip and reads back the arguments the script wrote.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import javax.swing.AbstractButton;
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
import valroro.service.DcmImage;

/** The 3D module's launch button exports the shown volume and starts the server's default launch target with its command line. */
class RxClientLaunchTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		Path script = m_Dir.resolve("args.sh");
		// The script writes each argument on its own line into args.txt beside itself, replacing
		// any earlier file, so the test can see how the command line was split.
		Files.writeString(script, "#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > \"$(dirname \"$0\")/args.txt\"\n");
		script.toFile().setExecutable(true);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// The final assertions expect %F to become the exported file path, %P the patient ID, "%L,
		// %N" a single argument with last and first name, and 100%% the literal 100%.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ "launch|Viewer|args.sh|-image %F -patient %P \"%L, %N\" 100%%|2053\n");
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
			// Makes the patient active in the same event-thread task as the login click.
			m_Client.setActivePatient(m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0));
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Depth-first search of c's children for a button whose tooltip equals tip; returns the first
	 * one in component order, or null when none matches.
	 */
	private static AbstractButton findByTip(Container c, String tip) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && tip.equals(((AbstractButton) child).getToolTipText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton found = findByTip((Container) child, tip);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void launchExportsTheVolumeAndStartsTheTargetWithItsArguments() throws Exception {
		CPatient patient = m_Client.getCurrentPatient();
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		// 8 x 8 pixels and 4 frames, each frame holding 64 = 8 * 8 zero samples.
		volume.setRawImage(new RawImage(8, 8, 4, new short[4][64], null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		// Writes the volume for the patient as a DICOM file, whose bytes are then sent to the
		// server.
		DcmImage.saveImage("TEST", patient, new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		onEdt(() -> {
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		// Waits up to about 10 s until the module reports a non-zero depth, which shows the volume
		// has loaded.
		for (int n = 0; n < 100 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);

		onEdt(() -> {
			findByTip(module.getMainPanel(), "Viewer").doClick();
			return null;
		});
		File args = m_Dir.resolve("args.txt").toFile();
		// Polls for up to about 10 s until the script has written something.
		for (int n = 0; n < 100 && args.length() == 0; n++)
			Thread.sleep(100);

		List<String> lines = Files.readAllLines(args.toPath());
		// Six lines are expected: -image, the exported path, -patient, the ID, the quoted name as
		// one argument, and 100%. The list is printed if the count differs.
		assertEquals(6, lines.size(), lines.toString());
		assertEquals(List.of("-image", "-patient", "P-1001", "Doe, John", "100%"), List.of(lines.get(0), lines.get(2), lines.get(3), lines.get(4), lines.get(5)));
		File exported = new File(lines.get(1));
		// The export is named after the server's image ID, for example 17.dcm for image 17.
		assertEquals(sent.getImageID() + ".dcm", exported.getName());
		DcmImage dcm = new DcmImage();
		dcm.loadFile(exported);
		// The exported file must still hold all 4 frames of the volume.
		assertEquals(4, dcm.getCDImage().getCImage().getRawImage().getNumFrames());
	}
}
