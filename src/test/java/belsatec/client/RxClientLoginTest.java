package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;
import standin.StandInServer;
import vallanix.res.ResResource;

/** Login, lockout, expiry, patient and logout through the client's start against the stand-in server. */
class RxClientLoginTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\n"
				+ "patient|Doe|John|P-1001|19800115\npatient|Roe|Jane|P-1002|19910203\nsetting|17|3\nsetting|3|90\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		String p = Integer.toString(port);
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", p);
				m_Client.show();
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



	/** Types into the login screen and presses OK; gives the message of the dialog that comes, or null. */
	private String login(String user, String password) throws Exception {
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText(user);
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText(password);
			return null;
		});
		// invokeLater, so a modal dialog opened by the click does not block the test thread, which
		// has to find that dialog and close it.
		SwingUtilities.invokeLater(() -> find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick());
		return waitForDialog(JOptionPane.class);
	}

	/** Waits for a dialog holding the component type; gives an option pane's message, closes it. */
	private String waitForDialog(Class<? extends Component> type) throws Exception {
		// Polls every 100 ms, up to 40 times (about 4 s), for a showing JDialog that holds a
		// component of the given type.
		for (int n = 0; n < 40; n++) {
			Thread.sleep(100);
			String msg = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && find((Container) w, type, null) != null) {
						JOptionPane pane = find((Container) w, JOptionPane.class, null);
						// An option pane's message is returned and its dialog closed. Any other
						// dialog stays open and gives "", so the caller can fill it in, as the
						// pick and password-change steps do.
						String text = pane != null ? String.valueOf(pane.getMessage()) : "";
						if (pane != null)
							w.dispose();
						return text;
					}
				}
				return null;
			});
			if (msg != null)
				return msg;
			// Only when waiting for a message does a logged-in user end the wait early with null,
			// which means the login went through without a dialog.
			if (type == JOptionPane.class && onEdt(() -> m_Client.getCurrentUser() != null))
				return null;
		}
		return null;
	}

	private CUser storedUser() throws Exception {
		User q = new User();
		q.setUsername("alice");
		// Looks the user up by name on every call, so later changes on the server are seen.
		return m_Client.getResourceProxy().getCUser(m_Client.getResourceProxy().getUser(q));
	}

	/**
	 * Counts the stored user's events of the given type; the tests link types to actions only
	 * through their assertion messages.
	 */
	private int events(int type) throws Exception {
		UserEvent q = new UserEvent();
		q.setUserID(storedUser().getUser().getUserID());
		q.setEventType(type);
		return m_Client.getResourceProxy().getUserEvents(q).size();
	}

	@Test
	void loginWithRightPasswordPickPatientAndLogout() throws Exception {
		assertNull(login("alice", "secret"));
		assertEquals("Smith, Alice", m_Client.getCurrentUser().getName());
		assertTrue(m_Client.getCurrentUser().hasPermission(73));
		assertEquals(1, events(1), "the login is logged");

		// selectPatient shows a modal dialog, so it runs later while the test waits for the dialog
		// that holds the table.
		SwingUtilities.invokeLater(() -> m_Client.selectPatient());
		waitForDialog(JTable.class);
		onEdt(() -> {
			Window dlg = null;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dlg = w;
			// The search text is lower case while the patient ID is P-1002, so the search is
			// expected to ignore case.
			find((Container) dlg, JTextField.class, "search").setText("p-1002");
			find((Container) dlg, AbstractButton.class, "Search").doClick();
			find((Container) dlg, JTable.class, null).setRowSelectionInterval(0, 0);
			AbstractButton ok = find((Container) dlg, AbstractButton.class, "OK");
			// OK is clicked later, so this task returns before any dialog the click opens blocks
			// the event thread.
			SwingUtilities.invokeLater(() -> ok.doClick());
			return null;
		});
		// Waits up to about 4 s for the chosen patient to become current.
		for (int n = 0; n < 40 && m_Client.getCurrentPatient() == null; n++)
			Thread.sleep(100);
		assertEquals("Roe, Jane", m_Client.getCurrentPatient().getName(0));
		assertEquals(19910203, m_Client.getCurrentPatient().getPerson().getDateOfBirth());
		assertEquals(1, events(4), "the patient access is logged");

		onEdt(() -> {
			find(m_Client.getMainFrame(), AbstractButton.class, "Logout").doClick();
			return null;
		});
		assertNull(m_Client.getCurrentUser());
		assertNull(m_Client.getCurrentPatient());
		assertTrue(onEdt(() -> find(m_Client.getMainFrame(), JTextField.class, "username").isShowing()));
	}

	@Test
	void wrongPasswordsAreRefusedThenTheAccountLocks() throws Exception {
		assertEquals(ResResource.E_INCORRECT_PASSWORD, login("alice", "wrong1"));
		assertEquals(ResResource.E_INCORRECT_PASSWORD, login("alice", "wrong2"));
		assertNull(login("alice", "secret"), "the right password at the last try still logs in");
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		// These two results are not checked; only the third wrong password must give the lockout
		// message.
		login("alice", "wrong1");
		login("alice", "wrong2");
		assertEquals(ResResource.E_TOO_MANY_WRONG_PASSWORDS, login("alice", "wrong3"));
		// Once the account is locked, even the right password is refused with the same message.
		assertEquals(ResResource.E_TOO_MANY_WRONG_PASSWORDS, login("alice", "secret"), "locked");
		assertEquals(1, storedUser().getCPerson().getAttribInteger(107), "the lock is stored");
		assertEquals(1, events(6));
		assertNull(m_Client.getCurrentUser());
	}

	@Test
	void expiredPasswordIsChangedAndTheNewOneWorks() throws Exception {
		CUser cuser = storedUser();
		// The unchanged copy goes to updateCPerson as the old state, beside the edited one.
		romexis_lib_resource.types.CPerson old = cuser.getCPerson().clone();
		cuser.getCPerson().setAttrib(107, 0);
		cuser.getCPerson().setAttrib(108, 0);
		cuser.getCPerson().setAttrib(109, 20200101);
		m_Client.getResourceProxy().updateCPerson(old, cuser.getCPerson());

		assertEquals(ResResource.E_CHANGE_PASSWORD, login("alice", "secret"));
		// Returns "" and leaves the change dialog open so its fields can be filled.
		waitForDialog(javax.swing.JPasswordField.class);
		onEdt(() -> {
			Window dlg = null;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dlg = w;
			find((Container) dlg, JTextComponent.class, "oldPassword").setText("secret");
			find((Container) dlg, JTextComponent.class, "newPassword").setText("n3w-secret");
			find((Container) dlg, JTextComponent.class, "repeatPassword").setText("n3w-secret");
			AbstractButton ok = find((Container) dlg, AbstractButton.class, "OK");
			SwingUtilities.invokeLater(() -> ok.doClick());
			return null;
		});
		// Gives the change time to reach the server before its event is counted.
		Thread.sleep(300);
		assertEquals(1, events(3), "the change is logged");
		// The old password no longer works after the change.
		assertEquals(ResResource.E_INCORRECT_PASSWORD, login("alice", "secret"));
		assertNull(login("alice", "n3w-secret"));
		assertEquals("Smith, Alice", m_Client.getCurrentUser().getName());
	}
}
