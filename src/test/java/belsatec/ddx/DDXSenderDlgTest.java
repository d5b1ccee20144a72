/*
 * Runs the DDX sender dialogs directly against the DDX test server for patient 98765, without the
 * client. open builds the tab sender, points it at the test host and practice keys, gives it
 * exported files and image data, and shows it. The tests then answer its message boxes and pick
 * table rows through find, message and closeMessage. The results are checked in the server's data
 * folder and data text, where files land under files/ plus the case ID. One test also plays the
 * browser, fetching the case page for the token the dialog writes and posting the new-case form.
 */
package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.ResBase;
import belsatec.ui.DDXSenderDlgCAD;
import belsatec.ui.DDXSenderTabDlg;
import belsatec.uikit.RxDialog;
import sellemex.typesg.ImageInfo;

/** The DDX sender dialogs as their test programs run them (patient DDXTest, FirstName, ID 98765) against the stand-in. */
class DDXSenderDlgTest {

	/**
	 * Every test seeds the same practice, whose key the dialogs are given, and two labs; the case
	 * lines are appended per test.
	 */
	private static final String ACCOUNTS = "practice|p100|Smile Dental|" + DDXTestServer.PRACTICE_KEY + "\n"
			+ "lab|smilelab|Smile Lab|k1\nlab|crownlab|Crown Lab|k2\n";

	@TempDir
	Path m_Dir;
	private DDXTestServer m_Ddx;
	private RxDialog m_Dlg;

	/**
	 * The dialog is disposed on the EDT before the DDX server stops.
	 */
	@AfterEach
	void stop() throws Exception {
		if (m_Dlg != null)
			SwingUtilities.invokeAndWait(m_Dlg::dispose);
		if (m_Ddx != null)
			m_Ddx.m_Server.stop();
	}

	/**
	 * The host and both keys are set before the dialog is shown, and setTestEnv is called
	 * afterwards from the test thread.
	 */
	private void open(String seed, String[] files) throws Exception {
		m_Ddx = new DDXTestServer(m_Dir.toFile(), ACCOUNTS + seed);
		DDXSenderTabDlg dlg = onEdt(() -> new DDXSenderTabDlg(null, null, "DDX", false));
		m_Dlg = dlg;
		dlg.setTestHost(m_Ddx.m_Host);
		dlg.setTestKey1(DDXTestServer.PRACTICE_KEY);
		dlg.setTestKey2("practice-private-key");
		onEdt(() -> {
			// With null files the dialog is shown with no files or image data.
			if (files != null) {
				dlg.setFileNames(files);
				// Each file gets an ImageInfo and a null attribute list; the raw LinkedList array
				// gives an unchecked conversion.
				dlg.setImageData(infos(files.length), new LinkedList[files.length]);
			}
			dlg.setVisible(true);
			return null;
		});
		dlg.setTestEnv();
	}

	/**
	 * Each info gets only an image type of 3 and a size of 2048; all other fields keep their
	 * defaults.
	 */
	private static ImageInfo[] infos(int n) {
		ImageInfo[] infos = new ImageInfo[n];
		for (int i = 0; i < n; i++) {
			infos[i] = new ImageInfo();
			infos[i].setImageType(3);
			infos[i].setImageSize(2048);
		}
		return infos;
	}

	@Test
	void sendsTheFilesToThePatientsCaseAfterRefusingAnotherPatientsCase() throws Exception {
		File f1 = m_Dir.resolve("2D_98765_1.jpg").toFile();
		File f2 = m_Dir.resolve("2D_98765_2.jpg").toFile();
		Files.writeString(f1.toPath(), "first image");
		Files.writeString(f2.toPath(), "second image");
		// Case 1 matches the patient's ID and names. Case 2 has another ID but the same names.
		// Case 3 is from the other lab, has another patient and the newest date.
		open("case|1|smilelab|p100|OPEN|2026-12-01 10:00:00|2026-12-01 10:00:00|98765|FirstName|DDXTest|1980-01-15|F|D2740|Crown|A2|\n"
				+ "case|2|smilelab|p100|OPEN|2026-12-02 10:00:00|2026-12-02 10:00:00|OTHER-7|FirstName|DDXTest|1980-01-15|F|D2740|Crown||\n"
				+ "case|3|crownlab|p100|OPEN|2026-12-03 10:00:00|2026-12-03 10:00:00|P-1002|Jane|Roe|1991-02-03|F|D6010|Implant||\n",
				new String[] { f1.getPath(), f2.getPath() });

		// The newest case comes first and is picked at once: its patient differs in ID and name.
		closeMessage("Selected case is not for current patient");
		// The cases table is identified by its model class.
		JTable cases = onEdt(() -> find(m_Dlg, JTable.class, t -> t.getModel() instanceof Cases.CasesTableModel));
		AbstractButton send = onEdt(() -> find(m_Dlg, AbstractButton.class, b -> "SEND CASE".equals(b.getText())));
		assertEquals(3, cases.getRowCount());
		assertEquals("Crown Lab", cases.getValueAt(0, 1));
		assertFalse(send.isEnabled());

		// Another ID but the patient's names: accepted.
		pick(cases, "2");
		assertTrue(send.isEnabled());
		// The check is immediate, with no wait: no refusal is showing right after picking case 2.
		assertNull(message("Selected case is not for current patient"));

		// Case 1 is picked before sending, so the files must land in files/1.
		pick(cases, "1");
		onEdt(() -> {
			send.doClick();
			return null;
		});
		closeMessage("Your case was received by DDX server");

		File caseFiles = new File(m_Ddx.m_Data, "files/1");
		assertEquals("first image", Files.readString(new File(caseFiles, "2D_98765_1.jpg").toPath()));
		assertEquals("second image", Files.readString(new File(caseFiles, "2D_98765_2.jpg").toPath()));
		// The server's data text gets one file line per stored file, with the case ID and file
		// name.
		assertTrue(m_Ddx.dataText().contains("file|1|2D_98765_2.jpg|"));
		assertFalse(f1.exists(), "the exported files are deleted once sent");
	}

	@Test
	void createsANewCaseThroughTheBrowserPageAndItsToken() throws Exception {
		open("", null);
		// With no cases seeded, the dialog reports that none are open.
		closeMessage("No OPEN case(s) found");
		AbstractButton create = onEdt(() -> find(m_Dlg, AbstractButton.class, b -> ResBase.L_DDX_NEW_CASE_BUT.equals(b.getText())));
		// invokeLater queues the click without waiting for it to be handled, so the test thread
		// can play the browser while the dialog waits.
		SwingUtilities.invokeLater(create::doClick);

		// The browser's part: the page for the token that the dialog keeps in its backup file, then the form sent.
		File export = new File(DDXTools.getDDXExportFolder());
		// Polls every 5 ms for up to 10 s for the token backup file in the export folder. The file
		// must also be non-empty, because it can exist before its content is written.
		String token = null;
		for (long end = System.currentTimeMillis() + 10000; token == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
			File[] f = export.listFiles((d, n) -> n.startsWith("Case_token_98765_"));
			if (f != null && f.length > 0 && f[0].length() > 0)
				token = Files.readString(f[0].toPath());
		}
		assertNotNull(token);
		String page = "https://" + m_Ddx.m_Host + "/practice_portal/case_new";
		// The HTTPS connections trust the server through the default socket factory that
		// DDXTestServer installed. The page must echo the token it was opened with.
		HttpsURLConnection get = (HttpsURLConnection) new URL(page + "?external_id=98765&token=" + token).openConnection();
		assertTrue(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(token));
		// setDoOutput makes HttpURLConnection send a POST, and the token is URL-encoded so form
		// decoding gives it back unchanged.
		HttpsURLConnection post = (HttpsURLConnection) new URL(page).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("external_id=98765&first_name=FirstName&last_name=DDXTest&practice=p100&lab=smilelab&token="
					+ URLEncoder.encode(token, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Case 1 created"));

		JTable cases = onEdt(() -> find(m_Dlg, JTable.class, t -> t.getModel() instanceof Cases.CasesTableModel));
		// The new case only appears after the dialog lists cases again, so this waits up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; cases.getRowCount() == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals(1, cases.getRowCount());
		assertEquals("1", cases.getValueAt(0, 0));
		assertEquals("Smile Lab", cases.getValueAt(0, 1));
		assertEquals("DDXTest,FirstName", cases.getValueAt(0, 2));
	}

	@Test
	void cadDialogSendsAModelToThePatientsCase() throws Exception {
		// Only case 5 is seeded for the patient, so the CAD dialog can pick it on its own and
		// enable SEND CASE.
		m_Ddx = new DDXTestServer(m_Dir.toFile(), ACCOUNTS
				+ "case|5|crownlab|p100|OPEN|2026-12-05 10:00:00|2026-12-05 10:00:00|98765|FirstName|DDXTest|1980-01-15|F|D6010|Implant||\n");
		File model = m_Dir.resolve("3D_98765_9.stl").toFile();
		Files.writeString(model.toPath(), "solid model\nendsolid model\n");
		DDXSenderDlgCAD dlg = onEdt(() -> new DDXSenderDlgCAD(null, null, null, null, "DDX", false, null));
		m_Dlg = dlg;
		dlg.setTestHost(m_Ddx.m_Host);
		dlg.setTestKey1(DDXTestServer.PRACTICE_KEY);
		dlg.setTestKey2("practice-private-key");
		onEdt(() -> {
			dlg.setFileNames(new String[] { model.getPath() });
			dlg.setImageData(infos(1), new LinkedList[1]);
			// setModal(false) before setVisible keeps setVisible from blocking inside the
			// invokeAndWait task.
			dlg.setModal(false);
			dlg.setVisible(true);
			return null;
		});
		dlg.setTestEnv();
		AbstractButton send = onEdt(() -> find(m_Dlg, AbstractButton.class, b -> "SEND CASE".equals(b.getText())));
		for (long end = System.currentTimeMillis() + 10000; !send.isEnabled() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		onEdt(() -> {
			send.doClick();
			return null;
		});
		closeMessage("Your case was received by DDX server");
		// The model arrives byte for byte under the case's folder.
		assertEquals("solid model\nendsolid model\n", Files.readString(new File(m_Ddx.m_Data, "files/5/3D_98765_9.stl").toPath()));
	}

	/**
	 * Selects the row whose first column equals caseID. When no row matches, the selection is left
	 * as it was; when several match, the last one stays selected.
	 */
	private void pick(JTable table, String caseID) throws Exception {
		onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				if (caseID.equals(table.getValueAt(r, 0)))
					table.setRowSelectionInterval(r, r);
			return null;
		});
	}

	/**
	 * Looks through every visible JDialog for an option pane whose message, as a string, contains
	 * text; a null message reads as "null".
	 */
	private static JDialog message(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isVisible()) {
				JOptionPane p = find((Container) w, JOptionPane.class, o -> String.valueOf(o.getMessage()).contains(text));
				if (p != null)
					return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * Polls every 50 ms for up to 30 s, fails if the message never shows, and disposes it on the
	 * EDT.
	 */
	private static void closeMessage(String text) throws Exception {
		JDialog d = null;
		for (long end = System.currentTimeMillis() + 30000; d == null && System.currentTimeMillis() < end; Thread.sleep(50))
			d = message(text);
		assertNotNull(d, "message: " + text);
		SwingUtilities.invokeAndWait(d::dispose);
	}

	/**
	 * Depth-first search in component order that returns the first match, testing a child before
	 * its descendants, or null.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs call on the EDT and waits for it. The array carries the result out, and checked
	 * exceptions come back wrapped.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
