/*
 * Runs IntraCamDLLDlg in this JVM with java.io.tmpdir pointed at a temporary folder that holds
 * Intracam.ini. The test waits for the preview thread, clicks through the Setup dialog to turn on
 * the full screen start, then reads the file back. The finally block restores the property and
 * closes the dialog whatever the outcome.
 */
package renvitec.cam;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The camera app's setup keeps the full screen start in Intracam.ini. */
class IntraCamDLLDlgSetupTest {

	/**
	 * Searches the component tree depth-first for the first button whose text equals the label
	 * exactly; returns null if none matches.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void fullScreenStartIsSavedInTheIni(@TempDir Path temp) throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", temp.toString());
		Path ini = temp.resolve("Intracam.ini");
		Files.writeString(ini, "[General]\nFullScreenStart=0\n", StandardCharsets.UTF_8);
		IntraCamDLLDlg[] dlg = new IntraCamDLLDlg[1];
		try {
			// Asks for a port the OS reports free, then closes the socket so the port is left for
			// the dialog's RMI side.
			try (ServerSocket s = new ServerSocket(0)) {
				IntraCamDLLDlg.m_RMIPort = s.getLocalPort();
			}
			SwingUtilities.invokeAndWait(() -> dlg[0] = new IntraCamDLLDlg(new JFrame(), "cam", null, null, null, 0, 0, 0));
			// Shown later on the event thread, so the test thread stays free to poll.
			SwingUtilities.invokeLater(() -> dlg[0].setVisible(true));
			// the preview runs once the frames are copied
			for (int n = 0; n < 150 && (dlg[0].m_updatePixelsThread == null || !dlg[0].m_updatePixelsThread.isAlive()); n++)
				Thread.sleep(100);
			Thread.sleep(500);
			SwingUtilities.invokeLater(() -> button(dlg[0], "Setup").doClick());
			JDialog setup = null;
			// Polls up to 50 × 100 ms = 5 s for a showing dialog with the setup title.
			for (int n = 0; n < 50 && setup == null; n++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "IntraCam Setup".equals(((JDialog) w).getTitle()))
						setup = (JDialog) w;
			}
			assertNotNull(setup, "setup open");
			JDialog setupDlg = setup;
			SwingUtilities.invokeAndWait(() -> button(setupDlg, "Open Fullscreeen at Startup").doClick());
			// invokeAndWait returns only after the OK click has been handled, so the ini is
			// expected to be written by then.
			SwingUtilities.invokeAndWait(() -> button(setupDlg, "OK").doClick());
			String text = Files.readString(ini);
			assertTrue(text.contains("FullScreenStart=1"), text);
		} finally {
			System.setProperty("java.io.tmpdir", tmpDir);
			if (dlg[0] != null)
				SwingUtilities.invokeAndWait(() -> dlg[0].onOK());
		}
	}
}
