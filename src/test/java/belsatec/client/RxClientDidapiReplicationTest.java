package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.tools.FileTools;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import standin.StandInServer;

/** The workstation's DIDAPI configuration, replicated to the stand-in after login. */
class RxClientDidapiReplicationTest {

	/** The folders MRomexisTools reads on systems other than macOS. */
	private static final File DIDAPI = new File("/ProgramData/Taltalor/didapi");

	/**
	 * Per-test folder that holds the seed file, the server's data folder and the custom config
	 * folder that didapi.ini names.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		// Teardown deletes this folder and its two parents, so an existing configuration would be
		// lost; the test is skipped instead.
		Assumptions.assumeFalse(DIDAPI.exists(), "a DIDAPI configuration of this machine is left as it is");
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\n");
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
	}

	@AfterEach
	void stop() throws Exception {
		// Null when the assumption skipped the test before the client was built, so there is
		// nothing to close.
		if (m_Client == null)
			return;
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		// calls the modules' background work still makes reach the data folder before it goes
		Thread.sleep(300);
		// Unexporting with force frees the registry even while calls are still in progress.
		UnicastRemoteObject.unexportObject(m_Registry, true);
		FileTools.deleteFolderAndContents(DIDAPI);
		// File.delete removes only empty folders, so each of the two parents goes only if nothing
		// else is left in it.
		DIDAPI.getParentFile().delete();
		DIDAPI.getParentFile().getParentFile().delete();
		FileTools.deleteFolderAndContents(new File("DIDAPIReplication"));
	}

	/**
	 * Fills in the seeded user, presses OK and logs out in one event-thread task, so the click's
	 * work on that thread has finished before logout runs.
	 */
	private void loginAndOut() throws Exception {
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			m_Client.logout();
			return null;
		});
	}

	/**
	 * Asks the server up to 50 times, 100 ms apart (about 5 s), for the workstation's checksum and
	 * returns the first non-null one that differs from before. With before null, any checksum
	 * counts. On time-out it returns before itself, so a later assertNotNull or assertNotEquals
	 * fails.
	 */
	private String serverChecksum(String before) throws Exception {
		int ws = m_Client.getClientWorkstation().getDeviceID();
		for (int n = 0; n < 50; n++) {
			String checksum = m_Client.getBaseProxy().getDIDAPIConfigFilesChecksum(ws);
			if (checksum != null && !checksum.equals(before))
				return checksum;
			Thread.sleep(100);
		}
		return before;
	}

	/**
	 * Builds data/didapi/workstation_<device ID>/path under the server's data folder; an empty
	 * path gives the workstation folder itself.
	 */
	private File replicated(String path) {
		return m_Dir.resolve("data/didapi/workstation_" + m_Client.getClientWorkstation().getDeviceID() + "/" + path).toFile();
	}

	@Test
	void configFoldersAreStoredOnceAndAgainWhenChanged() throws Exception {
		File custom = m_Dir.resolve("custom-config").toFile();
		custom.mkdirs();
		Files.writeString(custom.toPath().resolve("unit.cfg"), "unit=1");
		new File(DIDAPI, "Config").mkdirs();
		new File(DIDAPI, "CalibrationFiles/sensor").mkdirs();
		// ConfigPath points at a folder outside the DIDAPI tree, and the server copy must hold
		// that folder as well.
		Files.writeString(new File(DIDAPI, "Config/didapi.ini").toPath(), "[Paths]\nConfigPath=" + custom + "\n");
		File calibration = new File(DIDAPI, "CalibrationFiles/sensor/gain.dat");
		Files.writeString(calibration.toPath(), "gain=7");

		loginAndOut();
		String first = serverChecksum(null);
		assertNotNull(first, "replicated after login");
		assertEquals("gain=7", Files.readString(replicated("CalibrationFiles/sensor/gain.dat").toPath()));
		assertTrue(replicated("Config/didapi.ini").isFile());
		// Counts the entries in the workstation folder whose names start with config_; exactly one
		// must stand for the ConfigPath folder.
		assertEquals(1, replicated("").list((dir, name) -> name.startsWith("config_")).length, "the custom folder of didapi.ini");
		File upload = m_Dir.resolve("data/sysfiles/workstation_" + m_Client.getClientWorkstation().getDeviceID() + "_DIDAPIConfigs.zip").toFile();
		// Modification time of the uploaded zip; a second upload would rewrite the file and change
		// it.
		long uploaded = upload.lastModified();

		Thread.sleep(50);
		loginAndOut();
		// Gives any upload from the second login time to arrive before the zip is checked.
		Thread.sleep(1500);
		assertEquals(uploaded, upload.lastModified(), "unchanged folders are not sent again");

		// Changing one calibration file must lead to a new upload and a new checksum on the next
		// login.
		Files.writeString(calibration.toPath(), "gain=12");
		loginAndOut();
		assertNotEquals(first, serverChecksum(first), "a changed file changes the checksum");
		assertEquals("gain=12", Files.readString(replicated("CalibrationFiles/sensor/gain.dat").toPath()));
	}
}
