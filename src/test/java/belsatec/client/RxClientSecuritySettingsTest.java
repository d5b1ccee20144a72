/*
 * Drives the client's security settings tab end to end against a StandInServer that each test
 * starts on a free port, with RMI SSL turned off and seeded with an administrator group and a
 * plain group. Clicks that open modal dialogs are queued with invokeLater, so the test thread
 * stays free. waitFor then polls the showing dialogs, and choose, typeAlias and answerOk fill them
 * in and close them. Key stores and certificates are made by the JDK's keytool in the temporary
 * folder. Results are read back through the client's base proxy and the panel's two lists: index 0
 * for trust store certificates, 1 for key store entries.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.ResBase;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.typesg.Certificate;
import renvitec.admin.SecuritySettingsPanel;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import standin.StandInServer;

/** The security settings tab of the client: trust store certificates and key store entries kept by the stand-in. */
class RxClientSecuritySettingsTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		// Both socket factories are switched off together, so the client and the server agree on
		// plain RMI sockets.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Records are pipe-separated: groups with their permission lists, then users with
		// password, group and names. Only Admins carries RxClient.PERMISSION_ADMINISTRATION, which
		// is what the permission test tells apart.
		Files.writeString(seed.toPath(), "group|Admins|" + RxClient.PERMISSION_ADMINISTRATION + ",73\ngroup|Dentists|73\n"
				+ "user|adam|secret|Admins|Adam|Admin\nuser|alice|secret|Dentists|Alice|Smith\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		// The client is built and shown on the EDT. A checked exception is rethrown unchecked, so
		// it surfaces through invokeAndWait and fails the setup.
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
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		// calls the modules' background work still makes reach the data folder before it goes
		Thread.sleep(300);
		// A forced unexport releases the registry even while calls are still open, so the next
		// test's server can start on its own port.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	private void login(String user) throws Exception {
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText(user);
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		// Polls up to 50 times at 100 ms, about 5 s, until the login has set a current user, then
		// asserts that one is set.
		for (int n = 0; n < 50 && m_Client.getCurrentUser() == null; n++)
			Thread.sleep(100);
		assertNotNull(m_Client.getCurrentUser());
	}

	/**
	 * Depth-first walk that adds every matching descendant, but not the container itself, in the
	 * order Swing lists the children. listSize and the Remove loop index the lists in this same
	 * order.
	 */
	private static <T extends Component> List<T> findAll(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				findAll((Container) child, type, found);
		}
		return found;
	}

	private SecuritySettingsPanel panel() throws Exception {
		return onEdt(() -> find(m_Client.getMainFrame(), SecuritySettingsPanel.class, null));
	}

	/** Clicks the n-th button of the panel with the text, without waiting for the dialogs it opens. */
	private void click(String text, int n) throws Exception {
		SecuritySettingsPanel panel = panel();
		// skip(n) picks the n-th match in walk order. For example, n = 1 with Add is the second
		// Add button, the one of the key store list.
		SwingUtilities.invokeLater(() -> findAll(panel, AbstractButton.class, new LinkedList<>()).stream()
				.filter(b -> text.equals(b.getText())).skip(n).findFirst().get().doClick());
	}

	/** Waits for a showing dialog that holds a component of the type. */
	private <T extends Component> T waitFor(Class<T> type) throws Exception {
		for (int n = 0; n < 50; n++) {
			Thread.sleep(100);
			// Each round sleeps first, then scans every window on the EDT for a showing JDialog
			// that contains the type. 50 rounds give about 5 s before the AssertionError.
			T found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find((Container) w, type, null) != null)
						return find((Container) w, type, null);
				return null;
			});
			if (found != null)
				return found;
		}
		throw new AssertionError("no dialog with " + type.getSimpleName());
	}

	private void choose(File file) throws Exception {
		JFileChooser chooser = waitFor(JFileChooser.class);
		onEdt(() -> {
			// Both the single and the multiple selection are set, so the dialog's caller gets the
			// file whichever getter it reads. approveSelection then closes the chooser as
			// approved.
			chooser.setSelectedFile(file);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
			return null;
		});
	}

	/** Answers the option pane of the next dialog with OK; gives its message. */
	private String answerOk(Class<? extends Component> holding) throws Exception {
		Component c = waitFor(holding);
		return onEdt(() -> {
			// The option pane is looked for first among the found component's ancestors. Otherwise
			// it is looked for anywhere in its window, which is the case when the component waited
			// for is the JOptionPane itself.
			JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, c);
			if (pane == null)
				pane = find((Container) SwingUtilities.getWindowAncestor(c), JOptionPane.class, null);
			// Setting the value closes a dialog made by JOptionPane, and the modal call that
			// opened it returns OK_OPTION.
			pane.setValue(JOptionPane.OK_OPTION);
			return String.valueOf(pane.getMessage());
		});
	}

	private void typeAlias(String alias) throws Exception {
		JTextField field = waitFor(JTextField.class);
		onEdt(() -> {
			field.setText(alias);
			return null;
		});
		// The alias dialog is the one holding the text field, so it is answered by finding that
		// field again.
		answerOk(JTextField.class);
	}

	private File keytool(String... args) throws Exception {
		// keytool is taken from the running JDK's bin folder and run in the temporary folder, so
		// the relative file names in args are created there.
		List<String> cmd = new LinkedList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		cmd.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(cmd).directory(m_Dir.toFile()).inheritIO().start().waitFor());
		// Every call here ends args with the output file, so the last argument names the file
		// returned, for example trust.cer for -exportcert.
		return m_Dir.resolve(args[args.length - 1]).toFile();
	}

	private File keyStore(String name, String password) throws Exception {
		// An RSA key pair under the alias server, in a PKCS12 store whose subject is
		// CN=tls.clinic.test, the name the tests later read back.
		return keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=tls.clinic.test",
				"-storetype", "PKCS12", "-storepass", password, "-keystore", name);
	}

	private LinkedList<CCertificate> storedCertificates() throws Exception {
		Certificate q = new Certificate();
		// Only trust store certificates are queried, so key store entries are not counted here.
		q.setCertificateType(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
		return m_Client.getBaseProxy().selectCertificate(q);
	}

	private int listSize(int n) throws Exception {
		SecuritySettingsPanel panel = panel();
		// n indexes the panel's lists in walk order: 0 for certificates, 1 for key store entries.
		return onEdt(() -> findAll(panel, JList.class, new LinkedList<>()).get(n).getModel().getSize());
	}

	@Test
	void administratorImportsListsAndRemovesCertificateAndKeyStore() throws Exception {
		// The key store has its own password, so its import must ask for it. The certificate is
		// exported from this same store, so both carry one subject.
		File store = keyStore("clinic.p12", "other-pass");
		File cer = keytool("-exportcert", "-alias", "server", "-storepass", "other-pass", "-keystore", store.getName(), "-file", "trust.cer");
		login("adam");
		assertNotNull(panel(), "the administrator has the security settings tab");

		click("Add", 0);
		choose(cer);
		// The key store import asks first for the store's password and then for an alias.
		click("Add", 1);
		choose(store);
		JPasswordField pwd = waitFor(JPasswordField.class);
		onEdt(() -> {
			pwd.setText("other-pass");
			return null;
		});
		answerOk(JPasswordField.class);
		typeAlias("tls-server");
		// Imports stay in the panel until Save, and its confirmation is answered before the server
		// is queried.
		click("Save", 0);
		answerOk(JOptionPane.class);

		assertEquals("CN=tls.clinic.test", storedCertificates().getFirst().toString());
		List<CKeyStoreEntry> entries = m_Client.getBaseProxy().getKeysStoreEntries();
		assertEquals(1, entries.size());
		assertEquals("tls-server", entries.get(0).getAlias());
		assertEquals("RSA", entries.get(0).getKeystoreEntry().getKeyAlgorithm());
		assertEquals("CN=tls.clinic.test", entries.get(0).getCertificateChainName());

		// After Restore and a short pause, each list is expected to hold the one saved item.
		click("Restore", 0);
		Thread.sleep(300);
		assertEquals(1, listSize(0));
		assertEquals(1, listSize(1));
		// Each pass selects the only row of list n and clicks the n-th Remove button, whose
		// confirmation message is checked before it is accepted. n is copied to a final local for
		// the lambda.
		for (int n = 0; n < 2; n++) {
			int list = n;
			SecuritySettingsPanel panel = panel();
			onEdt(() -> {
				findAll(panel, JList.class, new LinkedList<>()).get(list).setSelectedIndex(0);
				return null;
			});
			click("Remove", n);
			assertEquals(ResBase.MSG_CONFIRM_CERTIFICATE_DELETE, answerOk(JOptionPane.class));
		}
		// The removals reach the server only with this second Save, after which both stores read
		// back empty.
		click("Save", 0);
		answerOk(JOptionPane.class);
		assertTrue(storedCertificates().isEmpty());
		assertTrue(m_Client.getBaseProxy().getKeysStoreEntries().isEmpty());
	}

	@Test
	void userWithoutThePermissionHasNoSecuritySettings() throws Exception {
		// alice's group lacks the administration permission. Logging adam in and out between her
		// two logins checks that his tab does not stay behind for the next user.
		login("alice");
		assertNull(panel());
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		login("adam");
		assertNotNull(panel());
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		login("alice");
		assertNull(panel(), "the tab goes with the administrator's logout");
	}

	@Test
	void keyStoreAliasesAreUniqueIgnoringCaseAndOnlyKeyEntriesAreImported() throws Exception {
		// The store gets a second entry, ca, that holds only the certificate exported from its own
		// key, so the import has to leave that entry out.
		File store = keyStore("changeit.p12", "changeit");
		keytool("-exportcert", "-alias", "server", "-storepass", "changeit", "-keystore", store.getName(), "-file", "ca.cer");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-storepass", "changeit", "-keystore", store.getName(), "-file", "ca.cer");
		login("adam");
		click("Add", 1);
		choose(store);
		typeAlias("Main");
		// Aliases are compared ignoring case, so MAIN after Main is refused. The alias dialog then
		// comes back, refuses an empty alias and accepts second.
		click("Add", 1);
		choose(store);
		typeAlias("MAIN");
		assertEquals(ResBase.MSG_CERTIFICATE_ALIAS_EXISTS, answerOk(JOptionPane.class));
		typeAlias("");
		assertEquals(ResBase.MSG_CERTIFICATE_ALIAS_EMPTY, answerOk(JOptionPane.class));
		typeAlias("second");
		assertEquals(2, listSize(1), "the certificate-only entry is left out");
		click("Save", 0);
		answerOk(JOptionPane.class);
		// Saved entries come back in import order, Main before second.
		assertEquals(List.of("Main", "second"), m_Client.getBaseProxy().getKeysStoreEntries().stream().map(CKeyStoreEntry::getAlias).toList());
	}

	@Test
	void closingTheAliasDialogLeavesTheKeyOut() throws Exception {
		File store = keyStore("closed.p12", "changeit");
		login("adam");
		click("Add", 1);
		choose(store);
		// The alias dialog is closed through a window-closing event rather than a button, so no
		// alias is given and no key entry may be added.
		JTextField field = waitFor(JTextField.class);
		onEdt(() -> {
			Window dialog = SwingUtilities.getWindowAncestor(field);
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// The pause lets the handling of the close run before the list is counted.
		Thread.sleep(300);
		assertEquals(0, listSize(1));
	}
}
