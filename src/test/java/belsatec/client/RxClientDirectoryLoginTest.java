package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.AdmText;
import ralradex.tools.LDAPQuery;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import standin.StandInServer;
import vallanix.module.LoginModule;
import vallanix.res.ResResource;

/** Directory login through the client's start against the stand-in server and a local OpenLDAP directory. */
class RxClientDirectoryLoginTest {

	/**
	 * User principal name of the directory user that logs in.
	 */
	private static final String DANA = "dana@clinic.test";

	/**
	 * Static, so the directory's files last for the whole class and not for one test.
	 */
	@TempDir
	static Path s_Dir;
	private static int s_LdapPort, s_LdapsPort;
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;


	@BeforeAll
	static void startDirectory() throws Exception {
		s_LdapPort = freePort();
		s_LdapsPort = freePort();
		// The script gets the directory folder and the plain and LDAPS ports; inheritIO sends its
		// output to the test log.
		Process p = new ProcessBuilder("bash", "stubs/directory/slapd.sh", s_Dir.resolve("ldap").toString(), "" + s_LdapPort, "" + s_LdapsPort)
				.inheritIO().start();
		// The script must exit with 0, and the directory keeps running after the script returns.
		assertEquals(0, p.waitFor(), "slapd starts");
	}

	@AfterAll
	static void stopDirectory() throws Exception {
		// The pid file is read from the same folder the script was given.
		long pid = Long.parseLong(Files.readString(s_Dir.resolve("ldap/slapd.pid")).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	/** Starts the stand-in server with the directory settings (LDAPS when bSSL) and the client. */
	private void start(boolean bSSL) throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		Path seed = m_Dir.resolve("seed.txt");
		// Group Dentists carries the directory group name dentists as a fourth field, while
		// Assistants has none. Setting 22 holds the directory's address with the LDAPS port when
		// bSSL and the plain port otherwise. Setting 24 is 1 only when bSSL.
		Files.writeString(seed, "group|Dentists|73|dentists\ngroup|Assistants|5\nsetting|21|1\nsetting|22|0|127.0.0.1:" + (bSSL ? s_LdapsPort : s_LdapPort)
				+ "\nsetting|23|0|clinic.test\nsetting|24|" + (bSSL ? 1 : 0) + "\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed.toFile());
		m_Registry = server.start(port);
		// The client is built and shown in two event-thread tasks; onEdt hands the built client
		// back to the test thread.
		m_Client = onEdt(() -> new RxClient("127.0.0.1", "" + port));
		onEdt(() -> {
			m_Client.show();
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Null when start was never reached, or failed before the client existed.
		if (m_Client == null)
			return;
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}



	/** Types into the login screen and presses OK; gives the message of the dialog that comes, or null. */
	private String login(String user, String password) throws Exception {
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText(user);
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText(password);
			return null;
		});
		// invokeLater keeps the test thread free. A modal dialog opened by the click would block
		// an invokeAndWait until it closed, while nextMessage has to find that dialog and close
		// it.
		SwingUtilities.invokeLater(() -> find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick());
		return nextMessage();
	}

	/** Closes the next message dialog and gives its message; null once the user is logged in or after 10 s. */
	private String nextMessage() throws Exception {
		// Checks every 100 ms, up to 100 times. It first looks for a showing JDialog that holds an
		// option pane, closes it and returns its message. When no such dialog is open and a user
		// is logged in, it returns null at once.
		for (int n = 0; n < 100; n++) {
			Thread.sleep(100);
			String msg = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((Container) w, JOptionPane.class, null) : null;
					if (pane != null) {
						w.dispose();
						// String.valueOf turns a message that is not a string into text, and a
						// null message into "null".
						return String.valueOf(pane.getMessage());
					}
				}
				return null;
			});
			if (msg != null)
				return msg;
			if (onEdt(() -> m_Client.getCurrentUser() != null))
				return null;
		}
		return null;
	}

	/**
	 * Selects users with a User whose only field set is the name; the list stays empty until a
	 * login stores the user.
	 */
	private List<User> storedUsers(String name) throws Exception {
		User q = new User();
		q.setUsername(name);
		return m_Client.getResourceProxy().selectUser(q);
	}

	private CUser storedUser(String name) throws Exception {
		// Throws when no such user is stored, because get(0) needs a first element.
		return m_Client.getResourceProxy().getCUser(storedUsers(name).get(0));
	}

	@Test
	void directoryUserLogsInWithTheMappedGroup() throws Exception {
		start(false);
		assertNull(login(DANA, "dana-secret"));
		CUser cuser = m_Client.getCurrentUser();
		assertEquals("Miller, Dana", cuser.getName());
		// Of the directory user's groups, only the one that carries a directory name in the seed
		// is given.
		assertEquals(1, cuser.getGroupMemberships().size(), "only the mapped group");
		assertTrue(cuser.hasPermission(73));
		assertEquals(1, storedUsers(DANA).size());
	}

	@Test
	void wrongDirectoryPasswordIsRefused() throws Exception {
		start(false);
		assertEquals(ResResource.E_AD_AUTHENTICATION_FAILED, login(DANA, "dana-wrong"));
		assertNull(m_Client.getCurrentUser());
		// A refused login must not leave a stored user behind.
		assertTrue(storedUsers(DANA).isEmpty());
	}

	@Test
	void userInNoMappedGroupIsRefused() throws Exception {
		start(false);
		assertEquals(AdmText.M_GROUP_REQUIRED, login("carol@clinic.test", "carol-secret"));
		// After the group message a second dialog follows before the login is given up.
		assertNotNull(nextMessage(), "then the login fails");
		assertNull(m_Client.getCurrentUser());
		assertTrue(storedUsers("carol@clinic.test").isEmpty());
	}

	@Test
	void secondLoginUpdatesTheStoredUser() throws Exception {
		start(false);
		assertNull(login(DANA, "dana-secret"));
		// The user ID from the first login must survive the second login, which updates the record
		// instead of adding one.
		int userID = storedUser(DANA).getUser().getUserID();
		assertNull(storedUser(DANA).getCPerson().getAttribString(301), "the first login stores no employee ID");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		assertNull(login(DANA, "dana-secret"));
		assertEquals(1, storedUsers(DANA).size());
		assertEquals(userID, storedUser(DANA).getUser().getUserID());
		assertEquals("E-1001", storedUser(DANA).getCPerson().getAttribString(301), "the directory's employee ID");
	}

	@Test
	void withoutKerberosTicketSignOnFallsBackToThePasswordOrRefuses() throws Exception {
		start(false);
		// The test needs an environment with no Kerberos ticket, and this call is expected to
		// return null there.
		assertNull(LDAPQuery.GetTicketPrincipalName());
		// Returns 1 when no new user is made, as the assertion's message states.
		assertEquals(1, LoginModule.createNewUserofAD(m_Client.getResourceProxy(), DANA, false, null, false, false), "no ticket, no new user");
		assertNull(login(DANA, "dana-secret"));
		// With the password given, the stored user's attributes are read again from the directory.
		CUser cuser = LoginModule.checkAndUpdateADUserGroup(storedUser(DANA), m_Client.getResourceProxy(), DANA, false, "dana-secret", false, false);
		assertEquals("E-1001", cuser.getCPerson().getAttribString(301), "read with the password");
	}

	@Test
	void nestedGroupsAreFollowedOnlyWhenAsked() throws Exception {
		// Queries the directory directly over the plain port, without the server or the client.
		LDAPQuery ldap = new LDAPQuery("127.0.0.1:" + s_LdapPort, DANA, false);
		assertTrue(ldap.AuthNonSignedOnUser("dana", "dana-secret"));
		// false takes only direct memberships; true also follows staff, which is reached through
		// dentists.
		assertEquals(List.of("dentists"), ldap.memberOfGroups("dana", "DC=clinic,DC=test", false));
		assertEquals(List.of("dentists", "staff"), ldap.memberOfGroups("dana", "DC=clinic,DC=test", true));
		ldap.CloseContext();
	}

	@Test
	void ldapsLoginTrustsTheFetchedCertificate() throws Exception {
		// The login must still accept the directory's certificate after the default context has
		// been set up.
		SSLContext.getDefault(); // the JVM's SSL context is set up before, as by the server connection
		start(true);
		assertNull(login(DANA, "dana-secret"));
		assertEquals("Miller, Dana", m_Client.getCurrentUser().getName());
	}
}
