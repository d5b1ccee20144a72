/*
 * Checks which usage-tracking events reach the StandInServer while an RxClient logs in, clicks,
 * changes patients and logs out. Before each test a new server starts on a free port with a
 * temporary data folder, seeded with one group, two users and two patients, and a client is opened
 * against it. After each test the frame is disposed and the registry is unexported. The tests read
 * the server's tracked events as strings. They note the list size before an action and then check
 * only what eventsSince returns after it, so events logged earlier don't affect the result.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.stream.Collectors;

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
import standin.StandInServer;
import standin.TrackedEvent;

/** Usage tracking of the client: what arrives at the stand-in. */
class RxClientUsageTrackingTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private StandInServer m_Server;
	private RxClient m_Client;

	@BeforeEach
	void start() throws Exception {
		// SSL is switched off on both socket factories before the server starts or the client
		// connects, so both ends use plain sockets.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// The seed has one pipe-separated record per line, keyed by its first field; each user's
		// password is the "secret" that login() types.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\nuser|bob|secret|Dentists|Bob|Jones\n"
				+ "patient|Doe|John|P-1001|19800115\npatient|Roe|Jane|P-1002|19910203\n");
		int port = freePort();
		m_Server = new StandInServer(m_Dir.resolve("data").toFile());
		m_Server.seed(seed);
		m_Registry = m_Server.start(port);
		// The client is built and shown on the event thread; a checked exception is wrapped
		// because the Runnable can't throw it, and invokeAndWait then reports it as an
		// InvocationTargetException.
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
		// The sleep gives the modules' background calls time to reach the data folder before the
		// registry is unexported.
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		// calls the modules' background work still makes reach the data folder before it goes
		Thread.sleep(300);
		// Forced unexport drops the registry even while calls are still in progress.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Finds the fields by component name and the button by its text, then polls getCurrentUser up
	 * to 50 times at 100 ms, about 5 s. It returns quietly on timeout, so a failed login shows up
	 * in the later asserts.
	 */
	private void login(String user) throws Exception {
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText(user);
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		for (int n = 0; n < 50 && m_Client.getCurrentUser() == null; n++)
			Thread.sleep(100);
	}

	private List<String> events() {
		return m_Server.getTrackedEvents().stream().map(TrackedEvent::toString).collect(Collectors.toList());
	}

	@Test
	void startAndControlClicksArriveAsTrackedEvents() throws Exception {
		// Index 0 is the start event, sent when the client was shown in start(), before any login.
		TrackedEvent started = m_Server.getTrackedEvents().getFirst();
		assertEquals("Romexis started", started.m_Name);
		assertTrue(started.m_Properties.containsKey("Server SessionID"));
		login("alice");
		int before = m_Server.getTrackedEvents().size();
		// the module area's button (the login screen has one too)
		AbstractButton logout = onEdt(() -> find((java.awt.Container) ((java.awt.Container) m_Client.getMainFrame().getContentPane().getComponent(0)).getComponent(1), AbstractButton.class, "Logout"));
		assertTrue(logout.isShowing());
		onEdt(() -> {
			logout.doClick();
			return null;
		});
		assertFalse(eventsSince(before).contains("event: Logout (ResApp_T_LOGOUT)"), "a click made by the program, not the user, is not tracked");

		login("alice");
		before = m_Server.getTrackedEvents().size();
		onEdt(() -> {
			// A MOUSE_ENTERED at (2, 2) comes before the click, and with it the same doClick is
			// tracked, unlike the bare click above.
			logout.dispatchEvent(new MouseEvent(logout, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false));
			logout.doClick();
			return null;
		});
		assertTrue(eventsSince(before).contains("event: Logout (ResApp_T_LOGOUT)"), events().toString());
	}

	/**
	 * Returns a subList view from index from to the end; eventsSince(1) skips the start event.
	 */
	private List<String> eventsSince(int from) {
		List<String> all = events();
		return all.subList(from, all.size());
	}

	/**
	 * The patient is looked up off the event thread, taking the first of at most one match; a null
	 * ID passes null to setActivePatient.
	 */
	private void setPatient(String externalID) throws Exception {
		romexis_lib_resource.types.CPatient patient = externalID == null ? null
				: m_Client.getResourceProxy().selectCPatient(externalID, 1).get(0);
		onEdt(() -> {
			m_Client.setActivePatient(patient);
			return null;
		});
	}

	@Test
	void patientUserAndModuleChangesArriveAsTrackedEvents() throws Exception {
		login("alice");
		List<String> atLogin = eventsSince(1);
		assertTrue(atLogin.contains("user session: true (alice)"), atLogin.toString());
		// The login event's properties must equal exactly these two entries for the first session
		// and connection.
		assertEquals(java.util.Map.of("SessionID", "1", "Number of connections", "1"), m_Server.getTrackedEvents().stream()
				.filter(e -> e.m_Name.equals("User logged in. Current user")).findFirst().get().m_Properties);
		assertTrue(atLogin.contains("module: 2D"), atLogin.toString());

		int n = events().size();
		setPatient("P-1001");
		setPatient("P-1001");
		setPatient("P-1002");
		// The first P-1001 gives a session event and "opened", the repeat adds nothing, and P-1002
		// gives a session event and "changed": four events in all.
		assertEquals(List.of("patient session: true", "event: Patient opened ", "patient session: true", "event: Patient changed "),
				eventsSince(n), "reopening the same patient is not tracked");

		n = events().size();
		onEdt(() -> {
			m_Client.logout();
			return null;
		});
		// Logout closes the patient before the user; the user event then carries -1.
		assertEquals(List.of("patient session: false", "event: All patients closed  ", "user session: false (-1)", "event: No user logged in  "),
				eventsSince(n));
		n = events().size();
		login("alice");
		assertTrue(eventsSince(n).contains("user session: true (alice)"), "the same user's next login is tracked");
	}
}
