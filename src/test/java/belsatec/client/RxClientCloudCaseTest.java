/*
 * Covers cloud cases between users of one client and one StandInServer, whose cloud part serves as
 * the cloud service. Before each test, start() clears the case-list preference, seeds three users
 * with cloud accounts, a patient and one image, then builds a client without logging in. Tests
 * switch users with login or showCloudTab, which call loginDone directly, and they build
 * CloudSenderDlg and CloudCaseManager objects to compose, send, download and import cases. Uploads
 * and list updates run on other threads, so the helpers poll the parsed case list and the
 * server-side status every 100 ms. Modal message dialogs are found through Window.getWindows and
 * answered through queued clicks, so the test thread never blocks on them.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.cloud.CloudActiveCaseList;
import belsatec.cloud.CloudCaseManager;
import belsatec.tools.ImportTools;
import belsatec.ui.ImageList;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.types.RawImage;
import valroro.service.DcmImage;
import vallanix.cloud.CloudImageSelectorDlg;
import renvitec.module.XRayModule;
import sellemex.iclient.IImagingServices;
import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import sellemex.cadcam.CadCamCaseObj;
import java.util.Optional;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.TableModelCloudCase;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import vallanix.patient.CloudManagementTabPanel;

/** A cloud case composed and sent by one user of the client and downloaded and imported by another (one stand-in). */
class RxClientCloudCaseTest {

	/**
	 * A new folder per test; it holds the seed files, the sample images and the server's data,
	 * including the uploaded case zips.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	/**
	 * Kept so a test can seed more data, such as plan records, while the server runs.
	 */
	private StandInServer m_Server;
	private RxClient m_Client;
	/**
	 * Set by composeCase to the ID of the single 2D image it puts in the case.
	 */
	private int m_ImageID;
	/**
	 * Kept so a test can build a second client on the same server, which acts as a restart.
	 */
	private int m_Port;

	@BeforeEach
	void start() throws Exception {
		// the case list keeps its list type as a user preference, which an earlier run may have left on "Sent"
		Preferences.userRoot().node(CloudActiveCaseList.class.getName()).clear();
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// Copied next to the seed file, whose image record names it.
		Files.copy(Paths.get("stubs/standin/images/sample-gray.png"), m_Dir.resolve("gray.png"));
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Dentists are seeded with 73, while the Assistants group of carl has only 2; the
		// permission test relies on this difference. Each of the three users gets a cloud account
		// with its own address.
		Files.writeString(seed.toPath(), "group|Dentists|73\ngroup|Assistants|2\nuser|alice|secret|Dentists|Alice|Smith\nuser|bob|secret|Dentists|Bob|Jones\n"
				+ "user|carl|secret|Assistants|Carl|Ott\ncloud|carl|carl@clinic.test|c-pw|100\n"
				+ "patient|Doe|John|P-1|19800115\nimage|P-1|gray.png\ncloud|alice|alice@clinic.test|a-pw|100\ncloud|bob|bob@lab.test|b-pw|100\n");
		m_Port = freePort();
		String port = Integer.toString(m_Port);
		m_Server = new StandInServer(m_Dir.resolve("data").toFile());
		m_Server.seed(seed);
		m_Registry = m_Server.start(Integer.parseInt(port));
		// The client is built but neither shown nor logged in; each test logs in through the
		// helpers.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", port);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		// stop() disposes only the main frame. Dialogs that were built but never disposed are left
		// alone.
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Fetches the stored user, hands it to loginDone on the EDT, skipping the login form, then
	 * opens the cloud connections. The assert fails the test if that returns false.
	 */
	private CUser login(String name) throws Exception {
		User q = new User();
		q.setUsername(name);
		CUser cuser = m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
		onEdt(() -> {
			m_Client.loginDone(cuser);
			return null;
		});
		assertTrue(m_Client.getCloudServices().initCloudConnections(false));
		return cuser;
	}

	/** The latest case of the user's list once it has the status (the sending runs on a thread of its own). */
	private CCloudCase latestCase(CloudServicesProxyFacade cloud, int status) throws Exception {
		// Up to 100 polls, about 10 s. Each poll parses the list again and returns the first chain
		// whose latest sub-case has the status. The statuses seen are gathered for the failure
		// message, with -1 for a chain without a latest sub-case.
		String seen = "";
		for (int n = 0; n < 100; n++) {
			cloud.parseCloudCases();
			for (CloudMultiCaseChain chain : cloud.getCloudMultiCaseChains()) {
				if (chain.getLatestSubCase() != null && chain.getLatestSubCase().getInternalStatus() == status)
					return chain.getLatestSubCase();
				seen += " " + (chain.getLatestSubCase() != null ? chain.getLatestSubCase().getInternalStatus() : -1);
			}
			Thread.sleep(100);
		}
		// The message is cut at 200 characters. For example, 30 polls each seeing one chain at 23
		// produce " 23 23 …", which is kept short. fail throws, so the return below is never
		// reached.
		fail("no case of status " + status + ":" + seen.substring(0, Math.min(200, seen.length())));
		return null;
	}

	/** The number of sub-cases of the user's case once the expected number are all uploaded (status 23). */
	private int uploaded(CloudServicesProxyFacade cloud, int expected) throws Exception {
		// Checks only the first chain. It returns the sub-case count once it equals the expected
		// number and every part has server status 23.
		List<CCloudCase> parts = new ArrayList<CCloudCase>();
		for (int n = 0; n < 100; n++) {
			cloud.parseCloudCases();
			parts = cloud.getCloudMultiCaseChains().isEmpty() ? parts : cloud.getCloudMultiCaseChains().get(0).getAllSubCases();
			if (parts.size() == expected && parts.stream().allMatch(c -> cloud.getCloudCaseListServerObj(c.getFileName()).getInternalStatus() == 23))
				return parts.size();
			Thread.sleep(100);
		}
		// On timeout the count is returned negated. For example, a single part seen after 10 s
		// gives -1, so assertEquals(2, …) reports -1 instead of a plain false. If no chain was
		// ever listed, the result is 0.
		return -parts.size();
	}

	/** Alice composes a case of the patient's image in the send window, to bob. */
	private CloudSenderDlg composeCase() throws Exception {
		login("bob"); // his first connect makes his keys
		onEdt(() -> {
			// Logs bob out again so that alice's login starts from a logged-out client.
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		// The cloud tab is present only after a successful cloud login.
		assertNotNull(onEdt(() -> find(m_Client.getMainFrame(), CloudManagementTabPanel.class, null)), "the cloud tab");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		// The images are loaded decoded; the third argument of getCImage is true here, unlike the
		// metadata-only lookups elsewhere.
		for (ImageInfo info : m_Client.getImagingProxy().getImageInfos(query))
			images.add(new CDecodedImage(m_Client.getImagingProxy().getCImage(info, false, true)));
		// The seed gives the patient a single image, which becomes the whole case.
		assertEquals(1, images.size());
		m_ImageID = images.get(0).getImageID();

		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		// The dialog is built, filled with the 2D package and addressed in one EDT task. It is not
		// shown here, so tests use its manager directly.
		CloudSenderDlg dlg = onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), cloud.getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().init2DCloudPackage(images, false);
			CloudCaseView view = find(d.getContentPane(), CloudCaseView.class, null);
			view.setSendToFieldText("bob@lab.test");
			return d;
		});
		// A check that packaging succeeded before any send.
		assertTrue(dlg.getCloudCaseManager().isImageInCase(images.get(0).getImageID()));
		return dlg;
	}

	/** The first case of the user's list as the cloud has it, once there is one. */
	private CCloudCase firstCase(CloudServicesProxyFacade cloud) throws Exception {
		// Polls up to 100 times, skipping the sleep once a case is seen. Returns null when the
		// first chain never gets a latest sub-case.
		CCloudCase sent = null;
		for (int n = 0; n < 100 && sent == null; n++) {
			cloud.parseCloudCases();
			sent = cloud.getCloudMultiCaseChains().isEmpty() ? null : cloud.getCloudMultiCaseChains().get(0).getLatestSubCase();
			Thread.sleep(sent == null ? 100 : 0);
		}
		return sent;
	}

	/**
	 * Waits up to about 10 s for the server-side status to reach the awaited value. It then
	 * returns whatever the status is, so a failing assert shows the actual status.
	 */
	private int serverStatus(CloudServicesProxyFacade cloud, CCloudCase caseObj, int awaited) throws Exception {
		for (int n = 0; n < 100 && cloud.getCloudCaseListServerObj(caseObj.getFileName()).getInternalStatus() != awaited; n++)
			Thread.sleep(100);
		return cloud.getCloudCaseListServerObj(caseObj.getFileName()).getInternalStatus();
	}

	/** Alice composes a case of the patient's image in the send window and sends it to bob; the case as sent. */
	private CCloudCase sendCase() throws Exception {
		// On return the case is uploaded (23), the dialog disposed and alice logged out, so
		// callers can log in as anyone. The returned object is the sender's copy; its file name
		// identifies the case on the server.
		CloudSenderDlg dlg = composeCase();
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		onEdt(() -> {
			dlg.getCloudCaseManager().onSendNormal(false);
			return null;
		});
		CCloudCase sent = firstCase(cloud);
		assertEquals(23, serverStatus(cloud, sent, 23), "uploaded");
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		return sent;
	}

	/** The user's cloud tab, shown, once its list has a row. */
	private CloudManagementTabPanel showCloudTab(String user) throws Exception {
		// Unlike login, this does not open the cloud connections itself; showing the tab is what
		// connects the account and fills its list.
		User q = new User();
		q.setUsername(user);
		CUser cuser = m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
		CloudManagementTabPanel tab = onEdt(() -> {
			m_Client.loginDone(cuser);
			CloudManagementTabPanel t = find(m_Client.getMainFrame(), CloudManagementTabPanel.class, null);
			find(m_Client.getMainFrame(), JTabbedPane.class, null).setSelectedComponent(t);
			return t;
		});
		// Waits up to about 10 s for a first row, but returns the tab even if none appears;
		// callers assert on the rows themselves.
		JTable table = onEdt(() -> find(tab, JTable.class, null));
		for (int n = 0; n < 100 && rows(table) == 0; n++)
			Thread.sleep(100);
		return tab;
	}

	/** Clicks the case view's "Retry upload" of the user's first case once it shows, and waits till the retry ended. */
	private void retryUpload(CloudManagementTabPanel tab) throws Exception {
		// Selecting row 0 loads the first case into the tab's case view, which holds the retry
		// button.
		onEdt(() -> {
			find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		// The button is looked up by its text and must be visible; it appears only for a case that
		// can be retried.
		for (int n = 0; n < 100 && !onEdt(() -> find(tab, AbstractButton.class, ResBase.L_RETRY_UPLOAD) != null && find(tab, AbstractButton.class, ResBase.L_RETRY_UPLOAD).isVisible()); n++)
			Thread.sleep(100);
		AbstractButton retry = onEdt(() -> find(tab, AbstractButton.class, ResBase.L_RETRY_UPLOAD));
		onEdt(() -> {
			retry.doClick();
			return null;
		});
		// The retry is taken to have ended when the button hides; the wait is capped at about 10
		// s.
		for (int n = 0; n < 100 && onEdt(() -> retry.isVisible()); n++)
			Thread.sleep(100);
	}

	/**
	 * The plan record is seeded mid-test and overrides alice's cloud plan. With the first plan the
	 * second part is refused; once the plan is changed, a retry uploads it.
	 */
	@Test
	void uploadIntoAFullAccountShowsStatus35AndRetryUploadSendsItAgain() throws Exception {
		// alice's plan has no room: the case's first part fills it and the cloud refuses the second
		Files.writeString(m_Dir.resolve("plan.txt"), "cloudplan|alice@clinic.test|0|1\n");
		// Seeding while the server runs changes the plan before the upload starts.
		m_Server.seed(m_Dir.resolve("plan.txt").toFile());
		CloudSenderDlg dlg = composeCase();
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		File stl = m_Dir.resolve("jaw.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\nendloop\nendfacet\nendsolid s\n");
		LinkedList<CImage> models = new LinkedList<CImage>();
		// A model imported for the patient. Added to the case below, it gives the case two parts,
		// as the final assert of this test confirms.
		models.add(ImportTools.import3dModel(m_Client, patient, stl, 1, null, null, Optional.empty()));
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		onEdt(() -> {
			// Both calls run in one EDT task, so the send starts right after the 3D part is added.
			dlg.getCloudCaseManager().init3DCloudPackage(null, models, null, null, false, null);
			dlg.getCloudCaseManager().onSendNormal(false);
			return null;
		});
		// The refused upload reports an error in an option dialog, which is found by its
		// JOptionPane.
		JDialog error = waitForDialog(null);
		assertNotNull(error, "the upload error");
		// The click is queued rather than awaited.
		SwingUtilities.invokeLater(() -> find(error.getContentPane(), AbstractButton.class, null).doClick());
		CCloudCase failed = null;
		// Looks through every part of every chain for server status 35. orElse keeps a part found
		// earlier in the same pass, so a later chain without one cannot reset it.
		for (int n = 0; n < 100 && failed == null; n++, Thread.sleep(failed == null ? 100 : 0)) {
			cloud.parseCloudCases();
			for (CloudMultiCaseChain chain : cloud.getCloudMultiCaseChains())
				failed = chain.getAllSubCases().stream().filter(c -> cloud.getCloudCaseListServerObj(c.getFileName()).getInternalStatus() == 35).findFirst().orElse(failed);
		}
		assertNotNull(failed, "one part failed");
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		// a retry while the account is still full fails and leaves the case to retry
		retryUpload(showCloudTab("alice"));
		// With the plan still full, the retry leaves the part at 35.
		assertEquals(35, serverStatus(m_Client.getCloudServices(), failed, 35), "retryable again");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});

		// A plan with room; only alice's record changes.
		Files.writeString(m_Dir.resolve("plan.txt"), "cloudplan|alice@clinic.test|100|1\n");
		m_Server.seed(m_Dir.resolve("plan.txt").toFile());
		retryUpload(showCloudTab("alice"));
		assertEquals(23, serverStatus(m_Client.getCloudServices(), failed, 23), "uploaded on retry");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		// On bob's side the case must list both parts, with its latest part at 25.
		login("bob");
		latestCase(m_Client.getCloudServices(), 25);
		assertEquals(2, m_Client.getCloudServices().getCloudMultiCaseChains().get(0).getAllSubCases().size(), "both parts downloadable for the receiver");
	}

	@Test
	void exceededQuotaOrInactiveAccountStopsTheSend() throws Exception {
		// a plan without room takes a case while the account is within it; the account is then over its quota
		Files.writeString(m_Dir.resolve("plan.txt"), "cloudplan|alice@clinic.test|0|1\n");
		// With this plan the first send goes through, as sendCase asserts.
		m_Server.seed(m_Dir.resolve("plan.txt").toFile());
		sendCase();
		// Each row pairs a plan with the text its refusal message must contain: the first with the
		// quota text, the second with the invalid-order text.
		String[][] plans = { { "0|1", ResBase.L_CLOUD_QUOTA_EXCEEDED }, { "100|0", ResBase.MSG_ORDER_NOT_VALID_LINE1 } };
		for (String[] plan : plans) {
			Files.writeString(m_Dir.resolve("plan.txt"), "cloudplan|alice@clinic.test|" + plan[0] + "\n");
			m_Server.seed(m_Dir.resolve("plan.txt").toFile());
			// composeCase logs bob in and out again, then alice, so each round starts from a fresh
			// login.
			CloudSenderDlg dlg = composeCase();
			// The send shows a modal message, so it is queued; a waited EDT call would keep the
			// test thread blocked until the dialog closed.
			SwingUtilities.invokeLater(() -> dlg.getCloudCaseManager().onSendNormal(false));
			JDialog message = waitForDialog(null);
			assertNotNull(message, plan[1]);
			assertTrue(find(message.getContentPane(), JOptionPane.class, null).getMessage().toString().contains(plan[1]));
			SwingUtilities.invokeLater(() -> find(message.getContentPane(), AbstractButton.class, null).doClick());
			// Only the case from sendCase is on the list, so neither refused send reached the
			// cloud.
			m_Client.getCloudServices().parseCloudCases();
			assertEquals(1, m_Client.getCloudServices().getCloudMultiCaseChains().size(), "nothing more sent");
			onEdt(() -> {
				dlg.dispose();
				m_Client.logout();
				return null;
			});
		}
	}

	@Test
	void caseSentFromTheSendWindowIsDownloadedAndImportedByTheReceiver() throws Exception {
		// bob's tab is shown as soon as alice's case is uploaded, so his list has to catch the
		// case when it arrives.
		sendCase();
		CloudManagementTabPanel tab = showCloudTab("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		assertNotNull(received, "downloadable for the receiver");
		// The receiver's copy is marked new and incoming, names the sender, and has the case
		// password and the decrypted patient name.
		assertTrue(received.isIncomingNewCase());
		assertEquals("alice@clinic.test", received.getSenderEmail());
		assertNotNull(received.getTrasientCasePwd(), "the case password handed to the receiver");
		assertTrue(received.getDecPatientName().contains("Doe"));

		// The listener runs on the EDT while the test thread reads the list, so a copy-on-write
		// list is used.
		List<Integer> updated = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
		onEdt(() -> {
			find(tab, JTable.class, null).getModel().addTableModelListener(e -> updated.add(e.getColumn()));
			return null;
		});
		// The manager is built on the EDT, but its download and import run on the test thread and
		// return the patient the case was imported for.
		CloudCaseManager bobManager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		CPatient imported = bobManager.getInputHandler().downloadImportOpen(true, received, false);
		assertNotNull(imported);
		assertEquals("P-1", imported.getExternalID());
		// the content XML came through the case password: one 2D image with its instance UID
		assertEquals(1, received.getContent().getImagePOJOLists().size());
		// The case content names the sender's image by its ID, which composeCase recorded.
		assertEquals(m_ImageID, received.getContent().getImagePOJOLists().get(0).getImageID());
		// The import updates this same CCloudCase object, so its status can be read without
		// parsing the list again.
		assertEquals(31, received.getInternalStatus(), "ready to open");
		// Up to about 5 s for a table event on the status column.
		for (int n = 0; n < 50 && !updated.contains(TableModelCloudCase.COL_STATUS); n++)
			Thread.sleep(100);
		assertTrue(updated.contains(TableModelCloudCase.COL_STATUS), "the row's status cell redrawn at once");
	}

	@Test
	void senderSeesHerSentCaseInFullAfterARestart() throws Exception {
		sendCase();
		// Disposing the frame and building a new client on the same server stands in for a
		// restart; both run in one EDT task.
		SwingUtilities.invokeAndWait(() -> {
			m_Client.getMainFrame().dispose();
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(m_Port));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		login("alice");
		// After the restart, alice's list must still hold the uploaded case (23) with the password
		// and patient name.
		CCloudCase sent = latestCase(m_Client.getCloudServices(), 23);
		assertNotNull(sent.getTrasientCasePwd(), "the sender's copy of the case password");
		assertTrue(sent.getDecPatientName().contains("Doe"));
	}

	@Test
	void caseZipFromDiskIsImportedWithItsPassword() throws Exception {
		CCloudCase sent = sendCase();
		File zip = m_Dir.resolve("data/cloud/files/" + sent.getFileName()).toFile();
		assertTrue(zip.isFile());
		login("bob");
		// the password as the receiver has it
		String casePwd = latestCase(m_Client.getCloudServices(), 25).getTrasientCasePwd();
		// As in the other tests, the manager is built on the EDT, while the import runs elsewhere.
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		// The import waits for a password in a modal prompt, so it runs on its own thread, and the
		// test answers the prompt.
		FutureTask<CCloudCase> task = new FutureTask<CCloudCase>(() -> manager.getInputHandler().importCloudCaseZip(zip, null, false));
		new Thread(task).start();
		JDialog prompt = null;
		// Up to about 5 s for a showing dialog that contains an option pane.
		for (int n = 0; n < 50 && prompt == null; n++) {
			Thread.sleep(100);
			prompt = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), JOptionPane.class, null) != null)
						return (JDialog) w;
				return null;
			});
		}
		assertNotNull(prompt, "the password prompt");
		JDialog shown = prompt;
		onEdt(() -> {
			// The prompt's first text field takes the receiver's password.
			find(shown.getContentPane(), JTextField.class, null).setText(casePwd);
			return null;
		});
		SwingUtilities.invokeLater(() -> find(shown.getContentPane(), AbstractButton.class, "OK").doClick());
		// the import then opens the case: its questions are answered with their first choice
		for (int n = 0; n < 200 && !task.isDone(); n++) {
			// For up to 20 s, every other option dialog that shows is answered with its first
			// button. The prompt itself is skipped, since it may still be listed while it closes.
			Thread.sleep(100);
			onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && w != shown && find(((JDialog) w).getContentPane(), JOptionPane.class, null) != null)
						SwingUtilities.invokeLater(() -> find(((JDialog) w).getContentPane(), AbstractButton.class, null).doClick());
				return null;
			});
		}
		// The task must have finished by now; get waits 1 s more and then throws a
		// TimeoutException.
		CCloudCase imported = task.get(1, TimeUnit.SECONDS);
		assertNotNull(imported);
		assertEquals(1, imported.getContent().getImagePOJOLists().size());
		assertEquals("P-1", imported.getContent().getPatient().getExternalID());
	}

	/** The first showing dialog with a button of the text (or of a JOptionPane when text is null), waited for. */
	private JDialog waitForDialog(String buttonText) throws Exception {
		// Polls about 5 s. With null it takes any dialog showing an option pane; otherwise a
		// dialog with a button of that text. It returns null on timeout, so callers use
		// assertNotNull with a message.
		for (int n = 0; n < 50; n++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && (buttonText != null ? find(((JDialog) w).getContentPane(), AbstractButton.class, buttonText) != null
							: find(((JDialog) w).getContentPane(), JOptionPane.class, null) != null))
						return (JDialog) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void userWithoutExportPermissionIsRefused() throws Exception {
		// bob logs in once first, so his cloud account is connected before carl's case names him.
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser carl = login("carl");
		// carl's group has 2, not 73, so his export has to be approved.
		assertFalse(carl.hasPermission(73));
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		for (ImageInfo info : m_Client.getImagingProxy().getImageInfos(query))
			images.add(new CDecodedImage(m_Client.getImagingProxy().getCImage(info, false, true)));
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		CloudSenderDlg dlg = onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(carl, m_Client, m_Client.getMainFrame(), cloud.getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().init2DCloudPackage(images, false);
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			return d;
		});
		// Queued because the approval login is modal and would block a waited call.
		SwingUtilities.invokeLater(() -> dlg.getCloudCaseManager().onSendNormal(false));
		// the 2D module asks for a user who may approve the export: nobody does
		JDialog approval = waitForDialog(RxText.L_CANCEL);
		// Cancelling the approval login must lead to the refusal message; its text is compared
		// exactly, not just for containment.
		assertNotNull(approval, "the approval login");
		SwingUtilities.invokeLater(() -> find(approval.getContentPane(), AbstractButton.class, RxText.L_CANCEL).doClick());
		JDialog refusal = waitForDialog(null);
		assertNotNull(refusal, "the refusal message");
		assertNotNull(find(refusal.getContentPane(), JOptionPane.class, null));
		assertEquals(ResImg.M_NO_APPROVAL_FOR_EXPORT, find(refusal.getContentPane(), JOptionPane.class, null).getMessage());
		SwingUtilities.invokeLater(() -> find(refusal.getContentPane(), AbstractButton.class, null).doClick());
		// The list is parsed after the refusal is dismissed, and it must be empty.
		cloud.parseCloudCases();
		assertTrue(cloud.getCloudMultiCaseChains().isEmpty(), "nothing sent");
		onEdt(() -> {
			dlg.dispose();
			return null;
		});
	}

	/**
	 * The row count is read on the EDT, since the list is updated from there.
	 */
	private int rows(JTable table) throws Exception {
		return onEdt(() -> table.getRowCount());
	}

	@Test
	void caseListIsUpdatedOnTheEventThread() throws Exception {
		sendCase();
		User q = new User();
		q.setUsername("bob");
		CUser bob = m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
		// Each table event records whether it ran on the EDT; the list is written from the EDT and
		// read by the test thread.
		List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();
		JTable table = onEdt(() -> {
			m_Client.loginDone(bob);
			CloudManagementTabPanel t = find(m_Client.getMainFrame(), CloudManagementTabPanel.class, null);
			// The listener is added in the same EDT task as the login, before the tab is selected,
			// so the first fill of the list is recorded too.
			find(t, JTable.class, null).getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			find(m_Client.getMainFrame(), JTabbedPane.class, null).setSelectedComponent(t);
			return find(t, JTable.class, null);
		});
		for (int n = 0; n < 100 && rows(table) == 0; n++)
			Thread.sleep(100);
		// the list's delayed updates (2 s after each change) have run
		Thread.sleep(5000);
		// At least one event must have come, and every one must have run on the EDT.
		assertFalse(onEventThread.isEmpty());
		assertFalse(onEventThread.contains(false), "table events off the event thread: " + onEventThread);
	}

	@Test
	void cloudTabConnectsAndItsListFiltersByTypeAndText() throws Exception {
		sendCase();
		User q = new User();
		q.setUsername("bob");
		CUser bob = m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
		CloudManagementTabPanel tab = onEdt(() -> {
			m_Client.loginDone(bob);
			CloudManagementTabPanel t = find(m_Client.getMainFrame(), CloudManagementTabPanel.class, null);
			find(m_Client.getMainFrame(), JTabbedPane.class, null).setSelectedComponent(t);
			return t;
		});
		// shown, the tab connects bob's cloud account and lists his cases
		JTable table = onEdt(() -> find(tab, JTable.class, null));
		// Filled once the tab has connected bob's account; the check that follows confirms the
		// connection.
		for (int n = 0; n < 100 && rows(table) == 0; n++)
			Thread.sleep(100);
		assertTrue(m_Client.getCloudServices().isAuthenticated("bob@lab.test"));
		assertEquals(1, rows(table));
		// The list-type box is the one whose items include the Sent label; the first box matching
		// is used.
		JComboBox<?> listType = onEdt(() -> {
			for (JComboBox<?> box : findAll(tab, JComboBox.class))
				for (int i = 0; i < box.getItemCount(); i++)
					if (ResBase.L_SENT.equals(box.getItemAt(i)))
						return box;
			return null;
		});
		JTextField filter = onEdt(() -> find(tab, JTextField.class, null));
		String[][] cases = { { ResBase.L_SENT, "", "0" }, { ResBase.L_ONLY_NEW, "", "1" }, { ResBase.L_INCOMING, "", "1" },
				{ ResBase.L_ALL, "doe", "1" }, { ResBase.L_ALL, "nobody", "0" }, { ResBase.L_ALL, "alice@", "1" } };
		for (String[] c : cases) {
			onEdt(() -> {
				listType.setSelectedItem(c[0]);
				filter.setText(c[1]);
				return null;
			});
			assertEquals(Integer.parseInt(c[2]), rows(table), c[0] + " / " + c[1]);
		}
		// Put back to All at the end, since the list type is kept as a preference.
		onEdt(() -> {
			listType.setSelectedItem(ResBase.L_ALL);
			return null;
		});
	}

	/** Alice's volume (type 5, subtype 1) and STL model (type 8) of the patient, stored as the 3D tab stores them. */
	private void add3DImages(CPatient patient) throws Exception {
		// A one-facet model, imported as a type-8 image of the patient.
		File stl = m_Dir.resolve("jaw.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\nendloop\nendfacet\nendsolid s\n");
		assertNotNull(ImportTools.import3dModel(m_Client, patient, stl, 1, null, null, Optional.empty()));
		// Four 8×8 frames, all zero except pixel 9 of frame 2, which is row 1, column 1. With 4
		// frames, frame 2 is the middle one (4/2), so its thumbnail has a bright pixel.
		short[][] frames = new short[4][8 * 8];
		frames[2][9] = 1500;
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(8, 8, 4, frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		// The volume is written to a DICOM file first, and the file's bytes are stored under a
		// copy of the same image info.
		DcmImage.saveImage("TEST", patient, new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, new CImage(new ImageInfo(info), (byte[]) null), Files.readAllBytes(file.toPath()), 0, false,
				(sellemex.iclient.IDicomServices) null);
	}

	@Test
	void volumeAndModelChosenInTheSelectorAreImportedIntoTheReceivers3DList() throws Exception {
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		add3DImages(patient);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		CloudSenderDlg dlg = onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), cloud.getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().setPatient(patient);
			// Starts from an empty 2D package; the images are added through the selector.
			d.getCloudCaseManager().init2DCloudPackage(null, false);
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			return d;
		});
		CloudCaseManager manager = dlg.getCloudCaseManager();
		CloudCaseView view = onEdt(() -> find(dlg.getContentPane(), CloudCaseView.class, null));
		CloudImageSelectorDlg selector = onEdt(() -> new CloudImageSelectorDlg(m_Client.getMainFrame(), m_Client, patient, manager, view));
		ImageList list = onEdt(() -> find(selector.getContentPane(), ImageList.class, null));
		// Waits until the selector lists all three: the seeded 2D image, the model and the volume.
		for (int n = 0; n < 100 && onEdt(() -> list.getModel().getSize()) < 3; n++)
			Thread.sleep(100);
		int[] ids = onEdt(() -> {
			int[] r = new int[list.getModel().getSize()];
			for (int i = 0; i < r.length; i++)
				r[i] = list.getModel().getElementAt(i).getImageID();
			// All three are selected and the case is updated in the same EDT task that read their
			// IDs.
			list.setSelectionInterval(0, list.getModel().getSize() - 1);
			find(selector.getContentPane(), AbstractButton.class, ResBase.L_UPDATE_CASE).doClick();
			return r;
		});
		assertEquals(3, ids.length);
		for (int id : ids)
			assertTrue(manager.isImageInCase(id), "in the case: " + id);
		assertNotNull(volumeThumbnail(view), "the volume's thumbnail in the sender's case view");
		// the 2D image taken out again by its thumbnail's "Remove"
		int image2D = m_Client.getImagingProxy().getImageInfos(query(patient, 1)).get(0).getImageID();
		// The 2D image is removed again through the manager, as its thumbnail's Remove does; the
		// empty part is dropped and the view rebuilt before sending.
		onEdt(() -> {
			assertTrue(manager.removeImageFromCase(image2D));
			manager.removeRedundantEmptySubCases();
			manager.populateCloudCaseInView(false);
			manager.onSendNormal(false);
			return null;
		});
		// Two parts remain after the removal.
		assertEquals(2, uploaded(cloud, 2), "a volume and a model part");
		// the sender's copies go, so that the receiver's import makes them anew
		for (int type : new int[] { 5, 8 })
			m_Client.getImagingProxy().deleteImage(m_Client.getImagingProxy().getCImage(m_Client.getImagingProxy().getImageInfos(query(patient, type)).get(0), false, false));
		// The sender's dialog is disposed and alice logged out in one EDT task.
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		CloudManagementTabPanel tab = showCloudTab("bob");
		latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager bobManager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		// Each part is downloaded and imported separately.
		for (CCloudCase part : m_Client.getCloudServices().getCloudMultiCaseChains().get(0).getAllSubCases())
			assertNotNull(bobManager.getInputHandler().downloadImportOpen(true, part, false));
		// Still one 2D image, the seeded one, since it was neither deleted nor sent.
		assertEquals(1, m_Client.getImagingProxy().getImageInfos(query(patient, 1)).size());
		LinkedList<ImageInfo> volumes = m_Client.getImagingProxy().getImageInfos(query(patient, 5));
		assertEquals(1, volumes.size(), "the volume in the 3D list");
		assertEquals(1, m_Client.getImagingProxy().getImageInfos(query(patient, 8)).size(), "the model in the 3D list");
		// the case view shows the imported volume by its middle slice (the one with a bright pixel), and a click opens it
		onEdt(() -> {
			// Selecting the row makes the tab's case view show the imported case.
			find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		AbstractButton thumbnail = volumeThumbnail(onEdt(() -> find(tab, CloudCaseView.class, null)));
		assertNotNull(thumbnail, "the imported volume's thumbnail");
		// Queued, since opening the volume switches modules.
		SwingUtilities.invokeLater(thumbnail::doClick);
		for (int n = 0; n < 100 && !(onEdt(() -> m_Client.getCurrentModule()) instanceof Img3DModule); n++)
			Thread.sleep(100);
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		for (int n = 0; n < 100 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		assertEquals(volumes.get(0).getImageID(), onEdt(() -> module.getImageController().getCImage().getImageID()));
		// Four slices, as the volume was built.
		assertEquals(4, onEdt(() -> module.getImageController().getSizeZ()));
	}

	@Test
	void senderSeesHerSentVolumeBySliceAfterARestart() throws Exception {
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		add3DImages(patient);
		CImage volume = m_Client.getImagingProxy().getCImage(m_Client.getImagingProxy().getImageInfos(query(patient, 5)).get(0), false, false);
		CloudSenderDlg dlg = onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), m_Client.getCloudServices().getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().setPatient(patient);
			d.getCloudCaseManager().init3DCloudPackage(volume, null, null, null, false, null);
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			d.getCloudCaseManager().onSendNormal(false);
			return d;
		});
		// One part, which holds only the volume.
		assertEquals(1, uploaded(m_Client.getCloudServices(), 1));
		// Everything runs in one EDT task: the dialog is disposed, then the frame, then a new
		// client is built on the same server.
		SwingUtilities.invokeAndWait(() -> {
			dlg.dispose();
			m_Client.getMainFrame().dispose();
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(m_Port));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		CloudManagementTabPanel tab = showCloudTab("alice");
		onEdt(() -> {
			find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		// The sender's view must show the volume by its slice; volumeThumbnail only matches a gray
		// image with a bright pixel.
		assertNotNull(volumeThumbnail(onEdt(() -> find(tab, CloudCaseView.class, null))), "her volume by its slice, not a placeholder");
	}

	@Test
	void receivedCadCamCaseOpensTheCadCamTabForItsPatient() throws Exception {
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		// a CAD/CAM case as the design program's import stores it: its zip written at the server's path, its name and scan ID
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// A one-entry zip, just enough to be a valid case archive.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("design.txt"));
			out.write("crown".getBytes());
		}
		ImageInfo info = new ImageInfo();
		info.setImageType(9);
		info.setImageSubType(130);
		info.setImageFormat("zip");
		CImage caseImage = new CImage(info, (byte[]) null);
		caseImage.replaceAttribute(1101, "Crown");
		caseImage.replaceAttribute(1103, "case-1");
		// The case is stored with empty data; the zip is then written to the path the server gives
		// in attribute 1.
		CImage stored = ImageTools.insertImage(m_Client.getImagingProxy(), patient, null, caseImage, new byte[0], 0, false, false);
		Files.write(Paths.get(stored.getStringAttrib(1)), zip.toByteArray());
		onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), m_Client.getCloudServices().getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().setPatient(patient);
			d.getCloudCaseManager().init3DCloudPackage(null, null, null, null, false, new CadCamCaseObj(stored));
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			d.getCloudCaseManager().onSendNormal(false);
			return null;
		});
		assertEquals(1, uploaded(m_Client.getCloudServices(), 1));
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		login("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		// The open question is modal, so the import runs on its own thread, and its result is not
		// checked here.
		new Thread(() -> manager.getInputHandler().downloadImportOpen(true, received, true)).start();
		JDialog ask = waitForDialog(null);
		assertNotNull(ask, "asked to open the case");
		// The first button of the question is clicked, which opens the case.
		SwingUtilities.invokeLater(() -> find(ask.getContentPane(), AbstractButton.class, null).doClick());
		for (int n = 0; n < 100 && !(onEdt(() -> m_Client.getCurrentModule()) instanceof ImgCadCamModule); n++)
			Thread.sleep(100);
		ImgCadCamModule cadcam = (ImgCadCamModule) onEdt(() -> m_Client.getCurrentModule());
		assertEquals("P-1", m_Client.getCurrentPatient().getExternalID());
		// The CAD/CAM tab's list must hold the received case, and its patient P-1 must be active.
		assertEquals(1, onEdt(() -> find(cadcam.getMainPanel(), JList.class, null).getModel().getSize()), "the case in the tab's list");
	}

	/** The module's send window, once it shows. */
	private CloudSenderDlg shownSender() throws Exception {
		// Polls up to about 10 s for a showing CloudSenderDlg; returns null on timeout.
		for (int n = 0; n < 100; n++) {
			CloudSenderDlg found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof CloudSenderDlg && w.isShowing())
						return (CloudSenderDlg) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void cloudExportOfThe2DAnd3DModulesPacksTheirImagesIntoANewCase() throws Exception {
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		add3DImages(patient);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
		// the 2D module's export of its chosen images
		ImageInfo image = m_Client.getImagingProxy().getImageInfos(query(patient, 1)).get(0);
		// The provider registered for IImagingServices is cast to the 2D module.
		XRayModule xray = (XRayModule) m_Client.getServiceProvider(IImagingServices.class);
		LinkedList<CDecodedImage> chosen = new LinkedList<CDecodedImage>();
		chosen.add(new CDecodedImage(m_Client.getImagingProxy().getCImage(image, false, true)));
		onEdt(() -> {
			// The module opens its own send window, which shownSender then finds.
			xray.onCloudExport(chosen, false);
			return null;
		});
		CloudSenderDlg sender2D = shownSender();
		assertNotNull(sender2D, "the 2D module's send window");
		assertTrue(sender2D.getCloudCaseManager().isImageInCase(image.getImageID()));
		onEdt(() -> {
			sender2D.dispose();
			return null;
		});

		// the 3D module's export of the shown volume, sent
		ImageInfo volume = m_Client.getImagingProxy().getImageInfos(query(patient, 5)).get(0);
		// Opening the volume switches to the 3D module, which is read back as the current module.
		onEdt(() -> {
			m_Client.openImage(volume);
			return null;
		});
		Img3DModule module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		for (int n = 0; n < 100 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		onEdt(() -> {
			// The overlay is added before the export, which puts one fitted STL into the case's
			// first part.
			module.getActionController().addSurfaceOverlay(new CSurfaceOverlay(new SurfaceOverlay()));
			module.onCloudExport(null, false);
			return null;
		});
		CloudSenderDlg sender3D = shownSender();
		assertNotNull(sender3D, "the 3D module's send window");
		CloudCaseManager manager = sender3D.getCloudCaseManager();
		assertTrue(manager.isImageInCase(volume.getImageID()));
		assertEquals(1, manager.getActiveMultiCase().getSubCases().get(0).getFittedSTLs().size(), "the model fitted in the volume");
		onEdt(() -> {
			find(sender3D.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			manager.onSendNormal(false);
			return null;
		});
		assertEquals(1, uploaded(m_Client.getCloudServices(), 1));
		CCloudCase sent = m_Client.getCloudServices().getCloudMultiCaseChains().get(0).getLatestSubCase();
		// File type 2 on the server list marks a 3D case.
		assertEquals(2, m_Client.getCloudServices().getCloudCaseListServerObj(sent.getFileName()).getFileType(), "a 3D case");
		onEdt(() -> {
			sender3D.dispose();
			return null;
		});
	}

	/** The messages of the dialogs that show until none is left, each answered with its first button. */
	private List<String> answerDialogs() throws Exception {
		// Answers option dialogs until none shows for about 5 s, so each call takes at least that
		// long. Each message is recorded, then the first button is clicked and the dialog given up
		// to 5 s to close.
		List<String> messages = new ArrayList<String>();
		for (JDialog d = waitForDialog(null); d != null; d = waitForDialog(null)) {
			JDialog shown = d;
			messages.add(String.valueOf(find(shown.getContentPane(), JOptionPane.class, null).getMessage()));
			onEdt(() -> {
				find(shown.getContentPane(), AbstractButton.class, null).doClick();
				return null;
			});
			for (int n = 0; n < 50 && onEdt(() -> shown.isShowing()); n++)
				Thread.sleep(100);
		}
		return messages;
	}

	@Test
	void replyFollowsTheStatusOfTheLatestReceivedPart() throws Exception {
		sendCase();
		CloudManagementTabPanel tab = showCloudTab("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		assertNotNull(manager.getInputHandler().downloadImportOpen(true, received, false));
		onEdt(() -> {
			find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		CloudCaseView view = onEdt(() -> find(tab, CloudCaseView.class, null));
		// After the import the view's recipient field names bob himself; this wait makes sure the
		// view has loaded the case before the rules are tried.
		for (int n = 0; n < 100 && !onEdt(() -> view.getSendToFieldText().contains("bob@lab.test")); n++)
			Thread.sleep(100);
		// status, the message shown (or none), whether the reply to the sender is set up
		Object[][] rules = { { 33, ResBase.MSG_CANNOT_REPLY_NOTE_STATUS, false }, { 25, ResBase.MSG_SOME_PARTS_NOT_IMPORTED, true },
				{ 32, ResBase.MSG_PREVIOUS_PARTS_NOT_AVAILABLE, true }, { 31, null, true } };
		// Example: at status 33 exactly one message, the cannot-reply note, shows and the reply is
		// not addressed to alice. At 31 no message shows and the reply is set up.
		for (Object[] rule : rules) {
			m_Client.getCloudServices().updateInternalStatus(received, (Integer) rule[0]);
			m_Client.getCloudServices().parseCloudCases();
			// A list update may drop the selection, so row 0 is selected again, up to 20 times,
			// until it holds.
			for (int n = 0; n < 20 && onEdt(() -> find(tab, JTable.class, null).getSelectedRow()) != 0; n++) {
				onEdt(() -> {
					find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
					return null;
				});
				Thread.sleep(100);
			}
			// Queued, since the reply may show modal messages.
			SwingUtilities.invokeLater(() -> tab.replyToSelectedCase());
			List<String> messages = answerDialogs();
			// remove drops one exact match of the discard question, left by the previous round's
			// reply draft; other messages are kept and counted.
			messages.remove(ResBase.L_DISCARD_WITHOUT_SENDING); // the draft of the previous reply
			assertEquals(rule[1] != null, messages.stream().anyMatch(m -> m.contains(String.valueOf(rule[1]))), rule[0] + ": " + messages);
			assertEquals(rule[1] != null ? 1 : 0, messages.size(), rule[0] + ": " + messages);
			// The reply is set up when the recipient field holds the original sender's address.
			assertEquals(rule[2], onEdt(() -> view.getSendToFieldText().contains("alice@clinic.test")), "reply set up at " + rule[0]);
		}
	}

	@Test
	void secondPartKeepsItsPatientWhenTheCaseListIsUpdatedDuringItsImport() throws Exception {
		CloudSenderDlg dlg = composeCase();
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		File stl = m_Dir.resolve("jaw.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\nendloop\nendfacet\nendsolid s\n");
		LinkedList<CImage> models = new LinkedList<CImage>();
		models.add(ImportTools.import3dModel(m_Client, patient, stl, 1, null, null, Optional.empty()));
		onEdt(() -> {
			dlg.getCloudCaseManager().init3DCloudPackage(null, models, null, null, false, null);
			dlg.getCloudCaseManager().onSendNormal(false);
			return null;
		});
		// The 2D image and the model go as two parts.
		assertEquals(2, uploaded(m_Client.getCloudServices(), 2));
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		CloudManagementTabPanel tab = showCloudTab("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		// The patient is made active in the same EDT task that builds the manager, so the second
		// part's import finds its patient already open.
		CloudCaseManager manager = onEdt(() -> {
			m_Client.setActivePatient(patient);
			return new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null);
		});
		// The import runs on its own thread because it stops at a modal question.
		Thread importing = new Thread(() -> manager.getInputHandler().onDownloadImportOpen(true, received));
		importing.start();
		// the second part asks to go on with its patient open; meanwhile the case list is updated, as the import's status notices do
		JDialog ask = waitForDialog(RxText.L_CONTINUE);
		assertNotNull(ask, "the target patient open");
		// The list is parsed while the question is open, as the status updates of a running import
		// would do.
		m_Client.getCloudServices().parseCloudCases();
		SwingUtilities.invokeLater(() -> find(ask.getContentPane(), AbstractButton.class, RxText.L_CONTINUE).doClick());
		// No message may show while the import finishes.
		assertEquals(List.of(), answerDialogs(), "no error");
		importing.join(10000);
		// Every part must end ready to open (31).
		for (CCloudCase part : m_Client.getCloudServices().getCloudMultiCaseChains().get(0).getAllSubCases())
			assertEquals(31, serverStatus(m_Client.getCloudServices(), part, 31), "ready to open: " + part.getFileName());
		// the case view shows the patient with the ID
		onEdt(() -> {
			find(tab, JTable.class, null).setRowSelectionInterval(0, 0);
			return null;
		});
		// The view's label must end in the patient's name and ID, which means the second part kept
		// its patient.
		for (int n = 0; n < 50 && !onEdt(() -> findAll(tab, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).endsWith("Doe John - P-1"))); n++)
			Thread.sleep(100);
		assertTrue(onEdt(() -> findAll(tab, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).endsWith("Doe John - P-1"))), "the patient's ID shown");
	}

	/**
	 * Writes an attribute of the given type on one image, whose integer value is another image's
	 * ID, so the case carries references that the import has to remap.
	 */
	private void refer(int imageID, int attribType, int toImageID) throws Exception {
		ImageAttrib attrib = new ImageAttrib();
		attrib.setImageID(imageID);
		attrib.setAttribType(attribType);
		attrib.setStatus(1);
		attrib.setIntValue(toImageID);
		m_Client.getImagingProxy().updateImageAttrib(null, attrib);
	}

	@Test
	void importFindsThePatientByCloudUUIDBeforeANamesakeAndRemapsImageReferences() throws Exception {
		// a namesake of the patient (same name and birth date, another ID), and a second image
		Files.copy(Paths.get("stubs/standin/images/sample-colour.png"), m_Dir.resolve("colour.png"));
		// The seeded P-9 has P-1's name and birth date, and P-1 gets a second image.
		Files.writeString(m_Dir.resolve("more.txt"), "patient|Doe|John|P-9|19800115\nimage|P-1|colour.png\n");
		m_Server.seed(m_Dir.resolve("more.txt").toFile());
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		LinkedList<ImageInfo> originals = m_Client.getImagingProxy().getImageInfos(query(patient, 1));
		assertEquals(2, originals.size());
		int a = originals.get(0).getImageID(), b = originals.get(1).getImageID();
		// The two images point at each other: b through attribute 1113, a through attribute 625.
		refer(b, 1113, a);
		refer(a, 625, b);
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		for (ImageInfo info : originals)
			images.add(new CDecodedImage(m_Client.getImagingProxy().getCImage(info, false, true)));
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), m_Client.getCloudServices().getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().init2DCloudPackage(images, false);
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			d.getCloudCaseManager().onSendNormal(false);
			return null;
		});
		assertEquals(1, uploaded(m_Client.getCloudServices(), 1));
		// the sender's copies go, so that the receiver's import makes new images with new IDs
		for (CDecodedImage cdi : images)
			m_Client.getImagingProxy().deleteImage(cdi.getCImage());
		// Logging out ends alice's session before bob logs in.
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		login("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		CPatient imported = manager.getInputHandler().downloadImportOpen(true, received, false);
		// The import must pick P-1, despite the namesake with the same name and birth date.
		assertEquals("P-1", imported.getExternalID(), "the cloud UUID decides, not the name");
		// The query uses P-1's person ID, so the two images found are the imported ones; the
		// sender's were deleted.
		LinkedList<ImageInfo> infos = m_Client.getImagingProxy().getImageInfos(query(patient, 1));
		assertEquals(2, infos.size());
		CImage first = m_Client.getImagingProxy().getCImage(infos.get(0), false, false);
		CImage second = m_Client.getImagingProxy().getCImage(infos.get(1), false, false);
		// newA is the imported image that carries attribute 625; the other is newB.
		CImage newA = first.getAttrib(625) != null ? first : second, newB = newA == first ? second : first;
		assertNotEquals(a, newA.getImageID());
		// Both references must name the new IDs, not the deleted originals.
		assertEquals(newB.getImageID(), newA.getIntAttrib(625), "625 points at the new image");
		assertEquals(newA.getImageID(), newB.getIntAttrib(1113), "1113 points at the new image");
	}

	@Test
	void imageRemovedFromANewCaseAndAddedAgainIsSentWhole() throws Exception {
		Files.copy(Paths.get("stubs/standin/images/sample-colour.png"), m_Dir.resolve("colour.png"));
		Files.writeString(m_Dir.resolve("more.txt"), "image|P-1|colour.png\n");
		m_Server.seed(m_Dir.resolve("more.txt").toFile());
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		CPatient patient = m_Client.getResourceProxy().selectCPatient("P-1", 10).get(0);
		LinkedList<ImageInfo> originals = m_Client.getImagingProxy().getImageInfos(query(patient, 1));
		// Full-size bitmaps of the originals, kept in query order for the pixel check.
		List<BufferedImage> sent = new ArrayList<BufferedImage>();
		for (ImageInfo info : originals)
			sent.add(ImageIO.read(new ByteArrayInputStream(m_Client.getImagingProxy().getCImage(info, true, false).getArrImage())));
		CloudSenderDlg dlg = onEdt(() -> {
			m_Client.setActivePatient(patient);
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), m_Client.getCloudServices().getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().setPatient(patient);
			d.getCloudCaseManager().init2DCloudPackage(null, false);
			find(d.getContentPane(), CloudCaseView.class, null).setSendToFieldText("bob@lab.test");
			return d;
		});
		CloudCaseManager manager = dlg.getCloudCaseManager();
		CloudCaseView view = onEdt(() -> find(dlg.getContentPane(), CloudCaseView.class, null));
		// both images added in the selector, the second removed by its thumbnail's "Remove", then added again in a new selector
		for (int round = 0; round < 2; round++) {
			// A new selector each round; both images are selected and added, and the selector is
			// disposed.
			CloudImageSelectorDlg selector = onEdt(() -> new CloudImageSelectorDlg(m_Client.getMainFrame(), m_Client, patient, manager, view));
			ImageList list = onEdt(() -> find(selector.getContentPane(), ImageList.class, null));
			for (int n = 0; n < 100 && onEdt(() -> list.getModel().getSize()) < 2; n++)
				Thread.sleep(100);
			onEdt(() -> {
				list.setSelectionInterval(0, 1);
				find(selector.getContentPane(), AbstractButton.class, ResBase.L_UPDATE_CASE).doClick();
				selector.dispose();
				return null;
			});
			// Only in the first round is the second image removed, so the second round adds it
			// again.
			if (round == 0)
				onEdt(() -> {
					assertTrue(manager.removeImageFromCase(originals.get(1).getImageID()));
					manager.removeRedundantEmptySubCases();
					manager.populateCloudCaseInView(false);
					return null;
				});
		}
		onEdt(() -> {
			manager.onSendNormal(false);
			return null;
		});
		// Both images go in one part.
		assertEquals(1, uploaded(m_Client.getCloudServices(), 1));
		// the sender's copies go, so that the receiver's import makes them anew
		for (ImageInfo info : originals)
			m_Client.getImagingProxy().deleteImage(m_Client.getImagingProxy().getCImage(info, false, false));
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		login("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager bobManager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		assertNotNull(bobManager.getInputHandler().downloadImportOpen(true, received, false));
		LinkedList<ImageInfo> imported = m_Client.getImagingProxy().getImageInfos(query(patient, 1));
		// Both images arrive. They are compared with the originals by list position, so the two
		// queries must return them in the same order.
		assertEquals(2, imported.size());
		for (int i = 0; i < 2; i++) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(m_Client.getImagingProxy().getCImage(imported.get(i), true, false).getArrImage()));
			// Width 320 and matching 320×200 pixels show the full image was sent, not a thumbnail.
			assertEquals(320, image.getWidth(), "the original, not its thumbnail: " + i);
			assertArrayEquals(sent.get(i).getRGB(0, 0, 320, 200, null, 0, 320), image.getRGB(0, 0, 320, 200, null, 0, 320), "pixels of " + i);
		}
	}

	/** The case view's button that shows a volume by its middle slice (the client's gray thumbnail, with the slice's bright pixel), waited for. */
	private AbstractButton volumeThumbnail(CloudCaseView view) throws Exception {
		// Polls up to about 10 s for a button with a black background whose icon is a gray
		// BufferedImage with a nonzero pixel. The sleep is skipped once one is found, and null is
		// returned on timeout.
		AbstractButton thumbnail = null;
		for (int n = 0; n < 100 && thumbnail == null; n++, Thread.sleep(thumbnail == null ? 100 : 0))
			thumbnail = onEdt(() -> findAll(view, AbstractButton.class).stream().filter(b -> b.getIcon() instanceof ImageIcon && b.getBackground() == Color.BLACK
					&& ((ImageIcon) b.getIcon()).getImage() instanceof BufferedImage i && i.getType() == BufferedImage.TYPE_BYTE_GRAY && brightest(i) > 0).findFirst().orElse(null));
		return thumbnail;
	}

	/**
	 * The highest value in band 0 over all pixels; it is 0 for an all-black image.
	 */
	private static int brightest(BufferedImage image) {
		int max = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				max = Math.max(max, image.getRaster().getSample(x, y, 0));
		return max;
	}

	/**
	 * A query for one patient's images of a single type.
	 */
	private static ImageInfo query(CPatient patient, int type) {
		ImageInfo query = new ImageInfo();
		query.setPatientID(patient.getPersonID());
		query.setImageType(type);
		return query;
	}

	/**
	 * Depth-first: a match is added before the matches inside it, and matches nested inside other
	 * matches are included. The container itself is not tested.
	 */
	private static <T extends Component> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(findAll((Container) child, type));
		}
		return found;
	}
}
