package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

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

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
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
import belsatec.cloud.CloudServicesProxyFacade;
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

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	private int m_ImageID;

	@BeforeEach
	void start() throws Exception {
		// the case list keeps its list type as a user preference, which an earlier run may have left on "Sent"
		Preferences.userRoot().node(CloudActiveCaseList.class.getName()).clear();
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		Files.copy(Paths.get("stubs/standin/images/sample-gray.png"), m_Dir.resolve("gray.png"));
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\ngroup|Assistants|2\nuser|alice|secret|Dentists|Alice|Smith\nuser|bob|secret|Dentists|Bob|Jones\n"
				+ "user|carl|secret|Assistants|Carl|Ott\ncloud|carl|carl@clinic.test|c-pw|100\n"
				+ "patient|Doe|John|P-1|19800115\nimage|P-1|gray.png\ncloud|alice|alice@clinic.test|a-pw|100\ncloud|bob|bob@lab.test|b-pw|100\n");
		String port = Integer.toString(freePort());
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(Integer.parseInt(port));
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
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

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
		fail("no case of status " + status + ":" + seen.substring(0, Math.min(200, seen.length())));
		return null;
	}

	/** Alice composes a case of the patient's image in the send window and sends it to bob; the case as sent. */
	private CCloudCase sendCase() throws Exception {
		login("bob"); // his first connect makes his keys
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser alice = login("alice");
		assertNotNull(onEdt(() -> find(m_Client.getMainFrame(), CloudManagementTabPanel.class, null)), "the cloud tab");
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
		assertEquals(1, images.size());
		m_ImageID = images.get(0).getImageID();

		CloudServicesProxyFacade cloud = m_Client.getCloudServices();
		CloudSenderDlg dlg = onEdt(() -> {
			CloudSenderDlg d = new CloudSenderDlg(alice, m_Client, m_Client.getMainFrame(), cloud.getCloudAccountInformation(null), false);
			d.initCloudCaseManager();
			d.getCloudCaseManager().init2DCloudPackage(images, false);
			CloudCaseView view = find(d.getContentPane(), CloudCaseView.class, null);
			view.setSendToFieldText("bob@lab.test");
			return d;
		});
		CloudCaseManager manager = dlg.getCloudCaseManager();
		assertTrue(manager.isImageInCase(images.get(0).getImageID()));
		onEdt(() -> {
			manager.onSendNormal(false);
			return null;
		});
		CCloudCase sent = null;
		for (int n = 0; n < 100 && sent == null; n++) {
			cloud.parseCloudCases();
			sent = cloud.getCloudMultiCaseChains().isEmpty() ? null : cloud.getCloudMultiCaseChains().get(0).getLatestSubCase();
			Thread.sleep(sent == null ? 100 : 0);
		}
		for (int n = 0; n < 100 && cloud.getCloudCaseListServerObj(sent.getFileName()).getInternalStatus() != 23; n++)
			Thread.sleep(100);
		assertEquals(23, cloud.getCloudCaseListServerObj(sent.getFileName()).getInternalStatus(), "uploaded");
		onEdt(() -> {
			dlg.dispose();
			m_Client.logout();
			return null;
		});
		return sent;
	}


	@Test
	void caseSentFromTheSendWindowIsDownloadedAndImportedByTheReceiver() throws Exception {
		sendCase();
		login("bob");
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		assertNotNull(received, "downloadable for the receiver");
		assertTrue(received.isIncomingNewCase());
		assertEquals("alice@clinic.test", received.getSenderEmail());
		assertNotNull(received.getTrasientCasePwd(), "the case password handed to the receiver");
		assertTrue(received.getDecPatientName().contains("Doe"));

		CloudCaseManager bobManager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		CPatient imported = bobManager.getInputHandler().downloadImportOpen(true, received, false);
		assertNotNull(imported);
		assertEquals("P-1", imported.getExternalID());
		// the content XML came through the case password: one 2D image with its instance UID
		assertEquals(1, received.getContent().getImagePOJOLists().size());
		assertEquals(m_ImageID, received.getContent().getImagePOJOLists().get(0).getImageID());
		assertEquals(31, received.getInternalStatus(), "ready to open");
	}

	@Test
	void caseZipFromDiskIsImportedWithItsPassword() throws Exception {
		CCloudCase sent = sendCase();
		File zip = m_Dir.resolve("data/cloud/files/" + sent.getFileName()).toFile();
		assertTrue(zip.isFile());
		login("bob");
		// the password as the receiver has it
		String casePwd = latestCase(m_Client.getCloudServices(), 25).getTrasientCasePwd();
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		FutureTask<CCloudCase> task = new FutureTask<CCloudCase>(() -> manager.getInputHandler().importCloudCaseZip(zip, null, false));
		new Thread(task).start();
		JDialog prompt = null;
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
			find(shown.getContentPane(), JTextField.class, null).setText(casePwd);
			return null;
		});
		SwingUtilities.invokeLater(() -> find(shown.getContentPane(), AbstractButton.class, "OK").doClick());
		// the import then opens the case: its questions are answered with their first choice
		for (int n = 0; n < 200 && !task.isDone(); n++) {
			Thread.sleep(100);
			onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && w != shown && find(((JDialog) w).getContentPane(), JOptionPane.class, null) != null)
						SwingUtilities.invokeLater(() -> find(((JDialog) w).getContentPane(), AbstractButton.class, null).doClick());
				return null;
			});
		}
		CCloudCase imported = task.get(1, TimeUnit.SECONDS);
		assertNotNull(imported);
		assertEquals(1, imported.getContent().getImagePOJOLists().size());
		assertEquals("P-1", imported.getContent().getPatient().getExternalID());
	}

	/** The first showing dialog with a button of the text (or of a JOptionPane when text is null), waited for. */
	private JDialog waitForDialog(String buttonText) throws Exception {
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
		login("bob");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		CUser carl = login("carl");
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
		SwingUtilities.invokeLater(() -> dlg.getCloudCaseManager().onSendNormal(false));
		// the 2D module asks for a user who may approve the export: nobody does
		JDialog approval = waitForDialog(RxText.L_CANCEL);
		assertNotNull(approval, "the approval login");
		SwingUtilities.invokeLater(() -> find(approval.getContentPane(), AbstractButton.class, RxText.L_CANCEL).doClick());
		JDialog refusal = waitForDialog(null);
		assertNotNull(refusal, "the refusal message");
		assertNotNull(find(refusal.getContentPane(), JOptionPane.class, null));
		assertEquals(ResImg.M_NO_APPROVAL_FOR_EXPORT, find(refusal.getContentPane(), JOptionPane.class, null).getMessage());
		SwingUtilities.invokeLater(() -> find(refusal.getContentPane(), AbstractButton.class, null).doClick());
		cloud.parseCloudCases();
		assertTrue(cloud.getCloudMultiCaseChains().isEmpty(), "nothing sent");
		onEdt(() -> {
			dlg.dispose();
			return null;
		});
	}

	private int rows(JTable table) throws Exception {
		return onEdt(() -> table.getRowCount());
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
		for (int n = 0; n < 100 && rows(table) == 0; n++)
			Thread.sleep(100);
		assertTrue(m_Client.getCloudServices().isAuthenticated("bob@lab.test"));
		assertEquals(1, rows(table));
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
		onEdt(() -> {
			listType.setSelectedItem(ResBase.L_ALL);
			return null;
		});
	}

	@Test
	void replyToAnImportedCaseGoesToItsSender() throws Exception {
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
		JTable table = onEdt(() -> find(tab, JTable.class, null));
		for (int n = 0; n < 100 && rows(table) == 0; n++)
			Thread.sleep(100);
		CCloudCase received = latestCase(m_Client.getCloudServices(), 25);
		CloudCaseManager manager = onEdt(() -> new CloudCaseManager(m_Client.getMainFrame(), m_Client, m_Client.getImagingProxy(), null, null, null));
		assertNotNull(manager.getInputHandler().downloadImportOpen(true, received, false));
		assertEquals(31, received.getInternalStatus());
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		CloudCaseView view = onEdt(() -> find(tab, CloudCaseView.class, null));
		for (int n = 0; n < 100 && !onEdt(() -> view.getSendToFieldText().contains("bob@lab.test")); n++)
			Thread.sleep(100);
		// imported (status 31): the reply needs no question and goes to the sender
		onEdt(() -> {
			tab.replyToSelectedCase();
			return null;
		});
		for (int n = 0; n < 100 && !onEdt(() -> view.getSendToFieldText().contains("alice@clinic.test")); n++)
			Thread.sleep(100);
		assertTrue(onEdt(() -> view.getSendToFieldText().contains("alice@clinic.test")), "the reply goes to the sender");
	}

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
