package belsatec.client;

import static belsatec.client.SwingTestTools.*;

import belsatec.cloud.CloudLoginDlg;
import belsatec.cloud.CloudServicesProxyFacade;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.ResBase;
import ralradex.tools.CloudTools;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudChangeEvent;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;
import standin.StandInServer;

/** The cloud through the client's facade against the stand-in server: login, keys, exchange of cases, chains. */
class RxClientCloudTest {

	/**
	 * JUnit gives each test a fresh directory, which holds the seed file, the server's data
	 * directory and the files that send uploads.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	private String m_Port;

	@BeforeEach
	void start() throws Exception {
		// Both socket factories are switched off together so that client and server talk over the
		// same plain sockets.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Seeds one group, three users and one cloud account per user with an email, a password
		// and a quota of 100. Carol's line has an extra trailing field, and the wrong-password
		// test relies on her first connect failing.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\nuser|bob|secret|Dentists|Bob|Jones\n"
				+ "user|carol|secret|Dentists|Carol|Ray\ncloud|alice|alice@clinic.test|a-pw|100\ncloud|bob|bob@lab.test|b-pw|100\n"
				+ "cloud|carol|carol@clinic.test|c-pw|100|old-pw\n");
		// Kept as a string because RxClient and RxConnection take the port that way.
		m_Port = Integer.toString(freePort());
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		// The registry returned here is the handle that stop unexports.
		m_Registry = server.start(Integer.parseInt(m_Port));
		// RxClient builds Swing UI, so it is constructed on the event thread. invokeAndWait blocks
		// until it finishes, so m_Client is set before any test runs.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", m_Port);
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so wrapping the exception lets
				// invokeAndWait report the failure back to the test thread.
				throw new RuntimeException(e);
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		// Passing true unexports the registry even while calls are in progress, so the listening
		// port is released.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Resolves the username to its stored User and then to its CUser, and hands that to loginDone
	 * on the event thread. The cloud services used afterwards belong to this logged-in user.
	 */
	private CUser login(String name) throws Exception {
		User q = new User();
		q.setUsername(name);
		CUser cuser = m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
		onEdt(() -> {
			m_Client.loginDone(cuser);
			return null;
		});
		return cuser;
	}

	/** The cloud services of another session, logged in as the account. */
	private CloudServicesProxyFacade otherSession(String email, String password) throws Exception {
		// A separate connection named "other" gives the receiver a session independent of the
		// client's own one.
		RxConnection connection = new RxConnection("127.0.0.1", m_Port, "other");
		CloudServicesProxyFacade facade = new CloudServicesProxyFacade(m_Client, connection.getSession().getCloudConnectionProxy());
		// Anything but HTTP 200 from the authentication fails the test at this point.
		assertEquals(200, facade.setAuthenticated(email, password, null, null).getHttpStatusCode());
		return facade;
	}

	/**
	 * The first connect must create a key pair and store the public key on the user's person
	 * record, so the cloud lookup and the database must return the same key.
	 */
	@Test
	void connectMakesKeysAndShowsQuota() throws Exception {
		CUser alice = login("alice");
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		assertTrue(cloud.initCloudConnections(false));
		assertEquals("alice@clinic.test", cloud.getCurrentUser());
		String publicKey = alice.getCPerson().getPublicKey();
		assertNotNull(publicKey);
		assertEquals(publicKey, cloud.getUsersPublicKey("alice@clinic.test"));
		assertEquals(publicKey, m_Client.getResourceProxy().selectCPerson(alice.getCPerson().getPersonID()).getPublicKey());
		// connected again: only the keys are checked
		assertTrue(cloud.initCloudConnections(false));
		CloudAccountInfo info = cloud.getCloudAccountInformation(null);
		// The seeded quota of 100 is scaled by 1024, giving 102400.
		assertEquals(100 * 1024, info.getMaxSpaceBytes(), "in KB, as the case view reads it");
		assertEquals(0, info.getUsedSpaceBytes());
		assertEquals(1, info.getOrderStatus());
		// limited receivers: a licence feature the stand-in refuses
		assertFalse(m_Client.isFeatureLicensed(51));
	}

	@Test
	void wrongPasswordBringsUpTheLoginDialog() throws Exception {
		CUser carol = login("carol");
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		// For carol, a connect without the dialog fails and returns false instead of prompting.
		assertFalse(cloud.initCloudConnections(false));
		// as the cloud tab does: on a thread of its own, with the dialog
		FutureTask<Boolean> connect = new FutureTask<Boolean>(() -> cloud.initCloudConnections(true));
		new Thread(connect).start();
		CloudLoginDlg dlg = null;
		// Polls every 100 ms for at most 50 rounds, about 5 seconds, for a login dialog that is
		// showing. The window list is read on the event thread.
		for (int n = 0; n < 50 && dlg == null; n++) {
			Thread.sleep(100);
			dlg = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof CloudLoginDlg && w.isShowing())
						return (CloudLoginDlg) w;
				return null;
			});
		}
		assertNotNull(dlg);
		CloudLoginDlg shown = dlg;
		onEdt(() -> {
			find(shown.getContentPane(), JPasswordField.class, null).setText("c-pw");
			return null;
		});
		// The click is posted rather than waited for, so the test thread moves straight on to
		// waiting for connect under its own 10-second limit.
		SwingUtilities.invokeLater(() -> find(shown.getContentPane(), AbstractButton.class, "OK").doClick());
		assertTrue(connect.get(10, TimeUnit.SECONDS));
		assertTrue(cloud.isAuthenticated("carol@clinic.test"));
		// A successful login from the dialog stores the typed password encrypted on the person
		// record, and decrypting it yields "c-pw" again.
		assertEquals("c-pw", CloudTools.decryptCloudUserPassword(m_Client.getResourceProxy().selectCPerson(carol.getCPerson().getPersonID()).getCloudPassword()));
	}

	/**
	 * Creates case caseId.zip addressed to bob and links it to priorId, where null starts a new
	 * chain. It marks the case as master or not, then uploads 1000 zero bytes as the case file. It
	 * returns the case object built from the server's list entry.
	 */
	private CCloudCase send(CloudServicesProxyFacade cloud, String caseId, String priorId, boolean master) throws Exception {
		String fileName = caseId + ".zip";
		assertEquals(200, cloud.createCase(fileName, "bob@lab.test", 1, caseId, cloud.getCloudCaseParams("bob@lab.test"), "pw", "enc-name", "enc-desc",
				false, false, false, priorId, master, "uuid-1", false, false, false).getHttpStatusCode());
		CCloudCase caseObj = new CCloudCase(cloud.getCloudCaseListServerObj(fileName), CloudServicesProxyFacade.STATUS_LABELS_MAP);
		File file = m_Dir.resolve(fileName).toFile();
		Files.write(file.toPath(), new byte[1000]);
		assertEquals(200, cloud.exportFileWS(caseObj, file.getAbsolutePath(), false));
		return caseObj;
	}

	@Test
	void sentCasesReachTheReceiverInChains() throws Exception {
		login("alice");
		CloudServicesProxyFacade alice = m_Client.getCloudServices();
		assertTrue(alice.initCloudConnections(false));
		CloudServicesProxyFacade bob = otherSession("bob@lab.test", "b-pw");
		LinkedBlockingQueue<CloudChangeEvent> events = new LinkedBlockingQueue<CloudChangeEvent>();
		bob.addCaselistWorker(events::add);

		send(alice, "A", null, true);
		// the list refresh of the login may come first
		CloudChangeEvent event = events.poll(5, TimeUnit.SECONDS);
		// Events with id 9 are skipped. The first other event must be id 10 and name the uploaded
		// file.
		while (event != null && event.getId() == 9)
			event = events.poll(5, TimeUnit.SECONDS);
		assertEquals(10, event.getId());
		assertEquals("A.zip", event.getStringValue());
		// B follows A as a non-master, C follows B as a master, and D stands alone.
		send(alice, "B", "A", false);
		send(alice, "C", "B", true);
		send(alice, "D", null, true);
		// Four 1000-byte uploads make 4000 bytes. Used space comes back in KB with integer
		// division, so 4000 / 1024 = 3.
		assertEquals(4000 / 1024, alice.getCloudAccountInformation(null).getUsedSpaceBytes());

		bob.parseCloudCases();
		List<CloudMultiCaseChain> chains = bob.getCloudMultiCaseChains();
		// The cases form two chains: A-B-C, and D on its own.
		assertEquals(2, chains.size());
		CloudMultiCaseChain chain = bob.getCloudCaseChain("B");
		assertSame(chain, bob.getCloudCaseChain("C"));
		assertNotSame(chain, bob.getCloudCaseChain("D"));
		List<CCloudMultiCase> multiCases = chain.getOrderedMultiCaseList(false);
		// B is not a master, so it joins A's multi case, while the master C opens a second one.
		// The ordered list is therefore [A..B], [C].
		assertEquals(2, multiCases.size());
		assertEquals("A", multiCases.get(0).getFirstSubCase().getCaseId());
		assertEquals("B", multiCases.get(0).getLatestSubCase().getCaseId());
		assertEquals("C", chain.getLatestSubCase().getCaseId());
		CCloudCase received = chain.getLatestSubCase();
		assertTrue(received.isReceivingCase());
		assertEquals("alice@clinic.test", received.getSenderEmail());
		assertEquals(ResBase.L_DOWNLOADABLE, received.getFileStatusStr());
		assertTrue(received.isIncomingNewCase());

		// the sender's own list: uploaded
		alice.parseCloudCases();
		assertEquals(ResBase.L_UPLOADED, alice.getCloudCaseChain("A").getOldestSubCase().getFileStatusStr());
		assertEquals(1, alice.getCaseReceiversList("A").size());
	}

	@Test
	void receiverDownloadsTheCaseFile() throws Exception {
		login("alice");
		CloudServicesProxyFacade alice = m_Client.getCloudServices();
		assertTrue(alice.initCloudConnections(false));
		send(alice, "E", null, true);
		CloudServicesProxyFacade bob = otherSession("bob@lab.test", "b-pw");
		bob.parseCloudCases();
		CCloudCase received = bob.getCloudCaseListObj("E.zip");
		assertEquals(200, bob.importFileWS(received));
		assertTrue(bob.isFileInServerDownloadDir("E.zip"));
		// An MD5 digest is 16 bytes, which is 32 hex characters.
		assertEquals(32, bob.getFileMd5OnServer(received).length());
		File local = bob.streamFileFromServerToClient("E.zip");
		assertEquals(1000, local.length());
		local.delete();
	}
}
